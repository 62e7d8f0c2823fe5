/*
 * Copies property values into other properties, as set by the rule elements under rules, and can
 * check and rewrite each value with a regex. authTest builds a read-only view of authProp overlaid
 * with userProp, then applies each rule in document order. Each rule reads from that view and
 * writes into userProp. Because rules read the snapshot and not userProp, a rule never sees a
 * target written by an earlier rule.
 */
package de.albelio.security.auth.plugin;

import de.albelio.security.auth.AuthenticationManagerConfig;
import de.albelio.tools.XMLUtil;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * This plugin allows for copying properties into a new target property,
 * optionally checked and transformed by a regex.
 */
public class CopyPropertyAuth implements AuthenticationPlugin {

  private static Logger logger = Logger.getLogger(CopyPropertyAuth.class);

  /**
   * @return true
   */
  public boolean init(AuthenticationManagerConfig authConfig, Element confElement) {
    logger.debug("AuthPlugin: "+getClass());
    return true;
  }

  public Properties authTest(Element confElement, Properties authProp,
      HttpServletRequest request, Properties userProp) {
    Properties temp = (Properties) authProp.clone();
    temp.putAll(userProp);
    for (Element element: XMLUtil.getChildren(confElement.getChild("rules"))) {
      copy(element,temp,userProp);
    }
    return userProp;
  }

  /**
   * A missing source value or a failed regex match removes the target, so no stale value is left
   * behind. With regex "([a-z]+)-(\\d+)" and replacement "$2", the value "ab-12" matches as a
   * whole and is stored as "12". Without a replacement it is stored unchanged.
   */
  void copy(Element element, Properties source, Properties target) {
    String srcName= element.getAttributeValue("source-property");
    String targetName= element.getAttributeValue("target-property");
    String regex= element.getAttributeValue("regex");
    String replacement= element.getAttributeValue("replacement");
    if(srcName==null || targetName==null) {
      logger.warn("source-property or target-property is null");
      return;
    }
    String value= source.getProperty(srcName);
    if(value==null) {
      logger.debug("source-property "+srcName+" is null, removing target-property "+targetName);
      target.remove(targetName);
      return;
    }
    if(regex!=null) { // Pattern is optional
      if(!value.matches(regex)) {
        logger.debug("source-property "+srcName+" with value \""+value+"\" does not match regex \""
            +regex+"\", removing target-property "+targetName);
        target.remove(targetName);
        return;
      }
      if(replacement!=null) { // replace is optional
        value=value.replaceAll(regex,replacement);
      }
    }
    target.put(targetName,value);
  }

}
