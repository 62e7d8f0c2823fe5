// Stand-in for the JPam library, which no registry serves: only the members this project calls
// (an enum, so PAMAuth's == comparison works). Codes as in Linux-PAM.
package net.sf.jpam;

public enum PamReturnValue {

	PAM_SUCCESS(0, "Successful function return"),
	PAM_AUTH_ERR(7, "Authentication failure");

	private final int code;
	private final String description;

	PamReturnValue(int code, String description) {
		this.code = code;
		this.description = description;
	}

	@Override
	public String toString() {
		return name() + " (" + code + "): " + description;
	}
}
