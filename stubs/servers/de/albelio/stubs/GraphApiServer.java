package de.albelio.stubs;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpsServer;

/**
 * Stands in for the Facebook Graph API (OAuth 2.0 server-side flow, form-encoded token answer) over
 * HTTPS on 127.0.0.1:443, to be reached as graph.facebook.com through a hosts file: issues a
 * single-use code for a user, an app and a redirect_uri, as the login dialog does before it
 * redirects; /oauth/access_token trades such a code for an access token when client_id,
 * client_secret and redirect_uri match; /me answers the requested fields of the token's user as JSON.
 */
public class GraphApiServer implements AutoCloseable
{
    private final HttpsServer server;
    private final String appId;
    private final String appSecret;
    private final Map<String, Map<String, String>> users;
    /** code -> {user, redirect_uri}; a trade removes the code. */
    private final Map<String, String[]> codes = new ConcurrentHashMap<String, String[]>();
    /** access token -> user */
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    private final SecureRandom random = new SecureRandom();

    /** users: user id -> fields (the id field is added). */
    public GraphApiServer(String appId, String appSecret, Map<String, Map<String, String>> users) throws Exception
    {
        this.appId = appId;
        this.appSecret = appSecret;
        this.users = new HashMap<String, Map<String, String>>(users);
        server = StubHttp.server(443);
        server.createContext("/oauth/access_token", exchange -> {
            Map<String, String> params = StubHttp.params(exchange.getRequestURI().getRawQuery());
            String code = params.get("code");
            String[] issued = code == null ? null : codes.remove(code);
            if (issued == null || !appId.equals(params.get("client_id"))
                    || !appSecret.equals(params.get("client_secret")) || !issued[1].equals(params.get("redirect_uri")))
            {
                error(exchange, "Error validating verification code");
                return;
            }
            String token = secret();
            tokens.put(token, issued[0]);
            StubHttp.send(exchange, 200, "text/plain", "access_token=" + token);
        });
        server.createContext("/me", exchange -> {
            Map<String, String> params = StubHttp.params(exchange.getRequestURI().getRawQuery());
            String user = tokens.get(String.valueOf(params.get("access_token")));
            if (user == null)
            {
                error(exchange, "Invalid OAuth access token.");
                return;
            }
            StringBuilder json = new StringBuilder("{");
            for (String field : params.getOrDefault("fields", "id").split(","))
            {
                String value = field.equals("id") ? user : this.users.get(user).get(field);
                if (value != null)
                {
                    json.append(json.length() > 1 ? "," : "").append(quote(field)).append(':').append(quote(value));
                }
            }
            StubHttp.send(exchange, 200, "application/json", json.append('}').toString());
        });
        server.start();
    }

    /** Logs a known user in to the app and returns the code for the redirect to redirectUri. */
    public String issueCode(String user, String clientId, String redirectUri)
    {
        if (!users.containsKey(user) || !appId.equals(clientId))
        {
            throw new IllegalArgumentException("unknown user or app");
        }
        String code = secret();
        codes.put(code, new String[] {user, redirectUri});
        return code;
    }

    private String secret()
    {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private static void error(com.sun.net.httpserver.HttpExchange exchange, String message) throws java.io.IOException
    {
        StubHttp.send(exchange, 400, "application/json",
                "{\"error\":{\"message\":" + quote(message) + ",\"type\":\"OAuthException\",\"code\":100}}");
    }

    private static String quote(String text)
    {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    public void close()
    {
        server.stop(0);
    }
}
