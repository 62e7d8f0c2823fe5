/*
 * Checks a username and password with a RADIUS server. authTest reads the server and shared secret
 * from the configuration, builds a RadiusClient and sends one Access-Request carrying the user
 * name and password. It marks userProp authenticated only when the server answers with
 * Access-Accept. Every failure path, including any exception, is logged and returns userProp
 * without that mark.
 */
package de.albelio.security.auth.plugin;

import de.albelio.security.auth.AuthenticationManagerConfig;
import de.albelio.tools.StringUtil;

import java.util.LinkedList;
import java.util.Properties;

import javax.mail.URLName;
import javax.servlet.http.HttpServletRequest;

import net.sourceforge.jradiusclient.RadiusAttribute;
import net.sourceforge.jradiusclient.RadiusClient;
import net.sourceforge.jradiusclient.RadiusPacket;
import net.sourceforge.jradiusclient.attributes.UserNameAttribute;
import net.sourceforge.jradiusclient.attributes.UserPasswordAttribute;
import net.sourceforge.jradiusclient.exception.InvalidParameterException;
import net.sourceforge.jradiusclient.exception.RadiusException;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class RadiusAuth implements AuthenticationPlugin{
	
	private static final String CONFIG_ACCOUNTING_PORT 		= "accounting-port";
	private static final String CONFIG_AUTHENTICATION_PORT 	= "authentication-port";
	private static final String CONFIG_URL 					= "url";
	private static final String CONFIG_SERVER 				= "server";
	private static final String CONFIG_SHARED_SECRET 		= "shared-secret";

	/** logger */
	private static Logger logger = Logger.getLogger(RadiusAuth.class);

	/* (non-Javadoc)
	 * @see de.albelio.security.auth.plugin.AuthenticationPlugin#init(de.albelio.security.auth.AuthenticationManagerConfig, org.jdom.Element)
	 */
	public boolean init(AuthenticationManagerConfig authConfig, Element confElement) {
    	if(logger.isDebugEnabled()){
    		logger.debug("AuthPlugin: " + this.getClass());
    	}
    	return true;
	}

	/* (non-Javadoc)
	 * @see de.albelio.security.auth.plugin.AuthenticationPlugin#authTest(org.jdom.Element,
	 *                          java.util.Properties, javax.servlet.http.HttpServletRequest, java.util.Properties)
	 */
	public Properties authTest(Element confElement, Properties authProp, HttpServletRequest request, Properties userProp) {
		try {
			logger.debug("Authentication: entering radiusAuth");
			String userName = authProp.getProperty(PropertyKeyConstants.USERNAME, "").trim();
			// Without a non-blank username, the check is skipped rather than sent to the server.
			if (userName.length() == 0) {
			    logger.debug("radiusAuth uebersprungen, weil Variable username undefiniert");
			    return userProp;
			}
			String host = null;
			String sharedSecret = null;
			// The deprecated URL form is used only when there is no server child but there is a
			// url child; if both are absent, host stays null and the check below ends the attempt.
			if(confElement.getChildText(CONFIG_SERVER) == null && confElement.getChildText(CONFIG_URL) != null){
			    //Alte Konfigurationsform ueber eine URL
			    logger.warn("URLAuthentication ist deprecated.");
				URLName urln = new URLName(StringUtil.argsubst(confElement.getChildText("url"), authProp)); //hole Serverdaten
				host = urln.getHost();
				String query = urln.getFile();
				// The shared secret is the URL's file part with the literal ?sharedSecret=
				// removed, e.g. a file part of ?sharedSecret=abc yields abc.
				sharedSecret = StringUtil.replace(query,"?sharedSecret=","");
			}else{
			    host = confElement.getChildText(CONFIG_SERVER);
			    sharedSecret = confElement.getChildText(CONFIG_SHARED_SECRET);
			}
			
			if(host == null || sharedSecret == null){
			    logger.error("server oder shared-secret nicht definiert in der Datei LoginConf.xml");
			    return userProp;
			}
			
		    // StringUtil.stringToInt receives 1812 and 1813 as the fallback values for the
		    // authentication and accounting port.
		    int authenticationPort = StringUtil.stringToInt(confElement.getChildText(CONFIG_AUTHENTICATION_PORT), 1812);
			int accountingPort 		= StringUtil.stringToInt(confElement.getChildText(CONFIG_ACCOUNTING_PORT), 1813);
			
			RadiusClient rc = null;
			
			try {
                rc = new RadiusClient(host, authenticationPort, accountingPort, sharedSecret);
            } catch (RadiusException radex) {
                logger.warn("Unable to create Radius Client!", radex);
            } catch (InvalidParameterException ivpex) {
                logger.warn("Unable to create Radius Client due to invalid parameter! "
                        + ivpex.getMessage());
            }
			
            // A client that could not be created has already been logged, so the attempt ends
            // without contacting the server.
            if(rc == null){
                return userProp;
            }

			LinkedList<RadiusAttribute> attribute = new LinkedList<RadiusAttribute>();
			
			String charset = confElement.getChildText("charset");
			// The charset child selects how the password is turned into bytes for the
			// User-Password attribute, defaulting to UTF-8; an unknown charset name throws
			// UnsupportedEncodingException, which the outer catch logs.
			if(charset == null){
			    charset = "UTF-8";
			}
			attribute.add(new UserNameAttribute(userName));
			// A missing password property makes getBytes throw a NullPointerException, which
			// likewise ends in the outer catch.
			attribute.add(new UserPasswordAttribute(authProp.getProperty(PropertyKeyConstants.PASSWORD).getBytes(charset)));

			RadiusPacket response = null;
			try {
				RadiusPacket packet = new RadiusPacket(RadiusPacket.ACCESS_REQUEST,attribute);
				
				response = rc.authenticate(packet);
				
			}catch (InvalidParameterException ivpex) {
				logger.warn(ivpex.getMessage());
				return userProp;
			}catch (RadiusException rex) {
				logger.warn(rex.getMessage());
				return userProp;
			}

			// Only Access-Accept marks the user authenticated; a challenge is treated like a
			// rejection because no follow-up request is sent, and any other packet type is logged
			// together with the host.
			switch(response.getPacketType()){
			
			//not authenticated
			case RadiusPacket.ACCESS_REJECT:	logger.info("not authenticated, radius reject");
												break;
			
			//not authenticated
			case RadiusPacket.ACCESS_CHALLENGE:	logger.info("not authenticated, radius challenge");
												break;
			
			//authenticated
			case RadiusPacket.ACCESS_ACCEPT:	logger.info("authenticated via radius");
												userProp.put(PropertyKeyConstants.AUTHENTICATED, "y");
												break;

			//not authenticated
			default:							logger.info("not authenticated, nocon: "+host);
												break;
			}
		}catch(Exception e){
			logger.error(e,e);
		}
		return userProp;
	}
}
