package fendato.sree.adm.deploy;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.SUtil;
import fendato.util.DataSpace;
import fendato.util.Tool;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Collects a map of source file path to war entry name and hands it, with the filter list and any
 * packed original war, to DeploymentJarHandler.
 */
public class DeploymentManager {

    public DeploymentManager(DeploymentModel model) {
        this.model = model;
    }

    public DeploymentManager() {
        this(null);
    }

    /***
    * create DeployJarHandler
    * and call it to do the job
    */
    public boolean makeWar() throws Exception {
        DeploymentJarHandler handler = new DeploymentJarHandler();

        try {
            if (addDeployData())
                return handler.makeJar(model.getWarName(), entries, filterOut, origWar);
            else
                return false;
        } catch (Exception e) {
            SreeLog.print(e, SreeLog.ERROR);
            throw e;
        } finally {
            // Cleared whether or not the build succeeds, so a later call starts with an empty map.
            entries = new Hashtable();
        }
    }

    /**
      * Add deployment data
      */
    synchronized boolean addDeployData() throws Exception {
        // Order matters: addToJarEntries keeps the first source for an entry name, so the cleaned
        // sree.properties and sree home files win over copies found among the web application
        // files. A failing step is logged, the remaining steps are skipped, and false is returned,
        // so no war is built from what was collected.
        try {
	    // put files under the sree_home into the war
	    // file. Normally this only applies for web application and
	    // guide server. For standalone replet, sree_home is not
	    // within the web application.
            addSreeHomeFiles();
            // add sree.properties to the war file
            addSreeProperties();
            // add web application file to the war
            addSreeWebAppFiles();
            // add the sree related jar files
            addSreeJars();
            // add service files
            addServiceFiles();
            // add extra jar files
            addExtraLibFiles();
            // add files to filter
            addFilesToFilter();
        } catch (Exception e) {
            SreeLog.print(e, SreeLog.ERROR);
            return false;
        }

        return true;
    }

    /**
      * add files to filter
      */
    private void addFilesToFilter() {
        // Cleared first so filters for a previous server name do not carry over.
        filterOut.removeAllElements();

        String serverName = model.getServerName();
        if ((serverName == null) || serverName.equals(""))
            return;

        // Matching is on a lowercased substring, so for example "WebSphere" matches "sphere".
        if (serverName.toLowerCase().indexOf("axis") >= 0)
            filterOut.add("WEB-INF/web-services.xml");

        if (serverName.toLowerCase().indexOf("sphere") >= 0)
            filterOut.add("WEB-INF/web-services.xml");

        if (serverName.toLowerCase().indexOf("logic") >= 0)
            filterOut.add("WEB-INF/server-deploy.wsdd");

        return;
    }

    /**
     * Add service files
     */
    private void addServiceFiles() throws Exception {
        Vector servFiles = model.getServFiles();

        // put servfiles at the top of the war, where DeployManager stages them too
        for (int i = 0; i < servFiles.size(); i++) {
            File file = new File(servFiles.get(i).toString());

            if (file.exists()) {
                String fileName = file.toString();
                // The entry is the bare file name, e.g. "/opt/x/a.wsdd" becomes "a.wsdd" at the
                // top of the war.
                String jarName = fileName.substring(fileName.lastIndexOf(File.separator) + 1);

                addToJarEntries(fileName, jarName);
            } else {
                SreeLog.print(file.getName() + " does not exist!", SreeLog.ERROR);
            }
        }
    }

    /**
     * Add extra library files
     */
    private void addExtraLibFiles() throws Exception {
        Vector jarFiles = model.getJarFiles();

        for (int i = 0; i < jarFiles.size(); i++) {
            File file = new File(jarFiles.get(i).toString());

            if (file.exists()) {
                String fileName = file.toString();
		// e.g. "/opt/x/foo.jar" becomes "WEB-INF/lib/foo.jar"; a second jar with the same name
		// from another directory is dropped.
		String relFileName = "WEB-INF/lib/" +
		    fileName.substring(fileName.lastIndexOf(File.separator) + 1);
                addToJarEntries(fileName, relFileName);
            } else
                SreeLog.print(file.getName() + " does not exist!", SreeLog.ERROR);
        }
    }

	/*
	 * There is potentially lots of files under the sree home (all
	 * replet resources and generated html pages). To avoid including
	 * them all into the war file, we only include the initialization
	 * related files (the top level files ending with '.xml').
	 */
    private void addSreeHomeFiles() throws Exception {
	String sHome = model.getSreeHome();
	File home = new File(sHome);

	if(!home.isDirectory()) {
	    return;
	}

	File[] files = home.listFiles();

	for(int i = 0; i < files.length; i++) {
	    File file = files[i];
	    // top level .xml file, excluding web.xml
	    if(file.toString().endsWith(".xml") &&
	       !file.getName().equals("web.xml")) {
		String fileName = file.getAbsolutePath();
		// Strips sree home and one separator, e.g. home "/srv/sree" and "/srv/sree/a.xml" give
		// "WEB-INF/classes/a.xml". This expects the absolute path to begin with sHome as given.
		String relFileName = "WEB-INF/classes/" +
		    fileName.substring(sHome.length() + 1);
		addToJarEntries(fileName, relFileName);
	    }
	}
    }

    /**
     * Add files under the application directory and
     * repository directory
     */
    private void enterEntries(File file) {
        // Entry names are paths after basePath, so basePath must prefix every path visited. Empty
        // directories are added so they still exist in the war.
        if (file == null)
            return;

        if (file.isDirectory()) {
            File[] fileArr = file.listFiles();

            if (!(fileArr.length > 0)) {
                addToJarEntries(file.getPath(), file.getPath().substring(basePath.length()));
            } else
                for (int i = 0; i < fileArr.length; i++) {
                    enterEntries(fileArr[i]);
                }
        } else {
            String fileomit = file.getAbsolutePath();

            // With a WebSphere deployment server setting, derby.war files are left out.
            if(SreeEnv.getProperty("deployment.server", "").toLowerCase().startsWith("websphere") && fileomit.toLowerCase().endsWith(File.separator + "derby.war"))
                return;

            // skip log and lock files
            if(fileomit.toLowerCase().endsWith(".log") || fileomit.toLowerCase().endsWith(".lock"))
                return;

            String fileName = file.getAbsolutePath().substring(basePath.length());
            if (!entries.containsValue(fileName)) {
                addToJarEntries(fileName.replace('\\', '/').equals("WEB-INF/web.xml") ?
                   cleanWebXML(file) : file.getAbsolutePath(), fileName);
            }
        }
    }

    /**
     * Add some web application page into the war file
     */
    private void addSreeWebAppFiles() throws Exception {
        // Where web_default.xml sits decides the source: an unpacked ".war" directory is walked, a
        // "zip:" war is kept whole for DeploymentJarHandler to copy, otherwise the directory above
        // WEB-INF is walked.
        String url = getClass().getResource("/web_default.xml").toExternalForm();
	String truePath2;

        if (url.indexOf(".war") > 0) {
            // e.g. "file:/opt/sree.war/WEB-INF/classes/web_default.xml" gives
            // "file:/opt/sree.war", then basePath "/opt/sree.war/".
            truePath2 = url.substring(0, url.lastIndexOf(".war") + 4);

            if (truePath2.startsWith("file:")) {
		basePath = truePath2.substring(5) + File.separator;
		File tmp = new File(basePath);
		enterEntries(tmp);
	    }
            else if (truePath2.startsWith("zip:")) {
		truePath2 = truePath2.substring(4);
		origWar = new File(truePath2);
            }
        } else {
            basePath = url;
            // e.g. "file:/opt/app/WEB-INF/classes/web_default.xml" gives "file:/opt/app/", then
            // "opt/app/" once the prefix is removed.
            basePath = basePath.substring(0, basePath.lastIndexOf("WEB-INF"));

            if (basePath.startsWith("file:/"))
                basePath = basePath.substring(6);
            else if (url.startsWith("file:"))
                basePath = basePath.substring(5);
            else if (url.startsWith("jar:file:/"))
                basePath = basePath.substring(10);
            else if (url.startsWith("jar:file:"))
                basePath = basePath.substring(9);

            // Turns escapes such as "%20" back into the characters of the real path.
            basePath = URLDecoder.decode(basePath);

            // Restores the leading slash removed with "file:/" on systems using "/" as separator.
            if(File.separator.equals("/"))
                basePath = "/" + basePath;

            File tmp = new File(basePath);
            enterEntries(tmp);
        }
    }

    /**
     * Load sree.properties
     * Copy sree.properties to temp directory
     * and add to the war file
     */
    private void addSreeProperties() throws Exception {
        String sreeHome = model.getSreeHome();

        File spfile = new File(sreeHome + "/sree.properties");
        String propfile = "WEB-INF/classes/sree.properties";

        if (spfile.exists()) {
            // The cleaned copy goes into the war; the original file stays unchanged.
            spfile = cleanSreeProperties(spfile);
            addToJarEntries(spfile.getAbsolutePath(), propfile);
        }
    }

    private File cleanSreeProperties(File file) {
        try {
            Properties p = new Properties();
            try (FileInputStream in = new FileInputStream(file)) {
                p.load(in);
            }

            // remove the attributes that may contain absolute url
            // and path
            p.remove("replet.repository.url");
            p.remove("replet.repository.servlet");
            p.remove("repository.replet.servlet");
            p.remove("replet.adm.servlet");
            p.remove("application.server");
	    
	    // a copy outside the home, which may lie in the web application the war packs
	    File newfile = File.createTempFile("sree", ".properties");
	    newfile.deleteOnExit();
            FileOutputStream os = new FileOutputStream(newfile);
            p.store(os, null);
            os.close();
            
            return newfile;
        }
        catch(IOException e) {
            SreeLog.print(e, SreeLog.WARNING);
            // If reading or writing fails, the unmodified original is packed instead.
            return file;
        }
    }

    /**
     * Copy the web.xml of the web application without its sree.home, the
     * home of this server: the deployed web application takes its own.
     */
    private String cleanWebXML(File file) {
        try {
            String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
            File newfile = File.createTempFile("web", ".xml");
            newfile.deleteOnExit();
            Files.write(newfile.toPath(), xml.replaceAll("(?s)\\s*<context-param>\\s*" +
               "<param-name>sree.home</param-name>.*?</context-param>", "").getBytes("UTF-8"));
            return newfile.getAbsolutePath();
        }
        catch(IOException e) {
            SreeLog.print(e, SreeLog.WARNING);
            return file.getAbsolutePath();
        }
    }

    /**
     * Add sree related jar files in war
     */
    private void addSreeJars() {
        String sreeInstallDir = SreeEnv.getProperty("sree.install.dir");

        // Without sree.install.dir no library jars are added.
        if (sreeInstallDir == null)
            return;

        File libDir = new File(sreeInstallDir + File.separator + "lib");

        if (libDir.exists() && libDir.isDirectory()) //lib folder exists
        {
            // jars = filter files
            File jars[] = libDir.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    // The suffix test is case-sensitive, so ".JAR" files are skipped.
                    return pathname.getPath().endsWith(".jar");
                }
            });

            for (int i = 0; i < jars.length; i++) {
                String fileName = jars[i].getPath();
                String jarName = "WEB-INF/lib/" +
                        fileName.substring(fileName.lastIndexOf(File.separator) + 1);

                addToJarEntries(fileName, jarName);
            }
        }
    }

    /**
     * Get supported server names
     * @exception Exception will be thrown out
     * @return the supported servers' names
     */
    public String[] getServerNames() throws Exception {
        // init the server map
        initServerMap();

        // get a list of server configurations
        // each server configuration provides
        // specific configurations for particular
        // server
        Vector servers = new Vector();
        // Names follow Hashtable order, not file order; each call re-reads the file and replaces
        // servers by name without removing any.
        Enumeration keys = map.keys();

        while (keys.hasMoreElements()) {
            servers.addElement((String) keys.nextElement());
        }

        String[] names = new String[servers.size()];

        servers.copyInto(names);

        return names;
    }

    private void addToJarEntries(String jarentry, String infile) {
        // Entry names use forward slashes. A name already mapped is ignored, so the first source
        // wins; the same source path with a new name replaces its earlier name.
        infile = infile.replace('\\', '/');

        if (!entries.containsValue(infile)) {
            entries.put(jarentry, infile);
        }
    }

    /**
     * Init the supported server information
     */
    private void initServerMap() throws Exception {
	InputStream input = null;

	// initialize servers_soap.xml
	try {
	    input = SUtil.getInputStream(XML_FILE);

	    Document doc = Tool.parseXML(input);

	    NodeList list = null;

	    if(doc != null) {
		list = doc.getElementsByTagName("Server");
	    }

	    for(int i = 0; list != null && i < list.getLength(); i++) {
		Element servElem = (Element) list.item(i);
		String servName = servElem.getAttribute("name");
		String className = servElem.getAttribute("class");

		// A missing attribute aborts loading; servers read before it stay in the map.
		if(servName == null || servName.length() == 0)
		    throw new RuntimeException("Name missing from Index");

		if(className == null || className.length() == 0)
		    throw new RuntimeException("file missing from Index");

		// Each server class needs a public no-argument constructor; failure to load or create it
		// propagates.
		map.put(servName, Class.forName(className).newInstance());
	    }
        }
	finally {
	    // Released on every path, including parse and class loading failures.
	    DataSpace.getDataSpace().releaseInputStream(input);
        }
    }

    private Hashtable map = new Hashtable();

    /**
     * Key is the source file path, value is the entry name inside the war.
     */
    private Hashtable entries = new Hashtable();

    /**
     * Files that will be filtered by
     * the war builder
     */
    private Vector filterOut = new Vector();

    private DeploymentModel model = null;
    private ServerConfig serverConfig = null;
    private String basePath = null;
    private File origWar = null;

    private static final String XML_FILE = "/fendato/sree/adm/deploy/servers_soap.xml";
}
