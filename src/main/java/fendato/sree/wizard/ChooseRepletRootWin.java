/*
 * Wizard step that asks for the replet root directory, typed in or picked with a browse button.
 * When the step is confirmed, updateFile accepts only an existing directory: it stores the path in
 * the model and in the replet.root setting, and gives the model the files that getFiles collects
 * under it. Any other path shows an error and reports the input as rejected.
 */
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
 * Chooser window for choosing the directory contains of repository replets.
 */
class ChooseRepletRootWin extends WizardCore {
   /**
    * Constructor.
    *
    * @param owner the specified window object.
    * @param model the specified wizard model.
    */
   public ChooseRepletRootWin(Frame owner, WizardModel model) {
      super(owner, model);
      addFileChoosePanel();
      addDescPanel();
      addButtonPanel();
   }

   /**
    * Choose repository root.
    */
   private void addFileChoosePanel() {
      addFileChoosePanel(true);

      // Prefill the field with the root chosen earlier, so coming back to this step shows the
      // previous entry.
      if(model.getRepletRoot() != null) {
         text.setText(model.getRepletRoot());
      }

      gb.insets = new Insets(5, 10, 5, 10);
      WUtil.add(pane, new JLabel(Catalog.getString("Please enter the root direcotry of replets:"),
         SwingConstants.LEFT), gb, 0, 0, 1, 1);

      gb.insets = new Insets(0, 10, 0, 10);

      JButton btn = new JButton(Catalog.getString("..."));
      btn.setMaximumSize(new Dimension(1, 0));
      btn.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            chooseFile();
         }
      });
      WUtil.add(pane, btn, gb, 3, 1, 1, 1);
   }

   /**
    * Choose the replet root directory.
    */
   private void chooseFile() {
      chooseFile(".dir", true);
   }

   private void addDescPanel() {
      addDescPanel(this, Catalog.getString(
         "Choose the root directory containing all the replets,\n" +
         "the report template XML files, and the data files used in\n" +
         "this application."));
   }

   /**
    * Update model and setting file.
    * @return true if the path is not a directory.
    */
   protected boolean updateFile(String root) {
      boolean failed = false;
      File futureRoot = new File(root);

      // isDirectory is false for both a missing path and a plain file, so either one is rejected,
      // e.g. the path of a single XML template.
      if(futureRoot.isDirectory()) {
         model.setRepletRoot(root);
         SreeEnv.setProperty("replet.root", root);
         // The replet file list is set only after the root is accepted, so a rejected path leaves
         // the earlier list in the model.
         model.setRepletFiles(getFiles(futureRoot));
      }
      else {
         WUtil.error(this,
            Catalog.getString("Please make sure replet.root is a directory contains your replets!"));
         failed = true;
      }

      return failed;
   }
}
