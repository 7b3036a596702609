/*
 * Builds worksheet tables in memory, runs them through AssetQuerySandbox and checks the rows of
 * the TableLens it returns. In the first test the worksheet is written to XML and parsed into a
 * new Worksheet before it runs. That means the pre-condition, grouping, sum, sort and column
 * visibility must all survive the round trip. The other two tests join embedded tables through
 * operators between key columns. Every test calls refreshColumnSelection on the table before
 * getTableLens, and reads the lens with row 0 as the header and the data starting at row 1.
 */
package fendato.report.composition.execution;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.TableLens;
import fendato.uql.ColumnSelection;
import fendato.uql.Condition;
import fendato.uql.ConditionItem;
import fendato.uql.ConditionList;
import fendato.uql.XCondition;
import fendato.uql.asset.AggregateFormula;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.AggregateRef;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.EmbeddedTableAssembly;
import fendato.uql.asset.GroupRef;
import fendato.uql.asset.JoinTableAssembly;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.TableAssemblyOperator;
import fendato.uql.asset.SortRef;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.ColumnInfo;
import fendato.uql.erm.AttributeRef;
import fendato.uql.util.XEmbeddedTable;
import fendato.util.ItemList;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/**
 * A worksheet table, stored and read back, runs in a sandbox: its rows are filtered, grouped,
 * summed, sorted and cut to its visible public columns.
 */
class AssetQuerySandboxTest {
   @Test
   void storedTableRunsFilterGroupAndSort() throws Exception {
      Worksheet ws = new Worksheet();
      EmbeddedTableAssembly table = new EmbeddedTableAssembly(ws, "Sales");
      table.setEmbeddedData(new XEmbeddedTable(new String[] {"string", "string", "integer"},
         new Object[][] {{"Region", "Product", "Qty"}, {"East", "A", 5}, {"West", "B", 1},
                         {"West", "C", 4}, {"East", "B", 2}, {"North", "A", 3}}));
      // A null entity makes each reference name a column of the embedded data by its header alone.
      ColumnRef region = new ColumnRef(new AttributeRef(null, "Region"));
      ColumnRef product = new ColumnRef(new AttributeRef(null, "Product"));
      ColumnRef qty = new ColumnRef(new AttributeRef(null, "Qty"));
      qty.setDataType("integer");
      // Product is hidden, so the lens below has only two columns, Region and Qty.
      product.setVisible(false);
      ColumnSelection cols = new ColumnSelection("private");
      cols.addAttribute(region);
      cols.addAttribute(product);
      cols.addAttribute(qty);
      table.setColumnSelection(cols);

      // This pre-condition, Qty > 1, is applied before grouping. It drops only the West/B/1 row,
      // which leaves East 5+2=7, West 4 and North 3.
      Condition cond = new Condition("integer");
      cond.setOperation(XCondition.GREATER_THAN);
      cond.addValue(Integer.valueOf(1));
      ConditionList pre = new ConditionList();
      pre.append(new ConditionItem(qty, cond, 0));
      table.setPreConditionList(pre);

      // The table groups by Region and sums Qty, which turns five rows into three.
      AggregateInfo ainfo = new AggregateInfo();
      ainfo.addGroup(new GroupRef(region));
      ainfo.addAggregate(new AggregateRef(qty, AggregateFormula.SUM));
      table.setAggregateInfo(ainfo);
      // With this sort, the rows expected below come largest sum first: 7, 4, 3.
      SortRef sort = new SortRef(qty);
      sort.setOrder(2);
      table.getSortInfo().addSort(sort);
      ws.addAssembly(table);
      // The table is made primary so the parsed copy can return it through getPrimaryAssembly.
      ws.setPrimaryAssembly("Sales");

      StringWriter buf = new StringWriter();
      // The XML is written to a string and parsed into a fresh worksheet, so everything below runs
      // on the read-back copy.
      ws.writeXML(new PrintWriter(buf, true));
      Worksheet ws2 = new Worksheet();
      ws2.parseXML(Tool.parseXML(new StringReader(buf.toString())).getDocumentElement());
      EmbeddedTableAssembly table2 = (EmbeddedTableAssembly) ws2.getPrimaryAssembly();
      // The aggregate info must equal the original, and the parsed table must belong to the new
      // worksheet, not the old one.
      assertEquals(ainfo, table2.getAggregateInfo());
      assertSame(ws2, table2.getWorksheet());

      AssetQuerySandbox box = new AssetQuerySandbox(ws2);
      box.refreshColumnSelection("Sales", true);
      TableLens lens = box.getTableLens("Sales", 0, null);

      // Two columns: the hidden Product column is left out.
      assertEquals(2, lens.getColCount());
      assertEquals("Region", lens.getObject(0, 0));
      assertEquals("Qty", lens.getObject(0, 1));
      // West keeps 4 of its rows (1 fails Qty > 1): East 7, West 4, North 3, largest first
      assertEquals("East", lens.getObject(1, 0));
      assertEquals(7, ((Number) lens.getObject(1, 1)).intValue());
      assertEquals("West", lens.getObject(2, 0));
      assertEquals(4, ((Number) lens.getObject(2, 1)).intValue());
      assertEquals("North", lens.getObject(3, 0));
      // Rows 0-3 are the header and the three groups; there is no row 4.
      assertFalse(lens.moreRows(4));

      // the worksheet export lists the public columns with the sort on each
      ItemList infos = box.getColumnInfos("Sales", 4);
      // The last item is Qty, the column with the sort, and has sort type 1; the first item,
      // Region, has no sort and reports -1.
      ColumnInfo last = (ColumnInfo) infos.getItem(infos.size() - 1);
      assertEquals("Qty", last.getColumnRef().getAttribute());
      assertEquals(1, last.getSortType());
      assertEquals(-1, ((ColumnInfo) infos.getItem(0)).getSortType());
   }

   @Test
   void leftOuterJoinKeepsUnmatchedRows() throws Exception {
      Worksheet ws = new Worksheet();
      // Orders holds customers c1, c2 and c1. Customers has only c1 in common with it; c3 matches
      // no order.
      ws.addAssembly(embedded(ws, "Orders", new Object[][] {{"Cust", "Qty"}, {"c1", 5},
                                                              {"c2", 1}, {"c1", 2}}));
      ws.addAssembly(embedded(ws, "Customers", new Object[][] {{"Id", "Name"}, {"c1", "Ann"},
                                                                 {"c3", "Bob"}}));
      // The operator, built with code 7, compares Orders.Cust with Customers.Id; its attributes
      // have no entity, so the tables come from their places in the array.
      JoinTableAssembly join = new JoinTableAssembly(ws, "Query1",
         new TableAssembly[] {(TableAssembly) ws.getAssembly("Orders"),
                              (TableAssembly) ws.getAssembly("Customers")},
         new TableAssemblyOperator[] {new TableAssemblyOperator(
            new AttributeRef(null, "Cust"), new AttributeRef(null, "Id"), 7)});
      ColumnSelection cols = new ColumnSelection("private");
      // The join's columns name their base tables: Qty from Orders, then Name from Customers.
      cols.addAttribute(new ColumnRef(new AttributeRef("Orders", "Qty")));
      cols.addAttribute(new ColumnRef(new AttributeRef("Customers", "Name")));
      join.setColumnSelection(cols);
      ws.addAssembly(join);

      AssetQuerySandbox box = new AssetQuerySandbox(ws);
      box.refreshColumnSelection("Query1", true);
      TableLens lens = box.getTableLens("Query1", 0, null);

      // Rows follow Orders: c1/5 finds Ann, c2/1 finds no customer but is kept with a null Name,
      // and c1/2 finds Ann again. Bob matches no order, so there is no row 4.
      assertEquals("Ann", lens.getObject(1, 1));
      assertEquals(5, ((Number) lens.getObject(1, 0)).intValue());
      assertNull(lens.getObject(2, 1));
      assertEquals(1, ((Number) lens.getObject(2, 0)).intValue());
      assertEquals("Ann", lens.getObject(3, 1));
      assertFalse(lens.moreRows(4));
   }

   @Test
   void joinOfThreeTablesMatchesEachKeyInItsOwnTable() throws Exception {
      // Orders.Id (1, 2) and Regions.Id (10, 20) share no values, so Regions can only match
      // through Customers.Id.
      Worksheet ws = new Worksheet();
      ws.addAssembly(embedded(ws, "Orders", new Object[][] {{"Id", "Cust"}, {1, "c1"},
                                                              {2, "c2"}}));
      ws.addAssembly(embedded(ws, "Customers", new Object[][] {{"Cust", "Id"}, {"c1", 20},
                                                                 {"c2", 10}}));
      ws.addAssembly(embedded(ws, "Regions", new Object[][] {{"Id", "Name"}, {10, "East"},
                                                               {20, "West"}}));
      // The first operator matches Cust with Cust, the second Id with Id. Order 1 goes to c1, then
      // 20, giving West; order 2 goes to c2, then 10, giving East.
      JoinTableAssembly join = new JoinTableAssembly(ws, "Query1",
         new TableAssembly[] {(TableAssembly) ws.getAssembly("Orders"),
                              (TableAssembly) ws.getAssembly("Customers"),
                              (TableAssembly) ws.getAssembly("Regions")},
         new TableAssemblyOperator[] {
            new TableAssemblyOperator(new AttributeRef(null, "Cust"),
                                      new AttributeRef(null, "Cust"), 3),
            new TableAssemblyOperator(new AttributeRef(null, "Id"),
                                      new AttributeRef(null, "Id"), 3)});
      ColumnSelection cols = new ColumnSelection("private");
      cols.addAttribute(new ColumnRef(new AttributeRef("Orders", "Id")));
      cols.addAttribute(new ColumnRef(new AttributeRef("Regions", "Name")));
      join.setColumnSelection(cols);
      ws.addAssembly(join);

      AssetQuerySandbox box = new AssetQuerySandbox(ws);
      box.refreshColumnSelection("Query1", true);
      TableLens lens = box.getTableLens("Query1", 0, null);

      assertEquals(1, ((Number) lens.getObject(1, 0)).intValue());
      assertEquals("West", lens.getObject(1, 1));
      assertEquals("East", lens.getObject(2, 1));
      assertFalse(lens.moreRows(3));
   }

   /**
    * Takes the column names from the header row, data[0], and selects every column with no entity;
    * an empty type array is passed for the data.
    */
   private static EmbeddedTableAssembly embedded(Worksheet ws, String name, Object[][] data) {
      EmbeddedTableAssembly table = new EmbeddedTableAssembly(ws, name);
      table.setEmbeddedData(new XEmbeddedTable(new String[0], data));
      ColumnSelection cols = new ColumnSelection("private");

      for(int i = 0; i < data[0].length; i++) {
         cols.addAttribute(new ColumnRef(new AttributeRef(null, (String) data[0][i])));
      }

      table.setColumnSelection(cols);
      return table;
   }
}
