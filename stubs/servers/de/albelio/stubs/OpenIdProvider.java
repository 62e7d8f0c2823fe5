/*
 * The discovery page and the /op endpoint share one ServerManager, so the associations made in
 * associate answers are the ones that verify and authResponse use later; the endpoint reads its
 * parameters from a POST body or else from the query.
 */
package de.albelio.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.openid4java.message.DirectError;
import org.openid4java.message.Message;
import org.openid4java.message.ParameterList;
import org.openid4java.server.ServerManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for an OpenID 2.0 provider over HTTP on 127.0.0.1, with openid4java's ServerManager:
 * /user/NAME is the discovery page of the identity http://localhost:PORT/user/NAME; the endpoint /op
 * answers associate and check_authentication directly, and checkid_setup/checkid_immediate with a
 * redirect carrying a signed positive assertion for a requested identity of this provider (the user
 * counts as logged in), else a negative one.
 */
public class OpenIdProvider implements AutoCloseable
{
    private final HttpServer server;
    private final ServerManager manager = new ServerManager();

    public OpenIdProvider() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        manager.setOPEndpointUrl(base() + "/op");
        // Discovery here is only the HTML link to the endpoint, with no XRDS document, where a
        // real OpenID 2.0 provider may also offer Yadis/XRDS discovery.
        server.createContext("/user/", exchange -> StubHttp.send(exchange, 200, "text/html",
                "<html><head><link rel=\"openid2.provider\" href=\"" + base() + "/op\"></head><body>"
                        + exchange.getRequestURI().getPath() + "</body></html>"));
        server.createContext("/op", this::endpoint);
        server.start();
    }

    /** The identity URL of a user of this provider. */
    public String identity(String name)
    {
        return base() + "/user/" + name;
    }

    private String base()
    {
        return "http://localhost:" + server.getAddress().getPort();
    }

    private void endpoint(HttpExchange exchange) throws IOException
    {
        String query = "POST".equals(exchange.getRequestMethod())
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery();
        try
        {
            ParameterList request = ParameterList.createFromQueryString(query == null ? "" : query);
            String mode = request.getParameterValue("openid.mode");
            Message response;
            if ("associate".equals(mode))
            {
                response = manager.associationResponse(request);
            }
            else if ("check_authentication".equals(mode))
            {
                response = manager.verify(request);
            }
            else if ("checkid_setup".equals(mode) || "checkid_immediate".equals(mode))
            {
                String identity = request.getParameterValue("openid.identity");
                boolean ours = identity != null && identity.startsWith(base() + "/user/");
                response = manager.authResponse(request, identity, request.getParameterValue("openid.claimed_id"), ours);
                if (!(response instanceof DirectError))
                {
                    exchange.getResponseHeaders().set("Location", response.getDestinationUrl(true));
                    exchange.sendResponseHeaders(302, -1);
                    exchange.close();
                    return;
                }
            }
            else
            {
                response = DirectError.createDirectError("unknown openid.mode " + mode);
            }
            StubHttp.send(exchange, response instanceof DirectError ? 400 : 200, "text/plain",
                    response.keyValueFormEncoding());
        }
        catch (Exception e)
        {
            StubHttp.send(exchange, 400, "text/plain", "error:" + e + "\n");
        }
    }

    public void close()
    {
        server.stop(0);
    }
}
