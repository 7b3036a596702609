/*
 * A Jetspeed authentication service that extends the Turbine one, so that users known to the
 * report server's session become portal users. init resolves sree.home, keys a thread group with
 * it and sets up the profile helper before the superclass initializes. getAnonymousUser answers
 * ping requests with null, and on first use pings the repository servlet and requires a registered
 * extension. It then builds a confirmed JetspeedUser from the session principal or the
 * administrator flag, and otherwise falls back to the superclass.
 */
package fendato.sree.web.portlet;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.UserEnv;
import fendato.sree.internal.SUtil;
import fendato.sree.web.WebExtManager;
import fendato.util.Catalog;
import fendato.util.KeyRing;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Principal;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;

import org.apache.jetspeed.om.security.JetspeedUser;
import org.apache.jetspeed.om.security.JetspeedUserFactory;
import org.apache.jetspeed.services.JetspeedSecurity;
import org.apache.jetspeed.services.security.LoginException;
import org.apache.jetspeed.services.security.UserException;
import org.apache.jetspeed.services.security.turbine.TurbineAuthentication;
import org.apache.turbine.services.InitializationException;

public class SRJetspeedAuthentication extends TurbineAuthentication {
  public void init(ServletConfig config) throws InitializationException {
    String sreeHome = SUtil.getSreeHome(config);

    if(sreeHome == null) {
      throw new RuntimeException("Unable to determine sree.home");
    }
    SreeEnv.setProperty("sree.home", sreeHome);

    // set principal from the session
    if(getRunData() != null && getRunData().getSession() != null) {
      Principal principal =
      (Principal) getRunData().getSession().getAttribute("sree." + "security.principal");
      KeyRing.setPrincipal(Thread.currentThread(), principal);     
    }

    // initialize thread group
    threadG = new ThreadGroup("SRPortlet");
    this.sreeHome = sreeHome;
    KeyRing.setKey(threadG, sreeHome);
    Catalog.setCatalogGetter(threadG, UserEnv.getCatalogGetter());

    try {
      // A failure while setting up profiles is only logged, so initialization goes on to the
      // superclass.
      helper = new SRJetspeedProfileHelper(config);
      helper.setupProfiles();

    }
    catch(Exception e) {
    	SreeLog.print(e, SreeLog.ERROR);
    }

    super.init(config);
  }

  public JetspeedUser getAnonymousUser() throws LoginException {
    if(getRunData() != null && getRunData().getSession() != null) {
      HttpServletRequest httpReq = getRunData().getRequest();
      // A ping request gets null instead of a user, so no session login takes place.
      if(httpReq != null && "ping".equals(httpReq.getParameter("op"))) {
        SreeLog.print("Successful ping of portal server.", SreeLog.TRACE);
        return null;
      }

      // The key check runs once per instance: success sets keyauthenticated, while a refusal
      // throws and leaves the flag false, so the next call checks again.
      if(!keyauthenticated) {
        // ping the repository server
        try {
          // The repository servlet URL falls back to replet.repository.url; the response is read
          // and discarded, and any failure, such as an empty URL that yields "?op=ping", is
          // ignored.
          String url = SreeEnv.getProperty("replet.repository.servlet",
                                SreeEnv.getProperty("replet.repository.url", ""));
          url += "?op=ping";
          HttpURLConnection con = (HttpURLConnection)(new URL(url)).openConnection();

          con.setRequestMethod("GET");
          con.connect();

          //fetch response
          con.getResponseCode();
          BufferedReader inp = new BufferedReader(new InputStreamReader(con.getInputStream()));
          String retString = null;

          while((retString = inp.readLine()) != null) {
          }

          inp.close();
        } catch (Exception ex) {
          // ignore failures
        }

        // deny access without the Dashboard key
        if(!WebExtManager.getWebExtManager().isRegistered("Dashboard")) {
          SreeLog.print("Dashboard accessed without proper key. Please contact your system administrator.", SreeLog.ERROR);
          throw new LoginException("You do not have permissions to view the dashboard.");
        }

        keyauthenticated = true;
      }

      Principal principal = (Principal) getRunData().getSession().getAttribute(
        "sree." + "security.principal");
      String stringAdministrator = (String) getRunData().getSession().
                                   getAttribute("isAdministrator");

      String userName = null;
      boolean isAdministrator = false;

      // A principal named "anonymous" counts as no principal.
      if(principal != null && !"anonymous".equals(principal.getName())) {
        userName = principal.getName();
      }
      else {
        principal = null;
      }

      // The administrator flag replaces the user name with adminID; the attribute is removed next,
      // so it applies to a single call.
      if(stringAdministrator != null &&
         stringAdministrator.equals("true")) {
        isAdministrator = true;
        userName = adminID;
      }

      getRunData().getSession().removeAttribute("isAdministrator");

      // A portal user is built only for a real principal or an administrator; a failure to create
      // the profile is logged and the user is still returned.
      if(principal != null || isAdministrator) {
        JetspeedUser user;

        try {
          user = JetspeedUserFactory.getInstance(true);
        }
        catch(UserException ue) {
          throw new LoginException("Unacceptable user " + userName, ue);
        }

        user.setUserName(JetspeedSecurity.convertUserName(userName));
        user.setHasLoggedIn(new Boolean(true));
        user.setConfirmed("CONFIRMED");

        try {
          helper.createUserProfile(userName);
        }
        catch(Exception ex) {
          SreeLog.print(ex, SreeLog.ERROR);
        }

        return user;
      }
    }

    return super.getAnonymousUser();
  }

  private ThreadGroup threadG = null;
  private String sreeHome = null;
  private SRJetspeedProfileHelper helper = null;

  public static String adminID = "admin"; //id for admin user
  public boolean keyauthenticated = false;
}
