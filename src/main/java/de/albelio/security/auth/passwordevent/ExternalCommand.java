package de.albelio.security.auth.passwordevent;

import de.albelio.security.auth.AuthenticationManagerConfig;
import de.albelio.security.auth.plugin.AuthenticationPlugin;
import de.albelio.tools.StringUtil;
import de.albelio.tools.SystemUtil;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * This class starts external programs or scripts. The output of the started
 * process is logged.
 */
public class ExternalCommand implements PasswordEvent, AuthenticationPlugin{

  private static Logger logger = Logger.getLogger(ExternalCommand.class);
  
  public boolean init(AuthenticationManagerConfig authConfig, Element confElement) {
    return true;
  }

  public Properties authTest(Element confElement, Properties authProp
      , HttpServletRequest request, Properties userProp) {
    Properties prop=(Properties)authProp.clone();
    prop.putAll(userProp);
    executeCommand(confElement, prop, new LinkedList<String>());
    return userProp;
  }

  public void notify(Element pluginElement, Element notifyElement
      , Properties authProps, List<String> res) {
    executeCommand(notifyElement, authProps ,res);
  }

  /**
   * Runs the external command.
   * @param configuration element containing command, optional input and charset
   * @param authProps properties
   * @param res list of string, where result messages are stored
   */
  private void executeCommand(Element configuration, Properties authProps, List<String> res) {
    String command=configuration.getChildText("command");
    String input=configuration.getChildText("input");
    String charset=configuration.getChildText("charset");
    if (charset==null) {
      charset="UTF-8";
    }
    try {
      Process process=Runtime.getRuntime().exec(
          buildCommandArray(command, authProps));
  
      if (input!=null) {
        String replacedInput=StringUtil.argsubst(input, authProps);
        process.getOutputStream().write(replacedInput.getBytes(charset));
        process.getOutputStream().close();
      }
      
      SystemUtil.logOutput(process);
    } catch (IOException e) {
      logger.error(e,e);
      res.add("password_fatal_external");
    } catch (InterruptedException e) {
      logger.error(e,e);
      res.add("password_fatal_external");
    }
  }

  /**
   * Splits the command into its arguments and substitutes the properties
   * into each argument separately.
   * @param command the command with all parameters
   * @param authProps properties
   * @return the command arguments
   */
  private String[] buildCommandArray(String command, Properties authProps) {
    StringTokenizer st = new StringTokenizer(command);
    String[] cmdarray = new String[st.countTokens()];
    for (int i = 0; st.hasMoreTokens(); i++) {
      cmdarray[i] = StringUtil.argsubst(st.nextToken(), authProps);
    }
    return cmdarray;
  }
  
}
