package fendato.sree.jbuilder;

import com.borland.primetime.ide.Browser;
import com.borland.primetime.ui.DefaultDialog;

import fendato.report.jbuilder.JBuilderError;
import fendato.sree.design.ide.RepletRegistrationWizard;
import fendato.sree.design.ide.SRProject2;
import fendato.util.Catalog;

import java.awt.BorderLayout;
import java.awt.Dimension;

/**
 * This dialog is used to register a new report as a replet in the repository.
 *
 */
public class JBRegistrationDialog extends DefaultDialog {
	/**
	 * Create a new registration dialog.
	 * @param template the path of the template.
	 * @param type file type.
	 * @param root project root directory.
	 */
	public JBRegistrationDialog(String template, int type, String root) {
		super(Browser.getActiveBrowser(), Catalog.getString("Register a Report"),
			  true, false);

		this.setSize(new Dimension(420, 350));
		this.setAutoCenter(true);
		this.getContentPane().setLayout(new BorderLayout(10, 0));

		try {
			registerPnl = new RepletRegistrationWizard(template, null, type,
												   new SRProject2(root));
			this.getContentPane().add(registerPnl, BorderLayout.CENTER);
		}
		catch(Exception exc) {
			// If the wizard cannot be built, the error is shown and registerPnl stays null, so the
			// dialog opens with an empty content pane.
			JBuilderError.showErrorMessage(exc.toString());
		}
	}

	/**
	 * Get the file name of the replet.
	 */
	public String getRepletName() {
		// registerPnl is null only when the constructor failed to build the wizard.
		if(registerPnl != null) {
			return registerPnl.getRepletName();
		}

		// Fallback name used when the wizard failed to build.
		return "Untitled.java";
	}

	RepletRegistrationWizard registerPnl = null;
}
