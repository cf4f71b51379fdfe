/*
 * RSA helpers. Keygen creates a 2048-bit key pair as Base64 strings; RSAEncrypt and RSADecrypt use
 * RSA/ECB/PKCS1Padding with keys in that same encoding (X.509 for the public key, PKCS#8 for the
 * private one). Keygen's output can therefore be passed straight to the other two, and updateIp
 * uses RSAEncrypt for its challenge.
 */
package com.teldatec.util;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class KeyGeneration {

    private static String TAG = KeyGeneration.class.getSimpleName();
    /**
     * Returns {public, private}, both Base64 without line breaks. If RSA is unavailable, index 0
     * holds "ERROR GENERATING" and index 1 stays null, so callers must check index 0 first.
     */
    public String[] Keygen() {

        String[] retval = new String[2];

        try {

            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");

            keyGen.initialize(2048);

            KeyPair kp = keyGen.genKeyPair();

            byte[] publicKey = kp.getPublic().getEncoded();

            byte[] privateKey = kp.getPrivate().getEncoded();

            String keyPriAsString = Base64.encodeToString(privateKey, Base64.NO_WRAP);


            String keyPubAsString = Base64.encodeToString(publicKey, Base64.NO_WRAP);


            retval[0] = keyPubAsString;
            retval[1] = keyPriAsString;


        } catch (NoSuchAlgorithmException e) {

            e.printStackTrace();

            retval[0] = "ERROR GENERATING";

        }
        return retval;
    }


    /**
     * PKCS#1 v1.5 padding limits the plaintext to the key size in bytes minus 11, so 245 bytes for
     * a 2048-bit key; longer input fails in doFinal. plain.getBytes() uses the platform default
     * charset.
     */
    public byte[] RSAEncrypt(String plain , String pubkey )
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException {
        byte[] publicKey = Base64.decode(pubkey, Base64.NO_WRAP);
        PublicKey publicKey1 = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(publicKey));
        final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey1);
        byte[] encryptedBytes = cipher
                .doFinal(plain.getBytes());

        return encryptedBytes;
    }

    /**
     * This is the inverse of RSAEncrypt, decoded with the default charset, so text round-trips
     * when both sides share that charset. A wrong key or corrupted input throws
     * BadPaddingException.
     */
    public String RSADecrypt(byte[] encryptedBytes,
                          String priKey) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException {
        Cipher cipher1 = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        byte[] priKey1 = Base64.decode(priKey, Base64.NO_WRAP);
        PrivateKey pkey1 = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(priKey1));
        cipher1.init(Cipher.DECRYPT_MODE, pkey1);

        byte[] decryptedBytes = cipher1.doFinal(encryptedBytes);

        String decrypted = new String(decryptedBytes);
        return decrypted;
    }
}
