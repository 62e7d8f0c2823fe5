package de.albelio.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Einfacher HTTP-GET-Client.
 */
public class HttpClient {

	private final String url;

	public HttpClient(String url) {
		this.url = url;
	} // Ende HttpClient(String url)


	/**
	 * Holt die URL per GET und gibt den Rumpf im Zeichensatz der Antwort (sonst UTF-8) zurueck. Ein
	 * Fehlerstatus oder ein Ein-/Ausgabefehler wirft eine UncheckedIOException.
	 */
	public String fetchString() {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			int status = con.getResponseCode();
			if (status >= 400) {
				throw new IOException("HTTP " + status + " von " + con.getURL().getHost());
			} // Ende if
			Charset charset = StandardCharsets.UTF_8;
			String contentType = con.getContentType();
			int ix = contentType == null ? -1 : contentType.toLowerCase().indexOf("charset=");
			if (ix > -1) {
				charset = Charset.forName(contentType.substring(ix + 8).replace("\"", "").split(";")[0].trim());
			} // Ende if
			try (InputStream in = con.getInputStream()) {
				return new String(in.readAllBytes(), charset);
			} // Ende try
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} // Ende try/catch
	} // Ende fetchString()

} // Ende public class HttpClient
