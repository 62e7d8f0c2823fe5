package de.albelio.security.auth.plugin;

import de.albelio.security.auth.AuthenticationManagerConfig;
import de.albelio.tools.HttpClient;
import de.albelio.tools.StringUtil;

import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import net.sf.sojo.interchange.json.JsonParser;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Plugin for Facebook authentication. 
 * Asks facebook for the configured user fields. This is a client implementation. 
 */
public class FacebookAuth implements AuthenticationPlugin{

  private static Logger logger = Logger.getLogger(FacebookAuth.class);

  public boolean init(AuthenticationManagerConfig aAuthConfig,Element confElement){
    logger.debug("AuthPlugin: "+getClass());
    return true;
  }
   
  public Properties authTest(Element confElement,Properties authProp,HttpServletRequest request
      ,Properties userProp){
    if(request==null)
      return userProp;
    String code=request.getParameter("code");
    if(code==null) 
      return userProp;
    String redirectUrl=request.getRequestURL().toString();
    String accessToken=requestAccessToken(confElement,code,redirectUrl);
    userProp.putAll(getUserInformation(confElement,accessToken));
    return userProp;
  }

  /**
   * Ruft zunaechst den Access Token ab, 
   * dann kann man die User-Informationen abfragen.
   * @param confElement
   * @param code
   * @param redirectUrl
   * @return access_token
   */
  private String requestAccessToken(Element confElement, String code, String redirectUrl) {
    StringBuilder url=new StringBuilder();
    url.append("https://graph.facebook.com/oauth/access_token?client_id=");
    url.append(StringUtil.encodeURL(confElement.getChildTextTrim("appid")));    
    url.append("&client_secret=");
    url.append(StringUtil.encodeURL(confElement.getChildTextTrim("appsecret")));    
    url.append("&redirect_uri=");
    url.append(StringUtil.encodeURL(redirectUrl));    
    url.append("&code=");
    url.append(StringUtil.encodeURL(code));
    HttpClient client=new HttpClient(url.toString());
    String res=client.fetchString();
    return res.substring(res.indexOf("=")+1);
  }
  
  /**
   * Ruft die User-Information mit dem @param accessToken ab.
   * @param confElement
   * @param accessToken
   */
  private Map getUserInformation(Element confElement, String accessToken) {
    // request facebook graph for user information
    StringBuilder url=new StringBuilder();
    url.append("https://graph.facebook.com/me?fields=");
    url.append(StringUtil.encodeURL(confElement.getChildTextTrim("fields")));
    url.append("&access_token=");
    url.append(StringUtil.encodeURL(accessToken));
    HttpClient client=new HttpClient(url.toString());
    String res=client.fetchString();
    JsonParser parser=new JsonParser();
    return (Map)parser.parse(res);
  }

}
