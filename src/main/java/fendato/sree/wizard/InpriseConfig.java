/*
 * Names a context after the last segment of the model's context URL, sets the model's sree home
 * and war name to paths under that context in the named server's wars directory, and only then
 * hands the model to a DeployManager to build the war.
 */
package fendato.sree.wizard;

import java.io.File;

/**
 * FendaTo Sree Deployment Wizard
 * This class manages part of deploying (Borland Application Server).
 *
 */

public class InpriseConfig implements ServerConfig {
    public boolean config(WizardModel model) throws Exception {
	String s = model.getContextURL();

	if(s == null) {
	    s = "sree" + Long.toString(System.currentTimeMillis(), 16);
	}
	else {
	    // The name is the text after the last slash, so /apps/sree gives sree, and a trailing
	    // slash gives an empty name.
	    s = s.substring(s.lastIndexOf("/") + 1);
	}

	sreeHome = model.getServerHome() + File.separator + "var" +
	    File.separator + "servers" + File.separator +
	    model.getServerName() + File.separator + "wars" + File.separator
	    + s + File.separator + "WEB-INF" + File.separator + "classes";

	model.setSreeHomeInitArg(sreeHome);
	model.setWarName(model.getServerHome() + File.separator + "var" +
		File.separator + "servers" + File.separator +
		model.getServerName() + File.separator + "wars" + File.separator
		+ s + ".war");

	manager = new DeployManager(model);
	return manager.makeWar();
    }

    DeployManager manager;
    String sreeHome;
}
