package de.albelio.security.auth.plugin;

import de.albelio.net.LDAPClient;
import de.albelio.security.auth.AuthenticationManagerConfig;
import de.albelio.tools.PropUtil;
import de.albelio.tools.StringUtil;

import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class LdapAuth implements AuthenticationPlugin{
	
	/** logger */
	private static Logger logger = Logger.getLogger(LdapAuth.class);

	public LdapAuth() {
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

		boolean ok = true;
		LDAPClient ldapClient = null;
		Iterator<?> itr = confElement.getChildren().iterator();
		Properties replaceProp = (Properties)authProp.clone();
		
		while(itr.hasNext()){
		    replaceProp.putAll(userProp);
		    replaceProp = PropUtil.encodeURL(replaceProp);
			Element element = (Element)itr.next();
			String action = element.getName();
			if(action.equals("break") || action.equals("continue")) continue; //nicht unterstuetzt
			if(action.equals("test")) continue; //nicht unterstuetzt
			
			if(action.equals("connect")){			    
                String passwordConf = element.getChildText("password"); 
                if(passwordConf != null){
    			    boolean passwordEmpty = authProp.getProperty(PropertyKeyConstants.PASSWORD,"").trim().equals("");
    			    if(passwordEmpty && passwordConf.indexOf("[") > -1){
    			        //z.B. password=[password]
    			        logger.debug("Passwort ist leer");
    			        if(ldapClient != null){
    			            ldapClient.close();
    			        }
    			        return userProp;
    			    }                
                }
			    if(ldapClient != null){
			        ldapClient.close();
			    }
			    ldapClient = doConnect(element, replaceProp);

				String message = ldapClient.getLastError();
				if(message == null && element.getChildText("username") != null){					
					userProp.putAll(
							ldapClient.getAttributes(
			    					StringUtil.argsubst(element.getChildText("username"),replaceProp),
			    					element.getChildText("attributes")
			    			)							
					);
					message = ldapClient.getLastError();
				}
				
				if(message != null){
					message = LDAPClient.extractLDAPErrorMessage(message);
				    String prefix = confElement.getAttributeValue("name");
				    if(prefix == null || prefix.trim().equals("")){
				        prefix = confElement.getName();
				    }
				    PropUtil.putIgnoreNull(userProp, prefix + "_errormessage", message);				    
					ok = false;
				}
			}else if(action.equals("lookup")){
				Properties temp = doLookup(ldapClient, element, replaceProp);
				if(temp != null){
				    userProp.putAll(temp);
				}else{
				    ok = false;
				}
			}else if(action.equals("find")){
				String dn = doFind(ldapClient, element, replaceProp);
				if(dn != null){
					userProp.setProperty(PropertyKeyConstants.DN,dn);
				}else{
				    ok = false;
				}
			}else{
			    logger.warn("Unbekanntes Kindelement \"" + element.getName() + "\" wird ignoriert.");
				ok = false; //Ungueltig!
			}
			if(!ok) break;
			
		}
		if(ldapClient != null){
			ldapClient.close();
		}
		if(ok){
		    //Wenn bis hierhin kein Fehler aufgetreten ist, wird der Nutzer als authentifiziert angesehen
		    userProp.put(PropertyKeyConstants.AUTHENTICATED, "y");
		}
		logger.debug("userProp="+userProp);
		return userProp;
	}
	
	/**
	 * Erzeugt einen Client fuer einen LDAP-Server.
	 * Die Verbindungsparameter werden aus den Kindelementen von element gelesen.
	 * Der Client wirft keine Verbindungsfehler; diese werden ueber getLastError() abgefragt.
	 * Platzhalter in der Konfiguration werden durch ihre Werte in replaceProp ersetzt.
	 * @param element  das Konfigurationselement einer connect-Deklaration aus einer 
	 *                 auth-Sektion der LoginConf.xml
	 * @param replaceProp  Liste mit Werten, die verwendet werden, um Platzhalter innerhalb der 
	 *                 Konfiguration zu ersetzen
	 * @return  der Client
	 */
	public LDAPClient doConnect(Element element, Properties replaceProp){
		logger.debug("Connecting to ldap-server");
		Properties connectionProp = PropUtil.argsubst(PropUtil.xmlToProperties(element),replaceProp);
		connectionProp.put("IGNORE_ERRORS","y"); //Fehler nicht werfen, sondern ueber getLastError() melden
        return new LDAPClient(connectionProp);
	}
	
	
	/**
	 * Fuehrt eine LDAP-Auswahl (lookup) durch.
	 * Platzhalter in der Anfrage werden durch ihre Werte in replaceProp ersetzt.
	 * 
	 * @param ldapClient  ein verbundener Client
	 * @param element  das Konfiguationselelement einer lookup-Anweisung
	 * @param replaceProp die Eigenschaften, welche in der Abfrage ersetzt werden sollen
	 * @return  die ausgewaehlten Attribut-Wert-Paare oder null bei einem Fehler
	 */
	private Properties doLookup(LDAPClient ldapClient, Element element, Properties replaceProp){
	    Properties res = null;
		String lookup = element.getText();
        logger.debug("Lookup: " + lookup);
        
        if(ldapClient == null){
            logger.info("lookup (" + lookup + ") konnte nicht durchgefuehrt, da keine Verbindung zu einem LDAP-Server besteht.");
            return null;
        }
        
        res = ldapClient.getAttributes(
				StringUtil.argsubst(lookup,replaceProp)
		);
        
        if(ldapClient.getLastError() != null){
            logger.info("Fehler beim lookup (" + lookup + "): "+ ldapClient.getLastError());
            return null;
        }
        
	    return res;
	}

	/**
	 * Fuehrt eine LDAP-Suche (find) durch.
	 * 
	 * @param ldapClient  ein verbundener Client
	 * @param element  das Konfiguationselelement einer find-Anweisung
	 * @param replaceProp  die Parameter, die in base und filter ersetzt werden sollen
	 * @return der LDAP-Name des Suchtreffers oder null
	 */
	private String doFind(LDAPClient ldapClient, Element element, Properties replaceProp){
        logger.debug("find");
        if(ldapClient == null){
            logger.info("find konnte nicht durchgefuehrt, da keine Verbindung zu einem LDAP-Server besteht.");
            return null;
        }
 
		
	    return ldapClient.find(
		        StringUtil.argsubst(element.getChildText("base"),replaceProp),
		        element.getChildText("filter"),
	            replaceProp,
	            element.getChildText("attributes"),
	            element.getChildText("scope")
	    );
	}
}
