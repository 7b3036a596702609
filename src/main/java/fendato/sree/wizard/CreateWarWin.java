/*
 * Shows a wizard step with a title image, a label naming the WAR file being built and a progress
 * bar, and starts the build on a MakeWarThread when createWar is called. The constructor lays out
 * the title first and then the progress panel. The progress panel creates infoLabel before calling
 * addText, which fills the label from model.getWarName(). The progress bar is kept in a field so
 * that createWar can hand the same bar to the thread.
 */
package fendato.sree.wizard;

import fendato.util.Catalog;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

/**
 * Win displays progress that jar all resources.
 *
 */
class CreateWarWin extends WizardCore {
    /**
     * Constructor.
     */
    protected CreateWarWin(Frame frame, WizardModel model) {
        super(frame, model);

        // add title panel here
        addTitlePanel();

        // add progress bar panel
        addProgressPanel();
    }

    /**
     * Show the name of the WAR file, which the user gives at the step
     * before this one (the steps are all made before the wizard starts).
     */
    protected void addText() {
        // add info box
        StringBuffer info = new StringBuffer();
        info.append(Catalog.getString("Creating the WAR file"));
        info.append(" ").append(model.getWarName());
        info.append(" ...");
        // Both kinds of slash become the platform separator, so a name such as out/app.war shows
        // as out\app.war on Windows and stays unchanged on Unix.
        String infos = info.toString().replace('/', File.separatorChar);
        infos = infos.replace('\\', File.separatorChar);

        infoLabel.setText(infos);
    }

    /**
     * Make war.
     */
    void createWar() {
        (new MakeWarThread(this, progressBar, model)).start();
    }

    private void addTitlePanel() {
        // The icon is loaded from the file title.gif, resolved against the working directory, with
        // the catalog string as its description.
        ImageIcon icon = new
        ImageIcon("title.gif", Catalog.getString("StyleReport/EE Wizard"));
        GridBagConstraints gb = new GridBagConstraints();
        Container tPanel = new JPanel();
        tPanel.add(new JLabel(icon));

        gb.fill = GridBagConstraints.BOTH;
        WUtil.add(this, tPanel, gb, 0, 0, 1, 2);
    }

    //-------------------------------------------------------------------
    //  add progress panel
    //-------------------------------------------------------------------

    private void addProgressPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gb = new GridBagConstraints();

        gb.insets = new Insets(5, 10, 5, 10);

        infoLabel = new JLabel("", SwingConstants.CENTER);
        // infoLabel must exist before addText runs, since addText writes straight into it.
        addText();
        infoLabel.setFont(new Font("Serif", Font.PLAIN, 14));
        infoLabel.setForeground(Color.blue);

        WUtil.add(panel, infoLabel, gb, 0, 0, 1, 1);

        // add progress tool
        progressBar = new JProgressBar(0, 100);
        // With a range of 0 to 100 and the string painted, the bar shows its value as a percent,
        // starting at 0%.
        progressBar.setValue(0);
        progressBar.setStringPainted(true);
        gb.fill = GridBagConstraints.HORIZONTAL;
        gb.weightx = 100;
        gb.weighty = 0;
        WUtil.add(panel, progressBar, gb, 0, 1, 1, 1);

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(10, 10, 30, 10);

        WUtil.add(this, panel, gbc, 0, 2, 1, 2);
    }

    private JProgressBar progressBar;
    private JLabel infoLabel;
}
