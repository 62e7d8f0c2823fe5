/*
 * Checks no credentials: it only adds a cas-login flag set to "true" to the user properties and
 * never sets authenticated. Init needs no configuration and always succeeds.
 */
package de.albelio.security.auth.plugin;

import de.albelio.security.auth.AuthenticationManagerConfig;
import de.albelio.tools.PropUtil;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Element;

/**
 * Parameteruebergabe an CAS.
 */
public class ToCASAuth implements AuthenticationPlugin {

    /*
     * (non-Javadoc)
     *
     * @see
     * de.albelio.security.auth.plugin.AuthenticationPlugin#init(de.albelio.security.
     * auth.AuthenticationManagerConfig, org.jdom.Element)
     */
    public boolean init(AuthenticationManagerConfig authConfig,
            Element confElement) {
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

        // The caller's userProp is changed in place and the same object is returned, so whatever
        // runs next sees the flag.
        PropUtil.putIgnoreNull(userProp, "cas-login", "true");
        return userProp;
    }

}
