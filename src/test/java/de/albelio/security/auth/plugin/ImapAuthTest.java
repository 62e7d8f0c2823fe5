package de.albelio.security.auth.plugin;

import static de.albelio.security.auth.TestConfig.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.albelio.security.auth.AuthenticationManager;
import de.albelio.security.auth.TestConfig;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class ImapAuthTest
{
    @Test
    public void mailAuthAndSimpleImapAuthLogInWithTheRightPasswordOnly() throws Exception
    {
        GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", "imap").dynamicPort());
        greenMail.start();
        greenMail.setUser("anna@example.org", "anna", "ge:h@im");
        try
        {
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
        }
        finally
        {
            greenMail.stop();
        }
    }
}
