/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, and hashes and checks
 * strings with bcrypt. encryptAes lets the cipher generate a fresh IV and returns it next to the
 * ciphertext in EncryptedData. To reverse it, the caller passes that same IV and key to one of the
 * two decrypt methods: one builds the key from raw bytes, the other takes a ready SecretKey.
 * transformString produces a bcrypt hash with its salt embedded, and verifyCredentials checks a
 * plain string against such a hash.
 */
package com.altelio.main.crypto;

import com.altelio.main.phr_util.StringUtils;

import org.mindrot.jbcrypt.BCrypt;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtil
{
    /**
     * Pairs ciphertext with the IV it was encrypted under; both stay null until encryptAes fills
     * them, and the IV must be stored with the data because decryption cannot work without it.
     */
    public static class EncryptedData
    {
        public byte[] iv = null;
        public byte[] data = null;
    }

    /**
     * The key array must be a valid AES length (16, 24 or 32 bytes) or init throws
     * InvalidKeyException, and iv must be 16 bytes; a wrong key or damaged data usually shows up
     * as BadPaddingException from doFinal.
     */
    public static byte[] decryptAesWithIv(byte[] key, byte[] iv, byte[] src)
            throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException
    {
        SecretKey secretKey = new SecretKeySpec(key, "AES");

        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));

        return c.doFinal(src);
    }

    public static byte[] decryptAesWithKey(SecretKey secretKey, byte[] iv, byte[] src)
        throws InvalidAlgorithmParameterException,
        InvalidKeyException, NoSuchAlgorithmException,
        BadPaddingException, IllegalBlockSizeException,
        NoSuchPaddingException
    {
        // A null key yields null instead of an exception, so callers must handle a null result as
        // well as the declared exceptions.
        if (secretKey == null)
            return null;

        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));

        return c.doFinal(src);
    }

    public static EncryptedData encryptAes(SecretKey secretKey, byte[] src)
            throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException
    {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // No IV is passed, so in encrypt mode the provider creates a random one, which getIV reads
        // back below; each call therefore gives different ciphertext for the same input.
        c.init(Cipher.ENCRYPT_MODE, secretKey);

        EncryptedData encData = new EncryptedData();
        encData.data = c.doFinal(src);
        encData.iv = c.getIV();

        return encData;
    }

    public static boolean verifyCredentials(String text, String hashedText)
    {
        // Empty or null input on either side returns false before BCrypt is reached.
        if (StringUtils.isEmpty(text) || StringUtils.isEmpty(hashedText))
        {
            return false;
        }

        return BCrypt.checkpw(text, hashedText);
    }

    public static String transformString(String src)
    {
        // Cost 11 means 2^11 rounds, and gensalt makes a new random salt each call, so hashing the
        // same string twice gives different results; compare only through verifyCredentials.
        return BCrypt.hashpw(src, BCrypt.gensalt(11));
    }
}
