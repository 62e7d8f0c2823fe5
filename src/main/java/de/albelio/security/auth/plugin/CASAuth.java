package de.albelio.security.auth.plugin;

import de.albelio.security.auth.AuthenticationManagerConfig;
import de.albelio.tools.MDFiveHash;
import de.albelio.tools.PropUtil;
import de.albelio.tools.StringUtil;
import de.albelio.tools.XMLUtil;

import edu.yale.its.tp.cas.client.ServiceTicketValidator;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Plugin for CAS Single-Sign-On.
 * Verifies CAS tickets against a CAS validation server and handles
 * CAS logout requests.
 */
public class CASAuth implements AuthenticationPlugin{

  private static Logger logger = Logger.getLogger(CASAuth.class);
  private final Namespace CAS_NS= Namespace.getNamespace("cas","http://www.yale.edu/tp/cas");

  /** Shared instance of manager-config to access TicketAction in processLogoutRequest */
  private static AuthenticationManagerConfig authConfig;

  public boolean init(AuthenticationManagerConfig aAuthConfig,Element confElement){
    logger.debug("AuthPlugin: "+getClass());
    authConfig = aAuthConfig;
    return true;
  }
   
  public Properties authTest(Element confElement,Properties authProp,HttpServletRequest request
      ,Properties userProp){
    if(request==null)
      return userProp;
    if(request.getParameter("logoutRequest")==null) //Hier: login
      return processLoginRequest(confElement,request,userProp);
    else{ //Hier: logout
      processLogoutRequest(request);
      return userProp;
    }
  }

  /**
   * Verarbeitet LoginRequests des Benutzers, d.h. einen Request, bei dem ticket=...
   * im HTTP-Request steht.
   * @param confElement
   * @param request
   * @param userProp
   * @return userProp
   */
  private Properties processLoginRequest(Element confElement,HttpServletRequest request,Properties userProp){
    ServiceTicketValidator sv = new ServiceTicketValidator();
    sv.setCasValidateUrl(confElement.getChildTextTrim("validate-url"));
    sv.setServiceTicket(request.getParameter("ticket"));
    String service =request.getRequestURL().toString()+"?"+request.getQueryString();
    int pos=service.indexOf("&ticket="); //ticket immer als letzter Parameter in der URL
    if(pos<0)
      pos=service.indexOf("?ticket="); //ticket als einziger Parameter
    if(pos<0){
      logger.debug("ticket= fehlt in der URL vom CAS-Authentifzierungsserver");
      return userProp;
    }
    service=service.substring(0,pos);

    logger.debug("Service: "+service);
    service=StringUtil.encodeURL(service);
    sv.setService(service);
    try {
      sv.validate();
    } catch (Exception e) {
      logger.error(e,e);
      return userProp;
    }
    analyseResult(sv,userProp,confElement);

    // Speichere Hashwert des Tickets gesondert ab, damit die ticket-basierten
    // Sessions durch einen ueber CAS reinkommenden Logout-Request beendet werden
    // koennen 
    userProp.put("logout_ticket",MDFiveHash.hash(request.getParameter("ticket"))); 

    return userProp;
  }
  
  /**
   * Verarbeitet LogoutRequests, indem das Ticket aus dem Logout-Request ueber
   * die TicketAction als invalid markiert wird.
   * @param request
   */
  private void processLogoutRequest(HttpServletRequest request) {
    String saml=request.getParameter("logoutRequest");  
    logger.debug("CAS Logout Request: SAML="+saml);
    try{
      Element element=XMLUtil.parseXML(saml);
      String ticket = element.getChildText("SessionIndex");
      if (ticket == null) {
        // Wenn dies nicht funktioniert, dann ist vermutlich eine neuere Version des Protokolls im Einsatz
        ticket = element.getChildText("SessionIndex",Namespace.getNamespace("urn:oasis:names:tc:SAML:2.0:protocol"));
      }
      if(ticket == null)
        logger.error("Cannot read SessionIndex from request");
      TicketAction action = authConfig.getTicketAction();
      if(action!=null) {
        action.invalidateTicket(MDFiveHash.hash(ticket)); 
      }
    }
    catch(Exception e){
      logger.error("Fehler beim Parsen der SAML: "+saml,e);
    }
  }

  /**
   * Prüft das Ergebnis des CAS-Requests.
   * @param sv
   * @param userProp
   * @param confElement
   */
  private void analyseResult(ServiceTicketValidator sv,Properties userProp,Element confElement){
    if(sv.isAuthenticationSuccesful()){
      putPropertiesFromConfiguration(sv,userProp,confElement);
      putPropertiesFromResponse(sv.getResponse(),userProp);
    }
    else{
      logger.info(sv.getErrorMessage());
    }
  }

  /**
   * Tragt die Eigenschaften ein, die bei allen gueltigen CAS-Logins gleich sind.
   * @param sv
   * @param userProp
   * @param confElement
   */
  private void putPropertiesFromConfiguration(ServiceTicketValidator sv,
      Properties userProp,Element confElement) {
    String user=sv.getUser();
    userProp.put("username",user);
    userProp.put("authenticated","y");
     userProp.putAll(PropUtil.xmlToProperties(confElement.getChild("user-prop")));
    logger.debug("Erfolgreich: "+user);
  }

  /**
   * Uebertraegt User-Attributes aus dem CAS-Ergebnis in
   * die userProp-Properties. Es ist ok, wenn die Attributes nicht geliefert werden.
   * @param responseString
   * @param userProp
   */
  void putPropertiesFromResponse(String responseString,Properties userProp){
    try {
      Element response=XMLUtil.parseXML(responseString);
      Element success=response.getChild("authenticationSuccess",CAS_NS);
      if(success==null) return;
      Element attributes=success.getChild("attributes",CAS_NS);
      if(attributes==null) return;
      putPropertiesFromAttributes(attributes,userProp);
    } catch (RuntimeException e) {
      logger.error(e,e);
    }
  }

  /**
   * Traegt die Attribute in die Properties ein; dabei wird jeweils
   * <name> auf <value> abgebildet.
   * Derzeit werden die Attribute bei Konflikten ueberschrieben.
   * @param attributes
   * @param userProp
   */
  private void putPropertiesFromAttributes(Element attributes,Properties userProp) {
    for(Element attribute:XMLUtil.getChildren(attributes))
      userProp.put(attribute.getChildText("name",CAS_NS),attribute.getChildText("value",CAS_NS));
  } 

}
