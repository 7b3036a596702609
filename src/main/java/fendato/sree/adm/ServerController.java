/*
 * Serves the administration requests for the repository server. The op parameter picks either the
 * main page or the server type page, and the action parameter picks the step within it. Main page
 * steps read and save the repository URL, and list, add, edit and remove license keys held in the
 * single comma-separated license.key property. They also start, stop or restart an RMI server
 * through RMIManager, or a CORBA RepositoryServer run as a child java process. Server helpers
 * store the resulting status string in the serverStatus field, which the calling step then reads
 * to build its reply.
 */
package fendato.sree.adm;

import fendato.report.ReportSheet;
import fendato.report.internal.KeyUtil;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.ProcessReader;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.XMLContainer;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextHelper;

/**
* <p>Title: ServerController</p>
* <p>Description: This class handles the management of the servers such as
* RMI server, CORBA server, etc. </p>
*/
class ServerController extends AdmController {

   /** Constructor.
   */
   public ServerController() {
      SreeEnv.getProperty("html.character.encode", "UTF-8");
   }

   /** Standard process method.
   * @param request servlet request
   * @param response servlet response
   */
   public void process(HttpServletRequest request,
                       HttpServletResponse response)
   {
      try {
         // Only "server_" and "server_serverType" are handled; any other op value writes no
         // response.
         String op = request.getParameter("op");
         Hashtable table = new Hashtable();
         // SERVLET holds the replet.adm.servlet property, or the request URI when that property is
         // unset; the table is used only by the main page.
         table.put("SERVLET", new String(SreeEnv.getProperty(
                                  "replet.adm.servlet", request.getRequestURI())));
         table.put("sessionID",  HTMLUtil.getSessionID(request));

         if(op.equals("server_")) {
            processMainPage(request, response, table);
         }
         else if(op.equals("server_serverType")) {
            processServerType(request, response);
         }
      }
      catch(Exception ex) {
         // AJAX callers get the exception back through writeAJAXResult, and page requests get an
         // HTML error page, so the exceptions thrown by the start helpers reach the browser.
         SreeLog.print(ex, SreeLog.ERROR);

         if(isAJAXRequest(request)){
            writeAJAXResult(ex, response);
         }
         else {
            HTMLUtil.showError(ex.getMessage(), response);
         }
      }
   }

   /**
    * Dispatches main page actions; a missing or empty action renders the page, and every other
    * listed action answers with an AJAX result.
    */
   private void processMainPage(HttpServletRequest request,
                        HttpServletResponse response, Hashtable table)
      throws Exception
   {
      // The raw server.type value decides both which URL property is used and which server family
      // the start, stop and restart actions control.
      String st = SreeEnv.getProperty("server.type", "");

      String action = request.getParameter("action");
      Catalog catalog = Catalog.getCatalog();

      if(action == null || action.equals("")) {
         loadMainPage(request, response, table);
      }
      else if("getInfo".equals(action)){
         XMLContainer xmlc = new XMLContainer();
         // A cluster reads its URL from replet.repository.servlet, and every other type reads
         // replet.repository.url; if the property is unset, getDefaultUrl supplies one for the
         // type.
         String sUrl = st.equals("server_cluster") ?
            SreeEnv.getProperty("replet.repository.servlet"):
            SreeEnv.getProperty("replet.repository.url");

         if(sUrl == null) {
            sUrl = getDefaultUrl(st);
         }
         
         xmlc.put("replet.repository.url", sUrl);
         // The status key "Running" or "Stopped" is stored in the field and then translated
         // through the catalog for display.
         serverStatus = getServerStatus(sUrl);
         xmlc.put("server.status", Catalog.getCatalog().getString(serverStatus));
         writeAJAXResult(xmlc, response);
      }
      else if("setInfo".equals(action)) {
         XMLContainer xmlc = createContainer(request);
         String nurl = (String)xmlc.get("replet.repository.url");
         String sUrl;

         // The new URL goes to the same property that getInfo reads for the current type, so a
         // later getInfo returns it.
         if(st.equals("server_cluster")) {
            SreeEnv.setProperty("replet.repository.servlet", nurl);
         }
         else {
            SreeEnv.setProperty("replet.repository.url", nurl);
         }

         SreeEnv.save();
         sUrl = nurl;

         // The status is probed again after saving, although getServerStatus uses the URL only for
         // a cluster.
         serverStatus = getServerStatus(sUrl);
         xmlc = new XMLContainer();
         xmlc.put("server.status", Catalog.getCatalog().getString(serverStatus));
         writeAJAXResult(xmlc, response);
      }
      else if("getKey".equals(action)) {
         String keyStr = SreeEnv.getProperty("license.key", "");
         String[][] data;

         if(keyStr.length() > 0) {
            // Keys are sorted before display, so the grid order does not follow the order in which
            // they were stored.
            String[] keys = keyStr.split(",");
            Arrays.sort(keys);
            // Row 0 is the header pair, and row i+1 holds sorted key i with its description; for
            // example, two keys give a 3 by 2 grid.
            data = new String[keys.length + 1][2];
            data[0][0] = catalog.getString("License Key");
            data[0][1] = catalog.getString("License Key Type");

            for(int i = 0; i < keys.length; i++) {
               data[i + 1][0] = keys[i];
               data[i + 1][1] = getLicenseDesc(keys[i]);
            }
         }
         else { // no license key
            data = new String[1][2];
            data[0][0] = catalog.getString("License Key");
            data[0][1] = catalog.getString("License Key Type");
         }

         writeAJAXResult(getGridModel(data), response);
      }
      else if("addKey".equals(action) || "editKey".equals(action) ||
              "deleteKey".equals(action)) {
         String keyStr = SreeEnv.getProperty("license.key", "");
         XMLContainer xmlc = createContainer(request);
         String oldLicenseKey = (String) xmlc.get("oldKey");
         String licenseKey = (String) xmlc.get("newKey");
         // A nonzero result from verify2 with type 'E' counts as valid; a delete request that
         // carries no newKey skips the check below.
         final int dresult = KeyUtil.verify2(licenseKey, 'E');
         boolean success = dresult != 0;

         if(licenseKey != null && !success) {
            String errorMessage = catalog.getString("config.dialog.invalidKey");
            writeAJAXResult(errorMessage, response);
            return;
         }

         // Adding puts a comma only when keys already exist, so "" becomes "K1" and "K1" becomes
         // "K1,K2".
         if("addKey".equals(action)) {
            if(keyStr.length() > 0) {
               keyStr += ",";
            }

            keyStr += licenseKey;
         }
         else if("editKey".equals(action)) {
            // replaceAll rewrites every occurrence of oldKey in the stored string with the new
            // key.
            keyStr = keyStr.replaceAll(oldLicenseKey, licenseKey);
         }
         else if("deleteKey".equals(action)) {
            // Removing a key leaves its separator behind, for example "A,B,C" minus B gives "A,,C"
            // and minus A gives ",B,C". The steps below trim one edge comma and collapse ",," to
            // ",", which yields "A,C" and "B,C".
            keyStr = keyStr.replaceAll(oldLicenseKey, "");

            if(keyStr.startsWith(",")) {
               keyStr = keyStr.substring(1);
            }
            else if(keyStr.endsWith(",")) {
               keyStr = keyStr.substring(0, keyStr.length() - 1);
            }

            keyStr = keyStr.replaceAll(",,", ",");
         }

         // The whole rewritten list replaces the property and is saved at once.
         SreeEnv.setProperty("license.key", keyStr);
         SreeEnv.save();

         writeAJAXResult(null, response);
      }
      else if(action.equals("start") || action.equals("stop") ||
              action.equals("restart")) {
         // Only the rmi and corba types have start, stop or restart handlers; for other types
         // serverStatus keeps whatever value was last stored in this controller.
         if(action.equals("start")) {
            if(st.equals("rmi")) {
               startRMIServer(request, response);
            }
            else if(st.equals("corba")) {
               startCORBAServer(request, response);
            }
         }
         else if(action.equals("stop")) {
            if(st.equals("rmi")) {
               stopRMIServer(request, response);
            }
            else if(st.equals("corba")) {
               stopCORBAServer(request, response);
            }
         }
         else if(action.equals("restart")) {
            if(st.equals("rmi")) {
               restartRMIServer(request, response);
            }
            else if(st.equals("corba")) {
               restartCORBAServer(request, response);
            }
         }

         // The reply reports the status set by the helper that just ran.
         XMLContainer xmlc = new XMLContainer();
         xmlc.put("server.status", catalog.getString(serverStatus));
         writeAJAXResult(xmlc, response);
      }
   }

   // handle the change of server type, includes servlet, rmi, corba.
   private void processServerType(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
      String action = request.getParameter("action");
      Hashtable table = new Hashtable();

      // With no action, the server type page is rendered with the current type's radio button
      // checked; an unset or unknown type checks the servlet option.
      if(action == null) {
         String st = SreeEnv.getProperty("server.type", "");

         if(st.equals("server_cluster")) {
            table.put("servercluster.type.checked", "CHECKED");
         }
         else if(st.equals("rmi")) {
            table.put("rmi.type.checked", "CHECKED");
         }
         else if(st.equals("corba")) {
            table.put("corba.type.checked", "CHECKED");
         }
         else {
            table.put("servlet.type.checked", "CHECKED");
         }

         showPage("/fendato/sree/adm/markup/server_type.html", response, table);
      }
      else if("set".equals(action)) {
         String type = request.getParameter("serverType");
         String oldType = SreeEnv.getProperty("server.type", "");

         // stop the old server before changing the server type
         if(!oldType.equals(type)) {
            if(oldType.equals("rmi")) {
               stopRMIServer(request, response);
            }
            else if(oldType.equals("corba")) {
               stopCORBAServer(request, response);
            }
         }

         // servlet, server_cluster and any unmatched type map to LOCAL, rmi maps to RMI and corba
         // maps to CORBA.
         String repProtocol = "LOCAL";

         if(type.equals("servlet")) {
            repProtocol = "LOCAL";
         }
         else if(type.equals("server_cluster")) {
            repProtocol = "LOCAL";
         }
         else if(type.equals("rmi")) {
            repProtocol = "RMI";
         }
         else if(type.equals("corba")) {
            repProtocol = "CORBA";
         }

         // fire property change event
         firePropertyChange(this, "server.type",
                            SreeEnv.getProperty("server.type"), type);

         // The property change event fires before these writes, so listeners receive the old
         // server.type value read from SreeEnv.
         SreeEnv.setProperty("server.type", type);
         SreeEnv.setProperty("replet.repository.protocol", repProtocol);
         SreeEnv.save();

         writeAJAXResult(null, response);
      }
   }

   /**
    * Throws when the RMI ping still fails after the start request, so the caller reports an error
    * instead of a status.
    */
   private void startRMIServer(HttpServletRequest request,
      HttpServletResponse response)
      throws Exception {
      rmiManager.startRMI();
      serverStatus = getRMIStatus();

      if(serverStatus.equalsIgnoreCase("stopped")) {
         throw new Exception("Cannot Start. Please review the log for details.");
      }
   }

   private void stopRMIServer(HttpServletRequest request,
      HttpServletResponse response)
      throws Exception {
      // A stop is sent only when a ping answers; either way the status is read again.
      if(rmiManager.pingRMI()) {
         rmiManager.stopRMI();
      }

      serverStatus = getRMIStatus();
   }

   private void restartRMIServer(HttpServletRequest request,
      HttpServletResponse response)
      throws Exception {
      // Like the start path, a restart that leaves the server unreachable by ping ends in an
      // exception.
      rmiManager.restartRMI();
      serverStatus = getRMIStatus();

      if(serverStatus.equalsIgnoreCase("stopped")) {
         throw new Exception("Cannot Start. Please review the log for details.");
      }
   }

   private void startCORBAServer(HttpServletRequest request,
      HttpServletResponse response)
      throws Exception {
      // check the status and if stopped, then start
      serverStatus = getCorbaStatus();

      // A CORBA server that is already running is left alone. startCORBA logs its own failures
      // rather than throwing, so the second status check is what raises the error.
      if(serverStatus.equalsIgnoreCase("stopped")) {
         startCORBA();
      }

      serverStatus = getCorbaStatus();

      if(serverStatus.equalsIgnoreCase("stopped")) {
         throw new Exception("Cannot Start. Please review the log for details.");
      }
   } // end startCORBAServer()

   private void stopCORBAServer(HttpServletRequest request,
      HttpServletResponse response)
      throws Exception {
      // The status is read after stopCORBA has unbound the name and ended any child process.
      stopCORBA();
      serverStatus = getCorbaStatus();
   }

   private void restartCORBAServer(HttpServletRequest request,
      HttpServletResponse response)
      throws Exception {
      // restartCORBA reuses the serverStatus field for its running check before this line
      // overwrites it with the final status.
      restartCORBA();
      serverStatus = getCorbaStatus();
   }

  /**
   * Starts CORBA server in separate process and waits for bind to occur
   */
   private void startCORBA() {
      // The port comes from replet.repository.url, using the same parsing as stopCORBA and
      // getCorbaStatus, so all three reach the same naming service port.
      String sUrl = SreeEnv.getProperty("replet.repository.url");

      if(sUrl == null || sUrl.equals("")) {
         sUrl = "//localhost:1050/";
      }

      String sPort;
      String sDefaultPort = "900";

      // Slashes become spaces and are trimmed, so "//localhost:1050/" becomes "localhost:1050" and
      // splits on ':' into host "localhost" and port "1050".
      String sProcessedUrl = sUrl.replace('/', ' ').trim();
      StringTokenizer tokenizer = new StringTokenizer(sProcessedUrl, ":", false);
      tokenizer.nextToken(); // skip the host
      // A URL without a port, such as "//host/", leaves no second token, so the empty string falls
      // back to port 900.
      sPort = (tokenizer.hasMoreTokens()) ? tokenizer.nextToken() : "";

      if(sPort.equals("")) {
         sPort = sDefaultPort;
      }
      else if(sPort == null) {
         sPort = sDefaultPort;
      }

      String home = SreeEnv.getProperty("sree.home");

      if(home == null || home.equals("")) {
         home = ".";
      }

      // The child JVM gets its arguments as an array, so the home path is passed as one argument
      // even if it contains spaces; sCommand exists only for the log line.
      final String[] sCommandArgs = {
         "java", "-Dsree.home=" + home,
         "fendato.sree.corba.RepositoryServer", "-ORBInitialPort", sPort.trim()
      };
      final String sCommand = "java -Dsree.home=" + home +
         " fendato.sree.corba.RepositoryServer -ORBInitialPort " + sPort;
      SreeLog.print("Executing : " + sCommand, SreeLog.INFO);

      // A child process still held from an earlier start is stopped first, so this controller
      // keeps at most one RepositoryServer process.
      if(corbaProcess != null) {
               stopCORBA();
      }

      if(corbaProcess == null) {
         try {
            // The child JVM is started by a new process launch.
            corbaProcess = runTime.exec(sCommandArgs);
            Thread.currentThread();

            // The new process is handed to ProcessReader before the polling starts.
            ProcessReader pr = new ProcessReader(corbaProcess);
            pr.read();
            // wait for the bind to occur or until the process ends
            String status = getCorbaStatus();
            int totalTime = 0;
            boolean canWrite = true;

            // The lookup is polled up to 5 times, about 500 ms apart, so the wait lasts roughly
            // 2.5 seconds unless the name appears first.
            while(status.equalsIgnoreCase("stopped") && totalTime < 5) {
               try {
                  // Process.exitValue throws IllegalThreadStateException while the child is still
                  // alive; if it returns, the child has exited and polling stops.
                  corbaProcess.exitValue();
                  canWrite = false;
                  break;
               }
               catch(Exception e) { // no available exit code
                  // The catch branch means the child is still running, so the loop waits and
                  // checks the name service again.
                  Thread.sleep(500);
                  Thread.yield();
                  totalTime++;

                  if(!canWrite) {
                     throw new Exception("Unable to bind RepositoryServer");
                  }

                  status = getCorbaStatus();
               }
            }
         }
         catch(Exception e) {
               // Failures are only logged here; startCORBAServer detects them through its own
               // status check.
               SreeLog.print("ServerController.startCORBA Exception : ", SreeLog.ERROR);
               SreeLog.print(e, SreeLog.ERROR);
         }
      }
   } // end startCORBA()

   private void stopCORBA() {
      // The port is parsed the same way as in startCORBA, for example the default
      // "//localhost:1050/" gives 1050.
      String sUrl = SreeEnv.getProperty("replet.repository.url");

      if(sUrl == null || sUrl.equals("")) {
         sUrl = "//localhost:1050/";
      }

      String sPort;
      String sDefaultPort = "900";
      String sProcessedUrl = sUrl.replace('/', ' ').trim();
      StringTokenizer tokenizer = new StringTokenizer(sProcessedUrl, ":", false);
      tokenizer.nextToken(); // skip the host
      sPort = (tokenizer.hasMoreTokens()) ? tokenizer.nextToken() : "";

      if(sPort.equals("")) {
         sPort = sDefaultPort;
      }
      else if(sPort == null) {
         sPort = sDefaultPort;
      }

      // A short-lived ORB is created with the configured initial port and the SreeEnv properties;
      // the finally block destroys it.
      String[] props = {"-ORBInitialPort", sPort};
      ORB orb = ORB.init(props, SreeEnv.getProperties());
      org.omg.CORBA.Object objRef = null;

      try {
         org.omg.CORBA.Object nameServiceRef =
            orb.resolve_initial_references("NameService");
         NamingContext ncRef = NamingContextHelper.narrow(nameServiceRef);
         NameComponent nc = new NameComponent("RepletRepository", "");
         NameComponent[] nPath = {nc};
         // unbind the RepletRepository from the Name Service
         try {
            // Removing the RepletRepository binding makes getCorbaStatus report "Stopped" even
            // before the process is destroyed.
            ncRef.unbind(nPath);
         }
         catch(Exception e) {
            SreeLog.print("Name Service for RepletRepository Not Available ... ",
                        SreeLog.ERROR);
            SreeLog.print(e, SreeLog.ERROR);
         }
      }
      catch(Exception e) {
         SreeLog.print("Primary Name Service Not Available ... ", SreeLog.ERROR);
      }
      finally {
         orb.destroy();
      }

      // The child process is destroyed even if the unbind failed, and the handle is cleared so
      // that startCORBA may launch a new one.
      if(corbaProcess != null) {
         corbaProcess.destroy();
         corbaProcess = null;
      }
   } // end stopCORBA()

   private void restartCORBA() {
      // The server is stopped only when the name resolves, and then startCORBA runs in every case.
      serverStatus = getCorbaStatus();

      if(serverStatus.equalsIgnoreCase("running")) {
         stopCORBA();
      }

      startCORBA();
   }

   private void loadMainPage(HttpServletRequest request,
      HttpServletResponse response, Hashtable table)
      throws Exception {
      String st = SreeEnv.getProperty("server.type", "");
      Catalog catalog = Catalog.getCatalog();
      // typeSaved keeps the raw type, because st is replaced below by a localized label.
      String typeSaved = st;

      // Display values of "none" hide sections of the page. Servlet mode hides the server, start
      // and stop controls, a cluster also hides restart, and rmi or corba hide the servlet
      // section.
      if(st.equals("servlet")) {
         table.put("serverDisp", "none");
         table.put("startBtnDisp", "none");
         table.put("stopBtnDisp", "none");
         st = catalog.getString("em.serverType.embedEngine");
         SreeLog.print("Server type \"Servlet\" configuration in the ServerController", SreeLog.INFO);
      }
      else if(st.equals("server_cluster")) {
         table.put("serverDisp", "none");
         table.put("startBtnDisp", "none");
         table.put("stopBtnDisp", "none");
         table.put("restartBtnDisp", "none");
         st = catalog.getString("em.severType.clusting");
      }
      else if(st.equals("rmi")) {
         table.put("servletDisp", "none");
         st = catalog.getString("RMI server");
      }
      else if(st.equals("corba")) {
         table.put("servletDisp", "none");
         st = catalog.getString("CORBA server");
      }
      else {
         // An unknown type is logged, and its raw value is shown as the type label.
         SreeLog.print("Invalid Server Type", SreeLog.ERROR);
      }

      table.put("server.type", st);
      table.put("sree.home", SreeEnv.getProperty("sree.home", "."));

      // get the server url
      String sUrl = typeSaved.equals("server_cluster") ?
         SreeEnv.getProperty("replet.repository.servlet"):
         SreeEnv.getProperty("replet.repository.url");

      // A cluster uses replet.repository.servlet and every other type uses replet.repository.url,
      // matching the getInfo action.
      if(sUrl == null) {
         sUrl = getDefaultUrl(typeSaved);
      }

      serverStatus = getServerStatus(sUrl);
      // The localized status text is passed through Tool.byteEncode before it goes into the page
      // table.
      table.put("server.status", Tool.byteEncode(Catalog.getCatalog().getString(serverStatus)));
      table.put("server.version", ReportSheet.getVersion());
      table.put("server.build", Tool.getBuildNumber());
      table.put("server.type.saved", typeSaved);

      // Write the page
      showPage("/fendato/sree/adm/markup/main.html", response, table);
   }

   /**
    * Returns "Running" when RMIManager answers a ping and "Stopped" otherwise; both are keys
    * looked up in the catalog.
    */
   private String getRMIStatus() {
      String rmiSTR = "Stopped";

      if(rmiManager.pingRMI()) {
         rmiSTR = "Running";
      }

      return rmiSTR;
   }

   /**
    * A cluster is checked through SUtil.isServletRunning on the given URL, while rmi and corba use
    * their own probes. Servlet and unknown types always report "Stopped".
    */
   private String getServerStatus(String url) {
      String st = SreeEnv.getProperty("server.type", "");
      String serverStatus = "Stopped";

      if(st.equals("server_cluster")) {
         if(SUtil.isServletRunning(url, null)){
            serverStatus = "Running";
         }
      }
      else if(st.equals("rmi")) {
         serverStatus = getRMIStatus();
      }
      else if(st.equals("corba")) {
         serverStatus = getCorbaStatus();
      }

      return serverStatus;
   }

   /**
    * Each call builds and destroys its own ORB, so a status check costs one name service round
    * trip.
    */
   private String getCorbaStatus() {
      String corbaSTR = "Stopped";
      String sUrl = "";
      String sPort;
      String sDefaultPort = "900";

      try {
         sUrl = SreeEnv.getProperty("replet.repository.url");
      }
      catch(Exception e) {}

      if(sUrl == null || sUrl.equals("")) {
         sUrl = "//localhost:1050/";
      }

      // The port is parsed the same way as in startCORBA and stopCORBA; with no port in the URL it
      // falls back to 900.
      String sProcessedUrl = sUrl.replace('/', ' ').trim();
      StringTokenizer tokenizer = new StringTokenizer(sProcessedUrl, ":", false);
      tokenizer.nextToken(); // skip the host
      sPort = (tokenizer.hasMoreTokens()) ? tokenizer.nextToken() : "";

      if(sPort.equals("")) {
         sPort = sDefaultPort;
      }
      else if(sPort == null) {
         sPort = sDefaultPort;
      }

      String[] props = {"-ORBInitialPort", sPort};
      ORB orb = ORB.init(props, SreeEnv.getProperties());
      org.omg.CORBA.Object objRef = null;

      try {
         org.omg.CORBA.Object nameServiceRef =
            orb.resolve_initial_references("NameService");
         NamingContext ncRef = NamingContextHelper.narrow(nameServiceRef);
         NameComponent nc = new NameComponent("RepletRepository", "");
         NameComponent[] nPath = {nc};

         try {
            // The server counts as running only when the naming service returns a non-null
            // reference for RepletRepository; any lookup failure reports "Stopped".
            objRef = ncRef.resolve(nPath);

            if(objRef != null) {
               corbaSTR = "Running";
            }
         }
         catch(Exception e) {
            corbaSTR = "Stopped";
            SreeLog.print("Name Service for RepletRepository Not Available ... ", SreeLog.ERROR);
         }
      }
      catch(Exception e) {
         corbaSTR = "Stopped";
         SreeLog.print("Primary NameService Not Available ... ", SreeLog.ERROR);
      }
      finally {
         orb.destroy();
      }

      return corbaSTR;
   }

   /**
    * Builds a one-line summary of a comma-separated key list, counted by type; for example two
    * keys worth one CPU each plus one valid D key give "2 CPU(s), 1 Developer(s)".
    */
   static String getLicenseDesc(String keyStr) {
      // A null or empty list gives the same text as a list in which nothing was counted.
      if(keyStr == null || keyStr.equals("")) {
         return "None installed";
      }

      StringBuffer buffer = new StringBuffer();
      String[] keys = Tool.split(keyStr, ',');
      int verror = 0;
      int errorKey = 0;
      int cpus = 0;
      int sessions = 0;
      int runtimes = 0;

      for(int i = 0; i < keys.length; i++) {
         // D and T keys that pass verify2 with their own first letter count as developers; a D or
         // T key that fails moves on to the checks below.
         if((keys[i].startsWith("D") || keys[i].startsWith("T")) &&
            KeyUtil.verify2(keys[i], keys[i].charAt(0)) != 0)
         {
            verror++;
            continue;
         }

         // N keys that pass verify1 count as client runtimes.
         if(keys[i].startsWith("N") && KeyUtil.verify1(keys[i]) != 0) {
            runtimes++;
            continue;
         }

         // Any other key adds its CPU count when positive, or else its session count; a key with
         // neither counts as invalid.
         int k = KeyUtil.getCPUs(keys[i]);

         if(k > 0) {
            cpus += k;
            continue;
         }

         k = KeyUtil.getSessions(keys[i]);

         if(k > 0) {
            sessions += k;
            continue;
         }

         errorKey++;
      }

      // Parts are joined with ", " in this fixed order: CPUs, sessions, developers, runtimes,
      // invalid.
      if(cpus > 0) {
         buffer.append(cpus + " CPU(s)");
      }

      if(sessions > 0) {
         if(buffer.length() > 0) {
            buffer.append(", ");
         }

         buffer.append(sessions + " Session(s)");
      }

      if(verror > 0) {
         if(buffer.length() > 0) {
            buffer.append(", ");
         }

         buffer.append(verror + " Developer(s)");
      }

      if(runtimes > 0) {
         if(buffer.length() > 0) {
            buffer.append(", ");
         }

         buffer.append(runtimes + " Client Runtime(s)");
      }

      if(errorKey > 0) {
         if(buffer.length() > 0) {
            buffer.append(", ");
         }

         buffer.append(errorKey + " Invalid");
      }

      if(buffer.length() == 0) {
         return "None installed";
      }
      else {
         return buffer.toString();
      }
   }

   /**
    * Starts, stops and pings the RMI server; each status check calls pingRMI on it.
    */
   private RMIManager rmiManager = new RMIManager();
   /**
    * Handle of the CORBA child process started by this controller; it is null when none is held,
    * and stopCORBA clears it.
    */
   private Process corbaProcess = null;
   private Runtime runTime = Runtime.getRuntime();
   /**
    * Last status key stored by a server helper or status check; the start, stop and restart reply
    * reads it after the helper runs.
    */
   private String serverStatus = "";
   private String servletStatus = "";
   private Vector slaveList = new Vector();
}
