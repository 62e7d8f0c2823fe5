package de.albelio.tools;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class XMLUtil {

	private static Logger logger = Logger.getLogger(XMLUtil.class);

	/**
	 * Liest die Datei und gibt ihr Wurzelelement zurueck; bei einem Fehler wird dieser geloggt und null
	 * zurueckgegeben.
	 */
	public static Element getElementFromFile(String path) {
		try {
			return new SAXBuilder().build(new File(path)).getRootElement();
		} catch (Exception e) {
			logger.error("Fehler beim Lesen von " + path + ": " + e, e);
			return null;
		} // Ende try/catch
	} // Ende getElementFromFile(String path)


	/**
	 * Wurzelelement des XML-Textes; ungueltiges XML wirft eine IllegalArgumentException.
	 */
	public static Element parseXML(String xml) {
		try {
			return new SAXBuilder().build(new StringReader(xml)).getRootElement();
		} catch (Exception e) {
			throw new IllegalArgumentException("Kein gueltiges XML: " + e.getMessage(), e);
		} // Ende try/catch
	} // Ende parseXML(String xml)


	/**
	 * Kindelemente; ein fehlendes Elternelement ergibt eine leere Liste.
	 */
	@SuppressWarnings("unchecked")
	public static List<Element> getChildren(Element parent) {
		return parent == null ? new ArrayList<Element>() : new ArrayList<Element>(parent.getChildren());
	} // Ende getChildren(Element parent)


	@SuppressWarnings("unchecked")
	public static List<Element> getChildren(Element parent, String name) {
		return parent == null ? new ArrayList<Element>() : new ArrayList<Element>(parent.getChildren(name));
	} // Ende getChildren(Element parent, String name)


	/**
	 * false, wenn das Attribut active auf "deactivated" steht, sonst true.
	 */
	public static boolean isActive(Element element) {
		return !"deactivated".equals(element.getAttributeValue("active"));
	} // Ende isActive(Element element)

} // Ende public class XMLUtil
