/*
 * Drives a WorksheetEngine through events on a temporary worksheet, then checks the worksheet's
 * state and the commands the engine sends back. Each test starts with a new engine and one table,
 * Sales, built by table(): two columns by four rows at the origin. Any second table is added to
 * the worksheet before the event is processed, so the engine sees both tables. process() puts the
 * worksheet id on the event and runs it for the same principal. It fails the test if the first
 * reply is missing or is a MessageCommand.
 */
package fendato.report.composition.event;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetEvent;
import fendato.report.composition.WorksheetEngine;
import fendato.report.composition.command.InitTableDataCommand;
import fendato.report.composition.command.MessageCommand;
import fendato.report.composition.command.MoveWSObjectCommand;
import fendato.report.composition.command.PreviewTableCommand;
import fendato.report.composition.command.RefreshWSObjectCommand;
import fendato.uql.XPrincipal;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.EmbeddedTableAssembly;
import fendato.uql.asset.SortRef;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.ColumnInfo;
import fendato.uql.util.XEmbeddedTable;

import java.awt.Dimension;
import java.awt.Point;
import java.security.Principal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Worksheet events processed by the engine change the user's worksheet and
 * answer with the commands that bring the client up to date.
 */
class WorksheetEventsTest {
   @BeforeEach
   void open() throws Exception {
      // Each test builds a new engine, so a worksheet opened by one test is not seen by another.
      engine = new WorksheetEngine(null);
      // process() needs this id to address the worksheet, and the tests change the Worksheet
      // returned here in place.
      id = engine.openTemporaryWorksheet(user, null);
      ws = engine.getWorksheet(id, user).getWorksheet();
      // At (0,0) with size 2x4, Sales covers columns 0-1 and rows 0-3, which the move and layout
      // tests rely on.
      sales = table("Sales", new Point(0, 0));
      ws.addAssembly(sales);
   }

   @Test
   void sortColumnSortsTheTableAndReloadsIt() throws Exception {
      // Index 1 is Qty, because table() lists Region and then Qty.
      ColumnRef qty = (ColumnRef) sales.getColumnSelection().getAttribute(1);
      AssetCommand cmd = process(new SortColumnEvent("Sales", new ColumnInfo(qty, 1)));

      // The event changes the table's own sort info, not only the reply; the reply reloads the
      // data first and then refreshes the object.
      SortRef sort = sales.getSortInfo().getSort(0);
      assertEquals("Qty", sort.getAttribute());
      assertEquals(2, sort.getOrder());
      assertInstanceOf(InitTableDataCommand.class, cmd.getCommand(0));
      assertEquals("Sales", cmd.getCommand(0).get("name"));
      assertInstanceOf(RefreshWSObjectCommand.class, cmd.getCommand(1));
   }

   @Test
   void movedTablePushesTheTableItLandsOnDown() throws Exception {
      ws.addAssembly(table("Costs", new Point(0, 6)));
      // The point is applied as an offset: Costs goes from row 6 to 6-5=1. It then covers rows
      // 1-4, which overlaps Sales on rows 0-3, so Sales is pushed to row 5, just under Costs' last
      // row, 1+4-1=4.
      AssetCommand cmd = process(new MoveAssemblyEvent("Costs", new Point(0, -5)));

      // Costs keeps the place it was moved to, Sales (rows 0-3) moves below it
      assertEquals(new Point(0, 1), ws.getAssembly("Costs").getPosition());
      assertEquals(new Point(0, 5), ws.getAssembly("Sales").getPosition());
      assertEquals(2, cmd.getCommandCount());
      assertInstanceOf(MoveWSObjectCommand.class, cmd.getCommand(1));
      assertEquals("Sales", cmd.getCommand(1).get("name"));
   }

   @Test
   void layoutMovesOverlappingTablesApart() throws Exception {
      ws.addAssembly(table("Costs", new Point(1, 2)));
      // Costs at (1,2) overlaps Sales in column 1 and rows 2-3, so layout moves Costs to row 0+4=4
      // and keeps its column; Sales stays where it is.
      process(new LayoutEvent());

      // Sales covers rows 0-3, so Costs goes below it
      assertEquals(new Point(1, 4), ws.getAssembly("Costs").getPosition());
      assertEquals(new Point(0, 0), ws.getAssembly("Sales").getPosition());
   }

   @Test
   void loadTableDataSendsTheRowsTheTableShows() throws Exception {
      sales.setLiveData(true);
      AssetCommand cmd = process(new LoadTableDataEvent("Sales"));

      // a table 4 rows high shows 2 of its 3 rows below its title and header
      PreviewTableCommand data = (PreviewTableCommand) cmd.getCommand(0);
      // The count comes back as a string, so it is compared with "2", not with a number.
      assertEquals("2", data.get("num"));
   }

   /**
    * Every event passes through here, so each test also checks that the engine answered with a
    * command and not an error message.
    */
   private AssetCommand process(AssetEvent event) {
      event.setID(id);
      AssetCommand cmd = engine.process(event, user);
      assertNotNull(cmd.getCommand(0));
      // The failure message is the command's own text, so a failed check shows what the engine
      // said.
      assertFalse(cmd.getCommand(0) instanceof MessageCommand, cmd.getCommand(0).toString());
      return cmd;
   }

   /**
    * The first data row holds the headers, followed by three data rows; initColumnSelection builds
    * the columns from this data before position and size are set.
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
    * One principal both opens and processes the worksheet, because the engine looks a worksheet up
    * by its id and this user.
    */
   private final Principal user = new XPrincipal("alice");
   private WorksheetEngine engine;
   private String id;
   private Worksheet ws;
   private EmbeddedTableAssembly sales;
}
