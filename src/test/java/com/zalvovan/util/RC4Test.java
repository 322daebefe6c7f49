/*
 * Runs RC4 on a fixed key and plaintext. The ciphertext must equal the nine expected bytes, and
 * running a new RC4 of the same key over it must give back the plaintext bytes.
 */
package com.zalvovan.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class RC4Test {
    @Test
    public void encryptsTheKnownVectorAndDecryptsItBack() {
        byte[] encrypted = new RC4("Key").rc4("Plaintext");

        assertArrayEquals(new byte[] {(byte) 0xBB, (byte) 0xF3, 0x16, (byte) 0xE8, (byte) 0xD9, 0x40,
                (byte) 0xAF, 0x0A, (byte) 0xD3}, encrypted);
        assertArrayEquals("Plaintext".getBytes(), new RC4("Key").rc4(encrypted));
    }
}
