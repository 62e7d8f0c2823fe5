package de.albelio.security.auth.plugin;

import de.albelio.security.auth.AuthenticationManagerConfig;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Kombination aus X509Auth und einer LDAP-Authentifizierung. Die via X509Auth erhaltene Mail-Adresse
 * wird gegen den via LDAP ermittelten Benutzer geprueft:<br>
 * Der linke Teil der Mail-Adresse muss dabei mit der uid uebereinstimmen. Alternativ
 * ist auch eine gleichlautedende mail oder mailAlternateAddress erlaubt.<br> 
 * Beispiel:<br>
 * Wenn die uid 'mmuster' lautet, so muss die Mail-Adresse 'mmuster@...' lauten.
 */
public class X509LDAPCombineAuth implements AuthenticationPlugin{
  
  /**
   * log4j - Logger
   */
  private static Logger logger = Logger.getLogger(X509LDAPCombineAuth.class);
  
  
  /*
   * (non-Javadoc)
   * 
   * @see de.albelio.security.auth.plugin.AuthenticationPlugin#init(de.albelio.security.auth.AuthenticationManagerConfig, org.jdom.Element)
   */
  public boolean init(AuthenticationManagerConfig authConfig, Element confElement) {
    logger.debug("AuthPlugin: "+getClass());
    return true;
  }


  /*
   * (non-Javadoc)
   * 
   * @see de.albelio.security.auth.plugin.AuthenticationPlugin#authTest(org.jdom.Element, java.util.Properties, javax.servlet.http.HttpServletRequest, java.util.Properties)
   */
  public Properties authTest(Element confElement, Properties authProp, HttpServletRequest request, Properties userProp) {
    logger.debug(" --- Running combineAuth --- ");
    logger.debug("Email: "+userProp.getProperty("userEmail"));
    logger.debug("Uid: "+userProp.getProperty("userID"));
    logger.debug("authenticated: "+userProp.getProperty("authenticated"));
    logger.debug("Rest: "+userProp.toString());
    
    // Expects userEmail from X509Auth, and userID, mail and mailAlternateAddress from an earlier
    // plugin, all in the same userProp.
    String cert_email = userProp.getProperty("userEmail");
    String uid = userProp.getProperty("userID");
    
    boolean ok = false;
    
    /* Der Teil der Zertifikats-Mail vor dem '@' muss der uid entsprechen. */
    if(cert_email!=null && uid!=null) {
      String extract = null;
      // The part before the first '@' is taken; "mmuster@host" gives "mmuster". An address without
      // '@' does not match, and extract stays null.
      Matcher m = Pattern.compile("([^@]+)@.*").matcher(cert_email);
      if(m.matches()){
        extract = m.group(1);
      }
      logger.debug("extract="+extract);
      
      if(extract!=null && uid.trim().equalsIgnoreCase(extract.trim()))
        ok = true;
      
    }
    
    /* Check by LDAP mail-address */
    String ldap_mail = userProp.getProperty("mail");
    // Any one of the three checks is enough. All comparisons ignore case and surrounding
    // whitespace.
    if(cert_email!=null && ldap_mail!=null && ldap_mail.trim().equalsIgnoreCase(cert_email.trim()))
      ok = true;
    
    String ldap_mail2 = userProp.getProperty("mailAlternateAddress");
    if(cert_email!=null && ldap_mail2!=null && ldap_mail2.trim().equalsIgnoreCase(cert_email.trim()))
      ok = true;
    
    // Removing "authenticated" on failure overrides an earlier plugin's success. This plugin
    // therefore has to run after X509Auth and the directory lookup to have any effect.
    if(ok)
      userProp.put("authenticated", "y");
    else
      userProp.remove("authenticated");
    
    logger.debug("Erg combineAuth: "+ok );
    return userProp;
  }

}
