/*
 * Hook that rewrites the loaded login configuration before the plugins are initialised from it.
 */
package de.albelio.security.auth;

import org.jdom.Element;

public interface ConfigurationPreprocessor
{

    public boolean init(AuthenticationManagerConfig config, String fileName);

    public Element preprocessConfiguration();

}
