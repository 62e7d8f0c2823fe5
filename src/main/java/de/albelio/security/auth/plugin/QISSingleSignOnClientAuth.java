package de.albelio.security.auth.plugin;

import de.albelio.security.auth.AuthenticationManagerConfig;
import de.albelio.tools.MDFiveHash;
import de.albelio.tools.RequestUtil;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class QISSingleSignOnClientAuth implements AuthenticationPlugin {

	/** logger */
	private static Logger logger = Logger.getLogger(QISSingleSignOnClientAuth.class);

	public QISSingleSignOnClientAuth() {
	}

	/* (non-Javadoc)
	 * @see de.albelio.security.auth.plugin.AuthenticationPlugin#init(de.albelio.security.auth.AuthenticationManagerConfig, org.jdom.Element)
	 */
	public boolean init(AuthenticationManagerConfig authConfig, Element confElement) {
		if (logger.isDebugEnabled()) {
			logger.debug("AuthPlugin: " + this.getClass());
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see de.albelio.security.auth.plugin.AuthenticationPlugin#authTest(org.jdom.Element,
	 *                          java.util.Properties, javax.servlet.http.HttpServletRequest, java.util.Properties)
	 */
	public Properties authTest(Element confElement, Properties authProp, HttpServletRequest request, Properties userProp) {
		String token = getToken(confElement, authProp, request);
		String user = checkToken(confElement, token);

		if (user != null) {
			userProp.put(PropertyKeyConstants.USERINFO, user);
			userProp.put(PropertyKeyConstants.AUTHENTICATED, "y");
		}

		return userProp;
	}

	/**
	 * Liest das Token aus dem Authentifizierungs-Cookie.
	 * Das Cookie ist ueber das cookie-Attribut von QISSingleSignOnClientAuth konfigurierbar.
	 * Ist kein Cookie konfiguriert, wird das Token aus authProp verwendet.
	 * 
	 * @return der gelesene Token oder das Token aus authProp
	 */
	String getToken(Element confElement, Properties authProp, HttpServletRequest request) {
		String token = authProp.getProperty(PropertyKeyConstants.TOKEN);
		String cookieName = confElement.getAttributeValue("cookie");

		if (cookieName != null && !cookieName.trim().equals("")) {
			token = RequestUtil.getCookie(request, cookieName, token);
		}
		logger.debug("token=" + token);
		return token;
	}

	/**
	 * Prueft ein Anmelde-Token.
	 * @param token das Token im Format version/zeit/service/benutzer/hash
	 * @return der Benutzername des angemeldeten Benutzers oder null
	 */
	String checkToken(Element confElement, String token) {
		if (token != null && token.trim().length() > 0) {
			StringTokenizer st = new StringTokenizer(token, "/");
			String version = st.nextToken();
			String timeStr = st.nextToken();
			String service = st.nextToken();

			//Benutzername entnehmen
			int posStart = version.length() + timeStr.length() + service.length() + 3;
			int posEnd = token.lastIndexOf("/");
			String user = token.substring(posStart, posEnd);

			String toHash = token.substring(0, posEnd);
			String hash = token.substring(posEnd + 1);

			long time = Long.parseLong(timeStr);

			boolean valid = checkVersion(version) && 
						 checkService(service, confElement) &&
						 checkTime(time, confElement) && 
						 checkHash(version, hash, toHash, confElement);

			if (valid == true) {
				return user;			
			}
		}
		return null;
	}
	
	/**
	 * Prueft, ob die Token-Version unterstuetzt wird.
	 * Unterstuetzt werden die Versionen 1.0 und 2.0.
	 * @param version die Version des Tokens
	 * @return true, wenn die Version von QISSingleSignOnClientAuth unterstuetzt wird
	 */
	boolean checkVersion(String version) {
		boolean retVal = version.startsWith("1.0") || version.startsWith("2.0");
		if (!retVal) {
			logger.error("Nicht unterstuetzte Version: " + version);
		}
		return retVal;
	}
	
	/**
	 * Prueft, ob ein Token fuer den zur LoginConf.xml passenden Service ist.
	 * Der Service wird ueber service in der Konfiguration definiert.
	 */
	boolean checkService(String service, Element confElement) {
		boolean res = false;
		String myService = confElement.getChildText("service");
		
		if(myService != null && !myService.trim().equals("")){
			res = myService.equals(service);
			if(!res){
				logger.info("Unbekannter Service: " + service + " (my service: " + myService + ")");
			}
		}else{
			logger.error("Kein \"service\" fuer QISSingleSignOnClientAuth in der LoginConf.xml definiert.");
		}
		return res;

	}

	/**
	 * Prueft, ob die Erzeugungszeitpunkte des Tokens sinnvoll sind.
	 * @param time Erzeugungszeitpunkt des Tokens in Sekunden
	 * @return false, wenn das Token vermutlich verfaelscht ist
	 */
	boolean checkTime(long time, Element confElement) {
		String timeoutStr = confElement.getChildText("timeout");
		if(timeoutStr == null || timeoutStr.trim().equals("")){
			logger.warn("Keine Zeitangabe in der LoginConf.xml");
			timeoutStr = "60";
		}
		long timeout = Long.parseLong(timeoutStr);
		long currentTime = System.currentTimeMillis() / 1000;

		boolean res = time + timeout > currentTime;
		if (res) {
			res = time < (currentTime + timeout);
			if (!res) {
				logger.warn("Erstellungszeit des Tokens liegt zu weit in der Zukunft. timeout: " + timeout + " Sekunden; aktuelle Zeit: "+currentTime);
			}
		} else {
			logger.warn("Erstellungszeit des Tokens liegt zu weit in der Vergangenheit.  timeout: " + timeout + " Sekunden; aktuelle Zeit: "+currentTime);
		}
		return res;
	}

	/**
	 * Berechnet den Hashwert zum Token und vergleicht den Hashwert mit dem Token.
	 * <ul>
	 *  <li>Ab Version 2.0 wird ein Hashwert verwendet, der auf SHA-512 basiert</li>
	 *  <li>Mit Version 1.0 wird ein auf MD5 basierter Hashwert verwendet </li>
	 * </ul>
	 * @param version die Token-Version, bestimmt das Hashverfahren
	 * @param hash  der zu pruefende Hash
	 * @param toHash der String, der gehasht werden soll
	 * @return true, wenn der berechnete Hash-Wert dem angegebenen Hash entspricht; ansonsten false.
	 */
	boolean checkHash(String version, String hash, String toHash, Element confElement) {
	    String sharedSecret = confElement.getChildText("shared-secret");
		if(sharedSecret == null || sharedSecret.trim().equals("")){
		    logger.error("shared-secret ist nicht definiert");
		    return false;
		}
		
		String myHash = null;
		
		if(version.startsWith("1.0")){
			myHash = MDFiveHash.hash(toHash + "/" + sharedSecret);
			
		}else{		
			try {
	            MessageDigest md = MessageDigest.getInstance("SHA-512");
	            md.update((toHash + "/" + sharedSecret).getBytes("UTF-8"));
	            myHash = MDFiveHash.getHex(md.digest());
	        } catch (NoSuchAlgorithmException e) {
	        	logger.error(e,e);
	        	return false;
	        } catch (UnsupportedEncodingException e) {
	        	logger.error(e,e);
	        	return false;
	        }
		}

		Charset utf8 = Charset.forName("UTF-8");
		boolean retVal = hash != null && MessageDigest.isEqual(myHash.getBytes(utf8), hash.getBytes(utf8));
		if(!retVal){
			logger.warn("Ungueltiges Auth-Token: Angegebener Hashwert und berechneter Hashwert stimmen nicht ueberein: "+hash);
		}
		return retVal;
		
	}
}
