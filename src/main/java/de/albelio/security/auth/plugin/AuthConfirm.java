package de.albelio.security.auth.plugin;

import de.albelio.security.auth.AuthenticationManagerConfig;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Prueft das Passwort und setzt bei einem Fehler fatalError: 1. nur ein Zeichen
 * wurde verwendet, 2. Passwort kürzer als 7 Zeichen, 3. Passwort gleich Username,
 * 4. keine Sonderzeichen verwendet.
 */
public class AuthConfirm implements AuthenticationPlugin {

  private static Logger logger = Logger.getLogger(AuthConfirm.class);

  private String password = null;
  private String username = null;
  
  public boolean init(AuthenticationManagerConfig authConfig, Element confElement) {
    logger.debug("AuthPlugin: " + getClass());
    return true;

  }

  public Properties authTest(Element confElement, Properties authProp,
      HttpServletRequest request, Properties userProp) {
    username = authProp.getProperty("username");
    password = authProp.getProperty("password");
    if (password != null && !password.trim().equals("")) {
      if (allesGleich(password)) {
        logger.error("Das Passwort muss aus mehreren, verschiedenen Zeichen bestehen!");
        userProp.setProperty("fatalError",
            "Das Passwort muss aus mehreren, verschiedenen Zeichen bestehen!");
      } else if (password.length() < 7) {
        logger.error("Das Passwort ist kürzer als 7 Zeichen!");
        userProp.setProperty("fatalError", "Das Passwort ist kürzer als 7 Zeichen!");
      } else if (password.equals(username)) {
        logger.error("Passwort = Username");
        userProp.setProperty("fatalError", "Passwort = Username");
      } else if (countSpecialChars(password) < 1) {
        logger.error("Das Passwort enthält keine Sonderzeichen");
        userProp.setProperty("fatalError", "Das Passwort enthält keine Sonderzeichen");
      } else {
        userProp.setProperty("fatalError", "");
      }
      return userProp;
    }
    return userProp;
  }

  /**
   * Zaehlt die Zeichen der Zeichenfolge, die nicht in der Liste der
   * Nicht-Sonderzeichen enthalten sind.
   * 
   * @param passwort Dieser Parameter beinhaltet die zu untersuchende Zeichenfolge.
   * @return Anzahl der Sonderzeichen
   */
  private int countSpecialChars(String passwort) {
    String nonSpecialChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÜäöüabcdefghijklmnopqrstuvwxyz1234567890";
    int anzahlSonderzeichen = 0;
    char[] charSequence = passwort.toCharArray();
    for (char c : charSequence) {

      if (nonSpecialChars.contains(Character.toString(c)) == false) {

        anzahlSonderzeichen++;
      }
    }
    return anzahlSonderzeichen;
  }

  /**
   * Diese Methode zählt die Anzahl Zeichen in einer Zeichenfolge, die dem ersten
   * Zeichen gleichen, und vergleicht diese mit der Gesamtlänge der Zeichenfolge.
   * 
   * @param passwort Dieser Parameter beinhaltet die zu untersuchende Zeichenfolge.
   * @return true, wenn alle Zeichen in der Zeichenfolge identisch sind
   */
  private boolean allesGleich(String passwort) {
    char[] charSequence = passwort.toCharArray();
    int count = 0;
    for (char c : charSequence) {
      if (c == charSequence[0]) {
        count++;
      }
    }
    if (passwort.length() == count) {
      return true;
    } else {
      return false;
    }
  }
}
