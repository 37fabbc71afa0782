/*
 * Writes a Repository out as OBR XML, building each element from a MessageFormat template with
 * escaped values. Output order is the XML declaration, the repository start tag, referrals, then
 * each resource with its properties, categories, capabilities and requirements. Referrals are
 * written only for a SimpleRepository. Resource uri values come from a replaceable resolver, whose
 * default writes the resource URL or an empty string.
 */
package com.ixroza.obr.serialize;

import com.ixroza.obr.simple.SimpleRepository;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.osgi.service.obr.Capability;
import org.osgi.service.obr.Repository;
import org.osgi.service.obr.Requirement;
import org.osgi.service.obr.Resource;

public class RepositoryWriter {

	private static final String PI = "<?xml version=\"1.0\" encoding=\"{0}\"?>";

	/**
	 * The {0,time,...} element formats lastModified as epoch milliseconds with the same pattern
	 * RepositoryReader parses.
	 */
	private static final String REPOSITORY_START  = 
		"<repository " + 
			"lastmodified=\"{0,time,yyyyMMddHHmmss.SSS}\" " +
			"name=\"{1}\" " + 
			"xmlns=\"http://www.osgi.org/xmlns/obr/v1.0.0\">";
	
	private static final String REPOSITORY_END = 
		"</repository>";

	private static final String REFERRAL =
		"<referral depth=\"{0}\" url=\"{1}\"/>";
	
	private static final String RESOURCE_START = 
		"<resource " +
			"id=\"{0}\" " +
			"presentationname=\"{1}\" " +
			"symbolicname=\"{2}\" " + 
			"uri=\"{3}\" " +
			"version=\"{4}\">";
	
	private static final String RESOURCE_END =
		"</resource>";
	
	private static final String REQUIRE = 
		"<require " +
			"extend=\"{0}\" " + 
			"filter=\"{1}\" " +
			"multiple=\"{2}\" " +
			"name=\"{3}\" " +
			"optional=\"{4}\"/>";
			
	private static final String CAPABILITY_START = 
		"<capability " + 
			"name=\"{0}\">";
	
	private static final String CAPABILITY_END = 
		"</capability>";
	
	private static final String PROPERTY = 
		"<p " +
			"n=\"{0}\" " +
			"v=\"{1}\"/>";

	private static final String TYPED_PROPERTY = 
		"<p " +
			"n=\"{0}\" " +
			"t=\"{1}\" " +
			"v=\"{2}\"/>";
	
	private static final String CATEGORY = 
		"<category " +
			"id=\"{0}\"/>";

	private static final String VERSION = "version";
	
	private static final String SET = "set";

	/**
	 * These keys are written as resource attributes, so writeProperties leaves them out of the
	 * child elements.
	 */
	private static final Set<String> RESOURCE_ATTRIBUTES = new HashSet<String>();
	static 
	{
		RESOURCE_ATTRIBUTES.add("id");
		RESOURCE_ATTRIBUTES.add("url");
		RESOURCE_ATTRIBUTES.add("presentationname");
		RESOURCE_ATTRIBUTES.add("symbolicname");
		RESOURCE_ATTRIBUTES.add("version");
	}

	/**
	 * Written as the depth of every referral; the default is 1.
	 */
	private int maxHops = 1;
	private String encoding = "UTF-8";
	private ResourceURLResolver resolver = new ResourceURLResolver() {
		public String resolve(Resource resource) {
			return (resource.getURL() == null) ? "" : resource.getURL().toExternalForm();
		}
		public String resolve(Resource resource, String uri) {
			return null;
		}
	};

	/**
	 * The writer is flushed but not closed, so the caller still owns ostrm. The encoding is used
	 * for both the stream and the XML declaration.
	 */
	public void writeRepository(Repository repository, OutputStream ostrm) throws IOException {
		Writer writer = new OutputStreamWriter(ostrm, encoding);
		writer.write(MessageFormat.format(PI, encoding));
		writer.write(MessageFormat.format(REPOSITORY_START, repository.getLastModified(), StringEscapeUtils.escapeXml(repository.getName())));

		writeReferrals(repository, writer);
		writeResources(repository, writer);

		writer.write(REPOSITORY_END);
		writer.flush();
	}
	
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setDepth(int depth) {
		this.maxHops = depth;
	}
	
	public void setUrlResolver(ResourceURLResolver resolver) {
		this.resolver = resolver;
	}
	
	protected void writeReferrals(Repository repository, Writer writer) throws IOException {
		if (repository instanceof SimpleRepository) {
			for (String referral : ((SimpleRepository) repository).getReferrals()) {
				writer.write(MessageFormat.format(REFERRAL, maxHops, StringEscapeUtils.escapeXml(referral)));
			}
		}		
	}
	
	protected void writeResources(Repository repository, Writer writer) throws IOException {
		for (Resource res : repository.getResources()) {
			writeResource(res, writer);
		}
	}
	
	protected void writeResource(Resource resource, Writer writer) throws IOException {

		// A null id falls back to symbolicName/version, for example "a.b" at version 1.0.0 gives
		// "a.b/1.0.0". A null presentation name falls back to the symbolic name.
		Object[] params = new Object[] {
				(resource.getId() == null) 
						? resource.getSymbolicName() + "/" + resource.getVersion()
						: resource.getId(),
				StringEscapeUtils.escapeXml((resource.getPresentationName() == null) 
						? resource.getSymbolicName() 
						: resource.getPresentationName()),
				resource.getSymbolicName(), 
				StringEscapeUtils.escapeXml(resolver.resolve(resource)),
				resource.getVersion()
		};		
		writer.write(MessageFormat.format(RESOURCE_START, params));

		writeProperties(resource, writer);
		writeCategories(resource, writer);
		writeCapabilities(resource, writer);		
		writeRequirements(resource, writer);
		
		writer.write(RESOURCE_END);
	}
	
	protected void writeProperties(Resource resource, Writer writer) throws IOException {
		// Every other property becomes an element named after its key, holding the escaped
		// toString() of its value. RepositoryReader reads such elements back as properties.
		for (String key : (Iterable<String>) resource.getProperties().keySet()) {
			if (!RESOURCE_ATTRIBUTES.contains(key)) {
				writer.write("<" + key + ">");
				writer.write(StringEscapeUtils.escapeXml(resource.getProperties().get(key).toString()));
				writer.write("</" + key + ">");
			}
		}
	}
	
	protected void writeCategories(Resource resource, Writer writer) throws IOException {
		for (String cat : resource.getCategories()) {
			writer.write(MessageFormat.format(CATEGORY, StringEscapeUtils.escapeXml(cat)));
		}
	}

	protected void writeRequirements(Resource resource, Writer writer) throws IOException {
		for (Requirement req : resource.getRequirements()) {
			writeRequirement(req, writer);
		}
	}
	
	protected void writeRequirement(Requirement req, Writer writer) throws IOException {
		// A null filter is written as an empty attribute.
		Object[] params = new Object[] {
				req.isExtend(),
				(req.getFilter() == null) ? "" : StringEscapeUtils.escapeXml(req.getFilter()),
				req.isMultiple(),
				req.getName(),
				req.isOptional()			
		};
		
		writer.write(MessageFormat.format(REQUIRE, params));
	}

	protected void writeCapabilities(Resource resource, Writer writer) throws IOException {
		for (Capability cap : resource.getCapabilities()) {
			writeCapability(cap, writer);
		}
	}
	
	protected void writeCapability(Capability cap, Writer writer) throws IOException {
		writer.write(MessageFormat.format(CAPABILITY_START, cap.getName()));
		writeProperties(cap, writer);
		writer.write(CAPABILITY_END);
	}

	/**
	 * Null values are skipped, and the key "version" is tagged with type version. Array values are
	 * joined with commas, skipping null elements, so {"a", null, "b"} becomes "a,b" with type set.
	 * Anything else is written untyped.
	 */
	protected void writeProperties(Capability cap, Writer writer) throws IOException  {
		Iterator it = cap.getProperties().keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			Object value = cap.getProperties().get(key);
			
			if (value != null) {
				if (key.equals("version")) {
					writer.write(MessageFormat.format(TYPED_PROPERTY, new Object[] {key, VERSION, value}));
				}
				else if (value.getClass().isArray()) {
					StringBuffer array = new StringBuffer();
					for (int i = 0; i < Array.getLength(value); i++) {
						Object obj = Array.get(value, i);
						if (obj != null) {
							if (array.length() > 0) {
								array.append(",");
							}
							array.append(obj);
						}
					}
					writer.write(MessageFormat.format(TYPED_PROPERTY, new Object[] {key, SET, StringEscapeUtils.escapeXml(array.toString())}));
				}		
				else {
					String escaped = StringEscapeUtils.escapeXml(value.toString());
					// XML parsers turn raw line breaks in attribute values into spaces, so CR and
					// LF are written as character references to keep them.
					escaped = escaped.replace("\r", "&#xD;").replace("\n", "&#xA;");
					writer.write(MessageFormat.format(PROPERTY, new Object[] {key, escaped}));							
				}
			}
		}
	}
}
