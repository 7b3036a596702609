package fendato.sree.adm.deploy;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.Properties;
import java.util.Vector;

/**
 * Deploy model is a dto for deploy. it contains data needed in deploying,
 * such as destination directory, jar locations.
 */
public class DeployModel implements Serializable, Cloneable {
	/**
	 * Set the generated war file name.
	 */
	public void setWarName(String warFile) {
		this.warFile = warFile;
	}

	/**
	 * Get the generated war file name.
	 */
	public String getWarName() {
		// The default is computed once and cached, so a later change of sree.home no longer
		// affects it. For example, home "/opt/sree" gives "/opt/sree/sree.war".
		if(this.warFile == null) {
			warFile = getSreeHome() == null ?
					new File(".").getAbsolutePath() + "/sree.war" :
					getSreeHome() + "/sree.war";
		}

		return warFile;
	}

	/**
	 * Set the Admin servlet name.
	 */
	public void setAdminName(String admin) {
		this.admin = admin;
	}

	/**
	 * Get the Admin servlet name.
	 */
	public String getAdminName() {
		return admin == null ? SreeEnv.getProperty("deploy.admin", "/Admin")
			: admin;
	}

	/**
	 * Set the data project.
	 */
	public void setProject(Object project) {
		this.project = project;
	}

	/**
	 * Get the data project.
	 */
	public Object getProject() {
		return this.project;
	}

	/**
	 * Set the deploy destination directory.
	 */
	public void setDeployDir(File deployDir) {
		this.deployDir = deployDir;
	}

	/**
	 * Get the deploy destination directory.
	 */
	public File getDeployDir() {
		return this.deployDir;
	}

	/**
	 * Add class file to the class files needed to work.
	 * @param classFile class file.
	 */
	public void addClassFile(String classFile) {
		// Entries are compared with equals, so adding the same path twice keeps one copy. The
		// other add methods follow the same rule.
		if(classFiles.indexOf(classFile) < 0)
			classFiles.addElement(classFile);
	}

	/**
	 * Remove all class files.
	 */
	public void removeClassFile() {
		if(classFiles != null)
			classFiles.removeAllElements();
	}

	/**
	 * Get the class files needed to work.
	 */
	public Vector getClassFiles() {
		return classFiles;
	}

	/**
	 * Set replet files.
	 */
   	public void setRepletFiles(Vector repletFiles) {
		this.repletFiles = repletFiles;
   	}

	/**
	 * Add replet file to the files needed.
	 * @param replet replet file.
	 */
	public void addRepletFile(String replet) {
		if(repletFiles.indexOf(replet) < 0)
			repletFiles.addElement(replet);
	}

	/**
 	* Remove all replet files.
 	*/
 	public void removeRepletFiles() {
		if(repletFiles != null)
			repletFiles.removeAllElements();
	}

 	/**
	 * Get replet files needed.
 	*/
 	public Vector getRepletFiles() {
 		return repletFiles;
	}

 	/**
	 * Add jar file to the jar files needed.
	 * @param jarFile jar file.
 	*/
	public void addJarFile(String jarFile) {
		if(jarFiles.indexOf(jarFile) < 0)
			jarFiles.addElement(jarFile);
	}

	/**
	 * Remove all jar files.
	 */
	public void removeJarFile() {
		if(jarFiles != null)
			jarFiles.removeAllElements();
	}

	/**
	 * Get all jar files.
	 */
	public Vector getJarFiles() {
		return jarFiles;
	}

	/**
	 * Add file to the serv files.
	 * @param servFile file.
	 */
	public void addServFile(String servFile) {
		if(servFiles.indexOf(servFile) < 0)
			servFiles.addElement(servFile);
	}

	/**
	 * Remove all serv files.
	 */
	public void removeServFile() {
		if(servFiles != null)
			servFiles.removeAllElements();
	}

	/**
	 * Get all serv files.
	 */
	public Vector getServFiles() {
		return servFiles;
	}

   	/**
	 * Set welcome file.
	 */
   	public void setWelcomePage(String welcomePage) {
		this.welcome = welcomePage;
   	}

	/**
	 * Get welcome file.
	 */
	public String getWelcomePage() {
		return welcome == null ? "index.html" : welcome;
	}

   	/**
	 * Set Replet root.
	 */
	public void setRepletRoot(String repletRoot) {
		// A non-null value is also written to SreeEnv, making it the process-wide property; null
		// changes neither. The sree.home, init-arg and cache setters below behave the same way.
		if(repletRoot != null) {
			this.repletRoot = repletRoot;
			SreeEnv.setProperty("replet.root", repletRoot);
		}
	}

   	/**
	 * Get replet root.
	 */
	public String getRepletRoot() {
		return repletRoot == null ? SreeEnv.getProperty("replet.root")
			: repletRoot;
	}

	/**
	 * Set the sree.home.
	 */
	public void setSreeHome(String sreeHome) {
		if(sreeHome != null) {
			this.sreeHome = sreeHome;
			SreeEnv.setProperty("sree.home", sreeHome.toString());
		}
	}

	/**
	 * Get the sree.home.
	 */
	public String getSreeHome() {
		return sreeHome == null ? SreeEnv.getProperty("sree.home", ".")
			: sreeHome;
	}

	/**
	 * Set the sree.home arg for servlet.
	 */
	public void setSreeHomeInitArg(String sreeHomeInitArg) {
		if(sreeHomeInitArg != null) {
			this.sreeHomeInitArg = sreeHomeInitArg;
			SreeEnv.setProperty("sree.home.initArg",
					sreeHomeInitArg.toString());
		}
	}

	/**
	 * Get the sree.home arg for servlet.
	 */
	public String getSreeHomeInitArg() {
		return sreeHomeInitArg == null
			? SreeEnv.getProperty("sree.home.initArg")
			: sreeHomeInitArg;
	}

	/**
	 * Set temp directory.
	 */
	public void setTempDir(File temp) {
		this.tempDir = temp;
	}

	/**
	 * Get temp directory.
	 */
	public File getTempDir() {
		// Defaults to a relative "tempx", resolved against the working directory, until
		// DeployManager stores the real staging directory.
		return tempDir == null ? new File("tempx") : tempDir;
	}

	/**
	 * Get the context url.
	 */
	public String getContextURL(){
		String temp = "";

		if(contextUrl != null)
			return contextUrl;

		// Drops everything up to the first ':', then anything before the first '/' (47). For
		// example, "host:8080/sree" gives "/sree", and so does "http://host:8080/sree" with its
		// host; "/sree" has no ':' so it passes unchanged.
		temp = SreeEnv.getProperty("application.url", "/sree");
		temp = temp.substring(temp.indexOf((int)(':'))+1);

		if(temp.startsWith("//"))
			temp = temp.indexOf('/', 2) < 0 ? "/" : temp.substring(temp.indexOf('/', 2));

		if(temp.startsWith("/"))
			return temp;

		if(temp.indexOf("/") > 0)
			temp = temp.substring(temp.indexOf(47));

		return temp;
	}

	/**
	 * Set the context url.
	 */
	public void setContextURL(String url){
		if(url != null)
			this.contextUrl = url;
	}

	/**
	 * Set the Guide servlet name.
	 */
	public void setURL(String url){
		if(url != null)
			this.url = url;
	}

	/**
	 * Get the Guide servlet name.
	 */
	public String getURL(){
		String temp = "";

		temp = url == null ? SreeEnv.getProperty("repository.servlet.url",
				"/Guide") : this.url;

		return temp;
	}

	/**
	 * Set cache root.
	 */
	public void setCacheRoot(String cacheRoot) {
		if(cacheRoot != null) {
			this.cache = cacheRoot;
        		SreeEnv.setProperty("replet.cache.directory", cacheRoot);
		}
	}

	/**
	 * Get cache root.
	 */
	public String getCacheRoot() {
		return this.cache == null
			? SreeEnv.getProperty("replet.cache.directory",
				getSreeHome() + File.separator + "/tmp") : this.cache;
	}

	/**
	 * Set replet repository name.
	 */
	public void setRepletName(String repName) {
		this.repletName = repName;
	}

	/**
	 * Get replet repository name.
	 */
	public String getRepletName() {
		return this.repletName;
	}

	/**
	 * Set server home.
	 */
	public void setServerHome(String serverHome) {
		this.serverHome = serverHome;
	}

	/**
	 * Get server home.
	 */
	public String getServerHome() {
		return serverHome == null
			? SreeEnv.getProperty("deploy.server.home") : serverHome;
	}

	/**
	 * Set server name.
	 */
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	/**
	 * Get server name.
	 */
	public String getServerName() {
		return serverName == null
			? SreeEnv.getProperty("deploy.server.host") : serverName;
	}

	/**
	 * Set server port.
	 */
	public void setServerPort(String serverPort) {
		this.serverPort = serverPort;
	}

	/**
	 * Get server port.
	 */
	public String getServerPort() {
		return serverPort == null
			? SreeEnv.getProperty("deploy.server.port") : serverPort;
	}

	/* initialize data */
	public void config() {
		String home;

		if((home = getSreeHome().toString()) == null)
			return;

		// init must run first, because it reloads prop from sree.properties, which addToClass
		// reads and rewrites.
		init();

		// Flag true copies the referenced file into WEB-INF/classes. log.output.file and uql.home
		// are only reduced to bare names.
		addToClass("replet.repository.file", true);
		addToClass("security.password.file", true);
		addToClass("schedule.task.file", true);
		addToClass("security.acl.file", true);
		addToClass("log.output.file", false);
		addToClass("uql.home", false);
	        addToClass("query.registry.file", true);
	        addToClass("datasource.registry.file", true);
		addToClass("stylereport.library.file", true);
		addToClass("portal.repository.file", true);

		// Cache and log locations are derived from the cache root, e.g. root "/opt/sree/tmp" gives
		// the cache directory "/opt/sree/tmp/cache".
		prop.put("replet.cache.directory",
			getCacheRoot() + File.separator + "cache");
	        prop.put("html.directory",
			getCacheRoot() + File.separator + "cache");
		prop.put("schedule.log.file",
			getCacheRoot() + File.separator + "log"
			+ File.separator + "schedule.log");
		prop.put("log.output.file",
			getCacheRoot() + File.separator + "log"
			+ File.separator + "sree.log");

		String contextURL = getContextURL();
		if(contextURL.startsWith("/") == false)
			contextURL = "/" + contextURL;

		String repository;
		// Joins the context and servlet URL with exactly one '/', e.g. "/sree" and "Guide" give
		// "/sree/Guide". With host h and port 8080 this becomes "//h:8080/sree/Guide".
		if(getURL().startsWith("/") == false)
			repository = contextURL + "/" + getURL();
		else
			repository = contextURL + getURL();

		if(getServerName() != null && getServerPort() != null)
			repository = "//" + getServerName()
			  + ":" + getServerPort() + repository;

		prop.put("replet.repository.servlet", repository);

		prop.put("license.key", SreeEnv.getProperty("license.key", ""));

		addToLib("etools.jar", null);
		// sree_lite.jar is used only when sree_pro.jar cannot be found.
		addToLib("sree_pro.jar", "sree_lite.jar");
	}

	/* add the file named by a property to the class files and keep only its name */
	private void addToClass(String s, boolean b) {
		String val = prop.getProperty(s);

		if(val == null)
			return;

		if(b)
		    addClassFile(val);

		// The property keeps only the last path component, e.g. "/opt/sree/repository.xml" becomes
		// "repository.xml".
		File file = new File(val);
		String fileName = file.getName();

		// $(sree.home) is kept as the current directory
		if(fileName.trim().equals("$(sree.home)"))
		    fileName = ".";

		prop.put(s, fileName);
	}

	private void addToLib(String first, String second) {
	    String fullName = null;

	    fullName = DeployHelper.getFileFullName(first);

	    if(fullName == null && second != null)
		fullName = DeployHelper.getFileFullName(second);

	    if(fullName != null)
		addJarFile(fullName);
	    else if(second == null)
		SreeLog.print(first + " does not exist ! ", SreeLog.ERROR);
	    else
		SreeLog.print(first + " and " + second + " does not exist ! ",
		    SreeLog.ERROR);
	}

	/* load sree.properties */
	private void init() {
		prop = new Properties();
		FileInputStream in = null;

		// A missing or unreadable file is only logged. prop then stays empty, so config adds no
		// class files from it.
		try {
			in = new FileInputStream(this.getSreeHome() + "/sree.properties");
			if(in == null)
				return;

			prop.load(in);
			in.close();
		}
		catch(Exception e) {
			SreeLog.print(e, SreeLog.ERROR);
		}
		finally {
			if(in != null) {
				try {
					in.close();
				}
				catch(Exception ex) {
				}
			}
		}
	}

	// for DeployManager.
	Properties getProperties() {
		// Returns the live object, not a copy, and DeployManager.addSree removes keys from it.
		return prop;
	}

	Properties prop = null;
	private String warFile;
	private String admin = null;
	private Vector classFiles = new Vector();
	private Vector jarFiles = new Vector();
   	private Vector repletFiles = new Vector();
   	private String repletRoot;
	private Vector servFiles = new Vector();

	private String sreeHome;
	private String sreeHomeInitArg;
	private File tempDir;
	private String url;
	private String repletName;
	private String contextUrl;
	private String cache;

	private String welcome = null;
	private String serverHome = null;
	private String serverName = null;
	private String serverPort = null;
	private File deployDir = null;
	private Object project = null;
}
