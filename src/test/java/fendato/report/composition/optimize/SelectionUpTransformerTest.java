/*
 * Builds small worksheets in which a top table reads a lower Sales table that has a pre-runtime
 * condition on Region. A viewsheet selection list is bound to that same Region column, and
 * SelectionUpTransformer then runs on an OptimizationDescriptor aimed at the top table and the
 * list. Over a mirror, the condition is expected to leave Sales for the mirror, and the selection
 * column is recorded against the top table only. Over the three-table join built in the second
 * test, the condition is expected to stay on Sales. Each test builds its own worksheet and
 * viewsheet, so nothing is shared between them.
 */
package fendato.report.composition.optimize;

import static org.junit.jupiter.api.Assertions.*;

import fendato.uql.ColumnSelection;
import fendato.uql.Condition;
import fendato.uql.ConditionItem;
import fendato.uql.ConditionList;
import fendato.uql.XCondition;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.EmbeddedTableAssembly;
import fendato.uql.asset.JoinTableAssembly;
import fendato.uql.asset.MirrorTableAssembly;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.TableAssemblyOperator;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.erm.AttributeRef;
import fendato.uql.util.XEmbeddedTable;
import fendato.uql.viewsheet.SelectionListVSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.internal.SelectionListVSAssemblyInfo;

import org.junit.jupiter.api.Test;

/**
 * The selection of a viewsheet on a worksheet table moves up into the table
 * that reads it, so that a materialized view of the lower table holds all
 * its rows.
 */
class SelectionUpTransformerTest {
   @Test
   void selectionMovesUpToTheMirror() {
      // Sales holds a header row and two data rows and selects both columns; Top, built below,
      // selects only Region.
      Worksheet ws = new Worksheet();
      EmbeddedTableAssembly sales = new EmbeddedTableAssembly(ws, "Sales");
      sales.setEmbeddedData(new XEmbeddedTable(new String[] {"string", "integer"},
         new Object[][] {{"Region", "Qty"}, {"East", 5}, {"West", 1}}));
      ColumnSelection cols = new ColumnSelection();
      // The same region ref is the condition's attribute, the list's data ref and the source of
      // Top's outer column, so all three name one column.
      ColumnRef region = new ColumnRef(new AttributeRef(null, "Region"));
      cols.addAttribute(region);
      cols.addAttribute(new ColumnRef(new AttributeRef(null, "Qty")));
      sales.setColumnSelection(cols);
      ws.addAssembly(sales);

      // The condition sits on Sales before the transform; the asserts check that it is moved
      // there, not copied, since Sales ends up with an empty list.
      Condition cond = new Condition("string");
      cond.setOperation(XCondition.EQUAL_TO);
      cond.addValue("East");
      ConditionList conds = new ConditionList();
      conds.append(new ConditionItem(region, cond, 0));
      sales.setPreRuntimeConditionList(conds);

      // Top mirrors Sales and selects Region through the outer attribute, whose entity is Sales;
      // the moved condition item is expected to carry that entity.
      MirrorTableAssembly top = new MirrorTableAssembly(ws, "Top", null, false, sales);
      ColumnSelection tcols = new ColumnSelection();
      tcols.addAttribute(new ColumnRef(AssetUtil.getOuterAttribute("Sales", region)));
      top.setColumnSelection(tcols);
      ws.addAssembly(top);

      // The viewsheet is based on ws so that the table names used by the list and the descriptor
      // resolve in it; the MV type is set on its info before the descriptor is built.
      Viewsheet vs = new Viewsheet();
      vs.setBaseWorksheet(ws);
      vs.getViewsheetInfo().setMVType(2);
      // The list reads the lower table Sales, not Top, so its selection lies below the table being
      // optimized.
      SelectionListVSAssembly list = new SelectionListVSAssembly(vs, "List1");
      ((SelectionListVSAssemblyInfo) list.getInfo()).setTableName("Sales");
      ((SelectionListVSAssemblyInfo) list.getInfo()).setDataRef(region);
      vs.addAssembly(list);

      // The descriptor ties the viewsheet to the worksheet; setAssembly picks Top as the table to
      // optimize and setVSAssembly picks the list whose selection is considered.
      OptimizationDescriptor desc = new OptimizationDescriptor(vs, ws, true);
      desc.setAssembly("Top");
      desc.setVSAssembly("List1");

      // transform reports true here; afterwards Top holds the condition item, and the descriptor
      // lists one selection column for Top and none for Sales.
      assertTrue(new SelectionUpTransformer().transform(desc));
      assertTrue(sales.getPreRuntimeConditionList().isEmpty());
      ConditionItem moved = top.getPreRuntimeConditionList().getConditionItem(0);
      assertEquals("Sales", moved.getAttribute().getEntity());
      assertEquals("East", moved.getCondition().getValue(0));
      assertEquals(1, desc.getSelectionColumns("Top").size());
      assertTrue(desc.getSelectionColumns("Sales").isEmpty());
   }

   @Test
   void selectionStaysBelowAJoinWithAnOuterJoin() {
      Worksheet ws = new Worksheet();
      // Three header-only tables: Sales joins Customers on Cust, and Customers joins Regions on
      // Id, through the two operators of the join below.
      TableAssembly sales = embedded(ws, "Sales", "Region", "Cust");
      TableAssembly custs = embedded(ws, "Customers", "Cust", "Id");
      TableAssembly regions = embedded(ws, "Regions", "Id", "Name");
      // The first selected column of Sales is Region, which the condition and the list both use.
      ColumnRef region = (ColumnRef) sales.getColumnSelection().getAttribute(0);
      Condition cond = new Condition("string");
      cond.setOperation(XCondition.EQUAL_TO);
      cond.addValue("East");
      ConditionList conds = new ConditionList();
      conds.append(new ConditionItem(region, cond, 0));
      sales.setPreRuntimeConditionList(conds);

      // an inner join, then a left outer join
      JoinTableAssembly top = new JoinTableAssembly(ws, "Top",
         new TableAssembly[] {sales, custs, regions}, new TableAssemblyOperator[] {
            new TableAssemblyOperator(new AttributeRef(null, "Cust"),
                                      new AttributeRef(null, "Cust"), 3),
            new TableAssemblyOperator(new AttributeRef(null, "Id"),
                                      new AttributeRef(null, "Id"), 7)});
      ColumnSelection tcols = new ColumnSelection();
      tcols.addAttribute(new ColumnRef(AssetUtil.getOuterAttribute("Sales", region)));
      top.setColumnSelection(tcols);
      ws.addAssembly(top);

      Viewsheet vs = new Viewsheet();
      vs.setBaseWorksheet(ws);
      vs.getViewsheetInfo().setMVType(2);
      SelectionListVSAssembly list = new SelectionListVSAssembly(vs, "List1");
      ((SelectionListVSAssemblyInfo) list.getInfo()).setTableName("Sales");
      ((SelectionListVSAssemblyInfo) list.getInfo()).setDataRef(region);
      vs.addAssembly(list);

      OptimizationDescriptor desc = new OptimizationDescriptor(vs, ws, true);
      desc.setAssembly("Top");
      desc.setVSAssembly("List1");
      // The return value is left unchecked; only where the condition ends up matters to this test.
      new SelectionUpTransformer().transform(desc);

      // The condition stays on Sales, and Top never receives a condition list, so its getter
      // returns null rather than an empty list.
      assertFalse(sales.getPreRuntimeConditionList().isEmpty());
      assertNull(top.getPreRuntimeConditionList());
   }

   /**
    * Adds a header-only embedded table with two string columns c1 and c2 to ws, selects both
    * columns and returns the table; each call registers a new assembly.
    */
   private static TableAssembly embedded(Worksheet ws, String name, String c1, String c2) {
      EmbeddedTableAssembly table = new EmbeddedTableAssembly(ws, name);
      table.setEmbeddedData(new XEmbeddedTable(new String[] {"string", "string"},
         new Object[][] {{c1, c2}}));
      ColumnSelection cols = new ColumnSelection();
      cols.addAttribute(new ColumnRef(new AttributeRef(null, c1)));
      cols.addAttribute(new ColumnRef(new AttributeRef(null, c2)));
      table.setColumnSelection(cols);
      ws.addAssembly(table);
      return table;
   }
}
