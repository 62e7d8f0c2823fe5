// Stand-in for the JRadius client library, which no registry serves: User-Password (type 2), plain bytes
// (RadiusClient PAP-encodes it on sending).
package net.sourceforge.jradiusclient.attributes;

import net.sourceforge.jradiusclient.RadiusAttribute;

public class UserPasswordAttribute extends RadiusAttribute {

	public static final int TYPE = 2;

	public UserPasswordAttribute(byte[] password) {
		super(TYPE, password);
	}
}
