/*
 * Deploys into a WebLogic server's myserver directory under a Sree subdirectory, then registers
 * that directory as a web app in weblogic.properties under the server home. config sets the
 * serverHome and sreeRoot fields that changeProperty reads, and the property step runs only when
 * addDeployData returns true.
 */
package fendato.sree.wizard;

import fendato.sree.internal.SUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * FendaTo Sree Deployment Wizard
 * This class is used to handle SOAP WebLogic Configuration
 *
 *
 */

public class SoapWeblogicConfig implements ServerConfig {
    public boolean config(WizardModel model) throws Exception {
	DeployManager manager = new DeployManager(model);
	serverHome = model.getServerHome();

	if(serverHome != null && serverHome.length() > 0) {
	    sreeRoot = serverHome + File.separator + "myserver";
	    sreeRoot = SUtil.verifyDirectory(sreeRoot, ".");
	    sreeRoot += File.separator + "Sree";

	    model.setDeployDir(new File(sreeRoot));
	    model.setSreeHomeInitArg(sreeRoot + File.separator + "WEB-INF"
		+ File.separator + "classes");

	    return manager.addDeployData(false) && changeProperty(model);
	}
	else {
	    throw new Exception("Weblogic server home is not specified...");
	}
    }

    private boolean changeProperty(WizardModel model) throws Exception {
	Properties prop = new Properties();

	try {
	    String fullName = serverHome + File.separator +
			      "weblogic.properties";

	    // A .back.deploy copy is made before the file is rewritten; if the copy fails, false is
	    // returned and nothing is changed.
	    String backName = fullName + ".back.deploy";

	    // reserve a copy
	    if(!SUtil.fileCopy(fullName, backName)) {
		return false;
	    }

	    FileInputStream propIn = new FileInputStream(fullName);

	    if(propIn != null) {
		try {
		    prop.load(propIn);
		}
		finally {
		    propIn.close();
		}
	    }

	    String url = model.getContextURL();

	    if(url != null) {
		// The first character, expected to be a slash, is dropped, so /reports gives the key
		// weblogic.httpd.webApp.reports. With no URL the name is sree.
		url = url.substring(1);
	    }

	    if(url == null) {
		url = "sree";
	    }

	    prop.put("weblogic.httpd.webApp." + url, sreeRoot);

	    SUtil.store(prop, fullName, null);
	    return true;
	}
	catch(Exception exp) {
	    throw exp;
	}
    }

    private String sreeRoot = "";
    private String serverHome = "";
}
