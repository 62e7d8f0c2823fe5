// Stand-in for the JRadius client library, which no registry serves: only the members this project calls.
// Checked; deliberately unrelated to RadiusException so RadiusAuth may catch them in either order.
package net.sourceforge.jradiusclient.exception;

public class InvalidParameterException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidParameterException(String message) {
		super(message);
	}
}
