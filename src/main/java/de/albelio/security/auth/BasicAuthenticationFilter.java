package de.albelio.security.auth;

import de.albelio.tools.PropUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * Der Filter implementiert die HTTP-Basic-Authentication: Der Browser sendet bei jeder Anfrage den
 * username und das password in jedem Request mit. Das HTTP-Authorization-Header-Feld hat folgenden
 * Inhalt: 'Basic' und username:password-base64-encoded. Diese Authentifizierungsvariante funktioniert
 * auch, wenn der Browser keine Session Cookies annimmt.
 *
 */
public class BasicAuthenticationFilter implements Filter
{
    private static final Logger logger = Logger.getLogger(BasicAuthenticationFilter.class);

    private AuthenticationManagerConfig config = null;

	public void destroy ()
	{
		config = null;
	}

	public void doFilter (ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException
	{
		boolean authorized = false;

		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		// Alle HTTP-Header anzeigen (Authorization maskiert)
		logger.debug("--------- HTTP-HEADER -----------");
		for (Enumeration<?> names = httpRequest.getHeaderNames(); names.hasMoreElements();)
		{
			String name = (String) names.nextElement();
			logger.debug(name + " = " + ("Authorization".equalsIgnoreCase(name) ? "***" : httpRequest.getHeader(name)));
		}
		logger.debug("--------- HTTP-HEADER -----------");

		// --- ist eine gultige Session vorhanden?
		HttpSession session = httpRequest.getSession(false);
		// A session holding "user" skips the header check, so credentials are verified only once
		// per session.
		if (session != null && session.getAttribute("user") != null)
		{
			logger.debug("SessionId: " + session.getId());
			authorized = true;
		}
		else
		{
			if (session == null)
				logger.debug("session is null");
			else
			{
				Object userAttribute = session.getAttribute("user");
				if (userAttribute == null || userAttribute.equals(""))
				{
					logger.debug("session attribute <user> not set");
				}
			}

			// --- Session ist nicht gultig --> Authentifizierung
			String auth = httpRequest.getHeader("Authorization");
			logger.debug("auth: " + (auth != null ? "***" : null));
			if (auth != null && auth.trim().length() > 0)
			{
				// --- Authorization-Header vorhanden
				session = httpRequest.getSession(true);
				// neue Session-ID, damit eine vorher untergeschobene ID nicht angemeldet wird
				httpRequest.changeSessionId();
				auth = auth.trim(); // triml Leerzeichen ab
				// Takes the text after the last space, so "Basic abc" yields "abc". A value
				// without a space is decoded whole.
				String toDecode = auth.substring(auth.lastIndexOf(" ") + 1);
				logger.debug("toDecode: ***");
				// nur am ersten ':' trennen, das Passwort darf selbst ':' enthalten
				String[] userUndPass = new String(Base64.decodeBase64(toDecode.getBytes())).split(":", 2);
				logger.debug("userUndPass.length: " + userUndPass.length);
				for (int i = 0; i < userUndPass.length; i++)
				{
					logger.debug("userUndPass[" + i + "]: " + (i == 0 ? userUndPass[i] : "***"));
				}
				authorized = isAuthorized(userUndPass, httpRequest, session);
				logger.debug("authorized: " + authorized);
			}
		}

		if (authorized)
		{
			// --- Weitermachen
			chain.doFilter(request, response);
		}
		else
		{
			// --- Authentication failure
			logger.debug("Authentication failure");
			// Also invalidates an existing session that had no "user" attribute.
			if (session != null)
				session.invalidate();
			sendUnauthorized(httpResponse);
		}
	}

    /**
     * pruefe, ob login und password gultig sind.
     * 
     * @param loginInfo login mit der Reihenfolge: 0. username; 1. password
     * @param request
     * @param session
     * @return true, wenn eine userID ermittelt wurde
     */
    private boolean isAuthorized (String[] loginInfo, HttpServletRequest request, HttpSession session)
    {
    	// The split yields at most two parts. Without a ':' only the username is set.
    	String[] propNames = {"username", "password"};
        // Authentifizierung
        Properties authProp = new Properties();
        AuthenticationManager authenticationManager = AuthenticationManager.getManager();
        // The manager is initialised lazily with this filter's config; a manager already
        // initialised elsewhere keeps its own config.
        if (!authenticationManager.isInited())
		{
		    authenticationManager.init(config);
		}

    	for (int i = 0; i < loginInfo.length; i++)
		{
			authProp.setProperty(propNames[i], loginInfo[i]);
		}
        Properties userProp = authenticationManager.getLoginData(authProp, request);

        PropUtil.printProperties("userProp", userProp);

        // Relies on the manager removing a blank userID.
        boolean authenticated = userProp.getProperty("userID") != null;

        // ggfs. user in der Session speichern
        if (authenticated && loginInfo.length>0)
        {
	        // Stores the login name as entered, not the determined userID.
	        session.setAttribute("user", loginInfo[0]);
        }
        
        return authenticated;
    }

	public void init (FilterConfig filterConfig) throws ServletException
	{
		// The confDir value is appended directly to the web application root path.
		String confDir = filterConfig.getInitParameter("confDir");
		config = new DefaultAuthenticationManagerConfig(
				filterConfig.getServletContext().getRealPath("/") + confDir);

	}
    public void setConfig (AuthenticationManagerConfig config) {
		this.config = config;
	}
	private void sendUnauthorized (HttpServletResponse response)
	{
		// A committed response can no longer carry the 401 status and challenge header.
		if (!response.isCommitted())
		{
			response.setHeader("WWW-Authenticate", "Basic realm=\"Secure Area\"");
			try
			{
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized");
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

}
