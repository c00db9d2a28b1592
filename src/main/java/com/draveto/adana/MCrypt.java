/*
 * Turns a hex string into bytes and decrypts them with AES in CBC mode, using the fixed key and IV
 * built once in the final fields. A fresh Cipher is created on every call, so repeated decrypt
 * calls share no cipher state.
 */
package com.draveto.adana;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the fields that the servers send encrypted: hex text, AES/CBC/PKCS5Padding with the
 * app's key and IV.
 */
public class MCrypt {

    private static final String IV = "adanaLocaIV16byt";
    private static final String SECRET_KEY = "draveto.adana.k1";

    private final IvParameterSpec ivspec = new IvParameterSpec(IV.getBytes());
    private final SecretKeySpec keyspec = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");

    public byte[] decrypt(String code) throws Exception {
        // Two hex characters make one byte: "0aff" gives {0x0a, (byte) 0xff}, which is -1. An odd
        // trailing character is ignored, and a non-hex pair throws NumberFormatException.
        byte[] encrypted = new byte[code.length() / 2];
        for (int i = 0; i < encrypted.length; i++) {
            encrypted[i] = (byte) Integer.parseInt(code.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
        // doFinal removes the PKCS5 padding and throws when the data is not a multiple of 16 bytes
        // or the padding does not check out. Callers get raw plaintext bytes, not a String.
        return cipher.doFinal(encrypted);
    }
}
