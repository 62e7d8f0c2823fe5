// Stand-in for the SHA-crypt library, which no registry serves: only the members this project calls,
// handing on to commons-codec's Sha2Crypt ($5$ = SHA-256-crypt).
package de.albelio.otherlicence.shacrypt;

public final class Sha256Crypt {

	private Sha256Crypt() {
	}

	/** salt null = random salt, rounds <= 0 = default rounds (5000). */
	public static String Sha256_crypt(String password, String salt, int rounds) {
		return ShaCrypt.crypt(false, password, salt, rounds);
	}

	public static boolean verifyPassword(String password, String hash) {
		return ShaCrypt.verify(false, password, hash);
	}
}
