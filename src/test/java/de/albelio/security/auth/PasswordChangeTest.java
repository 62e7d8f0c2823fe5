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
    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();

    /**
     * Step 1 checks the password, changes it by touching a file named after the URL-encoded values and
     * notifies tee, which appends its input to a file; step 2 accepts everyone once step 1 passed and
     * continues its chain.
     */
    static AuthenticationManager manager() throws Exception
    {
        return TestConfig.manager("""
                <LoginConf><global><authentication-plugins>
                <exec>de.albelio.security.auth.plugin.ExecuteAuth</exec></authentication-plugins></global>
                <auth><check type="exec"><command>test [url:password] = geheim</command>
                <user-prop><userID>anna</userID></user-prop>
                <change-password><command>touch %1$s/[url:username]-[url:newpassword]</command>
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

        assertEquals("y", manager.getLoginData(props("password", "geheim")).getProperty("authenticated"));
        assertNull(manager.getLoginData(props("password", "falsch")).getProperty("userID"));
    }

    @Test
    public void changeRunsCommandAndNotify() throws Exception
    {
        AuthenticationManager manager = manager();
        Object authPath = manager.getLoginData(props("password", "geheim")).get("authPath");

        assertEquals(List.of(), manager.changePassword(authPath,
                props("username", "anna", "password", "geheim", "newpassword", "neu 2"), null));
        assertTrue(new File(TMP.getRoot(), "anna-neu+2").exists());
        File notified = new File(TMP.getRoot(), "notified");
        for (int i = 0; i < 100 && notified.length() < 10; i++)
        {
            Thread.sleep(50);
        }
        assertTrue(Files.readString(notified.toPath()).startsWith("anna neu 2"));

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

        assertTrue(manager.changePassword(authPath, props("password", "falsch"), null).contains("password_wrong"));
    }
}
