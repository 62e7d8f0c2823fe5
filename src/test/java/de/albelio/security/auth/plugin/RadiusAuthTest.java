/*
 * Runs an in-process tinyradius server on loopback and checks that RadiusAuth marks a login
 * authenticated only on an Access-Accept. The server answers any client with secret "s3cret" and
 * any user with password "geheim". The plugin is pointed at the same address, port and secret. The
 * server is stopped in finally so its listener ends even when an assertion fails.
 */
package de.albelio.security.auth.plugin;

import static de.albelio.security.auth.TestConfig.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.albelio.security.auth.AuthenticationManager;
import de.albelio.security.auth.TestConfig;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.tinyradius.util.RadiusServer;

public class RadiusAuthTest
{
    @Test
    public void acceptSetsAuthenticatedRejectAndMissingUsernameDoNot() throws Exception
    {
        // Both overrides ignore their argument, so every client and every user name get the same
        // secret and password.
        RadiusServer server = new RadiusServer()
        {
            public String getSharedSecret(InetSocketAddress client)
            {
                return "s3cret";
            }

            public String getUserPassword(String anyone)
            {
                return "geheim";
            }
        };
        int port;
        // Binding port 0 makes the system pick a free port, which is read and released before the
        // server takes it.
        try (DatagramSocket free = new DatagramSocket(0))
        {
            port = free.getLocalPort();
        }
        server.setListenAddress(InetAddress.getLoopbackAddress());
        server.setAuthPort(port);
        // Starts only the authentication listener, because no accounting port is set up.
        server.start(true, false);
        try
        {
            AuthenticationManager manager = TestConfig.manager("<LoginConf>"
                    + "<global><authentication-plugins><radius>" + RadiusAuth.class.getName()
                    + "</radius></authentication-plugins></global>"
                    + "<auth><radius type=\"radius\"><server>127.0.0.1</server><shared-secret>s3cret</shared-secret>"
                    + "<authentication-port>" + port + "</authentication-port></radius></auth></LoginConf>");

            assertEquals("y", manager.getLoginData(props("username", "anna", "password", "geheim"), null)
                    .getProperty("authenticated"));
            assertNull(manager.getLoginData(props("username", "anna", "password", "falsch"), null)
                    .getProperty("authenticated"));
            // Without a username the login is not authenticated, even with the right password.
            assertNull(manager.getLoginData(props("password", "geheim"), null).getProperty("authenticated"));
        }
        finally
        {
            server.stop();
        }
    }
}
