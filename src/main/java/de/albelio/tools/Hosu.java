/*
 * Starts, on the first init call only, a background daemon thread that draws from a default
 * SecureRandom and a SHA1PRNG instance to pre-initialize them; later calls return at once.
 */
package de.albelio.tools;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class Hosu {

	private static boolean inited=false;

	public static void init() {
	    if (inited) {
		return;
	    }
	    inited = true;
		
	    Thread t = new Thread(new Runnable() {
		@Override
		public void run() {
		    /* SecureRandom im Hintergrund vorinitialisieren: */
		    new SecureRandom().nextLong();
		    
		    /*    und noch einer: */
		    try {
			byte[] salt = new byte [16];
			SecureRandom.getInstance("SHA1PRNG").nextBytes(salt);
		    } catch (NoSuchAlgorithmException e) {
		    }
		}
	    });
	    // Daemon, so this warm-up thread never keeps the JVM alive.
	    t.setDaemon(true);
	    t.start();
	}
	
}
