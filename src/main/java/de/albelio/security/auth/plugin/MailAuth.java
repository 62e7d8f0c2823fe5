/*
 * Checks a user's credentials by logging into a mail store. The url child of the configuration,
 * with placeholders filled from authProp through StringUtil.argsubst, names the protocol, host,
 * user and password. A successful connect marks userProp authenticated. A MessagingException
 * counts as a failed login and leaves userProp unchanged.
 */
package de.albelio.security.auth.plugin;

import de.albelio.security.auth.AuthenticationManagerConfig;
import de.albelio.tools.StringUtil;

import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class MailAuth implements AuthenticationPlugin{
	
	/** logger */
	private static Logger logger = Logger.getLogger(MailAuth.class);

	public MailAuth() {
	}

	/* (non-Javadoc)
	 * @see de.albelio.security.auth.plugin.AuthenticationPlugin#init(de.albelio.security.auth.AuthenticationManagerConfig, org.jdom.Element)
	 */
	public boolean init(AuthenticationManagerConfig authConfig, Element confElement) {
    	if(logger.isDebugEnabled()){
    		logger.debug("AuthPlugin: "+this.getClass());
    	}
    	return true;
	}

	/* (non-Javadoc)
	 * @see de.albelio.security.auth.plugin.AuthenticationPlugin#authTest(org.jdom.Element, 
	 * 							java.util.Properties, javax.servlet.http.HttpServletRequest, java.util.Properties)
	 */
	public Properties authTest(Element confElement, Properties authProp, HttpServletRequest request, Properties userProp) {
		logger.debug("Authentication: entering mailAuth");
		URLName urln = new URLName(StringUtil.argsubst(confElement.getChildTextTrim("url"),authProp));	//hole Serverdaten	
		// getDefaultInstance returns the JVM-wide shared mail session built from the system
		// properties; no Authenticator is passed, so the login uses only what the URL carries.
		Session session = Session.getDefaultInstance(System.getProperties(),null);

		try {			
			Store store = session.getStore(urln);
			// The argument-less connect uses the user name and password held in the URLName; the
			// store is closed right away because only the success of the login matters.
			store.connect();
			
			logger.info("authenticated via "+store.getURLName());
			store.close();
			userProp.put(PropertyKeyConstants.AUTHENTICATED, "y");
			
		}catch (MessagingException e) {
			// ohne Passwort loggen
			logger.info(new URLName(urln.getProtocol(), urln.getHost(), urln.getPort(), urln.getFile(), urln.getUsername(), null)
					+ " not authenticated: "+e,e);
			//not authenticated
		}
		
		return userProp;
	}
}
