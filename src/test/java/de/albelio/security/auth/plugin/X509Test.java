/*
 * Tests X509Auth's email extraction from a client certificate and the X509LDAPCombineAuth check
 * against directory-style user props. Two self-signed certificates are made once with the JDK
 * keytool. Each login() builds a fresh manager in which XMLAuth accepts user "a" and supplies the
 * given props, X509Auth reads the chain from the request, and an optional combine step follows.
 * Email comes from the subject DN unless certEmailLocation selects the alternative names.
 */
package de.albelio.security.auth.plugin;

import static de.albelio.security.auth.TestConfig.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.albelio.security.auth.TestConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class X509Test
{
    private static X509Certificate cert;
    /** Its CN holds an escaped ", EMAILADDRESS=" and its first alternative name is a DNS name. */
    private static X509Certificate trickyCert;

    @BeforeClass
    public static void makeClientCertificates() throws Exception
    {
        // Made once per class, because each call runs keytool in a separate process.
        cert = certificate("EMAILADDRESS=anna@example.org, CN=Anna", "email:a.alt@example.org");
        trickyCert = certificate("CN=Eve\\, EMAILADDRESS=anna@example.org\\, O=x, EMAILADDRESS=eve@example.org",
                "dns:eve.example.org,email:eve@example.org");
    }

    private static X509Certificate certificate(String dname, String san) throws Exception
    {
        // The process id in the name keeps parallel test JVMs from sharing a keystore file.
        // Deleting it first keeps keytool from finding an old alias "c".
        File store = new File(System.getProperty("java.io.tmpdir"), "x509test-" + ProcessHandle.current().pid() + ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "EC", "-alias", "c", "-dname", dname,
                "-ext", "san=" + san, "-keystore", store.getPath(), "-storepass", "changeit",
                "-storetype", "PKCS12").inheritIO().start();
        // A nonzero exit from keytool fails here, before the keystore is read.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store))
        {
            keyStore.load(in, "changeit".toCharArray());
        }
        store.delete();
        return (X509Certificate) keyStore.getCertificate("c");
    }

    /** An XMLAuth step gives userProps (as a directory lookup would), then X509Auth, then optionally the combine step. */
    private static Properties login(String x509Conf, String userProps, String combine, X509Certificate... chain)
            throws Exception
    {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // This is the servlet attribute that holds the client certificate chain, as an array.
        request.setAttribute("javax.servlet.request.X509Certificate", chain);
        // User "a" with password "p" matches the XML account, so only the certificate steps decide
        // the outcome.
        return TestConfig.manager("<LoginConf><global><authentication-plugins>"
                + "<xml>de.albelio.security.auth.plugin.XMLAuth</xml>"
                + "<x509>de.albelio.security.auth.plugin.X509Auth</x509>"
                + "<combine>de.albelio.security.auth.plugin.X509LDAPCombineAuth</combine>"
                + "</authentication-plugins></global><auth><xml type=\"xml\"><accounts><user username=\"a\" password=\"p\"/>"
                + "</accounts><user-prop>" + userProps + "</user-prop></xml><x type=\"x509\">" + x509Conf + "</x>"
                + combine + "</auth></LoginConf>").getLoginData(props("username", "a", "password", "p"), request);
    }

    @Test
    public void emailFromTheSubjectDnOrTheAlternativeName()
            throws Exception
    {
        Properties user = login("", "", "", cert);
        assertEquals("anna@example.org", user.getProperty("userEmail"));
        assertEquals("y", user.getProperty("authenticated"));
        // The leading space in " rfc822" still selects the alternative-name email.
        assertEquals("a.alt@example.org", login("<certEmailLocation> rfc822</certEmailLocation>", "", "", cert)
                .getProperty("userEmail"));
        assertEquals("eve@example.org", login("", "", "", trickyCert).getProperty("userEmail"));
        // The first alternative name is a DNS entry, so it is skipped for the email one.
        assertEquals("eve@example.org", login("<certEmailLocation>rfc822</certEmailLocation>", "", "", trickyCert)
                .getProperty("userEmail"));

        // By default a two-certificate chain is refused outright, and a maxCertDepth of 2 accepts
        // it.
        user = login("", "", "", cert, cert);
        assertNull(user.getProperty("userEmail"));
        assertNull(user.getProperty("authenticated"));
        assertEquals("anna@example.org", login("<maxCertDepth>2</maxCertDepth>", "", "", cert, cert)
                .getProperty("userEmail"));
    }

    @Test
    public void combineAcceptsTheUidAsLocalPartOrTheMail() throws Exception
    {
        String combine = "<c type=\"combine\"/>";
        // The uid "Anna" matches the local part "anna" of the certificate email, with case
        // ignored.
        assertEquals("y", login("", "<userID>Anna</userID>", combine, cert).getProperty("authenticated"));
        assertEquals("y", login("", "<userID>bert</userID><mail>anna@example.org</mail>", combine, cert)
                .getProperty("authenticated"));
        assertEquals("y", login("", "<userID>bert</userID><mailAlternateAddress>anna@example.org</mailAlternateAddress>",
                combine, cert).getProperty("authenticated"));
        // When neither the uid nor a mail property matches, the combine step leaves the login
        // unauthenticated, though XMLAuth and X509Auth succeeded.
        assertNull(login("", "<userID>bert</userID><mail>bert@example.org</mail>", combine, cert)
                .getProperty("authenticated"));
    }
}
