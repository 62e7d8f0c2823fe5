/*
 * Logs in through MailAuth and then SimpleImapAuth against a GreenMail IMAP server on a free local
 * port, once with the right password and once with a wrong one. The MailAuth logger is routed into
 * a StringWriter, so the test can check that a failure is logged without the password. finally
 * restores the logger and stops the server.
 */
package de.albelio.security.auth.plugin;

import static de.albelio.security.auth.TestConfig.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.albelio.security.auth.AuthenticationManager;
import de.albelio.security.auth.TestConfig;

import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class ImapAuthTest
{
    @Test
    public void mailAuthAndSimpleImapAuthLogInWithTheRightPasswordOnly() throws Exception
    {
        // Port 0 with dynamicPort lets GreenMail pick a free port, read later through
        // getImap().getPort().
        GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", "imap").dynamicPort());
        greenMail.start();
        // The password holds a colon and an at sign, characters with their own meaning in the user
        // info of the IMAP URL, so the url: form of the placeholders must encode them.
        greenMail.setUser("anna@example.org", "anna", "ge:h@im");
        StringWriter log = new StringWriter();
        Logger mailLogger = Logger.getLogger(MailAuth.class);
        mailLogger.setLevel(Level.INFO);
        // Turning additivity off keeps these messages out of the root logger's appenders, and INFO
        // makes the failure message visible.
        mailLogger.setAdditivity(false);
        mailLogger.addAppender(new WriterAppender(new SimpleLayout(), log));
        try
        {
            // Both plugins get the same configuration, and the plugin name labels each assert.
            for (Class<?> plugin : new Class<?>[] {MailAuth.class, SimpleImapAuth.class})
            {
                AuthenticationManager manager = TestConfig.manager("<LoginConf>"
                        + "<global><authentication-plugins><imap>" + plugin.getName()
                        + "</imap></authentication-plugins></global>"
                        + "<auth><imap type=\"imap\"><url>imap://[url:username]:[url:password]@127.0.0.1:"
                        + greenMail.getImap().getPort() + "</url></imap></auth></LoginConf>");

                assertEquals(plugin.getName(), "y", manager.getLoginData(
                        props("username", "anna", "password", "ge:h@im"), null).getProperty("authenticated"));
                assertNull(plugin.getName(), manager.getLoginData(
                        props("username", "anna", "password", "geheim"), null).getProperty("authenticated"));
            }
            assertTrue(log.toString().contains("not authenticated"));
            // The wrong password must not appear in the captured log.
            assertFalse("the password is logged", log.toString().contains("geheim"));
        }
        finally
        {
            // Resets level, appenders and additivity so later tests log as before.
            mailLogger.removeAllAppenders();
            mailLogger.setLevel(null);
            mailLogger.setAdditivity(true);
            greenMail.stop();
        }
    }
}
