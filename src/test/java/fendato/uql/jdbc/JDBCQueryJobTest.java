/*
 * Runs registry queries and a model selection against an in-memory Derby database that setUp
 * creates once for the class. setUp fills two tables, writes the data source and query registry
 * files into the temporary directory, points ReportEnv at them, and clears the registries and
 * XFactory so the repository reads those files. The tests then get the repository from XFactory
 * and run queries by name with a VariableTable, or build a JDBC query or a data model by hand.
 */
package fendato.uql.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.uql.Condition;
import fendato.uql.JunctionOperator;
import fendato.uql.VariableTable;
import fendato.uql.XCondition;
import fendato.uql.XDataSelection;
import fendato.uql.XFactory;
import fendato.uql.XNode;
import fendato.uql.XRepository;
import fendato.uql.XTableNode;
import fendato.uql.erm.AttributeRef;
import fendato.uql.erm.XAttribute;
import fendato.uql.erm.XDataModel;
import fendato.uql.erm.XEntity;
import fendato.uql.erm.XLogicalModel;
import fendato.uql.erm.XPartition;
import fendato.uql.erm.XRelationship;
import fendato.uql.service.DataSourceRegistry;
import fendato.uql.service.QueryRegistry;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A JDBC query of the registry runs on an embedded Derby database, with a
 * variable passed as a statement parameter.
 */
public class JDBCQueryJobTest {
   @TempDir
   static Path dir;

   @BeforeAll
   static void setUp() throws Exception {
      // Set before the first Derby connection so that Derby's log goes to the temporary directory.
      System.setProperty("derby.stream.error.file", dir.resolve("derby.log").toString());
      String url = "jdbc:derby:memory:uqljob;create=true";

      try(Connection conn = DriverManager.getConnection(url);
          Statement stmt = conn.createStatement())
      {
         stmt.execute("create table orders(id int, state varchar(2), amount double)");
         // NJ has orders 1 and 3, NY has order 2 and CA has order 4; these counts fix the expected
         // rows below.
         stmt.execute("insert into orders values (1, 'NJ', 10.5), (2, 'NY', 20), " +
            "(3, 'NJ', 30), (4, 'CA', 40)");
         stmt.execute("create table lines(order_id int, item varchar(10))");
         // Orders 1, 2 and 3 each have one line, and order 4 has none.
         stmt.execute("insert into lines values (1, 'pen'), (2, 'ink'), (3, 'cap')");
      }

      Files.writeString(dir.resolve("datasource.xml"),
         "<registry><datasource name=\"orders\">" +
         "<ds_jdbc url=\"" + url + "\" driver=\"org.apache.derby.iapi.jdbc.AutoloadedDriver\"" +
         " requireLogin=\"false\"/></datasource></registry>");
      Files.writeString(dir.resolve("query.xml"),
         "<registry><query name=\"by_state\" datasource=\"orders\"><query_jdbc>" +
         "<sql><![CDATA[select id, amount from orders where state = $(state) " +
         "order by id]]></sql></query_jdbc></query></registry>");
      ReportEnv.setProperty("datasource.registry.file",
         dir.resolve("datasource.xml").toString());
      ReportEnv.setProperty("query.registry.file", dir.resolve("query.xml").toString());
      // Cleared after the properties are set, so the next lookup reads the new files.
      DataSourceRegistry.clear();
      QueryRegistry.clear();
      XFactory.clear();
   }

   @Test
   void queryWithVariableRunsOnDerby() throws Exception {
      XRepository rep = XFactory.getRepository();
      VariableTable vars = new VariableTable();
      vars.put("state", "NJ");
      // With state NJ, the query returns orders 1 and 3, ordered by id.
      XNode node = rep.execute(rep.bind("admin"), "by_state", vars);

      XTableNode table = (XTableNode) node;
      assertEquals(2, table.getColCount());
      // Derby reports the unquoted column id in upper case.
      assertEquals("ID", table.getName(0));
      assertTrue(table.next());
      assertEquals(1, ((Number) table.getObject(0)).intValue());
      assertEquals(10.5, ((Number) table.getObject(1)).doubleValue());
      assertTrue(table.next());
      assertEquals(3, ((Number) table.getObject(0)).intValue());
      assertFalse(table.next());
   }

   @Test
   void maxRowsHintCutsTheResult() throws Exception {
      XRepository rep = XFactory.getRepository();
      VariableTable vars = new VariableTable();
      vars.put("state", "NJ");
      // NJ alone matches two rows, so a limit of 1 shows the cut.
      vars.put("__HINT_MAX_ROWS__", "1");
      XTableNode table = (XTableNode) rep.execute(rep.bind("admin"), "by_state", vars);

      assertTrue(table.next());
      assertFalse(table.next());
      assertEquals(1, table.getAppliedMaxRows());
   }

   @Test
   void descriptionWithCdataEndReadsBack() throws Exception {
      JDBCQuery query = new JDBCQuery();
      query.setSQLString("select id from orders");
      // The description contains ]]>, the sequence that ends a CDATA section, so the round trip
      // through writeXML and parseXML checks that it is written in a form that reads back
      // unchanged.
      query.setDescription("ids of orders]]> all states");
      java.io.StringWriter buf = new java.io.StringWriter();
      query.writeXML(new java.io.PrintWriter(buf, true));

      JDBCQuery query2 = new JDBCQuery();
      query2.parseXML(fendato.util.Tool.parseXML(new java.io.StringReader(buf.toString()))
                      .getDocumentElement());
      assertEquals("ids of orders]]> all states", query2.getDescription());
      assertEquals("select id from orders", query2.getSQLAsString());
   }

   @Test
   void everyOrBranchOfASelectionIsJoined() throws Exception {
      XPartition part = new XPartition("tables");
      // The partition's only relationship joins lines.order_id to orders.id and links the two
      // entities.
      part.addRelationship(new XRelationship("lines", "order_id", "orders", "id", false));
      XEntity order = new XEntity("Order");
      order.addAttribute(new XAttribute("id", "orders", "id"));
      order.addAttribute(new XAttribute("state", "orders", "state"));
      XEntity line = new XEntity("Line");
      line.addAttribute(new XAttribute("item", "lines", "item"));
      XLogicalModel lmodel = new XLogicalModel("shop");
      lmodel.setPartition("tables");
      lmodel.addEntity(order);
      lmodel.addEntity(line);
      XDataModel model = new XDataModel("orders");
      model.addPartition(part);
      model.addLogicalModel(lmodel);

      XDataSelection sel = new XDataSelection("sel");
      // The source names the data model orders and its logical model shop.
      sel.setSource("orders.shop");
      sel.addAttribute(new AttributeRef("Order", "id"));
      sel.addAttribute(new AttributeRef("Line", "item"));

      // Both conditions are joined by OR at the same level. NJ and NY match orders 1, 2 and 3,
      // each with one line, which gives three rows only if the join to lines applies to both
      // branches; a branch without the join would pair its orders with every line.
      for(String state : new String[] {"NJ", "NY"}) {
         Condition cond = new Condition("string");
         cond.setOperation(XCondition.EQUAL_TO);
         cond.addValue(state);
         sel.addCondition(new AttributeRef("Order", "state"), cond, JunctionOperator.OR);
      }

      XRepository rep = XFactory.getRepository();
      VariableTable vars = new VariableTable();
      // The handler comes from the registry's orders data source, so the query runs on the Derby
      // database that setUp made.
      JDBCHandler handler = (JDBCHandler)
         rep.getHandler(rep.bind("admin"), rep.getDataSource("orders"), vars);
      XTableNode table = (XTableNode) handler.execute(
         new JDBCModelHandler(handler).prepareQuery(sel, model, vars, null), vars);
      int rows = 0;

      while(table.next()) {
         rows++;
      }

      assertEquals(3, rows, "one row of each order of NJ or NY and its line");
   }

   @Test
   void variablesOfTheSqlAreFound() throws Exception {
      // The SQL of by_state holds the one variable $(state), so the enumeration yields only state.
      JDBCQuery query = (JDBCQuery) XFactory.getRepository().getQuery("by_state");
      java.util.Enumeration names = query.getVariableNames();

      assertEquals("state", names.nextElement());
      assertFalse(names.hasMoreElements());
   }
}
