/*
 * Parses comma-separated OSGi-style header clauses into a main value plus named attributes.
 * parseValue is the entry point. It walks the header with a small state machine and uses getNext
 * to find the nearest delimiter, so commas inside quoted attribute values do not split clauses. It
 * then hands each clause to the constructor. The constructor keeps the text before the first ';'
 * as the value and passes each later segment to setValue, which fills the attribute map that the
 * accessors and getVersion read.
 */
package com.ixroza.obr.generate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Version;

public class AttributeString {
    private String value;
    private Map<String, String> attributes = new HashMap<String, String>();

    /**
     * States of parseValue: WAIT covers the main value and text after a closing quote,
     * IN_ATTRIBUTE follows a ';', IN_QUOTES skips to the closing quote, and DONE ends the loop.
     */
    private static final int WAIT_FOR_ATTRIBUTE_OR_VALUE = 1;
    private static final int IN_QUOTES     = 2;
    private static final int IN_ATTRIBUTE  = 3;
    private static final int DONE          = 4;

    /**
     * Null or blank input leaves value null and no attributes; "
     * pkg;version=\"[1,2)\";resolution:=optional " gives value "pkg" with version=[1,2) and
     * resolution=optional.
     */
    public AttributeString(String value) {
        if (value == null || value.trim().length()==0) {
            return;
        }
        else {
            this.value = value = value.trim();
        }

        // This split on every ';' does not look at quotes, so a ';' inside a quoted value starts a
        // new segment here.
        int index = value.indexOf(';');
        if (index >= 0) {
            this.value = value.substring(0, index);

            if (value.length() > index + 1) {
                int nextIndex = value.indexOf(';', index + 1);

                while (nextIndex >= 0) {
                    setValue(value.substring(index + 1, nextIndex), attributes);

                    index = nextIndex;
                    nextIndex = value.indexOf(';', index + 1);
                }
                setValue(value.substring(index + 1), attributes);
            }
        }
    }

    /**
     * Segments without '=' add nothing. One leading and one trailing quote are removed, and a
     * trailing ':' on the name is dropped, so a directive such as resolution:=optional is stored
     * under resolution.
     */
    public void setValue(String attribute, @SuppressWarnings("rawtypes") Map values) {
        int index = attribute.indexOf('=');
        if (index >= 0) {
            String name = attribute.substring(0, index).trim();
            String value = attribute.substring(index + 1).trim();

            // Remove quotes if existant
            if (value.startsWith("\"")) {
                value = value.substring(1);
            }
            if (value.endsWith("\"")) {
                value = value.substring(0, value.length() - 1);
            }
            if (name.charAt(name.length() - 1) ==  ':') {
                name = name.substring(0, name.length() - 1);
            }
            values.put(name.trim(), value.trim());
        }
    }

    public String getValue() {
        return value;
    }

    public VersionRange getVersion() {
        return getVersion("version");
    }

    /**
     * A missing attribute yields a range from emptyVersion to emptyVersion instead of null.
     */
    public VersionRange getVersion(String name) {
        String val = attributes.get(name);
        if (val != null) {
            return new VersionRange(val);
        }
        else {
            return new VersionRange(Version.emptyVersion, Version.emptyVersion);
        }
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * keySet is a view backed by the map, so later setAttibute calls show up in the returned set.
     */
    public Set<String> getAttributeNames() {
        return attributes.keySet();
    }

    public void setAttibute(String key, String value ) {
        attributes.put(key, value);
    }

    /**
     * Example "a;v=\"1,2\",b": ';' at 1 leads to IN_ATTRIBUTE, '"' at 4 leads to IN_QUOTES, and
     * the closing quote at 8 resumes at 9. The ',' at 9 cuts the clause a;v="1,2", and since no
     * delimiter is left, b becomes the last clause. An empty string yields an empty list.
     */
    public static List<AttributeString> parseValue(String value) throws Exception {
        List<AttributeString> result = new ArrayList<AttributeString>();

        if (value == null) {
            return result;
        }

        if (value.length() > 0) {
            int startIndex = 0;
            int index = 0;
            int state = WAIT_FOR_ATTRIBUTE_OR_VALUE;

            while (state != DONE) {
                switch (state) {
                case WAIT_FOR_ATTRIBUTE_OR_VALUE:

                    // getNext returns 0 when neither delimiter remains, which falls to default and
                    // takes the rest as the final clause.
                    switch (getNext(new char [] {';',','}, value, index)) {
                    case ';':
                        index = value.indexOf(';', index) + 1;
                        state = IN_ATTRIBUTE;
                        break;

                    case ',':
                        int commaIndex = value.indexOf(',', index);
                        String v = value.substring(startIndex, commaIndex);
                        result.add(new AttributeString(v));
                        startIndex = index = commaIndex + 1;
                        state = WAIT_FOR_ATTRIBUTE_OR_VALUE;
                        break;

                    default:
                        result.add(new AttributeString(value.substring(startIndex)));
                        state = DONE;
                        break;
                    }
                    break;

                case IN_ATTRIBUTE:

                    // Quotes are looked for only after a ';', since a quote can open only inside
                    // an attribute.
                    switch (getNext(new char [] {';','"',','}, value, index)) {
                    case '"':
                        index = value.indexOf('"', index) + 1;
                        state = IN_QUOTES;
                        break;

                    case ';':
                        index = value.indexOf(';', index) + 1;
                        state = IN_ATTRIBUTE;
                        break;

                    case ',':
                        int commaIndex = value.indexOf(',', index);
                        String v = value.substring(startIndex, commaIndex);
                        result.add(new AttributeString(v));
                        startIndex = index = commaIndex + 1;
                        state = WAIT_FOR_ATTRIBUTE_OR_VALUE;
                        break;

                    default:
                        result.add(new AttributeString(value.substring(startIndex)));
                        state = DONE;
                        break;
                    }
                    break;

                case IN_QUOTES:

                    // Everything up to the closing quote is skipped, so commas and semicolons
                    // there split nothing.
                    int nextIndex = value.indexOf('"', index);
                    if (nextIndex >= 0) {
                        index = nextIndex + 1;
                        state = WAIT_FOR_ATTRIBUTE_OR_VALUE;
                    }
                    else {
                        throw new IllegalStateException("No matching quote in string [" + value + "]");
                    }
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns whichever of chars occurs first at or after startIndex, or 0 if none occurs; for
     * {';',','} on "a;b,c" from 0, ';' at 1 beats ',' at 3.
     */
    @SuppressWarnings("boxing")
    protected static char getNext(char [] chars, String value, int startIndex) {
        char result = 0;
        int index   = -1;

        for (int i = 0; i < chars.length; i++) {
            int indexOf = value.indexOf(chars[i], startIndex); 
            if (indexOf >= 0 && ((index < 0) || indexOf < index)) {
                index = indexOf;
                result = chars[i];
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object other) {
        // Equality and the hash use only value, so clauses with the same value but different
        // attributes are equal.
        return(other instanceof AttributeString && ((AttributeString) other).value.equals(this.value));
    }

    @Override
    public int hashCode() {
        return this.value.hashCode();
    }
}
