/*
 * Tests the helper classes: salted password hashing and algorithm detection, rights strings with
 * bracketed parameters, user and password from a URL, and exit codes from external commands.
 */
package de.albelio.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.albelio.utils.string.parser.RightsParser;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ToolsTest
{
    @Test
    public void everyAlgorithmHashesVerifiesAndIsDiscovered()
    {
        for (String algorithm : new String[] {null, "H", "H2", "H5", "H6", "HS", "HP"})
        {
            String hash = HashCryptUtil.hashPasswordWithSalt(algorithm, "Ge:heim#1");
            assertTrue(algorithm, HashCryptUtil.verify("Ge:heim#1", hash));
            assertFalse(algorithm, HashCryptUtil.verify("Ge:heim#2", hash));
            assertEquals(algorithm == null ? "H6" : algorithm, HashCryptUtil.discoverAlgorithm(hash));
        }
        // A maximum length of 39 leaves room for no algorithm, so the result is null.
        assertNull(HashCryptUtil.hashPasswordWithSalt("H6", "geheim", 39));
        // sha512-crypt needs 106 characters, bcrypt 60
        assertEquals("H", HashCryptUtil.discoverAlgorithm(HashCryptUtil.hashPasswordWithSalt("H6", "geheim", 105)));
        assertEquals("H6", HashCryptUtil.discoverAlgorithm(HashCryptUtil.hashPasswordWithSalt("H6", "geheim", 106)));
        assertEquals("H2", HashCryptUtil.discoverAlgorithm(HashCryptUtil.hashPasswordWithSalt("H2", "geheim", 100)));
        assertEquals("H6", HashCryptUtil.discoverAlgorithm(HashCryptUtil.hashPasswordWithSalt("H6", "geheim", 150)));
    }

    @Test
    public void rightsWithParametersKeepCommasInsideBrackets()
    {
        Map<String, Map<String, String>> expected = new HashMap<>();
        // The comma inside the brackets stays in the value "1,2", and ';' separates the
        // parameters.
        expected.put("RIGHT_A", Map.of("k", "1,2", "m", "x"));
        expected.put("RIGHT_B", null);
        // RIGHT_B, which has no brackets, maps to null, and OTHER does not appear in the result.
        assertEquals(expected, new RightsParser("RIGHT_A[k=1,2;m=x],RIGHT_B,OTHER[a=b]").parse());
    }

    @Test
    public void userAndPasswordFromTheUrl() throws Exception
    {
        // The password is everything after the first colon, so it keeps its own colon.
        URL url = new URL("http://anna:ge:heim@localhost/");
        assertEquals("anna", URLUtil.getUsername(url));
        assertEquals("ge:heim", URLUtil.getPassword(url));
        url = new URL("http://anna@localhost/");
        assertEquals("anna", URLUtil.getUsername(url));
        assertNull(URLUtil.getPassword(url));
        assertNull(URLUtil.getUsername(new URL("http://localhost/")));
    }

    @Test
    public void commandReturnsItsExitCode() throws Exception
    {
        // The exit code comes back while both stdout and stderr are written.
        assertEquals(3, SystemUtil.executeWithOutputLogging("sh", "-c", "echo out; echo err >&2; exit 3"));
        assertEquals(0, SystemUtil.executeWithOutputLogging("true"));
    }
}
