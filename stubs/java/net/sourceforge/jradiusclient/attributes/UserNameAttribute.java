// Stand-in for the JRadius client library, which no registry serves: User-Name (type 1), UTF-8.
package net.sourceforge.jradiusclient.attributes;

import java.nio.charset.StandardCharsets;

import net.sourceforge.jradiusclient.RadiusAttribute;

public class UserNameAttribute extends RadiusAttribute {

	public static final int TYPE = 1;

	public UserNameAttribute(String userName) {
		super(TYPE, userName.getBytes(StandardCharsets.UTF_8));
	}
}
