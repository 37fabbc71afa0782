/*
 * Holds an OBR requirement's fields, set through setters, and tests capabilities against its
 * filter. The filter is stored as a Filter but exposed, compared and hashed by its string form, so
 * name, comment and flags play no part in equality.
 */
package com.ixroza.obr.simple;

import org.apache.felix.bundlerepository.MapToDictionary;
import org.osgi.framework.Filter;
import org.osgi.service.obr.Capability;
import org.osgi.service.obr.Requirement;

/**
 * 
 * An implementation of the <tt>Requirement</tt> interface. Please note that
 * this is a non-performance implementation. Please create your own if you are
 * interested in greater performance.
 * 
 */
public class SimpleRequirement implements Requirement {
	
	private String comment;
	private Filter filter;
	private String name;
	private boolean extend;
	private boolean multiple;
	private boolean optional;

	/**
	 * The isSatisfied calls reuse this one adapter, each swapping in a capability's property map,
	 * so calls on one instance share this state.
	 */
	private MapToDictionary dict = new MapToDictionary(null);

	public SimpleRequirement() {
	}

	public SimpleRequirement(String name) {
		this.name = name;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setFilter(Filter filter) {
		this.filter = filter;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setExtend(boolean extend) {
		this.extend = extend;
	}

	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	public String getComment() {
		return comment;
	}

	public String getFilter() {
		return filter == null ? null : filter.toString();
	}

	public String getName() {
		return name;
	}

	public boolean isExtend() {
		return extend;
	}

	public boolean isMultiple() {
		return multiple;
	}

	public boolean isOptional() {
		return optional;
	}

	/**
	 * A filter must be set first; it matches the capability's properties through the dictionary
	 * adapter.
	 */
	public boolean isSatisfied(Capability capability) {
		this.dict.setSourceMap(capability.getProperties());
		return filter.match(this.dict);
	}

	/**
	 * Hashes the filter string to agree with equals; with no filter the hash is -1.
	 */
	public int hashCode() {
		String val = getFilter();
		return val == null ? -1 : val.hashCode();
	}
	
	/**
	 * Equal to any Requirement with the same filter string, or when both filters are null.
	 */
	public boolean equals(Object obj){
		if(obj instanceof Requirement){
			String filter1 = this.getFilter();
			String filter2 = ((Requirement)obj).getFilter();
			return ((filter1 == null && filter2 == null) || (filter1 != null && filter2 != null && filter1.equals(filter2)));
		}else{
			return false;
		}
	}

	/**
	 * For example, name "bundle" with no filter gives "bundle:null".
	 */
	public String toString(){
		return this.getName() + ":" + this.getFilter();
	}
}
