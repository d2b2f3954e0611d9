/*
 * Checks an RSA signature over raw bytes against a public key, with key and signature both given
 * as Base64 text. A mismatch returns false, while key, algorithm or provider errors are thrown as
 * checked exceptions.
 */
package com.iflytek.xiri;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class SignatureVerifier {
	
	/**
	 * 签名验证
	 * @param source     //待验证的数据
	 * @param publicKey  //公钥(Base64编码)
	 * @param signature  //签名(Base64编码)
	 * @return 签名是否有效
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws SignatureException
	 * @throws InvalidKeySpecException
	 */
    public static boolean verifySignature(byte[] source,String publicKey, String signature)
            throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, SignatureException, InvalidKeySpecException {
        // The decoded bytes must form an X.509 SubjectPublicKeyInfo structure, or generatePublic
        // throws InvalidKeySpecException.
        byte[] keyBytes = Base64.decode(publicKey.getBytes(), Base64.DEFAULT);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        final String SIGN_ALGORITHMS = "MD5withRSA";
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey key = keyFactory.generatePublic(keySpec);
        // Naming the BC provider makes this throw NoSuchProviderException when no provider called
        // BC is installed.
        Signature signatureChecker = Signature.getInstance(SIGN_ALGORITHMS,"BC");
        signatureChecker.initVerify(key);
        signatureChecker.update(source);
        // The signature is Base64-decoded here and checked against the MD5 digest of source under
        // the RSA key.
        return signatureChecker.verify(Base64.decode(signature, Base64.DEFAULT));
    }
	
}
