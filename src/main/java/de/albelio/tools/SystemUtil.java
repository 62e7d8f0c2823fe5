/*
 * Runs external commands while sending their standard output and error streams to the log, and
 * provides a sleep that tolerates interrupts. Both executeWithOutputLogging variants start the
 * process and pass it to logOutput, which starts one LoggingStreamReader per stream, with error
 * output at WARN. They then block until the process exits and return its exit code.
 */
package de.albelio.tools;

import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SystemUtil {

    private static Logger logger = Logger.getLogger(SystemUtil.class);

    /**
     * An interrupt ends the sleep early. It is logged and the thread's interrupt status is set
     * again; the caller gets no exception.
     */
    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            logger.warn(e, e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runtime.exec splits this single string at whitespace, so arguments containing spaces need
     * the varargs form.
     */
    public static int executeWithOutputLogging(String command) throws IOException, InterruptedException {
        logger.debug(command);
        Process process = Runtime.getRuntime().exec(command);
        // The readers are started before waitFor so the child's output is drained while it runs.
        // Otherwise a child that fills its pipe buffer could block forever.
        logOutput(process);
        process.waitFor();
        return process.exitValue();
    }

    public static int executeWithOutputLogging(String... command) throws IOException, InterruptedException {
        logger.debug(Arrays.asList(command));
        Process process = Runtime.getRuntime().exec(command);
        logOutput(process);
        process.waitFor();
        return process.exitValue();
    }

    /**
     * Returns right after starting both reader threads without joining them, so log lines may
     * still arrive after the exit code has been returned.
     */
    public static void logOutput(Process process) throws InterruptedException {
        LoggingStreamReader outputReader = new LoggingStreamReader(process.getInputStream());
        outputReader.start();
        LoggingStreamReader errorReader = new LoggingStreamReader(process.getErrorStream(), Level.WARN);
        errorReader.start();
    }
}
