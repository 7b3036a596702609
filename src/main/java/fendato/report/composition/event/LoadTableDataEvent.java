package fendato.report.composition.event;

import fendato.report.TableLens;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.PreviewTableCommand;
import fendato.report.composition.execution.AssetQuerySandbox;
import fendato.uql.asset.TableAssembly;
import fendato.uql.util.XEmbeddedTable;
import fendato.util.Catalog;
import fendato.util.ItemList;
import fendato.util.Tool;

/**
 * Load the data of a worksheet table: its header and the rows that fit in
 * the table's height on the grid.
 */
public class LoadTableDataEvent extends WorksheetEvent {
   /**
    * Create an empty event.
    */
   public LoadTableDataEvent() {
   }

   /**
    * Create an event loading the data of a table.
    * @param name the table name.
    */
   public LoadTableDataEvent(String name) {
      this();
      put("name", name);
   }

   /**
    * Get the short description of this event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Load Table Data");
   }

   /**
    * Loading data changes nothing to undo.
    */
   public boolean isUndoable() {
      return false;
   }

   /**
    * Get the assemblies the event reads.
    */
   public String[] getAssemblies() {
      return new String[] {(String) get("name")};
   }

   /**
    * Send the column infos and the first rows of the table, as many as its
    * height on the grid shows below its title and header.
    */
   public void process(RuntimeWorksheet rws, AssetCommand command)
      throws Exception
   {
      String name = (String) get("name");

      if(!(rws.getWorksheet().getAssembly(name) instanceof TableAssembly)) {
         return;
      }

      TableAssembly table = (TableAssembly) rws.getWorksheet().getAssembly(name);
      AssetQuerySandbox box = rws.getAssetQuerySandbox();
      int mode = AssetEventUtil.getMode(table);
      ItemList cinfos = box.getColumnInfos(name, mode);
      TableLens lens = box.getTableLens(name, mode);
      XEmbeddedTable data = new XEmbeddedTable();
      int count = 0;

      if(lens != null) {
         int visible = Math.max(0, table.getSize().height - 2);
         int start = lens.getHeaderRowCount();
         lens.moreRows(start + visible - 1);
         int rows = lens.getRowCount();
         // a negative count -n-1 stands for n rows read so far
         rows = rows < 0 ? -rows - 1 : rows;
         count = Math.max(0, Math.min(rows - start, visible));
         data = getEmbeddedTable(lens, count, start);
      }

      PreviewTableCommand cmd = new PreviewTableCommand(name, cinfos, data, count);
      cmd.setID(getID());
      command.addCommand(cmd);
   }

   /**
    * Copy part of a table: its header rows and some of its rows.
    * @param table the table.
    * @param count the number of rows to copy.
    * @param start the index of the first row to copy.
    * @return a table of the header rows followed by the rows copied.
    */
   public static XEmbeddedTable getEmbeddedTable(TableLens table, int count,
                                                 int start)
   {
      int hrows = table.getHeaderRowCount();
      int ncol = table.getColCount();
      String[] types = new String[ncol];

      for(int c = 0; c < ncol; c++) {
         types[c] = Tool.getDataType(table.getColType(c));
      }

      int n = 0;

      while(n < count && table.moreRows(start + n)) {
         n++;
      }

      Object[][] data = new Object[hrows + n][ncol];

      for(int r = 0; r < hrows + n; r++) {
         int row = r < hrows ? r : start + r - hrows;

         for(int c = 0; c < ncol; c++) {
            data[r][c] = table.getObject(row, c);
         }
      }

      return new XEmbeddedTable(types, data);
   }
}
