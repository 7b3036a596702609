/*
 * Deploys into Tomcat's webapps directory under a context named from the model's context URL. It
 * sets the sree home to that context's WEB-INF/classes, removes any existing directory for the
 * context, and has DeployManager write the deploy data there.
 */
package fendato.sree.wizard;

import fendato.util.Tool;

import java.io.File;

/**
 * FendaTo Sree Deployment Wizard
 * This class handles Tomcat configuration with SOAP enabled.
 * The war contents are deployed to the directory
 * DEPLOYMENT_HOME/webapps/<context>.
 *
 */
public class SoapTomcatConfig implements ServerConfig {
    public SoapTomcatConfig() {
    }

    public boolean config(WizardModel model) throws Exception {
        String url = model.getContextURL();
        String context = null;

        if(url == null) {
            context = "sree" + Long.toString(System.currentTimeMillis(), 16);
        }
        else {
            // Trailing slashes are stripped first, so /app/sree/ gives sree. A URL made only of
            // slashes gives an empty context, and the deletion below is then skipped.
            String path = url.replaceAll("/+$", "");
            context = path.substring(path.lastIndexOf('/') + 1);
        }

        model.setSreeHomeInitArg(model.getServerHome() + File.separator + "webapps"
                                 + File.separator + context + File.separator + "WEB-INF" +
                                 File.separator + "classes");

        String dirName = model.getServerHome() + File.separator + "webapps" + File.separator + context;
        File deployDir = new File(dirName);

        if(context.length() > 0 && deployDir.isDirectory()) {
            Tool.deleteFile(deployDir);
        }

        model.setDeployDir(deployDir);

        DeployManager manager = new DeployManager(model);

        return manager.addDeployData(false);
    }
}
