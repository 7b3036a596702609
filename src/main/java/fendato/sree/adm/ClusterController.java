/*
 * Serves the cluster settings page of the administration web. A missing or empty action renders
 * the HTML page. Other actions are sent by substring to handlers that either read cluster settings
 * from SreeEnv properties plus live node status into an AJAX reply, or write posted values back to
 * those properties and save them to sree.properties under sree.home. The restartAll action builds
 * one URL per configured host, posts the administrator login to each, and joins the per-host
 * errors into one message.
 */
package fendato.sree.adm;

import fendato.report.internal.KeyUtil;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.XMLContainer;
import fendato.util.Catalog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * ClusterController, controls the cluster configuration page in the
 * administration web.<br>
 *
 */
public class ClusterController extends AdmController {
   public ClusterController() {
      SreeEnv.getProperty("html.character.encode", "UTF-8");
   }

   /**
    * Process the servlet request.
    * @param req servlet request.
    * @param res servlet response.
    */
   public void process(HttpServletRequest req, HttpServletResponse res) {
      try {
         String action = req.getParameter("action");
         String serverURL = SreeEnv.getProperty("replet.adm.servlet", req.getRequestURI());
         Hashtable<String, String> dict = new Hashtable<>();
         Catalog catalog = Catalog.getCatalog();
         dict.put("SERVLET", serverURL);
         dict.put("sessionID", HTMLUtil.getSessionID(req));

         // No action means the first page load; every other value is answered through the AJAX
         // branches below.
         if(action == null || action.equals("")) {
            showPage("/fendato/sree/adm/markup/cluster.html", res, dict);
         }
         else {
            // Routing uses indexOf rather than equals, so both getCluster and editCluster reach
            // processCluster. restartAll contains neither "Cluster" nor "Server", so only the last
            // check fires for it.
            if(action.indexOf("Cluster") != -1) {
               processCluster(req, res);
            }

            if(action.indexOf("Server") != -1) {
               processServer(req, res);
            }

            if(action.equals("restartAll")) {
               String message = processRestartAll(getAdminLogin(req));

               // An empty result means no host reported an error, which includes the case of no
               // hosts configured, so the generic success text is sent instead.
               if(message.length() == 0) {
                  message = catalog.getString("em.cluster.restartAll");
               }

               writeAJAXResult(message, res);
            }
         }
      }
      catch(Exception ex) {
         // Any exception, including the "Undefined action" ones thrown by the handlers, is only
         // logged here and no response body is written.
         SreeLog.print(ex, SreeLog.ERROR);
      }
   }

   /**
    * Get the cluster tab or apply the changes of the cluster tab.
    */
   private void processCluster(HttpServletRequest req, HttpServletResponse res)
      throws Exception
   {
      String action = req.getParameter("action");

      if("getCluster".equals(action)) {
         Catalog catalog = Catalog.getCatalog();
         XMLContainer container = new XMLContainer();

         container.put("sree.home", SreeEnv.getProperty("sree.home", "."));
         container.put("cluster.proxy.url",
            SreeEnv.getProperty("replet.repository.servlet", ""));

         // The probe uses the repository servlet URL with a localhost default, while
         // cluster.proxy.url above shows an empty string when the same property is unset.
         container.put("server.status", getServerStatus(
            SreeEnv.getProperty("replet.repository.servlet",
            "http://localhost:8080/sree/Examples")) ? "Running" : "Stopped");

         container.put("cluster.servlet.uri.tip",
                       catalog.getString("em.common.clusterNode.note"));

         container.put("cluster.servlet.uri",
            SreeEnv.getProperty("cluster.servlet.uri", "/sree/Examples"));

         container.put("cluster.adm.url.tip",
                catalog.getString("em.common.clusterAdmin.note"));

         container.put("cluster.adm.url",
                       SreeEnv.getProperty("cluster.adm.url", ""));

         // The stored key is turned into display text: "roundRobin" shows as "Round Robin" and any
         // other value as "Load-Based". editCluster reverses this mapping.
         container.put("cluster.loadbalance.text",
            SreeEnv.getProperty("cluster.loadbalance.algorithm", "roundRobin").
               equals("roundRobin") ? "Round Robin" : "Load-Based");

         container.put("cluster.scheduler.nodes",
            SreeEnv.getProperty("cluster.scheduler.nodes", ""));

         writeAJAXResult(container, res);
      }
      else if("editCluster".equals(action)) {
         XMLContainer xmlc = createContainer(req);

         SreeEnv.setProperty("cluster.servlet.uri",
            (String) xmlc.get("cluster.servlet.uri"));
         SreeEnv.setProperty("cluster.adm.url",
            (String) xmlc.get("cluster.adm.url"));
         // The posted display text is mapped back: only "Round Robin" stores "roundRobin", and any
         // other text stores "load".
         SreeEnv.setProperty("cluster.loadbalance.algorithm",
            ((String) xmlc.get("cluster.loadbalance.text")).
            equals("Round Robin") ? "roundRobin" : "load");

         processProperties(req);

         // The file is written once, after all the properties above have been set, so a single
         // save covers the whole edit.
         SreeEnv.save(SreeEnv.getProperty("sree.home", ".") + "/sree.properties");
         writeAJAXResult(null, res);
      }
      else {
         throw new Exception("Undefined action: " + action);
      }
   }

   /**
    * Get the server tab or apply the changes of the server tab.
    */
   private void processServer(HttpServletRequest req, HttpServletResponse res)
      throws Exception
   {
      String action = req.getParameter("action");
      Catalog catalog = Catalog.getCatalog();

      if("getServer".equals(action)) {
         SreeEnv.getProperties();
         String uri = SreeEnv.getProperty("cluster.servlet.uri", "/sree/reports");
         String hostList = SreeEnv.getProperty("cluster.servers.hosts", "");
         String licenseList = SreeEnv.getProperty("cluster.servers.licenses", "");
         // Hosts and license keys are parallel comma lists, so the n-th key belongs to the n-th
         // host. Row 0 of the grid holds the localized headers. For example, hosts "a:8080,b:8080"
         // with keys "K1,K2" give three rows: the header, then a:8080/K1/status and
         // b:8080/K2/status.
         StringTokenizer hostTokens = new StringTokenizer(hostList, ",", false);
         StringTokenizer licenseTokens = new StringTokenizer(licenseList, ",", false);
         int row = 0;
         String[][] data = new String[hostTokens.countTokens() + 1][3];
         data[0][0] = catalog.getString("Server");
         data[0][1] = catalog.getString("Key");
         data[0][2] = catalog.getString("Status");

         while(hostTokens.hasMoreTokens()) {
            String host = hostTokens.nextToken();
            data[row + 1][0] = host;
            // The license list must have at least as many entries as the host list. A shorter list
            // makes nextToken throw, and the request ends in process()'s catch.
            data[row + 1][1] = licenseTokens.nextToken();
            data[row + 1][2] =
               getServerStatus("http://" + host + uri) ? "Running" : "Stopped";
            row++;
         }

         writeAJAXResult(getGridModel(data), res);
      }
      else if("addServer".equals(action) ||
         "editServer".equals(action) ||
         "deleteServer".equals(action))
      {
         // Add, edit and delete are handled alike. The client posts the complete, already edited
         // host, license and scheduler-node lists, and these replace the stored ones outright.
         XMLContainer xmlc = createContainer(req);
         String licence = (String) xmlc.get("nlicence");
         String hostList = (String) xmlc.get("cluster.servers.hosts");
         String licenseList =
            (String) xmlc.get("cluster.servers.licenses");
         String nodes = (String) xmlc.get("cluster.scheduler.nodes");

         // Only a newly entered key in nlicence is checked. A result of 0 from KeyUtil.verify2
         // sends the localized invalid-key text and leaves every property unchanged.
         if(licence != null && KeyUtil.verify2(licence, 'E') == 0) {
            writeAJAXResult(catalog.getString("config.dialog.invalidKey"), res);
            return;
         }

         SreeEnv.setProperty("cluster.servers.hosts", hostList);
         SreeEnv.setProperty("cluster.servers.licenses", licenseList);
         SreeEnv.setProperty("cluster.scheduler.nodes", nodes);

         SreeEnv.save(SreeEnv.getProperty("sree.home", ".") + "/sree.properties");
         writeAJAXResult(null, res);
      }
      else {
         throw new Exception("Undefined action: " + action);
      }
   }

   /**
    * Process a request to restart servlets on all cluster nodes.
    * @param login the login of the administrator, posted to each node.
    */
   private String processRestartAll(String login) {
      String hosts = SreeEnv.getProperty("cluster.servers.hosts", "");
      // Splitting an empty property still yields one empty element, which is why the loop guard
      // also tests hosts against "" and skips every request in that case.
      String[] hostList = hosts.split(",");
      String errorMessage = "";

      for(int i = 0; !hosts.equals("") && i < hostList.length; i++) {
         StringBuffer buf = new StringBuffer();

         buf.append("http://");
         buf.append(hostList[i]);
         buf.append(SreeEnv.getProperty("cluster.servlet.uri", "/sree/Examples"));

         String message = restartServer(buf.toString(), login);

         if(message.length() > 0) {
            // Each failure adds one "host: message" line. An empty return therefore tells the
            // caller that every node succeeded.
            errorMessage += hostList[i] + ": " + message + "\n";
         }
      }

      return errorMessage;
   }

   /**
    * Restart the servlet on a cluster node if possible.
    */
   private String restartServer(String url, String login) {
      try {
         // Exceptions are turned into their message, so a failing node does not stop the loop over
         // the remaining hosts.
         return sendRestartRequest(url, login);
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         return ex.getMessage();
      }
   }

   /**
    * Send a restart request to the servlet at the given url.
    * @param login the form body with the login of the administrator.
    */
   private String sendRestartRequest(String repUrl, String login) throws Exception {
      String mesg = new String();
      String s;
      URL url = null;
      BufferedReader br = null;
      Catalog catalog = Catalog.getCatalog();

      try {
         // A malformed URL returns a localized message instead of throwing. processRestartAll then
         // records that message as the host's error.
         String rep = repUrl + "?op=Restart";
         url = new URL(rep);
      }
      catch(Exception e) {
         return catalog.getString("em.servlet.restart.invalidURL", repUrl);
      }

      HttpURLConnection con = (HttpURLConnection) url.openConnection();
      // The login body is handed to post before connect() opens the connection.
      post(con, login);
      con.connect();

      try {
         if(con.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new Exception("Unable to connect to server. Response code " + con.getResponseCode());
         }
      }
      catch(Exception ex) {
         // A non-200 status keeps its "Response code" text. Any other failure from
         // getResponseCode, such as an unknown host, is rethrown as "Unable to resolve URL".
         if(ex.getMessage().indexOf("Response code ") >= 0) {
            throw ex;
         }
         else {
            throw new Exception("Unable to resolve URL " + repUrl);
         }
      }

      br = new BufferedReader(new InputStreamReader(con.getInputStream()));

      // The body is read line by line. A line that is exactly "ok" means success. Any other line
      // that is still non-empty after tags are stripped is raised as the restart error, e.g.
      // "<p>Denied</p>" becomes "Unable to restart servlet: Denied".
      for(s = br.readLine(); s != null; s = br.readLine()) {
         if(s.equals("ok")) {
            SreeLog.print("Servlet restarted.", SreeLog.INFO);
            mesg = catalog.getString("em.servlet.restart");
            break;
         }

         // strip html elements
         while(s.indexOf("<") >= 0) {
            // Each pass cuts from the first "<" through the first ">". For example, "<b>x</b>"
            // becomes "x</b>" and then "x".
            s = s.substring(0, s.indexOf("<")) +
               s.substring(s.indexOf(">") + 1);
         }

         if(!s.equals("")) {
            throw new Exception("Unable to restart servlet: " + s);
         }
      }

      try {
         br.close();
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
      }

      // mesg stays empty when the body has no "ok" line and no text outside tags, e.g. an empty
      // body. The caller counts that as success.
      return mesg;
   }

   /**
    * Check whether the node is running or not.
    */
   private boolean getServerStatus(String url) {
      // A true result is shown as "Running" and a false one as "Stopped".
      return SUtil.isServletRunning(url, null);
   }
}
