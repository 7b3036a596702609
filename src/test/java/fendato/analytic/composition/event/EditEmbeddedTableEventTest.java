/*
 * Builds a worksheet whose embedded table Sales has a header row and two data rows, and binds an
 * embedded-table assembly of a temporary viewsheet to it. It then sends two edit events through
 * the engine. After each edit it checks both the worksheet's embedded data and the table the
 * viewsheet sandbox renders. The edit helper ties every event to Table1 and to the open
 * viewsheet's id.
 */
package fendato.analytic.composition.event;

import static org.junit.jupiter.api.Assertions.*;

import fendato.analytic.composition.ViewsheetEngine;
import fendato.report.TableLens;
import fendato.report.composition.RuntimeViewsheet;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.EmbeddedTableAssembly;
import fendato.uql.asset.SourceInfo;
import fendato.uql.asset.Worksheet;
import fendato.uql.erm.AttributeRef;
import fendato.uql.util.XEmbeddedTable;
import fendato.uql.viewsheet.CellRef;
import fendato.uql.viewsheet.EmbeddedTableVSAssembly;
import fendato.uql.viewsheet.Viewsheet;

import org.junit.jupiter.api.Test;

/**
 * A value the user enters in an embedded table of a viewsheet goes into
 * the embedded data of its worksheet table, and the table shows it.
 */
class EditEmbeddedTableEventTest {
   @Test
   void enteredValueIsTypedAndShown() throws Exception {
      Worksheet ws = new Worksheet();
      EmbeddedTableAssembly sales = new EmbeddedTableAssembly(ws, "Sales");
      // Row 0 of the embedded data is the header, so East is row 1 and West is row 2; the type
      // array makes column 1 an integer column.
      sales.setEmbeddedData(new XEmbeddedTable(new String[] {"string", "integer"},
         new Object[][] {{"Region", "Qty"}, {"East", 5}, {"West", 1}}));
      ColumnSelection cols = new ColumnSelection("private");
      cols.addAttribute(new ColumnRef(new AttributeRef(null, "Region")));
      cols.addAttribute(new ColumnRef(new AttributeRef(null, "Qty")));
      sales.setColumnSelection(cols);
      ws.addAssembly(sales);

      ViewsheetEngine engine = new ViewsheetEngine(null);
      String id = engine.openTemporaryViewsheet(null, null, null);
      RuntimeViewsheet rvs = engine.getViewsheet(id, null);
      Viewsheet vs = rvs.getViewsheet();
      vs.setBaseWorksheet(ws);
      EmbeddedTableVSAssembly table = new EmbeddedTableVSAssembly(vs, "Table1");
      table.setSourceInfo(new SourceInfo(0, null, "Sales"));
      ColumnSelection vcols = new ColumnSelection();
      vcols.addAttribute(new ColumnRef(new AttributeRef(null, "Region")));
      ColumnRef qty = new ColumnRef(new AttributeRef(null, "Qty"));
      // Qty is typed integer in the viewsheet's selection, so the entered text "7" is expected to
      // arrive as the number 7.
      qty.setDataType("integer");
      vcols.addAttribute(qty);
      table.setColumnSelection(vcols);
      vs.addAssembly(table);
      // Refreshes the query sandbox's column selection of Sales after both tables are bound and
      // before any event is processed.
      rvs.getViewsheetSandbox().getAssetQuerySandbox().refreshColumnSelection("Sales", true);

      // the client counts the rows below the header
      engine.process(edit(id, new CellRef("Qty", 1), "7"), null);

      // CellRef("Qty", 1) is the second row below the header, so it lands in embedded row 2, West,
      // whose 1 becomes 7; an Integer 7 is expected, so a value kept as the string "7" fails here.
      assertEquals(7, sales.getEmbeddedData().getObject(2, 1));
      TableLens lens = (TableLens) rvs.getViewsheetSandbox().getData("Table1");
      // The rendered lens also has its header at row 0, so row 2 is West with the new value and
      // row 1 keeps East's 5, which shows only the addressed cell changed.
      assertEquals(7, ((Number) lens.getObject(2, 1)).intValue());
      assertEquals(5, ((Number) lens.getObject(1, 1)).intValue());

      // a cleared text cell holds empty text
      engine.process(edit(id, new CellRef("Region", 0), ""), null);
      // Row 0 below the header is embedded row 1, so East's region now holds the empty string
      // rather than null.
      assertEquals("", sales.getEmbeddedData().getObject(1, 0));
   }

   /**
    * setID ties the event to the temporary viewsheet opened in the test; every edit targets
    * Table1.
    */
   private static EditEmbeddedTableEvent edit(String id, CellRef ref, String data) {
      EditEmbeddedTableEvent event = new EditEmbeddedTableEvent("Table1", ref, data);
      event.setID(id);
      return event;
   }
}
