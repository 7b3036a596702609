/*
 * Sends the columns of one table of the viewsheet's base worksheet, named by the "table" property.
 * When the worksheet exists and the user may read it, the table's column selection can have its
 * expression columns removed, and is then converted with VSUtil.getVSColumnSelection and sorted.
 * Otherwise, or for an unknown table name, an empty selection is sent. Nothing is sent only when
 * the viewsheet itself is null.
 */
package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.GetColumnSelectionCommand;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.erm.DataRef;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.internal.VSUtil;
import fendato.util.Catalog;

import java.util.Collections;
import java.util.Vector;

/**
 * The command to get ColumnSelection from a specific table.
 *
 */
public class GetColumnSelectionEvent extends ViewsheetEvent {
   /**
    * Default constructor.
    */
   public GetColumnSelectionEvent() {
   }

   /**
    * Constructor.
    */
   public GetColumnSelectionEvent(String table) {
      this();
      this.put("table", table);
   }

   /**
    * Get the event name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Get Column Selection");
   }

   /**
    * Check if is undoable.
    */
   public boolean isUndoable() {
      return false;
   }

   /**
    * Get all the changed assembly names.
    */
   public String[] getAssemblies() {
      return new String[0];
   }

   /**
    * Process the event. Check the permission and returns the columns of this
    * table to the client.
    * @param rvs the RuntimeViewsheet the event fired on.
    * @param command the specified AssetCommand.
    */
   public void process(RuntimeViewsheet rvs, AssetCommand command)
      throws Exception
   {
      Viewsheet vs = rvs.getViewsheet();

      if(vs == null) {
         return;
      }

      Worksheet ws = vs.getBaseWorksheet();
      ColumnSelection columns = null;

      // The permission check runs only when a base worksheet exists, because && stops at a null
      // worksheet.
      if(ws != null && VSEventUtil.checkBaseWSPermission(vs, this, "r")) {
         TableAssembly table = (TableAssembly) ws.getAssembly(
            (String) get("table"));

         if(table == null) {
            columns = new ColumnSelection();
         }
         else {
            columns = table.getColumnSelection(true);
         }

         String embedded = (String) this.get("embedded");

         // Only the exact string "true" strips expressions; a missing "embedded" property compares
         // unequal and keeps them.
         if("true".equals(embedded)) {
            // remove expression columns for embedded tables
            columns = (ColumnSelection) columns.clone();

            // Walking from the end keeps removal in step: removing index 2 of 4 shifts only index
            // 3, which was already visited. Every attribute must be a ColumnRef or the cast fails.
            for(int i = columns.getAttributeCount() - 1; i >= 0; i--) {
               ColumnRef column = (ColumnRef) columns.getAttribute(i);

               if(column.isExpression()) {
                  columns.removeAttribute(i);
               }
            }
         }

         columns = VSUtil.getVSColumnSelection(columns);
         columns = sortColumns(columns);
      }
      else {
         columns = new ColumnSelection();
      }

      GetColumnSelectionCommand gccmd = new GetColumnSelectionCommand(columns);
      command.addCommand(gccmd);
   }

   /**
    * Builds a new selection instead of clearing the argument. Collections.sort is stable, so refs
    * the comparator ranks equal keep their previous relative order.
    */
   private ColumnSelection sortColumns(ColumnSelection columns) {
      Vector refs = new Vector();

      for(int i = 0; i < columns.getAttributeCount(); i++) {
         refs.add(columns.getAttribute(i));
      }

      Collections.sort(refs, new VSEventUtil.DataRefComparator());
      columns = new ColumnSelection();

      for(int i = 0; i < refs.size(); i++) {
         columns.addAttribute((DataRef) refs.get(i));
      }

      return columns;
   }
}
