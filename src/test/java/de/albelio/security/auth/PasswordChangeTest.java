/*
 * Tests ExecuteAuth login and changePassword with shell commands that work on files in a temporary
 * folder, so the presence of a file named after the password decides the check. Each test builds
 * the manager through manager(), logs in to get the authPath and hands that path back to
 * changePassword. changePassword returns a list of error keys, empty on success. The second step
 * runs only once authenticated is set and continues the chain, so its change command runs after
 * the first step's.
 */
package de.albelio.security.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static de.albelio.security.auth.TestConfig.props;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PasswordChangeTest
{
    /**
     * One folder serves the whole class, and a password change renames the file in it, which is
     * why manager() recreates the password file each time.
     */
    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();

    /**
     * Step 1 accepts the password whose file pw-PASSWORD exists, changes it by renaming that file after
     * the URL-encoded new password and notifies tee, which appends its input to a file (a notify class
     * that cannot be created is skipped); step 2 accepts
     * everyone once step 1 passed and continues its chain.
     */
    static AuthenticationManager manager() throws Exception
    {
        // createNewFile leaves an existing file alone and restores one that an earlier password
        // change renamed away.
        new File(TMP.getRoot(), "pw-geheim").createNewFile();
        // formatted puts the folder path into each %1$s of the text block.
        return TestConfig.manager("""
                <LoginConf><global><authentication-plugins>
                <exec>de.albelio.security.auth.plugin.ExecuteAuth</exec></authentication-plugins></global>
                <auth><check type="exec"><command>test -e %1$s/pw-[url:password]</command>
                <user-prop><userID>anna</userID></user-prop>
                <change-password><command>mv %1$s/pw-[url:password] %1$s/pw-[url:newpassword]</command>
                <notify class="de.albelio.NoSuchNotify"/>
                <notify class="de.albelio.security.auth.passwordevent.ExternalCommand">
                <command>tee -a %1$s/notified</command><input>[userID] [newpassword]</input></notify>
                </change-password></check>
                <all type="exec"><test>authenticated</test><continue/><command>true</command>
                <user-prop><userID>anna</userID></user-prop><change-password><command>true</command></change-password></all>
                </auth></LoginConf>""".formatted(TMP.getRoot()));
    }

    @Test
    public void executeAuthLogsInOnExitCodeZero() throws Exception
    {
        AuthenticationManager manager = manager();

        // The test expects authenticated set to y once the file check exits with code zero.
        assertEquals("y", manager.getLoginData(props("password", "geheim")).getProperty("authenticated"));
        // test -e fails for a missing file, so no userID comes back.
        assertNull(manager.getLoginData(props("password", "falsch")).getProperty("userID"));
    }

    @Test
    public void changeRunsCommandAndNotify() throws Exception
    {
        AuthenticationManager manager = manager();
        // The authPath from a successful login is the value changePassword needs to know which
        // steps to change.
        Object authPath = manager.getLoginData(props("password", "geheim")).get("authPath");

        // An empty list means no step reported an error. The space in the new password is encoded
        // as a plus sign, so the renamed file is pw-neu+2.
        assertEquals(List.of(), manager.changePassword(authPath,
                props("username", "anna", "password", "geheim", "newpassword", "neu 2"), null));
        assertTrue(new File(TMP.getRoot(), "pw-neu+2").exists());
        File notified = new File(TMP.getRoot(), "notified");
        // The notify command may still be writing. The loop polls every 50 ms, at most 100 times,
        // about 5 seconds, until the file holds the 10 characters expected.
        for (int i = 0; i < 100 && notified.length() < 10; i++)
        {
            Thread.sleep(50);
        }
        // The input template gets the userID and the plain new password, not the URL-encoded form
        // used in the file name.
        assertEquals("anna neu 2", Files.readString(notified.toPath()));

        // null, a String and an empty list are each refused with password_fatal.
        for (Object badPath : Arrays.asList(null, "path", List.of()))
        {
            assertEquals(List.of("password_fatal"), manager.changePassword(badPath, props(), null));
        }
    }

    @Test
    public void rejectedStepIsKeptWhenALaterStepChanges() throws Exception
    {
        AuthenticationManager manager = manager();
        Object authPath = manager.getLoginData(props("password", "geheim")).get("authPath");

        // Step 1 fails because no pw-falsch file exists, while step 2's true command succeeds. The
        // result must still contain password_wrong.
        assertTrue(manager.changePassword(authPath, props("password", "falsch"), null).contains("password_wrong"));
    }
}
