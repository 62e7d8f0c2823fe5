package de.albelio.stubs;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpsServer;

/**
 * Stands in for a CAS server (CAS 2.0 protocol) over HTTPS on 127.0.0.1: issues single-use service
 * tickets for a user and a service, as its login page does before it redirects to the service, and
 * answers /serviceValidate with cas:authenticationSuccess (user and attributes) or
 * cas:authenticationFailure for an unknown, used or other service's ticket. It also writes the SAML
 * logout request that CAS posts to a service at single sign-out.
 */
public class CasServer implements AutoCloseable
{
    private final HttpsServer server;
    private final Map<String, Map<String, String>> users;
    /** ticket -> {user, service}; a validation removes the ticket. */
    private final Map<String, String[]> tickets = new ConcurrentHashMap<String, String[]>();
    private final SecureRandom random = new SecureRandom();

    /** users: user name -> attributes that the validation hands out. */
    public CasServer(Map<String, Map<String, String>> users) throws Exception
    {
        this.users = new HashMap<String, Map<String, String>>(users);
        server = StubHttp.server(0);
        server.createContext("/serviceValidate", exchange -> {
            Map<String, String> params = StubHttp.params(exchange.getRequestURI().getRawQuery());
            String ticket = params.get("ticket");
            String[] issued = ticket == null ? null : tickets.remove(ticket);
            StringBuilder xml = new StringBuilder("<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">\n");
            if (issued == null || !issued[1].equals(params.get("service")))
            {
                xml.append("<cas:authenticationFailure code=\"INVALID_TICKET\">ticket ").append(ticket)
                        .append(" not recognized</cas:authenticationFailure>\n");
            }
            else
            {
                xml.append("<cas:authenticationSuccess>\n<cas:user>").append(issued[0]).append("</cas:user>\n<cas:attributes>\n");
                for (Map.Entry<String, String> attribute : this.users.get(issued[0]).entrySet())
                {
                    xml.append("<cas:attribute><cas:name>").append(attribute.getKey()).append("</cas:name><cas:value>")
                            .append(attribute.getValue()).append("</cas:value></cas:attribute>\n");
                }
                xml.append("</cas:attributes>\n</cas:authenticationSuccess>\n");
            }
            StubHttp.send(exchange, 200, "text/xml", xml.append("</cas:serviceResponse>\n").toString());
        });
        server.start();
    }

    /** The URL that a service validates its tickets at. */
    public String validateUrl()
    {
        return "https://localhost:" + server.getAddress().getPort() + "/serviceValidate";
    }

    /** Logs a known user in for a service and returns the service ticket for its redirect. */
    public String issueTicket(String user, String service)
    {
        if (!users.containsKey(user))
        {
            throw new IllegalArgumentException("unknown user " + user);
        }
        String ticket = "ST-" + Long.toHexString(random.nextLong() & Long.MAX_VALUE) + "-cas";
        tickets.put(ticket, new String[] {user, service});
        return ticket;
    }

    /** The body of the logoutRequest parameter that CAS posts to the service at sign-out. */
    public String logoutRequest(String ticket)
    {
        return "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
                + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"LR-" + random.nextInt(1 << 30)
                + "\" Version=\"2.0\"><saml:NameID>@NOT_USED@</saml:NameID><samlp:SessionIndex>" + ticket
                + "</samlp:SessionIndex></samlp:LogoutRequest>";
    }

    public void close()
    {
        server.stop(0);
    }
}
