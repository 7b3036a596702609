/*
 * Writes one edited cell value into an embedded table assembly and queues commands that redraw the
 * table on the client. The constructor stores the table name, the entered text and the cell point
 * as string properties. process reads them back, maps the column position x to a column of the
 * embedded data, parses the text by that column's data type and stores it at row y. If parsing
 * fails, the table is only refreshed and a format error message is queued; if it succeeds, the
 * data is reloaded and refreshed and an empty message is queued.
 */
package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.MessageCommand;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.EmbeddedTableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.util.XEmbeddedTable;
import fendato.util.Catalog;
import fendato.util.MessageException;

import java.awt.Point;

public class EditTableDataOverEvent extends WorksheetEvent {
   public EditTableDataOverEvent() {
      super();
   }

   /**
    * x and y are stored as decimal strings, so process must turn them back with Integer.parseInt;
    * x is a position in the column selection and y a row of the embedded data.
    */
   public EditTableDataOverEvent(String name, String str, Point pt) {
      this();

      put("tname", name);
      put("data", str);
      put("x", "" + pt.x);
      put("y", "" + pt.y);
   }

   public String getName() {
      return Catalog.getCatalog().getString("Edit Data");
   }

   public String[] getAssemblies() {
      String name = (String) get("tname");
      return name != null ? new String[] {name} : new String[0];
   }

   public void process(RuntimeWorksheet rws, AssetCommand commands)
      throws Exception
   {
      Worksheet ws = rws.getWorksheet();
      String tname = (String) get("tname");
      String str = (String) get("data");
      EmbeddedTableAssembly table = (EmbeddedTableAssembly)
         ws.getAssembly(tname);
      XEmbeddedTable data = table.getEmbeddedData();
      ColumnSelection cols = table.getColumnSelection();
      int x = Integer.parseInt((String) get("x"));
      int y = Integer.parseInt((String) get("y"));

      // An empty entry is turned into null, so clearing a cell stores the parsed form of null
      // instead of an empty text.
      if(str != null && str.length() == 0) {
         str = null;
      }

      // find the physical column(s) at x
      int vc = AssetUtil.findColumn(data, cols.getAttribute(x));
      // vc is the embedded-data column index later used by setObject, while column supplies the
      // data type for parsing; a null column stops the event with an invalid-column message that
      // shows vc.
      ColumnRef column = AssetUtil.findColumn(data, vc, cols);

      if(column == null) {
         MessageException mex = new MessageException(
            Catalog.getCatalog().getString("common.composition.invalidTableColumn", vc + ""));
         mex.setKeywords("");
         throw mex;
      }

      boolean parseError = false;
      // orgStr keeps the text as entered, so the error message can show it back to the user.
      String orgStr = str;

      if(str == null || str.length() == 0) {
         str = null;
      }

      // parse data
      try {
         // If parse throws, setObject is never reached, so the cell keeps its old value and only
         // the refresh below runs.
         data.setObject(y, vc, AssetUtil.parse(column.getDataType(), str));
         table.setEmbeddedData(data);
      }
      catch(Exception ex) {
         parseError = true;
      }

      if(parseError) {
         AssetEventUtil.refreshAssembly(rws, tname, true, commands);
         commands.addCommand(
            new MessageCommand(Catalog.getCatalog().getString("common.dataFormatErrorParam", orgStr), 5));
      }
      else {
         // On success the data is reloaded before the assembly refresh, and an empty message at
         // level 0 is queued where a failure would queue the level 5 error.
         AssetEventUtil.loadTableData(rws, tname, true, true, commands);
         AssetEventUtil.refreshAssembly(rws, tname, true, commands);
         commands.addCommand(new MessageCommand("", 0));
      }
   }
}
