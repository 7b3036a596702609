package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.uql.asset.EmbeddedTableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.util.XEmbeddedTable;
import fendato.util.Catalog;

import java.awt.Dimension;
import java.awt.Point;

/**
 * NewEmbeddedTableEvent, create a new empty embedded data table.
 */
public class NewEmbeddedTableEvent extends WorksheetEvent {
   /**
    * Constructor.
    */
   public NewEmbeddedTableEvent() {
      super();
   }

   /**
    * Constructor.
    */
   public NewEmbeddedTableEvent(Point pt, Dimension cdim) {
      this();

      put("x", "" + pt.x);
      put("y", "" + pt.y);
      put("w", "" + cdim.width);
      put("h", "" + cdim.height);
   }

   /**
    * Get the name of this event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("New Embedded Data Table");
   }

   /**
    * Get the names of the assemblies affected by this event.
    */
   public String[] getAssemblies() {
      return new String[0];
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
      Worksheet ws = rws.getWorksheet();
      int x = Integer.parseInt((String) get("x"));
      int y = Integer.parseInt((String) get("y"));
      int w = Integer.parseInt((String) get("w"));
      int h = Math.max(3, Integer.parseInt((String) get("h")));
      String aname = AssetUtil.getNextName(ws, "Query");
      EmbeddedTableAssembly table = new EmbeddedTableAssembly(ws, aname);
      table.setPosition(new Point(x, y));
      table.setSize(new Dimension(1, h));

      // create an empty embedded table
      String[] cols = new String[w];
      Object[][] data = new Object[h - 1][w];

      for(int i = 0; i < data[0].length; i++) {
         data[0][i] = "col" + i ;
      }

      XEmbeddedTable etable = new XEmbeddedTable(cols, data);
      table.setEmbeddedData(etable);
      ws.addAssembly(table);

      rws.getAssetQuerySandbox();

      // create a column selection for the embeded table
      AssetEventUtil.initColumnSelection(rws, table);

      AssetEventUtil.createAssembly(rws, table, acmd);
      AssetEventUtil.loadTableData(rws, aname, false, false, acmd);
      AssetEventUtil.refreshAssembly(rws, aname, false, acmd);
      AssetEventUtil.layout(rws, getID(), acmd);
   }
}
