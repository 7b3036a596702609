/*
 * Holds the settings for building a deployment war: the war name, server name, version and port,
 * the context and servlet URLs, the home and cache directories, and lists of class, replet, jar
 * and service files that skip duplicates. Many getters fall back to an SreeEnv property or a fixed
 * default while their field is null, and the setters for replet root, sree home, init argument and
 * cache root ignore null and also write the value into SreeEnv. config() reads sree.properties
 * from the home into prop, moves file-valued entries into the class file list, and fills in the
 * cache, log and repository servlet entries.
 */
package fendato.sree.wizard;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.Properties;
import java.util.Vector;

/**
 * DeploymentModel.
 * We deploy the SREE into any J2EE web server by creating a war file.
 * A war file is a file that has all the contents that should be part of
 * an web application. Once we have this, we can deploy it using any of
 * the web application servers. The war file needs lots of parameters like
 * the WebApp JAR, Repository JARs, context URL for the WebApp, the server to
 * be deployed on.  This class takes care of these.
 *
 */

public class DeploymentModel implements Serializable, Cloneable {
	public void setWarName(String warFile) {
		this.warFile = warFile;
	}
	
	public String getWarName(){
		if(warFile==null){
			// The computed default is stored in warFile, so a later change to the home no longer
			// changes the war name once this getter has run. The current-directory branch runs
			// only if getSreeHome returns null.
			warFile=(getSreeHome()==null)?(new File(".").getAbsolutePath()+"/sree.war")	:
			(getSreeHome()+"/sree.war");
		}
		
		return warFile;
	}
	
	/**
	 * Set the admin name.
	 */
	public void setAdminName(String admin) {
		this.admin = admin;
	}

	/**
	 * Get the admin name.
	 */
	public String getAdminName() {
		return admin == null ? SreeEnv.getProperty("deploy.admin", "/Admin")
			: admin;
	}

	/**
	 * Sets the Project.
	 * @param project 
	 */
	public void setProject (Object project) {
		this.project = project;
	}

	public Object getProject () {
		return project;
	}

	/**
	 * Sets the deployDir.
	 * @param deployDir The deployDir to set
	 */
	public void setDeployDir(File deployDir) {
		this.deployDir = deployDir;
	}

	/**
	 * Gets the deployDir.
	 * @return deployDir The deployDir to get
	 */
	public File getDeployDir() {
		return deployDir;
	}

	public void addClassFile(String classFile){
		// Duplicates are found with indexOf, which compares with equals, so the same path string
		// is only kept once.
		if(classFiles.indexOf(classFile)<0){
			classFiles.addElement(classFile);
		}
	}
	
	public void removeClassFile(){
		if (classFiles != null)
			classFiles.removeAllElements();
	}
	
	//classFiles
	public Vector getClassFiles() {
		return classFiles;
	}
	
	//setRepletFiles
	public void setRepletFiles(Vector repletFiles) {
		// The given vector replaces the list itself, so later addRepletFile calls change the
		// caller's vector, and passing null makes addRepletFile throw NullPointerException.
		this.repletFiles = repletFiles;
	}
	public void addRepletFile(String repletFile) {
		if(repletFiles.indexOf(repletFile)<0){
			repletFiles.addElement(repletFile);
		}
	}
	public void removeRepletFiles(){
		if (repletFiles != null)
			repletFiles.removeAllElements();
	}
	//repletFiles
	public Vector getRepletFiles() {
		return repletFiles;
	}
	
	public void addJarFile(String jarFile) {
		if(jarFiles.indexOf(jarFile)<0)
		jarFiles.addElement(jarFile);
	}

	public void removeJarFile(){
		if (jarFiles != null)
			jarFiles.removeAllElements();
	}
	//jarFiles
	public Vector getJarFiles() {
		return jarFiles;
	}

	public Vector getAllFiles (String type) {
		return jarFiles;
	}
	
	//servFiles
	public void addServFile (String servFile) {
		if(servFiles.indexOf (servFile)<0)
		servFiles.addElement (servFile);
	}
	
	public void removeServFile() {
		if (servFiles != null)
			servFiles.removeAllElements();
	}
	
	public Vector getServFiles() {
		return servFiles;
	}	
	//set/get the name of welcome page
	public void setWelcomePage (String welcome) {
		this.welcome = welcome;
	}

	public String getWelcomePage() {
		if(welcome == null) {
			return "index.html";
		}
		
		return welcome;
	}
	//repletRoot
	public void setRepletRoot (String repletRoot) {
		// A null argument is ignored, so this setter cannot clear the field back to the SreeEnv
		// fallback.
		if (repletRoot != null) {
			this.repletRoot = repletRoot;
			SreeEnv.setProperty("replet.root", repletRoot);
		}
	}
	
	public String getRepletRoot() {
		return repletRoot == null ? 
			SreeEnv.getProperty("replet.root") : repletRoot;
	}
	
	//sree home
	public void setSreeHome(String sreeHome) {
		if (sreeHome != null) {
			this.sreeHome = sreeHome;
			SreeEnv.setProperty("sree.home", sreeHome.toString());
		}
	}
	public String getSreeHome() {
		return sreeHome == null ? 
			SreeEnv.getProperty("sree.home", ".") : sreeHome;
	}

	public void setSreeHomeInitArg(String val) {
		if (val != null) {
			sreeHomeInitArg = val;
			SreeEnv.setProperty("sree.home.initArg", val.toString());
		}
	}

	public String getSreeHomeInitArg() {
		return sreeHomeInitArg == null ? 
			SreeEnv.getProperty("sree.home.initArg"):sreeHomeInitArg;
	}

	//tempDir
	public void setTempDir(File tempDir) {
			this.tempDir = tempDir;
	}
	public File getTempDir() {
		// When no directory is set, a new relative "tempx" File is returned on each call and is
		// not stored.
		return tempDir == null ? new File("tempx") : tempDir;
	}
	// context url
	public String getContextURL() {
		if (contextUrl != null) {
			return contextUrl;
		} 
		else {
			// Drops the text up to the first ':' and a host after "//": "/sree" stays "/sree",
			// and "host:8080/sree" or "http://host:8080/sree" gives "/sree". A bare "sree"
			// gives "/sree".
			String s = SreeEnv.getProperty("application.url", "/sree");
			String s2 = s.substring(s.indexOf(':') + 1);
			
			if (s2.startsWith("//")) {
				int slash = s2.indexOf('/', 2);
				s2 = slash < 0 ? "/" : s2.substring(slash);
			}
			
			if (s2.startsWith("/")) {
				return s2;
			}
			else {
				// A value whose text after the first ':' has no slash keeps that text: "host:8080"
				// gives "8080" and then "/8080".
				int slash = s2.indexOf('/');
				return slash < 0 ? "/" + s2 : s2.substring(slash);
			}
		}
	}
	public void setContextURL(String contextUrl){
		if (contextUrl != null) {
			this.contextUrl = contextUrl;
		}
	}	
	//url
	public void setURL(String url) {
		if (url != null) {
			this.url = url;
		}
	}
	public String getURL() {
		return url == null ? 
			SreeEnv.getProperty("repository.servlet.url", "/Guide") : url;
	}
	
	//root of cache
	public void setCacheRoot(String cache) {
		if(cache != null) {
			this.cache = cache;
			SreeEnv.setProperty("replet.cache.directory", cache);
		}
	}
	public String getCacheRoot() {
		// With no cache set and no property, the root is the home, the platform separator and then
		// "/tmp".
		return cache == null ? SreeEnv.getProperty("replet.cache.directory",
			getSreeHome()+File.separator + "/tmp") : cache;
	}
	
	public void setRepletName(String repletName) {
			this.repletName = repletName;
	}
	public String getRepletName() {
		return repletName;
	}
    
	public void setServerHome (String serverHome) {
		this.serverHome = serverHome;
	}

	public String getServerHome () {
		return serverHome ==  null ? SreeEnv.getProperty(
			"deploy.server.home") : serverHome;
	}	
    	public void setServerName (String name) {
		serverName = name;
	}

	public String getServerName () {
		return serverName ==  null ? SreeEnv.getProperty(
			"deployment.server", "unknownServer") : serverName;
	}

    	public void setServerVersion (String version) {
		serverVersion = version;
	}

	public String getServerVersion(){
		return serverVersion ==  null ? SreeEnv.getProperty(
			"deployment.version", "unknownVersion") : serverVersion;
	}

    	public void setServerPort(String port) {
		serverPort = port;
	}

	public String getServerPort () {
		return serverPort ==  null ? SreeEnv.getProperty(
			"deploy.server.port") : serverPort;
	}
	
	public void config() {		
		Object classpath = null;
		String sreePath = null;

		if ((sreePath = getSreeHome().toString()) == null) {
			return;
		}

		// init() reloads prop from the file on every call, so entries written by an earlier
		// config() are discarded.
		init();		

		// Keys passed true also add their file to the class file list. Both kinds are rewritten to
		// the bare file name, and keys absent from sree.properties are left alone.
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

		// These paths are built from getCacheRoot() and replace whatever sree.properties held,
		// including the log.output.file value that addToClass rewrote just above.
		prop.put("replet.cache.directory", getCacheRoot() + File.separator +
																	"cache");
		prop.put("html.directory", getCacheRoot() + File.separator +	"cache");

		prop.put("schedule.log.file", getCacheRoot() + File.separator + "log" + 
						 File.separator + "schedule.log");
		prop.put("log.output.file", getCacheRoot() + File.separator + "log" + 
						 File.separator + "sree.log");

		// replet.repository.servlet
		String contextUrl = getContextURL();
		if(!contextUrl.startsWith("/")){
			contextUrl = "/" + contextUrl;
		}
		
		String repUrl;

		// The servlet path is joined to the context with exactly one slash: context "/sree" with
		// URL "Guide" or "/Guide" both give "/sree/Guide".
		if(!getURL().startsWith("/")){
			repUrl = contextUrl + "/" + getURL();
		}
		else{
			repUrl = contextUrl + getURL();
		}

		if(getServerName() != null && getServerPort() != null){
			// With name "tomcat" and port "8080" the entry becomes "//tomcat:8080/sree/Guide".
			// Without a port the relative "/sree/Guide" is kept.
			repUrl = "//" + getServerName() + ":" +	getServerPort()+ repUrl;
		}

		prop.put("replet.repository.servlet", repUrl);
		// The key is copied from SreeEnv and becomes an empty string when none is set.
		prop.put("license.key", SreeEnv.getProperty("license.key", ""));
	}
		
	/**
	 * A value such as "conf/repository.xml" is added to the class files when exists is true and is
	 * stored back as "repository.xml". A value that is only "$(sree.home)" becomes ".".
	 */
	private void addToClass (String key, boolean exists) {
		String val = prop.getProperty(key);

		if (val == null) {
			return;
		}
		
		if (exists) {
			addClassFile(val);
		}

		String val2 = new File(val).getName();
		val2 = val2.trim().equals("$(sree.home)") ? "." : val2;
		prop.put(key, val2);
	}

	/**
	 * Looks up name through WUtil.getFileFullName, tries name2 only when that gives null, adds the
	 * first match to the jar list, and logs which names were not found otherwise.
	 */
	private void addToLib (String name, String name2) {
		Object classpath = null;
		String full = WUtil.getFileFullName(name);
		
		if(full == null && name2 != null) {
			full = WUtil.getFileFullName(name2);
		}
		
		if(full != null) {
			addJarFile(full);
		} 
		else if (name2 == null) {
			SreeLog.print(name+" does not exist ! ");
		} 
		else {
			SreeLog.print(name+" and "+name2+" does not exist ! ");
		}
	}

	/**
	 * A missing or unreadable file is logged and prop stays empty. Errors while closing the stream
	 * are ignored.
	 */
	private void init() {
		prop = new Properties();
		FileInputStream is = null;

		try {
			is =new FileInputStream(getSreeHome()+"/sree.properties");

			if (is != null) {
				prop.load(is);
			}					
		}
		catch (Exception ex) { 
			SreeLog.print(ex);
		}
		finally {
			try {
				if (is != null)
					is.close();
			}
			catch (Exception ex) {
			}
		}
	}

	/**
	 * Returns null until config() has run init().
	 */
	Properties getProperties() { 
		return prop; 
	}

	Properties prop = null;
	private String warFile;
	private String admin = null;
	private Vector classFiles=new Vector();
	private Vector jarFiles=new Vector();
	private Vector repletFiles=new Vector();
	private String repletRoot;
	private Vector servFiles = new Vector();

	private String sreeHome;
	private String sreeHomeInitArg;
	private File tempDir;
	private String url;
	private String repletName ;
	private String contextUrl;
	private String cache;
	private String welcome = null;
	private String serverHome = null;
	private String serverName = null;
	private String serverVersion = null;
	private String serverPort = null;
	private File deployDir = null;
	private Object project = null;
}
