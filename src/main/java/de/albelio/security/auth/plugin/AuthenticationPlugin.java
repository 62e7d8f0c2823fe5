package de.albelio.security.auth.plugin;

import de.albelio.security.auth.AuthenticationManagerConfig;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Element;

/**
 * Interface fuer Erweiterungspunkte (Plugins), ueber diese das Verhalten der
 * Authentifizierung erweitert werden kann.
 */
public interface AuthenticationPlugin {

  /**
   * Diese Methode wird zum Initialisieren des Plugins aufgerufen.
   * @param authConfig Konfiguration des AuthenticationManagers
   * @param confElement Konfigurationselement des Plugins
   * @return true, wenn das Plugin erfolgreich initialisiert wurde
   *          oder false, falls nicht.
   */
  public boolean init(AuthenticationManagerConfig authConfig, Element confElement);

  /**
   * Diese Methode ueberprueft ueber das jeweilige Plugin, ob der User
   * authentifiziert werden konnte.
   * @param confElement Konfigurationselement des Plugins
   * @param authProp Properties, die den User authentifizieren
   * @param request Aktueller HttpServletRequest
   * @param userProp Properties, die der User bisher hat und
   *          die bei einer erfolgreichen Authentifizierung erweitert werden
   * @return Erweiterte Properties
   */
  public Properties authTest(Element confElement, Properties authProp,
      HttpServletRequest request, Properties userProp);

}
