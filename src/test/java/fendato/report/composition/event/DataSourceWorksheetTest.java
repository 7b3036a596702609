/*
 * Runs a whole worksheet session on a Derby in-memory database that is named in a data source
 * registry file under the temporary home. The test thread hands the work to a thread in a group
 * keyed to the home path and rethrows whatever that thread stored. The session refreshes the query
 * tree to find the data source, and drags two tables' columns onto a temporary sheet as client
 * XML. It then previews one table, joins the two on their customer column and reads the joined
 * rows. The process helper fails the test on any non-empty message in a reply.
 */
package fendato.report.composition.event;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.report.TableLens;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetContainer;
import fendato.report.composition.AssetEvent;
import fendato.report.composition.AssetTreeModel;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEngine;
import fendato.report.composition.command.MessageCommand;
import fendato.report.composition.command.PreviewTableCommand;
import fendato.report.composition.command.RefreshTreeCommand;
import fendato.report.internal.RuntimeAssetEngine;
import fendato.uql.XFactory;
import fendato.uql.XPrincipal;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.JoinTableAssembly;
import fendato.uql.asset.TableAssembly;
import fendato.uql.service.DataSourceRegistry;
import fendato.uql.service.QueryRegistry;
import fendato.util.KeyRing;
import fendato.util.Tool;

import java.awt.Point;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A worksheet built on a Derby database of the data source registry: the
 * query tree offers the data source's physical tables, their columns are
 * dragged in (the event written and read as the client sends it), the new
 * table previews its rows and two tables are joined.
 */
class DataSourceWorksheetTest {
   @Test
   void physicalTablesAreDraggedPreviewedAndJoined(@TempDir File home) throws Exception {
      // A one-slot array lets the lambda hand back a failure it cannot throw across the thread
      // boundary.
      Throwable[] error = new Throwable[1];
      ThreadGroup group = new ThreadGroup("asset");
      // The group's key is set before the thread starts.
      KeyRing.setKey(group, home.getAbsolutePath());
      Tool.invokeThread(group, () -> {
         try {
            // The home property is set inside the worker thread.
            ReportEnv.setProperty("sree.home", home.getAbsolutePath());
            run(home);
         }
         catch(Throwable ex) {
            error[0] = ex;
         }
      });

      // Rethrowing as AssertionError makes JUnit report the worker's failure as this test's.
      if(error[0] != null) {
         throw new AssertionError(error[0]);
      }
   }

   private void run(File home) throws Exception {
      // Keeps Derby's log in the temporary home.
      System.setProperty("derby.stream.error.file", new File(home, "derby.log").getPath());
      // create=true makes the in-memory database on the first connection.
      String url = "jdbc:derby:memory:dsworksheet;create=true";

      // Closing the connection does not drop an in-memory Derby database, so the tables stay for
      // the data source to read.
      try(Connection conn = DriverManager.getConnection(url);
          Statement stmt = conn.createStatement())
      {
         stmt.execute("create table orders(id int, cust int, amount double)");
         // Customer 10 has two orders and customer 20 has one, so each of the three orders matches
         // exactly one customer in the join.
         stmt.execute("insert into orders values (1, 10, 5.5), (2, 20, 7), (3, 10, 2)");
         stmt.execute("create table customers(cust int, name varchar(20))");
         stmt.execute("insert into customers values (10, 'Ann'), (20, 'Bob')");
      }

      // Names the data source shop with the same Derby URL, so the registry reaches the tables
      // created above.
      Files.writeString(new File(home, "datasource.xml").toPath(),
         "<registry><datasource name=\"shop\">" +
         "<ds_jdbc url=\"" + url + "\" driver=\"org.apache.derby.iapi.jdbc.AutoloadedDriver\"" +
         " requireLogin=\"false\"/></datasource></registry>");
      Files.writeString(new File(home, "query.xml").toPath(), "<registry></registry>");
      ReportEnv.setProperty("datasource.registry.file", home + "/datasource.xml");
      ReportEnv.setProperty("query.registry.file", home + "/query.xml");
      ReportEnv.setProperty("repository.audit.enabled", "false");
      // Clearing these caches makes the registries read the files just written.
      DataSourceRegistry.clear();
      QueryRegistry.clear();
      XFactory.clear();

      WorksheetEngine engine = new WorksheetEngine(new RuntimeAssetEngine(null, null));
      AssetCommand cmd = process(engine, null, new RefreshQueryTreeEvent());
      // The first node under the tree's root is the shop data source.
      AssetTreeModel.Node shop = ((RefreshTreeCommand) cmd.getCommand(0)).getModel()
         .getRoot().getNodes()[0];
      assertEquals("shop", shop.getEntry().getName());

      String id = engine.openTemporaryWorksheet(ann, null);
      drag(engine, id, columns(shop, "ORDERS"), 0);
      // The second table is dropped at a different x from the first.
      drag(engine, id, columns(shop, "CUSTOMERS"), 8);
      RuntimeWorksheet rws = engine.getWorksheet(id, ann);
      // The dragged table is named after the physical table with 1 appended.
      TableAssembly orders = (TableAssembly) rws.getWorksheet().getAssembly("ORDERS1");
      // One column each for id, cust and amount.
      assertEquals(3, orders.getColumnSelection(true).getAttributeCount());

      // the preview shows the rows below the table's title and header
      cmd = process(engine, id, new PreviewPageEvent("ORDERS1", 0));
      // The preview reports the three order rows, not the title or header.
      assertEquals("3", ((PreviewTableCommand) cmd.getCommand(0)).get("num"));

      // Attribute 1 of orders and attribute 0 of customers are both cust, the join key.
      ColumnRef lcol = (ColumnRef) orders.getColumnSelection(true).getAttribute(1);
      TableAssembly customers = (TableAssembly) rws.getWorksheet().getAssembly("CUSTOMERS1");
      ColumnRef rcol = (ColumnRef) customers.getColumnSelection(true).getAttribute(0);
      process(engine, id, new JoinTableEvent("ORDERS1", "CUSTOMERS1", lcol, rcol));

      JoinTableAssembly join = (JoinTableAssembly) rws.getWorksheet().getAssembly("Query1");
      // Three order columns plus two customer columns.
      assertEquals(5, join.getColumnSelection(true).getAttributeCount());
      rws.getAssetQuerySandbox().setTimeLimited("Query1", true);
      TableLens lens = rws.getAssetQuerySandbox().getTableLens("Query1", 0);
      // Fetches every row before counting: a header plus one joined row per order gives 4.
      lens.moreRows(Integer.MAX_VALUE);
      assertEquals(4, lens.getRowCount());
   }

   /**
    * Drag the columns of a table of the tree, the event going through its
    * XML as the client sends it.
    */
   private void drag(WorksheetEngine engine, String id, AssetEntry[] cols, int x)
      throws Exception
   {
      StringWriter buf = new StringWriter();
      PrintWriter writer = new PrintWriter(buf);
      new DragAssetEvent(cols, new Point(x, 0)).writeXML(writer);
      // The writer has no automatic flush, so it is flushed before the buffer is read.
      writer.flush();
      AssetEvent event = (AssetEvent) AssetContainer.createAssetContainer(
         Tool.parseXML(new StringReader(buf.toString())).getDocumentElement());
      process(engine, id, event);
   }

   /**
    * Collects the column entries under the child named table; an unknown name yields an empty
    * array.
    */
   private static AssetEntry[] columns(AssetTreeModel.Node source, String table) {
      Vector cols = new Vector();

      for(AssetTreeModel.Node node : source.getNodes()) {
         if(node.getEntry().getName().equals(table)) {
            for(AssetTreeModel.Node col : node.getNodes()) {
               cols.add(col.getEntry());
            }
         }
      }

      return (AssetEntry[]) cols.toArray(new AssetEntry[0]);
   }

   /**
    * Every event gets the sheet id and runs as ann; a message that is null or empty does not fail
    * the test.
    */
   private AssetCommand process(WorksheetEngine engine, String id, AssetEvent event) {
      event.setID(id);
      AssetCommand cmd = engine.process(event, ann);

      for(int i = 0; i < cmd.getCommandCount(); i++) {
         assertFalse(cmd.getCommand(i) instanceof MessageCommand &&
            ((MessageCommand) cmd.getCommand(i)).getMessage() != null &&
            ((MessageCommand) cmd.getCommand(i)).getMessage().length() > 0,
            () -> cmd.toString());
      }

      return cmd;
   }

   private final XPrincipal ann = new XPrincipal("ann");
}
