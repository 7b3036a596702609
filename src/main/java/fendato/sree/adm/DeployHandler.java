/*
 * Serves the admin pages that set up a replet deployment, either packaging the configured jar and
 * service files into a WAR archive or configuring an application server with them. Each call to
 * process rebuilds the template dictionary, stores request values as properties, and reloads the
 * deploy.* properties into fields and dict through init. It then dispatches on the op parameter to
 * deployWar, deploy or otherOptions, each of which renders a markup page. Build actions go through
 * initConfig, which replaces the shared model and manager with a fresh pair filled from current
 * properties; afterwards the model field is reset to a new empty model.
 */
package fendato.sree.adm;

import fendato.report.filter.DefaultComparer;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.adm.deploy.DeployManager;
import fendato.sree.adm.deploy.DeployModel;
import fendato.sree.internal.HTMLUtil;
import fendato.util.Tool;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The handler for deploy/config a war archive file.
 *
 */
class DeployHandler extends AdmHandler {
   /**
    * Constructor.
    */
   public DeployHandler() {
      // The manager is built over this exact model instance, so the two are always replaced
      // together, here, in the listener and in initConfig.
      model = new DeployModel();
      manager = new DeployManager(model);

      // while some properties change, the deploy model needs to be recreated
      addPropertyChangeListener(deployListener);
   }

   /**
    * Initialize and get configure information from sree.prop.
    */
   void init() {
      // replet jar file name
      deploy_jar_name = SreeEnv.getProperty("deploy.jar.name", "");
      // Each value goes into dict under the key the markup page reads, and missing properties
      // default to an empty string.
      dict.put("deploy_jar_name", deploy_jar_name);

      // WAR file name
      deploy_war_name = SreeEnv.getProperty("deploy.war.name", "");
      dict.put("deploy_war_name", deploy_war_name);

      // Welcome page
      deploy_welcome = SreeEnv.getProperty("deploy.welcome", "");

      // An empty value or the literal none both mean no welcome page: the template gets the
      // checkbox marker deploy_no_welcome=checked and a blank field instead of a path.
      if(deploy_welcome == null || deploy_welcome.length() == 0 ||
	deploy_welcome.equals("none"))
      {
	 dict.put("deploy_no_welcome", "checked");
         dict.put("deploy_welcome", "");
      }
      else {
         dict.put("deploy_welcome", deploy_welcome);
      }

      // administrator servlet
      deploy_admin = SreeEnv.getProperty("deploy.admin", "");

      // Same rule as the welcome page: empty or none checks deploy_no_admin and blanks the field.
      if(deploy_admin == null || deploy_admin.length() == 0 ||
	deploy_admin.equals("none"))
      {
	 dict.put("deploy_no_admin", "checked");
         dict.put("deploy_admin", "");
      }
      else {
         dict.put("deploy_admin", deploy_admin);
      }

      // service files
      deploy_service = SreeEnv.getProperty("deploy.service");

      // deploy.service has no default, so when it is unset the key is left out of dict; a
      // Hashtable does not accept null values.
      if(deploy_service != null) {
         dict.put("deploy_service", deploy_service);
      }

      // server home directory
      deploy_server_home = SreeEnv.getProperty("deploy.server.home", "");
      dict.put("deploy_server_home", deploy_server_home);

      // application server
      application_server = SreeEnv.getProperty("application.server", "");
      // Stored under application_server.def, which leaves the plain application_server key for the
      // sorted server-name array that otherOptions puts there.
      dict.put("application_server.def", application_server);

      deploy_server_host = SreeEnv.getProperty("deploy.server.host", "");
      dict.put("deploy_server_host", deploy_server_host);
      deploy_server_port = SreeEnv.getProperty("deploy.server.port", "");
      dict.put("deploy_server_port", deploy_server_port);
   }

   /**
    * Process deploy/configuration operations.
    */
   public void process(HttpServletRequest request,
		       HttpServletResponse response)
   {
      // dict is a field that the helper methods share; it is replaced at the start of every
      // request so keys such as deploy_no_welcome from an earlier request do not carry over.
      dict = new Hashtable();
      // The replet.adm.servlet property overrides the request URI, and the result becomes the base
      // of every link built in createTable.
      uri = new String(SreeEnv.getProperty("replet.adm.servlet",
                                           request.getRequestURI()));
      dict.put("SERVLET", uri);
      dict.put("sessionID", HTMLUtil.getSessionID(request));

      try {
         // get information from request and save them to sree.properties
         processProperties(request);
	 // init runs after processProperties so the page shows the values that were just submitted,
	 // not the ones stored before this request.
	 init();

	 String op = request.getParameter("op");
	 String action = request.getParameter("action");

         // op deploy_war shows the WAR page, deploy_ shows the server page, and any other value is
         // looked up as an edit sub-page.
         if(op.equals("deploy_war")) {
            deployWar(response, dict, action);
	 }
         else if(op.equals("deploy_")) {
            deploy(response, dict, action);
	 }
         else { // handle the other options
            otherOptions(response, request, dict, op);
         }
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
         HTMLUtil.showError(e.toString(), response);
      }
   }

   /**
    * Deploy a war archive file.
    */
   private void deployWar(HttpServletResponse response,
			   Hashtable dict, String action) throws Exception
   {
      try {
         // Only the Create War File button starts a build; any other action, including none, just
         // redraws the page with the current settings.
         if(action != null && action.equals("Create War File")) {
            if(createWar()) {
               showErrorMsg(dict, "Congratulations! You have created: " +
			    SreeEnv.getProperty("deploy.war.name") +
                            " sucessfully!");
            }
            else {
               showErrorMsg(dict, "Sorry, failed to create: " +
                            SreeEnv.getProperty("deploy.war.name"));
            }
         }
      }
      catch(Exception e) {
         // A failed build writes an error to the response but still falls through, so the table
         // and page are rendered after it.
         SreeLog.print(e, SreeLog.ERROR);
	 HTMLUtil.showError(e.toString(), response);
      }

      createTable(true);
      showPage("/fendato/sree/adm/markup/deploy_war.html", response, dict);
   }

   /**
    * Deploy a set of replets with one application server.
    */
   private void deploy(HttpServletResponse response,
		     Hashtable dict, String action) throws Exception
   {
      try {
         if(action != null && action.equals("Deploy")) {
            if(configServer()) {
               showErrorMsg(dict,  "Congratulations! You have deployed your replets" +
			          " with the application server sucessfully!" +
                                  " Please restart your application server...");

               // The repository servlet URL is recorded only after the server was configured
               // successfully.
               setRepletURLProperty();
            }
            else {
               showErrorMsg(dict, "Sorry, failed to deploy your replets" +
                            " with the application server");
            }
         }
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
	 HTMLUtil.showError(e.toString(), response);
      }

      // false makes the fifth table row the application server instead of the WAR file name.
      createTable(false);
      showPage("/fendato/sree/adm/markup/deploy.html", response, dict);
   }

   /**
    * Renders the sub-page whose name equals op, or an empty HTML body when op matches no entry of
    * index.
    */
   private void otherOptions(HttpServletResponse response,
			     HttpServletRequest request,
			     Hashtable dict, String op) throws Exception {
      String prefix = "/fendato/sree/adm/markup/";
      String page;
      boolean none = true;

      dict.put("deploy", request.getParameter("deploy"));

      if(op.equals("deploy_service") && deploy_service != null
         && deploy_service.length() > 0) {
         dict.put("deploy_service", deploy_service);
      }

      // get server name
      if(op.equals("deploy_server_home")) {
         // Sorts the whole array, indices 0 to length minus 1, with DefaultComparer before it goes
         // to the page.
         String[] ss = manager.getServerNames();
         Tool.qsort(ss, 0, ss.length - 1, true, new DefaultComparer());
         dict.put("application_server", ss);
      }

      // The first matching index entry names the page, for example op deploy_admin gives
      // /fendato/sree/adm/markup/deploy_admin.html; the break stops after that match.
      for(int i = 0; i < index.length; i++) {
         if(op.equals(index[i])) {
            page = prefix + index[i] + ".html";

	    // for IE, the escape character is "\\", but not the same as Netscape
	    if(op.equals("deploy_service") || op.equals("deploy_welcome")) {
               // After Java unescaping, the IE value is the JavaScript regex /[\\]+/g, which
               // matches runs of one or more backslashes, and the other value is /\\/g, which
               // matches each single backslash.
               if(HTMLUtil.isIE(request)) {
	          dict.put("expression", "/[\\\\]+/g");
	       }
	       else {
                  dict.put("expression", "/\\\\/g");
               }
            }

	    none = false;
	    showPage(page, response, dict);
	    break;
         }
      }

      // none stays true only when no entry of index equalled op.
      if(none) {
         HTMLUtil.getWriter(response).println(
            "<HTML><BODY>&nbsp;</BODY></HTML>");
      }
   }

   /**
    * Create a table to show the current configuration information.
    * @param isWar whether it is used for deploying a war archive file.
    */
   void createTable(boolean isWar) {
      // Five label and value rows, with one link per row in urls at the same position.
      String[][] table = new String[5][2];
      String[] urls = new String[table.length];
      String deploy = "";
      table[0][0] = "Welcome Page";
      table[0][1] = deploy_welcome;
      table[1][0] = "Replet Jar File Name";
      table[1][1] = deploy_jar_name;
      table[2][0] = "Service Files";
      if(deploy_service == null) {
         table[2][1] = "";
      }
      else {
         // The service list is stored with semicolon separators and shown one entry per line, so
         // a.jsp;b.gif becomes two lines; an unset property shows as an empty cell.
         table[2][1] = Tool.replace(deploy_service, ";", "\n");
      }
      table[3][0] = "Administrator Servlet Name";
      table[3][1] = deploy_admin;

      if(isWar) {
         table[4][0] = "WAR File Name";
         table[4][1] = deploy_war_name;

	 // On the WAR page every link carries deploy=war; on the server page deploy stays empty, so
	 // row 1 links to uri?op=deploy_jar_name&deploy=.
	 deploy = "war";
	 // the last should be set to a different action
	 urls[4] = uri + "?op=" + index[4] + "&deploy=" + deploy;
      }
      else{
         table[4][0] = "Application Server";
         table[4][1] = application_server;

	 // the last should be set to a different action
	 urls[4] = uri + "?op=" + index[5] + "&deploy=" + deploy;
      }

      dict.put("table.list", table);

      //---- urls ----
      for(int i = 0; i < urls.length - 1; i++) {
	 // The loop stops before the last row because row 4 was already linked above, to index[4] on
	 // the WAR page or index[5] on the server page.
	 urls[i] = uri + "?op=" + index[i] + "&deploy=" + deploy;
      }

      dict.put("table.list.url", urls);

      // target
      dict.put("table.list.target", "deploy_win");
   }

   PropertyChangeListener deployListener = new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent event) {
         String propName = event.getPropertyName();

         // Only application.server, application.url, repository.servlet.url and sree.home trigger
         // a rebuild; other property changes keep the current model and manager.
         if(propName.equals("application.server") || propName.equals("application.url") ||
            propName.equals("repository.servlet.url") || propName.equals("sree.home"))
         {
            model = new DeployModel();
            manager = new DeployManager(model);
         }
      }
   };

   // initialize the information of the configuration
   private boolean initConfig() {
      // Returns false after logging when no home is found, no jar is configured or a listed jar is
      // not an existing file; the caller then reports failure.
      model = new DeployModel();
      manager = new DeployManager(model);
      home = SreeEnv.getProperty("sree.home", ".");

      if(home == null) {
         home = (String)System.getProperties().get("sree.home");
      }

      if(home == null) {
	 SreeLog.print("Cannot find sree.home", SreeLog.ERROR);
	 return false;
      }

      model.setSreeHome(home);
      // initialize the deploy model
      model.config();

      String jarfiles = SreeEnv.getProperty("deploy.jar.name");

      if(jarfiles == null || jarfiles.length() == 0) {
	 SreeLog.print("No replet jar file is specified!", SreeLog.ERROR);
	 return false;
      }

      // Each jar is checked before it is added, so with a.jar;b.jar and b.jar missing, a.jar is
      // already in the model when false is returned.
      String[] jar = Tool.split(jarfiles, ';');

      for(int i = 0; jar != null && i < jar.length; i++) {
	 if(!(new File(jar[i])).isFile()) {
	    SreeLog.print("The replet jar file: " + jar[i] +
                          " doesn't exist!", SreeLog.ERROR);
	    return false;
	 }

         model.addJarFile(jar[i]);
      }

      String welcome = SreeEnv.getProperty("deploy.welcome", "");

      // The welcome file is added as a service file with its full path, and its base name becomes
      // the welcome page: /web/index.html sets index.html.
      if(welcome != null && welcome.length() > 0 && !welcome.equals("none")) {
         model.addServFile(welcome);
         model.setWelcomePage((new File(welcome)).getName());
      }

      String adminserv = SreeEnv.getProperty("deploy.admin", "");

      if(adminserv != null && adminserv.length() > 0 && !adminserv.equals("none")) {
         model.setAdminName(adminserv);
      }

      String service = SreeEnv.getProperty("deploy.service");

      if(service != null && service.length() > 0) {
         String[] serv = Tool.split(service, ';');

         for(int i = 0; i < serv.length; i++) {
	    // Entries are trimmed and any entry that is empty after trimming is skipped.
	    String s = serv[i].trim();
	    if(s == null || s.length() == 0) {
	       continue;
	    }

            model.addServFile(s);
	 }
      }

      String serverhome = SreeEnv.getProperty("deploy.server.home", "");
      model.setServerHome(serverhome);

      // Unlike the server home, host and port have no default and reach the model as null when
      // unset.
      String serverName = SreeEnv.getProperty("deploy.server.host");
      model.setServerName(serverName);

      String serverPort = SreeEnv.getProperty("deploy.server.port");
      model.setServerPort(serverPort);

      return true;
   }

   /**
    * Create a war archive file from the configured replets.
    * @return true if the war file is successfully created, otherwise false.
    */
   private boolean createWar() throws Exception {
      if(!initConfig()) {
	 return false;
      }

      // Defaults to sree.war under home, for example /opt/sree/sree.war with the platform
      // separator.
      String war = SreeEnv.getProperty("deploy.war.name",
                                        home + File.separator + "sree.war");
      model.setWarName(war);

      try {
         // An exception propagates to the catch in deployWar, and the finally block replaces the
         // model whatever the outcome.
         return manager.makeWar();
      }
      catch(Exception e) {
	 throw e;
      }
      finally {
	 // don't leave a dirty model
	 model = new DeployModel();
      }
   }

   /**
    * Deploy replets with the specified application server.
    * @return true if it is successfully deployed, otherwise false.
    */
   private boolean configServer() throws Exception {
      if(!initConfig()) {
	 return false;
      }

      try {
         return manager.configServer();
      }
      catch(Exception e) {
	 throw e;
      }
      finally {
	 // don't leave a dirty model
	 model = new DeployModel();
      }
   }

   /**
    * Set the replet repository servlet url property.
    */
   private void setRepletURLProperty() {
      String protocol = "http://";
      String host = deploy_server_host;
      String port = deploy_server_port;
      String context = model.getContextURL();
      String url = model.getURL();
      SreeEnv.setProperty("replet.repository.servlet", protocol + host +
                          ":" + port + context + url);
   }

   /**
    * Entries 0 to 3 match table rows 0 to 3, entry 4 is the WAR row and entry 5 the server row;
    * each entry also names a sub-page file.
    */
   static final String[] index = {"deploy_welcome", "deploy_jar_name",
				  "deploy_service", "deploy_admin",
			          "deploy_war_name", "deploy_server_home"};

   private String deploy_jar_name;
   private String deploy_war_name;
   private String deploy_welcome;
   private String deploy_admin;
   private String deploy_service;
   private String deploy_server_home;
   private String application_server;
   private String deploy_server_host;
   private String deploy_server_port;
   private String uri = "";
   private String home = "";

   Hashtable dict = null;
   DeployModel model = null;
   DeployManager manager = null;
}
