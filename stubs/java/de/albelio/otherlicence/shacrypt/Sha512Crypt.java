// Stand-in for the SHA-crypt library, which no registry serves: only the members this project calls,
// handing on to commons-codec's Sha2Crypt ($6$ = SHA-512-crypt).
package de.albelio.otherlicence.shacrypt;

public final class Sha512Crypt {

	private Sha512Crypt() {
	}

	/** salt null = random salt, rounds <= 0 = default rounds (5000). */
	public static String Sha512_crypt(String password, String salt, int rounds) {
		return ShaCrypt.crypt(true, password, salt, rounds);
	}

	public static boolean verifyPassword(String password, String hash) {
		return ShaCrypt.verify(true, password, hash);
	}
}
