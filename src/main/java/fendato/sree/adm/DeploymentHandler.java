/*
 * Serves the admin deployment pages, answering page requests with markup and AJAX requests with
 * XML results. process dispatches on op: deployment_ shows the main page or handles its get and
 * edit actions, ops starting with deployment_opt_ show the server options page, and
 * deployment_archive reads or saves the WAR build settings and can build the WAR. An op matching
 * none of these writes nothing. Settings are kept as deployment.* and replet.live.* properties and
 * saved to sree.properties. Building goes through initConfig, which fills a fresh model and
 * manager from those properties, and a property listener replaces that pair when certain
 * environment properties change.
 */
package fendato.sree.adm;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.adm.deploy.DeploymentManager;
import fendato.sree.adm.deploy.DeploymentModel;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.XMLContainer;
import fendato.util.Catalog;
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
class DeploymentHandler extends AdmHandler {
   /**
    * Constructor.
    */
   public DeploymentHandler() {
      // The manager wraps this model instance, so both are replaced together here, in the listener
      // and in initConfig.
      model = new DeploymentModel();
      manager = new DeploymentManager(model);

      addPropertyChangeListener(deployListener);
   }

   /**
    * Process deploy/configuration operations.
    */
   public void process(HttpServletRequest request,
		       HttpServletResponse response)
   {
      // dict is replaced on every request so page values from an earlier request do not carry
      // over.
      dict = new Hashtable();
      uri = new String(SreeEnv.getProperty("replet.adm.servlet",
                                           request.getRequestURI()));
      dict.put("SERVLET", uri);
      dict.put("sessionID", HTMLUtil.getSessionID(request));

      try {
	 String op = request.getParameter("op");
	 String action = request.getParameter("action");

         // Comparing with the literal first means a missing op fails the test instead of throwing;
         // with no action the page itself is rendered, and any action is an AJAX call.
         if("deployment_".equals(op)) {
            if(action == null) {
               showPage("/fendato/sree/adm/markup/deployment.html", response, dict);
            }
            else {
               processDeploymentPage(request, response);
            }
	 }
         else if(op != null && op.toLowerCase().startsWith("deployment_opt_")) {
            processOptions(response, dict, op.substring(15));
         }
         else if("deployment_archive".equals(op)) {
            processArchivePage(request, response);
         }
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
         HTMLUtil.showError(e.toString(), response);
      }
   }

   private void processArchivePage(HttpServletRequest request, HttpServletResponse response)
      throws Exception
   {
      String action = request.getParameter("action");

      // get returns the five archive settings, each defaulting to an empty string; edit also saves
      // deployment.server and deployment.version, which get does not return.
      if("get".equals(action)) {
         XMLContainer container = new XMLContainer();
         container.put("deployment.war.jar",
                       SreeEnv.getProperty("deployment.war.jar", ""));
         container.put("deployment.replet.jar",
                       SreeEnv.getProperty("deployment.replet.jar", ""));
         container.put("deployment.service.files",
                       SreeEnv.getProperty("deployment.service.files", ""));
         container.put("deployment.soap",
                       SreeEnv.getProperty("deployment.soap", ""));
         container.put("deployment.portlet",
                       SreeEnv.getProperty("deployment.portlet", ""));
         writeAJAXResult(container, response);
      }
      else if("edit".equals(action) ||
              "create_deployment_war".equals(action))
      {
         XMLContainer container = createContainer(request);
         SreeEnv.setProperty("deployment.war.jar",
                              (String) container.get("deployment.war.jar"));
         SreeEnv.setProperty("deployment.replet.jar",
                              (String) container.get("deployment.replet.jar"));
         SreeEnv.setProperty("deployment.service.files",
                              (String) container.get("deployment.service.files"));
         SreeEnv.setProperty("deployment.soap",
                              (String) container.get("deployment.soap"));
         SreeEnv.setProperty("deployment.portlet",
                              (String) container.get("deployment.portlet"));
         SreeEnv.setProperty("deployment.server",
                              (String) container.get("deployment.server"));
         SreeEnv.setProperty("deployment.version",
                              (String) container.get("deployment.version"));
         // Saved to sree.properties under sree.home, or under the current directory when sree.home
         // is unset; create_deployment_war saves first, so the build reads the values just
         // submitted.
         SreeEnv.save(SreeEnv.getProperty("sree.home", ".") + "/sree.properties");

         if("create_deployment_war".equals(action)) {
            try {
               // A false result or an exception each ends the request with a message and returns,
               // so the final null result is written only when the build succeeded or no build was
               // asked for.
               if(!createDeploymentWar()) {
                  writeAJAXResult(catalog.getString("Failed to create") + ": " +
                     SreeEnv.getProperty("deployment.war.jar"), response);
                  return;
               }
            }
            catch(Exception e) {
               SreeLog.print(e, SreeLog.ERROR);
               writeAJAXResult(e, response);
               return;
            }
         }

         writeAJAXResult(null, response);
      }
      else {
         throw new Exception("Undefined action: " + action);
      }
   }

   private void processDeploymentPage(HttpServletRequest request,
                                      HttpServletResponse response)
      throws Exception
   {
      String action = request.getParameter("action");

      // Returns the two live flags, defaulting to false and true.
      if("get".equals(action)) {
         XMLContainer container = new XMLContainer();
         container.put("replet.live.deploy",
                       SreeEnv.getProperty("replet.live.deploy", "false"));
         container.put("replet.live.reportfiles",
                       SreeEnv.getProperty("replet.live.reportfiles", "true"));
         writeAJAXResult(container, response);
      }
      else if("edit".equals(action)) {
         XMLContainer container = createContainer(request);
         String applyInfo = null;

         // These keys use underscores, unlike the archive form; each property is changed only when
         // the form sent that key.
         if(container.get("deployment_soap") != null) {
            SreeEnv.setProperty("deployment.soap", (String) container.get("deployment_soap"));
         }

         if(container.get("deployment_portlet") != null) {
            SreeEnv.setProperty("deployment.portlet", (String) container.get("deployment_portlet"));
         }

         SreeEnv.setProperty("replet.live.deploy", (String) container.get("replet.live.deploy"));
         String reportFiles = (String) container.get("replet.live.reportfiles");

         // changing the live report files setting needs a restart
         if(!SreeEnv.getProperty("replet.live.reportfiles", "true").equals(reportFiles)) {
            applyInfo = catalog.getString("em.servlet.deployment.restart");
         }

         SreeEnv.setProperty("replet.live.reportfiles", reportFiles);
         SreeEnv.save(SreeEnv.getProperty("sree.home", ".") + "/sree.properties");
         // The container is cleared and reused, so the response carries only applyInfo.
         container.clear();
         container.put("applyInfo", applyInfo);

         writeAJAXResult(container, response);
      }
      else {
         throw new Exception("Undefined action: " + action);
      }
   }

   private void processOptions(HttpServletResponse response, Hashtable dict,
         String serverType)
      throws Exception
   {
      // Opening the options page resets soap and portlet to no in memory; only a later edit saves
      // them to the file.
      SreeEnv.setProperty("deployment.soap", "no");
      SreeEnv.setProperty("deployment.portlet", "no");
      dict.put("serverType", serverType);

      // all sets SERVER_ALL and any other type sets SERVER_ORTHER; both render the same page.
      if("all".equals(serverType)) {
         dict.put("SERVER_ALL", "true");
      }
      else {
         dict.put("SERVER_ORTHER", "true");
      }

      showPage("/fendato/sree/adm/markup/deployment_weblogic.html", response, dict);
   }

   PropertyChangeListener deployListener = new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent event) {
         String propName = event.getPropertyName();

         // Only these four property names trigger a rebuild of the model and manager.
         if(propName.equals("application.server") || propName.equals("application.url") ||
            propName.equals("repository.servlet.url") || propName.equals("sree.home"))
         {
            model = new DeploymentModel();
            manager = new DeploymentManager(model);
         }
      }
   };

   // initialize the information of the configuration
   private boolean initConfig() {
      // Returns false after logging when home is missing or a listed jar is not an existing file;
      // an empty jar list is allowed.
      model = new DeploymentModel();
      manager = new DeploymentManager(model);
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

      String jarfiles = SreeEnv.getProperty("deployment.replet.jar");

      if(jarfiles != null && jarfiles.length() != 0) {
         String[] jar = Tool.split(jarfiles, ';');

         // A jar list such as a.jar;b.jar with b.jar missing returns false after a.jar was already
         // added to the model.
         for(int i = 0; jar != null && i < jar.length; i++) {
	    if(!(new File(jar[i])).isFile()) {
	       SreeLog.print("The replet jar file: " + jar[i] +
                             " doesn't exist!", SreeLog.ERROR);
	       return false;
	    }

            model.addJarFile(jar[i]);
         }
      }

      String service = SreeEnv.getProperty("deployment.service.files");

      if(service != null && service.length() > 0) {
         String[] serv = Tool.split(service, ';');

         for(int i = 0; i < serv.length; i++) {
            // Each entry is trimmed and an entry that is empty after trimming is skipped.
            String s = serv[i].trim();

            if(s == null || s.length() == 0) {
               continue;
            }

            model.addServFile(s);
         }
      }

      String serverhome = SreeEnv.getProperty("deployment.server", "");
      model.setServerHome(serverhome);

      return true;
   }

   // create a war file of the configured replets, true if successful.
   private boolean createDeploymentWar() throws Exception {
      if(!initConfig()) {
	 return false;
      }

      // Defaults to sree.war under home, for example /opt/sree/sree.war with the platform
      // separator.
      String war = SreeEnv.getProperty("deployment.war.jar",
                                        home + File.separator + "sree.war");
      model.setWarName(war);

      try {
         // An exception propagates to processArchivePage, and the finally block resets the model
         // whatever the outcome.
         return manager.makeWar();
      }
      catch(Exception e) {
	 throw e;
      }
      finally {
	 // don't leave a dirty model
	 model = new DeploymentModel();
      }
   }

   static final String[] index = {"deploy_welcome", "deploy_jar_name",
				  "deploy_service", "deploy_admin",
			          "deploy_war_name", "deploy_server_home"};
   static final String[] index_all = {"deployment_war_jar", "deployment_replet_jar",
                                      "deployment_service_files", "deployment_sree_home"};
   private String deployment_server;
   private String deployment_version;
   private String deployment_soap;
   private String deployment_portlet;
   private String deployment_war_jar;
   private String deployment_replet_jar;
   private String deployment_service_files;
   private String deployment_sree_home = SreeEnv.getProperty("sree.home", ".");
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
   DeploymentModel model = null;
   DeploymentManager manager = null;
   /**
    * Supplies the localized failure and restart messages that are sent in AJAX results.
    */
   private Catalog catalog = Catalog.getCatalog();
}
