/*
 * Checks FacebookAuth against the GraphApiServer stub. The code parameter of the request is traded
 * for the user's fields, limited to those named in the fields element. A code works only once and
 * only for the redirect URI it was issued for, here the request's own URL.
 */
package de.albelio.security.auth.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.albelio.security.auth.AuthenticationManager;
import de.albelio.security.auth.TestConfig;
import de.albelio.stubs.GraphApiServer;

import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class FacebookAuthTest
{
    @Test
    public void codeGivesTheRequestedFieldsOfItsUser() throws Exception
    {
        // The stub knows app id 4711 with its secret and one user who has a birthday that the
        // configuration does not request.
        try (GraphApiServer graph = new GraphApiServer("4711", "appsecret",
                Map.of("100", Map.of("name", "Anna Alt", "email", "anna@example.org", "birthday", "01/02/1990"))))
        {
            AuthenticationManager manager = TestConfig.manager("""
                    <LoginConf><global><authentication-plugins>
                    <fb>de.albelio.security.auth.plugin.FacebookAuth</fb></authentication-plugins></global>
                    <auth><fb type="fb"><appid>4711</appid><appsecret>appsecret</appsecret>
                    <fields>id,name,email</fields></fb></auth></LoginConf>""");
            MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app/fb");
            // The code is issued for the same host and path as the request, so its redirect URI
            // matches the one the login sends.
            request.addParameter("code", graph.issueCode("100", "4711", "http://localhost/app/fb"));

            Properties user = manager.getLoginData(new Properties(), request);
            assertEquals("100", user.getProperty("id"));
            assertEquals("Anna Alt", user.getProperty("name"));
            assertEquals("anna@example.org", user.getProperty("email"));
            // birthday is not in the fields list, so it is not returned.
            assertNull(user.getProperty("birthday"));

            // the code is used up; a code for another redirect_uri does not trade either
            assertNull(manager.getLoginData(new Properties(), request).getProperty("name"));
            // setParameter replaces the used code with one issued for a different redirect URI.
            request.setParameter("code", graph.issueCode("100", "4711", "http://localhost/other"));
            assertNull(manager.getLoginData(new Properties(), request).getProperty("name"));
        }
    }
}
