package de.albelio.tools;

import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class PropUtil {

	private static Logger logger = Logger.getLogger(PropUtil.class);

	/**
	 * Eine Umwandlung der XML-Konfiguration in ein Properties-Objekt. XML-Element-Name des Kindes wird zum Eigenschafts-Schlüssel,
	 * Inhalts-Text wird zum Eigenschafts-Wert.
	 * 
	 * @param	element			Eltern-Element, typischerweise &lt;config&gt;
	 * 
	 * @return	Liste der Konfigurations-Parameter als Schlüssel-Wert-Eigenschaften
	 */
	public static Properties xmlToProperties(Element element) {
		Properties prop = new Properties();
		
		if (element != null) {
			for (Element e : (List<Element>) element.getChildren() ) {
				String key = e.getName();
				String value = e.getText().trim();
				if (value.length() == 0 && e.getChildren().size() != 0) {
					continue;  // vermeide Tag-Container in den Eigenschaften
				}
				prop.put(key, value);
			}
		}
		return prop;
	}

	/**
	 * Setzt den Wert in die Properties, sofern Properties, Schlüssel und Wert
	 * nicht null sind; andernfalls wird dies geloggt.
	 */
	public static void putIgnoreNull(Properties prop,
			String key,
			Object value) {
		// Konsistenzprüfung
		if (prop == null) {
			logger.warn("Properties is null!");
		} else if (key != null) {
			if (value != null) {
				prop.put(key,value);
			} else {
				logger.debug("Value for key " + key + " is null");
			}
		} else {
			logger.warn("Key is null!");
		}
	}

    	/**
	 * F&uuml;r jeden Parameter werden sowohl die nicht umgewandelte Form, als auch
	 * die URL-kodierte Form (unter dem Schl&uuml;ssel mit Pr&auml;fix "url:") angeboten.
	 *
	 * @param orgProp
	 * 	Originalwerte als Eigenschaftsliste
	 *
	 * @return
	 *	Liste, die um URL-Code angereichert worden ist
	 */
	public static Properties encodeURL(Properties orgProp) {

		return encodeURL(orgProp, null);
	} // Ende public static Properties encodeURL(Properties orgProp)




	public static Properties encodeURL(Properties orgProp,
									  String charset) {
		Properties prop = (Properties) orgProp.clone();
		String prefix = "url:";

		for (Object key : orgProp.keySet()) {
			String strKey = (String) key;

			if (strKey.startsWith(prefix)) continue;

			String val = prop.getProperty(strKey);
			if (val != null) {
				prop.put(prefix + strKey, StringUtil.encodeURL(val, charset));
			} // Ende if val
		} // Ende fo

		return prop;
	} // Ende encodeURL(Properties orgProp, String charset)







	/**
	 * Siehe dazu unter de.albelio.tools.StringUtil#argsubst(String, Properties).
	 * 
	 * @see de.albelio.tools.StringUtil#argsubst(String, Properties)
	 */
	public static Properties argsubst(Properties rules, Properties data) {
		Properties res = new Properties();

		for (Object key : rules.keySet()) {
			String strKey = (String) key;
			res.put(key, StringUtil.argsubst(rules.getProperty(strKey), data));
		} // Ende fo

		return res;

	} // Ende public static Properties argsubst (Properties rules, Properties data)






	/**
	 * @param prop  Eigenschaften-Liste mit allen vorhandenen Paaren (im Programm noch nciht "gefiltert" worden)
	 * @param accept  Namen der Paare, die übernommen werden sollen, z. B.
	 * 
	 *   <br>
	 *   <b>"login haslogin distance rcount rpage"</b><br>
	 *   <b>"login pw rcount rpage"</b><br>
	 *   <b>"*login"</b>  // Suffix
	 *   <b>"login*"</b>  // Prefix
	 *  </br>
	 * @param reverse  verkehre die übergebene Semantik, so daß die nicht passenden Elemente zurückgegeben werden
	 * 
	 * @return gefilterte Eigenschaften
	 */
	public static Properties filterProperties(Properties prop, String accept, boolean reverse) {
		String[] filter = StringUtil.stringToArray(accept);

		return filterProperties(prop, filter, reverse);
	} // Ende filterProperties(Properties prop, String accept, boolean reverse)









	/**
	 * @param prop  Eigenschaften-Liste mit allen vorhandenen Paaren (im Programm noch nciht "gefiltert" worden)
	 * @param filter  Feld mit den Namen der Paare, die übernommen werden sollen, z. B.
	 * 
	 *   <br>
	 *   <b>"login haslogin distance rcount rpage"</b><br>
	 *   <b>"login pw rcount rpage"</b><br>
	 *   <b>"*login"</b>  // Suffix
	 *   <b>"login*"</b>  // Prefix
	 *  </br>
	 * 
	 * Falls reverse gesetzt ist, wird das negierte Resultat produziert (also die Eigenschaften, die gerade nicht in den
	 * Parametern aufgerufen wurden).
	 * 
	 * @param reverse  verkehre die übergebene Semantik, so daß die nicht passenden Elemente zurückgegeben werden
	 * 
	 * 
	 * @return gefilterte Eigenschaften
	 */
	public static Properties filterProperties(Properties prop, String[] filter, boolean reverse) {
		Properties temp = new Properties();

		String match = null;

		if (prop == null || filter == null) return temp; 
		for (Map.Entry<Object, Object> entry : prop.entrySet()) {
			String key = entry.getKey().toString();

			boolean found = false;
			for (int i = 0; i < filter.length; i++) { // Iteration über Filter-Elemente
				if (filter[i].endsWith( "*" )) {
					match = filter[i].substring(0, filter[i].length() - 1);
					if (key.startsWith(match)) {
						found = true;
					} // Ende if
				} else if (filter[i].startsWith("*")) {
					match = filter[i].substring(1);
					if (key.endsWith(match)) {
						found = true;
					} // Ende if
				} else if (filter[i].equals(key)) {
				    found = true;
				} // Ende fi Vergleich mit allen Pattern

				// Abbruch-Kriterium wird ggf. von keiner Filter-Bedingung erfüllt; dann bleiben wir auf Startwert von found
				// per default mit "nicht gefunden" stehen
			} // Ende fo Filter-Elemente

			if (reverse) {
				if (! found)	temp.put(key, entry.getValue());
			} else { // normale (nicht vertauschte) Filter-Logik
				if (found)	temp.put(key, entry.getValue());
			} // Ende fi verkehre die Logik

		} // Ende Properties-Einträge
		return temp;
	} // Ende filterProperties(Properties prop, String[] filter, boolean reverse)







	/**
	 * Gibt die Eigenschaften im Debug-Log aus.
	 * 
	 * @param propsLabel
	 * @param props
	 */
	public static void printProperties(String propsLabel, Properties props) {

		if (propsLabel == null) {

			return;
		} // Ende if leer

		if (props == null) {

			return;
		} // Ende if leer
		
		if (!logger.isDebugEnabled()) {

			return;
		} // Ende if nicht Debug

		StringBuilder builder = new StringBuilder("Properties " + propsLabel + " = {");

		String indent = "    ";
		if (props.size() > 0) {

			Enumeration<?> propNames = props.propertyNames();
			String innerIndent = indent + "    ";

			while (propNames.hasMoreElements()) {

				String propName = (String) propNames.nextElement();
				Object propValue = props.getProperty(propName);
				builder.append("\n" + innerIndent + propName + "=" + propValue);

			} // Ende while

		} // Ende if.size

		builder.append("\n" + indent + '}');

		logger.debug(builder.toString());

	} // Ende printProperties(String propsLabel, Properties props)


} // Ende public class PropUtil
