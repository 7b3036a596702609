package fendato.sree.jbuilder;

import com.borland.primetime.ide.Browser;
import com.borland.primetime.ui.DefaultDialog;

import fendato.sree.design.ide.RepletTreePanel;
import fendato.sree.design.ide.SRProject2;

import java.awt.BorderLayout;
import java.awt.Dimension;

/**
 * This dialog is used to register a new report as a replet in the repository.
 *
 */
class JBRegistrationDialog2 extends DefaultDialog {
	/**
	 * A new dialog is built on every call, so no state carries over between registrations.
	 */
	public static void showDialog(SRProject2 project){
		JBRegistrationDialog2 regDialog = new JBRegistrationDialog2(project);
		regDialog.show();
	}

	/**
	 * Create a new registration dialog.
	 * @param project the project model.
	 */
	public JBRegistrationDialog2(SRProject2 project) {
		super(Browser.getActiveBrowser(), "Register a Report",
			  true, false);

		this.setSize(new Dimension(420, 350));
		this.setAutoCenter(true);
		// 10 pixels of horizontal gap between regions, none vertical.
		this.getContentPane().setLayout(new BorderLayout(10, 0));

		 getContentPane().add(new RepletTreePanel(this, 0, project), BorderLayout.CENTER);
	}
}
