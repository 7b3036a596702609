package fendato.sree.wizard;

import fendato.report.ReportLog;
import fendato.sree.SreeEnv;
import fendato.util.Catalog;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Chooser window for choosing the application server.
 */
class ChooseAppServerWin extends WizardCore {
   /**
    * Constructor.
    *
    * @param owner the specified window object.
    * @param model the specified wizard model.
    */
   public ChooseAppServerWin(Frame owner, WizardModel model) {
      super(owner, model);
      addFileChoosePanel();
      addDescPanel();
      addButtonPanel();
   }

   /**
    * Add a combo box for choosing the application server.
    */
   private void addFileChoosePanel() {
      pane = new JPanel(new GridBagLayout());
      gbc.insets = new Insets(5, 10, 5, 10);
      gbc.fill = GridBagConstraints.BOTH;

      WUtil.add(this, pane, gbc, 0, 0, 1, 2);

      gb = new GridBagConstraints();
      gb.fill = GridBagConstraints.HORIZONTAL;
      gb.weightx = 100;
      gb.weighty = 0;

      WUtil.add(pane, new JLabel(
         Catalog.getString("Please Choose an Application Server:"),
         SwingConstants.LEFT), gb, 0, 0, 2, 1);

      try {
         DeployManager dmanager = new DeployManager(model);
         // If the server names cannot be read, servers keeps its empty array, so the combo box is
         // built empty rather than from null.
         servers = dmanager.getServerNames();
      }
      catch(Exception ex) {
         ReportLog.print(ex);
      }

      comboB = new JComboBox<>(servers);

      String prop = SreeEnv.getProperty("application.server");

      if(prop != null) {
         // On a non-editable combo box, a stored name that is not in the list leaves the selection
         // as it was.
         comboB.setSelectedItem(prop);
      }

      WUtil.add(pane, comboB, gb, 0, 1, 2, 1);
   }

   /**
    * Update model and setting file.
    * @return true if no valid server is selected.
    */
   protected boolean updateFile() {
      boolean failed = false;
      // The index is -1 when the list is empty or nothing is selected. That case rejects the step
      // and leaves application.server unchanged.
      int index = comboB.getSelectedIndex();

      if(index >= 0 && index < servers.length) {
         String prop = servers[index];
         SreeEnv.setProperty("application.server", prop);
      }
      else {
         failed = true;
      }

      return failed;
   }

   /**
    * Add a panel with a brief description of these steps.
    */
   private void addDescPanel() {
      addDescPanel(this, Catalog.getString(
                      "Choose an application server to deploy the StyleReport" +
                      "/EE project..."));
   }

   /**
    * Add buttons.
    */
   protected void addButtonPanel() {
      super.addButtonPanel();

      // Back is disabled here whatever the owner is.
      backB.setEnabled(false);
   }

   /**
    * Starts as an empty array so the combo box and updateFile have an array even when the lookup
    * fails.
    */
   private String[] servers = new String[0];
   private JComboBox comboB;
}
