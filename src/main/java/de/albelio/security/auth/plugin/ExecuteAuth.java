/*
 * Authenticates users and changes passwords by running a configured external command and judging
 * only its exit code. authTest and changePasswort both go through execute, which puts URL-encoded
 * property values into the command, runs it and waits for it to end. An exit code of 0 means
 * success. isPasswortChangeable reports whether the change-password element that changePasswort
 * reads is present.
 */
package de.albelio.security.auth.plugin;

import de.albelio.security.auth.AuthenticationManagerConfig;
import de.albelio.tools.PropUtil;
import de.albelio.tools.StringUtil;
import de.albelio.tools.SystemUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * For authenticating users by external command
 */
public class ExecuteAuth implements AuthenticationPlugin, PasswordChanger {

  private static Logger logger = Logger.getLogger(ExecuteAuth.class);

  public boolean init(AuthenticationManagerConfig authConfig
      , Element confElement) {
    logger.debug("AuthPlugin: "+getClass());
    return true;
  }

  public Properties authTest(Element confElement, Properties authProp
      , HttpServletRequest request, Properties userProp) {
    String cmd=confElement.getChildText("command");
    // Values from userProp override equal keys from authProp in what goes into the command; only
    // userProp is changed.
    Properties temp = (Properties)authProp.clone();
    temp.putAll(userProp);
    int exitValue = execute(cmd, temp);
    if (exitValue == 0) {
      userProp.putAll(PropUtil.xmlToProperties(confElement.getChild("user-prop")));
      userProp.put("authenticated", "y");
    }
    return userProp;
  }

  /**Fuehrt das Kommando aus.
   * 
   * @param cmd das ganze Kommando mit allen Parametern
   * @param authProp Properties, deren URL-kodierte Werte in das Kommando eingesetzt werden
   * @return Exit-Code des Kommandos oder -1 bei einem Fehler
   */
private int execute(String cmd, Properties authProp) {
    // Every failure path returns -1, which callers treat like any other non-zero exit code.
    if(cmd != null && !cmd.trim().equals("")){
        Properties temp = PropUtil.encodeURL(authProp);
        try{
          Process process = Runtime.getRuntime().exec(StringUtil.argsubst(cmd,temp));
          // Closing stdin gives the command end-of-input at once, so it cannot wait for input that
          // never comes.
          process.getOutputStream().close();
          // liest Ausgabe und Fehlerausgabe, damit das Kommando nicht an einer vollen Pipe haengt
          SystemUtil.logOutput(process);
          process.waitFor();
          int exitValue = process.exitValue();
          logger.debug(cmd+": "+exitValue);
          return exitValue;
        }
        catch(IOException e){
          logger.error(e,e);
          return -1;
        }
        catch(InterruptedException e){
          logger.error(e,e);
          return -1;
        }
    }
    return -1;
  }

  public ArrayList<String> changePasswort(Element confElement
      , Properties authProps ) {
    ArrayList<String> res=new ArrayList<String>();
    // Unlike authTest, only authProps goes into the command here. This needs a change-password
    // child, which isPasswortChangeable checks for.
    String cmd=confElement.getChild("change-password").getChildText("command");
    int exitValue = execute(cmd, authProps);
    if(exitValue!=0){
      res.add("password_fatal");
    }
    return res;
  }

  public boolean isPasswortChangeable(Element confElement){
    return (confElement.getChild("change-password") != null);
  }
  
}
