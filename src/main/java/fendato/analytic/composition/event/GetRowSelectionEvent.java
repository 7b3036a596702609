package fendato.analytic.composition.event;

import fendato.report.internal.table.XTableLens;
import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.GetRowSelectionCommand;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.EmbeddedTableAssembly;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.erm.AttributeRef;
import fendato.uql.util.XEmbeddedTable;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Catalog;

/**
 * This event is fired to get row selection with virtual column.
 */
public class GetRowSelectionEvent extends ViewsheetEvent {
   /**
    * Constructor. Create an empty event.
    */
   public GetRowSelectionEvent() {
   }

   /**
    * Constructor. Construct an instance of GetRowSelection event.
    * @param tname the table assembly name.
    * @param cname the column name.
    */
   public GetRowSelectionEvent(String tname, String cname) {
      this();
      put("table", tname);
      put("column", cname);
   }

   /**
    * Get the name of this event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Get Row Selection");
   }

   /**
    * Check if this event is undoable or not. The is reversible flag
    * determines if it is reversible.
    * @return <code>true</code> if undoable, <code>false</code> otherwise.
    */
   public boolean isUndoable() {
      return false;
   }

   /**
    * Get the deviated assemblies of this event. A deviated assembly
    * is the assembly that this event itself does not directly reference,
    * but will indirectly affect because of relations between the assemblies.
    * @return the deviated assembly names, <code>null</code> for not checking.
    */
   public String[] getAssemblies() {
      return new String[0];
   }

   /**
    * Process the event. This is called by the replay method and the
    * exec method. It should fire processing events to the command
    * such AddTreeNodeAssetCommand, RemoveTreeNodeAssetCommand,
    * VisibleAssetCommand to make changes.
    * @param box the asset command box used to contain processing events.
    */
   public void process(RuntimeViewsheet rvs, AssetCommand box) throws Exception {
      Viewsheet vs = rvs.getViewsheet();

      if(vs == null) {
         return;
      }

      Worksheet ws = vs.getBaseWorksheet();
      Object[] arr = new Object[0];

      if(ws == null || !VSEventUtil.checkBaseWSPermission(vs, this, "r"))
      {
         box.addCommand(new GetRowSelectionCommand(arr));
         return;
      }

      String tname = (String) get("table");
      String cname = (String) get("column");
      TableAssembly table = (TableAssembly) ws.getAssembly(tname);

      if(table instanceof EmbeddedTableAssembly) {
         arr = getRowSelection((EmbeddedTableAssembly) table, cname);
      }

      box.addCommand(new GetRowSelectionCommand(arr));
   }

   private Object[] getRowSelection(EmbeddedTableAssembly table, String cname) {
      XEmbeddedTable data = VSEventUtil.getVSEmbeddedData(table);
      Object[] arr = new Object[0];
      ColumnRef attr = new ColumnRef(new AttributeRef(null, cname));
      int idx = AssetUtil.findColumn(new XTableLens(data), attr);

      if(idx != -1) {
         arr = new Object[data.getRowCount() - data.getHeaderRowCount()];

         for(int r = data.getHeaderRowCount(); r < data.getRowCount(); r++) {
            arr[r - data.getHeaderRowCount()] = data.getObject(r, idx);
         }
      }

      return arr;
   }
}
