package de.albelio.tools;

import com.lambdaworks.crypto.SCryptUtil;

import org.mindrot.jbcrypt.BCrypt;
import de.albelio.otherlicence.pbkdf2.PBKDF2;
import de.albelio.otherlicence.shacrypt.Sha256Crypt;
import de.albelio.otherlicence.shacrypt.Sha512Crypt;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Locale;

import org.apache.log4j.Logger;

public class HashCryptUtil {

	private static Logger logger = Logger.getLogger(HashCryptUtil.class);



	public static String hashPasswordWithSalt(String algorithm, String password) {

		if (password == null) {

			return null;
		} // Ende if
		if (password.length() > 1000) {

			throw new RuntimeException("Password too long");
		} // Ende if

		try {
			String newpasswordHashWithSalt = null;

			if (algorithm == null || algorithm.equals("")) {
				// default is sha512-crypt
				newpasswordHashWithSalt = Sha512Crypt.Sha512_crypt(password, null, 0);
			} else if (algorithm.equals("H")) { 
				newpasswordHashWithSalt = MDFiveHash.hashWithSalt(password);
			} else if (algorithm.equals("HB") || algorithm.startsWith("H2") || algorithm.startsWith("2")) {
				newpasswordHashWithSalt = BCrypt.hashpw(password, BCrypt.gensalt());
			} else if (algorithm.equals("H5") || algorithm.startsWith("5")) {
				newpasswordHashWithSalt = Sha256Crypt.Sha256_crypt(password, null, 0);
			} else if (algorithm.equals("H6") || algorithm.startsWith("6")) {
				newpasswordHashWithSalt = Sha512Crypt.Sha512_crypt(password, null, 0);
			} else if (algorithm.toUpperCase(Locale.ENGLISH).startsWith("HS") || algorithm.toUpperCase(Locale.ENGLISH).startsWith("S")) {
				// scrypt with N=16384, r=8, p=1
				newpasswordHashWithSalt = SCryptUtil.scrypt(password, 16384, 8, 1);
			} else if (algorithm.toUpperCase(Locale.ENGLISH).startsWith("HP") || algorithm.toUpperCase(Locale.ENGLISH).startsWith("P")) {
				newpasswordHashWithSalt = PBKDF2.createHash(password);
			} else {
				logger.error("Unsupported algorithm: " + algorithm);
				
			} // Ende if
			
			return newpasswordHashWithSalt;

		} catch (UnsupportedEncodingException e1) {
			logger.error("Fehler bei der UTF-Codierung: ", e1);
			return null;
		} catch (NoSuchAlgorithmException nsae) {
			logger.error("Fehler beim Hashen: ", nsae);
			return null;
		} catch (InvalidKeySpecException ikse) {
			logger.error("Fehler beim Hashen: ", ikse);
			return null;
		} // Ende try/catch


	} // Ende hashPasswordWithSalt(String algorithm, String password)


	public static String hashPasswordWithSalt(String algorithm, String password, int length) {

		if (length > 0) { // length <= 0 sollte vom übergeordneten Mechanismus einfach nur signalisieren, dass die
		                  // tatsächliche Feldlänge nicht verfügbar ist, und die empfohlene bzw. bevorzugte Länge verwendet
		                  // werden soll

			if (length < 40) {
				logger.error("Maximum allowed length " + length + " for the password storage (e. g. size of database column) is too small to store securely hashed passwords");
	
				return null;
			} // Ende if
			if (length < 150 && algorithm != null && ! algorithm.equals("H")) {
				// der angeforderte Hash wird genommen, wenn er in die Feldlänge passt
				String hash = hashPasswordWithSalt(algorithm, password);
				if (hash != null && hash.length() <= length) {
					return hash;
				} // Ende if
				logger.error("Maximum allowed length " + length + " for the password storage (e. g. size of database column) is too small for the requested secure hashing algorithm " + algorithm + ". Using deprecated \"MD5 with Salt\" algorithm.");
	
				return hashPasswordWithSalt("H", password);
			} // Ende if
			
		} // Ende if (length nicht leer)
		
		return hashPasswordWithSalt(algorithm, password);
	
	} // Ende hashPasswordWithSalt(String algorithm, String password, int length)



	public static boolean verify(String password, String hash) {

		if (hash == null || hash.length() < 10) {
			return false;
		} // Ende if
		if (password == null || password.length() > 1000) {
			return false;
		} // Ende if

		if (hash.startsWith("$1") || hash.startsWith("$apr1$")) {

			return MDFiveHash.compareSaltedHash(hash, password);

		} else if (hash.startsWith("$2")) {

			return BCrypt.checkpw(password, hash);

		} else if (hash.startsWith("$5")) {

			return Sha256Crypt.verifyPassword(password, hash);
		} else if (hash.startsWith("$6")) {

			return Sha512Crypt.verifyPassword(password, hash);
		} else if (hash.toUpperCase(Locale.ENGLISH).startsWith("$S")) {

			return SCryptUtil.check(password, hash);
		} else {

			if (hash.indexOf(':', (hash.indexOf(':') + 1)) > 10) {
				try {

					return PBKDF2.validatePassword(password, hash);
				} catch (NoSuchAlgorithmException nsae) {
					logger.error(nsae, nsae);
					return false;
				} catch (InvalidKeySpecException ikse) {
					logger.error(ikse, ikse);
					return false;
				} // Ende try/catch
			} else {

				logger.error("Unknown hash algorithm: " + hash.substring(3), new Throwable());
				return false;
			} // Ende if

		} // Ende if

	} // Ende verify(String password, String hash)



	public static String discoverAlgorithm(String hash) {

		if (hash.startsWith("$1") || hash.startsWith("$apr1$")) {

			return "H";

		} // Ende if
		if (hash.startsWith("$2")) {

			return "H2";
		} // Ende if
		if (hash.startsWith("$5")) {

			return "H5";
		} // Ende if
		if (hash.startsWith("$6")) {

			return "H6";
		} // Ende if

		if (hash.toUpperCase(Locale.ENGLISH).startsWith("$S")) {
			return "HS";
		} // Ende if

		if (hash.indexOf(':', (hash.indexOf(':') + 1)) > 10) {
			return "HP";
		} // Ende if

		logger.error("Unknown hash algorithm (see debug messages for more information)", new Throwable());
		logger.debug("Unknown hash algorithm: " + hash, new Throwable());

		return "-";
	} // Ende discoverAlgorithm(String hash)


} // Ende public class HashCryptUtil
