/*
 * Reads an OBR repository XML document into a SimpleRepository by feeding SAX events through a
 * chain of small state objects. RepositoryContentHandler passes each start, end and text event to
 * the current Handler and keeps whichever handler that call returns. State therefore moves from
 * the repository element, to its top-level children, to one resource, to one capability, and back
 * out. Referral elements are read recursively by new readers with one hop fewer, and their
 * resources are merged into the parent. Resource URIs are turned into URLs by a replaceable
 * resolver.
 */
package com.ixroza.obr.serialize;

import com.ixroza.obr.simple.SimpleCapability;
import com.ixroza.obr.simple.SimpleRepository;
import com.ixroza.obr.simple.SimpleRequirement;
import com.ixroza.obr.simple.SimpleResource;
import com.ixroza.obr.url.URLConnector;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.Version;
import org.osgi.service.obr.Repository;
import org.osgi.service.obr.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RepositoryReader {

	private static final Logger log = LoggerFactory.getLogger(RepositoryReader.class);
	
	private static final String REPOSITORY_TAG = "repository";
	private static final String REFERRAL_TAG = "referral";
	private static final String RESOURCE_TAG = "resource";
	private static final String CATEGORY_TAG = "category";
	private static final String CAPABILITY_TAG = "capability";
	private static final String REQUIREMENT_TAG = "require";
	private static final String PROPERTY_TAG = "p";

	private static final String LAST_MODIFIED_ATTR = "lastmodified";
	private static final String NAME_ATTR = "name";
	private static final String ID_ATTR = "id";
	private static final String PRESENTATION_NAME_ATTR = "presentationname";
	private static final String SYMBOLIC_NAME_ATTR = "symbolicname";
	private static final String VERSION_ATTR = "version";

	private static final String URI_ATTR = "uri";
	private static final String URL_ATTR = "url";
	private static final String COMMENT_ATTR = "comment";
	private static final String EXTEND_ATTR = "extend";
	private static final String FILTER_ATTR = "filter";
	private static final String MULTIPLE_ATTR = "multiple";
	private static final String OPTIONAL_ATTR = "optional";
	private static final String PROPERTY_NAME_ATTR = "n";
	private static final String PROPERTY_VALUE_ATTR = "v";
	private static final String PROPERTY_TYPE_ATTR = "t";

	private static final String PROPERTY_TYPE_VERSION = "version";
	private static final String PROPERTY_TYPE_LONG = "long";
	private static final String PROPERTY_TYPE_URI = "uri";
	private static final String PROPERTY_TYPE_DOUBLE = "double";
	private static final String PROPERTY_TYPE_SET = "set";

	/**
	 * The lastmodified attribute must match this pattern: 14 digits, a dot, then 3 digits. If it
	 * does not, getDate throws ParseException, which the content handler wraps in a SAXException,
	 * and that ends the parse.
	 */
	private final DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss.SSS");

	private URLConnector urlConnector;
	/**
	 * Remaining referral depth. Each followed referral is read by a reader holding hopCount - 1,
	 * and at 0 referrals are logged and skipped. The no-argument constructor starts at 10.
	 */
	private int hopCount;
	/**
	 * The default resolver resolves a resource's uri attribute against its repository URL, so
	 * ".../repo/repository.xml" with "bundles/a.jar" gives ".../repo/bundles/a.jar", and an
	 * absolute uri comes back unchanged. With no repository URL, or a malformed result, the raw
	 * uri is returned. The caller then passes it to new URL, which can still throw.
	 */
	private ResourceURLResolver resolver = new ResourceURLResolver() {
		public String resolve(Resource resource) {
			return null;
		}
		public String resolve(Resource resource, String uri) {
			if (resource.getRepository() != null && resource.getRepository().getURL() != null) {
				try {
					URL url = new URL(resource.getRepository().getURL(), uri);
					return url.toString();					
				} 
				catch (MalformedURLException e) {
					return uri;
				}				
			}
			else {
				return uri;
			}
		}
	};

	public RepositoryReader() {
		this(10);
	}

	public RepositoryReader(int maxHops) {
		this(maxHops, null);
	}

	public RepositoryReader(int maxHops, URLConnector urlConnector) {
		this.hopCount = maxHops;
		this.urlConnector = urlConnector;
	}

	public void setUrlResolver(ResourceURLResolver resolver) {
		this.resolver = resolver;
	}

	/**
	 * Without a connector the URL is opened directly. Either way, the two-argument overload closes
	 * the stream.
	 */
	public Repository readRepository(URL url) throws Exception {
		if (urlConnector == null) {
			return readRepository(url, url.openStream());
		}
		else {
			URLConnection connection = urlConnector.connect(url);
			return readRepository(url, connection.getInputStream());
		}
	}

	/**
	 * A new parser is built on each call. Handlers match on local names, so element prefixes do
	 * not matter. The stream is closed in finally even when parsing fails, and a handler exception
	 * surfaces here as a SAXException.
	 */
	public Repository readRepository(URL url, InputStream istrm) throws Exception {
		RepositoryContentHandler handler = new RepositoryContentHandler(url);

		SAXParserFactory saxFactory = SAXParserFactory.newInstance();
		saxFactory.setNamespaceAware(true);
		saxFactory.setValidating(false);
		// do not resolve external entities from the repository document
		saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		SAXParser parser = saxFactory.newSAXParser();

		try {
			parser.parse(new BufferedInputStream(istrm), handler);
			return handler.getRepository();
		}
		finally {
			istrm.close();			
		}
	}
	
	/**
	 * Each attribute helper falls back to defaultValue only when the attribute is absent. A
	 * present but non-numeric value throws NumberFormatException.
	 */
	protected long getLong(String name, Attributes attrs, long defaultValue) {
		String value = attrs.getValue(name);
		if (value != null) {
			return Long.parseLong(value);
		}
		else {
			return defaultValue;
		}
	}

	/**
	 * Boolean.parseBoolean never throws: any value other than "true" (in any case) reads as false.
	 */
	protected boolean getBoolean(String name, Attributes attrs, boolean defaultValue) {
		String value = attrs.getValue(name);
		if (value != null) {
			return Boolean.parseBoolean(value);
		}
		else {
			return defaultValue;
		}
	}
	
	protected String getString(String name, Attributes attrs, String defaultValue) {
		String value = attrs.getValue(name);
		return (value == null) ? defaultValue : value;
	}
	
	/**
	 * A present value that is not a valid OSGi version makes the Version constructor throw
	 * IllegalArgumentException, which aborts the parse.
	 */
	protected Version getVersion(String name, Attributes attrs, Version defaultValue) {
		String value = attrs.getValue(name);
		if (value != null) {
			return new Version(value);
		}
		else {
			return defaultValue;
		}		
	}
	
	/**
	 * Returns epoch milliseconds. RepositoryHandler passes -1 as the default for a missing
	 * lastmodified.
	 */
	protected long getDate(String name, Attributes attrs, long defaultValue) throws ParseException {
		String value = attrs.getValue(name);
		if (value != null) {
			Date date = dateFormat.parse(value);
			return date.getTime();
		}
		else {
			return defaultValue;
		}
	}
	
	/**
	 * Splits on commas and trims each token, so "a, b ,a" gives {a, b}. HashSet drops duplicates
	 * and does not keep order.
	 */
	protected Set parseSet(String value) {
		Set result = new HashSet();
		StringTokenizer tokens = new StringTokenizer(value, ",");
		while (tokens.hasMoreElements()) {
			result.add(((String) tokens.nextElement()).trim());
		}
		return result;
	}
	
	/**
	 * Only resources and the later lastModified move across; the name and referrals of the source
	 * are not copied. For example, from = 200 and to = 100 leaves to at 200, while a missing date
	 * on from (-1) never overwrites to.
	 */
	protected void merge(SimpleRepository from, SimpleRepository to) {
		for (Resource resource : from.getResources()) {
			to.addResource(resource);
		}
		
		if (from.getLastModified() > to.getLastModified()) {
			to.setLastModified(from.getLastModified());
		}
	}

	/**
	 * Each callback returns the handler for the next event. Returning null makes the content
	 * handler ignore every later event.
	 */
	private interface Handler {
		public Handler start(String name, Attributes attrs) throws Exception;
		public Handler end(String name) throws Exception;
		public Handler text(String text) throws Exception;
	}
	
	/**
	 * Owns the repository being built and the current Handler. The handler chain mutates this
	 * repository in place.
	 */
	private class RepositoryContentHandler extends DefaultHandler {
		
		private SimpleRepository repository;
		private Handler handler;
	
		public RepositoryContentHandler(URL url) {
			repository = new SimpleRepository();
			repository.setUrl(url);
			handler = new RepositoryHandler(repository);
		}
	
		public Repository getRepository() {
			return repository;
		}
		
		/**
		 * Clears the handler so events after the document ends are ignored.
		 */
		public void endDocument() throws SAXException {
			handler = null;
		}

		/**
		 * Handler exceptions are logged and rethrown as SAXException, so the parser stops and
		 * readRepository throws.
		 */
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (handler != null) {
				try {
					handler = handler.end(localName);
				}
				catch (Exception e) {
					log.error(e.getLocalizedMessage(), e);
					throw new SAXException(e);
				}
			}
		}
		
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			if (handler != null) {
				try {
					handler = handler.start(localName, attributes);
				}
				catch (Exception e) {
					log.error(e.getLocalizedMessage(), e);
					throw new SAXException(e);
				}
			}
		}
	
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (handler != null) {
				try {
					handler = handler.text(new String(ch, start, length));
				}
				catch (Exception e) {
					log.error(e.getLocalizedMessage(), e);
					throw new SAXException(e);
				}
			}			
		}
	}
	
	/**
	 * Skips every element until the first repository element. It then reads lastmodified (-1 if
	 * absent) and name ("" if absent) and hands control to the top-level handler.
	 */
	private class RepositoryHandler implements Handler {

		private SimpleRepository repository;

		public RepositoryHandler(SimpleRepository repository) {
			this.repository = repository;
		}

		public Handler start(String name, Attributes attrs) throws Exception {
			if (name.equals(REPOSITORY_TAG)) {
				repository.setLastModified(getDate(LAST_MODIFIED_ATTR, attrs, -1));
				repository.setName(getString(NAME_ATTR, attrs, ""));
				return new ReferralOrResourceHandler(repository);
			}
			else {
				return this;				
			}
		}

		public Handler end(String name) throws Exception {
			return this;
		}
		
		public Handler text(String text) throws Exception {
			return this;
		}
	}
	
	/**
	 * Handles the direct children of the repository element. Resource elements switch to
	 * ResourceInfoHandler; referrals are read on the spot, inside this start event.
	 */
	private class ReferralOrResourceHandler implements Handler {

		private SimpleRepository repository;

		public ReferralOrResourceHandler(SimpleRepository repository) {
			this.repository = repository;
		}
		
		public Handler start(String name, Attributes attrs) throws Exception {
			if (name.equals(RESOURCE_TAG)) {
				SimpleResource resource = new SimpleResource();
				resource.setRepository(repository);
				resource.setId(getString(ID_ATTR, attrs, ""));
				resource.setPresentationName(getString(PRESENTATION_NAME_ATTR, attrs, ""));
				resource.setSymbolicName(getString(SYMBOLIC_NAME_ATTR, attrs, ""));
				resource.setVersion(getVersion(VERSION_ATTR, attrs, Version.emptyVersion));
				
				// A missing or blank uri, or a null from the resolver, leaves the resource URL
				// unset.
				String url = getString(URI_ATTR, attrs, null);
				if ((url != null) && (url.trim().length() > 0)) {
					String resolved = resolver.resolve(resource, url);
					if (resolved != null) {
						resource.setUrl(new URL(resolved));
					}
				}
				
				return new ResourceInfoHandler(repository, resource);
			}
			
			if (name.equals(REFERRAL_TAG)) {
				String location = attrs.getValue(URL_ATTR);
				// A referral is followed only when it has a url attribute, hops remain, and the
				// repository has a URL to resolve a relative location against. Otherwise it is
				// logged and skipped.
				if ((location != null) && (hopCount > 0) && (repository.getURL() != null)) {
					// The nested reader gets one hop fewer and the same connector, but the default
					// resolver rather than this reader's custom one.
					RepositoryReader reader = new RepositoryReader(hopCount - 1, urlConnector);					
					URL url = new URL(repository.getURL(), location);

					// The referred document is read synchronously in the middle of this parse. Any
					// failure there propagates and aborts the outer parse too.
					Repository referred = reader.readRepository(url);
					// The cast holds because readRepository returns the SimpleRepository built by
					// its content handler.
					merge((SimpleRepository) referred, repository);
				}
				else {
					log.warn("Repository at [" + location + "] will not be read, referral limit exceeded.");
				}
			}
			
			return this;				
		}

		public Handler end(String name) throws Exception {
			// Returning null at the repository end tag stops all further dispatch.
			if (name.equals(REPOSITORY_TAG)) {
				return null;
			}
			else {
				return this;
			}
		}

		public Handler text(String text) throws Exception {
			return this;
		}
	}

	/**
	 * Handles the children of one resource element. Capability, require and category elements are
	 * structural; any other child element becomes a text property named after the element.
	 */
	private class ResourceInfoHandler implements Handler {

		private SimpleRepository repository;
		private SimpleResource resource;
		/**
		 * Name of the child element whose text is being collected, or null between elements, so
		 * whitespace between children is not stored.
		 */
		private String property;

		public ResourceInfoHandler(SimpleRepository repository, SimpleResource resource) {
			this.repository = repository;
			this.resource = resource;
		}
		
		public Handler end(String name) throws Exception {
			// The resource joins the repository only at its end tag, so a resource left unclosed
			// is never added.
			if (name.equals(RESOURCE_TAG)) {
				repository.addResource(resource);
				return new ReferralOrResourceHandler(repository);
			}
			else {
				// For example, text "  foo\n" is stored as "foo", and whitespace-only text removes
				// the property. If the same element appears twice, its text is appended to the
				// earlier trimmed value: "a" then " b " becomes "a b".
				if (name.equals(property)) {
					// the element's text is whole now, trim it as one
					String text = (String) resource.getProperties().get(property);
					if ((text != null) && (text.trim().length() > 0)) {
						resource.addProperty(property, text.trim());
					}
					else {
						resource.getProperties().remove(property);
					}
					property = null;
				}
				return this;
			}
		}

		public Handler start(String name, Attributes attrs) throws Exception {
			// Reset first so text from a new child never lands in the previous property.
			property = null;
			if (name.equals(CAPABILITY_TAG)) {
				SimpleCapability capability = new SimpleCapability();
				capability.setName(getString(NAME_ATTR, attrs, null));
				// Text collection resumes in a fresh ResourceInfoHandler that CapabilityHandler
				// creates at the capability end tag.
				return new CapabilityHandler(repository, resource, capability);				
			}
			else if (name.equals(REQUIREMENT_TAG)) {
				// A requirement with a bad filter is dropped with a warning instead of failing the
				// whole parse.
				try {
					SimpleRequirement requirement = new SimpleRequirement();
					requirement.setComment(getString(COMMENT_ATTR, attrs, null));
					requirement.setExtend(getBoolean(EXTEND_ATTR, attrs, false));
					requirement.setMultiple(getBoolean(MULTIPLE_ATTR, attrs, false));
					requirement.setName(getString(NAME_ATTR, attrs, null));
					requirement.setOptional(getBoolean(OPTIONAL_ATTR, attrs, false));
					
					String filter = getString(FILTER_ATTR, attrs, null);
					if (filter != null) {
						requirement.setFilter(FrameworkUtil.createFilter(filter));
					}
					
					resource.addRequirement(requirement);
				}
				catch (InvalidSyntaxException e) {
					log.warn("Invalid filter [" + getString(FILTER_ATTR, attrs, null) + "] in [" + resource.getId() + "]", e);
				}
			}
			else if (name.equals(CATEGORY_TAG)) {
				String category = getString(ID_ATTR, attrs, null);
				if (category != null) {
					resource.addCategory(category);
				}
			}
			else {
				// For example, a <description> child yields the property "description".
				property = name;
			}
			return this;
		}

		public Handler text(String text) throws Exception {
			String currProp;
			if ((property != null) && (text.length() > 0)) {
				// text of one element may arrive in several chunks
				if(resource.getProperties().get(property) != null){
					currProp = (String) resource.getProperties().get(property);
					resource.addProperty(property, currProp + text);
				}else{
					resource.addProperty(property, text);
				}
			}
			
			return this;
		}
	}
	
	/**
	 * Collects the p elements of one capability. Values come only from attributes; text is
	 * ignored.
	 */
	private class CapabilityHandler implements Handler {

		private SimpleRepository repository;
		private SimpleResource resource;
		private SimpleCapability capability;

		public CapabilityHandler(SimpleRepository repository, SimpleResource resource, SimpleCapability capability) {
			this.repository = repository;
			this.resource = resource;
			this.capability = capability;
		}

		public Handler end(String name) throws Exception {
			if (name.equals(CAPABILITY_TAG)) {
				resource.addCapability(capability);
				return new ResourceInfoHandler(repository, resource);
			}
			else {
				return this;
			}
		}

		public Handler start(String name, Attributes attrs) throws Exception {
			if (name.equals(PROPERTY_TAG)) {
				String key = getString(PROPERTY_NAME_ATTR, attrs, null);
				String value = getString(PROPERTY_VALUE_ATTR, attrs, null);

				// A p element missing n or v is skipped.
				if ((key != null) && (value != null)) {
					String type = getString(PROPERTY_TYPE_ATTR, attrs, null);
					// The t attribute picks the value type: "set" goes through parseSet, so "a,b"
					// becomes {a, b}. A missing or unknown type keeps the string, and a malformed
					// number or URI throws and aborts the parse.
					if (type != null) {
						if (type.equals(PROPERTY_TYPE_VERSION)) {
							capability.addProperty(key, new Version(value));
						}
						else if (type.equals(PROPERTY_TYPE_LONG)) {
							capability.addProperty(key, new Long(value));
						}
						else if (type.equals(PROPERTY_TYPE_URI)) {
							capability.addProperty(key, new URI(value));
						}
						else if (type.equals(PROPERTY_TYPE_DOUBLE)) {
							capability.addProperty(key, new Double(value));
						}
						else if (type.equals(PROPERTY_TYPE_SET)) {
							capability.addProperty(key, parseSet(value));
						}
						else {
							capability.addProperty(key, value);
						}							
					}
					else {						
						capability.addProperty(key, value);
					}
				}
			}
			return this;
		}

		public Handler text(String text) throws Exception {
			return this;
		}
	}
	
}
