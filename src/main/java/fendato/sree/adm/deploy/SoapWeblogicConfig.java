/*
 * Deploys into the Sree directory under the WebLogic server's myserver directory, then maps a
 * context path to it in weblogic.properties. config stores serverHome and sreeRoot in fields, sets
 * the model's deploy directory and home init argument, and runs DeployManager. It calls
 * changeProperty only if that step succeeds. changeProperty reads both fields, so it depends on
 * config having set them first.
 */
package fendato.sree.adm.deploy;

import fendato.report.internal.Util;
import fendato.sree.internal.SUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class SoapWeblogicConfig implements ServerConfig {
    public boolean config(DeployModel model) throws Exception {
        DeployManager manager = new DeployManager(model);
        serverHome = model.getServerHome();

        if(serverHome != null && serverHome.length() > 0) {
            String myServer = serverHome + File.separator + "myserver";
            myServer = Util.verifyDirectory(myServer, ".");
            sreeRoot = myServer + File.separator + "Sree";
            model.setDeployDir(new File(sreeRoot));
            model.setSreeHomeInitArg(sreeRoot + File.separator +
                "WEB-INF" + File.separator + "classes");
            // config returns false when either of these two calls fails.
            // It throws only when the home is null or empty.
            if(!manager.addDeployData(false) || !changeProperty(model)) {
                return false;
            }

            return true;
        }
        else {
            throw new Exception("Weblogic server home is not specified...");
        }
    }

    /**
    * Map the context path to the Sree web application in weblogic.properties.
    * @param model the deployment model
    * @return boolean result
    */
    private boolean changeProperty(DeployModel model) throws Exception {
        Properties p = new Properties();
        String propFile;
        String bakFile;

        try {
            propFile = serverHome + File.separator + "weblogic.properties";
            bakFile = propFile + ".back.deploy";

            // weblogic.properties is backed up to weblogic.properties.back.deploy first; if the
            // copy fails, false is returned before the file is read.
            if(!SUtil.fileCopy(propFile, bakFile)) {
                return false;
            }

            FileInputStream in = new FileInputStream(propFile);

            if(in != null) {
                try {
                    p.load(in);
                }
                finally {
                    in.close();
                }
            }


            String path = model.getContextURL();

            if(path != null) {
                // The first character is dropped, which expects a leading slash: "/reports" gives
                // key weblogic.httpd.webApp.reports, and no URL gives weblogic.httpd.webApp.sree.
                path = path.substring(1);
            }

            path = (path == null) ? "sree" : path;
            // The value is the Sree directory path built in config, so the key maps the context to
            // the deployed files.
            p.put("weblogic.httpd.webApp." + path, sreeRoot);
            SUtil.store(p, propFile, null);
        }
        catch (Exception e) {
            throw e;
        }

        return true;
    }

    private String sreeRoot = "";
    private String serverHome = "";
}
