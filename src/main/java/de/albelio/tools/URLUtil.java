/*
 * Splits a URL's user-info part "user:password" at the first colon into user name and password;
 * both methods return null when the URL has no user info.
 */
package de.albelio.tools;

import java.net.URL;

public class URLUtil {

    public static String getUsername(URL url) {
        String userinfo = url.getUserInfo();
        if (userinfo == null) {
            return null;
        }
        int pos = userinfo.indexOf(':');
        if (pos > -1) {
            userinfo = userinfo.substring(0, pos);
        }
        return userinfo;
    }

    public static String getPassword(URL url) {
        String userinfo = url.getUserInfo();
        if (userinfo == null) {
            return null;
        }
        int pos = userinfo.indexOf(':');
        // Without a colon there is no password, so this returns null, while "user:" yields an
        // empty string.
        if (pos < 0) {
            return null;
        }
        return userinfo.substring(pos + 1);
    }
}
