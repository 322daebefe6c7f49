/*
 * Round-trips one sentence through an RC4_40 and an AES_128_CBC Cipher, each of which must change
 * the text when encrypting and restore it exactly when decrypting.
 */
package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CipherTest {
    @Test
    public void eachCipherTypeDecryptsWhatItEncrypted() {
        Cipher rc4 = new Cipher(CipherType.RC4_40, "a1b2c3d4e5", null);
        Cipher aes = new Cipher(CipherType.AES_128_CBC, "000102030405060708090a0b0c0d0e0f",
                "0fcbe43a4a730a4ac6326f793beae681");

        for (Cipher cipher : new Cipher[] {rc4, aes}) {
            String encrypted = cipher.encrypt("player 1234, world 7");

            assertNotEquals("player 1234, world 7", encrypted);
            // The cipher type's value is the assertion message, so a failure inside the shared
            // loop names the cipher that broke.
            assertEquals(cipher.getCipherType().getValue(), "player 1234, world 7", cipher.decrypt(encrypted));
        }
    }
}
