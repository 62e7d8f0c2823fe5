// Stand-in for the JRadius client library, which no registry serves: only the members this project calls.
// A packet type (RFC 2865 codes) plus attributes.
package net.sourceforge.jradiusclient;

import java.util.Collections;
import java.util.List;

import net.sourceforge.jradiusclient.exception.InvalidParameterException;

public class RadiusPacket {

	public static final int ACCESS_REQUEST = 1;
	public static final int ACCESS_ACCEPT = 2;
	public static final int ACCESS_REJECT = 3;
	public static final int ACCESS_CHALLENGE = 11;

	private final int packetType;
	private final List<RadiusAttribute> attributes;

	public RadiusPacket(int type, List<RadiusAttribute> attributes) throws InvalidParameterException {
		this.packetType = type;
		this.attributes = attributes;
	}

	/** An answer as received: type only. */
	RadiusPacket(int type) {
		this.packetType = type;
		this.attributes = Collections.emptyList();
	}

	public int getPacketType() {
		return packetType;
	}

	public List<RadiusAttribute> getAttributes() {
		return attributes;
	}
}
