/*
 * Tests the property plugins XMLAuth, RegExAuth, CopyPropertyAuth, AuthConfirm and UnknownAuth,
 * which manager registers before appending the given sections. XMLAuth logs in from an accounts
 * list and sets user-prop values, and the identity section rewrites them with regex and copy
 * steps. An AuthConfirm step placed ahead of XMLAuth checks the password rules. An unknown step is
 * expected to add nothing.
 */
package de.albelio.security.auth.plugin;

import static de.albelio.security.auth.TestConfig.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.albelio.security.auth.AuthenticationManager;
import de.albelio.security.auth.TestConfig;

import java.util.Properties;
import java.util.Set;

import org.junit.Test;

public class PropertyPluginsTest
{
    /**
     * Each test reconfigures the shared manager with these five plugins plus rest.
     */
    static AuthenticationManager manager(String rest) throws Exception
    {
        return TestConfig.manager("<LoginConf><global><authentication-plugins>"
                + "<xml>de.albelio.security.auth.plugin.XMLAuth</xml>"
                + "<regex>de.albelio.security.auth.plugin.RegExAuth</regex>"
                + "<copy>de.albelio.security.auth.plugin.CopyPropertyAuth</copy>"
                + "<confirm>de.albelio.security.auth.plugin.AuthConfirm</confirm>"
                + "<unknown>de.albelio.security.auth.plugin.UnknownAuth</unknown>"
                + "</authentication-plugins></global>" + rest + "</LoginConf>");
    }

    @Test
    public void emptyPasswordNeverLogsIn() throws Exception
    {
        // The account's password is empty, and a blank login password still gives no userID.
        manager("""
                <auth><xml type="xml"><accounts><user username="leer" password=""/></accounts>
                <user-prop><userID>leer</userID></user-prop></xml></auth>""");
        assertNull(AuthenticationManager.getManager().getLoginData(props("username", "leer", "password", " "))
                .getProperty("userID"));
    }

    /** Runs in the identity stage, where the plugins work on the user's properties themselves. */
    private static Properties identity(String mail) throws Exception
    {
        return manager("""
                <auth><xml type="xml"><accounts><user username="anna" password="geheim"/></accounts><user-prop>
                <userID>anna</userID><mail>%s</mail><domain>alt</domain><login>alt</login><weg>alt</weg></user-prop></xml></auth>
                <identity><r type="regex" key="mail" var="kurz" pattern="([^@]+)@(.*)" rule="$2:$1"/>
                <r type="regex" key="nix" var="weg" pattern=".*" rule="x"/>
                <r type="regex" key="mail" var="opt" pattern="([^@+]+)(\\+[^@]*)?@.*" rule="$1$2"/>
                <c type="copy"><rules><r source-property="mail" target-property="domain" regex="[^@]+@(.+)" replacement="$1"/>
                <r source-property="username" target-property="name"/><r source-property="nix" target-property="login"/>
                </rules></c></identity>""".formatted(mail)).getLoginData(props("username", "anna", "password", "geheim"));
    }

    @Test
    public void regexRewritesAndCopiesWithReplacement() throws Exception
    {
        Properties user = identity("anna@example.org");
        assertEquals("example.org:anna", user.getProperty("kurz"));
        assertEquals("anna", user.getProperty("opt"));
        // The regex step keyed on the missing nix removes weg, which was alt.
        assertNull(user.getProperty("weg"));
        assertEquals("example.org", user.getProperty("domain"));
        assertEquals("anna", user.getProperty("name"));
        // login was alt, and copying from the missing nix leaves it unset.
        assertNull(user.getProperty("login"));

        // kaputt has no @, so the kurz pattern does not match and gives an empty value. domain,
        // which was alt, ends up unset.
        user = identity("kaputt");
        assertEquals("", user.getProperty("kurz"));
        assertNull(user.getProperty("domain"));
    }

    @Test
    public void eachPasswordRuleSetsFatalError() throws Exception
    {
        // confirm comes first, so its password checks run before XMLAuth can log in.
        AuthenticationManager manager = manager("""
                <auth><c type="confirm"/><xml type="xml"><accounts><user username="anna" password="ab#defgh"/></accounts>
                <user-prop><userID>anna</userID></user-prop></xml></auth>""");
        // Each case is username, password and a fragment of the expected fatalError. The four
        // cases are all characters equal, 6 characters under the minimum of 7, password equal to
        // username, and no special character.
        String[][] cases = {{"anna", "aaaaaaaa", "verschiedenen"}, {"anna", "ab#def", "7 Zeichen"},
            {"ab#defgh", "ab#defgh", "Username"}, {"anna", "abcdefgh", "Sonderzeichen"}};
        for (String[] c : cases)
        {
            Properties user = manager.getLoginData(props("username", c[0], "password", c[1]));
            // The password labels the failing case.
            assertTrue(c[1], user.getProperty("fatalError").contains(c[2]));
            assertNull(user.getProperty("userID"));
        }
        Properties user = manager.getLoginData(props("username", "anna", "password", "ab#defgh"));
        // A password that passes every rule leaves fatalError as an empty string, and the login
        // succeeds.
        assertEquals("", user.getProperty("fatalError"));
        assertEquals("anna", user.getProperty("userID"));
    }

    @Test
    public void unknownChangesNothing() throws Exception
    {
        Properties user = manager("<auth><u type=\"unknown\"/></auth>").getLoginData(props("username", "anna"));
        // authPath is the only key, so the unknown step adds no property, and even the input's
        // username is not in the result.
        assertEquals(Set.of("authPath"), user.keySet());
    }
}
