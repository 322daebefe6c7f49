/*
 * Implements the RC4 stream cipher. The constructor runs key scheduling to turn the key into a
 * 256-byte permutation, and each rc4 call continues a single keystream that is XORed into the
 * input. Applying rc4 again with a fresh instance built from the same key restores the data, but
 * only if the bytes are fed in the same order.
 */
package com.zalvovan.util;

public class RC4 {
	private byte[] sbox = new byte[256];
	private int indexI = 0;
	private int indexJ = 0;

	/**
	 * RC4 Constructor
	 * @param psw 암호화에 필요한 패스워드 문자열
	 */
	public RC4(String psw) {
		// getBytes uses the platform default charset, so the resulting key bytes depend on that
		// setting.
		this(psw.getBytes());
	}

	/**
	 * RC4 Params Constructor
	 * @param key 암호화에 필요한 패스워드 SBox
	 */
	public RC4(final byte[] key) {
		int i = 0; // 생성변수 i
		int j = 0; // 생성변수 j

		for (i = 0; i < 256; i++) { // 256배열 초기화
			sbox[i] = (byte) i;
		}

		indexI = indexJ = 0;

		if (key == null || key.length == 0) {
			throw null;
		}

		for (i = 0, j = 0; i < 256; i++) { // 암호화 배열 작성 알고리즘
			// & 0xff maps signed Java bytes to 0..255; for example, byte -1 becomes 255 before the
			// sum is taken mod 256.
			j = (j + (key[i % key.length] & 0xff) + (sbox[i] & 0xff)) & 0xff;
			byte temp = sbox[i];
			sbox[i] = sbox[j];
			sbox[j] = temp;
		}
	}

	/**
	 * RC4 암호화 처리 String
	 * @param plaintext 암호화할 문자열 데이터
	 * @return 암호화가 수행된 byte 배열 데이터
	 */
	public byte[] rc4(final String plaintext) {
		byte[] cp = null;
		if (plaintext != null) {
			byte[] p = plaintext.getBytes();
			cp = rc4(p);
		}
		return cp;
	}

	/**
	 * RC4 암호화 처리 byte 배열
	 * @param p 암호화할 byte 배열 데이터
	 * @return 암호화가 수행된 byte 배열 데이터
	 */
	public byte[] rc4(final byte p[]) {
		byte[] cp = null;
		if (p != null) {
			cp = new byte[p.length]; // 암호화 결과 담을 배열

			int t = 0;

			for (int counter = 0; counter < p.length; counter++) { // 암호화 생성 알고리즘
				// indexI, indexJ and sbox persist across calls, so calling rc4 on "ab" and then on
				// "c" produces the same bytes as one call on "abc".
				indexI = (indexI + 1) & 0xff;
				indexJ = (indexJ + (sbox[indexI] & 0xff)) & 0xff;
				byte temp = sbox[indexI];
				sbox[indexI] = sbox[indexJ];
				sbox[indexJ] = temp;
				t = ((sbox[indexI] & 0xff) + (sbox[indexJ] & 0xff)) & 0xff;
				cp[counter] = (byte) (p[counter] ^ sbox[t]);
			}
		}
		return cp;
	}
}
