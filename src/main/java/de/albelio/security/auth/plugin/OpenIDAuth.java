/*
 * Authenticates users through an OpenID provider in two steps. authRequest discovers the provider
 * for a user-supplied identifier, keeps the discovery information in the HTTP session under
 * openid-disc and redirects the browser to the provider. When the browser comes back, authTest
 * calls verifyResponse. That call needs both the discovery information and a ConsumerManager
 * stored in the session under session_openIDConsumerManager. On a verified identifier, authTest
 * records it as the username and marks the user authenticated.
 */
package de.albelio.security.auth.plugin;

import de.albelio.security.auth.AuthenticationManagerConfig;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.openid4java.OpenIDException;
import org.openid4java.consumer.ConsumerManager;
import org.openid4java.consumer.VerificationResult;
import org.openid4java.discovery.DiscoveryInformation;
import org.openid4java.discovery.Identifier;
import org.openid4java.message.AuthRequest;
import org.openid4java.message.AuthSuccess;
import org.openid4java.message.ParameterList;
import org.openid4java.message.ax.FetchResponse;

public class OpenIDAuth implements AuthenticationPlugin{
  /** logger */
  private static Logger logger = Logger.getLogger(OpenIDAuth.class);

  public OpenIDAuth() {
  }

  /* (non-Javadoc)
   * @see de.albelio.security.auth.plugin.AuthenticationPlugin#init(de.albelio.security.auth.AuthenticationManagerConfig, org.jdom.Element)
   */
  public boolean init(AuthenticationManagerConfig authConfig, Element confElement) {
    if(logger.isDebugEnabled()){
      logger.debug("AuthPlugin: "+this.getClass());
    }
    return true;
  }

  /* (non-Javadoc)
   * @see de.albelio.security.auth.plugin.AuthenticationPlugin#authTest(org.jdom.Element, 
   *               java.util.Properties, javax.servlet.http.HttpServletRequest, java.util.Properties)
   */
  public Properties authTest(Element confElement, Properties authProp, HttpServletRequest request, Properties userProp) {
    // Only requests that carry a provider response, recognised by openid.claimed_id in authProp,
    // are verified; anything else returns userProp without the authenticated mark.
    if (request != null && authProp.getProperty("openid.claimed_id") != null) {
      Identifier identifier = this.verifyResponse(request);
      if (identifier != null) {
        userProp.put(PropertyKeyConstants.USERNAME, identifier.getIdentifier());
        userProp.put(PropertyKeyConstants.AUTHENTICATED, "y");
      }
      return userProp;
    }
    return userProp;
  } 

  /**
   * Always returns null: on success the response has already been redirected to the provider, and
   * on an OpenIDException the error is only logged; an IOException from sendRedirect propagates to
   * the caller.
   */
  public String authRequest(ConsumerManager manager, String servletURL, String userSuppliedString, HttpServletRequest request, HttpServletResponse response) throws IOException 
  {
    // perform discovery on the user-supplied identifier
    try {

      // Return address handed to the provider: fixed query parameters are appended to the caller's
      // servlet URL, e.g. /login becomes /login?state=user&type=1.
      String returnToUrl = servletURL + "?state=user&type=1";
      
      List<?> discoveries = manager.discover(userSuppliedString);
      DiscoveryInformation discovered = manager.associate(discoveries);

      // verifyResponse reads this attribute back and passes it to ConsumerManager.verify;
      // authRequest stores only the discovery information, not the manager.
      request.getSession().setAttribute("openid-disc", discovered);
            
      // obtain a AuthRequest message to be sent to the OpenID provider
      AuthRequest authReq = manager.authenticate(discovered, returnToUrl);

      String target = authReq.getDestinationUrl(true);
      logger.debug("target: " + target);
      response.sendRedirect(target);
      return null;
    } catch (OpenIDException e) {
      logger.error(e, e);
    }
    
    return null;
  }

  public Identifier verifyResponse(HttpServletRequest request) {
    // extract the parameters from the authentication response
    // (which comes in as a HTTP request from the OpenID provider)
    
    ConsumerManager manager = (ConsumerManager) request.getSession().getAttribute("session_openIDConsumerManager");
    
    // The manager is removed before it is used, so each stored manager serves one verification; a
    // repeated callback in the same session finds none and yields null.
    request.getSession().removeAttribute("session_openIDConsumerManager");
    
    if (manager == null) {
      logger.debug("no openIDConsumerManager in session " + request.getSession().getId());
      return null;
    }
    
    try {
      ParameterList response = new ParameterList(request.getParameterMap());

      // retrieve the previously stored discovery information
      DiscoveryInformation discovered = (DiscoveryInformation)request.getSession().getAttribute("openid-disc");

      StringBuffer receivingURL = request.getRequestURL();
      String queryString = request.getQueryString();
      
      // verify has to see the exact URL the provider returned to, so the query string is appended,
      // but only when present, to avoid a trailing question mark.
      if (queryString != null && queryString.length() > 0)
          receivingURL.append("?").append(request.getQueryString());

      // verify the response; ConsumerManager needs to be the same
      // instance used to place the authentication request
      VerificationResult verification = manager.verify(receivingURL.toString(), response, discovered);

      // examine the verification result and extract the verified identifier
      Identifier verified = verification.getVerifiedId();
      if (verified == null) return null;

      AuthSuccess authSuccess = (AuthSuccess)verification.getAuthResponse();
      // The attribute-exchange email, if sent, is only written to the trace log; it is not copied
      // into userProp.
      if(authSuccess.hasExtension("http://openid.net/srv/ax/1.0")){
        FetchResponse fetchResponse = (FetchResponse)authSuccess.getExtension("http://openid.net/srv/ax/1.0");
        
        List<?> emails = fetchResponse.getAttributeValues("email");
        if (emails != null && !emails.isEmpty()) {
          Object email = emails.get(0);
          logger.trace("emails: " + email);
        }
      }

      return verified; // success
    } catch (OpenIDException e) {
      logger.error(e, e);
    }
    
    return null;
  }
}
