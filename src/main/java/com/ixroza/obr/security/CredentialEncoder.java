/*
 * Converts credential strings to and from an encoded form named by getScheme.
 */
package com.ixroza.obr.security;

public interface CredentialEncoder {

	String getScheme();
	
	String encode(String plainString) throws Exception;
	
	String decode(String encodedString) throws Exception;
	
	
}
