package fendato.sree.wizard;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.Properties;
import java.util.Vector;

/**
 * WizardModel, this class contains enough information to generate the
 * deployment war file. All the configuration about application deployment
 * should be kept in this object.
 * WizardModel contains following principal components: Files to be packaged,
 * application configuration properties and other deployment information.
 * Files are added and removed by call several addxxxFile(String file) and
 * removexxxFile() methods. Because in wizard, only controller needs to access
 * the properties like sree.home etc the model should also provide those
 * methods.
 */
public class WizardModel implements Serializable, Cloneable
{
   /**
    * Set the WAR file name.
    * @param warFile WAR file name.
    */
   public void setWarName(String warFile)
   {
      this.warFile = warFile;
   }

   /**
    * Get the WAR file name.
    * @return WAR file name.
    */
   public String getWarName()
   {
      if(warFile == null) {
         // The default is stored, so later changes to sree.home no longer affect the name. For
         // example, home "/opt/sree" gives "/opt/sree/sree.war".
         warFile = getSreeHome() == null
            ? new File(".").getAbsolutePath() + "/sree.war"
            : getSreeHome() + "/sree.war";
      }

      return warFile;
   }

   /**
    * Set the name of admin servlet.
    * @param admin name of admin servlet.
    */
   public void setAdminName(String admin)
   {
      this.admin = admin;
   }

   /**
    * Get the name of admin servlet.
    * @return name of admin servlet.
    */
   public String getAdminName()
   {
      return admin == null ?
         SreeEnv.getProperty("deploy.admin", "/Admin") : admin;
   }

   /**
    * Set the project for export.
    * @param project the project for export.
    */
   public void setProject(Object project)
   {
      this.project = project;
   }

   /**
    * Get the project developer selected.
    * @return object the project developer selected.
    */
   public Object getProject()
   {
      return project;
   }

   /**
    * Set the directory of replet deployed.
    * @param deployDir name of deploy directory.
    */
   public void setDeployDir(File deployDir)
   {
      this.deployDir = deployDir;
   }

   /**
    * Get the directory to deploy replets.
    * @return name of deploy directory.
    */
   public File getDeployDir()
   {
      return deployDir;
   }

   /**
    * Add a class file.
    * @param fileName (complete) class file name to be added.
    */
   public void addClassFile(String fileName) {
      // Duplicates are skipped by an equals-based linear search, so adding the same path twice
      // packages it once.
      if(classFiles.indexOf(fileName) < 0)
         classFiles.addElement(fileName);
   }

   /**
    * Remove the class file.
    */
   public void removeClassFile() {
      if(classFiles != null)
         classFiles.removeAllElements();
   }

   /**
    * Get the class files.
    * @return class files.
    */
   public Vector getClassFiles() {
      return classFiles;
   }
   
   /**
    * Set the replet files.
    * @param repletFiles actual replet files.
    */
   public void setRepletFiles(Vector repletFiles) {
      this.repletFiles = repletFiles;
   }
   
   /**
    * Add a replet file.
    * @param fileName (complete) file name to be added.
    */
   public void addRepletFile(String fileName) {
      // Uses whatever list was passed to setRepletFiles, not a copy.
      if(repletFiles.indexOf(fileName) < 0)
         repletFiles.addElement(fileName);
   }
    
   /**
    * Remove the replet file.
    */
   public void removeRepletFiles() {
      // The null check guards against a null list passed to setRepletFiles.
      if(repletFiles != null)
         repletFiles.removeAllElements();
   }

   /**
    * Get the replet files.
    * @return a replet files.
    */
   public Vector getRepletFiles() {
      return repletFiles;
   }

   /**
    * Add a jar file.
    * @param fileName (complete) jar file name to be added.
    */
   public void addJarFile(String fileName) {
      if(jarFiles.indexOf(fileName) < 0)
         jarFiles.addElement(fileName);
   }

   /**
    * Remove the jar file.
    */
   public void removeJarFile() {
      if(jarFiles != null)
         jarFiles.removeAllElements();
   }

   /**
    * Get the jar files.
    * @return jar files.
    */
   public Vector getJarFiles() {
      return jarFiles;
   }

   /**
    * Add a servlet file.
    * @param fileName (complete) servlet file name to be added.
    */
   public void addServFile(String fileName) {
      if(servFiles.indexOf(fileName) < 0)
         servFiles.addElement(fileName);
   }

   /**
    * Remove the servlet file.
    */
   public void removeServFile() {
      if(servFiles != null)
         servFiles.removeAllElements();
   }

   /**
    * Get the servlet files.
    * @return servlet files.
    */
   public Vector getServFiles() {
      return servFiles;
   }

   /**
    * Set the welcome page of the application.
    * @param welcome welcome page file name.
    */
   public void setWelcomePage(String welcome) {
      this.welcome = welcome;
   }

   /**
    * Get the welcome page of the application.
    * @return welcome page file name.
    */
   public String getWelcomePage() {
      if(welcome == null) {
         // The default is returned but not stored.
         return "index.html";
      }
      return welcome;
   }

   /**
    * Set the replet file root directory.
    * @param repletRoot replet file root directory.
    */
   public void setRepletRoot(String repletRoot) {
      if(repletRoot != null) {
         this.repletRoot = repletRoot;
         // Null is ignored, so a set value cannot be cleared. The value is also written to the
         // global SreeEnv property, so code reading "replet.root" sees it too.
         SreeEnv.setProperty("replet.root", repletRoot);
      }
   }

   /**
    * Get the replet file root directory.
    * @return replet file root directory.
    */
   public String getRepletRoot() {
      return repletRoot == null ?
         SreeEnv.getProperty("replet.root") : repletRoot;
   }

   /**
    * Set the installation home value of the system.
    * @param sreeHome installation home value.
    */
   public void setSreeHome(String sreeHome) {
      if(sreeHome != null) {
         this.sreeHome = sreeHome;
         // Also written to SreeEnv. That keeps the "sree.home" property in step with the local
         // value, and getSreeHome falls back to that property.
         SreeEnv.setProperty("sree.home", sreeHome.toString());
      }
   }

   /**
    * Get the installation home value of the system.
    * @return installation home value of the system.
    */
   public String getSreeHome() {
      // Falls back to "." when neither this model nor SreeEnv has a value.
      return sreeHome == null ? SreeEnv.getProperty("sree.home", ".") : sreeHome;
   }

   /**
    * Set the installation home initial argument value of the system.
    * This value should be . (dot) as different platform has different
    * separator char.
    * @param sreeHomeInitArg installation home initial argument value.
    */
   public void setSreeHomeInitArg(String sreeHomeInitArg) {
      if(sreeHomeInitArg != null) {
         this.sreeHomeInitArg = sreeHomeInitArg;
         SreeEnv.setProperty("sree.home.initArg", sreeHomeInitArg.toString());
      }
   }

   /**
    * Get the installation home initial argument value of the system.
    * @return installation home initial argument value of the system.
    */
   public String getSreeHomeInitArg() {
      return sreeHomeInitArg == null ?
         SreeEnv.getProperty("sree.home.initArg") : sreeHomeInitArg;
   }

   /**
    * Set the temporary directory.
    * @param tempDir Temporary directory.
    */
   public void setTempDir(File tempDir) {
      this.tempDir = tempDir;
   }

   /**
    * Get the temporary directory.
    * @return Temporary directory.
    */
   public File getTempDir() {
      // The default is not stored. A new File for "tempx", relative to the working directory, is
      // returned on each call.
      return tempDir == null ? new File("tempx") : tempDir;
   }


   /**
    * Get the context URL of the web application.
    * @return context URL of the web application.
    */
   public String getContextURL() {
      if(contextUrl != null) {
         return contextUrl;
      }
      String contextURL = SreeEnv.getProperty("application.url", "/sree");
      // contextURL may have format like http://host:port/ or
      // just like /
      contextURL = contextURL.substring(contextURL.indexOf(':') + 1);
      // the host of http://host:port/sree goes too
      if(contextURL.startsWith("//")) {
         int slash = contextURL.indexOf('/', 2);
         contextURL = slash < 0 ? "/" : contextURL.substring(slash);
      }
      if(contextURL.startsWith("/")) {
         return contextURL;
      }
      else {
         // a bare context name such as "sree" gives "/sree"
         int slash = contextURL.indexOf('/');
         return slash < 0 ? "/" + contextURL : contextURL.substring(slash);
      }
  }

   /**
    * Set the context URL of the web application.
    * @param contextURL context URL of the web application.
    */
   public void setContextURL(String contextURL) {
      if(contextURL != null) {
         // Null is ignored, so once set, the derived value from "application.url" is no longer
         // used.
         this.contextUrl = contextURL;
      }
   }

   /**
    * Set the repository servlet URL. This is the relative URL
    * that is relative to context URL.
    * @param url relative URL of the repository servlet URL.
    */
   public void setURL(String url) {
      if(url != null) {
         this.url = url;
      }
   }

   /**
    * Get the repository servlet URL.
    * @return repository servlet URL.
    */
   public String getURL() {
      return url == null ?
         SreeEnv.getProperty("repository.servlet.url", "/Guide") : url;
   }

   /**
    * Set the temporary cache root directory of the replets.
    * @param cache temporary cache root directory of the replets.
    */
   public void setCacheRoot(String cache) {
      if(cache != null) {
         this.cache = cache;
         SreeEnv.setProperty("replet.cache.directory", cache);
      }
   }

   /**
    * Get the temporary cache root directory of the replets.
    * @return temporary cache root directory of the replets.
    */
   public String getCacheRoot() {
      return cache == null ? SreeEnv.getProperty(
                                "replet.cache.directory",
                                 getSreeHome() + File.separator + "/tmp") : cache;
   }

   /**
    * Set the replet name.
    * @param repletName specified replet name.
    */
   public void setRepletName(String repletName) {
      this.repletName = repletName;
   }

   /**
    * Get the replet name. If the value is null, this means we AD generate
    * it automatically.
    * @return replet name.
    */
   public String getRepletName() {
      return repletName;
   }

   /**
    * This is the remote server deploy location.
    * @param serverHome remote server location.
    */
   public void setServerHome(String serverHome) {
      this.serverHome = serverHome;
   }

   /**
    * Get the remote server home location.
    * @return serverHome remote server home location.
    */
   public String getServerHome() {
      if(serverHome == null) {
         return SreeEnv.getProperty("deploy.server.home");
      }

      return serverHome;
   }

   /**
    * Set remote server name.
    * @param serverName remote server name.
    */
   public void setServerName(String serverName) {
      this.serverName = serverName;
   }

   /**
    * Get remote server name.
    * @return remote server name.
    */
   public String getServerName() {
      if(serverName == null) {
         return SreeEnv.getProperty("deploy.server.host");
      }

      return serverName;
   }

   /**
    * Set remote server port.
    * @param serverPort remote server port.
    */
   public void setServerPort(String serverPort) {
      this.serverPort = serverPort;
   }

   /**
    * Get remote server port.
    * @return remote server port.
    */
   public String getServerPort() {
      if(serverPort == null) {
         return SreeEnv.getProperty("deploy.server.port");
      }

      return serverPort;
   }

   /**
    * Generate application configuration properties. This method is
    * called automatically before the model created the war file. So
    * if the configuration files or other path is changed some how,
    * nobody need to be aware.
    */
   public void config()
   {
      String home;
      if((home = getSreeHome().toString()) == null) {
         return;
      }

      // Read the default sree.properties and
      // copy data to prop
      init();

      // Find the actual files used by the system and add
      // the necessary ones into classFiles. The value of
      // the following keys in the properties will be updated
      // to the file names inside the war file.

      addToClass("replet.repository.file", true);

      addToClass("security.password.file", true);

      addToClass("schedule.task.file", true);

      addToClass("security.acl.file", true);

      // With false, only the value is rewritten and nothing is packaged. The put below then
      // replaces this value anyway.
      addToClass("log.output.file", false);

      addToClass("uql.home", false);

      addToClass("query.registry.file", true);

      addToClass("datasource.registry.file", true);

      addToClass("stylereport.library.file", true);
      
      addToClass("portal.repository.file", true);

      // These puts come after addToClass, so the cache-based paths win. With cache root
      // "/var/sree" on Unix they give "/var/sree/cache" and "/var/sree/log/sree.log".
      prop.put("replet.cache.directory", getCacheRoot() + File.separator + "cache");
      prop.put("html.directory", getCacheRoot() + File.separator + "cache");
      prop.put("schedule.log.file", getCacheRoot() + File.separator + "log" + File.separator + "schedule.log");
      prop.put("log.output.file", getCacheRoot() + File.separator + "log" + File.separator + "sree.log");

      String repositoryServlet;
      String contextURL = getContextURL();

      if(!contextURL.startsWith("/")) {
         contextURL = "/" + contextURL;
      }

      // Context "/sree" with URL "Guide" or "/Guide" both give "/sree/Guide".
      if(!getURL().startsWith("/")) {
         repositoryServlet = contextURL + "/" + getURL();
      }
      else {
         repositoryServlet = contextURL + getURL();
      }

      // Both host and port must be known. Then "/sree/Guide" becomes "//host:8080/sree/Guide".
      // Otherwise the path stays relative.
      if(getServerName() != null && getServerPort() != null) {
         repositoryServlet = "//" + getServerName() + ":" +  getServerPort() + repositoryServlet;
      }
      prop.put("replet.repository.servlet", repositoryServlet);
      // add license code
      prop.put("license.key", SreeEnv.getProperty("license.key", ""));

      // adding jar files
      addToLib("etools.jar", null);
      // sree_pro.jar is preferred, and sree_lite.jar is tried only when it is not found.
      addToLib("sree_pro.jar", "sree_lite.jar");
   }

   /**
    * Replace the file path value of a key in the properties with the
    * plain file name, optionally adding the file to the class files.
    *
    * @param key key in properties file contains file path.
    * @param addFile flag to add the file into the class files.
    */
   private void addToClass(String key, boolean addFile)
   {
      // The file is packaged under its full path, but the property keeps only the plain name. For
      // example "/opt/sree/repository.xml" becomes "repository.xml", the name inside the war.
      String val = prop.getProperty(key);
      if(val == null) {
         return;
      }

      if(addFile) {
         addClassFile(val);
      }

      String s = new File(val).getName();
      // A value that is only the "$(sree.home)" placeholder maps to the war root.
      if(s.trim().equals("$(sree.home)"))
      {
         // This is the sreeHome dir
         s = ".";
      }

      prop.put(key, s);
   }

   /**
    * Add a jar file to the jar files, trying the alternative name if the
    * first one could not be found. Logs a message if neither exists.
    */
   private void addToLib(String val1, String val2)
   {
      String s1 = WUtil.getFileFullName(val1);

      // A null result is treated as not found, and only then is the alternative looked up.
      if((val2 != null) && (s1 == null)) {
         s1 = WUtil.getFileFullName(val2);
      }

      if(s1 != null) {
         addJarFile(s1);
      }
      else {
         if(val2 == null) {
            SreeLog.print(val1 + " does not exist ! ");
         }
         else {
            SreeLog.print(val1 + " and " +
               val2 + " does not exist ! " );
         }
      }
   }

   /**
    * Initialize the properties file.
    */
   private void init() {
      prop = new Properties();
      String fileName;
      FileInputStream in = null;

      try {
         fileName = getSreeHome() + "/sree.properties";
         in = new FileInputStream(fileName);
         if(in != null) {
            prop.load(in);
         }
      }
      catch (Exception e) {
         SreeLog.print(e);
      }
      finally {
         try {
            if(in != null) {
               in.close();
            }
         }
         catch(Exception ex) {
         }
      }
   }

   /**
    * Get properties object.
    * @return properties object.
    */
   Properties getProperties() {
      // Returns the live object. It is null until config() has run.
      return prop;
   }

   /**
    * Created by init(), which config() calls, and filled with values rewritten for the war.
    */
   Properties prop = null;

   private String warFile;  // name of output war file
   private String admin = null;    // destination admin servlet name
   private Vector classFiles = new Vector(); // all class files or property files or AD-related files
   private Vector jarFiles = new Vector();   // all jar file or java archieve files needed by system
   private Vector repletFiles = new Vector();
   private String repletRoot;
   private Vector servFiles = new Vector();

   private String sreeHome;  // contains value of sree.home
   private String sreeHomeInitArg;

   private File tempDir;
   private String url;
   private String repletName;  // specified replet name
   private String contextUrl;
   private String cache;
   private String welcome = null;

   // for remote deployment
   private String serverHome = null;
   private String serverName = null;
   private String serverPort = null;
   private File deployDir = null;

   private Object project = null;
}
