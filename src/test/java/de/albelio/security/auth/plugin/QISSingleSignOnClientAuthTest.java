/*
 * Tests QIS single sign-on login: it builds signed tokens in the plugin's slash-separated form and
 * sends each one either as the "token" login property or in the "qis_sso" cookie. token() makes
 * the tokens and login() sends them through one AuthenticationManager set up for service "portal"
 * with a 60-second timeout. A token is accepted only when its service, age, secret and user still
 * match the signature. When both a token and the cookie are present, the cookie decides.
 */
package de.albelio.security.auth.plugin;

import static de.albelio.security.auth.TestConfig.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.albelio.security.auth.AuthenticationManager;
import de.albelio.security.auth.TestConfig;
import de.albelio.tools.MDFiveHash;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Properties;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class QISSingleSignOnClientAuthTest
{
    /**
     * Signs "version/timestamp/service/user" with the secret appended. The timestamp is in seconds
     * and set back by age, so age 30 is half a minute old and age -61 lies 61 seconds in the
     * future.
     */
    static String token(String version, long age, String service, String user, String secret) throws Exception
    {
        String signed = version + "/" + (System.currentTimeMillis() / 1000 - age) + "/" + service + "/" + user;
        byte[] toHash = (signed + "/" + secret).getBytes(StandardCharsets.UTF_8);
        // Version "1.0" uses MDFiveHash.hash over the signed text plus secret, and any other
        // version uses hex SHA-512 of the same bytes.
        return signed + "/" + (version.equals("1.0") ? MDFiveHash.hash(signed + "/" + secret)
                : MDFiveHash.getHex(MessageDigest.getInstance("SHA-512").digest(toHash)));
    }

    static Properties login(AuthenticationManager manager, String token, String cookie)
    {
        MockHttpServletRequest request = new MockHttpServletRequest();
        if (cookie != null)
        {
            request.setCookies(new Cookie("qis_sso", cookie));
        }
        // With no token, the properties stay empty, so only the cookie can carry one.
        return manager.getLoginData(token == null ? new Properties() : props("token", token), request);
    }

    @Test
    public void signedTokenFromTokenOrCookieLogsIn() throws Exception
    {
        // The cookie attribute names the cookie the plugin reads, which matches the name login()
        // sets.
        AuthenticationManager manager = TestConfig.manager("""
                <LoginConf><global><authentication-plugins>
                <qis>de.albelio.security.auth.plugin.QISSingleSignOnClientAuth</qis></authentication-plugins></global>
                <auth><qis type="qis" cookie="qis_sso"><service>portal</service><shared-secret>s3cret</shared-secret>
                <timeout>60</timeout></qis></auth></LoginConf>""");

        // The user "ou/anna" holds a slash yet comes back whole.
        Properties user = login(manager, token("1.0", 0, "portal", "ou/anna", "s3cret"), null);
        assertEquals("ou/anna", user.getProperty("userinfo"));
        assertEquals("y", user.getProperty("authenticated"));
        assertEquals("bert", login(manager, null, token("2.0", 30, "portal", "bert", "s3cret")).getProperty("userinfo"));

        String valid = token("2.0", 0, "portal", "anna", "s3cret");
        // Each token below fails for one reason: a wrong secret, service "mail", 61 seconds old,
        // 61 seconds ahead, or a user changed after signing.
        String[] rejected = {token("2.0", 0, "portal", "anna", "other"), token("1.0", 0, "mail", "anna", "s3cret"),
            token("2.0", 61, "portal", "anna", "s3cret"), token("1.0", -61, "portal", "anna", "s3cret"),
            valid.replace("/anna/", "/bert/")};
        for (String token : rejected)
        {
            user = login(manager, token, null);
            // The token is the assertion message, so a failure shows which case got through.
            assertNull(token, user.getProperty("userinfo"));
            assertNull(token, user.getProperty("authenticated"));
        }
        // the configured cookie wins over the token
        assertNull(login(manager, valid, rejected[0]).getProperty("userinfo"));
    }
}
