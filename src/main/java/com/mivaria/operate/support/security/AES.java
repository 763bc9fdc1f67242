/*
 * Runs a single-pass AES encryption or decryption of a whole byte array with the named
 * transformation, building a new Cipher on each call. Both directions share doFinal, which logs
 * any failure, such as a wrong key length or a padding error on decrypt, and returns null.
 */
package com.mivaria.operate.support.security;

import com.mivaria.operate.support.AlLog;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES（ECB，PKCS5 填充），密钥长度 16/24/32 字节；出错时返回 null
 */
public class AES {
    public static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public static byte[] encrypt(byte[] data, byte[] key) {
        return doFinal(Cipher.ENCRYPT_MODE, data, key);
    }

    public static byte[] decrypt(byte[] data, byte[] key) {
        return doFinal(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] doFinal(int mode, byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            AlLog.e(e, "AES %s failed", mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt");
            return null;
        }
    }
}
