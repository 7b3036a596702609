package fendato.sree.wizard;

import fendato.sree.SreeEnv;
import fendato.util.Catalog;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Chooser window for choosing the application server's home.
 */
class ChooseServerHomeWin extends WizardCore {
   /**
    * Constructor.
    *
    * @param owner the specified window object.
    * @param model the specified wizard model.
    */
   public ChooseServerHomeWin(Frame owner, WizardModel model) {
      super(owner, model);

      addFileChoosePanel();
      addDescPanel();
      addButtonPanel();
   }

   /**
    * Add an input textarea.
    */
   private void addFileChoosePanel() {
      addFileChoosePanel(true);

      // The field stays empty until the model holds a server home.
      if(model.getServerHome() != null) {
         text.setText(model.getServerHome());
      }

      WUtil.add(pane, new JLabel(
         Catalog.getString("Please enter server home directory (e.g. c:/server):"),
         SwingConstants.LEFT), gb, 0, 0, 2, 1);

      JButton btn = new JButton("...");

      btn.setMaximumSize(new Dimension(1, 0));
      btn.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            chooseFile();
         }
      });
      WUtil.add(pane, btn, gb, 3, 1, 1, 1);
   }

   /**
    * Choose directory.
    */
   private void chooseFile() {
      chooseFile(".dir", true);
   }

   /**
    * Update model and setting file.
    * @return true if the path is not a directory.
    */
   protected boolean updateFile(String dir) {
      boolean failed = false;

      // File.isDirectory is false both for a missing path and for a regular file. A relative path
      // is resolved against the working directory.
      if(new File(dir).isDirectory()) {
         model.setServerHome(dir);
         SreeEnv.setProperty("deploy.server.home", dir);
      }
      else {
         failed = true;
      }

      // The model and deploy.server.home keep their previous values when the error is shown, and
      // the step is rejected.
      if(failed) {
         WUtil.error(this, Catalog.getString(
                        "Please make sure it is a directory"));
      }

      return failed;
   }

   /**
    * Add a panel with a brief description of these steps.
    */
   private void addDescPanel() {
      addDescPanel(this, Catalog.getString(
         "Give the application server's  home directory to configure " +
         "\nthe application server with the ServletRepository servlet " +
         "\nautomatically"));
   }
}
