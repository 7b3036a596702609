/*
 * Builds a web application archive, or fills a deploy directory, from a DeployModel. makeWar first
 * calls addDeployData(true), which creates a new temp tree with WEB-INF/lib and WEB-INF/classes.
 * It then copies the listed files, writes web.xml through addWeb and sree.properties through
 * addSree, and copies the jars. getEntries then gathers that tree into the entries vector for
 * JarHandler, and the tree is deleted afterwards. addDeployData sets the shared directory fields
 * that addWeb, addSree and getEntries read, so it must run first. configServer and getServerNames
 * load servers.xml into map, which maps a server name to a ServerConfig instance.
 */
package fendato.sree.adm.deploy;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.SUtil;
import fendato.util.DataSpace;
import fendato.util.Tool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Deploy manager is a utility to generate war file.
 */
public class DeployManager {
	/**
	 * Constructor
	 * @param model Deploy model
	 */
	public DeployManager(DeployModel model) {
		this.model = model;
	}

	/**
	 * Constuctor
	 */
	public DeployManager() {
		// Leaves the model null; getServerNames reads only servers.xml and needs no model.
		this(null);
	}

	/**
	 * Make war file.
	 */
	public boolean makeWar() throws Exception {
		JarHandler jarHandler = new JarHandler(model);

		try {
			// A false result means a directory could not be created, and nothing is packed; the
			// finally block still runs.
			if(addDeployData(true) == false)
				return false;

			// getEntries flattens tempDir into its files plus any empty directories, and
			// JarHandler packs them under the model's war name.
			if(jarHandler.makeJar(
					model.getWarName(),
					getEntries(tempDir)) == false)
				return false;
		}
		catch(Exception e) {
			SreeLog.print(e, SreeLog.ERROR);
			throw e;
		}
		finally {
			// This runs after success, false or an exception. Clearing entries keeps a later
			// makeWar from packing File objects left from this run, and the whole temp tree is
			// removed.
			entries.removeAllElements();
			if(DeployHelper.delete(tempDir) == false)
				SreeLog.print("Cannot delete file from "
						+ tempDir.toString(), SreeLog.ERROR);
		}

		return true;
	}

	/**
	 * Copy required data to temp directory.
	 * @param isWar flag if build war(true) or deploy repository(false).
	 */
	synchronized boolean addDeployData(boolean isWar) throws Exception {
		// Synchronized because it rewrites the shared tempDir, webDir, libDir and classesDir
		// fields. Any exception below is logged and rethrown, so false comes only from a missing
		// or uncreatable directory.
		try {
			boolean b = false;
			// In deploy mode the model's deploy directory is the target. If it already exists, b
			// stays true and the WEB-INF subdirectories are not created again.
			if(isWar == false) {
				tempDir = model.getDeployDir();

				if(tempDir == null)
					return false;

				if(!tempDir.exists()) {
					if(tempDir.mkdir() == false)
						return false;
				}
				else
					b = true;
			}
			else {
				// In war mode the tree goes under the user's home directory, starting with the
				// name "tempx".
				String dirName
					= System.getProperty("user.home")
						+ File.separator + "tempx";
				tempDir = new File(dirName);
				// mkdir fails when the directory already exists, so the name grows ("tempx",
				// "tempxx", ...) until a new directory is made, and an old one is never reused.
				while(tempDir.mkdir() == false) {
					dirName += 'x';
					tempDir = new File(dirName);
				}
			}

			model.setTempDir(tempDir);
			webDir = new File(tempDir, "WEB-INF");
			libDir = new File(webDir, "lib");
			classesDir = new File(webDir, "classes");

			if(b == false) {
				// mkdir makes a single level, so webDir has to exist before lib and classes can be
				// made inside it.
				if(webDir.mkdir() == false)
					return false;

				if(libDir.mkdir() == false)
					return false;

				if(classesDir.mkdir() == false)
					return false;
			}

			//Copy other specified resources such as HTML pages, image files
			Vector servFiles = model.getServFiles();

			for(int i = 0; i < servFiles.size(); i++) {
				String fname = (String) servFiles.elementAt(i);

				// Null or blank names are skipped. A serv file that cannot be found stops the
				// build with an exception, while missing class and jar files are only logged.
				if(fname != null && fname.trim().length() != 0) {
					// fileCopy searches the classpath when the path does not exist, then copies
					// the file into the root of tempDir under its own name.
					if(DeployHelper.fileCopy(new File(fname), tempDir)
						== false) {

						throw new Exception("File: " + fname
								+ " is not found.");
					}
				}
			}

			// Add web.xml file to WEB-INF directory
			addWeb(isWar);

			// Copy SREE specific class files to WEB-INF/classes directory
			Vector classFiles = model.getClassFiles();
			String sreeHomeString = "$(sree.home)";

			for(int i = 0; i < classFiles.size(); i++) {
				// Concatenating with "" turns any element, including null, into a String before
				// the prefix test.
				String fname = "" + classFiles.elementAt(i);

				if(fname.startsWith(sreeHomeString)) {
					// The prefix is 12 characters, and the +1 also skips the separator after it.
					// For example, "$(sree.home)/a.xml" gives "a.xml", which becomes the model's
					// sree home, a separator and "a.xml".
					String restOfName
					  = fname.substring(sreeHomeString.length() + 1,
					      fname.length());
        				fname = model.getSreeHome() + File.separator + restOfName;
				}

				if(DeployHelper.fileCopy(new File(fname), classesDir)
					== false) {

					SreeLog.print("File: " + fname + " is not found.",
						SreeLog.ERROR);
				}
			}

			//Add sree.properties file to WEB-INF/classes directory
			addSree();

			//Copy library files to WEB-INF/lib
			Vector jarFiles = model.getJarFiles();

			for(int i = 0; i < jarFiles.size(); i++) {
				String fname = (String) jarFiles.elementAt(i);

				if(DeployHelper.fileCopy(new File(fname), libDir) == false) {
					SreeLog.print("File: " + fname + " is not found.",
						SreeLog.ERROR);
				}
			}

            		// When a repository name is set, that file or directory is deleted, and the
            		// result of the delete is ignored.
            		String repletName = model.getRepletName();
	   		// Delete the old repository file
            		if (repletName != null)
               			DeployHelper.delete(new File(repletName));
		}
		catch(Exception e) {
			// The exception is logged here and then again by makeWar's catch.
			SreeLog.print(e, SreeLog.ERROR);
			throw e;
		}

		return true;
	}

	/**
	 * Recursive scan to get all entries to pack.
	 * @param f file or directory.
	 */
	private Vector getEntries(File f) {
		if(f == null)
			return null;

		if(f.isDirectory()) {
			File[] innerFiles = f.listFiles();

			// An empty directory is added as its own entry so that it still appears in the
			// archive; a directory with contents adds only what is inside it.
			if(innerFiles.length == 0)
				entries.addElement(f);
			else {
				// The recursive calls append to the shared entries field, so their return values
				// are not needed.
				for(int i = 0; i < innerFiles.length; i++)
					getEntries(innerFiles[i]);
			}
		}
		else
			entries.addElement(f);

		return entries;
	}

	/**
	 * Write out sree.properties file.
	 */
	private void addSree() throws Exception {
		try {
			// sree.properties is written into WEB-INF/classes, so classesDir has to be set
			// already.
			FileOutputStream out
				= new FileOutputStream(classesDir + "/sree.properties");
			// model.config must have run first, because it creates this Properties object.
			// getProperties returns the model's own object, so the removals below change the model
			// too.
			Properties props = model.getProperties();

			if(props.containsKey("sree.home"))
				props.remove("sree.home");

			// These machine-specific paths are dropped from the written file, including the cache
			// and log paths that config had just computed from the cache root.
			props.remove("schedule.activity.file");
			props.remove("log.output.file");
			props.remove("adm.home");
			props.remove("replet.cache.directory");
			props.remove("schedule.log.file");

			// save writes key=value lines after a date comment; the null argument adds no other
			// comment line.
			props.save(out, null);
			out.close();
		}
		catch(Exception e) {
			SreeLog.print(e, SreeLog.ERROR);
			throw e;
		}
	}

	/**
	 * Create web.xml file.
	 * @param war true for re-packing war file; otherwise, for deploy file.
	 */
	void addWeb(boolean war) throws Exception {
		FileOutputStream fos = null;

		try {
			 // webDir comes from addDeployData, so this method depends on that call having run
			 // first.
			 fos = new FileOutputStream(webDir + "/web.xml");

			 PrintWriter writer
				= new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));

			 writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			 writer.print("<!DOCTYPE web-app PUBLIC\n"
					+ "\"-//Sun Microsystems, Inc.//DTD Web Application 2.2//EN\"\n"
					+ "\"http://java.sun.com/j2ee/dtds/web-app_2_2.dtd\">\n\n");

			 writer.print("<web-app>\n   <display-name>SREE "
				  + "Servlet Repository</display-name>\n"
				  + "   <description>SREE Servlet Repository"
				  + "</description>\n");

			// The servlet name is the URL without its first character, for example "/Guide" gives
			// "Guide".
			writer.print("     <servlet>\n"
					+ "        <servlet-name>"
					+ model.getURL().substring(1) + "</servlet-name>"
					+ '\n'
					+ "        <servlet-class>fendato.sree.web"
					+ ".ServletRepository"
					+ "</servlet-class>"
					+ '\n');

			String sreeHomeInitArg = model.getSreeHomeInitArg();
			// A sree.home init-param is written only in deploy mode and only when an init argument
			// is configured, so a war file never carries one.
			if(war == false && sreeHomeInitArg != null) {
				writer.print(
						"     <init-param>\n"
						+ "       <param-name>sree.home</param-name>\n"
						+ "       <param-value>" + sreeHomeInitArg
						+ "</param-value>\n"
						+ "     </init-param>\n"
						);
			}

			 writer.print("     </servlet>\n");

			 String admin = model.getAdminName();

			// The admin servlet and its mapping are written only for a non-blank name; for
			// example, "/Admin" gives the name "Admin" and the url-pattern "/Admin".
			if(admin != null && admin.trim().length() > 0) {
        			writer.print("     <servlet>\n"
					+ "        <servlet-name>"
					+ admin.substring(1) + "</servlet-name>"
					+ '\n'
					+ "        <servlet-class>fendato.sree.adm"
					+ ".AdmServlet"
					+ "</servlet-class>"
					+ '\n');

				if(war == false && sreeHomeInitArg != null) {
					writer.print(
							"     <init-param>\n"
							+ "       <param-name>sree.home</param-name>\n"
							+ "       <param-value>" + sreeHomeInitArg
							+ "</param-value>\n"
							+ "     </init-param>\n"
							);
				}

        writer.print("     </servlet>\n");

        writer.print("     <servlet-mapping>\n"
        + "        <servlet-name>"
        + admin.substring(1) + "</servlet-name>"
        + '\n'
        + "        <url-pattern>" + admin + "</url-pattern>"
        + '\n'
        + "      </servlet-mapping>\n");
			}

			writer.print("     <servlet-mapping>\n"
				+ "        <servlet-name>"
				+ model.getURL().substring(1) + "</servlet-name>"
				+ '\n'
				+ "        <url-pattern>" + model.getURL()
				+ "</url-pattern>" + '\n'
				+ "      </servlet-mapping>\n");

			 // The session-timeout value is in minutes under the servlet deployment descriptor
			 // format.
			 writer.print("   <session-config>\n "
				     + "     <session-timeout>30</session-timeout>\n"
				     + "   </session-config>\n"
				     + "   <mime-mapping>\n      <extension>txt</extension>\n"
				     + "      <mime-type>text/plain</mime-type>\n"
				     + "   </mime-mapping>\n"
				     + "   <mime-mapping>\n      <extension>pdf</extension>\n"
				     + "      <mime-type>application/pdf</mime-type>\n"
				     + "   </mime-mapping>\n"
				     + "   <mime-mapping>\n      <extension>html</extension>\n"
				     + "      <mime-type>text/html</mime-type>\n"
				     + "   </mime-mapping>\n");

			 String welcome = model.getWelcomePage();
			 Vector servFiles = model.getServFiles();

			 // The welcome page is listed only when serv files exist, since these are the files
			 // addDeployData copies into the archive root.
			 if(welcome != null && servFiles.size() != 0) {
				writer.print("  <welcome-file-list>\n"
						+ "     <welcome-file>" + welcome
						+ "</welcome-file>" + '\n'
						+ "  </welcome-file-list>\n");
         		}

			 writer.println("</web-app>");
			 // Closing the writer flushes the UTF-8 text into fos; the later closes of an already
			 // closed FileOutputStream have no effect.
			 writer.close();
			 fos.close();
		}
		catch(Exception e) {
			SreeLog.print(e, SreeLog.ERROR);
			throw e;
		}
		finally {
			if(fos != null)
				fos.close();
		}
	}

	/**
	 * Config server home and port for selected server.
	 */
	public boolean configServer() throws Exception {
		// The map is rebuilt on each call, and servers with the same name replace earlier
		// instances.
		initServerMap();
		String servName
			= SreeEnv.getProperty("application.server", "Tomcat");
		// An unknown name clears serverConfig, so the server is reported as unsupported.
		Object config = map.get(servName.trim());

		// An unknown name sets serverConfig to null, so the server is reported as unsupported.
		serverConfig = (ServerConfig) config;

		if(serverConfig != null)
			return serverConfig.config(model);

		SreeLog.print("fendato.sree.wizard.DeployManager:"
			+ " Deploying is not support for: " + servName, SreeLog.ERROR);
		throw new Exception("Deploying is not supportted for: " + servName);
	}

	/**
	 * Get supported server names.
	 */
	public String[] getServerNames() throws Exception {
		initServerMap();

		Vector nameVector = new Vector();
		// Hashtable enumeration order is unspecified, so the order of the names is arbitrary.
		Enumeration kvec = map.keys();

		while(kvec.hasMoreElements()) {
			String servName = (String) kvec.nextElement();
			nameVector.addElement(servName);
		}

		String[] serverNames = new String[nameVector.size()];
		nameVector.copyInto(serverNames);

		return serverNames;
	}

	/**
	 * Create server map.
	 */
	private void initServerMap() throws Exception {
		InputStream input = null;

		try {
			input = SUtil.getInputStream("/fendato/sree/adm/deploy/servers.xml");

			Document doc = Tool.parseXML(input);
			Element ele;
			NodeList list = null;

			if(doc != null)
				list = doc.getElementsByTagName("Server");

			for(int i = 0; list != null && i < list.getLength(); i++) {
				ele = (Element) list.item(i);

				String serverName = ele.getAttribute("name");
				String value = ele.getAttribute("class");

				// getAttribute returns an empty string for an absent attribute, which this length
				// test catches.
				if(serverName == null || serverName.length() == 0) {
					String msg = "Name missing from Index";
					throw new RuntimeException(msg);
				}
				if(value == null || value.length() == 0) {
					String msg = "file missing from Index";
					throw new RuntimeException(msg);
				}

				// This needs a public no-argument constructor; a new instance is stored on each
				// load.
				map.put(serverName, Class.forName(value).newInstance());
			}
		}
		finally {
			// The stream is released even when parsing fails; input can be null here if opening it
			// threw.
			DataSpace.getDataSpace().releaseInputStream(input);
		}
	}

	/**
	 * Maps each server name from servers.xml to an instance of its class attribute.
	 */
	private Hashtable map = new Hashtable();
	/**
	 * Set by addDeployData and reused by addWeb, addSree, getEntries and makeWar's cleanup.
	 */
	private File tempDir;
	private File webDir;
	private File libDir;
	private File classesDir;
	/**
	 * Collects the results of getEntries' recursive calls; makeWar clears it after each build.
	 */
	private Vector entries = new Vector();
	private DeployModel model = null;
	private ServerConfig serverConfig = null;
}
