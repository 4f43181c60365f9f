package com.solverex.csgaccount;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC with a key derived from a password by PBKDF2.
 */
class AesCipher {
    private SecretKey secretKey = null;
    private Cipher cipher = null;
    /**
     * These two arrays are never read; the salt used is the constructor argument.
     */
    private byte [] salt = new byte[24];
    private final int keyLength = 256;
    private final byte [] key = new byte[24];

    AesCipher (String password, String salt, int iterationsCount) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException  {
        // With a null salt no key or cipher is built, and any later encrypt or decrypt call throws
        // a NullPointerException.
        if (salt == null)
            return;
        // Uses the platform default charset, so the same salt string must be encoded the same way
        // on both ends.
        byte [] rawSalt = salt.getBytes();
        // keyLength 256 asks PBKDF2 for 32 bytes, giving an AES-256 key.
        KeySpec keySpec = new PBEKeySpec(password.toCharArray(), rawSalt, iterationsCount, keyLength);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        this.secretKey = new SecretKeySpec(keyFactory
                .generateSecret(keySpec).getEncoded(), "AES");
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    }

    /**
     * Returns a fresh random 16-byte IV, one AES block, for each encryption.
     */
    private byte[] generateIv() throws NoSuchAlgorithmException {
        final int ivLength = 16;
        final byte[] iv = new byte[ivLength];
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        random.nextBytes(iv);
        return iv;
    }

    /***
     * Decrypts a message using AES-256 via Java Cipher
     * @return decrypted bytes
     */
    byte[] decrypt(EncryptedData data) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // The IV must be the one stored with this cipher text; a wrong IV garbles the first block,
        // and a wrong key usually fails with BadPaddingException.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(data.getIv()));
        return cipher.doFinal(data.getCipherText());
    }

    /***
     * Encrypts a message using AES-256 via Java Cipher
     * @return IV and cipher text
     */
    EncryptedData encrypt(String message) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // Null input gives a null result, not an empty EncryptedData.
        if (message == null)
            return null;
        byte [] outputBytes = new byte [] {};
        byte [] rawIv = new byte [] {};
        try {
            rawIv = generateIv();
            IvParameterSpec ivParams = new IvParameterSpec(rawIv);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParams);
            outputBytes = cipher.doFinal(message.getBytes());
        }
        catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return new EncryptedData(rawIv, outputBytes);
    }
}
