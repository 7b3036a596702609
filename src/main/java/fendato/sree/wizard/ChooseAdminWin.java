package fendato.sree.wizard;

import fendato.report.ReportLog;
import fendato.sree.SreeEnv;
import fendato.util.Catalog;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Chooser window for choosing the administrator servlet name.
 */
class ChooseAdminWin extends WizardCore {
   /**
    * Constructor.
    *
    * @param owner the specified window object.
    * @param model the specified wizard model.
    */
   public ChooseAdminWin(Frame owner, WizardModel model) {
      super(owner, model);

      // The field, label and checkbox go into pane before pane itself is added to this window at
      // the end of that method.
      addChooseContextUrlPanel();
      addDescPanel();
      addButtonPanel();
   }

   /**
    * Add an input field for the administrator servlet name.
    */
   private void addChooseContextUrlPanel() {
      addFileChoosePanel(true);

      String name = model.getAdminName();

      if(name != null) {
         text.setText(name);
      }

      WUtil.add(pane, new JLabel(Catalog.getString("Administrator Servlet Name (e.g. /Admin):"),
         SwingConstants.LEFT), gb, 0, 0, 2, 1);

      // The box starts checked when no name is stored or the name is "none"; both values mean the
      // servlet is left out.
      cb = new JCheckBox(
         Catalog.getString("Administrator servlet is not included"),
         name == null || name.equals("none"));

      WUtil.add(pane, cb, gb, 0, 2, 2, 1);

      gb = new GridBagConstraints();
      gb.fill = GridBagConstraints.BOTH;
      gb.insets = new Insets(5, 10, 5, 10);

      WUtil.add(this, pane, gb, 0, 0, 1, 2);
   }

   /**
    * Add a panel with a brief description of these steps.
    */
   private void addDescPanel() {
      addDescPanel(this, Catalog.getString(
         "A user who wants to include the  administrator servlet\n " +
         "(fendato.sree.adm.AdmServlet) in this application can specify" +
         "\n its name here, otherwise,  \"Administrator servlet is not included\" needs" +
         "\n to be checked"));
   }

   /**
    * Update model and setting file.
    * @return true if the input was rejected.
    */
   protected boolean updateFile(String fln) {
      try {
         // A checked box wins over any text in the field. The name becomes null and deploy.admin
         // is stored as an empty string.
         if(cb.isSelected()) {
            model.setAdminName(null);
            SreeEnv.setProperty("deploy.admin", "");
         }
         else {
            // A leading slash is added, so "Admin" is stored as "/Admin".
            if(!fln.startsWith("/")) {
               fln = "/" + fln;
            }

            model.setAdminName(fln);
            SreeEnv.setProperty("deploy.admin", fln);
         }
      }
      catch(Exception ex) {
         ReportLog.print(ex);
      }

      // The URL reminder appears only when a real servlet name is set.
      if(model.getAdminName()!=null && !model.getAdminName().equals("none")) {
         informURL();
      }

      // The input is never rejected. An exception above is only logged.
      return false;
   }

   /**
    * Pop up a dialog to inform the user the complete URL.
    */
   private void informURL() {
      String str = model.getAdminName();
      str = str.startsWith("/") ? str : "/" + str;
      String str1 = model.getContextURL();
      str1 = str1.startsWith("/") ? str1 : "/" + str1;
      WUtil.message(this,
         Catalog.getString(
            "Remember! " +
            "\nThe complete URL of the Administrator Servlet is" +
            ":" + "\n      http://myserver:port") + str1 + str, Catalog.getString("Remember"));
   }

   private JCheckBox cb;
}
