package fendato.sree.wizard;

import fendato.sree.SreeEnv;
import fendato.util.Catalog;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * ChooseSreeHomeWin, part of wizard UI.
 *
 */
class ChooseSreeHomeWin extends WizardCore {
    /**
     * Constructor.
     */
    public ChooseSreeHomeWin(Frame frame, WizardModel model) {
        super(frame, model);

        // add panel to choose the sree home directory
        addFileChoosePanel();
        // add description of sree home
        addDescPanel();
        addButtonPanel();
    }

    /**
     * Add file choose panel to show directory name.
     */
    private void addFileChoosePanel() {
        addFileChoosePanel(true);

        // Prefill the field with the current sree home. On null the field keeps whatever
        // addFileChoosePanel(true) left there.
        String sreeHome = model.getSreeHome();
        if (sreeHome != null) {
            text.setText(sreeHome);
        }

        gb.insets = new Insets(5, 10, 5, 10);
        WUtil.add(pane, new JLabel(Catalog.getString("Please enter sree home:"), SwingConstants.LEFT),
            gb, 0, 0, 1, 1);

        gb.insets = new Insets(0, 10, 0, 10);

        //add direction button for user to choose file
        JButton choose = new JButton(Catalog.getString("..."));
        choose.setMaximumSize(new Dimension(1, 0));
        choose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                chooseFile();
            }
        });
        WUtil.add(pane, choose, gb, 3, 1, 1, 1);
    }

    /**
     * Choose the sree home directory.
     */
    private void chooseFile() {
        chooseFile(".dir", true);
    }

    /**
     * Set sree home if the directory contains sree.properties.
     * Returns true if it does not.
     */
    protected boolean updateFile(String filename) {
        // The return value is inverted. True means the directory was rejected and an error was
        // shown, and false means sree home was accepted.
        boolean bNotify = true;

        File dir = new File(filename);

        // A path that is not a directory, or a directory with no match, leaves bNotify true.
        if(dir.isDirectory()) {
            File[] props = dir.listFiles(new DFileFilter(".properties"));

            for(int i = 0; i < props.length; i++) {
                // Only a file named exactly sree.properties counts as a match. The
                // first match found stops the search.
                if(props[i].getName().equals("sree.properties")) {
                    // The model and SreeEnv both get the new home before model.config() runs, so
                    // config sees it. The wizard works on the home's settings, with the choices
                    // of the steps before this one.
                    SreeEnv.load(filename);
                    model.setSreeHome(filename);
                    SreeEnv.setProperty("application.url", model.getContextURL());
                    model.setCacheRoot(model.getCacheRoot());
                    bNotify = false;
                    model.config();
                    break;
                }
            }
        }

        if(bNotify) {
            WUtil.error(this,
                        Catalog.getString("Please make sure sree.home "+
                                          "is a directory contains file "+
                                          "sree.properties!"));
        }

        return bNotify;
    }

    /**
     * Add description panel for this win.
     */
    private void addDescPanel() {
        addDescPanel(this,
            Catalog.getString("StyleReport/EE home is the directory where\nsree.properties file is located."));
    }
}
