/*
 * Runs LdapAuth against an UnboundID in-memory directory with two people entries. The configured
 * step first connects to find the entry whose uid equals the username. It then connects again,
 * binding as that entry's dn with the given password, and reads cn and mail. Finally it looks up
 * the people entry, whose description also lands in the result. The asserts cover a good login, a
 * wrong password, a blank password and a username containing filter characters.
 */
package de.albelio.security.auth.plugin;

import static de.albelio.security.auth.TestConfig.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.albelio.security.auth.AuthenticationManager;
import de.albelio.security.auth.TestConfig;

import java.net.InetAddress;
import java.util.Properties;

import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

public class LdapAuthTest
{
    @Test
    public void bindsAsTheFoundUserAndReadsItsAttributes() throws Exception
    {
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=org");
        // Port 0 asks for a free port on the loopback address, and getListenPort reads it back.
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(cfg);
        server.add("dn: dc=example,dc=org", "objectClass: domain", "dc: example");
        server.add("dn: ou=people,dc=example,dc=org", "objectClass: organizationalUnit", "ou: people",
                "description: Staff");
        for (String uid : new String[] {"anna", "bert"})
        {
            // Each user's password is pw- followed by the uid, so one user's password is wrong for
            // the other.
            server.add("dn: uid=" + uid + ",ou=people,dc=example,dc=org", "objectClass: inetOrgPerson", "uid: " + uid,
                    "cn: " + uid, "sn: " + uid, "mail: " + uid + "@example.org", "userPassword: pw-" + uid);
        }
        server.startListening();
        // Both connect elements point at this server.
        String url = "<url>ldap://127.0.0.1:" + server.getListenPort() + "</url>";
        try
        {
            // The &amp; is the XML escape for the & of the LDAP AND filter. [username] and
            // [password] are filled from the login properties, and [dn] from the entry the search
            // found.
            AuthenticationManager manager = TestConfig.manager("<LoginConf>"
                    + "<global><authentication-plugins><ldap>" + LdapAuth.class.getName()
                    + "</ldap></authentication-plugins></global>"
                    + "<auth><ldap type=\"ldap\" name=\"dir\"><connect>" + url + "</connect>"
                    + "<find><base>ou=people,dc=example,dc=org</base><filter>(&amp;(objectClass=person)(uid=[username]))</filter></find>"
                    + "<connect>" + url + "<username>[dn]</username><password>[password]</password>"
                    + "<attributes>cn mail</attributes></connect>"
                    + "<lookup>ou=people,dc=example,dc=org</lookup></ldap></auth></LoginConf>");

            Properties ok = manager.getLoginData(props("username", "bert", "password", "pw-bert"), null);
            assertEquals("y", ok.getProperty("authenticated"));
            assertEquals("uid=bert,ou=people,dc=example,dc=org", ok.getProperty("dn"));
            assertEquals("bert@example.org", ok.getProperty("mail"));
            // description comes from the lookup of the people entry, not from the user's own
            // entry.
            assertEquals("Staff", ok.getProperty("description"));

            Properties wrong = manager.getLoginData(props("username", "bert", "password", "pw-anna"), null);
            assertNull(wrong.getProperty("authenticated"));
            // A bind error goes to a property prefixed by the step's name attribute, dir.
            assertEquals("Unable to bind as user 'uid=bert,ou=people,dc=example,dc=org' because the provided"
                    + " password was incorrect.", wrong.getProperty("dir_errormessage"));

            // A blank password fails and leaves dir_errormessage unset.
            Properties empty = manager.getLoginData(props("username", "bert", "password", " "), null);
            assertNull(empty.getProperty("authenticated"));
            assertNull(empty.getProperty("dir_errormessage"));

            // A username made of filter characters must not match any entry, so no dn is set and
            // the login fails.
            Properties wild = manager.getLoginData(props("username", "*)(cn=*", "password", "pw-anna"), null);
            assertNull(wild.getProperty("dn"));
            assertNull(wild.getProperty("authenticated"));
        }
        finally
        {
            server.shutDown(true);
        }
    }
}
