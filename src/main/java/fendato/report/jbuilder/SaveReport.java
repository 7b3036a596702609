package fendato.report.jbuilder;

import com.borland.primetime.ide.Browser;
import com.borland.primetime.vfs.Url;

import fendato.report.ReportSheet;
import fendato.report.io.Builder;
import fendato.util.Catalog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.swing.JOptionPane;

/**
 * Saves a report as a template file from the JBuilder add-ins.
 */
public class SaveReport {
   /**
    * Ask whether an existing file may be replaced.
    * @return true if the file does not exist or the user allows it.
    */
   public static boolean checkOverwrite(Browser browser, Url url) {
      File file = url.getFileObject();

      return !file.exists() || JOptionPane.showConfirmDialog(browser,
         Catalog.getString("Replace the existing file") + " " + file + "?",
         Catalog.getString("Save Template File"), JOptionPane.YES_NO_OPTION) ==
         JOptionPane.YES_OPTION;
   }

   /**
    * Write a report to a template file (.srt).
    * @return true if it was written; the user is told why not.
    */
   public static boolean doSave(ReportSheet report, File file) {
      try {
         OutputStream output = new FileOutputStream(file);

         try {
            Builder.getBuilder(1, output).write(report);
         }
         finally {
            output.close();
         }

         return true;
      }
      catch(Exception ex) {
         JBuilderError.showErrorMessage(ex);
         return false;
      }
   }
}
