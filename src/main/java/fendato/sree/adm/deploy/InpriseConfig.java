package fendato.sree.adm.deploy;

import java.io.File;

/**
 * Places the war in the server's wars directory under var/servers/<server name>.
 */
public class InpriseConfig implements ServerConfig {
  
  public boolean config(DeployModel model) throws Exception {

    // get the relative path (wars/sree_demo)
    String contextUrl = model.getContextURL();
    String webdir = null;
    
    if( contextUrl == null ) {
      // create anonymous war application
      webdir = "sree" + Long.toString( System.currentTimeMillis(), 16);
    }
    else {
      // get the base of the contextUrl
      webdir = contextUrl.substring(contextUrl.lastIndexOf("/") + 1);
    }

    // config the properties for Replet repository,
    // sree home is set to a directory under the
    // war application
    sreeHome = model.getServerHome() + File.separator + "var"
                + File.separator + "servers" + File.separator + model.getServerName() + File.separator
                + "wars" + File.separator + webdir + File.separator
                + "WEB-INF" + File.separator + "classes";

    // Points sree home at WEB-INF/classes of the deployed application, where sree.properties and
    // the sree home files are packed.
    model.setSreeHomeInitArg(sreeHome);

    // update the war file to the name of
    // model.getServerHome() + "/var/servers/server_name/wars/" + webdir + ".war"

    model.setWarName( model.getServerHome() + File.separator + "var"
                          + File.separator + "servers" + File.separator + model.getServerName() + File.separator
                          + "wars" + File.separator + webdir + ".war");

    manager = new DeployManager(model);

    return manager.makeWar();
  }

  DeployManager manager;
  String sreeHome;

}
