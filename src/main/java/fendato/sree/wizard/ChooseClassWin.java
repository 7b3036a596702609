package fendato.sree.wizard;

import fendato.report.ReportLog;
import fendato.util.Catalog;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Chooser window for choosing the configuration filenames.
 */
class ChooseClassWin extends WizardCore {
   /**
    * Constructor.
    *
    * @param owner the specified window object.
    * @param model the specified wizard model.
    */
   public ChooseClassWin(Frame owner, WizardModel model) {
      super(owner, model);

      addFileChoosePanel();
      addDescPanel();
      addButtonPanel();
   }

   /**
    * Add an input field for the configuration file names.
    */
   private void addFileChoosePanel() {
      addFileChoosePanel(false);
      text.setEditable(true);

      gb.insets = new Insets(5, 10, 5, 10);
      WUtil.add(pane, new JLabel(Catalog.getString("Configuration files:"),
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
    * Fill the field with the configuration files of the model, which the
    * model finds in the sree home chosen at an earlier step.
    */
   protected void addText() {
      String files = "";

      // With no files in the model, the field starts as an empty string.
      if(model.getClassFiles().size() > 0) {
         files = WUtil.filesToStr(model.getClassFiles());
      }

      text.setText(files);
   }

   /**
    * Choose configuration files.
    */
   private void chooseFile() {
      chooseFile(null, false);
   }

   /**
    * Add a panel with a brief description of these steps.
    */
   private void addDescPanel() {
      addDescPanel(this, Catalog.getString(
         "Choose all the configuration files used by Repository Servlet.\n" +
         "You don't need to modify this list for normal deployment."));
   }

   /**
    * Update model and setting file.
    * @return true if the input was rejected.
    */
   protected boolean updateFile(String files) {
      try {
         // Names are split on whitespace, so "a.xml b.xml" gives two files, and a path containing
         // a space becomes two entries.
         StringTokenizer tokens = new StringTokenizer(files);
         // The old list is cleared first, so the field replaces it rather than extending it, and
         // an empty field leaves no files. If adding fails partway, only the names added before
         // the failure remain and the step is rejected.
         model.removeClassFile();

         while(tokens.hasMoreTokens()) {
            model.addClassFile(tokens.nextToken());
         }
      }
      catch(Exception e) {
         ReportLog.print(e);
         return true;
      }

      return false;
   }
}
