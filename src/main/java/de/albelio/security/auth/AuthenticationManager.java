package de.albelio.security.auth;

import de.albelio.security.auth.passwordevent.PasswordEvent;
import de.albelio.security.auth.plugin.AuthenticationPlugin;
import de.albelio.security.auth.plugin.PasswordChanger;
import de.albelio.tools.PropUtil;
import de.albelio.tools.ReflectionUtil;
import de.albelio.tools.StringUtil;
import de.albelio.tools.XMLUtil;
import de.albelio.utils.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Manager für den kompletten Authentifizierungsprozess.
 * 
 * Auf diesem Manager kann getLoginData aufgerufen werden.
 * 
 * Das Konfigurationselement aus LoginConf.xml wird bei der Initialisierung gelesen und wiederverwendet
 * (im Develop-Modus bei jedem Aufruf neu gelesen).
 */
public final class AuthenticationManager
{
    private final Logger logger = Logger.getLogger(AuthenticationManager.class);

    /**
     * Name des optionalen Elements mit der Klasse des Konfigurations-Preprozessors
     */
    private static final String CONFIGURATION_PREPROCESSOR = "configuration-preprocessor";
    
    /**
     * Name der richtigen Konfiguration
     */
    private static final String LOGIN_CONF_NAME = "LoginConf.xml";
    
    /**
     * Plattform unabhängiger Name für roles spezifischen key im Prop-Objekt.
     */
    public static final String ROLES = "roles";
    private static final String TYPE = "type";

    /**
     * Created lazily in the synchronized getManager; all callers share this one instance and its
     * configuration.
     */
    private static AuthenticationManager manager = null;

    private boolean inited = false;

    /**
     * Konfiguration bzw. Parameter von AuthenticationManager
     */
    private AuthenticationManagerConfig config;

    /**
     * Konfigurationselement für die Authenticaton
     */
    private Element confElement;

    private AuthenticationManager()
    {
    }

    /**
     * Gibt die einmalige Instanz aus dem Manager zurueck.
     * 
     * Der Manager hält die Configuration.
     */
    public synchronized static AuthenticationManager getManager()
    {
        if (manager == null)
        {
            manager = new AuthenticationManager();
        }

        return manager;
    }

    /**
     * Init vom AuthenticationManager. Dabei wird zunächst das Konfigurationselement ausgelesen.
     * 
     * @param config
     *            Konfiguration
     * 
     */
    public void init(AuthenticationManagerConfig config)
    {
        // Only the first call takes effect. Later calls are logged and their config is ignored,
        // even if it differs.
        if (!inited)
        {
            if (config == null)
            {
                throw new IllegalArgumentException("config darf kein null-Wert sein");
            }
            this.config = config;
            
            refreshConfElement();
            inited = true;
        }
        else
        {
            logger.warn("Die Initialisierung darf man nur ein mal aufrufen."
                    + " Es wurde keine Initialisierung durchgeführt.");
        }
    }

    /**
     * The path is plain concatenation, so the config root must end with a separator. Example: root
     * "/conf/" with no file name gives "/conf/LoginConf.xml".
     */
    private void refreshConfElement()
    {
  
        String loginconf = config.getConfigFileName();
        if (loginconf != null && loginconf.length() != 0)
        {
            loginconf = config.getConfigRoot() + loginconf;
        }
        else
        {
            loginconf = config.getConfigRoot() + LOGIN_CONF_NAME;
        }

        confElement = XMLUtil.getElementFromFile(loginconf);
        if (confElement == null)
        {
            // verify meldet die fehlende Konfiguration
            return;
        }

        // Optionalen Preprocessor für die Konfiguration ausführen
        String confPreConf = confElement.getChildText(CONFIGURATION_PREPROCESSOR);
        // The preprocessor class is named in the element text. If it cannot be created, the
        // unprocessed configuration is used.
        if (confPreConf != null)
        {
            ConfigurationPreprocessor confPreprocessor =
                    (ConfigurationPreprocessor) ReflectionUtil.createObject(confPreConf, CONFIGURATION_PREPROCESSOR_INTERFACE);
            
            if (confPreprocessor != null) 
            {
                confPreprocessor.init(config, loginconf);
                confElement = confPreprocessor.preprocessConfiguration();
            }
        }

        // Runs after preprocessing, so plugins are initialised against the final configuration.
        PluginFactory.initPlugins(config, confElement);
    }

    private static final String CONFIGURATION_PREPROCESSOR_INTERFACE = ConfigurationPreprocessor.class.getName();

    /**
     * Expects the Pair<Element,String> list collected at login. Returns message keys; an empty
     * list means success.
     */
    public ArrayList<String> changePassword(Object authPath, Properties authProps, HttpServletRequest request)
    {
        ArrayList<String> res = new ArrayList<String>();

        if (authPath == null)
        {
            logger.error("authPath is null");
            res.add("password_fatal");
            return res;
        }

        if (!(authPath instanceof List<?>))
        {
            logger.error("authPath is not a list");
            res.add("password_fatal");
            return res;
        }

        if (((List<?>) authPath).size() < 1)
        {
            logger.error("authPath is leer");
            res.add("password_fatal");
            return res;
        }

        // Steps whose plugin is not a PasswordChanger are skipped. Every changing step first
        // re-authenticates with the supplied properties.
        for (Iterator<?> iter = ((List<?>) authPath).iterator(); iter.hasNext();)
        {
            Object entry = iter.next();
            if (entry instanceof Pair<?, ?>)
            {
                Element element = (Element) ((Pair<?, ?>) entry).getKey();

                if (element == null)
                {
                    logger.error("element null");
                    res.add("password_fatal");
                }
                else
                {

                    PasswordChanger changer = getPasswordChanger(element);
                    if (changer == null)
                    {
                        continue;
                    }

                    // A fresh clone per step keeps one step's pwtidc and plugin changes out of the
                    // next step.
                    Properties authPropsLocal = (Properties) authProps.clone();
                    Properties userProp = new Properties();
                    userProp = changer.authTest(element, authPropsLocal, request, userProp);

                    if (userProp == null)
                    {
                        res.add("password_wrong");
                        continue;
                    }
                    else
                    {
                        // A result without userID means the given current password was rejected
                        // for this step.
                        if (userProp.getProperty("userID") == null)
                        {
                            res.add("password_wrong");
                            continue;
                        }
                        else if (!changer.isPasswortChangeable(element))
                        {
                            res.add("password_fatal");
                        }
                        else
                        {
                            // The pwtidc recorded for this step during login is handed to the
                            // changer.
                            String pwtidc = (String) ((Pair<?, ?>) entry).getValue();
                            if (pwtidc != null)
                            {
                                authPropsLocal.put("pwtidc", pwtidc);
                            }
                            // The changer's messages are added to the result list, so messages of
                            // earlier steps are kept.
                            res.addAll(changer.changePasswort(element, authPropsLocal));
                        }
                    }
                    // Notifications run only while the result list is empty, which includes steps
                    // that were only re-checked.
                    if (res.isEmpty())
                    {
                        Element changePassword = element.getChild("change-password");
                        List<Element> notifys = XMLUtil.getChildren(changePassword, "notify");

                        for (Iterator<Element> iterator = notifys.iterator(); iterator.hasNext();)
                        {
                            Element notify = iterator.next();
                            PasswordEvent event =
                                    (PasswordEvent) ReflectionUtil.createObject(
                                            notify.getAttributeValue("class"), PasswordEvent.class.getName());
                            // Data from the re-authentication is merged in so event handlers can
                            // use it.
                            authPropsLocal.putAll(userProp);
                            // A handler that cannot be created (null, logged by ReflectionUtil) is skipped.
                            if (event != null)
                            {
                                event.notify(element, notify, authPropsLocal, res);
                            }
                        }
                    }
                }
            }
        }

        return res;
    }

    /**
     * Returns null for unknown plugins and for plugins that cannot change passwords.
     */
    public PasswordChanger getPasswordChanger(Element element)
    {
        String type = element.getAttributeValue(TYPE);

        PasswordChanger passwordChanger = null;
        AuthenticationPlugin authPlugin = PluginFactory.create(type);
        if (authPlugin != null)
        {
            if (authPlugin instanceof PasswordChanger)
            {
                passwordChanger = (PasswordChanger) authPlugin;
            }
        }
        else
        {
            logger.warn("AuthenticationManager: Unbekanntes Auth-Plugin " + type
                    + " wird bei der Passwortänderung ignoriert!");
        }

        return passwordChanger;
    }

    /**
     * Führt den Login mit den gegebenen Informationen durch (verify()) und gibt diese Informationen zurück.
     * 
     * @param authProp
     *            Properties, mit denen der Login durchgeführt wird. Diese Informationen können beispielsweise
     *            Benutzername und Passwort sein.
     * @return Properties, in denen die Ergebnisse enthalten sind.
     * @see #verify(Properties, HttpServletRequest)
     */
    public Properties getLoginData(Properties authProp)
    {
        return getLoginData(authProp, null);
    }

    /**
     * Führt den Login mit den gegebenen Informationen durch (verify()) und gibt diese Informationen zurück.
     * Dabei werden allerdings nur die Properties zurückgegeben, die nicht mit "url:" anfangen.
     * 
     * @param authProp
     *            Properties, mit denen der Login durchgeführt wird. Diese Informationen können beispielsweise
     *            Benutzername und Passwort sein.
     * @param request
     *            Serverrequest
     * @return Properties, in denen die Ergebnisse enthalten sind.
     * @see #verify(Properties, HttpServletRequest)
     */
    public Properties getLoginData(Properties authProp, HttpServletRequest request)
    {
        Properties resProp = verify(authProp, request);

        return PropUtil.filterProperties(resProp, "url:*", true);
    }

    /**
     * Führt den Login mit den gegebenen Informationen durch und gibt die ermittelten Benutzerdaten zurück.
     * 
     * @param authProp
     *            Properties, mit denen der Login durchgeführt wird. Diese Informationen können beispielsweise
     *            Benutzername und Passwort sein.
     * @param request
     *            Serverrequest
     * @return Properties, in denen die Ergebnisse enthalten sind.
     */
    private Properties verify(Properties authProp, HttpServletRequest request)
    {
        // In develop mode the configuration and plugins are re-read on every login.
        if (config.isDevelop())
        {
            refreshConfElement();
        }

        if (confElement == null)
        {
            logger.error("confElement ist null");
            return new Properties();
        }

        // stage "real": main authentication ---------------------------
        AuthenticationDispatcher dispatcher = new AuthenticationDispatcher(confElement);
        Properties userProp = dispatcher.verify(authProp, request);

        // stage computing credentials ---------------------------
        userProp = getFirstRole(userProp);
        // Set again after the dispatcher has finished, so the result always carries the
        // dispatcher's path list.
        userProp.put("authPath", dispatcher.getAuthPath());

        // stage: "identity" semantics of root attributes ------------------
        // wenn authentication nicht erfolgreich war, wird hier gleich rausgesprungen!
        if (!userProp.getProperty("userID", "").trim().equals(""))
        {
            List<Element> params = XMLUtil.getChildren(confElement.getChild("identity"));
            for (Element element : params)
            {
                userProp = PropUtil.encodeURL(userProp);

                if (XMLUtil.isActive(element))
                {
                    // check
                    Element check = element.getChild("check");
                    if (check != null)
                    {
                        // mapping
                        boolean contains = userProp.getProperty(check.getAttributeValue("key", ""), "").equals(check.getAttributeValue("value", ""));
                        if (!contains)
                        {
                            continue;
                        }
                    }
                    // Unlike the auth stage, the plugin gets userProp itself and may modify it
                    // directly.
                    userProp = processPlugin(element, authProp, request, userProp);
                }
            }
        }

        // A blank userID is removed, so callers only need to test for null.
        if (userProp.getProperty("userID", "").trim().equals(""))
        {
            userProp.remove("userID");
        }

        return userProp;
    }

    
    /**
     * Prüft, ob ein "roles" Prop gesetzt ist. Falls ja, wird "bereich" auf die erste Rolle gesetzt.
     * 
     * @param prop Properties, auf denen die Operation ausgeführt werden soll.
     * @return die übergebenen Properties
     */
    public static Properties getFirstRole(Properties prop)
    {
        // Modifies and returns the given object. An existing "bereich" is overwritten by the first
        // role.
        String roles = prop.getProperty(ROLES);
        if (roles != null)
        {
            String[] rolesArray = StringUtil.stringToArray(roles);
            if (rolesArray.length > 0)
            {
                prop.put("bereich", rolesArray[0]);
            }
        }

        return prop;
    }

    /**
     * Führt einen Plugin aus.
     * 
     * @param element
     *            Element, das das Plugin beschreibt.
     * @param authProp
     *            von der Anwendung übergebene Daten
     * @param request
     *            Request Objekt
     * @param userProp
     *            aktuelle Daten des Benutzers
     * @return erweiterte Daten des Benutzers
     */
    public Properties processPlugin(
            Element element, Properties authProp, HttpServletRequest request, Properties userProp)
    {
        String type = element.getAttributeValue(TYPE);
        if (type == null)
        {
            logger.error("Im Element " + element.getName() + " fehlt das Attribute type=");
            return userProp;
        }

        AuthenticationPlugin authPlugin = PluginFactory.create(type);
        if (authPlugin == null)
        {
            logger.error("Unbekanntes Plugin: " + type);
            return userProp;
        }

        try
        {
            // Temporäre Properties an Plugin übergeben
            Properties temp = authPlugin.authTest(element, authProp, request, userProp);

            // Temporäre Properties mit den Properties merge, die bisher gefunden wurden
            if (temp != null)
            {
                // A null result leaves userProp unchanged. Exceptions are logged and the data
                // collected so far is kept.
                userProp.putAll(temp);
            }
        }
        catch (Exception e)
        {
            logger.error("Fehler im Plugin " + type, e);
        }

        return userProp;
    }

    public AuthenticationManagerConfig getAuthConfig()
    {
        return config;
    }

    public boolean isInited()
    {
        return inited;
    }
}
