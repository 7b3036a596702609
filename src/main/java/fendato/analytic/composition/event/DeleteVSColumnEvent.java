/*
 * Removes one column from a table assembly's column selection and re-executes the table. process
 * finds the column by its DataRef; a missing table, ref or column leaves everything unchanged.
 * After removal, an embedded table has its embedded data reset, while any other table left with no
 * columns loses its source info. The edited selection is then set back on the assembly, and the
 * returned flag drives execution and a viewsheet layout.
 */
package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.execution.EmbeddedTableVSAQuery;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.uql.ColumnSelection;
import fendato.uql.erm.DataRef;
import fendato.uql.viewsheet.EmbeddedTableVSAssembly;
import fendato.uql.viewsheet.TableVSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Catalog;

/**
 * DeleteVSColumnEvent to delete a column of a table.
 */
public class DeleteVSColumnEvent extends ViewsheetEvent {
   /**
    * Constructor.
    */
   public DeleteVSColumnEvent() {
      super();
   }

   /**
    * Constructor.
    */
   public DeleteVSColumnEvent(String name, DataRef column) {
      this();

      put("tableName", name);
      // The column is stored as the DataRef object itself, not as a string.
      put("column", column);
   }

   /**
    * Get the event name.
    */
   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Delete Column");
   }

   /**
    * If the event is undoable.
    */
   @Override
   public boolean isUndoable() {
      return true;
   }

   /**
    * Get all assemblies to be processed.
    */
   @Override
   public String[] getAssemblies() {
      String tname = (String) get("tableName");
      // Without a table name no assembly is reported, and the result is an empty array rather than
      // null.
      return tname != null ? new String[]{tname} : new String[0];
   }

   /**
    * Process the event.
    */
   @Override
   public void process(RuntimeViewsheet rvs, AssetCommand cmd)
      throws Exception
   {
      Viewsheet vs = rvs.getViewsheet();

      if(vs == null) {
         return;
      }

      String name = (String) get("tableName");
      DataRef ref = (DataRef) get("column");
      TableVSAssembly ass = (TableVSAssembly) vs.getAssembly(name);

      if(ass == null || ref == null) {
         return;
      }

      ColumnSelection columns = ass.getColumnSelection();
      // A negative index means the ref is not in the selection, and then nothing is changed or
      // executed.
      int idx = columns.indexOfAttribute(ref);
      ViewsheetSandbox box = rvs.getViewsheetSandbox();

      if(idx >= 0) {
         columns.removeAttribute(idx);

         // reset the data of an embedded table
         if(ass instanceof EmbeddedTableVSAssembly) {
            EmbeddedTableVSAQuery query =
               new EmbeddedTableVSAQuery(box, name, false);
            query.resetEmebeddedData();
         }
         else if(columns.getAttributeCount() == 0) {
            // Source info is cleared only for a table that is not embedded and has no columns
            // left.
            ass.setSourceInfo(null);
         }

         // The edited selection is set back on the assembly, and the flag it returns tells execute
         // what changed.
         int flag = ass.setColumnSelection(columns);
         VSEventUtil.execute(rvs, this, ass.getAbsoluteName(), getLinkURI(), flag, cmd);
         VSEventUtil.layoutViewsheet(rvs, this, getID(), getLinkURI(), cmd);
      }
   }
}
