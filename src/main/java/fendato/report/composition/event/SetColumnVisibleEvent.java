package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.HelpCommand;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.ColumnInfo;
import fendato.util.Catalog;

/**
 * Event that toggles the visibility of a table column.
 */
public class SetColumnVisibleEvent extends WorksheetEvent {
   /**
    * Default constructor.
    */
   public SetColumnVisibleEvent() {
      super();
   }

   /**
    * Constructor.
    *
    * @param tname the specified table name.
    * @param colinfo the specified column information.
    */
   public SetColumnVisibleEvent(String tname, ColumnInfo colinfo) {
      this();

      put("tname", tname);
      put("info", colinfo);
   }

   /**
    * Get the event name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Change Column Visibility");
   }

   /**
    * Get the associated assembly list.
    */
   public String[] getAssemblies() {
      String tbl = (String) get("tname");
      return tbl != null ? new String[] {tbl} : new String[0];
   }

   /**
    * Process the event and refresh the ws section acccordingly.
    */
   public void process(RuntimeWorksheet rws, AssetCommand cmd)
      throws Exception
   {
      // get the current worksheet
      Worksheet ws = rws.getWorksheet();
      // get table assembly name
      String tname = (String) get("tname");

      // The info must be a ColumnInfo. If it is null, the getColumnRef call below throws.
      ColumnInfo colinfo = (ColumnInfo) get("info");
      TableAssembly base = (TableAssembly) ws.getAssembly(tname);

      if(base != null) {
         ColumnSelection columns = base.getColumnSelection();
         // get the column
         int index = columns.indexOfAttribute(colinfo.getColumnRef());
         // A negative index means the column is not in the selection and is treated like a missing
         // column.
         ColumnRef column = index < 0 ? null : (ColumnRef) columns.getAttribute(index);

         if(column != null) {
            // set visible
            column.setVisible(!column.isVisible());
            base.setColumnSelection(columns);
            // reload table data
            AssetEventUtil.refreshColumnSelection(rws, tname, true, cmd);
            AssetEventUtil.loadTableData(rws, tname, true, true, cmd);
            // refresh the assembly preview image
            AssetEventUtil.refreshAssembly(rws, tname, true, cmd);
            // the size may have changed, so do a layout
            AssetEventUtil.layout(rws, getID(), cmd);
         }
         else {
            // When the column is not found, only a help command is sent and nothing is changed.
            cmd.addCommand(new HelpCommand("Crosstab"));
         }
      }
   }
}
