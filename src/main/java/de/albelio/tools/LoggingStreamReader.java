/*
 * Copies an InputStream line by line into the log at a chosen level, DEBUG unless given. start
 * runs this on a daemon thread, while calling run directly blocks until the stream ends.
 */
package de.albelio.tools;

import de.albelio.otherlicence.unicode.UnicodeSupportingInputStreamReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LoggingStreamReader implements Runnable {

	private static Logger logger = Logger.getLogger(LoggingStreamReader.class);

	private final BufferedReader reader;
	private Level level = Level.DEBUG;


	public LoggingStreamReader(InputStream is) {
		this.reader = new BufferedReader(new UnicodeSupportingInputStreamReader(is));
	} // Ende public LoggingStreamReader(InputStream is)


	public LoggingStreamReader(InputStream is, Level level) {
		this.reader = new BufferedReader(new UnicodeSupportingInputStreamReader(is));
		this.level = level;
	} // Ende public LoggingStreamReader(InputStream is, Level level)


	@Override
	public void run() {

		try {
			// Stops when readLine returns null at end of stream; the reader is closed only on that
			// path, not after an IOException.
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				logger.log(level, line);
			} // Ende for
			reader.close();
		} catch (IOException e) {
			logger.error(e, e);	
		} // Ende try/catch
	} // Ende run()


	public void start() {
		
		Thread thread = new Thread(this, "LoggingStreamReader");
		// Daemon, so an unfinished stream does not keep the JVM running.
		thread.setDaemon(true);
		thread.start();
	} // Ende start()


} // Ende public class LoggingStreamReader
