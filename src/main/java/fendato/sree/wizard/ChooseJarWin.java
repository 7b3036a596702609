package fendato.sree.wizard;

import fendato.report.ReportLog;
import fendato.sree.SreeEnv;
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
 * Chooser window for choosing the jar filenames.
 */
class ChooseJarWin extends WizardCore {
   /**
    * Constructor.
    *
    * @param owner the specified window object.
    * @param model the specified wizard model.
    */
   public ChooseJarWin(Frame owner, WizardModel model) {
      super(owner, model);

      addFileChoosePanel();
      addDescPanel();
      addButtonPanel();
   }

   /**
    * Add an input field for the jar file names.
    */
   private void addFileChoosePanel() {
      addFileChoosePanel(false);

      text.setEditable(true);

      gb.insets = new Insets(5, 10, 5, 10);
      WUtil.add(pane, new JLabel(Catalog.getString("Please enter the jar file names:"),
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
    * Add Text.
    */
   protected void addText() {
      String files = "";

      // The field is filled here rather than in addFileChoosePanel. It stays empty when the model
      // has no jar files.
      if(model.getJarFiles().size() > 0) {
         files = WUtil.filesToStr(model.getJarFiles());
      }

      text.setText(files);
   }

   /**
    * Select jars.
    */
   private void chooseFile() {
      chooseFile(".jar", false);
   }

   /**
    * Add a panel with a brief description of these steps.
    */
   private void addDescPanel() {
      addDescPanel(this,
                   Catalog.getString("Choose all the jar files used in this application.\n"));
   }

   /**
    * Add buttons; the next button finishes the wizard.
    */
   protected void addButtonPanel() {
      super.addButtonPanel();

      // The label follows WUtil.isDeploy(), the same test updateFile uses to decide whether to ask
      // for a WAR name.
      if(WUtil.isDeploy()) {
         nextB.setText(Catalog.getString("Deploy"));
      }
      else {
         nextB.setText(Catalog.getString("Make War"));
      }
   }

   /**
    * Update model and setting file.
    * @return true if the input was rejected.
    */
   protected boolean updateFile(String files) {
      try {
         StringTokenizer tokens = new StringTokenizer(files);
         // The old list is cleared before the whitespace-separated names are added, so the field
         // replaces it, and an empty field leaves no jar files.
         model.removeJarFile();

         while(tokens.hasMoreTokens()) {
            model.addJarFile(tokens.nextToken());
         }

         // a WAR file name is only needed when not deploying
         if(!WUtil.isDeploy()) {
            // Cancelling the WAR name prompt rejects the step, although the jar list has already
            // been replaced.
            return getWarName();
         }
      }
      catch(Exception e) {
         ReportLog.print(e);
         return true;
      }

      return false;
   }

   private boolean getWarName() {
      String war = WUtil.input(this, Catalog.getString(
         "Please enter the WAR file name:"), "sree.war");

      // A null answer from the prompt counts as a cancel.
      if(war == null) {
         return true;
      }

      war = war.trim();

      // A blank answer falls back to sree.war.
      if(war == null || war.length() == 0) {
         war = "sree.war";
      }

      // The suffix check is case sensitive: "report" becomes "report.war", but "report.WAR"
      // becomes "report.WAR.war".
      if(!war.endsWith(".war")) {
         war += ".war";
      }

      model.setWarName(war);
      SreeEnv.setProperty("deploy.war.name", war);

      return false;
   }
}
