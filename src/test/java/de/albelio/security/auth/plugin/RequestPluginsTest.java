/*
 * Tests the plugins that log in from the servlet request alone: by client address, by header, by
 * request attribute, and by a container or web-server user. manager() registers all five plugin
 * types and takes the auth section to test. Each test builds a MockHttpServletRequest and reads
 * the result from getLoginData. The IP test drops the manager that manager() returns, and its ip()
 * helper goes through AuthenticationManager.getManager(), so it counts on that call returning the
 * manager just built.
 */
package de.albelio.security.auth.plugin;

import static de.albelio.security.auth.TestConfig.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.albelio.security.auth.AuthenticationManager;
import de.albelio.security.auth.TestConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class RequestPluginsTest
{
    /**
     * ContainerAuth and WebserverAuth both fall back to this request attribute when the request
     * has no remote user, as the tests below show.
     */
    static final String REMOTE_USER = "de.albelio.appserver.model.cs.sys.authentication.remoteUser";

    static AuthenticationManager manager(String auth) throws Exception
    {
        return TestConfig.manager("<LoginConf><global><authentication-plugins>"
                + "<ip>de.albelio.security.auth.plugin.IPBasedAuth</ip>"
                + "<header>de.albelio.security.auth.plugin.HeaderAuth</header>"
                + "<attribute>de.albelio.security.auth.plugin.RequestAttributeAuth</attribute>"
                + "<container>de.albelio.security.auth.plugin.ContainerAuth</container>"
                + "<webserver>de.albelio.security.auth.plugin.WebserverAuth</webserver>"
                + "</authentication-plugins></global><auth>" + auth + "</auth></LoginConf>");
    }

    private static String ip(String remoteAddr, String xff)
    {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRemoteAddr(remoteAddr);
        if (xff != null)
        {
            request.addHeader("X-Forwarded-For", xff);
        }
        // The user props come back only when the address matches, so null here means the plugin
        // did not log in.
        return AuthenticationManager.getManager().getLoginData(props(), request).getProperty("userID");
    }

    @Test
    public void addressInTheRangesOrForwardedByTheTrustedProxyGivesTheUserProps() throws Exception
    {
        manager("""
                <n type="ip" trust-xff="10.9.9.9"><ips><ip>192.168.1.5</ip><ip>10.1.0.0/16, fd00::/8</ip>
                <ip>172.16.0.10-172.16.0.20</ip></ips><user-prop><userID>netz</userID></user-prop></n>""");

        for (String inside : new String[] {"192.168.1.5", "10.1.200.3", "172.16.0.10", "172.16.0.20", "fd00::1"})
        {
            assertEquals(inside, "netz", ip(inside, null));
        }
        // Each address is one step outside a rule: next to the single address, outside the /16,
        // one past the range, and loopback IPv6 outside fd00::/8.
        for (String outside : new String[] {"192.168.1.6", "10.2.0.1", "172.16.0.21", "::1"})
        {
            assertNull(outside, ip(outside, null));
        }
        assertEquals("netz", ip("10.9.9.9", "10.1.2.3, 192.168.1.5"));
        assertNull(ip("10.9.9.9", "10.1.2.3, 8.8.8.8"));
        assertNull(ip("10.9.9.8", "10.1.2.3"));
    }

    @Test
    public void headersAndAttributesLandUnderTheirAliases() throws Exception
    {
        // Each entry reads "header as alias", and the header's value is stored under the alias.
        AuthenticationManager manager = manager("<h type=\"header\"><header>X-Remote-User as user, X-Mail as mail</header></h>");
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("X-Remote-User", "anna");
        Properties user = manager.getLoginData(props(), request);
        assertEquals("anna", user.getProperty("user"));
        assertEquals("y", user.getProperty("authenticated"));
        assertNull(user.getProperty("mail"));
        // One configured header being present is enough, since X-Mail was missing above. With no
        // header at all, nothing is authenticated.
        assertNull(manager.getLoginData(props(), new MockHttpServletRequest()).getProperty("authenticated"));

        manager = manager("<a type=\"attribute\"><attribute>shib-uid as uid, shib-mail as mail</attribute></a>");
        request = new MockHttpServletRequest();
        request.setAttribute("shib-mail", "anna@example.org");
        user = manager.getLoginData(props(), request);
        assertEquals("anna@example.org", user.getProperty("mail"));
        assertEquals("y", user.getProperty("authenticated"));
        // An attribute that is not set leaves its alias out, while the one that is set still logs
        // the user in.
        assertNull(user.getProperty("uid"));
        assertNull(manager.getLoginData(props(), new MockHttpServletRequest()).getProperty("authenticated"));
    }

    @Test
    public void containerUserGetsTheMappedRoles() throws Exception
    {
        // The child names of RoleMapping are container roles and their text is the role given. The
        // underscore in _42 lets role "42" be named, since an XML name cannot begin with a digit.
        // The user does not hold "gast", so Gast must not appear.
        AuthenticationManager manager = manager("""
                <c type="container"><RoleMapping><admin>Verwaltung</admin><_42>Student</_42><gast>Gast</gast></RoleMapping>
                <user-prop><quelle>container</quelle></user-prop></c>""");
        MockHttpServletRequest request = new MockHttpServletRequest();
        // The spaces around the name are trimmed away in the result.
        request.setRemoteUser(" anna ");
        request.setAuthType("BASIC");
        request.addUserRole("admin");
        request.addUserRole("42");
        Properties user = manager.getLoginData(props(), request);
        assertEquals("anna", user.getProperty("username"));
        assertEquals("BASIC", user.getProperty("authtype"));
        assertEquals("container", user.getProperty("quelle"));
        // Roles come back comma-joined in no fixed order, so they are compared as a set, and
        // "bereich" is checked against whichever comes first.
        List<String> roles = Arrays.asList(user.getProperty("roles").split(","));
        assertEquals(Set.of("Verwaltung", "Student"), Set.copyOf(roles));
        assertEquals(roles.get(0), user.getProperty("bereich"));

        request = new MockHttpServletRequest();
        request.setAttribute(REMOTE_USER, "bert");
        assertEquals("bert", manager.getLoginData(props(), request).getProperty("username"));
        // With neither a remote user nor the attribute, there is no login.
        assertNull(manager.getLoginData(props(), new MockHttpServletRequest()).getProperty("authenticated"));
    }

    @Test
    public void webserverUserOrTheAttributeFallback() throws Exception
    {
        AuthenticationManager manager = manager("<w type=\"webserver\"><user-prop><quelle>web</quelle></user-prop></w>");
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRemoteUser("anna");
        Properties user = manager.getLoginData(props(), request);
        assertEquals("anna", user.getProperty("username"));
        assertEquals("y", user.getProperty("authenticated"));
        assertEquals("web", user.getProperty("quelle"));

        request = new MockHttpServletRequest();
        request.setAttribute(REMOTE_USER, "bert");
        assertEquals("bert", manager.getLoginData(props(), request).getProperty("username"));
        request = new MockHttpServletRequest();
        // A remote user of only spaces counts as absent, so it does not log in.
        request.setRemoteUser("  ");
        assertNull(manager.getLoginData(props(), request).getProperty("authenticated"));
    }
}
