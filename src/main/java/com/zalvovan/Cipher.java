/*
 * Holds a cipher choice, key and initialization vector, and turns strings into cipher text and
 * back. For RC4_40 it runs the RC4 class over raw bytes and carries the result as hex. For
 * AES_128_CBC it builds a CipherOption with an AES/CBC/PKCS7Padding transformation and lets
 * SimpleCrypto do both directions. Any other type, including null, yields null, and so does any
 * caught exception.
 */
package com.zalvovan;

import com.zalvovan.util.CipherOption;
import com.zalvovan.util.CryptoUtil;
import com.zalvovan.util.RC4;
import com.zalvovan.util.SimpleCrypto;

public class Cipher {
    /**
     * The fields are set once in the constructor and only read afterwards, and nothing here
     * validates them.
     */
    private CipherType cipherType = null;
    private String secretKey = null;
    private String aesInitialVector = null;

    public Cipher(CipherType _cipherType, String _secretKey, String _aesInitialVector) {
        cipherType = _cipherType;
        secretKey = _secretKey;
        aesInitialVector = _aesInitialVector;
    }

    /**
     * Decrypts cipher text.
     *
     * @param encrypted the string to be decrypted.
     * @return the decrypted string.
     */
    public String decrypt(String encrypted) {
        String result = null;
        if (cipherType == CipherType.RC4_40) {
            RC4 rc4;
            try {
                // A new RC4 instance is built from the key on every call, and if construction
                // throws, the method returns null at once.
                rc4 = new RC4(secretKey);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            // The input must be hex as produced by encrypt. The decrypted bytes become a String in
            // the platform default charset, matching the getBytes call in encrypt.
            result = new String(rc4.rc4(CryptoUtil.hex2Bytes(encrypted)));
        } else if (cipherType == CipherType.AES_128_CBC) {
            CipherOption implOption = new CipherOption("AES/CBC/PKCS7Padding", secretKey, aesInitialVector);
            try {
                result = SimpleCrypto.decrypt(encrypted, implOption);
            } catch (Exception e) {
                // On failure, result keeps its null value and is returned.
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Encrypts plain text.
     *
     * @param source the string to be encrypted.
     * @return the encrypted string.
     */
    public String encrypt(String source) {
        String result = null;
        if (cipherType == CipherType.RC4_40) {
            RC4 rc4;
            try {
                rc4 = new RC4(secretKey);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            // Source bytes use the platform default charset, and a null source throws
            // NullPointerException here. The RC4 output goes through bytes2Hex so decrypt can read
            // it back with hex2Bytes.
            result = CryptoUtil.bytes2Hex(rc4.rc4(source.getBytes()));
        } else if (cipherType == CipherType.AES_128_CBC) {
            CipherOption implOption = new CipherOption("AES/CBC/PKCS7Padding", secretKey, aesInitialVector);
            try {
                result = SimpleCrypto.encrypt(source, implOption);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * The initial vector for AES_128_CBC Cipher
     *
     * @return the initial vector for AES_128_CBC cipher
     */
    public String getAESInitialVector() {
        return aesInitialVector;
    }

    /**
     * The CipherType.
     *
     * @return CipherType
     */
    public CipherType getCipherType() {
        return cipherType;
    }

    /**
     * The secret key.
     *
     * @return secret key
     */
    public String getSecretKey() {
        return secretKey;
    }

    /**
     * The description of the cipher
     *
     * @return the description of the cipher
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Cipher{");
        builder.append("CipherType");
        builder.append("=");
        // Only cipherType is null-guarded because getValue needs an instance. The two strings are
        // appended as they are, and a null shows as the text null.
        builder.append(cipherType != null ? cipherType.getValue() : "null");
        builder.append(", ");
        builder.append("SecretKey");
        builder.append("=");
        builder.append(secretKey);
        builder.append(", ");
        builder.append("AESInitialVector");
        builder.append("=");
        builder.append(aesInitialVector);
        builder.append("}");

        return builder.toString();
    }
}
