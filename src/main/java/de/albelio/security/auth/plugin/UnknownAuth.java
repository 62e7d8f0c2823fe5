/*
 * Plugin that never authenticates: init only logs its class and returns true, and authTest logs an
 * error and returns userProp untouched. No authenticated flag is ever added here.
 */
package de.albelio.security.auth.plugin;

import de.albelio.security.auth.AuthenticationManagerConfig;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Unknown - AuthenticationPlugin
 */
public class UnknownAuth implements AuthenticationPlugin {

    private static Logger logger = Logger.getLogger(UnknownAuth.class);

    /**
     * (non-Javadoc)
     *
     * @see de.albelio.security.auth.plugin.AuthenticationPlugin#init(de.albelio.security.auth.AuthenticationManagerConfig, org.jdom.Element)
     */
    public boolean init(AuthenticationManagerConfig authConfig, Element confElement) {
        logger.debug("AuthPlugin: " + getClass());
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * de.albelio.security.auth.plugin.AuthenticationPlugin#authTest(org.jdom.Element,
     * java.util.Properties, javax.servlet.http.HttpServletRequest,
     * java.util.Properties)
     */
    public Properties authTest(Element confElement, Properties authProp, HttpServletRequest request, Properties userProp) {
        // Logged at error level on each call; nothing is added to or removed from userProp.
        logger.error("Authentication: unknownAuth");
        return userProp;
    }

}
