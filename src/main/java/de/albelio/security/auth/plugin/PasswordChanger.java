package de.albelio.security.auth.plugin;

import java.util.ArrayList;
import java.util.Properties;

import org.jdom.Element;

/**
 * Interface für Authentifizierungs-Plugins, die eine Passwort-Änderung unterstützen.
 */
public interface PasswordChanger extends AuthenticationPlugin{

    public abstract boolean isPasswortChangeable(Element confElement);
    
    /**
     * Ändert das Passwort.
     * 
     * @param authProp  die bisher geladenen Eigenschaften ("Argumente")
     * @return  eine Liste von Texten zum Ergebnis der Änderung
     */
    public abstract ArrayList<String> changePasswort(Element confElement,Properties authProp);
    
}
