/*
 * Names the two ciphers Cipher supports, each carrying its own name as a string value.
 */
package com.zalvovan;

/**
 * Cipher type.
 */
public enum CipherType {
    RC4_40("RC4_40"),
    AES_128_CBC("AES_128_CBC");

    private String value = null;

    CipherType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
