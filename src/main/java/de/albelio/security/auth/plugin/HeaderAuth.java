/*
 * Takes user properties from configured HTTP request headers and marks the user authenticated when
 * at least one of those headers is present. authTest can first log all headers, then copyHeader
 * stores each header it finds under its alias. Without a request nothing is changed.
 */
package de.albelio.security.auth.plugin;

import de.albelio.security.auth.AuthenticationManagerConfig;
import de.albelio.tools.ParseSQL;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Uebernimmt die konfigurierten HTTP-Header unter ihren Aliasnamen in die
 * Benutzer-Properties.
 */
public class HeaderAuth implements AuthenticationPlugin{

  private static Logger logger=Logger.getLogger(HeaderAuth.class);

  public boolean init(AuthenticationManagerConfig authConfig,Element confElement){
    logger.debug("AuthPlugin: "+getClass());
    return true;
   }

  public Properties authTest(Element confElement,Properties authProp
      ,HttpServletRequest request ,Properties userProp){
    if(request==null) return userProp;
    dumpHeader(confElement,request);
    boolean found=copyHeader(confElement,request,userProp);
    if(found)
      userProp.put("authenticated","y");
    return userProp;
  }

  private void dumpHeader(Element confElement,HttpServletRequest request){
    String debug=confElement.getChildText("debug");
    // Every header name and value is logged only when the debug child is exactly y.
    if(debug!=null && debug.equals("y")){
      Enumeration<?> headers=request.getHeaderNames();
      while(headers.hasMoreElements()){
        String header=(String)headers.nextElement();
        logger.debug(header+": "+request.getHeader(header));
      }
    }
  }

  /**
   * Holt die Eigenschaften vom Header in die Properties.
   * @param confElement enthaelt die Header-Namen mit Aliasen
   * @param request
   * @param userProp
   * @return true, wenn mindestens ein Header gefunden wurde
   */
  private boolean copyHeader(Element confElement,HttpServletRequest request,Properties userProp){
    String headerStr=confElement.getChildText("header");
    // Names and aliases are both parsed by ParseSQL from the same header text and are paired by
    // index, so headerAliases[i] is the key for headerNames[i].
    String headerNames[]=ParseSQL.getDBColNames(headerStr);
    String headerAliases[]=ParseSQL.getDBColNameAliases(headerStr);
    boolean found=false;
    for(int i=0;i<headerNames.length;i++){
      String value = request.getHeader(headerNames[i]);
      // Absent headers are skipped and leave existing userProp entries as they are.
      if(value!=null){
        userProp.put(headerAliases[i],value);
        found=true;
      }
    }
    return found;
  }

}
