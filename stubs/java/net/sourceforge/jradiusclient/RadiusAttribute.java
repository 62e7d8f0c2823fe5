// Stand-in for the JRadius client library, which no registry serves: only the members this project calls.
// An RFC 2865 attribute: type code plus raw value.
package net.sourceforge.jradiusclient;

public class RadiusAttribute {

	private final int type;
	private final byte[] value;

	public RadiusAttribute(int type, byte[] value) {
		this.type = type;
		this.value = value == null ? new byte[0] : value.clone();
	}

	public int getType() {
		return type;
	}

	public byte[] getValue() {
		return value.clone();
	}
}
