/*
 * Holds the settings for one deployment. Most getters fall back to a SreeEnv property, or to a
 * fixed default, when nothing has been set. Some setters also write their value back into SreeEnv,
 * so later reads elsewhere see it. The model keeps lists of class, jar, replet and service files,
 * and each add method ignores a duplicate string. config() reads sree.properties from the sree
 * home into prop. It then rewrites file paths to bare names, sends log and cache paths under the
 * cache root, and builds the repository servlet URL.
 */
package fendato.sree.adm.deploy;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.Properties;
import java.util.Vector;

public class DeploymentModel implements Serializable, Cloneable {
    public DeploymentModel() {
    }

    public void setWarName(String warFile) {
        this.warFile = warFile;
    }

    /**
     * The default is computed once and stored in warFile, so a sree home set later does not change
     * a name that has already been returned. For example, home "/opt/sree" gives
     * "/opt/sree/sree.war".
     */
    public String getWarName() {
        if (warFile == null)
            warFile = getSreeHome() == null ? new File(".").getAbsolutePath() + "/sree.war" : getSreeHome() + "/sree.war";

        return warFile;
    }

    public void setAdminName(String admin) {
        this.admin = admin;
    }

    public String getAdminName() {
        return admin == null ? SreeEnv.getProperty("deploy.admin", "/Admin") : admin;
    }

    public void setProject(Object project) {
        this.project = project;
    }

    public Object getProject() {
        return project;
    }

    public void setDeployDir(File deployDir) {
        this.deployDir = deployDir;
    }

    public File getDeployDir() {
        return deployDir;
    }

    /**
     * Add class file
     */
    public void addClassFile(String clsFile) {
        // indexOf compares with equals, so a path that is already listed, in the same spelling, is
        // not added again.
        if (classFiles.indexOf(clsFile) < 0) {
            classFiles.addElement(clsFile);
        }
    }

    /**
     * Remove all class files
     */
    public void removeClassFile() {
        if (classFiles != null)
            classFiles.removeAllElements();
    }

    public Vector getClassFiles() {
        return classFiles;
    }

    /**
     * Set files for Replet
     */
    public void setRepletFiles(Vector files) {
        // Keeps the given Vector itself, so later changes the caller makes to it show up here.
        repletFiles = files;
    }

    /**
     * Add replet file
     */
    public void addRepletFile(String repFile) {
        if (repletFiles.indexOf(repFile) < 0) {
            repletFiles.addElement(repFile);
        }
    }

    /**
     * Remove all replet files
     */
    public void removeRepletFiles() {
        if (repletFiles != null)
            repletFiles.removeAllElements();
    }

    public Vector getRepletFiles() {
        return repletFiles;
    }

    /**
     * Add jar file
     */
    public void addJarFile(String filename) {
        if (jarFiles.indexOf(filename) < 0) {
            jarFiles.addElement(filename);
        }
    }

    /**
     * Remove all jar files
     */
    public void removeJarFile() {
        if (jarFiles != null)
            jarFiles.removeAllElements();
    }

    public Vector getJarFiles() {
        return jarFiles;
    }

    public Vector getAllFiles(String filterStr) {
        return jarFiles;
    }

    /**
     * Add service file
     */
    public void addServFile(String fileName) {
        if (servFiles.indexOf(fileName) < 0) {
            servFiles.addElement(fileName);
        }
    }

    /**
     * Remove all service files
     */
    public void removeServFile() {
        if (servFiles != null)
            servFiles.removeAllElements();
    }

    public Vector getServFiles() {
        return servFiles;
    }

    /**
     * Set replet welcome page
     */
    public void setWelcomePage(String page) {
        welcome = page;
    }

    /**
     * Get replet welcome page
     */
    public String getWelcomePage() {
        if (welcome == null)
            return "index.html";

        return welcome;
    }

    /**
     * Set replet repository root
     */
    public void setRepletRoot(String root) {
        // A null root is ignored. Otherwise the value is also stored as the SreeEnv property
        // "replet.root".
        if (root != null) {
            repletRoot = root;
            SreeEnv.setProperty("replet.root", root);
        }
    }

    public String getRepletRoot() {
        return (repletRoot == null) ? SreeEnv.getProperty("replet.root") : repletRoot;
    }

    /**
     * Set replet SREE home
     */
    public void setSreeHome(String home) {
        // A null home is ignored. Otherwise the value is also stored as the SreeEnv property
        // "sree.home", which getSreeHome reads as its fallback.
        if (home != null) {
            sreeHome = home.toString();
            SreeEnv.setProperty("sree.home", home.toString());
        }
    }

    public String getSreeHome() {
        // Falls back to the current directory "." when neither this model nor SreeEnv has a home.
        return (sreeHome == null) ? SreeEnv.getProperty("sree.home", ".") : sreeHome;
    }

    /**
     * Set sree.home init arg
     */
    public void setSreeHomeInitArg(String home) {
        if (home != null) {
            sreeHomeInitArg = home.toString();
            SreeEnv.setProperty("sree.home.initArg", home.toString());
        }
    }

    public String getSreeHomeInitArg() {
        return (sreeHomeInitArg == null) ? SreeEnv.getProperty("sree.home.initArg") : sreeHomeInitArg;
    }

    /**
     * Set temporary directory
     */
    public void setTempDir(File tmpDir) {
        tempDir = tmpDir;
    }

    public File getTempDir() {
        // The fallback is a new relative File on each call and is not stored, so it resolves
        // against the working directory.
        return (tempDir == null) ? new File("tempx") : tempDir;
    }

    /**
     * Get context URL
     */
    public String getContextURL() {
        if (contextUrl != null)
            return contextUrl;

        // Drops everything up to the first colon, then anything before the first slash, e.g.
        // "host:8080/sree" gives "/sree", and so does "http://host:8080/sree" with its host; the
        // default "/sree" is returned unchanged. With no slash left, one is put before the rest,
        // so a bare "sree" gives "/sree".
        String url = SreeEnv.getProperty("application.url", "/sree");

        // With no colon, indexOf returns -1 and substring(0) keeps the whole string.
        url = url.substring(url.indexOf(':') + 1);

        if (url.startsWith("//"))
            url = url.indexOf('/', 2) < 0 ? "/" : url.substring(url.indexOf('/', 2));

        if (url.startsWith("/"))
            return url;

        int slash = url.indexOf('/');
        return slash < 0 ? "/" + url : url.substring(slash);
    }

    /**
     * Set context URL
     */
    public void setContextURL(String url) {
        // A set value is returned by getContextURL exactly as given, without the leading slash
        // added to the property value. config adds that slash when it is missing.
        if (url != null) {
            contextUrl = url;
        }
    }

    /**
     * Set remote method invocation URL
     */
    public void setURL(String url) {
        if (url != null) {
            this.url = url;
        }
    }

    /**
     * Get remote method invocation URL
     */
    public String getURL() {
        return (url == null) ? SreeEnv.getProperty("repository.servlet.url", "/Guide") : url;
    }

    /**
     * Set replet cache root
     */
    public void setCacheRoot(String root) {
        if (root != null) {
            cache = root;
            SreeEnv.setProperty("replet.cache.directory", root);
        }
    }

    public String getCacheRoot() {
        // The fallback joins the separator and "/tmp", so home "/opt/sree" gives "/opt/sree//tmp".
        return (cache == null) ? SreeEnv.getProperty("replet.cache.directory", getSreeHome() + File.separator + "/tmp") : cache;
    }

    /**
     * Set replet name
     */
    public void setRepletName(String name) {
        repletName = name;
    }

    public String getRepletName() {
        return repletName;
    }

    /**
     * Set application server home
     */
    public void setServerHome(String home) {
        serverHome = home;
    }

    /**
     * Get servers home
     */
    public String getServerHome() {
        if (serverHome == null)
            return SreeEnv.getProperty("deploy.server.home");

        return serverHome;
    }

    /**
     * Set application server name
     */
    public void setServerName(String name) {
        serverName = name;
    }

    /**
     * Get servers name
     */
    public String getServerName() {
        // Server name and port are used by config to put "//name:port" in front of the servlet
        // URL.
        if (serverName == null)
            return SreeEnv.getProperty("deployment.server", "unknownServer");

        return serverName;
    }

    /**
     * Set application server version
     */
    public void setServerVersion(String version) {
        serverVersion = version;
    }

    /**
     * Get servers version
     */
    public String getServerVersion() {
        if (serverVersion == null)
            return SreeEnv.getProperty("deployment.version", "unknownVersion");

        return serverVersion;
    }

    /**
     * Set application server port name
     */
    public void setServerPort(String port) {
        serverPort = port;
    }

    /**
     * Get servers port
     */
    public String getServerPort() {
        if (serverPort == null)
            return SreeEnv.getProperty("deploy.server.port");

        return serverPort;
    }

    /**
     * Config sree.properties file
     */
    public void config() {
        String path = getSreeHome().toString();

        if (path == null)
            return;

        // Must run before the addToClass calls, because they read prop. init replaces prop on each
        // call, so config always starts from the file on disk and not from earlier edits.
        init();

        // With true, the full path is also added to the class file list before the property is cut
        // down to the file name. log.output.file and uql.home are only cut down.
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

        // These puts overwrite earlier values. log.output.file, already shortened at the step
        // above, ends up as cacheRoot/log/sree.log.
        prop.put("replet.cache.directory", getCacheRoot() + File.separator + "cache");
        prop.put("html.directory", getCacheRoot() + File.separator + "cache");
        prop.put("schedule.log.file",getCacheRoot() + File.separator + "log" + File.separator + "schedule.log");
        prop.put("log.output.file", getCacheRoot() + File.separator + "log" + File.separator + "sree.log");

        // Example: context "/sree", URL "/Guide", server "tomcat" and port "8080" give
        // "//tomcat:8080/sree/Guide". With a null port the value stays "/sree/Guide".
        String contextUrl = getContextURL();

        if (!contextUrl.startsWith("/"))
            contextUrl = "/" + contextUrl;

        if (!getURL().startsWith("/"))
            contextUrl += "/" + getURL();
        else
            contextUrl += getURL();

        if ((getServerName() != null) && (getServerPort() != null)) {
            contextUrl = "//" + getServerName() + ":" + getServerPort() + contextUrl;
        }

        prop.put("replet.repository.servlet", contextUrl);
        
        // The key is copied from SreeEnv as it is, or as "" when it is not set.
        String licenseKey = SreeEnv.getProperty("license.key", "");
        prop.put("license.key", licenseKey);
    }

    /**
     * Replaces the property value with its last path element, for example
     * "/opt/sree/repository.xml" becomes "repository.xml". A value whose name part is
     * "$(sree.home)" becomes ".". An absent property is left absent and is not listed.
     */
    private void addToClass(String target, boolean addtoJar) {
        String fullPath = prop.getProperty(target);

        if (fullPath == null)
            return;

        if (addtoJar)
            addClassFile(fullPath);

        File file = new File(fullPath);
        String shortName = file.getName();
        if(shortName.trim().equals("$(sree.home)")) {
            shortName = ".";
        }

        prop.put(target, shortName);
    }

    /**
     * Tries file1 first and uses file2 only when file1 resolves to null. The first path found
     * joins the jar list. If neither is found, the names tried are logged as an error.
     */
    private void addToLib(String file1, String file2) {
        String truePath = null;

        truePath = DeployHelper.getFileFullName(file1);

        if (truePath == null && file2 != null) {
            truePath = DeployHelper.getFileFullName(file2);
        }

        if (truePath != null) {
            addJarFile(truePath);
        } else {
            if (file2 == null)
                SreeLog.print(file1 + " does not exist ! ", SreeLog.ERROR);
            else
                SreeLog.print(file1 + " and " + file2 + " does not exist ! ", SreeLog.ERROR);
        }
    }

    /**
     * Init object
     */
    private void init() {
        // A missing or unreadable sree.properties is logged and leaves prop empty. config then
        // still adds the cache, log, servlet and license entries.
        prop = new Properties();

        FileInputStream in = null;

        try {
            in = new FileInputStream(getSreeHome() + "/sree.properties");

            if (in == null)
                return;

            prop.load(in);
        } catch (Exception e) {
            SreeLog.print(e, SreeLog.ERROR);
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns null until config has run init.
     */
    Properties getProperties() {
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
    private String serverVersion = null;
    private String serverPort = null;
    private File deployDir = null;
    private Object project = null;
}
