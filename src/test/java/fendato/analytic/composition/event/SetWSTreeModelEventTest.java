/*
 * Gives a temporary viewsheet a base worksheet with one table, Sales, of two columns and asks the
 * engine for the worksheet tree. The model is taken from the last tree-model command in the reply.
 * The root's children are the tables, and each table's children are its columns.
 */
package fendato.analytic.composition.event;

import static org.junit.jupiter.api.Assertions.*;

import fendato.analytic.composition.ViewsheetEngine;
import fendato.analytic.composition.command.SetWSTreeModelCommand;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetTreeModel;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.EmbeddedTableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.erm.AttributeRef;

import org.junit.jupiter.api.Test;

/**
 * The designer asks for the tree of the base worksheet of a viewsheet: its
 * tables with their columns.
 */
class SetWSTreeModelEventTest {
   @Test
   void treeListsTheTablesAndTheirColumns() throws Exception {
      Worksheet ws = new Worksheet();
      EmbeddedTableAssembly sales = new EmbeddedTableAssembly(ws, "Sales");
      ColumnSelection cols = new ColumnSelection("private");
      cols.addAttribute(new ColumnRef(new AttributeRef(null, "Region")));
      cols.addAttribute(new ColumnRef(new AttributeRef(null, "Qty")));
      sales.setColumnSelection(cols);
      ws.addAssembly(sales);
      ViewsheetEngine engine = new ViewsheetEngine(null);
      String id = engine.openTemporaryViewsheet(null, null, null);
      engine.getViewsheet(id, null).getViewsheet().setBaseWorksheet(ws);
      // Refreshes the query sandbox's column selection of Sales before the tree is requested.
      engine.getViewsheet(id, null).getViewsheetSandbox().getAssetQuerySandbox()
         .refreshColumnSelection("Sales", true);

      SetWSTreeModelEvent event = new SetWSTreeModelEvent();
      event.setID(id);
      AssetCommand cmd = engine.process(event, null);

      AssetTreeModel model = null;

      // model stays null if no such command comes back, and reading its root then throws.
      for(int i = 0; i < cmd.getCommandCount(); i++) {
         if(cmd.getCommand(i) instanceof SetWSTreeModelCommand) {
            model = (AssetTreeModel) cmd.getCommand(i).get("model");
         }
      }

      AssetTreeModel.Node[] tables = model.getRoot().getNodes();
      assertEquals(1, tables.length);
      // Table entries are addressed under /baseWorksheet, while column entries carry the bare
      // column name.
      assertEquals("/baseWorksheet/Sales", tables[0].getEntry().getPath());
      assertEquals(2, tables[0].getNodes().length);
      // Columns keep the order in which they were added to the selection.
      assertEquals("Region", tables[0].getNodes()[0].getEntry().getPath());
   }
}
