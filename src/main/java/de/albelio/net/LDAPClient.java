package de.albelio.net;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.log4j.Logger;

/**
 * Einfacher LDAP-Client auf Basis von JNDI. Fehler werden nicht geworfen, sondern ueber
 * {@link #getLastError()} gemeldet.
 */
public class LDAPClient {

    private static Logger logger = Logger.getLogger(LDAPClient.class);

    private static final Pattern LDAP_ERROR = Pattern.compile("\\[LDAP: error code \\d+ - ([^\\]]*)\\]");
    private static final Pattern PLACEHOLDER = Pattern.compile("\\[([^\\[\\]]+)\\]");

    private LdapContext ctx;
    private String lastError;

    /**
     * Verbindet sich mit dem Server und meldet sich an.
     * @param prop  url (ldap://host:port oder ldaps://host:port), username (DN, leer = anonym),
     *              password; IGNORE_ERRORS wird akzeptiert, Fehler werden ohnehin nie geworfen
     */
    public LDAPClient(Properties prop) {
        String url = prop.getProperty("url");
        String username = prop.getProperty("username", "");
        String password = prop.getProperty("password", "");
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        if (url != null) {
            env.put(Context.PROVIDER_URL, url);
        }
        if (username.trim().length() > 0) {
            if (password.length() == 0) {
                // JNDI wuerde sonst anonym binden
                lastError = "Leeres Passwort fuer " + username;
                logger.info("LDAP-Anmeldung an " + url + " abgelehnt: " + lastError);
                return;
            }
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, username);
            env.put(Context.SECURITY_CREDENTIALS, password);
        } else {
            env.put(Context.SECURITY_AUTHENTICATION, "none");
        }
        try {
            ctx = new InitialLdapContext(env, null);
            logger.debug("Verbunden mit " + url + " als " + (username.length() > 0 ? username : "anonymous"));
        } catch (NamingException e) {
            setError("Verbindung zu " + url, e);
        }
    }

    /**
     * @return  die Meldung des letzten fehlgeschlagenen Aufrufs oder null, wenn der letzte
     *          Aufruf erfolgreich war
     */
    public String getLastError() {
        return lastError;
    }

    /**
     * Liest alle Attribute eines Eintrags.
     * @see #getAttributes(String, String)
     */
    public Properties getAttributes(String dn) {
        return getAttributes(dn, null);
    }

    /**
     * Liest Attribute eines Eintrags. Mehrere Werte eines Attributs werden mit ","
     * verbunden.
     * @param dn  der DN des Eintrags
     * @param attributes  die Attributnamen, durch Kommas oder Leerzeichen getrennt; null = alle
     * @return  Attributname-Wert-Paare, nach einem Fehler leer
     */
    public Properties getAttributes(String dn, String attributes) {
        Properties res = new Properties();
        lastError = null;
        try {
            checkConnected();
            String[] ids = splitAttributes(attributes);
            Attributes attrs = ids == null ? ctx.getAttributes(dn) : ctx.getAttributes(dn, ids);
            NamingEnumeration<? extends Attribute> en = attrs.getAll();
            while (en.hasMore()) {
                Attribute attr = en.next();
                StringBuilder value = new StringBuilder();
                for (int i = 0; i < attr.size(); i++) {
                    Object v = attr.get(i);
                    if (i > 0) {
                        value.append(',');
                    }
                    value.append(v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : String.valueOf(v));
                }
                res.setProperty(attr.getID(), value.toString());
            }
        } catch (NamingException e) {
            setError("Lesen von " + dn, e);
            return new Properties();
        }
        return res;
    }

    /**
     * Sucht einen Eintrag. Platzhalter [key] im Filter werden durch die nach RFC 4515
     * maskierten Werte aus values ersetzt; unbekannte Platzhalter bleiben stehen.
     * @param base  der Such-DN
     * @param filter  der Filter, z.B. (uid=[username])
     * @param values  die Werte fuer die Platzhalter
     * @param attributes  die zu liefernden Attribute (Komma- oder Leerzeichen-getrennt), null = alle
     * @param scope  base, one oder sub (Vorgabe)
     * @return  der vollstaendige DN des ersten Treffers oder null
     */
    public String find(String base, String filter, Properties values, String attributes, String scope) {
        lastError = null;
        String f = fillFilter(filter == null ? "(objectClass=*)" : filter, values);
        SearchControls controls = new SearchControls();
        controls.setReturningAttributes(splitAttributes(attributes));
        String s = scope == null ? "sub" : scope.trim().toLowerCase();
        if (s.equals("base")) {
            controls.setSearchScope(SearchControls.OBJECT_SCOPE);
        } else if (s.equals("one")) {
            controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        } else {
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        }
        NamingEnumeration<SearchResult> en = null;
        try {
            checkConnected();
            en = ctx.search(base == null ? "" : base, f, controls);
            if (en.hasMore()) {
                String dn = en.next().getNameInNamespace();
                logger.debug("Gefunden: " + dn);
                return dn;
            }
            lastError = "Kein Eintrag gefunden";
            logger.debug(lastError + ": base=" + base + " filter=" + f);
        } catch (NamingException e) {
            setError("Suche " + f + " in " + base, e);
        } finally {
            if (en != null) {
                try {
                    en.close();
                } catch (NamingException e) {
                    // ignorieren
                }
            }
        }
        return null;
    }

    /**
     * Schliesst die Verbindung.
     */
    public void close() {
        if (ctx != null) {
            try {
                ctx.close();
            } catch (NamingException e) {
                logger.debug("Fehler beim Schliessen: " + e);
            }
            ctx = null;
        }
    }

    /**
     * Liefert aus "[LDAP: error code 49 - Invalid Credentials]" den Text "Invalid Credentials";
     * andere Meldungen werden unveraendert zurueckgegeben.
     */
    public static String extractLDAPErrorMessage(String message) {
        if (message == null) {
            return null;
        }
        Matcher m = LDAP_ERROR.matcher(message);
        return m.find() ? m.group(1).trim() : message;
    }

    private void checkConnected() throws NamingException {
        if (ctx == null) {
            throw new NamingException("Keine Verbindung zum LDAP-Server");
        }
    }

    private void setError(String action, NamingException e) {
        lastError = e.getRootCause() == null ? e.getMessage() : e.getMessage() + " [" + e.getRootCause() + "]";
        logger.info(action + " fehlgeschlagen: " + lastError);
    }

    private static String[] splitAttributes(String attributes) {
        if (attributes == null || attributes.trim().length() == 0) {
            return null;
        }
        return attributes.trim().split("[,\\s]+");
    }

    /** ersetzt [key] durch den maskierten Wert aus values */
    private static String fillFilter(String filter, Properties values) {
        Matcher m = PLACEHOLDER.matcher(filter);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = values == null ? null : values.getProperty(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : escapeFilterValue(value)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String escapeFilterValue(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
