package de.albelio.security.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.servlet.http.HttpSession;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

public class BasicAuthenticationFilterTest
{
    private final BasicAuthenticationFilter filter = new BasicAuthenticationFilter();

    @Test
    public void webappAccountGetsThePageOthersTheChallenge() throws Exception
    {
        TestConfig.manager(Files.readString(Path.of("src/main/webapp/WEB-INF/conf/LoginConf.xml")));
        MockFilterConfig filterConfig = new MockFilterConfig(new MockServletContext("file:src/main/webapp"));
        filterConfig.addInitParameter("confDir", "/WEB-INF/conf/");
        filter.init(filterConfig);

        for (String auth : new String[] {null, "anna:falsch"})
        {
            MockHttpServletResponse response = new MockHttpServletResponse();
            assertNull(run(request(auth, null), response).getRequest());
            assertEquals(401, response.getStatus());
            assertEquals("Basic realm=\"Secure Area\"", response.getHeader("WWW-Authenticate"));
        }

        MockHttpServletRequest login = request("anna:geheim", null);
        assertNotNull(run(login, new MockHttpServletResponse()).getRequest());
        HttpSession session = login.getSession(false);
        assertEquals("anna", session.getAttribute("user"));
        assertNotNull(run(request(null, session), new MockHttpServletResponse()).getRequest());

        // a session that existed before the login gets a new id
        MockHttpSession planted = new MockHttpSession();
        String plantedId = planted.getId();
        assertNotNull(run(request("anna:geheim", planted), new MockHttpServletResponse()).getRequest());
        assertEquals("anna", planted.getAttribute("user"));
        assertNotEquals(plantedId, planted.getId());
    }

    private MockFilterChain run(MockHttpServletRequest request, MockHttpServletResponse response) throws Exception
    {
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request, response, chain);
        return chain;
    }

    private static MockHttpServletRequest request(String auth, HttpSession session)
    {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/");
        request.setSession(session);
        if (auth != null)
        {
            request.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes()));
        }
        return request;
    }
}
