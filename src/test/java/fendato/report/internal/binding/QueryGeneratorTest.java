/*
 * Runs a binding on a logical model end to end against an in-memory Derby database. Two tables are
 * created and filled, and registry files point the report environment at that database. A data
 * model with one partition joins the tables. QueryGenerator turns the binding's column selection
 * into a query that the data service runs. The database, files and properties are all set up
 * before the registries are cleared and the query is generated and run.
 */
package fendato.report.internal.binding;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.report.StyleSheet;
import fendato.uql.ColumnSelection;
import fendato.uql.VariableTable;
import fendato.uql.XFactory;
import fendato.uql.XQuery;
import fendato.uql.XTableNode;
import fendato.uql.erm.XAttribute;
import fendato.uql.erm.XDataModel;
import fendato.uql.erm.XEntity;
import fendato.uql.erm.XLogicalModel;
import fendato.uql.erm.XPartition;
import fendato.uql.erm.XRelationship;
import fendato.uql.service.DataSourceRegistry;
import fendato.uql.service.QueryRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A binding on a logical model runs as a query of the model's data source:
 * the selected attributes come from their tables, joined by the partition's
 * relationship, as the burst manager runs it.
 */
class QueryGeneratorTest {
   /**
    * JUnit creates this directory for the test and deletes it afterwards; it holds the Derby log
    * and both registry files.
    */
   @TempDir
   Path dir;

   @Test
   void modelBindingRunsJoinedOnItsDataSource() throws Exception {
      // Sends Derby's error log into the temporary directory.
      System.setProperty("derby.stream.error.file", dir.resolve("derby.log").toString());
      // The memory: URL keeps the database in memory under the name qgen, and create=true creates
      // it on the first connection.
      String url = "jdbc:derby:memory:qgen;create=true";

      try(Connection conn = DriverManager.getConnection(url);
          Statement stmt = conn.createStatement())
      {
         stmt.execute("create table cust(id int, name varchar(10))");
         stmt.execute("create table sales(cid int, total int)");
         stmt.execute("insert into cust values (1, 'ann'), (2, 'bob')");
         // Only customer 2 has a sales row, so a join on cid = id matches bob alone and leaves ann
         // out.
         stmt.execute("insert into sales values (2, 7)");
      }

      Files.writeString(dir.resolve("datasource.xml"),
         "<registry><datasource name=\"shop\"><ds_jdbc url=\"" + url +
         "\" driver=\"org.apache.derby.iapi.jdbc.AutoloadedDriver\"" +
         " requireLogin=\"false\"/></datasource></registry>");
      // The query registry file holds no entries.
      Files.writeString(dir.resolve("query.xml"), "<registry></registry>");
      ReportEnv.setProperty("datasource.registry.file", dir.resolve("datasource.xml").toString());
      ReportEnv.setProperty("query.registry.file", dir.resolve("query.xml").toString());
      // Clears the two registries and the factory once both file properties point at the new
      // files.
      DataSourceRegistry.clear();
      QueryRegistry.clear();
      XFactory.clear();

      XDataModel model = new XDataModel("shop");
      XPartition part = new XPartition("p");
      // The relationship links SALES.CID to CUST.ID; the partition named "p" is the one the
      // logical model selects below.
      part.addRelationship(new XRelationship("SALES", "CID", "CUST", "ID", false));
      model.addPartition(part);
      XLogicalModel lmodel = new XLogicalModel("Customers");
      lmodel.setPartition("p");
      XEntity cust = new XEntity("Customer");
      cust.addAttribute(new XAttribute("Name", "CUST", "NAME"));
      // The entity's two attributes come from different tables, so Name and Total in one row need
      // the join.
      cust.addAttribute(new XAttribute("Total", "SALES", "TOTAL"));
      lmodel.addEntity(cust);
      model.addLogicalModel(lmodel);

      ColumnSelection cols = new ColumnSelection();
      cols.addAttribute(new Field("Customer", "Name"));
      cols.addAttribute(new Field("Customer", "Total"));
      BindingAttr battr = new BindingAttr();
      battr.setSourceAttr(new SourceAttr(SourceAttr.MODEL, "shop", "Customers"));
      battr.getColumnSelectionAttr().setQueryColumnSelection(cols);

      VariableTable vars = new VariableTable();
      XQuery query = QueryGenerator.getXQuery(battr, model, new StyleSheet(), vars, null);
      // bind gives the session object that execute takes together with the query and the
      // variables.
      Object session = XFactory.getDataService().bind("admin");
      XTableNode table = (XTableNode) XFactory.getDataService().execute(session, query, vars,
                                                                        null);

      // Result columns are named entity.attribute, as "Customer.Name".
      assertEquals("Customer.Name", table.getName(0));
      assertTrue(table.next());
      assertEquals("bob", table.getObject(0));
      assertEquals(7, ((Number) table.getObject(1)).intValue());
      // No second row: ann, with no sales row, is not in the result.
      assertFalse(table.next());
   }
}
