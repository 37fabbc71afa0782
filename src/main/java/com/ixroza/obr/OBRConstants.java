package com.ixroza.obr;

/**
 * Constants interface for OBR.  Includes constants not defined in the {@link org.osgi.service.obr.ResourceConstants} interface
 */
public interface OBRConstants {

	/**
	 * Property which denotes how an update should be applied.  Expected
	 * values are "standard", "defer" or "immediate".
	 */	
	public static final String UPDATE_PROPERTY = "update-strategy";

	/**
	 * Value of the {@link OBRConstants#UPDATE_STRATEGY_HEADER} which defers
	 * the bundle update.
	 */
	public static final String DEFER_STRATEGY = "defer";
	/**
	 * Value of the {@link OBRConstants#UPDATE_STRATEGY_HEADER} which forces
	 * an immediate update of the bundle.
	 */
	public static final String IMMEDIATE_STRATEGY = "immediate";
	/**
	 * Value of the {@link OBRConstants#UPDATE_STRATEGY_HEADER} which applies
	 * the standard update strategy.
	 */
	public static final String STANDARD_STRATEGY = "standard";
	
	/**
	 * Manifest property for specifying the update strategy for a bundle.  Valid
	 * values are 'defer', 'immediate', or 'standard'.
	 */
	public static final String UPDATE_STRATEGY_HEADER = "Update-Strategy";
}
