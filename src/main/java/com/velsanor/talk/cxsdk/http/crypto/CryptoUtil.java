/*
 * RSA-encrypts text with the public key carried in the Base64 X.509 appSecret. The UTF-8 (or given
 * charset) bytes are cut into chunks of at most MAX_ENCRYPT_BLOCK, each chunk is encrypted
 * separately, and the ciphertext blocks are concatenated and Base64-encoded without line breaks.
 */
package com.velsanor.talk.cxsdk.http.crypto;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Description: RSA加密, with the appSecret as the Base64 X.509 public key
 */
public final class CryptoUtil {

    /** RSA-1024 with PKCS1 padding takes at most 117 bytes a block. */
    private static final int MAX_ENCRYPT_BLOCK = 117;

    public static String encrypt(String content, String key, String charset) throws Exception {
        PublicKey publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] data = content.getBytes(charset);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Example: 300 bytes are encrypted as chunks of 117, 117 and 66 bytes. Each becomes a
        // 128-byte block under a 1024-bit key, giving 384 bytes before Base64. Empty content runs
        // no iterations and yields an empty string.
        for (int offset = 0; offset < data.length; offset += MAX_ENCRYPT_BLOCK) {
            out.write(cipher.doFinal(data, offset, Math.min(MAX_ENCRYPT_BLOCK, data.length - offset)));
        }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
