/*
 * Grants the properties in user-prop when the client address lies in one of the configured IP
 * ranges. authTest first checks the direct remote address against the ranges under ips. If that
 * fails, checkXForwardedFor can accept a request from a trusted proxy when every address in its
 * X-Forwarded-For header is in range. Nothing is added without a request or an ips element, and
 * this plugin does not set authenticated itself.
 */
package de.albelio.security.auth.plugin;

import de.albelio.net.IPRange;
import de.albelio.security.auth.AuthenticationManagerConfig;
import de.albelio.tools.PropUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Authentifizierung anhand der IP-Adresse des Clients.
 */
public class IPBasedAuth implements AuthenticationPlugin{

  private static Logger logger=Logger.getLogger(IPBasedAuth.class);

  public boolean init(AuthenticationManagerConfig authConfig,Element confElement){
    logger.debug("AuthPlugin: "+getClass());
    return true;
  }

  public Properties authTest(Element confElement,Properties authProp,HttpServletRequest request
      ,Properties userProp){
    if(request==null){
      logger.debug("IPBasedAuth uebersprungen, weil request==null");
      return userProp;
    }
    
    Element ips=confElement.getChild("ips");
    if(ips==null){
      logger.error("Erwarte ips-Kindelement im IPBasedAuth-Abschnitt der LoginConf.xml");
      return userProp;
    }
    
    String remoteAddr=request.getRemoteAddr();
    boolean res = checkIP(ips,remoteAddr);
    if(!res){
      // Anfrage ueber einen Proxy: Adressen aus dem X-Forwarded-For-Header pruefen
      String xff=request.getHeader("X-Forwarded-For");
      res = checkXForwardedFor(confElement, xff, ips, remoteAddr);
    }
    if(res){
      userProp.putAll(PropUtil.xmlToProperties(confElement.getChild("user-prop")));
    }
    return userProp;
  }


  /**
   * Prueft die Adressen aus dem X-Forwarded-For-Header, sofern die Anfrage von einem
   * in trust-xff eingetragenen Server kommt. Alle Adressen muessen akzeptiert werden.
   * @param confElement 
   * @param xff 
   * @param ips 
   * @param remoteAddr 
   */
  boolean checkXForwardedFor(Element confElement, String xff, Element ips, String remoteAddr) {
    boolean res = false;
    // A missing or blank trust-xff attribute turns off the header check, so the result stays
    // false.
    String trustedXFFServer = confElement.getAttributeValue("trust-xff","").trim();
    if(!trustedXFFServer.trim().equals("")){
      if(xff!=null && checkIP(trustedXFFServer, remoteAddr)){
        // Addresses in the header are separated by commas or spaces. The first rejected address
        // ends the check with false, and a header with no addresses also gives false.
        StringTokenizer st=new StringTokenizer(xff,", ");
        while(st.hasMoreTokens()){
          String xffIP=st.nextToken();
          res = checkIP(ips,xffIP);
          if(!res){
            logger.debug("IP-Adresse "+xffIP+" aus X-Forwarded-For-Header von "+remoteAddr+" nicht akzeptiert");
            return res;
          }else{
            logger.debug("IP-Adresse "+xffIP+" aus X-Forwarded-For-Header von "+remoteAddr+" akzeptiert");
          }
        }
      }
    }
    return res;
  }
    
  boolean checkIP(String ips,String remoteAddr){
    List<IPRange> ipranges=IPRange.parseIPRanges(ips);
    // An address that cannot be resolved gives false rather than an error.
    try {
      if(!IPRange.ipAddressInRanges(InetAddress.getByName(remoteAddr), ipranges))
        return false;
    } catch (UnknownHostException e) {
      logger.warn(e,e);
      return false;
    }
    return true;
  }

  boolean checkIP(Element ips,String remoteAddr){
    // Each child of ips holds its own range text. The first child whose ranges contain the address
    // gives true, so the children are alternatives.
    Iterator<?> itr=ips.getChildren().iterator();
    while(itr.hasNext()){
      Element ip=(Element)itr.next();
      if(checkIP(ip.getText(), remoteAddr))
        return true;
    }
    return false;
  }
    
}
