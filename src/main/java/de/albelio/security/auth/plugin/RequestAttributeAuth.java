package de.albelio.security.auth.plugin;

import de.albelio.security.auth.AuthenticationManagerConfig;
import de.albelio.tools.ParseSQL;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Ermoeglicht es beliebige HTTP-Request-Attribute zurueckzugeben. Es werden nur
 * vorhandene (nicht null) Attribute zurueckgegeben.<br>
 * Parameter:
 * <ul>
 * <li>debug (optional): Enthaelt ein 'y', wenn die Attributliste ins Log
 * geschrieben werden soll. default: n</li>
 * <li>attribute (zwingend): Liste von Attributnamen mit optionalem Alias.</li>
 * </ul>
 */
public class RequestAttributeAuth implements AuthenticationPlugin {

	/**
	 * Log4J-Logger
	 */
	private static Logger logger = Logger.getLogger(RequestAttributeAuth.class);

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.albelio.security.auth.plugin.AuthenticationPlugin#init(de.albelio.security.
	 * auth.AuthenticationManagerConfig, org.jdom.Element)
	 */
	public boolean init(AuthenticationManagerConfig authConfig,
			Element confElement) {
		logger.debug("AuthPlugin: "+getClass());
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

		// Without a request there are no attributes to read, so userProp comes back unchanged and
		// without "authenticated".
		if (request == null) {
			return userProp;
		}

		dumpAttributes(confElement, request);

		boolean found = copyAttributes(confElement, request, userProp);

		// One configured attribute being present is enough; its value is not checked.
		if (found) {
			userProp.put("authenticated", "y");
		}

		return userProp;

	}

	/**
	 * Dumps all attributes of the HTTP-Request into the log
	 * 
	 * @param confElement
	 * @param request
	 */
	private void dumpAttributes(Element confElement, HttpServletRequest request) {
		String debug = confElement.getChildText("debug");

		// Only the exact lowercase "y" turns the dump on; "Y" or "yes" do not.
		if (debug != null && debug.equals("y"))
			for (Enumeration headers = request.getAttributeNames(); headers
					.hasMoreElements();) {

				String header = (String) headers.nextElement();

				logger.debug(header + ": " + request.getAttribute(header));
			}

	}

	/**
	 * Copy all attributes, specified in confElement, from the HTTP-Request into
	 * the userProp
	 * 
	 * @param confElement
	 * @param request
	 * @param userProp
	 * @return true, if any of the Request attributes was found
	 */
	private boolean copyAttributes(Element confElement,
			HttpServletRequest request, Properties userProp) {

		String headerStr = confElement.getChildText("attribute");

		String headerNames[] = ParseSQL.getDBColNames(headerStr);
		String headerAliases[] = ParseSQL.getDBColNameAliases(headerStr);
		boolean found = false;

		// headerAliases is read at the same index as headerNames, and each value is stored under
		// its alias, not under the attribute name.
		for (int i = 0; i < headerNames.length; i++) {
			Object value = request.getAttribute(headerNames[i]);
			if (value != null) {
				// Properties.put keeps the raw attribute object, so getProperty on this key
				// returns null when the value is not a String.
				userProp.put(headerAliases[i], value);

				found = true;
			}
		}
		return found;
	}

}
