/*
 * Decrypts Base64-encoded AES-CBC strings and builds HMAC-SHA256 signed JSON Web Tokens.
 * initDecryption must run before decrypt: it stores a cipher in the shared cipher field, and
 * decrypt hands back its input unchanged while that field is null. createJwt does not use the
 * cipher; it signs a header and a payload whose times come from getTimeMillis and whose issuer
 * comes from getVersion, both read through methods that can be overridden.
 */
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

@Instrumented
class CryptographyHelper {
    /**
     * Null until initDecryption succeeds, and reset to null by an empty key or IV; one instance
     * serves every decrypt call on this helper.
     */
    private Cipher cipher;

    long getTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Hashing turns a key string of any length into a 32-byte digest, which is a valid AES-256 key
     * length.
     */
    byte[] sha256(String key) throws Exception {
        byte[] source = key.getBytes("US-ASCII");
        return MessageDigest.getInstance("SHA-256").digest(source);
    }

    /**
     * The IV must be unwrapped Base64 that decodes to 16 bytes for CBC, or init throws; a null or
     * empty key or IV clears the cipher instead of throwing, which makes later decrypt calls
     * pass-through.
     */
    void initDecryption(String key, String iv) throws Exception {
        if (key != null && !key.isEmpty() && iv != null && !iv.isEmpty()) {
            SecretKeySpec secretKeySpec = new SecretKeySpec(sha256(key), "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(Base64.decode(iv, Base64.NO_WRAP));
            this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            SMLog.i("SM_SDK", "AES decryption correctly initialized");
        } else {
            this.cipher = null;
            SMLog.d("SM_SDK", "Attempting to initialize AES decryption with null or empty key or IV");
        }
    }

    /**
     * Padding or key mismatches throw from doFinal to the caller; the plaintext bytes are read as
     * UTF-8.
     */
    String decrypt(String encrypted) throws Exception {
        if (this.cipher == null) {
            SMLog.d("SM_SDK", "Attempting AES decryption without initializing first. The encrypted string will be returned.");
            return encrypted;
        }
        byte[] input = Base64.decode(encrypted, Base64.NO_WRAP);
        byte[] outputBytes = this.cipher.doFinal(input);
        SMLog.i("SM_SDK", "AES decryption successful!");
        return new String(outputBytes, "UTF-8");
    }

    String createJwt(String privateKey, String clientId, String url, String method) {
        // Token is valid from one minute ago until two minutes from now
        int nowSeconds = (int) (getTimeMillis() / 1000);
        // Example: at 1,000,000 ms nowSeconds is 1000, so nbf is 940 and exp is 1120.
        int notBefore = nowSeconds - 60;
        int expiration = nowSeconds + 120;
        try {
            HashMap header = new HashMap();
            HashMap payload = new HashMap();
            // The secret is used as raw UTF-8 bytes for the HMAC key, not parsed as any key
            // format.
            SecretKeySpec secretKeySpec = new SecretKeySpec(privateKey.getBytes("UTF-8"), "HmacSHA256");
            // Without disableHtmlEscaping Gson would escape characters such as = and & in the url
            // claim as unicode escapes.
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            header.put("alg", "HS256");
            payload.put("iss", getVersion());
            payload.put("aud", clientId);
            payload.put("nbf", notBefore);
            // iat takes the same value as nbf.
            payload.put("iat", notBefore);
            payload.put("exp", expiration);
            payload.put("url", url);
            payload.put("method", method);
            // The base64url form, without padding or line breaks, that JWT segments require.
            int base64Url = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
            StringBuilder sb = new StringBuilder();
            sb.append(Base64.encodeToString(GsonInstrumentation.toJson(gson, header).getBytes("UTF-8"), base64Url));
            sb.append(".");
            sb.append(Base64.encodeToString(GsonInstrumentation.toJson(gson, payload).getBytes("UTF-8"), base64Url));
            String headerAndPayload = sb.toString();
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(secretKeySpec);
            StringBuilder tokenBuilder = new StringBuilder();
            tokenBuilder.append(headerAndPayload);
            tokenBuilder.append(".");
            // The signature covers the exact "header.payload" text built above, producing the
            // three-segment header.payload.signature form.
            tokenBuilder.append(Base64.encodeToString(mac.doFinal(headerAndPayload.getBytes("UTF-8")), base64Url));
            return tokenBuilder.toString();
        } catch (Exception e) {
            SMLog.e("SM_SDK", "Cannot create the Json Web Token required to communicate with the platform", e);
            return "";
        }
    }

    String getVersion() {
        return "4.0.1";
    }
}
