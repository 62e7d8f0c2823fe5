package de.albelio.security.auth.plugin;

import de.albelio.security.auth.AuthenticationManagerConfig;
import de.albelio.tools.PropUtil;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class RegExAuth implements AuthenticationPlugin{

	private final Logger logger = Logger.getLogger(RegExAuth.class);
	
	/* (non-Javadoc)
	 * @see de.albelio.security.auth.plugin.AuthenticationPlugin#init(de.albelio.security.auth.AuthenticationManagerConfig, org.jdom.Element)
	 */
	public boolean init(AuthenticationManagerConfig authConfig, Element confElement) {
    	if(logger.isDebugEnabled()){
    		logger.debug("AuthPlugin: "+this.getClass());
    	}
		return true;
	}

	/* (non-Javadoc)
	 * @see de.albelio.security.auth.plugin.AuthenticationPlugin#authTest(org.jdom.Element, java.util.Properties, javax.servlet.http.HttpServletRequest, java.util.Properties)
	 */
	public Properties authTest(Element confElement, Properties authProp, HttpServletRequest request, Properties userProp) {
		
		String key 		= confElement.getAttributeValue("key");
		String var 		= confElement.getAttributeValue("var");	
		String pattern 	= confElement.getAttributeValue("pattern");
		String rule 	= confElement.getAttributeValue("rule");
		
		if(key==null || var==null || pattern==null || rule==null){
			logger.error("A required attribute (key, var, match, rules) is missing for regex");
			if(var != null){
				userProp.remove(var);
			}
			return userProp;
		}
		
		String value = userProp.getProperty(key);
		
		if(value == null){
			logger.info("Value for key "+key+" is undefined.");
			userProp.remove(var);					//loesche Feld, wenn kein Wert zum Schluessel vorhanden ist
			return userProp;
		}
		
		PropUtil.putIgnoreNull(userProp, var, regexReplace(value, pattern, rule));	//setze gewonnenes Feld
		return userProp;
	}
	
	/**
	 * Eigentliche Ersetzungsroutine
	 * @param value		Zu ersetzender String
	 * @param pattern	RegEx-Muster, nach welchem 'value' durchsucht werden soll
	 * @param rule		Muster, durch welches der in 'value', durch 'pattern' gefundene Match-String ersetzt werden soll
	 * @return			Neuer String
	 */
	String regexReplace(String value, String pattern, String rule){
		
		String res = rule;
		Pattern p = Pattern.compile(pattern);
		Matcher matcher = p.matcher(value);
		
		//passt pattern nicht auf das vollstaendige value, ist das Ergebnis leer
		if(!matcher.matches()){
			return "";
		}
		
		int count = matcher.groupCount();		
		for (int i=1; i<=count; ++i) {
			// eine Gruppe, die nicht am Match beteiligt ist, wird durch "" ersetzt
			res = res.replace("$"+i, matcher.group(i) == null ? "" : matcher.group(i));
		}	
		return res;
	}
}
