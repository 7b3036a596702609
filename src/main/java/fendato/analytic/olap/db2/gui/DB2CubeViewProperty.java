package fendato.analytic.olap.db2.gui;

import fendato.analytic.olap.db2.DB2CubeViewConnector;
import fendato.analytic.olap.db2.DB2Domain;
import fendato.report.ReportLog;
import fendato.util.gui.GuiTool;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 *Property dialog box for DB2 cube view.
 *
 */
public class DB2CubeViewProperty extends DB2Property {
   /**
    * Construct a default DB2CubeViewProperty.
    */
   public DB2CubeViewProperty() {
      layoutUIComponent();
   }

   /**
    * Add ui components to this property dialog.
    */
   protected void addUIComponent(JPanel topPane) {
      // One shared listener serves both buttons and tells them apart by event source.
      testB.addActionListener(actionListener);
      metaDataB.addActionListener(actionListener);

      topPane.setLayout(new BorderLayout());
      buttonPnl = new JPanel(new FlowLayout());
      buttonPnl.add(testB);
      buttonPnl.add(metaDataB);
      topPane.add(buttonPnl, BorderLayout.NORTH);
   }

   /**
    * Verify the information of this DB2CubeViewDialog.
    * Don't have to verify for necessary resource.
    * @param showMessage true if to show message
    * @return true if the verification is successful
    */
   public boolean verify(boolean showMessage) {
      // Always succeeds; nothing in this dialog is checked.
      return true;
   }
   /**
    * Verify the necessary resource for this dialog.
    * @param showMessage true if to show message
    * @return true if the verification is successful
    */
   public boolean verifyFields(boolean showMessage) {
      return true;
   }

   /**
    * Populate the necessary dialog information.
    */
   public void populate() {
      DB2Domain domain = (DB2Domain) getDomain();

      // The button label depends on whether the domain already holds cubes. getDomain() must
      // return a DB2Domain or the cast fails.
      if(((DB2Domain)getDomain()).getCubes() != null &&
         ((DB2Domain)getDomain()).getCubes().hasMoreElements())
      {
         metaDataB.setText(catalog.getString("Refresh Metadata"));
      }
      else {
         metaDataB.setText(catalog.getString("Retrieve Metadata"));
      }

      reloadTree();
   }

   /**
    * Test if the connection to DB2 CubeView is successful.
    */
   protected void test() {
      try {
         DB2CubeViewConnector connector = new DB2CubeViewConnector();
         connector.setDomain(getDomain());
         connector.testConnection();
      }
      catch (Exception exc) {
         GuiTool.showMessageDialog(this,  catalog.getString("viewer.common.olap.testNotSuccess",
                        exc.getMessage()), catalog.getString("ERROR"),JOptionPane.ERROR_MESSAGE);
         ReportLog.print(exc, ReportLog.ERROR);
         return;
      }

      GuiTool.showMessageDialog(this, catalog.getString("viewer.common.olap.testSuccess"),
                                catalog.getString("Success"), JOptionPane.INFORMATION_MESSAGE);
   }

   private final ActionListener actionListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {


         // The wait cursor is set before the blocking call and reset after it. The work runs on
         // the event thread, so the dialog does not respond until it returns.
         if(e.getSource() == testB) {
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            test();
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
         }

         if(e.getSource() == metaDataB) {
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            retrieveMetaData();
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
         }
      }
   };

   private JPanel buttonPnl;
}
