package fendato.report.composition.event;

import fendato.report.TableLens;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.BinaryEvent;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.PreviewTableCommand;
import fendato.report.composition.execution.AssetQuerySandbox;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.util.XEmbeddedTable;
import fendato.util.Catalog;
import fendato.util.ItemList;

/**
 * PreviewPageEvent, preview data of a table.
 */
public class PreviewPageEvent extends WorksheetEvent 
   implements BinaryEvent {
   /**
    * Constructor.
    */
   public PreviewPageEvent() {
      super();
   }

   /**
    * Constructor.
    */
   public PreviewPageEvent(String tname, int pageIdx) {
      this();
      put("tname", tname);
      put("pageindex", "" + pageIdx);
   }
   
   /**
    * Check if this event is undoable.
    */
   public boolean isUndoable() {
      return false;
   }

   /**
    * Get the name of this event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Preview Page");
   }

   /**
    * Get the names of the assemblies affected by this event.
    */
   public String[] getAssemblies() {
      String tname = (String) get("tname");
      return tname != null ? new String[] {tname} : new String[0];
   }

   /**
    * Process this event, it may affect one or several assemblies or
    * properties of the worksheet.
    * @param rws runtime worksheet.
    * @param acmd asset command. It is filled with the worksheet commands
    * after the event is processed.
    */
   public void process(RuntimeWorksheet rws, AssetCommand acmd)
      throws Exception
   {
      String tname = (String) get("tname");
      Worksheet ws = rws.getWorksheet();
      TableAssembly table = (TableAssembly) ws.getAssembly(tname);
      AssetQuerySandbox wbox = rws.getAssetQuerySandbox();
      ItemList cinfos = wbox.getColumnInfos(tname, 4);

      int et = 0;
      XEmbeddedTable etable = new XEmbeddedTable();
      TableLens table0 = wbox.getTableLens(tname, 4);

      if(table0 != null) {
         int pageIdx = Integer.parseInt((String) get("pageindex"));
         int rows = table.getSize().height - 2;
         int vs = pageIdx * rows + 1;
         int ss;

         ss = (pageIdx + 1) * rows + 1;
         table0.moreRows(ss - 1);

         et = table0.getRowCount();

         // a negative row count means the table is still loading
         et = et < 0 ? (-et - 1) : et;
         et = Math.min(et, ss);
         et = Math.max(0, et - vs);

         etable = LoadTableDataEvent.getEmbeddedTable(table0, et, vs);

         if(((String) get("vid")) != null) {
            etable.setLinkURI(getLinkURI());
         }
      }

      acmd.addCommand(new PreviewTableCommand(tname, cinfos, etable, et));
   }
}
