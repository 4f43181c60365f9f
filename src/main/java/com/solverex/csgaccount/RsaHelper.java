/*
 * Wraps RSA for four jobs: PKCS#1 encryption to uppercase hex and its inverse, SHA256withRSA
 * signatures returned in Base64, and loading or generating keys in their Base64 forms. The
 * encrypt, decrypt and sign paths catch failures and return null instead of throwing. Keys written
 * by privateKeyToBase64 and publicKeyToBase64 are the PKCS#8 and X.509 encodings that
 * loadPrivateKey and getPublicKey read back.
 */
package com.solverex.csgaccount;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaHelper {

	/**
	 * Any failure, such as an odd-length or non-hex string, a wrong key or bad padding, yields
	 * null. The decrypted bytes become a String through the platform default charset, which on
	 * Android is UTF-8, matching what encrypt writes.
	 */
	public static String decryptHex(String hex, PrivateKey privateKey) {
		if(hex == null)
			return null;
		if(privateKey == null)
			return null;
		try {
            byte[] encData = hexToBytes(hex.getBytes("UTF-8"));
			String msgDecData = new String(rsaDecrypt(encData, privateKey));
			return msgDecData;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A null message or key makes rsaEncrypt return null, and the exception this causes in
	 * toHexString is caught, so the result is null. With PKCS#1 padding and a 2048-bit key the
	 * message can be at most 245 UTF-8 bytes, and the output is 512 hex characters.
	 */
	public static String encrypt(String msg, PublicKey publicKey) {
		try {
			byte[] encData = rsaEncrypt(msg, publicKey);
			String hex = toHexString(encData);
			return hex;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static String toHexString(byte[] block) {
		StringBuffer buf = new StringBuffer();

		int len = block.length;
		int high;
		int low;

		for (int i = 0; i < len; i++) {
			// Masking with 0xf strips sign extension: byte -1 gives high 15 and low 15, printed
			// "ff" and uppercased to "FF".
			high = ((block[i] >> 4) & 0xf);
			low = (block[i] & 0xf);
			buf.append(Integer.toHexString(high));
			buf.append(Integer.toHexString(low));
		}
		return buf.toString().toUpperCase();
	}
	
	private static byte[] rsaDecrypt(byte[] data, PrivateKey key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// PKCS#1 padding is named, as the provider default for a bare "RSA" differs between
		// platforms (none on Android).
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);		
		return cipher.doFinal(data);
	}
	
	private static byte[] rsaEncrypt(String dataStr, PublicKey key) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		if(dataStr == null)
			return null;		
		if(key == null)
			return null;
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] data = dataStr.getBytes("UTF-8");
		return cipher.doFinal(data);
	}

	/**
	 * Null or empty input gives null, so the key-to-Base64 methods return null for a key with no
	 * encoding.
	 */
	private static String base64Encode(byte[] bytes) {
		if (bytes == null)
			return null;
		if (bytes.length == 0)
			return null;
		return new String(Base64.encode(bytes, Base64.DEFAULT));
	}

	static String sign(String data, String base64PrivateKey) {
		try {
			PrivateKey privateKey = loadPrivateKey(base64PrivateKey);
			// A null data string throws here and is swallowed like every other failure, returning
			// null. Base64.DEFAULT inserts line breaks into the output.
			byte[] dataBytes = data.getBytes("UTF8");
			Signature sig = Signature.getInstance("SHA256withRSA");
			sig.initSign(privateKey);
			sig.update(dataBytes);
			return Base64.encodeToString(sig.sign(),Base64.DEFAULT);
		} catch (Exception  e) {
		}
		return null;
	}

	private static byte[] hexToBytes(byte[] hexBytes) {
		// Input must have even length; each pair of characters becomes one byte, in either letter
		// case: "7F" gives 127, and "ff" gives 255, cast to byte -1.
		if (hexBytes.length % 2 != 0)
			throw new IllegalArgumentException("hello");
		byte[] rawBytes = new byte[hexBytes.length / 2];
		for (int j = 0; j < hexBytes.length; j += 2) {
			String hexCode = new String(hexBytes, j, 2);
			int value = Integer.parseInt(hexCode, 16);
			rawBytes[j / 2] = (byte) value;
		}
		return rawBytes;
	}

	private static PrivateKey loadPrivateKey(String base64PrivateKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
		byte[] keyBytes = Base64.decode(base64PrivateKey, Base64.DEFAULT);
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
		KeyFactory kf = KeyFactory.getInstance("RSA");
		PrivateKey privateKey = null;
		privateKey = kf.generatePrivate(keySpec);
		Arrays.fill(keyBytes, (byte) 0); //Zero out private key bytes
		return privateKey;

	}

	/**
	 * Throws rather than returning null when the Base64 text is not an X.509 RSA public key.
	 */
	public static PublicKey getPublicKey(String base64PublicKey) throws NoSuchAlgorithmException, InvalidKeySpecException {		
		byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
		KeyFactory kf = KeyFactory.getInstance("RSA");
		return kf.generatePublic(keySpec);
	}

	/**
	 * Returns null only if the RSA algorithm is unavailable.
	 */
	public KeyPair generateKeyPair() {
		KeyPair keyPair;
		try {
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
			// Strength 2048
			keyGen.initialize(2048);
			keyPair = keyGen.generateKeyPair();
			return keyPair;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String privateKeyToBase64(KeyPair keyPair) {
		if(keyPair == null)
			return null;
		String base64 = base64Encode(keyPair.getPrivate().getEncoded());
		return base64;
	}

	public String publicKeyToBase64(KeyPair keyPair) {
		if(keyPair == null)
			return null;
		String base64 = base64Encode(keyPair.getPublic().getEncoded());
		return base64;
	}
}
