/*
 * Runs the wizard's final step on a separate thread at minimum priority. It either deploys to the
 * configured server or only builds the war, reports the result in a dialog, and saves SreeEnv. It
 * then exits or closes the wizard. The dialog passed in must be a WizardCore, because its owner
 * field decides between exiting and disposing.
 */
package fendato.sree.wizard;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.util.Catalog;
import fendato.util.GroupedThread;

import javax.swing.JDialog;
import javax.swing.JProgressBar;

/**
 * MakeWarThread, this class is used to make war file
 *
 */
class MakeWarThread extends GroupedThread {
    /**
     * Creates a new instance of MakeWarThread
     */
    public MakeWarThread() {
    }

    public MakeWarThread(JDialog dialog, JProgressBar bar, WizardModel model)
	{
	frame = dialog;
	this.bar = bar;
	this.model = model;
	setPriority(Thread.MIN_PRIORITY);
    }

    public void run() {
	try {
	    DeployManager deployer = new DeployManager(model, bar);

	    // WUtil.isDeploy chooses between a full deploy through configServer and building only the
	    // war. Each path sets the bar to 100 only on success.
	    if (WUtil.isDeploy()) {
		if (!deployer.configServer()) {
		    WUtil.error(frame, Catalog.getString("Failed to deploy the project! Please try it again."));
		}
		else {
		    if (bar != null) {
			bar.setValue(100);
		    }

		    WUtil.message(frame, 
			Catalog.getString("Congratulations! ") + 
			Catalog.getString("You have successfully deployed your project."), 
			Catalog.getString("Congratulations"));
		}
	    }
	    else if(!deployer.makeWar()) {
		WUtil.error(frame, Catalog.getString("Failed in creating the war file! Please try it again."));
	    }
	    else {
		if (bar != null) {
		    bar.setValue(100);
		}

		WUtil.message(frame, 
		    Catalog.getString("Congratulations! ") + 
		    model.getWarName() + " " +  
		    Catalog.getString("has been successfully created."), 
		    Catalog.getString("Congratulations"));
	    }

	    // Settings are saved after success or failure alike. An exception skips this step and the
	    // close, which leaves the dialog open.
	    SreeEnv.save();

	    // exit when running standalone, otherwise just close the dialog
	    if (((WizardCore) frame).owner == null) {
		System.exit(0);
	    }
	    else {
		frame.dispose();
	    }
	}
	catch (Exception any) {
	    SreeLog.print(any.toString());
	    WUtil.error(frame, any.toString());
	}
    }

    private JDialog frame;
    private JProgressBar bar = null;
    private WizardModel model;
}
