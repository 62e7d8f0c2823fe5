/*
 * Drives AuthenticationManager through configurations written as XML strings and checks which
 * properties getLoginData returns. Each test passes a LoginConf to TestConfig.manager, which
 * writes it and hands back the shared manager. It then logs in with properties built by
 * TestConfig.props. Most steps are CopyPropertyAuth rules built by copy, so whether a step ran
 * shows as whether its target property is set. The nested Replace preprocessor swaps in its own
 * configuration for the file that was written.
 */
package de.albelio.security.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static de.albelio.security.auth.TestConfig.props;

import de.albelio.tools.XMLUtil;
import de.albelio.utils.Pair;

import java.util.List;
import java.util.Properties;

import org.jdom.Element;
import org.junit.Test;

public class LoginRulesTest
{
    /**
     * Every step element below names one of these keys, copy or confirm, in its type attribute,
     * and the manager resolves that key to the class listed here.
     */
    static final String PLUGINS = "<global><authentication-plugins>"
            + "<copy>de.albelio.security.auth.plugin.CopyPropertyAuth</copy>"
            + "<confirm>de.albelio.security.auth.plugin.AuthConfirm</confirm>"
            + "</authentication-plugins></global>";

    /** A CopyPropertyAuth step that copies property from into property to; extra goes before the rules. */
    static String copy(String step, String attrs, String from, String to, String extra)
    {
        // For copy("id", "", "username", "userID", "") this yields an id element of type copy
        // holding one rule from username to userID. With empty attrs a blank stays before the
        // closing bracket. Any extra, such as a test, break, check or RoleMapping element, lands
        // ahead of the rules element.
        return "<" + step + " type=\"copy\" " + attrs + ">" + extra + "<rules><r source-property=\"" + from
                + "\" target-property=\"" + to + "\"/></rules></" + step + ">";
    }

    @Test
    public void stepsRunByActiveAreaTestBreakAndFatalError() throws Exception
    {
        // The steps cover each case checked below. off is deactivated, staff carries role and
        // bereich attributes, and tested names staff in its test. nobreak copies a property the
        // input lacks and has a break, id sets userID, confirm runs AuthConfirm, and last has a
        // break ahead of after.
        AuthenticationManager manager = TestConfig.manager("<LoginConf>" + PLUGINS + "<auth>"
                + copy("off", "active=\"deactivated\"", "username", "off", "")
                + copy("staff", "role=\"admin\" bereich=\"staff\"", "username", "staff", "")
                + copy("tested", "", "username", "tested", "<test>staff</test>")
                + copy("nobreak", "", "missing", "userID", "<break/>")
                + copy("id", "", "username", "userID", "")
                + "<confirm type=\"confirm\"/>"
                + copy("last", "", "username", "last", "<break/>")
                + copy("after", "", "username", "after", "")
                + "</auth></LoginConf>");

        // With only a username, the asserts expect id and last to run but not off, staff, tested
        // or after. nobreak's break does not stop the run, since userID still comes from the later
        // id step, while last's break keeps after from running.
        Properties res = manager.getLoginData(props("username", "anna"));
        assertEquals("anna", res.getProperty("userID"));
        assertEquals("anna", res.getProperty("last"));
        assertNull(res.getProperty("off"));
        assertNull(res.getProperty("staff"));
        assertNull(res.getProperty("tested"));
        assertNull(res.getProperty("after"));

        // Adding bereich staff lets the staff step run, and tested, whose test names staff, then
        // runs too.
        res = manager.getLoginData(props("username", "anna", "bereich", "staff"));
        assertEquals("anna", res.getProperty("staff"));
        assertEquals("anna", res.getProperty("tested"));

        // AuthConfirm rejects the short password: the run ends and the userID is dropped.
        res = manager.getLoginData(props("username", "anna", "password", "kurz"));
        // The 4-character password is below the 7-character limit that AuthConfirm's message
        // states.
        assertEquals("Das Passwort ist kürzer als 7 Zeichen!", res.getProperty("fatalError"));
        // id ran before confirm, yet its userID is absent, and last, placed after confirm, never
        // set its property.
        assertNull(res.getProperty("userID"));
        assertNull(res.getProperty("last"));
    }

    /**
     * Needed for the unchecked cast of authPath to a list of pairs further down.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void resultHasMappedRolesIdentityStepsAndPath() throws Exception
    {
        // Step a copies r1 into roles and maps the value 42 through the _42 element to student.
        // Step b copies r2 into roles and maps staff to employee. In the identity section, i1
        // checks bereich against student and i2 against employee.
        AuthenticationManager manager = TestConfig.manager("<LoginConf>" + PLUGINS + "<auth>"
                + "<a type=\"copy\"><rules><r source-property=\"username\" target-property=\"userID\"/>"
                + "<r source-property=\"r1\" target-property=\"roles\"/></rules><RoleMapping><_42>student</_42></RoleMapping></a>"
                + copy("b", "", "r2", "roles", "<RoleMapping><x>y</x><staff>employee</staff></RoleMapping>")
                + "</auth><identity>"
                + copy("i1", "", "username", "checked", "<check key=\"bereich\" value=\"student\"/>")
                + copy("i2", "", "username", "unchecked", "<check key=\"bereich\" value=\"employee\"/>")
                + "</identity></LoginConf>");

        Properties res = manager.getLoginData(props("username", "anna", "r1", "42", "r2", "staff student"));
        // r1 gives student and r2 gives employee for staff. The expected value lists student only
        // once, joined to employee by a comma.
        assertEquals("student,employee", res.getProperty("roles"));
        // The expected bereich is student, which is why only i1's check passes in the next two
        // asserts.
        assertEquals("student", res.getProperty("bereich"));
        assertEquals("anna", res.getProperty("checked"));
        assertNull(res.getProperty("unchecked"));
        // No key starting with url: may appear in the result.
        assertFalse(res.keySet().stream().anyMatch(k -> k.toString().startsWith("url:")));
        // authPath holds one pair per auth step that ran, keyed by the step's element, in run
        // order: a, then b.
        List<Pair<Element, String>> path = (List<Pair<Element, String>>) res.get("authPath");
        assertEquals(2, path.size());
        assertEquals("b", path.get(1).getKey().getName());

        // A blank username yields no userID and an empty authPath, so no step is recorded.
        res = manager.getLoginData(props("username", " "));
        assertFalse(res.containsKey("userID"));
        assertEquals(0, ((List<?>) res.get("authPath")).size());
    }

    /**
     * The configuration names this class by its class name. init receives the config and the name
     * of the written file, and preprocessConfiguration returns the configuration the manager then
     * uses.
     */
    public static class Replace implements ConfigurationPreprocessor
    {
        /**
         * Static, because the manager makes the instance and the test can only read the file name
         * through the class.
         */
        static String fileName;

        public boolean init(AuthenticationManagerConfig config, String fileName)
        {
            Replace.fileName = fileName;
            return true;
        }

        public Element preprocessConfiguration()
        {
            return XMLUtil.parseXML("<LoginConf>" + PLUGINS + "<auth>" + copy("id", "", "username", "userID", "")
                    + "</auth></LoginConf>");
        }
    }

    @Test
    public void preprocessorReplacesTheConfiguration() throws Exception
    {
        // The written auth section is empty, so a userID can only come from Replace's
        // configuration.
        AuthenticationManager manager = TestConfig.manager("<LoginConf><configuration-preprocessor>"
                + Replace.class.getName() + "</configuration-preprocessor>" + PLUGINS + "<auth/></LoginConf>");

        assertEquals("anna", manager.getLoginData(props("username", "anna")).getProperty("userID"));
        // init is handed the config root followed by LoginConf.xml.
        assertEquals(manager.getAuthConfig().getConfigRoot() + "LoginConf.xml", Replace.fileName);
    }
}
