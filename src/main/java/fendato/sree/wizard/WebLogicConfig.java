/*
 * Prepares a WebLogic deployment from the wizard model. config builds a deploy root named Sree
 * under the server home's myserver directory and stores that root and its WEB-INF/classes path in
 * the model. It then adds the deploy data and registers the root as a web application in
 * weblogic.properties. config sets sreeRoot and serverHome, which changeProperty reads, so
 * changeProperty depends on config having run first.
 */
package fendato.sree.wizard;

import fendato.sree.internal.SUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * WebLogicConfig configure the DeployConfig for WebLogic
 *
 */
public class WebLogicConfig implements ServerConfig {

	/**
	 * Configure to depoy the application.
	 * @return boolean if success, return true; otherwise, return false.
	 */
	public boolean config(WizardModel model) throws Exception {
		DeployManager dManager = new DeployManager(model);

		serverHome = model.getServerHome();
		if (serverHome != null && serverHome.length() > 0) {
			String serverDir = SUtil.verifyDirectory(serverHome + File.separator + "myserver", ".");
			sreeRoot = serverDir + File.separator + "Sree";
		}
		else {
			// With no server home there is no place to deploy, so the configuration stops here.
			throw new Exception("Weblogic server home is not specified...");
		}

		model.setDeployDir(new File(sreeRoot));
		model.setSreeHomeInitArg(sreeRoot + File.separator + "WEB-INF" +
			 File.separator + "classes");
		// add deploy data
		return dManager.addDeployData(false) && changeProperty(model);
	}

	private boolean changeProperty(WizardModel model) throws Exception {
		Properties props = new Properties();
		try {
			String propertyFile = serverHome + File.separator
				+ "weblogic.properties";
			// The properties file is backed up first; if the copy fails, the file is left
			// untouched and false is returned.
			if ((!SUtil.fileCopy(propertyFile, propertyFile + ".back.deploy")))
				return false;
			FileInputStream in = new FileInputStream(propertyFile);
			if (in != null) {
				try {
					props.load(in);
				}
				finally {
					in.close();
				}
			}
			String contextPath = model.getContextURL();
			if (contextPath != null) {
				// Drops the leading character of the context URL, so "/reports" becomes "reports";
				// a null URL makes the key use "sree".
				contextPath = contextPath.substring(1);
			}
			String context = contextPath == null ? "sree" : contextPath;
			// With the context "reports" the key is "weblogic.httpd.webApp.reports", mapped to the
			// deploy root.
			props.put("weblogic.httpd.webApp." + context, sreeRoot);
			SUtil.store(props, propertyFile, null);
			return true;
		}
		catch (Exception exc) {
			throw exc;
		}
	}

	private String sreeRoot = "";
	private String serverHome = "";
}
