package com.melvarel.sdk;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.security.MessageDigest;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds decryption state between initDecryption and decrypt, so one instance decrypts with one key
 * and IV at a time.
 */
@Instrumented
class CryptographyHelper {
    private Cipher cipher;

    long getTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Non-ASCII characters in the key are replaced before hashing, so such keys can collide.
     */
    byte[] sha256(String str) throws Exception {
        byte[] source = str.getBytes("US-ASCII");
        return MessageDigest.getInstance("SHA-256").digest(source);
    }

    void initDecryption(String key, String iv) throws Exception {
        if (key != null && !key.isEmpty() && iv != null && !iv.isEmpty()) {
            // SHA-256 yields 32 bytes, so the key is always AES-256 whatever the length of the
            // passphrase.
            SecretKeySpec secretKeySpec = new SecretKeySpec(sha256(key), "AES");
            // The IV must decode to exactly 16 bytes or cipher init throws.
            IvParameterSpec ivParameterSpec = new IvParameterSpec(Base64.decode(iv, Base64.NO_WRAP));
            this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            SMLog.i("SM_SDK", "AES decryption correctly initialized");
        } else {
            // Clearing the cipher makes decrypt pass input through unchanged instead of using a
            // stale key.
            this.cipher = null;
            SMLog.d("SM_SDK", "Attempting to initialize AES decryption with null or empty key or IV");
        }
    }

    /**
     * Throws on bad Base64, wrong key or bad padding; returns the input as is when not
     * initialized.
     */
    String decrypt(String str) throws Exception {
        if (this.cipher == null) {
            SMLog.d("SM_SDK", "Attempting AES decryption without initializing first. The encrypted string will be returned.");
            return str;
        }
        byte[] input = Base64.decode(str, Base64.NO_WRAP);
        byte[] outputBytes = this.cipher.doFinal(input);
        SMLog.i("SM_SDK", "AES decryption successful!");
        return new String(outputBytes, "UTF-8");
    }

    String createJwt(String str, String str2, String str3, String str4) {
        // Token is valid from one minute ago until two minutes from now
        int currentTimeMillis = (int) (getTimeMillis() / 1000);
        // Example: at 1,000,000 s, nbf and iat are 999,940 and exp is 1,000,120.
        int i = currentTimeMillis - 60;
        int i2 = currentTimeMillis + 120;
        try {
            HashMap hashMap = new HashMap();
            HashMap hashMap2 = new HashMap();
            SecretKeySpec secretKeySpec = new SecretKeySpec(str.getBytes("UTF-8"), "HmacSHA256");
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            hashMap.put("alg", "HS256");
            hashMap2.put("iss", getVersion());
            hashMap2.put("aud", str2);
            hashMap2.put("nbf", i);
            hashMap2.put("iat", i);
            hashMap2.put("exp", i2);
            hashMap2.put("url", str3);
            hashMap2.put("method", str4);
            // Flag 11 is NO_PADDING, NO_WRAP and URL_SAFE, the base64url form JWT segments
            // require.
            String encodeToString = Base64.encodeToString(((!(gson instanceof Gson) ? gson.toJson(hashMap) : GsonInstrumentation.toJson(gson, hashMap)).getBytes("UTF-8")), 11);
            StringBuilder sb = new StringBuilder();
            sb.append(encodeToString);
            sb.append(".");
            sb.append(Base64.encodeToString(((!(gson instanceof Gson) ? gson.toJson(hashMap2) : GsonInstrumentation.toJson(gson, hashMap2)).getBytes("UTF-8")), 11));
            String sb2 = sb.toString();
            Mac instance = Mac.getInstance("HmacSHA256");
            instance.init(secretKeySpec);
            StringBuilder sb3 = new StringBuilder();
            sb3.append(sb2);
            sb3.append(".");
            // The signature covers the exact header.payload bytes built above, so their order and
            // separator must not change.
            sb3.append(Base64.encodeToString(instance.doFinal(sb2.getBytes("UTF-8")), 11));
            return sb3.toString();
        } catch (Exception e) {
            SMLog.e("SM_SDK", "Cannot create the Json Web Token required to communicate with the platform", e);
            // Callers get an empty token rather than an exception on failure.
            return "";
        }
    }

    String getVersion() {
        return "4.0.1";
    }
}
