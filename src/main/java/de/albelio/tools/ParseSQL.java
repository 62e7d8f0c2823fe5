package de.albelio.tools;

import java.util.Vector;

import org.apache.log4j.Logger;

public class ParseSQL {

	private static Logger logger = Logger.getLogger(ParseSQL.class);

	
	private ParseSQL() {
	}
	

	/**
	 * Extrahiert (ggf. interpretiert) die Namen der Spalten aus einem SELECT-Statement. Tipp: Wenn identische Resultate für
	 * Spaltennamen exakt erwünscht sind, sollte das SELECT-Statement schon im Vorhinein weitgehend normalisiert werden (nicht
	 * vorgesehen als Aufgabe für diese Methode).<br>
	 * 
	 * Aliases für die Spaltennamen werden <b>nicht</b> berücksichtigt.<br>
	 * 
	 * 
	 * @param select		zerlegedes SELECT-Statement
	 * @param convertToLowerCase	Konvertierung zu Kleinbuchstaben nach der Extraktion durchführen?
	 * 				  						bitte beachten: nur für <b>einfache</b> Tabellen geeignet, da andernfalls eine
	 * 									unterschiedliche Behandlung von Aliases funktionsbedingt nicht mehr unterschieden werden
	 * 									und daher von einem spezialisierten Resultate-Manager nicht mehr berücksichtigt werden
	 * 									können
	 * 
	 * @return	Liste mit den extrahierten SQL-Namen der Spalten. Aliases für die Spaltennamen werden ignoriert.
	 */
	public static String[] getDBColNames(String select, boolean convertToLowerCase) {

		return StringUtil.vectorToArray(getColNames(select, true, convertToLowerCase));
	} // Ende getDBColNames(String select, boolean convertToLowerCase)



	/**
	 * Extrahiert (ggf. interpretiert) die Namen der Spalten aus einem SELECT-Statement. Tipp: Wenn identische Resultate für
	 * Spaltennamen exakt erwünscht sind, sollte das SELECT-Statement schon im Vorhinein weitgehend normalisiert werden (nicht
	 * vorgesehen als Aufgabe für diese Methode).<br>
	 * 
	 * Aliases für die Spaltennamen werden <b>nicht</b> berücksichtigt.<br>
	 * 
	 * 
	 * @param select	zerlegedes SELECT-Statement
	 * 
	 * @return	Liste mit den extrahierten SQL-Namen der Spalten. Aliases für die Spaltennamen werden ignoriert.
	 */
	public static String[] getDBColNames(String select) {
	    return getDBColNames(select, true);
	} // Ende getDBColNames(String select)




	/**
	 * Extrahiert den Aliases der Spaltennamen aus einem SELECT-Statement. Tipp: Wenn identische Resultate für exakt erwünscht
	 * sind, sollte das SELECT-Statement schon im Vorhinein weitgehend normalisiert werden (nicht vorgesehen als Aufgabe für
	 * diese Methode).<br>
	 * 
	 * 
	 * @param select	zerlegedes SELECT-Statement
	 * 
	 * @return	Liste mit den aufgespürten Aliases der Spaltennamen.
	 */
	public static String[] getDBColNameAliases(String select) {

		return StringUtil.vectorToArray(getColNames(select, false, true));
	} // Ende getDBColNameAliases(String select)



	static Vector<String> getColNames(String select, boolean dbNames, boolean convertToLowerCase) {

		Vector<String> colNames = new Vector <>();
		
		if (select == null || select.trim().length() == 0) {

			return colNames;

		} else {
			String fieldlist =  normalizeSelect(select, false);
			
			String start = getSelectStart(fieldlist);

			fieldlist = fieldlist.substring(start.length()).trim();

			// in diesem Schritt sind die runden Klammern trotz "select distinct(abc)" theoretisch unmöglich, aber als Tabellen-Bezeichnungsdekoration erlaubt
			fieldlist = removeBracketContents(fieldlist);
			
			// Ablauf: SELECT, ggf. DISTINCT-Option, Feldliste, ...
			fieldlist = clipFromPart(fieldlist);

			// ggf. abschließendes Semikolon bereinigen:
			if (fieldlist.endsWith(";")) {

				fieldlist = fieldlist.substring(0, fieldlist.length() - 1).trim();

			} // Ende if
			// Hier nur noch Spaltenbezeichnungen, ggf. mit Aliase

			// zerlege einfache Feldliste,wie vom Generator gemacht. Die aktuelle Funktion ist eine feinmaschigere Zerteilung (insbesondere wegen Aliases)
			int ixRoundBrackets = 0;
			String expr = null;
			int ixExpr = 0;
			for (int ix = 0; ix < fieldlist.length() && fieldlist.length() > 0; ix++) {
				if (fieldlist.substring(ix, ix + 1).equals( "'")) {
					ix++;
					while (ix < fieldlist.length() && ! fieldlist.substring(ix, ix + 1).equals("'")) {
						logger.debug("      " + ix + "\t" + fieldlist.substring( ix, ix + 1));
						ix++;
					} // Ende while
					if (ix < fieldlist.length() && fieldlist.substring(ix, ix + 1).equals( "'" )) {
						ix++;
					} // Ende if
				} // Ende if (apostroph)
				if (ix < fieldlist.length() && fieldlist.substring(ix, ix + 1).equals( "(" )) {
					ix++;
					ixRoundBrackets++;
				} // Ende if (opening bracket)
				if (ix < fieldlist.length() && fieldlist.substring(ix, ix + 1).equals( ")" )) {
					ixRoundBrackets--;
					ix++;
				} // Ende if (closong bracket)
				if (ix < fieldlist.length() && fieldlist.substring(ix, ix + 1).equals( "," )) {
				
					if ( ixRoundBrackets > 0 ) {

						continue;  // nicht zerteilen, weil wir in der Klammer (Funktion) stecken
					} // Ende if

					expr = fieldlist.substring(ixExpr, ix).trim();
					addColumnName(dbNames, convertToLowerCase, colNames, expr);
					
					ixExpr = ix + 1; // für nächste Iteration von for
					continue;
				} // Ende if (Feldelement)
			} // Ende fo (field list iteration)
			if (ixExpr < fieldlist.length()) {
				expr = fieldlist.substring(ixExpr).trim();
				addColumnName(dbNames, convertToLowerCase, colNames, expr);
			} // Ende if 
			
			
			
			return colNames;
			
		} // Ende fi != null && ! fieldlist.equals( "" )
		
	} // Ende getColNames(String select, boolean dbNames)




	/* Entfernt runde Klammern samt Inhalt, bei balancierter Klammerung */
	private static String removeBracketContents(String fieldlist) {
		int bracketIx;

		fieldlist = removeLiteralContent(fieldlist);
		
		bracketIx = fieldlist.indexOf("(");
		int startIx = 0;
		StringBuffer strBuf = new StringBuffer();
		int stack = 0;

		while (bracketIx - startIx > -1 ) {
			stack++;
			int ix = bracketIx + 1;
			
			strBuf.append(fieldlist.substring(startIx, bracketIx));

			while (ix  < fieldlist.length() && stack > 0) {
				if (fieldlist.substring(ix, ix + 1).equals("(")) {
				    stack++;
				}
				if (fieldlist.substring(ix, ix + 1).equals(")")) {
				    stack--;
				}
				ix++;
			} // Ende while

			startIx = ix;
			bracketIx = startIx + fieldlist.substring(startIx).indexOf("(");
		} // Ende while

		strBuf.append(fieldlist.substring(startIx));
		return strBuf.toString();
	} // Ende removeBracketContents(String fieldlist)




	/* Entfernt Literale in Apostrophen samt Apostrophen */
	private static String removeLiterals(String fieldlist) {
		int apostrIx;

		apostrIx = fieldlist.indexOf("'");
		int startIx = 0;
		StringBuffer strBuf = new StringBuffer();
		while (apostrIx - startIx > -1 ) {
			int ix = apostrIx + 1;
			
			strBuf.append(fieldlist.substring(startIx, apostrIx));
			while (ix  < fieldlist.length() && ! fieldlist.substring(ix, ix + 1).equals("'")) {
				ix++;
			} // Ende while

			startIx = ix + 1; // Rechnung rückgängig machen (inkl. end quote)
			apostrIx = startIx + fieldlist.substring(startIx).indexOf("'");
		} // Ende while

		strBuf.append(fieldlist.substring(startIx));
		return strBuf.toString();
	} // Ende removeLiterals(String fieldlist)



	/* Ersetzt Literale in Apostrophen durch leere Literale ('') */
	private static String removeLiteralContent(String str) {
		int apostrIx;

		apostrIx = str.indexOf("'");
		int startIx = 0;
		StringBuffer strBuf = new StringBuffer();
		while (apostrIx - startIx > -1 ) {
			int ix = apostrIx + 1;
			
			strBuf.append(str.substring(startIx, apostrIx) + "''");

			while (ix  < str.length() && ! str.substring(ix, ix + 1).equals("'")) {
				ix++;
			} // Ende while

			startIx = ix + 1; // Rechnung rückgängig machen (inkl. end quote)
			
			if (startIx < str.length()) {
			    apostrIx = startIx + str.substring(startIx).indexOf("'");
			}
		} // Ende while

		if (startIx < str.length()) {
		    strBuf.append(str.substring(startIx));
		}
		return strBuf.toString();
	} // Ende removeLiteralContent(String str)

	

	private static String clipFromPart(final String fieldlist) {
		int ix = StringUtil.containsWord(fieldlist.toLowerCase(), "from");
		String fieldlist2 = fieldlist;
		
		if (ix > -1) {
			fieldlist2 = fieldlist.substring(0, ix).trim();
		} // Ende if
		return fieldlist2;
	} // Ende clipFromPart(String fieldlist)




	private static void addColumnName(boolean dbNames, boolean convertToLowerCase, Vector<String> colNames, String expr) {

		String colStr = processColExpression(expr, dbNames, convertToLowerCase);
		colStr = StringUtil.unquoteDoubles(colStr);
		colStr = removeLiterals(colStr); // damit ' als Tabellenname entfernt wird
		colNames.addElement(colStr);
	} // Ende addColumnName(boolean dbNames, boolean convertToLowerCase, Vector<String> colNames, String expr)




	/**
	 * Liest den Anfang des SQL-Selects bis zur Feldliste aus (SELECT, ggf. mit DISTINCT bzw. UNIQUE).
	 * 
	 * 
	 * @param select	zu zerlegendes SQL-Befehl
	 * 
	 * @return	linear Anfang des SQL-Selects, bzw. "" ohne SELECT
	 */
	public static String getSelectStart(String select) {

		String fieldlist = null;
		select = normalizeSelect(select, false);
		int ix = select.toUpperCase().indexOf("SELECT ");

		if (ix > -1) {
			fieldlist = select.substring(ix + 7).trim();
		} else {

			return "";
		} // Ende fi SELECT gefunden

		if (fieldlist.toUpperCase().startsWith( "DISTINCT " )) {

			fieldlist = fieldlist.substring(9).trim();
		} // Ende if

		// O. K./unterstützt für Oracle
		if (fieldlist.toUpperCase().startsWith("UNIQUE ")) {

			fieldlist = fieldlist.substring(7).trim();
		} // Ende if


		ix = select.indexOf(fieldlist);
		if (ix < 0) {
			ix = 0;
		} // Ende if ix

		return select.substring(0, ix);
	} // Ende getSelectStart












	private static String processColExpression(String expr, boolean dbNames, boolean convertDBNamesToLowerCase) {

		String colName = getColName(expr, dbNames).trim();

		// wenn DB-Namen ermittelt werden sollen, und nichts gefunden wurde: Rückgriff auf Alias:
		if (dbNames && (colName.length() == 0)) {
			colName = getColName(expr, ! dbNames).trim();
		} // Ende wenn kein DB-Name gefunden wurde

		if (dbNames  && convertDBNamesToLowerCase) {

			colName = colName.toLowerCase();
		} // Ende if db

		return colName;
	} // Ende processColExpression(String expr, boolean dbNames, boolean convertDBNamesToLowerCase)




	private static String getColName(String expr, boolean dbNames) {

		String colName = expr;
		
		// Aliase in der DB-Version nur mit Quotings
		int ix = StringUtil.containsWord(colName.toLowerCase(), "as");
		if (ix > -1) {
			if (dbNames) {
				colName = colName.substring(0, ix).trim(); // das vom Ausdruck getrennte Leerzeichen entfernen, so daß "X AS 'Y'" zu "X" wird
				if (colName.indexOf( "'" ) > -1) {
					
					colName = expr.substring(ix + 3).trim();
				} // wenn ein SQL-Quoting dabei ist, diesen Ausdruck verwenden
			} else {
				colName = colName.substring(ix + 3).trim();
			} // Ende fi dbNames
		} // Ende if Alias-Keyword vorhanden
		return colName;
	} // Ende getColName(String expr)





	/**
	 * normalisiert ein SQL SELECT: entfernt vorlaufendes und abschließendes Leerzeichen, Tabs, '\n', '\r' und ';' werden durch ' ' ersetzt.
	 * 
	 * @param sql			das zu bereinigende, ggf. zu interpretierende SQL (keine Behandlung von Klammerungen)
	 * @param toLower	soll das SQL-Statement zu Kleinschrift konvertiert werden (default: nein)?
	 * 
	 * @return	transformiertes SQL. Es werden keine komplexen syntaktischen Prüfungen durchgeführt.
	 */
	public static String normalizeSelect(String sql,
			boolean toLower
	) {

		sql = toLower ? sql.toLowerCase().trim() : sql.trim();

		sql = sql.replace ('\t', ' ');
		sql = sql.replace ('\n', ' ');
		sql = sql.replace ('\r', ' ');

		sql = sql.replace (';', ' ');

		sql = sql.trim();

		return sql;





	} // Ende normalizeSelect(String sql)


} // Ende public class ParseSQL
