/*
 * Runs OpenIDAuth against the OpenIdProvider stub in two rounds. In the first the returned
 * signature is replaced, and the login must fail. In the second the real answer must log in once
 * and fail on replay. answer does the browser's part of the exchange, and login passes the claimed
 * id and the answer request to the manager.
 */
package de.albelio.security.auth.plugin;

import static de.albelio.security.auth.TestConfig.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.albelio.security.auth.AuthenticationManager;
import de.albelio.security.auth.TestConfig;
import de.albelio.stubs.OpenIdProvider;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.Test;
import org.openid4java.consumer.ConsumerManager;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class OpenIDAuthTest
{
    /** Sends the user to the provider and returns the provider's answer as the request to the return URL. */
    static MockHttpServletRequest answer(String identity, boolean tamper) throws Exception
    {
        // authRequest and the later login share this ConsumerManager through the session
        // attribute.
        ConsumerManager consumer = new ConsumerManager();
        MockHttpSession session = new MockHttpSession();
        session.setAttribute("session_openIDConsumerManager", consumer);
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app/openid");
        request.setSession(session);
        MockHttpServletResponse response = new MockHttpServletResponse();
        // authRequest sets a redirect on the response to the provider, carrying the return URL.
        new OpenIDAuth().authRequest(consumer, "http://localhost/app/openid", identity, request, response);

        HttpURLConnection provider = (HttpURLConnection) new URL(response.getRedirectedUrl()).openConnection();
        // The provider answers with a 302 whose Location is the return URL. Following it would
        // fetch that URL instead of handing it back.
        provider.setInstanceFollowRedirects(false);
        assertEquals(302, provider.getResponseCode());
        URL back = new URL(provider.getHeaderField("Location"));
        // tamper replaces the whole openid.sig value, up to the next &, with a different
        // signature, so verification must fail.
        String query = tamper ? back.getQuery().replaceAll("openid\\.sig=[^&]*", "openid.sig=c2lnbmVkIGJ5IG5vYm9keQ%3D%3D")
                : back.getQuery();
        // The answer request keeps the same session, so the login finds the ConsumerManager that
        // started the exchange.
        request = new MockHttpServletRequest("GET", back.getPath());
        request.setSession(session);
        request.setQueryString(query);
        // The mock does not parse its query string, so each pair is split at its first = and
        // URL-decoded into a parameter.
        for (String pair : query.split("&"))
        {
            String[] kv = pair.split("=", 2);
            request.addParameter(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return request;
    }

    static Properties login(AuthenticationManager manager, MockHttpServletRequest answer)
    {
        // The claimed id from the answer goes into the login properties alongside the request.
        return manager.getLoginData(props("openid.claimed_id", answer.getParameter("openid.claimed_id")), answer);
    }

    @Test
    public void signedAssertionOfTheProviderLogsIn() throws Exception
    {
        try (OpenIdProvider provider = new OpenIdProvider())
        {
            AuthenticationManager manager = TestConfig.manager("""
                    <LoginConf><global><authentication-plugins>
                    <openid>de.albelio.security.auth.plugin.OpenIDAuth</openid></authentication-plugins></global>
                    <auth><openid type="openid"/></auth></LoginConf>""");
            String identity = provider.identity("anna");

            // The tampered answer runs first and gets neither a username nor the authenticated
            // flag.
            Properties user = login(manager, answer(identity, true));
            assertNull(user.getProperty("username"));
            assertNull(user.getProperty("authenticated"));

            MockHttpServletRequest answer = answer(identity, false);
            user = login(manager, answer);
            // On success the username is the identity URL the provider vouched for.
            assertEquals(identity, user.getProperty("username"));
            assertEquals("y", user.getProperty("authenticated"));
            // the consumer manager left the session with the first answer: a replay authenticates nobody
            assertNull(login(manager, answer).getProperty("username"));
        }
    }
}
