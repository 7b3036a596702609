/*
 * Builds the wizard's first page. It has a title row with the title and logo images, a description
 * of what a WAR file holds, and the standard button row with Back disabled. The constructor adds
 * these in order from the title down.
 */
package fendato.sree.wizard;

import fendato.util.Catalog;

import java.awt.Container;
import java.awt.GridBagConstraints;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class is used to provide the startup interface
 *
 */

class StartWin extends WizardCore {
    protected StartWin(WizardModel model) {
	super(model);

	addTitlePanel();
	addDescPanel();
	addButtonPanel();
    }

    private void addTitlePanel() {
	ImageIcon logo = new ImageIcon(getClass().getResource("logo.gif"),
		"FendaTo Technology logo");

	ImageIcon title = new ImageIcon(getClass().getResource("title.gif"),
		    Catalog.getString("StyleReport/EE Wizard"));

	GridBagConstraints gbc = new GridBagConstraints();

	Container acon = new JPanel();
	acon.add(new JLabel(title));
	acon.add(new JLabel(logo));

	gbc.fill = GridBagConstraints.BOTH;
	WUtil.add(this, acon, gbc, 0, 0, 1, 2);
    }

    /**
     * Always returns false; this page has no file to update.
     */
    protected boolean updateFile() {
	return false;
    }

    private void addDescPanel() {
	String desc = Catalog.getString("You are going to create a web application WAR \n" +
	    "file, which is a special JAR file containing all\n" +
	    "configuration information, classes, and resource\n" +
	    "files used by one or more servlets...");

	addDescPanel(this, desc);
    }

    protected void addButtonPanel() {
	// The superclass call comes first, which sets up the buttons before backB is disabled.
	super.addButtonPanel();
	backB.setEnabled(false);
    }
}
