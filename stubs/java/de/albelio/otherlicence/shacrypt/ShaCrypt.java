// Stand-in for the SHA-crypt library, which no registry serves: shared helper for Sha256Crypt/Sha512Crypt,
// handing on to commons-codec's Sha2Crypt.
package de.albelio.otherlicence.shacrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.apache.commons.codec.digest.Sha2Crypt;

final class ShaCrypt {

	private static final String SALT_CHARS = "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	private static final SecureRandom RANDOM = new SecureRandom();

	private ShaCrypt() {
	}

	/** salt null = random 16 chars; rounds <= 0 = default (5000); a salt already starting with the prefix is used as is. */
	static String crypt(boolean sha512, String password, String salt, int rounds) {
		String prefix = sha512 ? "$6$" : "$5$";
		if (salt == null) {
			StringBuilder sb = new StringBuilder(16);
			for (int i = 0; i < 16; i++) {
				sb.append(SALT_CHARS.charAt(RANDOM.nextInt(SALT_CHARS.length())));
			}
			salt = sb.toString();
		}
		String spec = salt.startsWith(prefix) ? salt : prefix + (rounds > 0 ? "rounds=" + rounds + "$" : "") + salt;
		byte[] pw = password.getBytes(StandardCharsets.UTF_8);
		return sha512 ? Sha2Crypt.sha512Crypt(pw, spec) : Sha2Crypt.sha256Crypt(pw, spec);
	}

	/** Re-crypts with the hash as salt and compares in constant time; malformed hashes give false. */
	static boolean verify(boolean sha512, String password, String hash) {
		if (password == null || hash == null || !hash.startsWith(sha512 ? "$6$" : "$5$")) {
			return false;
		}
		try {
			String again = crypt(sha512, password, hash, 0);
			return MessageDigest.isEqual(again.getBytes(StandardCharsets.UTF_8), hash.getBytes(StandardCharsets.UTF_8));
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
