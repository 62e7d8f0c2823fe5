package de.albelio.tools;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.Md5Crypt;

public class MDFiveHash {

	/**
	 * MD5 der UTF-8-Bytes als Hex-Zeichenkette in Kleinbuchstaben.
	 */
	public static String hash(String str) {
		return DigestUtils.md5Hex(str.getBytes(StandardCharsets.UTF_8));
	} // Ende hash(String str)


	public static String getHex(byte[] bytes) {
		return Hex.encodeHexString(bytes);
	} // Ende getHex(byte[] bytes)


	/**
	 * MD5-crypt mit zufaelligem Salt im Format $1$salt$hash.
	 */
	public static String hashWithSalt(String password) throws UnsupportedEncodingException {
		return Md5Crypt.md5Crypt(password.getBytes("UTF-8"));
	} // Ende hashWithSalt(String password)


	/**
	 * Vergleicht das Passwort mit einem $1$- oder $apr1$-Hash.
	 */
	public static boolean compareSaltedHash(String hash, String password) {
		byte[] key = password.getBytes(StandardCharsets.UTF_8);
		try {
			String computed = hash.startsWith("$apr1$") ? Md5Crypt.apr1Crypt(key, hash) : Md5Crypt.md5Crypt(key, hash);
			return MessageDigest.isEqual(computed.getBytes(StandardCharsets.UTF_8), hash.getBytes(StandardCharsets.UTF_8));
		} catch (IllegalArgumentException e) {
			return false;
		} // Ende try/catch
	} // Ende compareSaltedHash(String hash, String password)

} // Ende public class MDFiveHash
