/*
 * Static helpers for a payment code. makeKey derives the key and encrypt returns Base64
 * ciphertext. If makeKey returns null, encrypt fails inside its try block and returns null too.
 */
package com.lanmenix.utility;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

//付款码加密：AES/ECB/PKCS5Padding，密钥为 "客户号:代理号" 的 MD5
public class QrEncryptor {

    public static byte[] makeKey(int customer, int agent) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // MD5 always yields 16 bytes, so the cipher is AES-128. Customer 12 and agent 3 hash
            // the ASCII text "12:3".
            return digest.digest((customer + ":" + agent).getBytes("US-ASCII"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // 密文 Base64（不换行），失败返回 null
    public static String encrypt(byte[] key, byte[] src) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return Base64.encodeToString(cipher.doFinal(src), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // 前 len 个字节（无符号）之和，取低 16 位
    public static int checksum(byte[] bytes, int len) {
        int sum = 0;
        for (int i = 0; i < len; i++) {
            sum += bytes[i] & 0xFF;
        }
        // Bytes 0xFF and 0x01 sum to 256 (0x0100). len must not exceed bytes.length.
        return sum & 0xFFFF;
    }
}
