package de.albelio.security.auth;

import de.albelio.security.auth.plugin.TicketAction;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The caller's configuration shared by all tests: the manager is a process-wide singleton that is
 * initialised once, so it runs in develop mode and re-reads the file that the last test wrote.
 */
public class TestConfig implements AuthenticationManagerConfig
{
    private static final File DIR;
    static
    {
        try
        {
            DIR = Files.createTempDirectory("loginconf").toFile();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** What getTicketAction hands to CASAuth. */
    public static TicketAction ticketAction;

    /**
     * Writes the given LoginConf.xml and returns the manager that reads it on the next login.
     */
    public static AuthenticationManager manager(String loginConf) throws IOException
    {
        Files.writeString(new File(DIR, "LoginConf.xml").toPath(), loginConf);
        AuthenticationManager manager = AuthenticationManager.getManager();
        if (!manager.isInited())
        {
            manager.init(new TestConfig());
        }
        return manager;
    }

    public static Properties props(String... keyValues)
    {
        Properties prop = new Properties();
        for (int i = 0; i < keyValues.length; i += 2)
        {
            prop.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return prop;
    }

    public boolean isDevelop()
    {
        return true;
    }

    public String getConfigRoot()
    {
        return DIR.getPath() + File.separator;
    }

    public String getConfigFileName()
    {
        return null;
    }

    public TicketAction getTicketAction()
    {
        return ticketAction;
    }
}
