package fendato.sree.wizard;

import fendato.sree.SreeEnv;
import fendato.util.Catalog;

import java.awt.Frame;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Chooser window for choosing the server host name.
 */
class ChooseHostPortWin extends WizardCore {
   /**
    * Constructor.
    *
    * @param owner the specified window object.
    * @param model the specified wizard model.
    */
   public ChooseHostPortWin(Frame owner, WizardModel model) {
      super(owner, model);

      addFileChoosePanel();
      addDescPanel();
      addButtonPanel();
   }

   /**
    * Add an input field for the server host name.
    */
   private void addFileChoosePanel() {
      addFileChoosePanel(true);

      if(model.getServerName() != null) {
         text.setText(model.getServerName());
      }

      WUtil.add(pane, new JLabel(
         Catalog.getString("Please enter server host name (e.g. localhost):"),
         SwingConstants.LEFT), gb, 0, 0, 2, 1);
   }

   /**
    * Update model and setting file.
    * @return true if the host name is empty.
    */
   protected boolean updateFile(String host) {
      boolean failed = false;

      // Only the empty string is rejected. Text of spaces alone has a nonzero length and is stored
      // as the host name. On rejection, the model and deploy.server.host keep their previous
      // values.
      if(host.length() != 0) {
         model.setServerName(host);
         SreeEnv.setProperty("deploy.server.host", host);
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
         "Give the application server's  host name to configure " +
         "\nthe application server with the ServletRepository servlet " +
         "\nautomatically"));
   }
}
