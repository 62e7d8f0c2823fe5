package de.albelio.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.mail.URLName;
import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

/**
 * Minimaler IMAP4rev1-Client, der nur prueft, ob eine Anmeldung gelingt.
 */
public class SimpleIMAPClient {

    private static Logger logger = Logger.getLogger(SimpleIMAPClient.class);

    /** Timeout fuer Verbindungsaufbau und Lesen in ms */
    private static final int TIMEOUT = 30000;

    private final Socket socket;
    private final BufferedReader in;
    private final OutputStream out;
    private final String user;
    private final String password;
    private final String charset;
    private int tagCount = 0;

    /**
     * Oeffnet die Verbindung zu host:port aus der URL (Vorgabe 143, bei imaps TLS und 993).
     * @param url  z.B. imap://user:password@host
     * @param charset  Zeichensatz fuer Benutzername und Passwort
     */
    public SimpleIMAPClient(URLName url, String charset) throws IOException {
        boolean ssl = "imaps".equalsIgnoreCase(url.getProtocol());
        int port = url.getPort() > 0 ? url.getPort() : (ssl ? 993 : 143);
        this.user = url.getUsername() == null ? "" : url.getUsername();
        this.password = url.getPassword() == null ? "" : url.getPassword();
        this.charset = charset;
        SocketFactory factory = ssl ? SSLSocketFactory.getDefault() : SocketFactory.getDefault();
        socket = factory.createSocket();
        try {
            socket.connect(new InetSocketAddress(url.getHost(), port), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            out = socket.getOutputStream();
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        logger.debug("Verbunden mit " + url.getHost() + ":" + port + (ssl ? " (TLS)" : ""));
    }

    /**
     * Liest die Begruessung des Servers.
     * @throws IOException  wenn sie nicht mit "* OK" oder "* PREAUTH" beginnt
     */
    public void checkGreeting() throws IOException {
        String line = readLine();
        String upper = line.toUpperCase();
        if (!upper.startsWith("* OK") && !upper.startsWith("* PREAUTH")) {
            throw new IOException("Unerwartete Begruessung des IMAP-Servers: " + line);
        }
    }

    /**
     * Meldet sich mit LOGIN an.
     * @return  true bei OK, false bei NO oder BAD
     */
    public boolean login() throws IOException {
        String tag = nextTag();
        send(tag + " LOGIN " + quote(user) + " " + quote(password), tag + " LOGIN " + quote(user) + " ***");
        while (true) {
            String line = readLine();
            if (line.startsWith(tag + " ")) {
                String status = line.substring(tag.length() + 1).trim().toUpperCase();
                logger.debug("LOGIN " + user + ": " + line);
                if (status.startsWith("OK")) {
                    return true;
                }
                if (status.startsWith("NO") || status.startsWith("BAD")) {
                    return false;
                }
                throw new IOException("Unerwartete Antwort des IMAP-Servers: " + line);
            }
        }
    }

    /**
     * Sendet LOGOUT und schliesst die Verbindung; Fehler werden ignoriert.
     */
    public void close() {
        try {
            send(nextTag() + " LOGOUT", null);
        } catch (IOException e) {
            logger.debug("Fehler bei LOGOUT: " + e);
        }
        try {
            socket.close();
        } catch (IOException e) {
            // ignorieren
        }
    }

    private String nextTag() {
        return "A" + (++tagCount);
    }

    private void send(String command, String logText) throws IOException {
        logger.debug("C: " + (logText != null ? logText : command));
        out.write((command + "\r\n").getBytes(charset));
        out.flush();
    }

    private String readLine() throws IOException {
        String line = in.readLine();
        if (line == null) {
            throw new IOException("Verbindung vom IMAP-Server geschlossen");
        }
        logger.debug("S: " + line);
        return line;
    }

    /** IMAP quoted string, \ und " werden maskiert */
    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
