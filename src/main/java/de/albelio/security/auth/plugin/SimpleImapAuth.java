/*
 * Authenticates a user by logging in to an IMAP server, using a URL built from the configured url
 * text and authProp; a successful login marks userProp as authenticated. All settings are read
 * from confElement on each call, so init does no setup. Connection or protocol errors are logged
 * and leave userProp unchanged.
 */
package de.albelio.security.auth.plugin;

import de.albelio.net.SimpleIMAPClient;
import de.albelio.security.auth.AuthenticationManagerConfig;
import de.albelio.tools.StringUtil;

import java.io.IOException;
import java.util.Properties;

import javax.mail.URLName;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Authentication via IMAP
 */
public class SimpleImapAuth implements AuthenticationPlugin {

    /**
     * Log
     */
    private static Logger logger = Logger.getLogger(SimpleImapAuth.class);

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

        try {
            String charset = confElement.getChildTextTrim("charset");
            // With no charset child configured, the JVM's file.encoding property is used, or UTF-8
            // if that is unset.
            if (charset == null) {
                charset = System.getProperty("file.encoding", "UTF-8");
            }

            // The configured url is first passed through StringUtil.argsubst with authProp, then
            // parsed into a URLName.
            URLName url = new URLName(StringUtil.argsubst(confElement
                    .getChildTextTrim("url"), authProp));
            SimpleIMAPClient client = new SimpleIMAPClient(url, charset);
            try {
                // The greeting is checked before login, so an IOException here skips the login and
                // the authenticated flag.
                client.checkGreeting();

                if (client.login()) {
                    userProp.put("authenticated", "y");
                }
            } finally {
                // Closes the client even when checkGreeting or login throws, before the outer
                // catch logs the error.
                client.close();
            }

        } catch (IOException e) {
            // The IOException is swallowed, so a failed connection returns the same userProp as a
            // rejected login.
            logger.error(e, e);
        }
        return userProp;
    }

}
