// Stand-in for the JPam library, which no registry serves: only the members this project calls,
// handing on to libpam4j (org.jvnet.libpam.PAM), which reaches the system's PAM through JNA.
package net.sf.jpam;

import org.apache.log4j.Logger;
import org.jvnet.libpam.PAM;
import org.jvnet.libpam.PAMException;

public class Pam {

	private static final Logger logger = Logger.getLogger(Pam.class);

	private final String serviceName;

	/** serviceName = file in /etc/pam.d (PAM falls back to "other" if it is missing). */
	public Pam(String serviceName) {
		this.serviceName = serviceName;
	}

	public PamReturnValue authenticate(String user, String password) {
		if (user == null || password == null) {
			return PamReturnValue.PAM_AUTH_ERR;
		}
		PAM pam;
		try {
			pam = new PAM(serviceName);
		} catch (PAMException | LinkageError e) {
			logger.warn("PAM service " + serviceName + " could not be started", e);
			return PamReturnValue.PAM_AUTH_ERR;
		}
		try {
			pam.authenticate(user, password);
			return PamReturnValue.PAM_SUCCESS;
		} catch (PAMException e) {
			logger.debug("PAM service " + serviceName + ", user " + user + ": " + e.getMessage());
			return PamReturnValue.PAM_AUTH_ERR;
		} finally {
			pam.dispose();
		}
	}
}
