/*
 * Deploys into a JRun server's default server directory. It clears any old Sree directory there,
 * points the model's deploy directory and sree home at it, and has DeployManager write the deploy
 * data. It then registers the Sree web app in that directory's local.properties. The root field
 * set in config is read by changeProperty, so changeProperty depends on config having run first.
 */
package fendato.sree.wizard;

import fendato.sree.internal.SUtil;
import fendato.util.Tool;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * FendaTo Sree Deployment Wizard
 * This class defines the detail of JRun Server configuration
 *
 */

public class JRunConfig implements ServerConfig {
    public boolean config(WizardModel model) throws Exception {
	manager = new DeployManager(model);
	String home = model.getServerHome();

	if(home != null && home.length() > 0) {
	    root = home + File.separator + "servers"
		+ File.separator + "default";

	    root = SUtil.verifyDirectory(root, ".");
	    File dir = new File(root + File.separator + "Sree");

	    // Removes a previous deployment so its files do not mix with the new ones.
	    if(dir.isDirectory()) {
		Tool.deleteFile(dir);
	    }

	    model.setDeployDir(dir);
	    model.setSreeHomeInitArg(root + File.separator + "Sree" +
		File.separator + "WEB-INF" + File.separator +
		"classes");

	    // The properties file is edited only after the deploy data has been written without
	    // failure.
	    if(!manager.addDeployData(false)) {
		return false;
	    }

	    return changeProperty(model);
	}
	else {
	    throw new Exception("JRun server home is not specified...");
	}
    }

    private boolean changeProperty(WizardModel model) throws Exception {
	Properties prop = new Properties();

	try {
	    String fullName = root + File.separator + "local.properties";
	    String backName = fullName + ".back.deploy";
	    File propFile = new File(fullName);

	    if(!propFile.isFile()) {
		throw new Exception("File: " + fullName + " doesn't exist...");
	    }

	    // reserve a copy
	    if(!SUtil.fileCopy(fullName, backName)) {
		return false;
	    }

	    FileInputStream propIn = new FileInputStream(backName);

	    if(propIn != null) {
		try {
		    prop.load(propIn);
		}
		finally {
		    propIn.close();
		}
	    }

	    String webapps = prop.getProperty("servlet.webapps");

	    // Sree is appended only when it is absent, so a second deploy leaves a list such as
	    // main,Sree unchanged.
	    if(webapps != null && webapps.length() > 0) {
		String[] apps = Tool.split(webapps, ',');

		boolean isFound = false;

		for(int i = 0; i < apps.length; i++) {
		    if(apps[i].equals("Sree")) {
			isFound = true;
			break;
		    }
		}

		if(!isFound) {
		    webapps += ",Sree";
		}
	    }

	    prop.put("servlet.webapps", webapps);
	    prop.put("Sree.rootdir", root + File.separator + "Sree");
	    prop.put("Sree.class", "{webapp.service-class}");

	    String url = model.getContextURL();

	    if(url == null) {
		url = "/sree";
	    }

	    // With no context URL the app is mapped at /sree, which gives the key
	    // webapp.mapping./sree.
	    prop.put("webapp.mapping." + url, "Sree");

	    SUtil.store(prop, fullName, null);
	    return true;
	}
	catch(Exception exp) {
	    throw exp;
	}
    }

    private String root = "";
    private String warName = "";
    private DeployManager manager;
}
