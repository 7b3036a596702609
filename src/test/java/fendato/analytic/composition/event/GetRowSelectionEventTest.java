/*
 * Puts an embedded table Sales into the base worksheet of a temporary viewsheet and asks the
 * engine for the rows of its Region column. The reply may hold several commands, so the test picks
 * out the row-selection command and compares its items with the data values.
 */
package fendato.analytic.composition.event;

import static org.junit.jupiter.api.Assertions.*;

import fendato.analytic.composition.ViewsheetEngine;
import fendato.analytic.composition.command.GetRowSelectionCommand;
import fendato.report.composition.AssetCommand;
import fendato.uql.asset.EmbeddedTableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.util.XEmbeddedTable;
import fendato.util.ItemList;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The rows of a column of an embedded table, as the client lists them.
 */
class GetRowSelectionEventTest {
   @Test
   void rowsAreTheValuesBelowTheHeader() throws Exception {
      Worksheet ws = new Worksheet();
      EmbeddedTableAssembly sales = new EmbeddedTableAssembly(ws, "Sales");
      // Row 0 is the header; only the two rows after it hold data.
      sales.setEmbeddedData(new XEmbeddedTable(new String[] {"string", "integer"},
         new Object[][] {{"Region", "Qty"}, {"East", 5}, {"West", 1}}));
      ws.addAssembly(sales);

      ViewsheetEngine engine = new ViewsheetEngine(null);
      String id = engine.openTemporaryViewsheet(null, null, null);
      engine.getViewsheet(id, null).getViewsheet().setBaseWorksheet(ws);
      GetRowSelectionEvent event = new GetRowSelectionEvent("Sales", "Region");
      event.setID(id);
      AssetCommand cmd = engine.process(event, null);
      ItemList rows = null;

      // If more than one row-selection command comes back, the last one found is used.
      for(int i = 0; i < cmd.getCommandCount(); i++) {
         if(cmd.getCommand(i) instanceof GetRowSelectionCommand) {
            rows = (ItemList) ((GetRowSelectionCommand) cmd.getCommand(i)).getData();
         }
      }

      assertNotNull(rows, () -> cmd.toString());
      // The header text Region is not among the items, and the order follows the embedded rows.
      assertEquals(Arrays.asList("East", "West"), Arrays.asList(rows.toArray()));
   }
}
