/*
 * Restarts the report repository servlet from the admin side and picks default server addresses.
 * actionRestartServlet resolves the configured servlet URL against the scheme and host of the
 * current request, posts the administrator login held in the session to that URL with op=Restart,
 * and reads the reply until a line reading "ok" appears. Plain HTTP goes through an
 * HttpURLConnection with a response-code check, and HTTPS goes through a connection from the
 * SSLHandlerFactory handler. When the reply holds no error text, it fires a "security.provider"
 * change to the shared listener list and restores sree.home.
 */
package fendato.sree.adm;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.SSLHandler;
import fendato.sree.internal.SSLHandlerFactory;
import fendato.sree.internal.SUtil;
import fendato.sree.security.DefaultTicket;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * AdmController is resposible for 
 * settting up the visual environment
 * and managing the user interaction.
 */
public abstract class AdmController extends AdmHandler
{
  /**
   * Server type codes; the values are not contiguous, and no constant uses 4.
   */
  public static final int ST_UNKNOWN = 0;
  public static final int ST_SERVLET = 1;
  public static final int ST_SERVER_CLUSTER = 2;
  public static final int ST_RMI = 3;
  public static final int ST_CORBA = 5;

  public AdmController() {
    SreeEnv.getProperty("html.character.encode", "UTF-8");
  }

  /**
   * Being protected, this check can be replaced by a subclass; actionRestartServlet calls it
   * before any connection is made.
   */
  protected boolean isServletRunning(String cmd, HttpServletRequest request) {
    return SUtil.isServletRunning(cmd, request);
  }

  /**
   * Returns a catalog message: setURL when no servlet URL is configured, notRun when the servlet
   * is not running, invalidURL when the URL cannot be parsed, and the restart message once an "ok"
   * line arrives. It returns an empty string when the reply ends without "ok", or over HTTPS when
   * no SSL handler exists. It throws on a non-200 HTTP status or on any reply line that still
   * holds text after tags are stripped.
   */
  protected String actionRestartServlet(HttpServletRequest request,
                                        HttpServletResponse response,
                                        Hashtable dict) throws Exception
  {
    String ret = "";
    // Saved here and written back at the end, after the listeners have been notified.
    String oldHome = SreeEnv.getProperty("sree.home", ".");
    String url = SreeEnv.getProperty("replet.repository.servlet", "");
    request.getParameter("op");
    String adm = SreeEnv.getProperty("replet.adm.servlet", request.
				     getRequestURI());
    Catalog catalog = Catalog.getCatalog();

    if(url == null || url.length() == 0) {
      return catalog.getString("em.servlet.restart.setURL");
    }
    else if(!isServletRunning(SreeEnv.getProperty("replet.repository.servlet",
						  ""), request)) {
      return catalog.getString("em.servlet.restart.notRun");
    }

    // A path starting with "/" follows the scheme of the incoming request, a URL starting with
    // "https:" is HTTPS, and every other URL counts as plain HTTP.
    boolean isServletHttps = false;

    if (url.toLowerCase().startsWith("/"))
    {
      //Get the protocol from request.
      isServletHttps = request.getRequestURL().toString().startsWith("https:");
    }
    else if (url.toLowerCase().startsWith("https:"))
    {
      isServletHttps = true;
    }

    //If report servlet does not use http protocol,
    //or servlet protocol is relative url but does not follow request,
    //adjust protocol
    if (!(url.toLowerCase().startsWith("http:")) && !isServletHttps)
    {
      // A scheme-relative "//host/path" is given the "http:" scheme.
      if (url.startsWith("//"))
      {
        //If report servlet protocol not specified,
        //try to get if from request.
        url = "http:" + url;
      }
      else 
      {
        //If servlet is not relative url which includes protocol,
        //use protocol from url.
        boolean relative = false;
        String host = "";

        try
        {
          host = request.getRequestURL().toString();

          if (host.indexOf("http://") != -1)
          {
            int idx2 = host.indexOf('/', 7);
            host = (idx2!=-1)? host.substring(0, idx2) : host;
            url = host + url;
          }
          else
          {
            relative = true;
          }
        }
        catch (Exception e) 
        {
          relative = true;
        }

        if (relative)
        {
          int idx = adm.indexOf("");
          String temp_str = adm.substring(0, idx);

          if (url.charAt(0) != '/') {
            temp_str += "/";
          }

          url = temp_str + url;
        }
      }
    }
    else if (!(url.toLowerCase().startsWith("https:")) && isServletHttps)
    {
      boolean relative = false;
      String host = "";

      //If servlet is not relative url which includes protocol,
      //use protocol from url.
      try
      {
        host = request.getRequestURL().toString();

        if (host.indexOf("https://") != -1)
        {
          int idx2 = host.indexOf('/', 8);
          host = (idx2 != -1) ? host.substring(0, idx2) : host;
          url = host + url;
        }
        else
        {
          relative = true;
        }
      }
      catch (Exception e) 
      {
        relative = true;
      }

      if (relative)
      {
        int idx = adm.indexOf("");
        String temp_str = adm.substring(0, idx);

        if (url.charAt(0) != '/') 
        {
          temp_str += "/";
        }

        url = temp_str + url;
      }
    }

    InputStream in = null;
    URL urlRun;

    try {
      // The restart operation is sent as a query string; a URL that cannot be parsed is returned
      // as the invalidURL message rather than thrown.
      urlRun = new URL(url + "?op=Restart");
    }
    catch(Exception e) {
      return catalog.getString("em.servlet.restart.invalidURL", url);
    }

    if (!isServletHttps)
    {
      HttpURLConnection connection = (HttpURLConnection) urlRun.openConnection();
      // The form body is written before connect(); getOutputStream already opens the connection,
      // and the later connect() call then has no further effect.
      post(connection, getAdminLogin(request));
      connection.connect();

      try {
        if(connection.getResponseCode() != 200) {
          throw new Exception("Unable to connect to server. Response code " +
            connection.getResponseCode());
        }
      }
      catch(Exception e) {
        // Exceptions carrying the non-200 status are rethrown unchanged, and any other failure,
        // such as an unknown host, is replaced by an "Unable to resolve URL" message.
        if(e.getMessage().indexOf("Response code ") >= 0) {
          throw e;
        }
        throw new Exception("Unable to resolve URL " + url);
      }

      BufferedReader reader =
        new BufferedReader(new InputStreamReader(connection.getInputStream()));

      String line = reader.readLine();

      // Each reply line has its tags stripped: an "ok" line means success, a line that becomes
      // empty is skipped, and any other text is thrown as the failure reason. For example,
      // "<b>Access denied</b>" becomes "Access denied".
      while(line != null) {
        if(line.equals("ok")) {
          SreeLog.print("Servlet restarted.", SreeLog.INFO);
          ret = catalog.getString("em.servlet.restart");
          break;
        }

        // Removes each span from '<' to the next '>'; an unclosed '<' drops the rest of the line,
        // so "a<b" becomes "a".
        while(line.indexOf("<") >= 0) {
          int lt = line.indexOf("<");
          int gt = line.indexOf(">", lt);
          line = line.substring(0, lt) 
            + (gt < 0 ? "" : line.substring(gt + 1));
        }

        if(!line.equals("")) {
          reader.close();
          throw new Exception("Unable to restart servlet: " + line);
        }

        line = reader.readLine();
      }

      try {
        reader.close();
      }
      catch(Exception e) {
        SreeLog.print(e, SreeLog.ERROR);
      }
    }
    else //The replet servlet uses the HTTPS protocol.
    {
      // With no SSL handler, no request is sent and ret stays empty.
      SSLHandler handler = SSLHandlerFactory.getSSLHandler();

      if(handler != null)
      {
        // the connection of the handler, to post the login as on http
        URLConnection connection = handler.getConnection(urlRun);
        // The login is posted the same way as over HTTP, but no status code is checked here; only
        // the reply text is parsed.
        post(connection, getAdminLogin(request));
        in = connection.getInputStream();

        BufferedReader reader = null;
        reader = new BufferedReader(new InputStreamReader(in));
        String line = reader.readLine();

        while(line != null) 
        {
          if(line.equals("ok")) 
          {
            SreeLog.print("Servlet restarted.", SreeLog.INFO);
            ret = catalog.getString("em.servlet.restart");
            break;
          }

          while(line.indexOf("<") >= 0) 
          {
            int lt = line.indexOf("<");
            int gt = line.indexOf(">", lt);
            line = line.substring(0, lt) 
              + (gt < 0 ? "" : line.substring(gt + 1));
          }

          if(!line.equals("")) 
          {
            reader.close();
            throw new Exception("Unable to restart servlet: " + line);
          }

          line = reader.readLine();
        }

        try 
        {
          reader.close();
        }
        catch(Exception e) {
          SreeLog.print(e, SreeLog.ERROR);
        }
      }
    }

    // The old value is null, so the equality check in firePropertyChange never suppresses this
    // event.
    firePropertyChange(this, "security.provider", null,
      SreeEnv.getProperty("security.provider"));
    SreeEnv.setProperty("sree.home", oldHome);
    return ret;
  }

  /**
   * Get the login of the administrator of the session of a request as a form
   * body with the parameters of the login page (adminv and passwdv, byte
   * encoded), by which the report servlet restarts or resets only for an
   * administrator.
   */
  static String getAdminLogin(HttpServletRequest request) {
    // The session is created if absent, and a missing ticket is parsed from ":" instead of null.
    Object ticket = request.getSession(true).getAttribute("admin.security.ticket");
    DefaultTicket login = DefaultTicket.parse(ticket == null ? ":" : ticket.toString());
    return "adminv=" + Tool.byteEncode(login.getName(), true) +
      "&passwdv=" + Tool.byteEncode(login.getPassword(), true);
  }

  /**
   * Post a form body on a connection that is not connected yet.
   */
  static void post(URLConnection connection, String body) throws Exception {
    // Output must be enabled before getOutputStream is called, so the connection must not be
    // connected yet. The body goes out as ISO-8859-1 bytes and the stream is closed here.
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    OutputStream out = connection.getOutputStream();
    out.write(body.getBytes("ISO-8859-1"));
    out.close();
  }

  /**
   * A null or empty type falls back to the server.type property, default "rmi". The comparison
   * ignores case: "corba" gives "//localhost:900/", "server_cluster" gives the configured
   * repository servlet or the example URL, and any other type gives the example URL.
   */
  protected String getDefaultUrl(String serverType) {
    if(serverType == null || serverType.length() == 0) {
      serverType = SreeEnv.getProperty("server.type", "rmi");
    }

    if(serverType.equalsIgnoreCase("corba")) {
      return "//localhost:900/";
    }
    else if(serverType.equalsIgnoreCase("server_cluster")) {
      return SreeEnv.getProperty("replet.repository.servlet", "http://localhost:8080/sree/Examples");
    }
    else {
      return "http://localhost:8080/sree/Examples";
    }
  }

  private static byte[] modulus = { /* KEY_MODULUS_PLACEHOLDER */ };
  private static byte[] pubexp = { 1, 0, 1 };
}
