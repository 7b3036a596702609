/*
 * Builds a WAR for the web application the wizard describes and, separately, hands deployment to a
 * server-specific ServerConfig. makeWar calls addDeployData to lay out a temporary tree: servlet
 * files at its root, then WEB-INF with web.xml, lib and classes, where sree.properties goes. It
 * then gathers every leaf of that tree with getEntries, passes them to JarHandler.makeJar, and
 * finally deletes the tree. The directory fields and the entries vector are instance state shared
 * by these steps, so the steps must run in that order on one instance. configServer and
 * getServerNames refill a name-to-instance map from servers.xml on every call.
 */
package fendato.sree.wizard;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.SUtil;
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

import javax.swing.JProgressBar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class provides a utility to generate a WAR file that
 * packages all of the files required to run a web application.
 * The servlets, jsp files, parameters, and classes saved in the
 * WEB-INF of the webapps directory are loaded by the generated WAR
 * file.
 *
 * @see WizardModel
 */
public class DeployManager {
    /**
     * Constructor.
     */
    public DeployManager(WizardModel model) {
        // With no progress bar, every setProgressBarValue call does nothing.
        this(model, null);
    }

    /**
     * Constructor.
     */
    public DeployManager(WizardModel model, JProgressBar progressbar) {
        this.model = model;
        this.bar = progressbar;
    }

    /**
     * Constructor.
     */
    public DeployManager() {
        // The model stays null here, and getServerNames is the one public method that does not
        // read it.
        this(null);
    }

    /**
     * Create jar file.
     */
    public boolean makeWar() throws Exception {
        JarHandler jh;
        boolean bRet = true;
        // bCopyWar is true here, so addDeployData builds a fresh directory under user.home instead
        // of using the model's deploy dir, and addWeb writes no sree.home init-param.
        boolean bCopyWar = true;

        jh = new JarHandler(model);

        try {
            // move files to temp dir
            if (!addDeployData(bCopyWar)) {
                // A false return skips the jar step, but the finally block still clears entries
                // and deletes tempDir.
                return false;
            }

            this.setProgressBarValue(60);

            // getEntries fills the shared entries vector with every file and empty directory under
            // tempDir, and JarHandler gets that list together with the WAR name and the bar.
            if (!jh.makeJar(model.getWarName(), getEntries(tempDir), bar)) {
                bRet = false;
                return bRet;
            }

            this.setProgressBarValue(95);
        } catch (Exception ex) {
            SreeLog.print(ex);
            throw ex;
        } finally {
            // getEntries appends to this same vector on every call, so without this clear a second
            // makeWar on the same instance would also list the first run's paths.
            entries.removeAllElements();

            // The temporary tree is removed whether the jar was made, failed or threw; a failed
            // delete is only logged.
            if (!WUtil.delete(tempDir)) {
                SreeLog.print("Cannot delete file from " + tempDir.toString());
            }
        }

        return true;
    }

    //==================================================================
    //   Package private methods
    //==================================================================

    /**
     * Move jsp file, resource file and library file to WEB directory.
     */
    synchronized boolean addDeployData(boolean bCopyWar) throws Exception {
        // Builds tempDir with WEB-INF, WEB-INF/lib and WEB-INF/classes, then copies servlet, class
        // and jar files and writes web.xml and sree.properties. Returns false only when a
        // directory cannot be made or the deploy dir is null. Exceptions are logged here and
        // rethrown.
        try {
            String fname;
            boolean bHasWebdir = false;

            // Tries user.home/tempx, then tempxx, tempxxx and so on until mkdir succeeds, so a
            // directory that already exists is never reused.
            if (bCopyWar) {
                fname = System.getProperty("user.home") + File.separator +
                                "tempx";
                tempDir = new File(fname);

                while(!tempDir.mkdir()) {
                    fname += 'x';
                    tempDir = new File(fname);
                }
            } else {
                // Deploying into a directory: an existing deploy dir is taken to already hold
                // WEB-INF, lib and classes, so bHasWebdir skips making them, while a missing one
                // is created here.
                tempDir = model.getDeployDir();

                if (tempDir == null) {
                    return false;
                }

                if (!tempDir.exists()) {
                    if (!tempDir.mkdir()) {
                        return false;
                    }
                } else {
                    bHasWebdir = true;
                }
            }

            // The model is told where the tree is; the three directories below are fixed paths
            // inside it.
            model.setTempDir(tempDir);
            webDir = new File(tempDir, "WEB-INF");
            libDir = new File(webDir, "lib");
            classesDir = new File(webDir, "classes");

            // Each mkdir failure returns false at once, leaving in place whatever was already
            // made.
            if (!bHasWebdir) {
                if (!webDir.mkdir()) {
                    return false;
                }

                if (!libDir.mkdir()) {
                    return false;
                }

                if (!classesDir.mkdir()) {
                    return false;
                }
            }

            this.setProgressBarValue(5);

            Vector sf = model.getServFiles();
            String filename;

            // copy jsp files into the temp directory
            for (int i = 0; i < sf.size(); i++) {
                // Progress is 6 + 5 / size * i, with the integer division done first: with 2 files
                // the bar reads 6 then 8, and with more than 5 files 5 / size is 0, so it stays at
                // 6.
                filename = (String) sf.elementAt(i);

                // Blank or null names are skipped, but a named servlet file that cannot be copied
                // stops the whole deploy with an exception.
                if ((filename != null) && (filename.trim().length() != 0)) {
                    if (!WUtil.fileCopy(new File(filename), tempDir)) {
                        throw new Exception("File: " + filename +
                                            " is not found.");
                    }
                    else
                        this.setProgressBarValue(6 + 5 / sf.size() * i);
                }
            }

            // web.xml is written after the servlet files are copied; addWeb also reads
            // model.getServFiles() to decide on the welcome file list.
            addWeb(bCopyWar);

            Vector classes = model.getClassFiles();
            String sreeHomeKey = "$(sree.home)";

            // copy class files into classes directory
            for (int i = 0; i < classes.size(); i++) {
                // Concatenating with "" turns any element into a string path, not only String
                // elements.
                filename = "" + classes.elementAt(i);

                // The key and the one separator after it are dropped and the rest is joined to the
                // sree home, so $(sree.home)/lib/x.class with home /opt/sree becomes
                // /opt/sree/lib/x.class, joined with the platform separator.
                if (filename.startsWith("$(sree.home)")) {
                    int length = sreeHomeKey.length();
                    String substring = filename.substring(length + 1,
                                    filename.length());
                    filename = model.getSreeHome() + File.separator + substring;
                }

                // Unlike a servlet file, a missing class file is only logged and the deploy goes
                // on.
                if (!WUtil.fileCopy(new File(filename), classesDir)) {
                    SreeLog.print("File: " + filename + " is not found.");
                }

                // Same integer arithmetic as above: with 3 classes, 10 / 3 is 3, giving 10, 13 and
                // 16.
                this.setProgressBarValue(10 + 10 / classes.size() * i);
            }

            // add sree.properties when deploying
            addSree();

            this.setProgressBarValue(20);

            Vector jf = model.getJarFiles();

            // copy jar and zip files
            for (int i = 0; i < jf.size(); i++) {
                filename = (String) jf.elementAt(i);

                if (!WUtil.fileCopy(new File(filename), libDir)) {
                    SreeLog.print("File: " + filename + " is not found.");
                }

                // With 4 jars, 35 / 4 is 8, so the bar reads 25, 33, 41 and 49; a missing jar is
                // only logged.
                this.setProgressBarValue(25 + 35 / jf.size() * i);
            }

            // delete the replet jar
            String repletName = model.getRepletName();

            // The replet file named by the model is deleted from disk after the copies; nothing is
            // deleted when the model has no name.
            if (repletName != null) {
                WUtil.delete(new File(repletName));
            }

            this.setProgressBarValue(55);

            return true;
        } catch (Exception exc) {
            SreeLog.print(exc);
            throw exc;
        }
    }

    // =================================================================
    //  Private methods
    // =================================================================
    private Vector getEntries(File tempDir) {
        // Recursively collects leaves into the shared entries vector: plain files and empty
        // directories are added, non-empty directories only through their children. For a tree
        // holding WEB-INF/web.xml and an empty WEB-INF/lib, entries gets web.xml and lib. The
        // return value is that same vector, so it holds everything gathered since the last clear.
        if (tempDir == null) {
            return null;
        }
        else if (tempDir.isDirectory()) {
            File[] temp = tempDir.listFiles();

            if (temp.length != 0) {
                for (int i = 0; i < temp.length; i++) {
                    getEntries(temp[i]);
                }
            } else {
                entries.addElement(tempDir);
            }
        } else {
            entries.addElement(tempDir);
        }

        return entries;
    }

    /**
     * Add sree.properties.
     */
    private void addSree() throws Exception {
        // Writes the model's properties to WEB-INF/classes/sree.properties without six path-like
        // keys: sree.home, the schedule activity and log files, the log output file, adm.home and
        // the replet cache directory. The keys are removed from the object getProperties returns,
        // so whether the model's own settings lose them depends on that method.
        try {
            FileOutputStream file;
            file = new FileOutputStream(classesDir + "/" + "sree.properties");

            Properties ptemp = model.getProperties();

            if (ptemp.containsKey("sree.home")) {
                ptemp.remove("sree.home");
            }

            if (ptemp.containsKey("schedule.activity.file")) {
                ptemp.remove("schedule.activity.file");
            }

            if (ptemp.containsKey("log.output.file")) {
                ptemp.remove("log.output.file");
            }

            if (ptemp.containsKey("adm.home")) {
                ptemp.remove("adm.home");
            }

            if (ptemp.containsKey("replet.cache.directory")) {
                ptemp.remove("replet.cache.directory");
            }

            if (ptemp.containsKey("schedule.log.file")) {
                ptemp.remove("schedule.log.file");
            }

            // A null header means the file starts with only the timestamp comment line.
            ptemp.save(file, null);
            file.close();
        } catch (Exception exc) {
            SreeLog.print(exc);
            throw exc;
        }


        return;
    }

    /**
     * Add Web.xml file to web folder.
     */
    void addWeb(boolean bCopyWar) throws Exception {
        // Writes WEB-INF/web.xml as UTF-8 against the 2.2 servlet DTD: the ServletRepository
        // servlet, an optional AdmServlet, their mappings, a 30-minute session timeout, MIME types
        // for txt, pdf and html, and an optional welcome file.
        FileOutputStream file = null;

        try {
            file = new FileOutputStream(webDir + "/" + "web.xml");

            PrintWriter printer = new PrintWriter(
                        new OutputStreamWriter(file, "UTF-8"));

            String title = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
            printer.println(title);
            title = "<!DOCTYPE web-app PUBLIC\n";
            printer.print(title);
            title = "\"-//Sun Microsystems, Inc.//DTD Web Application 2.2//EN\"\n";
            printer.print(title);
            title = "\"http://java.sun.com/j2ee/dtds/web-app_2_2.dtd\">\n\n";
            printer.print(title);
            title = "<web-app>\n";
            printer.print(title);
            title = "   <display-name>SREE Servlet Repository</display-name>\n";
            printer.print(title);
            title ="   <description>SREE Servlet Repository</description>\n";
            printer.print(title);
            title = "     <servlet>\n";
            printer.print(title);
            // The servlet name is the URL without its first character, so a URL of /Reports gives
            // the name Reports and the url-pattern /Reports; an empty URL would throw here.
            title = "        <servlet-name>"+ model.getURL().substring(1) + 
                "</servlet-name>" + '\n';
            printer.print(title);
            title = "        <servlet-class>fendato.sree.web."+
                "ServletRepository</servlet-class>" + '\n';
            printer.print(title);

            String sreeHome = model.getSreeHomeInitArg();

            // The sree.home init-param is written only when deploying into a directory (bCopyWar
            // false) and the model has an init arg, so a packed WAR carries none.
            if(!bCopyWar && sreeHome != null) {
                title = "     <init-param>\n       <param-name>sree.home" + 
                    "</param-name>\n       <param-value>" +
                    sreeHome + "</param-value>\n";
                title += "     </init-param>\n";
                printer.print(title);
            }

            title="     </servlet>\n";
            printer.print(title);

            String admin = model.getAdminName();

            // The admin servlet and its mapping are added only for a non-blank admin name, which
            // is named and mapped the same way as the main servlet.
            if(admin != null && admin.trim().length() > 0) {
                title = "     <servlet>\n";
                printer.print(title);
                title = "        <servlet-name>"+ admin.substring(1) + 
                    "</servlet-name>" + '\n';
                printer.print(title);
                title = "        <servlet-class>fendato.sree.adm."+
                    "AdmServlet</servlet-class>" + '\n';
                printer.print(title);

                if(!bCopyWar && sreeHome != null) {
                    title = "     <init-param>\n       <param-name>sree.home" + 
                        "</param-name>\n       <param-value>" +
                        sreeHome + "</param-value>\n";
                    title += "     </init-param>\n";
                    printer.print(title);
                }

                title="     </servlet>\n";
                printer.print(title);
                title="     <servlet-mapping>\n";
                printer.print(title);
                title="        <servlet-name>"+ admin.substring(1) +
                    "</servlet-name>" + '\n';
                printer.print(title);
                title="        <url-pattern>" + admin + "</url-pattern>" + '\n';
                printer.print(title);
                title="      </servlet-mapping>\n";
                printer.print(title);
            }

            title="     <servlet-mapping>\n";
            printer.print(title);
            title="        <servlet-name>"+ model.getURL().substring(1)+
                "</servlet-name>"+ '\n';
            printer.print(title);
            title="        <url-pattern>"+ model.getURL()+
                "</url-pattern>" + '\n';
            printer.print(title);
            title="      </servlet-mapping>\n";
            printer.print(title);



            title="   <session-config>\n";
            printer.print(title);
            title="      <session-timeout>30</session-timeout>\n";
            printer.print(title);
            title="   </session-config>\n";
            printer.print(title);

            title="   <mime-mapping>\n";
            printer.print(title);
            title="      <extension>txt</extension>\n";
            printer.print(title);
            title="      <mime-type>text/plain</mime-type>\n";
            printer.print(title);
            title="   </mime-mapping>\n";
            printer.print(title);

            title="   <mime-mapping>\n";
            printer.print(title);
            title="      <extension>pdf</extension>\n";
            printer.print(title);
            title="      <mime-type>application/pdf</mime-type>\n";
            printer.print(title);
            title="   </mime-mapping>\n";
            printer.print(title);

            title="   <mime-mapping>\n";
            printer.print(title);
            title="      <extension>html</extension>\n";
            printer.print(title);
            title="      <mime-type>text/html</mime-type>\n";
            printer.print(title);
            title="   </mime-mapping>\n";
            printer.print(title);

            // A welcome file is listed only when a welcome page is set and at least one servlet
            // file was given.
            if(model.getWelcomePage() != null &&
               model.getServFiles().size() != 0) {
                title="  <welcome-file-list>\n";
                printer.print(title);
                title="     <welcome-file>" + model.getWelcomePage() +
                    "</welcome-file>" + '\n';
                printer.print(title);
                title="  </welcome-file-list>\n";
                printer.print(title);
            }

            title="</web-app>";
            printer.println(title);
            // Closing the printer flushes its buffered writer; without this, web.xml could be left
            // incomplete on disk.
            printer.close();

            file.close();
        } catch (Exception exc) {
            SreeLog.print(exc);
            throw exc;
        } finally {
            // This close also runs on the error path, after the exception has been logged.
            if (file != null) {
                file.close();
            }
        }

        return;
    }

    /**
     * Set Progress Bar value.
     */
    private void setProgressBarValue(int v)
    {
        // A null bar, which is what the one-argument and no-argument constructors give, turns
        // every progress update into a no-op.
        if (bar != null) {
            bar.setValue(v);
        }
    }

    // ================================================================
    // Web server related deploying methods
    // ================================================================

    /**
     * Configure web server, such as deploy .war file to this server.
     * @return boolean, true if finish configuring, otherwise false.
     */
    public boolean configServer() throws Exception {
        // The map is refilled from servers.xml on each call, before the lookup.
        initServerMap();

        // The server is picked by the trimmed application.server property, with Tomcat when unset;
        // the chosen config's own result is returned, and a name missing from servers.xml is
        // logged and raised as an exception.
        String servName = SreeEnv.getProperty("application.server", "Tomcat");
        serverConfig = (ServerConfig) map.get(servName.trim());

        if(serverConfig != null) {
            return serverConfig.config(model);
        }
        else {
            SreeLog.print("fendato.sree.wizard.DeployManager: " +
                "Deploying is not support for: " + servName);
            throw new Exception("Deploying is not supportted for: " + servName);
        }
    }

    /**
     * Get all the configured server name as array.
     * @return String[]: A String array that stores all the configured server
     *         name.
     */
    public String[] getServerNames() throws Exception {
        String[] results;
        Vector v = new Vector();
        Enumeration allKeys;

        initServerMap();

        // Hashtable key order is unspecified, so the names come back in no fixed order.
        allKeys = map.keys();

        while(allKeys.hasMoreElements()) {
            v.addElement((String)allKeys.nextElement());
        }

        results = new String[v.size()];
        v.copyInto(results);

        return results;
    }

    /**
     * Parse servers.xml text file, and initiate the map.
     */
    private void initServerMap() throws Exception {
        // servers.xml holds Server elements, each with a name and a class attribute; each class is
        // created with its no-argument constructor and stored under its name, and a repeated name
        // keeps the later instance.
        InputStream input = SUtil.getInputStream(
                    "/fendato/sree/wizard/servers.xml");
        Document doc = Tool.parseXML(input);
        NodeList xlist = null;

        if(doc != null) {
            xlist = doc.getElementsByTagName("Server");
        }

        for(int i = 0; xlist != null && i < xlist.getLength(); i++) {
            Element ele = (Element)xlist.item(i);

            String name = ele.getAttribute("name");
            String className = ele.getAttribute("class");

            // An absent attribute reads as an empty string, so this check catches it and stops
            // loading with a RuntimeException; entries put before it stay in the map.
            if (name == null || name.length() == 0) {
                throw new RuntimeException("Name missing from Index");
            }

            if (className == null || className.length() == 0) {
                throw new RuntimeException("file missing from Index");
            }

            // The instance is cast to ServerConfig only when configServer reads it back.
            map.put(name, Class.forName(className).newInstance());
        }

        input.close();
    }

    private Hashtable map = new Hashtable();

    private JProgressBar bar = null;

    private File tempDir;
    private File webDir;
    private File libDir;
    private File classesDir;

    /**
     * Shared by every getEntries call and emptied by makeWar.
     */
    private Vector entries = new Vector();
    private WizardModel model = null;
    /**
     * Holds the server chosen by the last configServer call.
     */
    private ServerConfig serverConfig = null;
}
