package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.ColumnRef;
import fendato.uql.viewsheet.CellRef;
import fendato.uql.viewsheet.EmbeddedTableVSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.util.HashMap;
import java.util.Map;

/**
 * Edit embedded table.
 */
public class EditEmbeddedTableEvent extends ViewsheetEvent {
   public EditEmbeddedTableEvent() {
   }

   public EditEmbeddedTableEvent(String name, CellRef cellRef, String data) {
      this();
      put("tableName", name);
      put("ref", cellRef);
      put("data", data);
   }

   /**
    * Check if this event undoable.
    */
   @Override
   public boolean isUndoable() {
      return true;
   }

   /**
    * Get the name of the assembly embedded in the event.
    * @return the name of the assembly embedded in the event.
    */
   @Override
   public String[] getAssemblies() {
      return get("tableName") != null ? new String[]{(String) get("tableName")} : new String[0];
   }

   /**
    * Process the event.
    * @throws Exception if cannot process the event.
    */
   @Override
   public void process(RuntimeViewsheet rvs, AssetCommand command) throws Exception {
      Viewsheet vs = rvs.getViewsheet();

      if(vs == null) {
         return;
      }

      EmbeddedTableVSAssembly table = (EmbeddedTableVSAssembly) vs.getAssembly((String) get("tableName"));

      if(table != null) {
         Map dataMap = table.getStateDataMap();
         ColumnSelection columnSelection = table.getColumnSelection();
         Map nDataMap = (Map) ((HashMap) dataMap).clone();
         CellRef cellRef = (CellRef) get("ref");
         // increment row by one to skip the header row
         cellRef.setRow(cellRef.getRow() + 1);
         String data = (String) get("data");
         ColumnRef columnRef = null;

         for(int i = 0; i < columnSelection.getAttributeCount(); i++) {
            ColumnRef column = (ColumnRef) columnSelection.getAttribute(i);

            if(column.getAttribute().equals(cellRef.getCol())) {
               columnRef = column;
               break;
            }
         }

         String nullText = data;
         String dtype = columnRef.getDataType();
         Object obj = Tool.getData(dtype, nullText);

         // empty text is stored as null for non-string types
         if("".equals(nullText) && !"string".equals(dtype) &&
            !"char".equals(dtype)) {
            obj = null;
         }

         nDataMap.put(cellRef, obj);

         int buf = table.setStateDataMap(nDataMap);
         VSEventUtil.execute(rvs, this, table.getAbsoluteName(), getLinkURI(), buf, command);
         VSEventUtil.layoutViewsheet(rvs, this, getID(), getLinkURI(), command);
      }
   }

   /**
    * Return the event name.
    */
   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Edit EmbeddedTable");
   }
}
