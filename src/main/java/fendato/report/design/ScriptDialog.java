package fendato.report.design;

import fendato.report.ReportSheet;
import fendato.report.internal.binding.ColumnInfo;
import fendato.util.gui.SimpleScriptDialog;

import java.awt.Component;

/**
 * A dialog to edit the script of a formula field: the columns of the
 * table are offered as its fields, and the report as the report object.
 */
public class ScriptDialog extends SimpleScriptDialog {
   /**
    * Create a script dialog for the columns of a report element.
    * @param comp the parent component.
    * @param report the report the script runs in.
    * @param columns the columns the script may read.
    */
   public ScriptDialog(Component comp, ReportSheet report, ColumnInfo columns) {
      super(comp, getFieldNames(columns), false);
      addScriptObject("report", report);
   }

   /**
    * Get the names of the columns.
    */
   private static String[] getFieldNames(ColumnInfo columns) {
      String[] names = new String[columns == null ? 0 : columns.size()];

      for(int i = 0; i < names.length; i++) {
         names[i] = columns.fieldNameAt(i);
      }

      return names;
   }
}
