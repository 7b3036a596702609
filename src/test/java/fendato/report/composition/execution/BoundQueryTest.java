/*
 * Runs bound worksheet tables against an in-memory Derby database. setUp runs once: it creates a
 * table of four orders, writes registry files for a data source and a query into a temporary
 * directory, points ReportEnv at those files and clears the registries and the factory. One test
 * binds a table to the registry query and filters it with a condition assembly; the other binds
 * the physical table and filters it with a pre-condition. Both run through run(), which refreshes
 * the column selection and then reads the TableLens.
 */
package fendato.report.composition.execution;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.report.TableLens;
import fendato.uql.ColumnSelection;
import fendato.uql.Condition;
import fendato.uql.ConditionItem;
import fendato.uql.ConditionList;
import fendato.uql.XCondition;
import fendato.uql.XFactory;
import fendato.uql.asset.BoundTableAssembly;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.DefaultConditionAssembly;
import fendato.uql.asset.PhysicalBoundTableAssembly;
import fendato.uql.asset.QueryBoundTableAssembly;
import fendato.uql.asset.SourceInfo;
import fendato.uql.asset.Worksheet;
import fendato.uql.erm.AttributeRef;
import fendato.uql.service.DataSourceRegistry;
import fendato.uql.service.QueryRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A worksheet table bound to a query of the registry, or to a physical table, runs on an
 * embedded Derby database; the conditions it takes filter the rows.
 */
class BoundQueryTest {
   @TempDir
   static Path dir;

   @BeforeAll
   static void setUp() throws Exception {
      // Derby's log file is sent to the temporary directory.
      System.setProperty("derby.stream.error.file", dir.resolve("derby.log").toString());
      // A named in-memory database, made by create=true on the first connection; it lasts beyond
      // the connection closed below, so the tests can still read it.
      String url = "jdbc:derby:memory:boundquery;create=true";

      try(Connection conn = DriverManager.getConnection(url);
          Statement stmt = conn.createStatement())
      {
         // The data is ids 1-4 with states NJ, NY, NJ, CA and amounts 10.5, 20, 30, 40.
         stmt.execute("create table orders(id int, state varchar(2), amount double)");
         stmt.execute("insert into orders values (1, 'NJ', 10.5), (2, 'NY', 20), " +
            "(3, 'NJ', 30), (4, 'CA', 40)");
      }

      // The data source "shop" uses the same URL, so the registry reaches the database built
      // above.
      Files.writeString(dir.resolve("datasource.xml"),
         "<registry><datasource name=\"shop\">" +
         "<ds_jdbc url=\"" + url + "\" driver=\"org.apache.derby.iapi.jdbc.AutoloadedDriver\"" +
         " requireLogin=\"false\"/></datasource></registry>");
      // The query sorts by id, which fixes the row order the assertions read.
      Files.writeString(dir.resolve("query.xml"),
         "<registry><query name=\"orders\" datasource=\"shop\"><query_jdbc>" +
         "<sql><![CDATA[select id, state, amount from orders order by id]]></sql>" +
         "</query_jdbc></query></registry>");
      ReportEnv.setProperty("datasource.registry.file", dir.resolve("datasource.xml").toString());
      ReportEnv.setProperty("query.registry.file", dir.resolve("query.xml").toString());
      // These are cleared only after both registry files are named, so what they load next comes
      // from these files.
      DataSourceRegistry.clear();
      QueryRegistry.clear();
      XFactory.clear();
   }

   @Test
   void queryBoundTableTakesItsConditionAssembly() throws Exception {
      Worksheet ws = new Worksheet();
      // The same SourceInfo is attached to the condition assembly below, which ties the condition
      // to this table's source.
      SourceInfo sinfo = new SourceInfo(SourceInfo.QUERY, null, "orders");
      QueryBoundTableAssembly table = new QueryBoundTableAssembly(ws, "Orders");
      table.setSourceInfo(sinfo);
      // The column names are upper case, as Derby stores identifiers that are not quoted; the
      // entity is the query's name.
      table.setColumnSelection(columns("orders", "ID", "STATE"));
      ws.addAssembly(table);

      DefaultConditionAssembly nj = new DefaultConditionAssembly(ws, "Condition1");
      nj.setAttachedSource(sinfo);
      // STATE = "NJ" leaves ids 1 and 3.
      nj.setConditionList(condition(new AttributeRef("orders", "STATE"), "string",
         XCondition.EQUAL_TO, "NJ"));
      ws.addAssembly(nj);
      // The condition assembly is both added to the worksheet and attached to the table.
      table.addConditionAssembly(nj);

      TableLens lens = run(ws, "Orders");

      assertEquals(2, lens.getColCount());
      assertEquals(1, ((Number) lens.getObject(1, 0)).intValue());
      assertEquals("NJ", lens.getObject(1, 1));
      assertEquals(3, ((Number) lens.getObject(2, 0)).intValue());
      // No third data row: only the two NJ orders are left.
      assertFalse(lens.moreRows(3));
   }

   @Test
   void physicalTableIsSelectedAndFiltered() throws Exception {
      Worksheet ws = new Worksheet();
      BoundTableAssembly table = new PhysicalBoundTableAssembly(ws, "ORDERS");
      // The source names the data source "shop" and the table ORDERS, in the upper case Derby
      // uses.
      table.setSourceInfo(new SourceInfo(8, "shop", "ORDERS"));
      table.setColumnSelection(columns("ORDERS", "ID", "AMOUNT"));
      // AMOUNT > 25 drops 10.5 and 20 and keeps 30 and 40, which appear in column 1.
      table.setPreConditionList(condition(new AttributeRef("ORDERS", "AMOUNT"), "double",
         XCondition.GREATER_THAN, Double.valueOf(25)));
      ws.addAssembly(table);

      TableLens lens = run(ws, "ORDERS");

      assertEquals(2, lens.getColCount());
      assertEquals(30.0, ((Number) lens.getObject(1, 1)).doubleValue());
      assertEquals(40.0, ((Number) lens.getObject(2, 1)).doubleValue());
      assertFalse(lens.moreRows(3));
   }

   private static TableLens run(Worksheet ws, String name) throws Exception {
      AssetQuerySandbox box = new AssetQuerySandbox(ws);
      box.refreshColumnSelection(name, true);
      return box.getTableLens(name, 0, null);
   }

   private static ColumnSelection columns(String entity, String... attrs) {
      ColumnSelection cols = new ColumnSelection("private");

      for(int i = 0; i < attrs.length; i++) {
         cols.addAttribute(new ColumnRef(new AttributeRef(entity, attrs[i])));
      }

      return cols;
   }

   /**
    * Builds a list of one item, with level 0, that compares the column with one value.
    */
   private static ConditionList condition(AttributeRef ref, String type, int op, Object val) {
      Condition cond = new Condition(type);
      cond.setOperation(op);
      cond.addValue(val);
      ConditionList list = new ConditionList();
      list.append(new ConditionItem(new ColumnRef(ref), cond, 0));
      return list;
   }
}
