// Stand-in for the PBKDF2 password-hash library, which no registry serves: only the members this project calls,
// handing on to the JDK's PBKDF2WithHmacSHA1. Format "iterations:saltHex:hashHex".
package de.albelio.otherlicence.pbkdf2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.HexFormat;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class PBKDF2 {

	private static final String ALGORITHM = "PBKDF2WithHmacSHA1";
	private static final int ITERATIONS = 10000;
	private static final int SALT_BYTES = 24;
	private static final int HASH_BYTES = 24;
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final HexFormat HEX = HexFormat.of();

	private PBKDF2() {
	}

	public static String createHash(String password) throws NoSuchAlgorithmException, InvalidKeySpecException {
		byte[] salt = new byte[SALT_BYTES];
		RANDOM.nextBytes(salt);
		byte[] hash = pbkdf2(password.toCharArray(), salt, ITERATIONS, HASH_BYTES);
		return ITERATIONS + ":" + HEX.formatHex(salt) + ":" + HEX.formatHex(hash);
	}

	/** false for a wrong password or a malformed hash string. */
	public static boolean validatePassword(String password, String goodHash) throws NoSuchAlgorithmException, InvalidKeySpecException {
		if (password == null || goodHash == null) {
			return false;
		}
		String[] parts = goodHash.split(":");
		if (parts.length != 3) {
			return false;
		}
		int iterations;
		byte[] salt;
		byte[] hash;
		try {
			iterations = Integer.parseInt(parts[0]);
			salt = HEX.parseHex(parts[1]);
			hash = HEX.parseHex(parts[2]);
		} catch (IllegalArgumentException e) { // includes NumberFormatException
			return false;
		}
		if (iterations <= 0 || salt.length == 0 || hash.length == 0) {
			return false;
		}
		return MessageDigest.isEqual(hash, pbkdf2(password.toCharArray(), salt, iterations, hash.length));
	}

	private static byte[] pbkdf2(char[] password, byte[] salt, int iterations, int bytes) throws NoSuchAlgorithmException, InvalidKeySpecException {
		PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, bytes * 8);
		try {
			return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
		} finally {
			spec.clearPassword();
		}
	}
}
