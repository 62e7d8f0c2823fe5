package de.albelio.net;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Ein zusammenhaengender Bereich von IP-Adressen (IPv4 oder IPv6).
 */
public class IPRange {

    private static Logger logger = Logger.getLogger(IPRange.class);

    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
    private static final Pattern IPV6 = Pattern.compile("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*");

    /** Adresslaenge in Bytes: 4 (IPv4) oder 16 (IPv6) */
    private final int length;
    private final BigInteger first;
    private final BigInteger last;

    private IPRange(int length, BigInteger first, BigInteger last) {
        this.length = length;
        this.first = first;
        this.last = last;
    }

    /**
     * Liest eine Liste von Adressbereichen. Die Eintraege sind durch Kommas oder Leerraum
     * getrennt; jeder ist eine einzelne Adresse (10.0.0.1), ein CIDR-Block (10.0.0.0/8) oder
     * ein Bereich (10.0.0.1-10.0.0.9). Es werden nur IP-Literale akzeptiert (kein DNS);
     * unlesbare Eintraege werden protokolliert und uebersprungen.
     * @param ranges  die Liste als Text, darf null sein
     * @return  die gelesenen Bereiche, nie null
     */
    public static List<IPRange> parseIPRanges(String ranges) {
        List<IPRange> res = new ArrayList<IPRange>();
        if (ranges == null) {
            return res;
        }
        for (String entry : ranges.trim().split("[,\\s]+")) {
            if (entry.length() == 0) {
                continue;
            }
            try {
                res.add(parseIPRange(entry));
            } catch (Exception e) {
                logger.warn("Ungueltiger IP-Bereich \"" + entry + "\" wird ignoriert: " + e.getMessage());
            }
        }
        return res;
    }

    /**
     * Prueft, ob die Adresse in einem der Bereiche liegt.
     * @param address  die Adresse
     * @param ranges  die Bereiche
     * @return  true, wenn ein Bereich gleicher Adressfamilie die Adresse enthaelt
     */
    public static boolean ipAddressInRanges(InetAddress address, List<IPRange> ranges) {
        if (address == null || ranges == null) {
            return false;
        }
        byte[] bytes = address.getAddress();
        BigInteger value = new BigInteger(1, bytes);
        for (IPRange range : ranges) {
            if (range.length == bytes.length
                    && range.first.compareTo(value) <= 0 && value.compareTo(range.last) <= 0) {
                return true;
            }
        }
        return false;
    }

    private static IPRange parseIPRange(String entry) throws UnknownHostException {
        int pos = entry.indexOf('/');
        if (pos > -1) {
            byte[] addr = parseAddress(entry.substring(0, pos));
            int bits = addr.length * 8;
            int prefix = Integer.parseInt(entry.substring(pos + 1));
            if (prefix < 0 || prefix > bits) {
                throw new IllegalArgumentException("Praefixlaenge " + prefix + " ausserhalb 0.." + bits);
            }
            BigInteger first = new BigInteger(1, addr).shiftRight(bits - prefix).shiftLeft(bits - prefix);
            BigInteger last = first.add(BigInteger.ONE.shiftLeft(bits - prefix)).subtract(BigInteger.ONE);
            return new IPRange(addr.length, first, last);
        }
        pos = entry.indexOf('-');
        if (pos > -1) {
            byte[] from = parseAddress(entry.substring(0, pos));
            byte[] to = parseAddress(entry.substring(pos + 1));
            if (from.length != to.length) {
                throw new IllegalArgumentException("unterschiedliche Adressfamilien");
            }
            BigInteger first = new BigInteger(1, from);
            BigInteger last = new BigInteger(1, to);
            if (first.compareTo(last) > 0) {
                throw new IllegalArgumentException("Anfang liegt hinter dem Ende");
            }
            return new IPRange(from.length, first, last);
        }
        byte[] addr = parseAddress(entry);
        BigInteger value = new BigInteger(1, addr);
        return new IPRange(addr.length, value, value);
    }

    /**
     * Wandelt ein IP-Literal in Bytes um. Andere Texte (Rechnernamen) werden abgelehnt,
     * damit InetAddress.getByName keine DNS-Anfrage stellt.
     */
    private static byte[] parseAddress(String text) throws UnknownHostException {
        if (IPV4.matcher(text).matches()) {
            byte[] addr = new byte[4];
            String[] parts = text.split("\\.");
            for (int i = 0; i < 4; i++) {
                int part = Integer.parseInt(parts[i]);
                if (part > 255) {
                    throw new IllegalArgumentException("keine IPv4-Adresse: " + text);
                }
                addr[i] = (byte) part;
            }
            return addr;
        }
        if (IPV6.matcher(text).matches()) {
            // ein Text mit ':' wird von InetAddress nur als IPv6-Literal gelesen, nie per DNS
            return InetAddress.getByName(text).getAddress();
        }
        throw new IllegalArgumentException("keine IP-Adresse: " + text);
    }
}
