package de.albelio.security.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Properties;

import org.junit.Test;

public class LoginTest
{
    static final String PLUGINS = "<global><authentication-plugins>"
            + "<xml>de.albelio.security.auth.plugin.XMLAuth</xml>"
            + "</authentication-plugins></global>";

    static Properties props(String... keyValues)
    {
        Properties prop = new Properties();
        for (int i = 0; i < keyValues.length; i += 2)
        {
            prop.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return prop;
    }

    @Test
    public void xmlAccountLogsInWithTheRightPasswordOnly() throws Exception
    {
        AuthenticationManager manager = TestConfig.manager("<LoginConf>" + PLUGINS + """
                <auth><xml type="xml"><accounts><user username="anna" password="geheim"/></accounts>
                <user-prop><userID>anna</userID><authenticated>y</authenticated></user-prop></xml></auth>
                </LoginConf>""");

        assertEquals("anna", manager.getLoginData(props("username", "anna", "password", "geheim")).getProperty("userID"));
        assertNull(manager.getLoginData(props("username", "anna", "password", "falsch")).getProperty("userID"));
    }
}
