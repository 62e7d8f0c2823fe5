package de.albelio.tools;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class StringUtil {

	/**
	 * Zerlegt eine Liste wie "a,b c" an Kommas und Leerraum; leere Teile entfallen.
	 * null ergibt einen neuen leeren Vector, dem der Aufrufer Elemente hinzufuegen darf.
	 */
	public static Vector<String> stringToVector(String str) {
		Vector<String> res = new Vector<String>();
		if (str != null) {
			StringTokenizer st = new StringTokenizer(str, ", \t\r\n");
			while (st.hasMoreTokens()) {
				res.add(st.nextToken());
			} // Ende while
		} // Ende if
		return res;
	} // Ende stringToVector(String str)


	public static String[] stringToArray(String str) {
		return vectorToArray(stringToVector(str));
	} // Ende stringToArray(String str)


	public static String[] vectorToArray(Vector<String> vector) {
		return vector.toArray(new String[vector.size()]);
	} // Ende vectorToArray(Vector<String> vector)


	/**
	 * Position, an der word zuerst als ganzes Wort steht (die Nachbarn sind keine Buchstaben, Ziffern
	 * oder '_'), sonst -1.
	 */
	public static int containsWord(String text, String word) {
		if (text == null || word == null || word.length() == 0) {
			return -1;
		} // Ende if
		for (int ix = text.indexOf(word); ix > -1; ix = text.indexOf(word, ix + 1)) {
			int end = ix + word.length();
			if ((ix == 0 || !isWordChar(text.charAt(ix - 1)))
					&& (end == text.length() || !isWordChar(text.charAt(end)))) {
				return ix;
			} // Ende if
		} // Ende for
		return -1;
	} // Ende containsWord(String text, String word)


	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_';
	} // Ende isWordChar(char c)


	/**
	 * Ersetzt jedes [key] durch den Wert von key in values (Schluessel duerfen ':' enthalten, z. B.
	 * [url:password]). Ein [key], den values nicht enthaelt, bleibt stehen.
	 */
	public static String argsubst(String text, Properties values) {
		if (text == null || values == null) {
			return text;
		} // Ende if
		StringBuilder res = new StringBuilder();
		int pos = 0;
		for (int start = text.indexOf('['); start > -1; start = text.indexOf('[', pos)) {
			int end = text.indexOf(']', start + 1);
			if (end < 0) {
				break;
			} // Ende if
			String value = values.getProperty(text.substring(start + 1, end));
			if (value == null) {
				res.append(text, pos, start + 1);
				pos = start + 1;
			} else {
				res.append(text, pos, start).append(value);
				pos = end + 1;
			} // Ende if
		} // Ende for
		return res.append(text.substring(pos)).toString();
	} // Ende argsubst(String text, Properties values)


	public static String encodeURL(String str) {
		return encodeURL(str, null);
	} // Ende encodeURL(String str)


	public static String encodeURL(String str, String charset) {
		try {
			return URLEncoder.encode(str, charset == null ? "UTF-8" : charset);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		} // Ende try/catch
	} // Ende encodeURL(String str, String charset)


	/**
	 * Entfernt die doppelten Anfuehrungszeichen gequoteter SQL-Bezeichner.
	 */
	public static String unquoteDoubles(String str) {
		return replace(str, "\"", "");
	} // Ende unquoteDoubles(String str)


	/**
	 * Ersetzt jedes Vorkommen von search woertlich durch replacement.
	 */
	public static String replace(String text, String search, String replacement) {
		if (text == null || search == null || search.length() == 0) {
			return text;
		} // Ende if
		return text.replace(search, replacement);
	} // Ende replace(String text, String search, String replacement)


	public static int stringToInt(String str, int defaultValue) {
		try {
			return str == null ? defaultValue : Integer.parseInt(str.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		} // Ende try/catch
	} // Ende stringToInt(String str, int defaultValue)

} // Ende public class StringUtil
