/*
 * Maps plugin names, taken from the element names under global/authentication-plugins, to plugin
 * classes and creates instances on demand. initPlugins instantiates each listed class once and
 * registers it only if its init returns true; that init gets the manager config and the whole
 * configuration. create builds a fresh object on each call from that static registry, so no plugin
 * state carries over between steps or logins.
 */
package de.albelio.security.auth;

import de.albelio.security.auth.plugin.AuthenticationPlugin;
import de.albelio.tools.XMLUtil;

import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Objectcontainer für Plugins, lädt alle Plugins beim Start (gemäß Konfiguration) und übernimmt das Erzeugen
 * von Plugin-Objekten.
 *
 */
public class PluginFactory
{
    private static Logger logger = Logger.getLogger(PluginFactory.class);

    private static Hashtable<String, Class<? extends AuthenticationPlugin>> plugins = new Hashtable<String, Class<? extends AuthenticationPlugin>>();

    static void initPlugins(
        AuthenticationManagerConfig authenticationManagerConfig,
        Element confElement)
    {
        Element global = confElement.getChild("global");
        if (global == null)
        {
            logger.error("Missing element global");
            return;
        }

        Element pluginsElement = global.getChild("authentication-plugins");
        if (pluginsElement == null)
        {
            logger.error("Missing element authentication-plugin");
            return;
        }
        List<Element> children = XMLUtil.getChildren(pluginsElement);
        for (Element plugin : children)
        {
            String key = plugin.getName();
            // Normalising the text lets the class name be padded or wrapped across lines in the
            // XML.
            String className = plugin.getTextNormalize();
            try
            {

                @SuppressWarnings("unchecked")
                Class<? extends AuthenticationPlugin> clazz = (Class<? extends AuthenticationPlugin>) Class.forName(className);
                AuthenticationPlugin authPlugin = clazz.newInstance();

                // This probe instance is then discarded. A false result leaves the name
                // unregistered, so create later returns null for it.
                boolean shouldUse = authPlugin.init(authenticationManagerConfig, confElement);
                if (shouldUse)
                    plugins.put(key, clazz);
            }
            catch (Exception e)
            {
                // Any failure, such as an unknown class, a class that is not a plugin or an
                // exception in init, skips only this entry.
                logger.error(
                    "Fehler beim Instantiieren des AuthentificationPlugins "
                        + className
                        + ": "
                        + e,
                    e);
            }
        }
    }

    static AuthenticationPlugin create(String type)
    {
        Class<? extends AuthenticationPlugin> clazz = plugins.get(type);
        // Callers in the manager and dispatcher log an unknown type and skip that step.
        if (clazz == null) {
            return null;
        }
        try
        {
            // Needs an accessible no-argument constructor; if construction fails, the error is
            // logged and null is returned.
            return clazz.newInstance();
        }
        catch (Exception e)
        {
            logger.error(e, e);
        }
        return null;
    }
}
