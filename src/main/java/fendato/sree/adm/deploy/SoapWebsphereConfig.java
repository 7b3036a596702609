/*
 * Deploys into webapps/<context> under the server home. It clears any existing directory there,
 * sets the model's init argument and deploy directory, and hands off to DeployManager. The context
 * comes from the last segment of the context URL, or from a generated time-based name.
 */
package fendato.sree.adm.deploy;

import fendato.util.Tool;

import java.io.File;

public class SoapWebsphereConfig implements ServerConfig {
    public boolean config(DeployModel model) throws Exception {
        String ctxURL = model.getContextURL();
        String context;

        if(ctxURL == null) {
            context = "sree" + Long.toString(System.currentTimeMillis(), 16);
        }
        else {
            String path = ctxURL.replaceAll("/+$", "");
            context = path.substring(path.lastIndexOf('/') + 1);

            // A URL made only of slashes leaves an empty segment, so it gets the generated name
            // too. Since the name is then never empty, the deletion below needs no length check.
            if(context.length() == 0) {
                context = "sree" + Long.toString(System.currentTimeMillis(), 16);
            }
        }

        model.setSreeHomeInitArg(model.getServerHome() + File.separator +
            "webapps" + File.separator + context + File.separator +
            "WEB-INF" + File.separator + "classes");
        String root = model.getServerHome() + File.separator + "webapps" +
            File.separator + context;
        File rootFile = new File(root);

        if(rootFile.isDirectory()) {
            Tool.deleteFile(rootFile);
        }

        model.setDeployDir(rootFile);

        return new DeployManager(model).addDeployData(false);
    }
}
