/*
 * Encrypts and decrypts strings with an AES key, IV and cipher transformation taken from a
 * CipherOption, where the key and IV are given as hex. encrypt turns text into bytes with the
 * platform default charset and returns the ciphertext as hex. decrypt expects hex input and
 * reverses those steps. The byte-level methods build the key spec and IV, then run Cipher.doFinal
 * in a single pass, and rethrow any failure unchanged through sneakyThrow.
 */
package com.zalvovan.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SimpleCrypto {

	protected static byte[] decryptBytes(byte[] key, byte[] cipherBytes, CipherOption opt) {
	    try {
			SecretKeySpec sKeySpec = new SecretKeySpec(key, "AES");
			// getAlgorithm supplies the full transformation string for Cipher.getInstance, while
			// the key spec is always built as AES.
			Cipher c = Cipher.getInstance(opt.getAlgorithm());
			
			byte[] iv = CryptoUtil.hex2Bytes(opt.getIV());
			IvParameterSpec ivParamSpec = new IvParameterSpec(iv);
	        c.init(Cipher.DECRYPT_MODE, sKeySpec, ivParamSpec);
	
	        return c.doFinal(cipherBytes);
	    } catch (Throwable te) {
			 // sneakyThrow never returns; writing throw lets the compiler treat this branch as
			 // finished. The original checked exception, such as BadPaddingException, reaches the
			 // caller unwrapped.
			 throw sneakyThrow(te);
	    } 
	}
	
	protected static byte[] encryptBytes(byte[] key, byte[] targetBytes, CipherOption opt) {
		try {
			SecretKeySpec sKeySpec = new SecretKeySpec(key, "AES");
			Cipher c = Cipher.getInstance(opt.getAlgorithm());

			byte[] iv = CryptoUtil.hex2Bytes(opt.getIV());
			IvParameterSpec ivParamSpec = new IvParameterSpec(iv);
			c.init(Cipher.ENCRYPT_MODE, sKeySpec, ivParamSpec);

			return c.doFinal(targetBytes);
		} catch (Throwable te) {
			throw sneakyThrow(te);
		}
	}
	
	/**
	 * 암호화 된 문자열을 Key, IV 값을 바탕으로 복호화 한다.  
	 * @param cipherText 암호화 된 값 
	 * @param opt 복호화를 위한 Key, IV
	 * @return 복호화 된 문자열 값 
	 */
	public static String decrypt(String cipherText, CipherOption opt){
		byte[] key = CryptoUtil.hex2Bytes(opt.getKey());
		byte[] cipherBytes = CryptoUtil.hex2Bytes(cipherText);
		// new String uses the default charset, so it matches encrypt's getBytes only under the
		// same charset setting.
		return new String(decryptBytes(key, cipherBytes, opt));
	}
	
	/**
	 * 문자열을 Key, IV 값을 바탕으로 암호화 한다.  
	 * @param targetText 암호화할 문자열 값 
	 * @param opt 암호화를 위한 Key, IV
	 * @return 암호화 된 문자열 값 
	 */
	public static String encrypt(String targetText, CipherOption opt){
		byte[] key = CryptoUtil.hex2Bytes(opt.getKey());
		byte[] targetBytes = targetText.getBytes();
		return CryptoUtil.bytes2Hex(encryptBytes(key, targetBytes, opt));
	}

	// Rethrows any throwable, checked ones included, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
