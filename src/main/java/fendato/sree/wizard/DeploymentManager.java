package fendato.sree.wizard;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.SUtil;
import fendato.util.Tool;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JProgressBar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * We deploy the SREE into any J2EE web server by creating a war file.
 * A war file has all the contents that are part of any web application.
 * Once we have this, we can deploy it using any of the web application
 * servers. This class allows us to do this war file creation.
 * 
 */
public class DeploymentManager
{
	/**
	 * Constructor without a progress bar.
	 * @param model the deployment model.
	 */
	public DeploymentManager (DeploymentModel model) {
		this(model, null);
	}

	/**
	 * Constructor:This class is used to get an JProgressBar as an argument.
	 * @param bar the passed progress bar.
	 */

	public DeploymentManager (DeploymentModel model, JProgressBar bar) {
		this.model = model;
		this.bar = bar;
	}

	/**
	 * Constructor for DeploymentManager.
	 */
	public DeploymentManager () {
		this(null);
	}

	/**
	 * Create the war file.
	 * @return false if the jar could not be made.
	 */

	public boolean makeWar ()throws Exception { 

		DeploymentJarHandler jhandler = new DeploymentJarHandler();
		try {

			if (addDeployData ()) {
			
				// Progress goes 25 while collecting, 60 before writing, and 95 after a successful
				// write.
				setProgressBarValue (60);
				if (jhandler.makeJar (model.getWarName(), entries,
						filterOut, origWar)) {
					setProgressBarValue (95);
				}
                		else {			
					return false;
				}
			}
		}
		catch (Exception e) {
			SreeLog.print(e);
			throw (e);
		}
		finally {
                        // Entries are cleared even on failure, so the next makeWar starts from an
                        // empty list. filterOut is not cleared here; addFilesToFilter rebuilds it
                        // on each run.
                        entries = new Hashtable();
                }

                return true;
		
	}

	/**
	 * Steps run in this order because addToJarEntries keeps the first source given for an entry
	 * name. Files added earlier, such as the chosen WEB-INF/web.xml, win over same-named files
	 * found later in the web app tree. An exception is logged and rethrown, which skips the
	 * remaining steps.
	 */
	synchronized boolean addDeployData () throws Exception {
		try {		
			setProgressBarValue (25);
			addSreeHomeFiles ();
			addSreeProperties();
	        	addWebXml();
			addSreeWebAppFiles ();
			addSreeJars();
			addServiceFiles();
			addExtraLibFiles();
			addFilesToFilter();
		}
		catch (Exception e) {
			SreeLog.print(e);
			throw e;
		}	

		return true;
	}

	/** 
	 * Add files to the filter list. On the basis of server name we add any
	 * file to the list.
	 */
    	private void addFilesToFilter() {
		// Matching is a case-insensitive substring test, so "WebSphere" matches "sphere" and
		// "WebLogic" matches "logic".
		filterOut.removeAllElements();
		String servName = model.getServerName();
			
		if (servName != null && servName != ""){
			if (servName.toLowerCase().indexOf("axis")>=0){
				filterOut.add("WEB-INF/web-services.xml");
			}
			if (servName.toLowerCase().indexOf("sphere")>=0){
    				filterOut.add("WEB-INF/web-services.xml");
			}
			if (servName.toLowerCase().indexOf("logic")>=0){
				filterOut.add("WEB-INF/server-deploy.wsdd");
			}
		}
	}
	
	/** 
 	 * Add service entries here.
 	 */
	private void addServiceFiles()throws Exception{
		Vector servFiles = model.getServFiles();
		for (int i=0; i<servFiles.size(); i++){
			File f = new File (servFiles.get(i).toString());
			if (f.exists()){
				String fs = f.toString();
				// Service files go to the war root under their bare file name. Missing files are
				// reported and skipped.
				addToJarEntries (fs, fs.substring(
					fs.lastIndexOf(File.separator)+1));
			}
			else System.out.println (f.getName() + " does not exist!! ");
		}
	}
	/** 
         * Add extra library files here.
         */
	private void addExtraLibFiles ()throws Exception{
		Vector jarFiles = model.getJarFiles();
		for (int i=0; i<jarFiles.size(); i++){	
			File f = new File(jarFiles.get(i).toString());	
			if (f.exists()){
				String fs = f.toString();
				// Extra jars are flattened into WEB-INF/lib by file name, so two jars with the
				// same name keep only the first.
				addToJarEntries (fs, "WEB-INF/lib/" + fs.substring(
					fs.lastIndexOf (File.separator) + 1));

			}
			else System.out.println (f.getName() + " does not exist!! ");	
		}	
	}

	/**
	 * Add files corresponding to the Sree Home.
	 */ 
	private void addSreeHomeFiles()throws Exception{
		// Only top-level .xml files of the home go to WEB-INF/classes, e.g. "/opt/sree/a.xml"
		// becomes "WEB-INF/classes/a.xml".
		String sreeHome = model.getSreeHome();
		File f = new File(sreeHome);
		
		if (f.isDirectory()){
			File children[]=f.listFiles();
			for (int i=0; i<children.length; i++) {
				File child = children[i]; 

				if (child.toString().endsWith (".xml") 
					&& (!child.getName().equals("web.xml"))) {
					String s = child.getAbsolutePath();
					addToJarEntries (s,"WEB-INF/classes/" +
						child.getName());
				}
			}
		}
	}

	/**
	 * An empty directory is added as an entry itself so it still appears in the war. Entry names
	 * are paths with basePath cut off the front.
	 */
	private void enterEntries(File dir) {
		
		if (dir==null) return;
		
		if (dir.isDirectory()) {
			File children[]=dir.listFiles();
			if (children.length == 0) {
				addToJarEntries (dir.getPath(),
						dir.getPath().substring(
						basePath.length()));
			}
			for (int i= 0; i < children.length; i++) {
				File child = children[i];
				enterEntries(child);
			}
		}
		else {
			String ent = dir.getAbsolutePath();
			
			// Log files are left out of the war.
			if (ent.toLowerCase().endsWith (".log")) {
				return;
			}
			ent = dir.getAbsolutePath().substring (basePath.length());
			
			if (!entries.containsValue (ent)) {
				addToJarEntries (dir.getAbsolutePath(), ent);
			}
		}
	} 

	/**
	 * Remember the original war whose resources go into the new war.
	 */
	private void copyWarResources (File war) {
		origWar = war;
	}

	/**
	 * Add files corresponding to the web application
	 * (i.e sree.war).  
	 */	
	private void addSreeWebAppFiles ()throws Exception{

		// The location of web_default.xml decides where the web app tree is. Inside a zip, only
		// the war file is remembered; in a directory, files are enumerated one by one.
		String url = getClass().getResource("/web_default.xml").toExternalForm();
		
		if (url.indexOf(".war") > 0) {
			String wurl = url.substring(0,
							url.lastIndexOf(".war") + 4);
			
			if (wurl.startsWith("file:")) {
				basePath = wurl.substring(5) + File.separator;
				enterEntries (new File(basePath));
			}
			else if (wurl.startsWith("zip:")) {
				String wurl2 = wurl.substring(4);
				File wf = new File(wurl2);
				copyWarResources (wf);
			}
		}
		else {
			// Example: "file:/opt/sree/WEB-INF/classes/web_default.xml" gives "file:/opt/sree/",
			// then "opt/sree/", then "/opt/sree/" on '/' systems. Entry names then start without a
			// slash, e.g. "index.html".
			basePath = url.substring(0, url.lastIndexOf ("WEB-INF"));

			if (basePath.startsWith("file:/")) {
				basePath = basePath.substring(6);
			}
			else if (url.startsWith("file:")) {
				basePath = basePath.substring(5);
			}
			else if (url.startsWith("jar:file:/")) {
				basePath = basePath.substring(10);
			}
			else if (url.startsWith("jar:file:")){
				basePath = basePath.substring(9);
			}
			
			if (File.separator.equals("/")) {
				basePath = "/" + basePath;
			}
			
			enterEntries (new File(basePath));
		}
	}

	/**
	 * Change the web.xml according to the platform selected.
	 */	
	private void addWebXml()throws Exception{
		String webXml = "/web.xml";
		String exteriorWebXml = "WEB-INF/web.xml";
		
		// Reads SreeEnv, not the model. "deployment.server" must be set. For WebLogic or WebSphere
		// with SOAP or portlet, "deployment.version" must be non-empty.
		String serverName = SreeEnv.getProperty("deployment.server");
		String serverVer = SreeEnv.getProperty("deployment.version");
		boolean isSOAP = "yes".equals(
				SreeEnv.getProperty("deployment.soap"));
		boolean isPortlet = "yes".equals(
				SreeEnv.getProperty("deployment.portlet"));

		if (serverName.toLowerCase().startsWith("tomcat")) {
			if (isSOAP && isPortlet) {
				webXml = "/web_tomcat_soap_portlet.xml";
			}
			else if (isSOAP && !isPortlet) {
				webXml = "/web_tomcat_soap.xml";
			}
			else if (!isSOAP && isPortlet) {
				webXml = "/web_tomcat_portlet.xml";
			}
			else {
				webXml = "/web_tomcat.xml";
			}
		}
		else if (serverName.toLowerCase()
				.startsWith("weblogic")) {
			if (isSOAP && isPortlet) {
				// Only the first character of the version is used: "8.1" gives
				// "/web_wl8_soap_portlet.xml".
				webXml = "/web_wl"+serverVer.substring(0,1)+"_soap_portlet.xml";
			}
			else if (isSOAP && !isPortlet) {
				webXml = "/web_wl"+serverVer.substring(0,1)+"_soap.xml";
			}
			else if (!isSOAP && isPortlet) {
				webXml = "/web_wl"+serverVer.substring(0,1)+"_portlet.xml";
			}
			else {
				webXml = "/web_wl.xml";
			}
		}
		else if (serverName.toLowerCase().startsWith("websphere")) {
			if (isSOAP && isPortlet) {
				webXml = "/web_ws"+serverVer.substring(0,1)+"_soap_portlet.xml";
			}
			else if (isSOAP && !isPortlet) {
				webXml = "/web_ws"+serverVer.substring(0,1)+"_soap.xml";
			}
			else if (!isSOAP && isPortlet) {
				webXml = "/web_ws"+serverVer.substring(0,1)+"_portlet.xml";
			}
			else {
				webXml = "/web_ws.xml";
			}
		}
		else {
			if (isSOAP && isPortlet) {
				webXml = "/web_tomcat_soap_portlet.xml";
			}
			else if (isSOAP && !isPortlet) {
				webXml = "/web_tomcat_soap.xml";
			}
			else if (!isSOAP && isPortlet) {
				webXml = "/web_tomcat_portlet.xml";
			}
			else {
				webXml = "/web_tomcat.xml";
			} 
		}
		
		// The source here is a resource name like "/web_tomcat.xml", unlike the file paths used by
		// the other steps.
		addToJarEntries (webXml, exteriorWebXml);
	}

	/**
	 * Add the sree.properties files to the jar.
	 */
	private void addSreeProperties()throws Exception{                
        	String sreeHome = model.getSreeHome();

		File sreeProp = new File (sreeHome + "/sree.properties");
		String sreePropName = "WEB-INF/classes/sree.properties";

		if (sreeProp.exists()) {
			addToJarEntries(sreeProp.getAbsolutePath(),sreePropName);
		}
	}

	/**
	 * Add sree jars to WEB-INF/lib folder.
	 */
	private void addSreeJars () {
		// Without an install dir or its lib directory, no product jars are added.
		String sreedir = SreeEnv.getProperty ("sree.install.dir");

		if (sreedir == null) {
			return;
		}

		File dir = new File (sreedir + File.separator + "lib");
		
		if (!dir.exists() || !dir.isDirectory()) {
			return;
		}
		
		File jar[] = dir.listFiles (new FileFilter() {
			public boolean accept (File file) {
				return file.getPath().endsWith (".jar");
			}
		});
		
		for (int i = 0; i < jar.length; i++) {
			String path = jar[i].getPath();
			String file = path.substring (path.lastIndexOf(File.separator) + 1);
			addToJarEntries (path, "WEB-INF/lib/" + file);
		}
	}

	private void setProgressBarValue (int val) {
		if (bar != null) {
			bar.setValue (val);
		}
	}

	/**
	 * Each call rereads the server list and creates new instances. Names come in Hashtable order,
	 * which is unspecified.
	 */
	public String[] getServerNames () throws Exception {
		initServerMap();
		Enumeration names=map.keys();
		Vector namesVector= new Vector();
		
		while (names.hasMoreElements()){
			namesVector.addElement((String)names.nextElement());
		}
		
		String[] res=new String[namesVector.size()];
		namesVector.copyInto(res);
		return res;
	}
	
	/**
	 * Entry names are unique; the first source for a name wins and later ones are dropped.
	 * Backslashes become '/', so "WEB-INF\lib\a.jar" is stored as "WEB-INF/lib/a.jar".
	 */
	private void addToJarEntries (String key, String val) {
		val = val.replace ('\\', '/');

		if (!entries.containsValue (val)) {
			entries.put (key, val);
		}
	}

	private void initServerMap()throws Exception{
		InputStream fn = SUtil.getInputStream(
			"/fendato/sree/wizard/servers_soap.xml");               
		try {
		Document doc = Tool.parseXML(fn);  
		NodeList list = null;
		
		if (doc != null)
			list = doc.getElementsByTagName("Server");

		for (int i = 0; list != null && i < list.getLength(); i++) {
			Element fund = (Element) list.item(i);
			String name = fund.getAttribute("name");
			String file = fund.getAttribute("class");
			
			if (name == null || name.length() == 0) {
				// A Server element without a name or class stops loading with an exception.
				throw new RuntimeException("Name missing from Index");
			}

			if (file == null || file.length() == 0) {
				throw new RuntimeException("file missing from Index");
			}

			map.put (name, Class.forName (file).newInstance());
		}
		 
		}
		finally {
			fn.close();
		}
	}
	
	private Hashtable map = new Hashtable();
	private JProgressBar bar = null;
	private Hashtable entries = new Hashtable();
	private Vector filterOut = new Vector ();
	private DeploymentModel model = null;
	private ServerConfig serverConfig = null;
	private String basePath = null;
	private File origWar = null;
}
