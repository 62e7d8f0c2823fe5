/*
 * Runs a CAS ticket login against the CasServer stub through the tocas and cas steps. It checks
 * the returned properties, that a ticket works only once, and the logout request. The TicketAction
 * that CASAuth gets through TestConfig is set in a static field before the logins and cleared in
 * finally. Its invalidateTicket calls are recorded in a list.
 */
package de.albelio.security.auth.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.albelio.security.auth.AuthenticationManager;
import de.albelio.security.auth.TestConfig;
import de.albelio.stubs.CasServer;
import de.albelio.tools.MDFiveHash;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class CASAuthTest
{
    @Test
    public void ticketLogsInOnceAndLogoutInvalidatesIt() throws Exception
    {
        // The stub knows one user with a mail attribute, which the login is expected to copy into
        // the result.
        try (CasServer cas = new CasServer(Map.of("anna", Map.of("mail", "anna@example.org"))))
        {
            AuthenticationManager manager = TestConfig.manager("""
                    <LoginConf><global><authentication-plugins>
                    <cas>de.albelio.security.auth.plugin.CASAuth</cas><tocas>de.albelio.security.auth.plugin.ToCASAuth</tocas>
                    </authentication-plugins></global>
                    <auth><tocas type="tocas"/><cas type="cas"><validate-url>%s</validate-url>
                    <user-prop><userID>cas-user</userID></user-prop></cas></auth></LoginConf>""".formatted(cas.validateUrl()));
            // Collects every ticket handed to invalidateTicket, in call order.
            List<String> invalidated = new ArrayList<String>();
            TestConfig.ticketAction = new TicketAction()
            {
                public void registerTicket(String sticket, String key)
                {
                }

                public void invalidateTicket(String ticket)
                {
                    invalidated.add(ticket);
                }
            };
            // The ticket is issued for the service URL that includes the lang query. The request
            // below has the same path and carries that query next to the ticket.
            String ticket = cas.issueTicket("anna", "http://localhost/app/login?lang=de");
            MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app/login");
            // MockHttpServletRequest does not derive parameters from the query string, so the
            // ticket is set both in the query and as a parameter.
            request.setQueryString("lang=de&ticket=" + ticket);
            request.addParameter("ticket", ticket);

            Properties user = manager.getLoginData(new Properties(), request);
            assertEquals("anna", user.getProperty("username"));
            assertEquals("y", user.getProperty("authenticated"));
            assertEquals("cas-user", user.getProperty("userID"));
            assertEquals("anna@example.org", user.getProperty("mail"));
            assertEquals("true", user.getProperty("cas-login"));
            // logout_ticket holds MDFiveHash of the ticket, the same value later expected in
            // invalidated.
            assertEquals(MDFiveHash.hash(ticket), user.getProperty("logout_ticket"));

            // Reusing the same ticket gives no user, though cas-login is still set.
            user = manager.getLoginData(new Properties(), request);
            assertNull(user.getProperty("username"));
            assertNull(user.getProperty("authenticated"));
            assertNull(user.getProperty("userID"));
            assertEquals("true", user.getProperty("cas-login"));

            // A second ticket for the service URL without any query also logs in.
            String only = cas.issueTicket("anna", "http://localhost/app/login");
            request = new MockHttpServletRequest("GET", "/app/login");
            request.setQueryString("ticket=" + only);
            request.addParameter("ticket", only);
            assertEquals("cas-user", manager.getLoginData(new Properties(), request).getProperty("userID"));

            MockHttpServletRequest logout = new MockHttpServletRequest("POST", "/app/login");
            // The stub builds the logout request for the first ticket. The logout itself returns
            // no user, and the hashed ticket reaches invalidateTicket exactly once.
            logout.addParameter("logoutRequest", cas.logoutRequest(ticket));
            assertNull(manager.getLoginData(new Properties(), logout).getProperty("username"));
            assertEquals(List.of(MDFiveHash.hash(ticket)), invalidated);
        }
        finally
        {
            // TestConfig.ticketAction is static, so it is reset for the tests that run after this
            // one.
            TestConfig.ticketAction = null;
        }
    }
}
