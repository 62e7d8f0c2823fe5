// Stand-in for the JRadius client library, which no registry serves: only the members this project calls,
// handing on to tinyradius's RadiusClient (a real PAP Access-Request over UDP).
package net.sourceforge.jradiusclient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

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
	 * Sends an Access-Request (User-Name and User-Password required; the password bytes are read as UTF-8
	 * and PAP-encoded) and returns the answer's packet type. Other attributes are passed on unchanged.
	 */
	public RadiusPacket authenticate(RadiusPacket request) throws RadiusException, InvalidParameterException {
		String user = null;
		String password = null;
		AccessRequest ar = new AccessRequest();
		for (RadiusAttribute a : request.getAttributes()) {
			if (a.getType() == USER_NAME) {
				user = new String(a.getValue(), StandardCharsets.UTF_8);
			} else if (a.getType() == USER_PASSWORD) {
				password = new String(a.getValue(), StandardCharsets.UTF_8);
			} else {
				ar.addAttribute(new org.tinyradius.attribute.RadiusAttribute(a.getType(), a.getValue()));
			}
		}
		if (user == null || password == null) {
			throw new InvalidParameterException("Access-Request needs User-Name and User-Password");
		}
		ar.setUserName(user);
		ar.setUserPassword(password);
		ar.setAuthProtocol(AccessRequest.AUTH_PAP);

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
}
