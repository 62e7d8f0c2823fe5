/*
 * Defines the string keys under which authentication plugins read arguments from authProp and
 * store results in userProp, so that plugins and their callers agree on the names.
 */
package de.albelio.security.auth.plugin;

/**
 * Konstanten für Schlüsselwörter, die in Variablen verwendet werden.
 */
public final class PropertyKeyConstants {
	
	public static final String TOKEN 		= "token";
	public static final String BEREICH 		= "bereich";
	
	public static final String PASSWORD 	= "password";
	public static final String USERNAME 	= "username";
	
	public static final String TIMESTAMP	= "timestamp";
	public static final String USTATUS		= "ustatus";
	public static final String NEW			= "new";
	public static final String COOKIE_VALUE	= "cookieValue";
	
	/**
	 * Plugins signal a successful check by putting the value y under this key.
	 */
	public static final String AUTHENTICATED= "authenticated";
	public static final String AUTH_PATH 	= "authPath";
	public static final String USERINFO		= "userinfo";
	
	public static final String USER_ID		= "userID";	
	public static final String FATAL_ERROR	= "fatalError";

	public static final String AUTHTYPE = "authtype";
	public static final String ROLES = "roles";
	/**
	 * LdapAuth stores the distinguished name found by a find step under this key.
	 */
	public static final String DN = "dn";
	public static final String USER_EMAIL = "userEmail";
	public static final String INITIAL_REDIRECT = "INITIAL_REDIRECT";
	public static final String ID = "id";
	public static final String ROLLCHAR = "rollchar";
	public static final String IDENT_I = "ident_I";
	public static final String MTKNR = "mtknr";
	
}
