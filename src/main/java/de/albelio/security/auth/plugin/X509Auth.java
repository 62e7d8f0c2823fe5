package de.albelio.security.auth.plugin;

import de.albelio.security.auth.AuthenticationManagerConfig;

import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * X.509-Client-Zertifikat-Authentifizierung.
 */
public class X509Auth implements AuthenticationPlugin {

	/**
	 * Log4J-Logger
	 */
	private static Logger logger = Logger.getLogger(X509Auth.class);
	
	/* (non-Javadoc)
	 * @see de.albelio.security.auth.plugin.AuthenticationPlugin#init(de.albelio.security.auth.AuthenticationManagerConfig, org.jdom.Element)
	 */
	public boolean init(AuthenticationManagerConfig authConfig, Element confElement) {
		logger.debug("AuthPlugin: " + getClass());
		return true;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see de.albelio.security.auth.plugin.AuthenticationPlugin#authTest(org.jdom.Element,
	 *      java.util.Properties, javax.servlet.http.HttpServletRequest,
	 *      java.util.Properties)
	 */
	public Properties authTest(Element confElement, Properties authProp,
			HttpServletRequest request, Properties userProp) {

		if (request == null)
			return userProp;
		
		Element maxCertDepthElem = confElement.getChild("maxCertDepth");
		// Default of 1 accepts only a single certificate; a non-numeric maxCertDepth is logged and
		// the default of 1 is kept.
		int maxCertDepth = 1;
		try {
			if (maxCertDepthElem != null)
				maxCertDepth = Integer.parseInt(maxCertDepthElem.getText());
		} catch (Exception ex) {
			logger.error("Ungueltiger Wert fuer maxCertDepth: "
					+ confElement.getChildText("maxCertDepth"));
		}

		boolean authSuccess = false;

		// Allgemeine Informationen ueber HttpServletRequest ausgeben...
		if (logger.isDebugEnabled()) {
			// These dumps run only when debug logging is enabled.
			printRequestProperties(request);
		}

		// Den Zugriff auf die Zertifikate nochmal in der pre-2.1-Variante
		// probieren zur Analyse.
		Object[] oldCerts = (Object[]) request
				.getAttribute("javax.net.ssl.peer_certificates");
		// The servlet 2.1 attribute is read only for logging and has no effect on the result.
		if (oldCerts != null) {
			int nofOldCerts = oldCerts.length;
			logger.debug("Anzahl Zertifikats-Objekte von Servlet-Spezifikation 2.1: "
							+ nofOldCerts);
			for (int i = 0; i < nofOldCerts; i++)
				logger.debug("Zertifikat #" + i + " hat Java-Klasse "
								+ oldCerts[i].getClass());
		}

		// Nun die Zertifikats-Objekte holen...
		Object[] objs = (Object[]) request
				.getAttribute("javax.servlet.request.X509Certificate");

		// No certificate attribute means no client certificate was presented; return without
		// authenticating.
		if (objs == null)
			return userProp;

		int nofObjs = objs.length;
		logger.debug("Anzahl Zertifikats-Objekte = " + nofObjs);

		if (nofObjs <= 0) {
			logger.info("Keine Zertifikate...");

			return userProp;
		}

		// Longer chains are refused outright. With the default of 1, a client certificate plus one
		// CA certificate (2 objects) fails.
		if (nofObjs > maxCertDepth) {
			// Zu lange Zertifikatskette: Login wird abgebrochen
			logger
					.error("Webserver hat "
							+ nofObjs
							+ " Zertifikate übermittelt! Bitte 'maxCertDepth' konfigurieren! Login wird abgebrochen...");

			return userProp;
		}

		// Wir nehmen das erste Zertifikats-Objekt (entspricht Index 0)...
		Object obj = objs[0];

		// Only objs[0] is used; under the servlet spec the client's own certificate comes first. A
		// null entry ends the attempt.
		if (obj == null) {
			logger.error("Erhaltenes Zertifikats-Objekt ist null.");

			return userProp;
		}

		logger.debug("Zertifikat hat Java-Klasse " + obj.getClass().getName());

		logger.debug("obj instanceof java.security.cert.Certificate = "
				+ (obj instanceof Certificate));
		logger
				.debug("obj instanceof java.security.cert.X509Certificate = "
						+ (obj instanceof X509Certificate));
		logger
				.debug("obj instanceof javax.security.cert.Certificate = "
						+ (obj instanceof javax.security.cert.Certificate));
		logger
				.debug("obj instanceof javax.security.cert.X509Certificate = "
						+ (obj instanceof javax.security.cert.X509Certificate));
		
		// OK, welche(s) Feld(er) des Zertifkats soll(en) fuer Email genommen werden?
		Element certEmailLocationsElem = confElement.getChild("certEmailLocation");
		String certEmailLocations = (certEmailLocationsElem != null) ? certEmailLocationsElem.getText() : null;
		logger.debug("certEmailLocations = " + certEmailLocations);
		// The whole setting is uppercased, so location names match regardless of case. For
		// example, " rfc822, subjectdn" gives the tokens "RFC822" and "SUBJECTDN" after the
		// per-token trim.
		certEmailLocations = (certEmailLocations != null) ? certEmailLocations.trim().toUpperCase() : ""; 
		
		if (certEmailLocations.length() == 0) {
			logger.info("certEmailLocation in LoginConf.xml nicht konfiguriert." +
					" Nehme subjectDN, rfc822 als default.");
			// Default order: subjectDN first, and rfc822 only when subjectDN yields nothing.
			certEmailLocations = "SUBJECTDN, RFC822";
		}
		
		String emailAddress = null;
		
		// Sind mehrere Feldnamen konfiguriert (mit ',' getrennt), so werden diese der Reihe nach
		// versucht bis entweder keine weiteren mehr bleiben oder eine Mailadresse gefunden wurde.
		StringTokenizer certEmailLocationsTokenizer = new StringTokenizer(certEmailLocations, ",");
		// The loop stops at the first non-null result. An empty string also stops it, but it fails
		// the length check below.
		while (emailAddress == null && certEmailLocationsTokenizer.hasMoreTokens()) {
			String certEmailLocation = certEmailLocationsTokenizer.nextToken().trim().toUpperCase();

			// Je nach tatsaechlicher Klasse verschiedene Ausspaehvorgaenge starten...
			if (obj instanceof java.security.cert.Certificate) {
				Certificate cert = (Certificate) obj;
				emailAddress = analyseJavaCert(certEmailLocation, cert);
			} else if (obj instanceof javax.security.cert.Certificate) {
				javax.security.cert.Certificate cert = (javax.security.cert.Certificate) obj;
				emailAddress = analyseJavaxCert(certEmailLocation, cert);
			} else {
				logger.error("Nicht unterstützte Zertifikats-Klasse !");
			}
		}
		
		logger.info("Gefundene email:" + emailAddress);
	
		// Success needs a non-empty address. It is stored as "userEmail", which
		// X509LDAPCombineAuth compares against the directory entry.
		if (emailAddress != null && emailAddress.length() > 0) {
			userProp.setProperty("userEmail", emailAddress);
			authSuccess = true;
		}
		
		logger.warn("Ergebnis x509: " + authSuccess);

		// Ziel erreicht?
		if (authSuccess)
			userProp.setProperty("authenticated", "y");

		return userProp;
	}

	/**
	 * Analysiert das uebergebene Java-Zertifkat nach der angegebenen Email-Adresse.
	 * @param certEmailLocation
	 * @param cert
	 * @return gefundene Email-Adresse oder null
	 */
	private String analyseJavaCert(String certEmailLocation, Certificate cert) {
		String emailAddress = null;
		
		// Allgemeine Informationen ueber Java-Zertifikat ausgeben (fuer debugging)...
		if (logger.isDebugEnabled()) {
			printCertificateProperties(cert);
		}

		// Ist das Zertifkat nach X.509 kodiert ?
		if (cert instanceof X509Certificate) {
			X509Certificate x509Cert = (X509Certificate) cert;
			
			if (logger.isDebugEnabled()) {
				printX509CertificateProperties(x509Cert);
			}

			// The token must match exactly after uppercasing and trimming; any other spelling goes
			// to the warning branch.
			if (certEmailLocation.equals("RFC822")) {

				// Die rfc822-Adresse aus den subjectAlternativeNames nehmen ...
				emailAddress = extractRFC822EmailAddress(x509Cert);
			} else if (certEmailLocation.equals("SUBJECTDN")) {
				// Mailadresse aus dem subjectDN holen...
				Principal subjectDN = x509Cert.getSubjectDN();
				emailAddress = extractEmailAddress(subjectDN);
			} else {
				logger.warn("Nicht unterstützter Wert für Parameter certEmailLocation: "
						+ certEmailLocation + " Wird ignoriert...");
			}
		} else {
			logger.error("Kein X509Certificate.");
		}
		
		return emailAddress;
	}

	/**
	 * Analysiert das uebergebene javax-Zertifkat nach der angegebenen Email-Adresse.
	 * Das javax-Paket hat leider noch nicht alle Optionen des java.security.X509Certificate.
	 * @param certEmailLocation 
	 * @param javaxCert
	 * @return gefundene Email-Adresse oder null
	 */
	private String analyseJavaxCert(String certEmailLocation, javax.security.cert.Certificate javaxCert) {
		String emailAddress = null;
		
		// Handelt es sich um ein X509Certificate ???
		if (javaxCert instanceof javax.security.cert.X509Certificate) {
			javax.security.cert.X509Certificate javaxX509Cert = (javax.security.cert.X509Certificate) javaxCert;
			
			if (certEmailLocation.equals("RFC822")) {
				// The javax X509Certificate offers no subjectAlternativeNames, so RFC822 yields
				// null here and the next location is tried.
				logger.warn("rfc822Name wird von javax-Implementierungen nicht unterstützt! Wird ignoriert...");
			} else if (certEmailLocation.equals("SUBJECTDN")) {
				// Mailadresse aus dem subjectDN holen...
				Principal subjectDN = javaxX509Cert.getSubjectDN();
				emailAddress = extractEmailAddress(subjectDN);
			} else {
				logger.warn("Nicht unterstützter Wert für Parameter certEmailLocation: "
								+ certEmailLocation
								+ " Wird ignoriert...");
			}
			
		} else {
			logger.error("Kein X509Certificate.");
		}

		return emailAddress;
	}

	/**
	 * Liefert die RFC822-Email-Adresse aus dem uebergebenen Zertifkat - der Standard-Weg.
	 * @param x509Cert
	 * @return Email-Adresse oder null (wenn rfc822Name nicht vorhanden)
	 */
	private String extractRFC822EmailAddress(X509Certificate x509Cert) {
		
		String rfc822Name = null;
		
		try {
			// getSubjectAlternativeNames returns null when the extension is absent; the resulting
			// NullPointerException is caught below and leads to null.
			Collection<List<?>> subjectAlternativeNames = x509Cert.getSubjectAlternativeNames();
		
			// Each entry is a list of [Integer type tag, value]. The value of the first entry with
			// tag 1 (rfc822Name) is taken.
			for (List<?> subjectAlternativeNameList : subjectAlternativeNames) {
				if (Integer.valueOf(1).equals(subjectAlternativeNameList.get(0))) {
					rfc822Name = (String) subjectAlternativeNameList.get(1);
					break;
				}
			}
			
		} catch (Exception e) {
			// Any failure while reading the alternative names is logged, and null is returned.
			logger.error("Ausnahme aufgetreten: " + e.toString());
		}
	
		if (rfc822Name != null) {
			logger.debug("rfc822Name = " + rfc822Name);
		} else {
			logger.warn("rfc822Name nicht vorhanden.");
		}
		
		return rfc822Name;
	}
	
	/**
	 * Versucht eine Email-Adresse im uebergebenem Subjekt zu erhalten.
	 * Das Subjekt wird dazu als String geparst.
	 * @param subjectDN
	 * @return Email-Adresse oder null, wenn das Subjekt sie nicht enthaelt
	 */
	private String extractEmailAddress(Principal subjectDN) {
		
		// Gib mir das DN in erster Ordnung(name) und zweiter (toString) Stufe...
	    String userDNName = subjectDN.getName();
	    String userDNStr = subjectDN.toString();
	
	    logger.debug("userDNName = " + userDNName + ", userDNStr = " + userDNStr);
	    
		// The long key is tried first, then the short key "E". Matching is done on the toString
		// form of the DN.
		String value = extractValueFromDNString(userDNStr, "EMAILADDRESS");
		
		// Sollte es nicht vorhanden sein, die Kurzform E probieren...
		if (value == null)
			value = extractValueFromDNString(userDNStr, "E");

	    logger.debug("email: " + value);
	
	    if (value == null){
	      logger.error("subjectDN enthält keine Email-Adresse.");
	    }
	    
		return value;
	}
	
	/**
	 * Retrieves the value from an x500 dn-string
	 * 
	 * @param dn
	 *            X500 dn in string format
	 * @param key
	 *            Key to extract
	 * @return Extracted value or null
	 */
	public static String extractValueFromDNString(String dn, String key) {
		String keyUpper = key.toUpperCase();

		// Splits on a comma followed by any number of spaces, but not on one escaped by a backslash
		// or inside a quoted value. For example, "CN=A, E=b" gives "CN=A" and "E=b", and key "e"
		// returns "b"; "CN=\"A, E=c\", E=b" gives "CN=\"A, E=c\"" and "E=b".
		String[] tokens = dn.split("(?<!\\\\),(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$) *");

		for (String token : tokens) {
			// The match is case-insensitive and includes the "=". This keeps key "E" from matching
			// an "EMAILADDRESS=" token, and a space before "=" prevents a match. The first
			// matching token wins.
			if (!token.toUpperCase().startsWith(keyUpper + "="))
				continue;
			// Everything after the first '=' is returned untrimmed.
			return token.substring(token.indexOf("=") + 1);
		}

		return null;
	}


	/**
	 * Dump alle im HttpServletRequest verfuegbaren Informationen ins logfile.
	 * @param request
	 */
	private void printRequestProperties(HttpServletRequest request){
		logger.debug("Request headers ------------------------------");
		String name;
		
		Enumeration<?> names = request.getHeaderNames();
		while (names.hasMoreElements()) {
			name = (String) names.nextElement();
			logger.debug(name + " = " + request.getHeader(name));
		}

		// Request attributes

		logger.debug("Request attributes ------------------------------");

		Enumeration<?> attrs = request.getAttributeNames();
		while (attrs.hasMoreElements()) {
			name = (String) attrs.nextElement();
			logger.debug(name + " = " + request.getAttribute(name));
		}

		// Request parameters

		logger.debug("Request parameters ------------------------------");
		Enumeration<?> pars = request.getParameterNames();
		while (pars.hasMoreElements()) {
			name = (String) pars.nextElement();
			logger.debug(name + " = " + request.getParameter(name));
		}
		
		// Some special attributes...

		logger.debug("Some special attributes ------------------------------");

		Object cipher_suite = request.getAttribute("javax.servlet.request.cipher_suite");
		if (cipher_suite != null) {
			logger.debug("cipher_suite: Java-Klasse = " + cipher_suite.getClass()
					+ ", Wert = " + cipher_suite);
		}

		Object key_size = request.getAttribute("javax.servlet.request.key_size");
		if (key_size != null) {
			logger.debug("key_size: Java-Klasse = " + key_size.getClass()
					+ ", Wert = " + key_size);
		}

		Object ssl_session = request.getAttribute("javax.servlet.request.ssl_session");
		if (ssl_session != null) {
			logger.debug("ssl_session: Java-Klasse = " + ssl_session.getClass()
					+ ", Wert = " + ssl_session);
		}

		boolean isSecure = request.isSecure();
		logger.debug("isSecure = " + isSecure);

		String scheme = request.getScheme();
		logger.debug("scheme = " + scheme);
	}
	
	/**
	 * Zeigt verfuegbare Eigenschaften eines java.security.Certificate an.
	 * Der zugrundeliegende Typ kann trotzdem noch Erweiterungen wie z.B. ein X509Certificate sein.
	 * @param cert Java-Zertifikatsobjekt (nicht null)
	 */
	private void printCertificateProperties(Certificate cert) {
		// Allgemeine Informationen ueber Java-Zertifikat ausgeben (fuer
		// debugging)...

		try {
			byte[] encoded = cert.getEncoded();
			logger.debug("encoded = " + new String(encoded));
		} catch (CertificateEncodingException ce) {
			logger.error("Zertifikats-Codierung: " + ce);
		}

		PublicKey publicKey = cert.getPublicKey();
		logger.debug("publicKey = " + publicKey);

		// Das Zertifikat mit seinem eigenen Public Key pruefen...
		try {
			// Verifying with the certificate's own key only succeeds for a self-signed
			// certificate. Any exception is just logged and does not affect the login.
			cert.verify(publicKey);
			// Wenn nichts im Logfile, dann klappt verify.
		} catch (Exception e) {
			logger.error(e);
		}
	}
	
	/**
	 * Zeigt verfuegbare Eigenschaften eines java.security.X509Certificate an.
	 * Hat man nur eine javax.security.cert.X509Certificate zur Verfuegung,
	 * so wird man ein paar Eigenschaften vermissen. 
	 * @param x509Cert Java-Zertifikatsobjekt
	 */
	private void printX509CertificateProperties(X509Certificate x509Cert) {

		Principal issuerDN = x509Cert.getIssuerDN();
		logger.debug("issuerDN = " + issuerDN);
		String issuerName = issuerDN.getName();
		logger.debug("issuerName = " + issuerName);

		BigInteger serialNumber = x509Cert.getSerialNumber();
		logger.debug("serialNumber = " + serialNumber);

		try {
			// Validity errors are only logged here; this method runs only with debug logging and
			// returns nothing.
			x509Cert.checkValidity();
		} catch (CertificateExpiredException ce) {
			logger.error("Zertifikat ist abgelaufen: " + ce);
		} catch (CertificateNotYetValidException ce) {
			logger.error("Zertifikat noch nicht gültig: " + ce);
		}

		Date notBefore = x509Cert.getNotBefore();
		logger.debug("Zertifikat gültig ab " + notBefore);
		Date notAfter = x509Cert.getNotAfter();
		logger.debug("Zertifikat gültig bis " + notAfter);

		String sigAlgName = x509Cert.getSigAlgName();
		logger.debug("sigAlgName = " + sigAlgName);
		String sigAlgOID = x509Cert.getSigAlgOID();
		logger.debug("sigAlgOID = " + sigAlgOID);

		byte[] sigAlgParms = x509Cert.getSigAlgParams();
		if (sigAlgParms != null)
			logger.debug("sigAlgParms = " + new String(sigAlgParms));
		else
			logger.debug("sigAlgParms = null");
	}
}
