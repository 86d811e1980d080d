/*
 * Signs and checks text with SHA256withRSA: sign and doCheck turn the text into UTF-8 bytes and
 * pass them to sha256WithRsa and verify. These rebuild the RSA key from its base64 string on every
 * call, so nothing is cached between calls.
 */
package com.eq4096.up.huawei;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/** SHA256withRSA signatures in base64, with base64 PKCS#8 private and X.509 public keys. */
public class RSAUtil {
    static final String ALGORITHM = "SHA256withRSA";

    /**
     * A key string that is not valid base64 PKCS#8 RSA makes the decode or KeyFactory throw, and
     * the exception reaches the caller.
     */
    public static String sha256WithRsa(byte[] data, String privateKey) throws Exception {
        Signature signature = Signature.getInstance(ALGORITHM);
        signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT))));
        signature.update(data);
        // NO_WRAP keeps the signature on one line, whereas DEFAULT would insert line breaks every
        // 76 characters.
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    public static String sign(String content, String privateKey) throws Exception {
        return sha256WithRsa(content.getBytes("UTF-8"), privateKey);
    }

    public static boolean verify(byte[] data, String publicKey, String sign) throws Exception {
        Signature signature = Signature.getInstance(ALGORITHM);
        signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
        signature.update(data);
        // Returns false when the signature was made with a key other than the one publicKey pairs
        // with.
        return signature.verify(Base64.decode(sign, Base64.DEFAULT));
    }

    /**
     * The argument order differs from verify's: content, then sign, then publicKey.
     */
    public static boolean doCheck(String content, String sign, String publicKey) throws Exception {
        return verify(content.getBytes("UTF-8"), publicKey, sign);
    }
}
