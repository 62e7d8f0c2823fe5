package de.albelio.security.auth.passwordevent;

import java.util.List;
import java.util.Properties;

import org.jdom.Element;

/**
 * Interface of the event called on a password change.
 */
public interface PasswordEvent {

  /**
   * This method is called on a password change.
   * @param pluginElement the xml element of the surrounding plugin
   * @param notifyElement the xml element of the plugin notification handler
   * @param authProps properties describing the user account for which the
   *          password change was executed
   * @param res a list of result messages
   */
  void notify(Element pluginElement, Element notifyElement
      , Properties authProps, List<String> res);

}
