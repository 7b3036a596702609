package fendato.sree.wizard;

import fendato.util.Catalog;

import java.awt.Frame;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Chooser window for choosing the directory where the cache and log files will be stored.
 */
class ChooseCacheRootWin extends WizardCore {
   /**
    * Constructor.
    *
    * @param owner the specified window object.
    * @param model the specified wizard model.
    */
   public ChooseCacheRootWin(Frame owner, WizardModel model) {
      super(owner, model);

      addFileChoosePanel();
      addDescPanel();
      addButtonPanel();
   }

   /**
    * Add an input field for the cache root directory.
    */
   private void addFileChoosePanel() {
      addFileChoosePanel(true);

      // The field stays empty until the model holds a cache root.
      if(model.getCacheRoot() != null) {
         text.setText(model.getCacheRoot());
      }

      gb.insets = new Insets(5, 10, 5, 10);
      WUtil.add(pane, new JLabel(
         Catalog.getString("Please enter root directory for cache and log files:"),
         SwingConstants.LEFT), gb, 0, 0, 1, 1);
   }

   /**
    * Update model.
    * @return true if the input was rejected.
    */
   protected boolean updateFile(String dir) {
      // Any text is accepted, including an empty string. Nothing checks that the directory exists,
      // and only the model is updated; no setting is written here.
      model.setCacheRoot(dir);
      return false;
   }

   /**
    * Add a panel with a brief description of these steps.
    */
   private void addDescPanel() {
      addDescPanel(this, Catalog.getString(
      "This directory is where the cache and log files will be stored.\n" +
      "Therefore, it MUST exist on the deployment machine.\n" +
      "Otherwise a default directory:\n" +
      "        $HOME$\\sree\\cache\n" +
      "will be created..."));
   }
}
