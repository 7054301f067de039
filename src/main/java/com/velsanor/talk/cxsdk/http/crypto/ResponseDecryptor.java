/*
 * Base64-decodes the data and AES/ECB-decrypts it, using the key string's UTF-8 bytes directly as
 * the AES key. The key must therefore be 16, 24 or 32 bytes long, or init throws. A bad key, bad
 * padding or bad Base64 surfaces as an exception to the caller.
 */
package com.velsanor.talk.cxsdk.http.crypto;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Description: AES解密, for the registration reply and the messenger's authorize reply
 */
public final class ResponseDecryptor {

    public static String decrypt(String data, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
        return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), "UTF-8");
    }
}
