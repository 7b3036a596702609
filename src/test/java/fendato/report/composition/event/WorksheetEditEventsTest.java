/*
 * Tests worksheet edit events run by a WorksheetEngine against a temporary sheet that BeforeEach
 * opens. Before each test the sheet holds Sales, an embedded table whose header row is followed by
 * East 5, West 1 and North 3. Most tests send events through the process helper, which fails on
 * any non-empty message, then inspect the sheet's assemblies directly. One test calls the engine
 * itself because it expects an error message. The last test points the data source and query
 * registries at files written to a temporary directory.
 */
package fendato.report.composition.event;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.TableLens;
import fendato.report.ReportEnv;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetEvent;
import fendato.report.composition.AssetTreeModel;
import fendato.report.composition.WorksheetEngine;
import fendato.report.composition.command.BrowseDataCommand;
import fendato.report.composition.command.CollectVariablesCommand;
import fendato.report.composition.command.MessageCommand;
import fendato.report.composition.command.RefreshAttributesCommand;
import fendato.report.composition.command.RefreshTreeCommand2;
import fendato.uql.Condition;
import fendato.uql.ConditionItem;
import fendato.uql.ConditionList;
import fendato.uql.XFactory;
import fendato.uql.XPrincipal;
import fendato.uql.asset.BoundTableAssembly;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.ConditionAssembly;
import fendato.uql.asset.ConcatenatedTableAssembly;
import fendato.uql.asset.DefaultVariableAssembly;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetVariable;
import fendato.uql.asset.EmbeddedTableAssembly;
import fendato.uql.asset.JoinTableAssembly;
import fendato.uql.asset.MirrorVariableAssembly;
import fendato.uql.asset.NamedGroupInfo;
import fendato.uql.asset.NumericRangeRef;
import fendato.uql.asset.SourceInfo;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.TableAssemblyOperator;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.EmbeddedTableAssemblyInfo;
import fendato.uql.erm.AttributeRef;
import fendato.uql.erm.DataRef;
import fendato.uql.erm.ExpressionRef;
import fendato.uql.service.DataSourceRegistry;
import fendato.uql.service.QueryRegistry;
import fendato.uql.util.XEmbeddedTable;
import fendato.util.ItemList;

import java.awt.Dimension;
import java.awt.Point;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Principal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Worksheet events that edit tables, expressions, ranges and mirrors,
 * processed by the engine as the client sends them.
 */
class WorksheetEditEventsTest {
   @BeforeEach
   void open() throws Exception {
      engine = new WorksheetEngine(null);
      id = engine.openTemporaryWorksheet(user, null);
      ws = engine.getWorksheet(id, user).getWorksheet();
      sales = table("Sales", new Point(0, 0));
      ws.addAssembly(sales);
   }

   @Test
   void mergeCrossJoinsEachRowToEveryRow() throws Exception {
      ws.addAssembly(table("Costs", new Point(4, 0)));
      // Costs holds the same three rows as Sales.
      process(new MergeCrossEvent("Sales", "Costs", "Costs"));

      // The join takes Sales's position, and Sales is iconized.
      JoinTableAssembly join = (JoinTableAssembly) ws.getAssembly("Query1");
      assertTrue(join.getOperator("Sales", "Costs").isCrossJoin());
      assertEquals(new Point(0, 0), join.getPosition());
      assertTrue(sales.isIconized());
      TableLens lens = engine.getWorksheet(id, user).getAssetQuerySandbox()
         .getTableLens("Query1", 0);
      lens.moreRows(Integer.MAX_VALUE);
      // Every row paired with every row: 3 × 3 = 9 rows plus the header row gives 10.
      assertEquals(10, lens.getRowCount());
   }

   @Test
   void expressionReadingItselfIsRefusedAndKept() throws Exception {
      process(new NewExpressionEvent("Sales", "Twice"));
      ColumnRef twice = (ColumnRef) sales.getColumnSelection().getAttribute("Twice");
      // The edit is built on a copy, so the column in the sheet changes only if the engine accepts
      // the event.
      ColumnRef edited = (ColumnRef) twice.clone();
      ExpressionRef expr = (ExpressionRef) edited.getDataRef().clone();
      expr.setExpression("field['Twice'] * 2");
      edited = new ColumnRef(expr);
      edited.setSQL(false);

      // Sent without the helper, which would fail on the message this test expects.
      AssetEvent event = new EditExpressionOverEvent("Sales", edited);
      event.setID(id);
      AssetCommand cmd = engine.process(event, user);

      MessageCommand msg = (MessageCommand) cmd.getCommand(0);
      assertTrue(msg.getMessage().contains("Twice"), msg.getMessage());
      // The refused edit leaves the new column's starting expression 'formula' in place.
      assertEquals("'formula'", ((ExpressionRef) ((ColumnRef) sales.getColumnSelection()
         .getAttribute("Twice")).getDataRef()).getExpression());
   }

   @Test
   void newValueRangeGroupsANumberColumn() throws Exception {
      // Attribute 1 is Qty, the integer column.
      ColumnRef qty = (ColumnRef) sales.getColumnSelection().getAttribute(1);
      process(new NewValueRangeEvent("Sales", "QtyRange", qty));

      ColumnRef range = (ColumnRef) sales.getColumnSelection().getAttribute("QtyRange");
      assertInstanceOf(NumericRangeRef.class, range.getDataRef());
      assertEquals("Qty", ((NumericRangeRef) range.getDataRef()).getDataRef().getName());
   }

   @Test
   void concatenationTypeIsSetBetweenTwoTables() throws Exception {
      TableAssembly costs = table("Costs", new Point(4, 0));
      ws.addAssembly(costs);
      // The concatenation starts with an empty operator array.
      ConcatenatedTableAssembly concat = new ConcatenatedTableAssembly(ws, "All",
         new TableAssembly[] {sales, costs}, new TableAssemblyOperator[0]);
      ws.addAssembly(concat);
      TableAssemblyOperator.Operator minus = new TableAssemblyOperator.Operator();
      minus.setOperation(4608);
      // The operation code set on the operator must come back unchanged from the concatenation for
      // that pair of tables.
      process(new EditConcatenationTypeOverEvent("All", "Sales", "Costs", minus));

      assertEquals(4608, concat.getOperator("Sales", "Costs").getKeyOperation());
   }

   @Test
   void columnMovesToTheIndexDroppedAt() throws Exception {
      // Moving index 1 to 0 puts Qty first.
      process(new SetColumnIndexEvent("Sales", 1, 0));

      assertEquals("Qty", sales.getColumnSelection().getAttribute(0).getName());
   }

   @Test
   void columnMovedPastTheLastLandsLastInBothSelections() throws Exception {
      // Index 2 is one past the last of the two columns, and Region must end last in the
      // selections read with both false and true.
      process(new SetColumnIndexEvent("Sales", 0, 2));

      assertEquals("Region", sales.getColumnSelection(false).getAttribute(1).getName());
      assertEquals("Region", sales.getColumnSelection(true).getAttribute(1).getName());
   }

   @Test
   void mirrorShowsTheVariableOfItsAssembly() throws Exception {
      DefaultVariableAssembly var = new DefaultVariableAssembly(ws, "Region");
      AssetVariable variable = new AssetVariable();
      variable.setName("region");
      var.setVariable(variable);
      ws.addAssembly(var);
      process(new MirrorAssemblyEvent("Region", new Point(5, 5)));

      // The mirror is named Query1, is placed where the event asked, and holds the same variable
      // object, not a copy.
      MirrorVariableAssembly mirror = (MirrorVariableAssembly) ws.getAssembly("Query1");
      assertSame(variable, mirror.getVariable());
      assertEquals(new Point(5, 5), mirror.getPosition());
   }

   @Test
   void browseDataListsTheDistinctValuesOfAColumn() throws Exception {
      ColumnRef region = (ColumnRef) sales.getColumnSelection().getAttribute(0);
      AssetCommand cmd = process(new BrowseDataEvent("Sales", region));

      ItemList values = (ItemList) ((BrowseDataCommand) cmd.getCommand(0)).getData();
      // The data order is East, West, North, but the values come back sorted.
      assertArrayEquals(new Object[] {"East", "North", "West"}, values.toArray());
   }

   @Test
   void nameConditionMovesTheConditionsOfABoundTableIntoAnAssembly() throws Exception {
      BoundTableAssembly orders = new BoundTableAssembly(ws, "Orders");
      orders.setSourceInfo(new SourceInfo(SourceInfo.QUERY, "sales", "orders"));
      orders.setPosition(new Point(0, 6));
      orders.setSize(new Dimension(2, 4));
      ConditionList conds = new ConditionList();
      Condition cond = new Condition();
      cond.addValue("East");
      conds.append(new ConditionItem(new AttributeRef(null, "region"), cond, 0));
      orders.setPreConditionList(conds);
      ws.addAssembly(orders);
      // The conditions move off the bound table into Condition1.
      process(new NameConditionEvent("Orders"));

      ConditionAssembly named = (ConditionAssembly) ws.getAssembly("Condition1");
      assertEquals(1, named.getConditionList().getConditionSize());
      assertEquals(orders.getSourceInfo(), named.getAttachedSource());
      assertTrue(orders.getPreConditionList().getConditionList().isEmpty());
      // The condition assembly lands on the table's row, to its right.
      assertEquals(new Point(3, 6), named.getPosition());
   }

   @Test
   void tablePropertyRowCountCutsTheEmbeddedRows() throws Exception {
      // A clone is edited so that only the event changes the table.
      EmbeddedTableAssemblyInfo info = (EmbeddedTableAssemblyInfo)
         ((EmbeddedTableAssemblyInfo) sales.getInfo()).clone();
      assertEquals(3, info.getRowCount());
      info.setRowCount(1);
      process(new EditTablePropertyOverEvent("Sales", info));

      // Cutting to one row leaves that row plus the header: 2.
      assertEquals(2, sales.getEmbeddedData().getRowCount());
   }

   @Test
   void editedGroupingAsksForTheVariablesTheWorksheetNeeds() throws Exception {
      DefaultVariableAssembly var = new DefaultVariableAssembly(ws, "Region");
      AssetVariable variable = new AssetVariable();
      variable.setName("region");
      var.setVariable(variable);
      ws.addAssembly(var);
      // No assembly named Groups exists before this event; it is created by the event.
      AssetCommand cmd = process(new EditGroupingOverEvent("Groups", null, "string",
         new NamedGroupInfo()));

      assertNotNull(ws.getAssembly("Groups"));
      CollectVariablesCommand ask = null;

      // If several commands ask for variables, the last one is kept.
      for(int i = 0; i < cmd.getCommandCount(); i++) {
         if(cmd.getCommand(i) instanceof CollectVariablesCommand) {
            ask = (CollectVariablesCommand) cmd.getCommand(i);
         }
      }

      assertNotNull(ask);
      // The request names the new assembly as its table.
      assertEquals("Groups", ask.get("table"));
   }

   @Test
   void groupingAttributesAndQueryTreeListTheColumnsOfAQuery(@TempDir Path dir)
      throws Exception
   {
      Path file = dir.resolve("people.csv");
      // A two-line semicolon file: a header and one person.
      Files.writeString(file, "name;age\nann;31\n");
      Files.writeString(dir.resolve("datasource.xml"), "<registry><datasource name=\"people\">" +
         "<ds_text url=\"" + file + "\"><request><name>all</name><output><![CDATA[" +
         "name, age {integer}]]></output></request></ds_text></datasource></registry>");
      // The query all of source people outputs both columns, age typed as integer.
      Files.writeString(dir.resolve("query.xml"), "<registry><query name=\"all\" " +
         "datasource=\"people\"><query_text><request>all</request>" +
         "<output><![CDATA[name, age {integer}]]></output><column>0</column>" +
         "<column>1</column></query_text></query>" +
         "</registry>");
      ReportEnv.setProperty("datasource.registry.file", dir.resolve("datasource.xml").toString());
      ReportEnv.setProperty("query.registry.file", dir.resolve("query.xml").toString());
      DataSourceRegistry.clear();
      QueryRegistry.clear();
      // Clearing these caches makes the registries read the files just written.
      XFactory.clear();

      AssetCommand cmd = process(new GetGroupingAttributesEvent(
         new SourceInfo(SourceInfo.QUERY, "people", "all")));
      DataRef[] attrs = (DataRef[]) ((RefreshAttributesCommand) cmd.getCommand(0)).getData();
      assertEquals(2, attrs.length);
      assertEquals("age", attrs[1].getAttribute());
      assertEquals("integer", attrs[1].getDataType());

      cmd = process(new RefreshQueryTreeEvent());
      // Root, then the first source, then its first query.
      AssetTreeModel.Node query = ((RefreshTreeCommand2) cmd.getCommand(0)).getModel()
         .getRoot().getNodes()[0].getNodes()[0];
      // The query's second child is the age column.
      AssetEntry age = query.getNodes()[1].getEntry();
      assertTrue(age.isColumn());
      assertEquals("all", age.getProperty("source"));
      assertEquals("age", age.getProperty("attribute"));
   }

   /**
    * Sets the sheet id, runs the event as the test's user and fails on a non-empty message.
    */
   private AssetCommand process(AssetEvent event) {
      event.setID(id);
      AssetCommand cmd = engine.process(event, user);

      for(int i = 0; i < cmd.getCommandCount(); i++) {
         if(cmd.getCommand(i) instanceof MessageCommand) {
            String msg = ((MessageCommand) cmd.getCommand(i)).getMessage();
            assertTrue(msg == null || msg.length() == 0, msg);
         }
      }

      return cmd;
   }

   /**
    * Makes an embedded table with a header row and three data rows, at the given position, two
    * columns wide and four rows high.
    */
   private EmbeddedTableAssembly table(String name, Point pos) {
      EmbeddedTableAssembly table = new EmbeddedTableAssembly(ws, name);
      table.setEmbeddedData(new XEmbeddedTable(new String[] {"string", "integer"},
         new Object[][] {{"Region", "Qty"}, {"East", 5}, {"West", 1}, {"North", 3}}));
      AssetEventUtil.initColumnSelection(null, table);
      table.setPosition(pos);
      table.setSize(new Dimension(2, 4));
      return table;
   }

   /**
    * JUnit makes a new instance for each test, and BeforeEach sets the other fields anew for it.
    */
   private final Principal user = new XPrincipal("alice");
   private WorksheetEngine engine;
   private String id;
   private Worksheet ws;
   private EmbeddedTableAssembly sales;
}
