/*
 * Configuration built from a root directory alone: it has no file name, so the manager loads
 * LoginConf.xml from that root; it has no develop reloading and no ticket action.
 */
package de.albelio.security.auth;

import de.albelio.security.auth.plugin.TicketAction;

public class DefaultAuthenticationManagerConfig implements AuthenticationManagerConfig
{
    private static final String ERROR = "configRoot darf kein leeres String sein";

    private final String configRoot;
    
    public DefaultAuthenticationManagerConfig(String configRoot)
    {
        // Whitespace-only roots are also rejected. The value is kept untrimmed, and the manager
        // appends the file name to it directly, so the root must end with its own separator.
        if (configRoot == null || configRoot.trim().length() == 0)
        {
            throw new IllegalArgumentException(ERROR);
        }
        else 
        {
            this.configRoot = configRoot;
        }
    }
    
    
    /* (non-Javadoc)
     * @see de.albelio.security.auth.AuthenticationManagerConfig#getConfigFileName()
     */
    @Override
    public String getConfigFileName()
    {
        return null;
    }

    /* (non-Javadoc)
     * @see de.albelio.security.auth.AuthenticationManagerConfig#getConfigRoot()
     */
    @Override
    public String getConfigRoot()
    {
        return configRoot;
    }

    /* (non-Javadoc)
     * @see de.albelio.security.auth.AuthenticationManagerConfig#isDevelop()
     */
    @Override
    public boolean isDevelop()
    {
        // False means the configuration is read once at init and not again on each login.
        return false;
    }

    @Override
    public TicketAction getTicketAction() {
        return null;
    }
}
