/*
 * Authenticates against user entries listed under the accounts child of the plugin configuration,
 * comparing the trimmed username and password from authProp with each entry's attributes. On the
 * first match the configured user-prop values are copied into userProp after substitution. No
 * authenticated flag is set here unless user-prop supplies one. A missing accounts element or an
 * empty password leaves userProp unchanged.
 */
package de.albelio.security.auth.plugin;

import de.albelio.security.auth.AuthenticationManagerConfig;
import de.albelio.tools.PropUtil;
import de.albelio.tools.StringUtil;
import de.albelio.tools.XMLUtil;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Authentifizierung gegen die im accounts-Element konfigurierten Benutzer.
 */
public class XMLAuth implements AuthenticationPlugin {

    /**
     * log4j - Logger
     */
    private static Logger logger = Logger.getLogger(XMLAuth.class);


    /*
     * (non-Javadoc)
     * 
     * @see de.albelio.security.auth.plugin.AuthenticationPlugin#init(de.albelio.security.auth.AuthenticationManagerConfig, org.jdom.Element)
     */
    public boolean init(AuthenticationManagerConfig authConfig,Element confElement) {
        logger.debug("AuthPlugin: "+getClass());
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.albelio.security.auth.plugin.AuthenticationPlugin#authTest(org.jdom.Element, java.util.Properties, javax.servlet.http.HttpServletRequest, java.util.Properties)
     */
    public Properties authTest(Element confElement, Properties authProp,HttpServletRequest request, Properties userProp) {

        Element accounts = confElement.getChild("accounts");
        
        if (accounts == null) {
            logger.error("Erwarte accounts-Kindelement im XMLAuth-Abschnitt der LoginConf.xml");
            return userProp;
        }
        
        // Missing keys default to "", so trim never meets null.
        String username = authProp.getProperty("username", "").trim();
        String password = authProp.getProperty("password", "").trim();
        
        // Rejects an empty password before the loop, so an entry with password="" can never match.
        if (password.equals("")) return userProp;
        
        for (Element user:XMLUtil.getChildren(accounts)) {
            // An entry lacking either attribute yields null from getAttributeValue, which never
            // equals a String, so it is skipped.
            if (username.equals(user.getAttributeValue("username"))
                    && password.equals(user.getAttributeValue("password"))) {
                createProperties(userProp, confElement);
                // Stops at the first matching entry; later entries with the same username are
                // never checked.
                return userProp;
            }
        }
        
        return userProp;
    }

    /**
     * Uebernimmt die user-prop-Werte (mit Argumentersetzung) in die userProp.
     *
     * @param userProp
     * @param confElement
     */
    private void createProperties(Properties userProp, Element confElement) {
        Properties prop =PropUtil.xmlToProperties(confElement.getChild("user-prop"));


        for (Object key: prop.keySet()){
            // Each value is passed through argsubst with userProp itself, which already holds
            // entries put by earlier iterations; Properties gives no fixed key order.
            userProp.put(key, StringUtil.argsubst(prop.get(key).toString(),userProp));
        }
    }

}
