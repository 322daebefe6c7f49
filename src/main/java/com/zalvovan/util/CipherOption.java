/*
 * Holds an algorithm name, a key and an IV as strings, copied at construction and returned
 * unchanged by the getters.
 */
package com.zalvovan.util;

public class CipherOption {
	/* Cipher algorithm name */
	private String algorithm;			
	/* Encryption/Decryption key */
	private String key;				
	/* Initialization vector */
	private String iv;				
	
	public CipherOption(String algorithm, String key, String iv) {
		// new String(...) copies each argument and throws NullPointerException if any argument is
		// null.
		this.algorithm = new String(algorithm);
		this.key = new String(key);
		this.iv = new String(iv);
	}
	
	public String getAlgorithm(){
		return algorithm;
	}
	
	public String getIV(){
		return iv;
	}
	
	public String getKey() {
		return key;
	}
}
