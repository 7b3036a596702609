/*
 * Deploys the Sree web application into a JRun server's default server directory, then registers
 * it in that server's local.properties. config builds root from the server home and clears any
 * existing Sree directory under it. It then points the model's deploy directory and home init
 * argument there and lets DeployManager write the deployment data. changeProperty runs only if
 * that succeeds. The root field carries the resolved path from config to changeProperty, so
 * changeProperty depends on config having set it first.
 */
package fendato.sree.adm.deploy;

import fendato.report.internal.Util;
import fendato.sree.internal.SUtil;
import fendato.util.Tool;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class JRunConfig implements ServerConfig {
    public JRunConfig() {
    }

    public boolean config(DeployModel model) throws Exception {
        manager = new DeployManager(model);
        String serverHome = model.getServerHome();

        if(serverHome != null && serverHome.length() > 0) {
            root = serverHome + File.separator + "servers" + File.separator + "default";
            // Every later path, including the one changeProperty uses, is built from the path
            // verifyDirectory returns rather than the raw one.
            root = Util.verifyDirectory(root, ".");
            File deployDir = new File(root + File.separator + "Sree");

            // Tool.deleteFile is called only when the path is an existing directory; a missing
            // path, or a plain file with that name, is left as it is.
            if(deployDir.isDirectory()) {
                Tool.deleteFile(deployDir);
            }

            model.setDeployDir(deployDir);
            // For example, if verifyDirectory returns /opt/jrun/servers/default, this becomes
            // /opt/jrun/servers/default/Sree/WEB-INF/classes on a Unix system.
            model.setSreeHomeInitArg(root + File.separator + "Sree" + 
                File.separator + "WEB-INF" + File.separator + "classes");

            if(!manager.addDeployData(false)) {
                return false;
            }

            return changeProperty(model);
        }
        else {
            throw new Exception("JRun server home is not specified...");
        }
    }

    /**
    * Register the Sree web application in the server's local.properties.
    * @param model the deployment model
    * @return boolean result
    */
    private boolean changeProperty(DeployModel model) throws Exception {
        Properties p = new Properties();
        String property;
    
        try {
            String propFile = root + File.separator + "local.properties";
            String bakFile = propFile + ".back.deploy";
            File props = new File(propFile);

            if(!props.isFile())
                throw new Exception("File: " + propFile + " doesn't exist...");

            // local.properties is first copied to local.properties.back.deploy; if the copy
            // reports failure, false is returned and nothing is changed.
            if(!SUtil.fileCopy(propFile, bakFile)) {
                return false;
            }
            // Properties are loaded from the backup that was just copied, which has the same
            // content as the original, and the result is stored back over the original file.
            FileInputStream in = new FileInputStream(bakFile);

            if(in != null) {
                try {
                    p.load(in);
                }
                finally {
                    in.close();
                }
            }

            property = p.getProperty("servlet.webapps");

            // servlet.webapps is a comma-separated list, and Sree is appended only when no element
            // equals it exactly, so a repeated deployment does not add it twice: "default" becomes
            // "default,Sree", "default,Sree" stays unchanged, and an absent or empty value becomes
            // "Sree".
            if(property != null && property.length() > 0) {
                String webapps[] = Tool.split(property, ',');
                boolean found = false;

                for(int i = 0; i < webapps.length; i++) {
                    if (webapps[i].equals("Sree")) {
                        found = true;
                        break;
                    }
                }

                if(!found) {
                    property += ",Sree";
                }
            }
            else {
                property = "Sree";
            }

            p.put("servlet.webapps", property);
            p.put("Sree.rootdir", root + File.separator + "Sree");
            p.put("Sree.class", "{webapp.service-class}");
            String path = model.getContextURL();
            // Without a context URL the mapping key is webapp.mapping./sree; a context of /reports
            // gives webapp.mapping./reports.
            path = (path == null) ? "/sree" : path;
            p.put("webapp.mapping." + path, "Sree");
  	        SUtil.store(p, propFile, null);
        }
        catch (Exception e) {
            throw e;
        }

        return true;
    }

    private String root = "";
    private String warName = "";
    private DeployManager manager;
}
