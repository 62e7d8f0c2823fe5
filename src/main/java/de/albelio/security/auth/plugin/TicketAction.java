package de.albelio.security.auth.plugin;

/**
 * Registrierung und Deaktivierung von Tickets.
 */
public interface TicketAction {


    /**
     * Ticket registrieren.
     *
     * @param sticket
     * @param key
     */
    public void registerTicket(String sticket, String key);

    /**
     * Ticket deaktivieren.
     *
     * @param ticket
     */
    public void invalidateTicket(String ticket);
}
