package fendato.report.jbuilder;

import com.borland.primetime.ide.Browser;

import fendato.report.ReportLog;
import fendato.util.Catalog;

import javax.swing.JOptionPane;

/**
 * Shows the errors of the JBuilder add-ins in the JBuilder window.
 */
public class JBuilderError {
   /**
    * Show an error message.
    */
   public static void showErrorMessage(String message) {
      ReportLog.print(message);
      JOptionPane.showMessageDialog(Browser.getActiveBrowser(), message,
         Catalog.getString("Error"), JOptionPane.ERROR_MESSAGE);
   }

   /**
    * Show an exception as an error message.
    */
   public static void showErrorMessage(Throwable ex) {
      ReportLog.print(ex);
      showErrorMessage(ex.toString());
   }
}
