// Stand-in for the JRadius client library, which no registry serves: only the members this project calls.
// Checked; deliberately unrelated to InvalidParameterException so RadiusAuth may catch them in either order.
package net.sourceforge.jradiusclient.exception;

public class RadiusException extends Exception {

	private static final long serialVersionUID = 1L;

	public RadiusException(String message) {
		super(message);
	}

	public RadiusException(String message, Throwable cause) {
		super(message, cause);
	}
}
