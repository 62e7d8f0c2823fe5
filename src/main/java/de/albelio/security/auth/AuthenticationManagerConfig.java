/*
 * Settings the authentication manager uses to find and reload its login configuration.
 */
package de.albelio.security.auth;

import de.albelio.security.auth.plugin.TicketAction;

/**
 * Konfiguration/Parameter für den AuthenticationManager
 *
 */
public interface AuthenticationManagerConfig
{
    
    boolean isDevelop();
    
    String getConfigRoot();
    
    /**
     * Null or empty makes the manager load LoginConf.xml from the root.
     */
    String getConfigFileName();
    
    TicketAction getTicketAction();

}
