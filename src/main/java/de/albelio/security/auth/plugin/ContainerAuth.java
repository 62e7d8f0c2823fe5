package de.albelio.security.auth.plugin;

import de.albelio.security.auth.AuthenticationManagerConfig;
import de.albelio.tools.PropUtil;
import de.albelio.tools.ReflectionUtil;

import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Dieses Plugin liest den vom Appserver als eingeloggt gemeldeten Benutzer aus
 * dem Request.
 */
public class ContainerAuth implements AuthenticationPlugin {

  private static Logger logger = Logger.getLogger(ContainerAuth.class);

  public boolean init(AuthenticationManagerConfig authConfig
      , Element confElement) {
    logger.debug("AuthPlugin: " + getClass());
    return true;
  }

  public Properties authTest(Element confElement, Properties authProp,
      HttpServletRequest request, Properties userProp) {
    if (request == null) {
      logger.debug("request==null");
      return userProp;
    }
    String remoteUser = request.getRemoteUser();
    if (remoteUser == null) {
        // Ersatzweise den User aus dem Request-Attribut entnehmen
        remoteUser = (String) request.getAttribute(
            "de.albelio.appserver.model.cs.sys.authentication.remoteUser");
    }
    if (remoteUser != null && remoteUser.trim().length() > 0) {
      userProp.put("authenticated", "y");
      userProp.put("username", remoteUser.trim());
      PropUtil.putIgnoreNull(userProp, "authtype", request.getAuthType());
      processRoleMapping(confElement, userProp, request);
      userProp.putAll(PropUtil.xmlToProperties(confElement.getChild("user-prop")));
    }
    return userProp;
  }

  /**
   * Bildet die Container-Rollen des Benutzers ueber das RoleMapping auf Rollen ab
   * und traegt sie als "roles" ein; die erste Rolle wird als "bereich" eingetragen.
   * @param confElement z.B. loginConf.xml/login_config/auth-plugin/RoleMapping 
   * @param request
   * @param userProp
   */

  public void processRoleMapping(Element confElement, Properties userProp, HttpServletRequest request) {
    if (request == null && !ReflectionUtil.isCalledByJUnit()) {
      logger.debug("request==null");
      return; 
    }
    Properties roles = PropUtil.xmlToProperties(confElement.getChild("RoleMapping"));
    StringBuffer res = new StringBuffer();
    Iterator<Object> itr = roles.keySet().iterator();
    while (itr.hasNext()) {
      String role = (String) itr.next();
      String containerRole = role;

      // Ein fuehrender _ gehoert nicht zum Rollennamen im Container
      if (role.startsWith("_"))
        containerRole = role.substring(1);

      if (request != null && !request.isUserInRole(containerRole))
        continue;
      if (res.length() > 0)
        res.append(",");
      res.append(roles.getProperty(role));
    }
    String rolesStr = res.toString();
    if (rolesStr.length() > 0) {
      userProp.put("roles", rolesStr);

      String bereich = null;
      int pos = rolesStr.indexOf(",");
      if (pos > -1)
        bereich = rolesStr.substring(0, pos);
      else
        bereich = rolesStr;
      PropUtil.putIgnoreNull(userProp, "bereich", bereich);
    }

  }
  
}
