package de.albelio.tools;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class RequestUtil {

	/**
	 * Wert des Cookies name; defaultValue, wenn der Request fehlt oder kein solches Cookie hat.
	 */
	public static String getCookie(HttpServletRequest request, String name, String defaultValue) {
		if (request == null || request.getCookies() == null) {
			return defaultValue;
		} // Ende if
		for (Cookie cookie : request.getCookies()) {
			if (cookie.getName().equals(name)) {
				return cookie.getValue();
			} // Ende if
		} // Ende for
		return defaultValue;
	} // Ende getCookie(HttpServletRequest request, String name, String defaultValue)

} // Ende public class RequestUtil
