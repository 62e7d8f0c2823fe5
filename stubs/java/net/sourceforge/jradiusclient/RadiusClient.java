// Stand-in for the JRadius client library, which no registry serves: only the members this project calls,
// handing on to tinyradius's RadiusClient (a real PAP Access-Request over UDP); the password bytes are
// PAP-encoded exactly as given.
package net.sourceforge.jradiusclient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import net.sourceforge.jradiusclient.exception.InvalidParameterException;
import net.sourceforge.jradiusclient.exception.RadiusException;

import org.tinyradius.packet.AccessRequest;

public class RadiusClient {

	private static final int USER_NAME = 1;
	private static final int USER_PASSWORD = 2;

	private final String host;
	private final int authPort;
	private final int acctPort;
	private final String sharedSecret;

	public RadiusClient(String host, int authPort, int acctPort, String sharedSecret) throws RadiusException, InvalidParameterException {
		this.host = host;
		this.authPort = authPort;
		this.acctPort = acctPort;
		this.sharedSecret = sharedSecret;
	}

	/**
	 * Sends an Access-Request (User-Name and User-Password required; the password bytes are PAP-encoded
	 * as they are) and returns the answer's packet type. Other attributes are passed on unchanged.
	 */
	public RadiusPacket authenticate(RadiusPacket request) throws RadiusException, InvalidParameterException {
		String user = null;
		byte[] password = null;
		PapRequest ar = new PapRequest();
		for (RadiusAttribute a : request.getAttributes()) {
			if (a.getType() == USER_NAME) {
				user = new String(a.getValue(), StandardCharsets.UTF_8);
			} else if (a.getType() == USER_PASSWORD) {
				password = a.getValue();
			} else {
				ar.addAttribute(new org.tinyradius.attribute.RadiusAttribute(a.getType(), a.getValue()));
			}
		}
		if (user == null || password == null) {
			throw new InvalidParameterException("Access-Request needs User-Name and User-Password");
		}
		ar.setUserName(user);
		ar.password = password;

		org.tinyradius.util.RadiusClient client = new org.tinyradius.util.RadiusClient(host, sharedSecret);
		try {
			client.setAuthPort(authPort);
			client.setAcctPort(acctPort);
			return new RadiusPacket(client.authenticate(ar).getPacketType());
		} catch (IOException e) {
			throw new RadiusException("No answer from RADIUS server " + host + ":" + authPort + ": " + e, e);
		} catch (org.tinyradius.util.RadiusException e) {
			throw new RadiusException(e.getMessage(), e);
		} finally {
			client.close();
		}
	}

	/** An Access-Request whose User-Password is PAP-encoded (RFC 2865 5.2) from the given bytes. */
	private static class PapRequest extends AccessRequest {

		private byte[] password;

		protected void encodeRequestAttributes(String sharedSecret) {
			byte[] encoded = Arrays.copyOf(password, Math.min(128, Math.max(16, (password.length + 15) / 16 * 16)));
			byte[] previous = getAuthenticator();
			MessageDigest md5 = getMd5Digest();
			for (int i = 0; i < encoded.length; i += 16) {
				md5.reset();
				md5.update(sharedSecret.getBytes(StandardCharsets.UTF_8));
				md5.update(previous);
				byte[] b = md5.digest();
				for (int j = 0; j < 16; j++) {
					encoded[i + j] ^= b[j];
				}
				previous = Arrays.copyOfRange(encoded, i, i + 16);
			}
			removeAttributes(USER_PASSWORD);
			addAttribute(new org.tinyradius.attribute.RadiusAttribute(USER_PASSWORD, encoded));
		}
	}
}
