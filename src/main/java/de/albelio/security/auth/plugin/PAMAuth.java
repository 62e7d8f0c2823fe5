/*
 * Authenticates a username and password against the operating system's PAM stack through JPam,
 * using a configurable PAM service. On success, the properties described by the user-prop child
 * are merged into userProp and it is marked authenticated. On any other PAM result, only a warning
 * is logged.
 */
package de.albelio.security.auth.plugin;

import de.albelio.security.auth.AuthenticationManagerConfig;
import de.albelio.tools.PropUtil;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import net.sf.jpam.Pam;
import net.sf.jpam.PamReturnValue;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class PAMAuth implements AuthenticationPlugin{
	
	/** logger */
	private static Logger logger = Logger.getLogger(PAMAuth.class);

	public PAMAuth() {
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

	    boolean authenticated = false;
	    String username = authProp.getProperty(PropertyKeyConstants.USERNAME,"");
	    String password = authProp.getProperty(PropertyKeyConstants.PASSWORD,"");
	    // Blank user names or passwords are rejected before PAM is called, leaving userProp
	    // unmarked.
	    if(username.trim().equals("") || password.trim().equals("")){
	        return userProp;
	    }
	    
	    String service = confElement.getChildText("service-name");
	    // Without a non-blank service-name child, the PAM service qis is used.
	    if(service == null || service.trim().equals("")){
	        service = "qis";
	    }
	    

	    Pam pam = new Pam(service);

	    PamReturnValue returnValue = pam.authenticate(username,password);
	    // PAM only reports whether the login succeeded, so any further user data comes from the
	    // configuration's user-prop element rather than from PAM.
	    if(returnValue == PamReturnValue.PAM_SUCCESS){
	        //PAM liefert nur die Information, dass der Benutzer authentifiziert wurde
	        
	        //Mit dem user-prop-Element können die Authentifizierten Benutzerdaten definiert werden
	        userProp.putAll(PropUtil.xmlToProperties(confElement.getChild("user-prop")));	        
	        authenticated = true;
	    }else{
	        // The text of the PamReturnValue is logged and userProp stays without the
	        // authenticated mark.
	        logger.warn(returnValue.toString());
	    }
	    
	    if(authenticated){
	        userProp.put(PropertyKeyConstants.AUTHENTICATED,"y");
	    }
	    
		return userProp;
	}
}
