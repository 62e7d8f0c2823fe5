package de.albelio.security.auth;

import de.albelio.security.auth.plugin.AuthenticationPlugin;
import de.albelio.tools.PropUtil;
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
 * Ermöglicht das eigentliche Ausführen der einzelnen Authentifizierungs-Shritte. Dabei werden auch die
 * HashTable userProp und authPath gehalten.
 * 
 */
@SuppressWarnings("unchecked")
public final class AuthenticationDispatcher
{
    private final Logger logger = Logger.getLogger(AuthenticationDispatcher.class);

    private final Element confElement;

    /**
     * Each entry pairs a step element with the pwtidc its plugin returned. The same list object is
     * stored in userProp under "authPath".
     */
    private final ArrayList<Pair<Element, String>> authPath = new ArrayList<Pair<Element, String>>();
    /**
     * Replaced by an encoded copy before every step, so callers must read it through getUserProp
     * after verify instead of keeping an earlier reference.
     */
    private Properties userProp = new Properties();

    AuthenticationDispatcher(Element confElement)
    {
        this.confElement = confElement;
    }

    /**
     * Die vom Benutzer mit seinen Authentifizierungsdaten durchlaufenen Schrittie.
     */
    public ArrayList<Pair<Element, String>> getAuthPath()
    {
        return authPath;
    }

    /**
     * Gibt die HashTable userProp zurück, die danach über ihre Standard-Propertie-Methoden verwendet werden
     * kann.
     */
    public Properties getUserProp()
    {
        return userProp;
    }

    void setUserProp(Properties userProp)
    {
        this.userProp = userProp;
    }

    /**
     * Runs the children of <auth> in document order. It stops at the first step that reports a
     * fatal error or succeeds with a <break> child.
     */
    Properties verify(Properties authPropOrg, HttpServletRequest request)
    {
        Properties authProp = PropUtil.encodeURL(authPropOrg);

        // The default "*" matches only steps with no role/bereich attribute or with "*" listed. It
        // does not match steps that are limited to named areas.
        String myBereich = authProp.getProperty("bereich", "*");
        // Stored before any step runs, so plugins can see the path through the userProp copy they
        // receive. Entries added later go into this same list.
        userProp.put("authPath", authPath);

        List<Element> params = XMLUtil.getChildren(confElement.getChild("auth"));
        for (Element element : params)
        {
            // Re-encoded before each step, so values merged by the previous plugin are encoded
            // before the next plugin reads them.
            userProp = PropUtil.encodeURL(userProp);

            boolean stop = verifyStep(element, myBereich, authProp, request);
            if (stop)
            {
                break;
            }
        }

        return userProp;
    }

    /**
     * Returns true to end the whole run, on a fatal error or a successful step with <break>.
     * Skipped steps and steps whose plugin returned nothing give false.
     */
    boolean verifyStep(Element step, String myBereich, Properties authProp, HttpServletRequest request)
    {
        if (!isStepExecutable(step, myBereich))
        {
            return false;
        }

        // A step without break/continue while "authenticated" is already set starts a new chain:
        // the marker and the collected path are dropped.
        if (isPreAuthenticationStep(step))
        {
            clearPreAuth();
        }

        // Taken before the plugin runs, so the check below can tell which step first set
        // "authenticated".
        boolean preAuthenticated = (userProp.getProperty("authenticated") != null);

        Properties userPropForStep = processPlugin(step, authProp, request);
        if (userPropForStep != null)
        {
            if (isFatalError(userPropForStep))
            {
                // The error details are kept for the caller, but userID is removed, so the login
                // counts as failed even if an earlier step succeeded.
                userProp.putAll(userPropForStep);
                userProp.remove("userID");
                return true;
            }
            else
            {
                // Bereits existierende Rollen merken
                String roles = userProp.getProperty(AuthenticationManager.ROLES);

                // aktuelle Rollen des Aufrufs
                String newRoles = userPropForStep.getProperty(AuthenticationManager.ROLES);

                // putAll overwrites ROLES with this step's roles. The RoleMapping branch rebuilds
                // it from the saved value; without a mapping, the earlier roles are lost.
                userProp.putAll(userPropForStep);

                if (step.getChild("RoleMapping") != null)
                {
                    userProp.put(AuthenticationManager.ROLES,
                            translateRoles(roles, newRoles, step.getChild("RoleMapping")));
                }

                // wasSuccesful looks at the merged userProp. A userID set by an earlier step
                // therefore also records this step.
                if (wasSuccesful())
                {
                    // calculate pwtidc for this plugin
                    String pwtidc = userPropForStep.getProperty("pwtidc");
                    authPath.add(new Pair<Element, String>(step, pwtidc));
                }

                if (wasSuccesfulAndLastStep(step))
                {
                    return true;
                }
            }
        }

        // A step that only set "authenticated", without a userID, is still recorded, with a null
        // pwtidc.
        if (!preAuthenticated && !wasSuccesful() && (userProp.getProperty("authenticated") != null))
        {
            authPath.add(new Pair<Element, String>(step, null));
        }

        return false;
    }

    /**
     * Keeps the existing roles verbatim and appends each translated new role with a comma. A role
     * is appended only if the translated name is not already contained. Null inputs add nothing.
     */
    public static String translateRoles(String roles, String newRoles, Element roleMapping)
    {
        StringBuffer strBuf = new StringBuffer();

        // 1. Enthaltene Rollen
        if (roles != null)
        {
            strBuf.append(roles);
        }

        // 2. translate new roles
        if (newRoles != null)
        {
            String[] newRolesArray = StringUtil.stringToArray(newRoles);
            for (int i = 0; i < newRolesArray.length; i++)
            {
                // Prüfen ob neue Rolle schon enthalten ist
                String role = translateRole(newRolesArray[i], roleMapping);
                if (StringUtil.containsWord(strBuf.toString(), role) < 0)
                {
                    // Übersetzen und anhängen
                    if (strBuf.length() > 0)
                    {
                        strBuf.append(",");
                    }
                    strBuf.append(role);
                }
            }
        }

        return strBuf.toString();
    }

    /**
     * The last matching mapping child wins, because the loop does not stop. An unmapped role, or a
     * null mapping, returns the role unchanged.
     */
    public static String translateRole(String role, Element roleMapping)
    {
        String translatedRole = role;

        if (roleMapping != null)
        {
            List<Element> childs = XMLUtil.getChildren(roleMapping);
            for (Iterator<Element> iter = childs.iterator(); iter.hasNext();)
            {
                Element element = iter.next();
                String match = element.getName();

                /**
                 * Da als Elementname nur Namen mit Anfang Buchstabe erlaubt sind, wird bie allen Matches, die
                 * mit einem Unterstrich anfangen dieser entfernt. Somit funktioniert das Mapping von Zahlen
                 * (z.B. Matrikelnummer)
                 */
                if (match.startsWith("_"))
                {
                    match = match.substring(1);
                }
                if (match.equals(role))
                {
                    translatedRole = element.getText();
                }
            }
        }

        return translatedRole;
    }

    /**
     * Prüft ob ein AuthenticationStep ausgeführt werden soll.
     * 
     * <br>
     * 
     * folgende Bedingungen <b>müssen gleichzeitig</b> wahr sein, damit der Schritt ausgeführt wird:
     * <ul>
     * <li>das active Attribut wenn vorhanden, steht nicht auf <code>deactivated</code></li>
     * <li>Bereichsangabe im Step matched den uebergebenen Bereich authProp.bereich(->myBereich)</li>
     * <li>Test ueber den test-parameter gegebenfalls erfolgreich</li>
     * </ul>
     * 
     * @param step
     * @param myBereich
     * @return
     */
    boolean isStepExecutable(Element step, String myBereich)
    {
        if (!XMLUtil.isActive(step))
        {
            return false;
        }

        boolean roleMatch = checkRoleParameterMatchesRoleDefinition(myBereich, step);
        if (!roleMatch)
        {
            logger.debug("Auth-Abschnitt ignoriert, weil Vorgabe-Bereich unterschiedlich.");
            return false;
        }

        if (!checkTestCondition(step))
        {
            return false;
        }

        return true;
    }

    /**
     * A missing, empty or whitespace-only userID counts as not successful.
     */
    boolean wasSuccesful()
    {
        String userID = userProp.getProperty("userID", "");
        if (!userID.trim().equals(""))
        {
            // AuthentifizierungsID ermittelt
            return true;
        }
        
        return false;
    }

    boolean wasSuccesfulAndLastStep(Element element)
    {
        if (wasSuccesful())
        {
            // ggfs. direkt returnen
            return element.getChild("break") != null;
        }
        
        return false;
    }

    /**
     * Das Element hat ein role-Attribute oder es hat ein bereich-Attribute. Es muss mindestens einer der
     * unten genannter Bedingungen erfüllt sein um die das Child auszuführen:
     * <ul>
     * <li>Eine Role in der Liste ist gleich dem Bereich.</li>
     * <li>Irgendein Bereich in der Liste ist gleich dem Bereich.</li>
     * <li>Der Platzhalter "*" für Rolls oder Bereich in der Liste (auch wenn keines der Attribute gesetzt ist).</li>
     * </ul>
     * 
     * @param myBereich
     *            ein Bereichs für den etwas ausgeführt wird.
     * @param element
     *            das Element, das geprüft werden soll.
     * @return false, wenn die Bereichs-Bedingung nicht gefüllt wird.
     */
    boolean checkRoleParameterMatchesRoleDefinition(String myBereich, Element element)
    {
        // The role and bereich attributes are combined. If neither is set, "*" is added, so the
        // step runs for every area.
        List<String> bereiche = StringUtil.stringToVector(element.getAttributeValue("role"));
        bereiche.addAll(StringUtil.stringToVector(element.getAttributeValue("bereich")));

        if (bereiche.size() == 0)
        {
            bereiche.add("*");
        }
        return (bereiche.contains(myBereich) || bereiche.contains("*"));
    }

    boolean isPreAuthenticationStep(Element element)
    {
        // Wenn authenticated bereits gesetzt ist,
        // dann ist der Wert kein Break oder Continue, was einem Self Service Element
        // ähnelt
        if (userProp.containsKey("authenticated"))
        {
            return element.getChild("break") == null && element.getChild("continue") == null;
        }
        return false;
    }

    void clearPreAuth()
    {
        userProp.remove("authenticated");
        authPath.clear();
    }

    boolean isFatalError(Properties userPropForStep)
    {
        String fatalError = userPropForStep.getProperty("fatalError");
        return fatalError != null && fatalError.trim().length() != 0;
    }

    boolean checkTestCondition(Element element)
    {
        // The step is skipped unless userProp already has the key named in <test>. A missing or
        // empty <test> imposes no condition.
        String testkey = element.getChildTextTrim("test");
        if (testkey != null && !testkey.equals(""))
        {
            String testval = userProp.getProperty(testkey);
            logger.debug(element.getName() + ": testval=" + testval);
            if (testval == null)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns null when the type is missing, the plugin is unknown, or the plugin throws. The
     * caller then treats the step as having produced nothing.
     */
    public Properties processPlugin(Element element, Properties authProp, HttpServletRequest request)
    {
        Properties userPropForStep = null;
        String type = element.getAttributeValue("type");
        if (type == null)
        {
            logger.error("Im Element " + element.getName() + " fehlt das Attribute type=");
            return null;
        }

        AuthenticationPlugin authPlugin = PluginFactory.create(type);
        if (authPlugin == null)
        {
            logger.error("Unbekanntes Plugin: " + type);
            return null;
        }

        try
        {
            // The plugin works on a clone, so it changes userProp only through the properties it
            // returns. Properties.clone is shallow, so the authPath list is still shared.
            Properties prop = (Properties) userProp.clone();
            userPropForStep = authPlugin.authTest(element, authProp, request, prop);
        }
        catch (Exception e)
        {
            logger.error("Fehler im Plugin " + type, e);
        }

        return userPropForStep;
    }
}
