/*
 * Logs in through PAMAuth as a real local account of the machine, once with its password and once
 * with a password that differs in the last digit. It expects authenticated and userID only for the
 * first.
 */
package de.albelio.security.auth.plugin;

import static de.albelio.security.auth.TestConfig.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.albelio.security.auth.AuthenticationManager;
import de.albelio.security.auth.TestConfig;

import java.util.Properties;

import org.junit.Test;

/** Needs the local user that .ci/run creates. */
public class PAMAuthTest
{
    @Test
    public void machineUserLogsInWithTheRightPasswordOnly() throws Exception
    {
        // user-prop sets userID once PAM accepts the credentials.
        AuthenticationManager manager = TestConfig.manager("<LoginConf>"
                + "<global><authentication-plugins><pam>" + PAMAuth.class.getName()
                + "</pam></authentication-plugins></global>"
                + "<auth><pam type=\"pam\"><user-prop><userID>authpam</userID></user-prop>"
                + "</pam></auth></LoginConf>");

        Properties ok = manager.getLoginData(props("username", "authpam", "password", "Pam-Pass-42"), null);
        assertEquals("y", ok.getProperty("authenticated"));
        assertEquals("authpam", ok.getProperty("userID"));

        // The wrong password must leave both authenticated and the user-prop userID unset.
        Properties wrong = manager.getLoginData(props("username", "authpam", "password", "Pam-Pass-43"), null);
        assertNull(wrong.getProperty("authenticated"));
        assertNull(wrong.getProperty("userID"));
    }
}
