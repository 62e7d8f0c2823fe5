/*
 * Checks that an XMLAuth step logs in an account from its accounts list only when the password
 * matches, returning the user-prop values on success and no userID otherwise.
 */
package de.albelio.security.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static de.albelio.security.auth.TestConfig.props;

import org.junit.Test;

public class LoginTest
{
    static final String PLUGINS = "<global><authentication-plugins>"
            + "<xml>de.albelio.security.auth.plugin.XMLAuth</xml>"
            + "</authentication-plugins></global>";

    @Test
    public void xmlAccountLogsInWithTheRightPasswordOnly() throws Exception
    {
        // The account's username and password are compared with the login properties, and
        // user-prop lists the properties set once they match.
        AuthenticationManager manager = TestConfig.manager("<LoginConf>" + PLUGINS + """
                <auth><xml type="xml"><accounts><user username="anna" password="geheim"/></accounts>
                <user-prop><userID>anna</userID><authenticated>y</authenticated></user-prop></xml></auth>
                </LoginConf>""");

        assertEquals("anna", manager.getLoginData(props("username", "anna", "password", "geheim")).getProperty("userID"));
        assertNull(manager.getLoginData(props("username", "anna", "password", "falsch")).getProperty("userID"));
    }
}
