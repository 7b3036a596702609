package fendato.sree.wizard;

import javax.swing.JDialog;

/**
 * This class handles the Main method and creates the Deployment GUI
 *
 */
public class DeployTool {
	public static void main(String args[]) {
		new DeployTool().startUI(new WizardModel());
	}

	private void startUI(WizardModel model) {
        WUtil.setDialog(null, model);
        JDialog dialog = WUtil.getCurrentDialog();
        // pack sizes the dialog to its contents before it is shown.
        dialog.pack();
        dialog.setVisible(true);
	}
}
