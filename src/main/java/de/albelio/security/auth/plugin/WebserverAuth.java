/*
 * Accepts a login already done by the web server or container. The user name comes from the
 * request's remote user, or else from a fixed request attribute. A non-blank name marks userProp
 * as authenticated, stores the name and adds the configured user-prop values.
 */
package de.albelio.security.auth.plugin;

import de.albelio.security.auth.AuthenticationManagerConfig;
import de.albelio.tools.PropUtil;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Testet die Authentifizierung ueber z.B. HTTP-Basic-Authentication
 * (Apache/Weblogic/Tomcat)
 */
public class WebserverAuth implements AuthenticationPlugin {

	/**
	 * Log4J-Logger
	 */
	private static Logger logger = Logger.getLogger(WebserverAuth.class);

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.albelio.security.auth.plugin.AuthenticationPlugin#init(de.albelio.security.
	 * auth.AuthenticationManagerConfig, org.jdom.Element)
	 */
	public boolean init(AuthenticationManagerConfig authConfig,
			Element confElement) {
		logger.debug("AuthPlugin: " + getClass());
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.albelio.security.auth.plugin.AuthenticationPlugin#authTest(org.jdom.Element
	 * , java.util.Properties,
	 * javax.servlet.http.HttpServletRequest,java.util.Properties)
	 */
	public Properties authTest(Element confElement, Properties authProp,
			HttpServletRequest request, Properties userProp) {

		// Without a request there is no user to read, so userProp is returned unchanged.
		if (request == null)
			return userProp;

		String username = request.getRemoteUser();
		String remoteUserAttribute = "de.albelio.appserver.model.cs.sys.authentication.remoteUser";

		// The attribute is read only when getRemoteUser is null; a non-String value there would
		// throw ClassCastException.
		if (username == null)
			username = (String) request.getAttribute(remoteUserAttribute);

		logger.debug("username: " + username);

		// Blank names are rejected, but the name is stored untrimmed, e.g. " bob" stays " bob".
		if (username != null && !username.trim().equals("")) {
			userProp.put("authenticated", "y");
			userProp.put("username", username);
			// Runs last, so a user-prop entry named username or authenticated overrides the values
			// just set.
			userProp.putAll(PropUtil
					.xmlToProperties(confElement.getChild("user-prop")));
		}
		return userProp;
	}

}
