/*
 * Exports a worksheet table to an Excel file. In web mode it only sends an ExportVSCommand holding
 * a URL with the table name and this event's ID. Otherwise it takes the column infos and table
 * lens from the query sandbox and writes them through an ExcelWSExporter to the given file path.
 * It is not undoable.
 */
package fendato.report.composition.event;

import fendato.analytic.composition.command.ExportVSCommand;
import fendato.report.TableLens;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.MessageCommand;
import fendato.report.composition.execution.AssetQuerySandbox;
import fendato.report.io.viewsheet.excel.ExcelWSExporter;
import fendato.uql.asset.Worksheet;
import fendato.util.Catalog;
import fendato.util.ItemList;

import java.io.FileOutputStream;

public class ExportWSTableEvent extends WorksheetEvent {
   public ExportWSTableEvent() {
      super();
   }

   public ExportWSTableEvent(String tname, String file, String web) {
      put("tname", tname);
      put("file", file);
      put("web", web);
   }

   public boolean isUndoable() {
      return false;
   }

   public String getName() {
      return Catalog.getCatalog().getString("Export");
   }

   public String[] getAssemblies() {
      String name = (String) get("tname");
      return name != null ? new String[] {name} : new String[0];
   }

   public void process(RuntimeWorksheet rws, AssetCommand command)
      throws Exception
   {
      String name = (String) get("tname");
      String file = (String) get("file");
      String isWeb = (String) get("web");

      // Only the exact string "true" selects web mode; the table name goes into the URL as it is,
      // with no encoding.
      if("true".equals(isWeb)) {
         String url = "op=viewsheetweb&operation=" +
             "exportWorksheet&format=xls&tname=" + name + "&wid=" + getID();
         command.addCommand(new ExportVSCommand(url));
         return;
      }

      Worksheet ws = rws.getWorksheet();
      AssetQuerySandbox box = rws.getAssetQuerySandbox();
      // Both sandbox calls pass the same mode argument, so the column infos match the rows in the
      // table lens.
      ItemList columns = box.getColumnInfos(name, 4);
      TableLens table = box.getTableLens(name, 4);

      // With no table lens, no file is written but the empty message below is still queued.
      if(table != null) {
         FileOutputStream fos = new FileOutputStream(file);

         try {
            ExcelWSExporter exporter = new ExcelWSExporter();

            exporter.prepareSheet(name, ws);
            exporter.writeTable(table, columns);
            exporter.write(fos);
            fos.flush();
         }
         finally {
            // The stream is closed even when the exporter throws, and the exception then leaves
            // process.
            fos.close();
         }
      }

      command.addCommand(new MessageCommand("", 0));
   }
}
