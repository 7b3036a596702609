/*
 * Sets up a worksheet table Sales with the columns Region and Amount and a temporary viewsheet
 * over it. It adds a crosstab that starts out holding a cube, then asks the engine for the
 * crosstab's tree model with Sales named as the source. The first command of the reply carries an
 * array: element 0 lists the header candidates and element 1 the aggregate candidates.
 */
package fendato.analytic.composition.event;

import static org.junit.jupiter.api.Assertions.*;

import fendato.analytic.composition.ViewsheetEngine;
import fendato.analytic.composition.command.GetCrosstabTreeModelCommand;
import fendato.report.composition.AssetCommand;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.EmbeddedTableAssembly;
import fendato.uql.asset.SourceInfo;
import fendato.uql.asset.Worksheet;
import fendato.uql.erm.AttributeRef;
import fendato.uql.erm.DataRef;
import fendato.uql.viewsheet.CrosstabVSAssembly;
import fendato.uql.viewsheet.VSCube;
import fendato.uql.viewsheet.Viewsheet;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The crosstab binding pane asks for the columns of a table: each is
 * offered as a header and as an aggregate, and the crosstab leaves the cube
 * of its former source.
 */
class GetCrosstabTreeModelEventTest {
   @Test
   void tableColumnsAreOfferedSortedAndTheOldCubeIsDropped() throws Exception {
      Worksheet ws = new Worksheet();
      EmbeddedTableAssembly sales = new EmbeddedTableAssembly(ws, "Sales");
      ColumnSelection cols = new ColumnSelection("private");
      cols.addAttribute(new ColumnRef(new AttributeRef(null, "Region")));
      cols.addAttribute(new ColumnRef(new AttributeRef(null, "Amount")));
      sales.setColumnSelection(cols);
      ws.addAssembly(sales);
      ViewsheetEngine engine = new ViewsheetEngine(null);
      String id = engine.openTemporaryViewsheet(null, null, null);
      Viewsheet vs = engine.getViewsheet(id, null).getViewsheet();
      vs.setBaseWorksheet(ws);
      engine.getViewsheet(id, null).getViewsheetSandbox().getAssetQuerySandbox()
         .refreshColumnSelection("Sales", true);
      CrosstabVSAssembly crosstab = new CrosstabVSAssembly(vs, "Crosstab1");
      // The crosstab gets a cube up front so the test can see the cube cleared once the event
      // names a table source.
      crosstab.setXCube(new VSCube());
      vs.addAssembly(crosstab);

      GetCrosstabTreeModelEvent event = new GetCrosstabTreeModelEvent();
      event.setID(id);
      event.put("objectID", "Crosstab1");
      // The source names the worksheet table Sales, whose columns then fill both lists.
      event.put("sourceInfo", new SourceInfo(0, null, "Sales"));
      AssetCommand cmd = engine.process(event, null);

      GetCrosstabTreeModelCommand tree = (GetCrosstabTreeModelCommand) cmd.getCommand(0);
      // Both lists come from the same data array of the first command, at index 0 and index 1.
      List dims = (List) ((Object[]) tree.getData())[0];
      List meas = (List) ((Object[]) tree.getData())[1];
      // Amount comes first although Region was added first, so the columns are offered sorted by
      // name.
      assertEquals("Amount", ((DataRef) dims.get(0)).getName());
      assertEquals("Region", ((DataRef) dims.get(1)).getName());
      // List equality compares element by element, so each column appears in both lists and in the
      // same order.
      assertEquals(dims, meas);
      // Pointing the crosstab at a table source drops the cube set before the event.
      assertNull(crosstab.getXCube());
   }
}
