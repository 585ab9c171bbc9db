/*
 * Runs the login step of a client: it fills a login form from stored settings or applet
 * parameters, then copies what the user entered back into the shared ImManager.settings properties
 * and opens a connection. Subclasses supply the actual form through the abstract getters and
 * setters, and this class only reads and writes values through them. A call to connect validates
 * the server, records the server list, user, password and SSL choice, schedules a settings save,
 * and hands off to doConnect. doConnect picks an SSL or plain connection factory, logs in, and
 * either reports the login result and returns null or returns a localized error message and
 * records a numeric failure code.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.SSLConnectionFactory;
import com.meltatra.im.util.PlatformUtil;
import com.meltatra.im.util.SafeResourceBundle;
import com.sun.im.service.AuthenticationException;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.TimeoutException;

import java.awt.Cursor;
import java.io.IOException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Vector;

public abstract class AbstractLoginDialog extends BaseDialog {

  protected static boolean connectionInProgress = false;

  /**
   * Passed as the last argument to ConfigStore.scheduleSaveProperties, next to the form's own
   * remember checkbox value.
   */
  public static boolean rememberLogin = true;

  public static boolean showAdvanced = false;

  /**
   * Set by doConnect on failure: 1 unknown host, 2 authentication, 3 timeout or other
   * collaboration error, 4 I/O, 5 anything else. A successful connect does not reset it, so it
   * keeps the last failure's code.
   */
  private int failureCode = 0;

  static LinkedList history = new LinkedList();

  /**
   * Supplies every error message that doConnect returns.
   */
  static SafeResourceBundle loginBundle = new SafeResourceBundle("com.meltatra.im.client.swing.login.login");

  /**
   * In applet mode the user and server come from applet parameters, and the server is stored under
   * "net.nms". Otherwise the user is the platform user name. That name and the settings are passed
   * to ConfigStore.getUser, and its result fills the user field.
   */
  public void showLogin() {
    String user = "unknown";
    String server = "";

    if (ImManager.appletMode) {
      user = ImManager.getParameterOrDefault("-uid", "");
      server = ImManager.getParameterOrDefault("server", "");
      // With no server parameter, the host the applet was loaded from becomes the server.
      if (server.equals("")) {
        URL codeBase = ImManager.applet.getCodeBase();
        if (codeBase != null) {
          server = codeBase.getHost();
          System.out.println("APPLET SERVER IS: " + server);
        }
      }

      ImManager.settings.put("net.nms", server);
    }
    else {
      user = PlatformUtil.getUserName();
    }

    ImManager.debugLog(ImManager.settings);

    setUserId(ConfigStore.getUser(ImManager.settings, user));

    Vector servers = ConfigStore.getNmsServers(ImManager.settings);

    // An explicitly set server name is inserted at index 0, so it heads the list shown in the
    // form.
    if (ImManager.serverName != null) {
      servers.insertElementAt(ImManager.serverName, 0);
    }

    String[] serverArray = new String[servers.size()];
    servers.copyInto(serverArray);
    setServerList(serverArray);

    // SSL is offered only when PlatformUtil.isJava2 reports true.
    setSslAvailable(PlatformUtil.isJava2());
    setRememberFlag(!ImManager.rememberDisabled);

    setVisible(true);

    // These run after setVisible, so in restricted non-applet mode they override the SSL and
    // remember values set just above.
    if (!ImManager.appletMode && ImManager.restrictedLogin) {
      setSslAvailable(false);
      setRememberFlag(false);
    }
  }

  public abstract String getServer();

  public abstract String[] getServerList();

  public abstract String getUserId();

  public abstract String getPassword();

  public abstract boolean isUseSsl();

  public abstract void setServerList(String[] servers);

  public abstract void setUserId(String userId);

  public abstract boolean isRememberLogin();

  public abstract void setRememberFlag(boolean remember);

  public abstract void setSslAvailable(boolean available);

  public abstract void setAdvancedVisible(boolean visible);

  /**
   * Returns null on success or an error message, and rejects a null or empty server before
   * anything is written to the settings.
   */
  protected final String connect()
  {
    ImManager.debugLog("   DEBUG: connect()");
    if ((getServer() == null) || (getServer().equals(""))) {
      return "Invalid Server Address";
    }

    String[] hosts = getServerList();

    // The selected server goes to "net.nms0" and each other list entry at index i goes to
    // "net.nms" + (i + 1). An entry equal to the selected server is skipped, which leaves a gap at
    // its key. Example: server "b" with list {"a","b","c"} writes net.nms0=b, net.nms1=a and
    // net.nms3=c; net.nms2 is not written here, so any earlier value under it stays.
    ImManager.settings.put("net.nms" + Integer.toString(0), getServer());
    for (int i = 0; i < hosts.length; i++) {
      if (!getServer().equals(hosts[i])) {
        ImManager.settings.put("net.nms" + Integer.toString(i + 1), hosts[i]);
      }
    }

    ImManager.settings.put("net.nms", getServer());

    ConfigStore.setUser(ImManager.settings, getUserId().trim());
    ConfigStore.setPassword(ImManager.settings, new String(getPassword()));
    ImManager.settings.put("net.use.ssl", String.valueOf(isUseSsl()));

    // Saving is scheduled with both the form's remember checkbox and the static rememberLogin
    // flag, and the checkbox value is also kept in ImManager.rememberSettings.
    ConfigStore.scheduleSaveProperties(ImManager.settings, ImManager.settingsFileName, isRememberLogin(), rememberLogin);
    ImManager.rememberSettings = isRememberLogin();

    return doConnect(ImManager.settings);
  }

  /**
   * Any open connection is closed first. The given properties, or a fresh empty Properties when
   * null, become ImManager.settings. Then a connection is made and ImManager.login runs. The wait
   * cursor set here is restored in the finally block on every path.
   */
  public final String doConnect(Properties props)
  {
    String errorMessage = null;
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    ImManager.debugLogWithTime("   DEBUG: START CONNECT() ", true);

    if (ImManager.connectionFactory != null) {
      if (ImManager.connectionFactory.isConnected()) {
        ImManager.connectionFactory.close();
      }
    }

    if (props == null) {
      props = new Properties();
    }

    ImManager.settings = props;

    try {
      ImManager.debugLog(new StringBuffer().append("DefaultLoginDialog.connect(): Use SSL = ").append(isUseSsl()).toString());

      // Both the SSL checkbox and isJava2 must be true; otherwise the plain ConnectionFactory is
      // used.
      if ((isUseSsl()) && (PlatformUtil.isJava2())) {
        ImManager.debugLog("   DEBUG: CONNECT SOCKET SSL");

        SSLConnectionFactory sslFactory = new SSLConnectionFactory(ImManager.settings);

        ImManager.debugLog("   DEBUG: DefaultLoginDialog.connect(): SSLConnectionFactory created.");

        // The dialog is passed twice to the certificate verifier. The factory is stored in
        // ImManager.connectionFactory only after connect returns without throwing.
        sslFactory.connect(new SslCertificateVerifier(this, this));
        ImManager.connectionFactory = sslFactory;
      }
      else {
        ImManager.debugLog("   DEBUG: CONNECT SOCKET IN THE CLEAR");

        ImManager.connectionFactory = new ConnectionFactory(ImManager.settings);
        ImManager.connectionFactory.connect();
      }

      ImManager.debugLog(".....Logging In");

      ImManager.login();
    } catch (UnknownHostException unknownHostException) {
      System.out.println("connect uhe: " + unknownHostException);
      failureCode = 1;
      errorMessage = loginBundle.getString("DefaultLoginDialog_unknown_host_exception");
      return errorMessage;
    } catch (AuthenticationException authenticationException) {
      System.out.println("connect ae: " + authenticationException);
      failureCode = 2;
      errorMessage = loginBundle.getString("DefaultLoginDialog_return_auth_exception");
      return errorMessage;
    } catch (TimeoutException timeoutException) {
      System.out.println("timeout: " + timeoutException.getMessage());
      failureCode = 3;
      errorMessage = loginBundle.getString("DefaultLoginDialog_return_timeout_exception");
      return errorMessage;
    } catch (CollaborationException ce) {
      System.out.println("error: " + ce.getMessage());
      failureCode = 3;
      errorMessage = loginBundle.getString("DefaultLoginDialog_return_protocol_exception");
      return errorMessage;
    } catch (IOException ioException) {
      System.out.println("connect ioe: " + ioException);
      failureCode = 4;
      errorMessage = loginBundle.getString("DefaultLoginDialog_return_connect_exception");
      return errorMessage;
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println("connect e: " + e);
      failureCode = 5;
      errorMessage = loginBundle.getString("DefaultLoginDialog_return_unknown_exception");
      return errorMessage;
    } finally {
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    // Reached only when no handler returned, which means connection and login both completed.
    reportLoginResult(ImManager.loginResult);

    return null;
  }

  /**
   * Meaningful only after a failed doConnect, because success leaves the previous value in place.
   */
  public final int getFailureCode()
  {
    return failureCode;
  }

  protected final void reportLoginResult(int result) { iIM.loadMessenger(result); }

  /**
   * super.addNotify runs before WindowUtil.installDefaults, so the dialog's native peer exists
   * when the defaults are applied.
   */
  public final void addNotify() {
    ImManager.debugLog("DEBUG: DefaulLoginDialog.addNotify()");
    super.addNotify();
    WindowUtil.installDefaults(this);
  }

  /**
   * This override and the two below only add debug logging around the superclass call. Being
   * final, they cannot be overridden by subclasses.
   */
  public final void setVisible(boolean visible) {
    ImManager.debugLog("DEBUG: DefaulLoginDialog.setVisible()");
    super.setVisible(visible);
  }

  public final void validate() {
    ImManager.debugLog("DEBUG: DefaulLoginDialog.validate()");
    super.validate();
  }

  protected final void validateTree() {
    ImManager.debugLog("DEBUG: DefaulLoginDialog.validateTree()");
    super.validateTree();
  }
}
