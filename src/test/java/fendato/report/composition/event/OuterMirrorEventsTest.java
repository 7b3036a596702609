/*
 * Tests worksheet events against a RuntimeAssetEngine run in a thread group keyed to the temporary
 * home. inServer runs a Task there and rethrows its failure. Dragging a stored worksheet onto an
 * open one creates an outer mirror and a copy of the stored sheet's primary table, and an update
 * event replaces that copy after the stored sheet changes. A second test renames a folder and
 * checks that its worksheet moves under the new path. The sheet helper builds stored sheets of a
 * given row count, and process fails on any non-empty message.
 */
package fendato.report.composition.event;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetEvent;
import fendato.report.composition.WorksheetEngine;
import fendato.report.composition.command.MessageCommand;
import fendato.report.internal.RuntimeAssetEngine;
import fendato.uql.XPrincipal;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.EmbeddedTableAssembly;
import fendato.uql.asset.MirrorTableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.util.XEmbeddedTable;
import fendato.util.KeyRing;
import fendato.util.Tool;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Worksheet events against the server's asset engine: a worksheet dragged
 * onto another becomes an outer mirror of its primary table, which takes the
 * table anew when it is updated; a renamed folder moves its worksheets.
 */
class OuterMirrorEventsTest {
   @Test
   void draggedWorksheetIsMirroredAndUpdated(@TempDir File home) throws Exception {
      inServer(home, this::run);
   }

   @Test
   void renamedFolderMovesItsWorksheets(@TempDir File home) throws Exception {
      inServer(home, () -> {
         ReportEnv.setProperty("repository.audit.enabled", "false");
         AssetRepository rep = new RuntimeAssetEngine(null, null);
         // The worksheet's path lies under the folder's path, so renaming the folder has to move
         // it.
         AssetEntry folder = new AssetEntry(AssetRepository.USER_SCOPE, 1, "sales", "ann");
         AssetEntry entry = new AssetEntry(AssetRepository.USER_SCOPE, 2, "sales/orders", "ann");
         rep.addFolder(folder, ann);
         rep.setSheet(entry, sheet(2), ann, false);
         WorksheetEngine engine = new WorksheetEngine(rep);
         // No sheet is open, so the event runs without an id.
         process(engine, null, new RenameAssetEvent(folder, "archive", null));

         assertFalse(rep.containsEntry(entry));
         // The entry is found only under the new folder name.
         assertTrue(rep.containsEntry(
            new AssetEntry(AssetRepository.USER_SCOPE, 2, "archive/orders", "ann")));
      });
   }

   /**
    * Same thread-group pattern as the data source test: failures are stored in a one-slot array
    * and rethrown as AssertionError.
    */
   private void inServer(File home, Task task) throws Exception {
      Throwable[] error = new Throwable[1];
      ThreadGroup group = new ThreadGroup("asset");
      KeyRing.setKey(group, home.getAbsolutePath());
      Tool.invokeThread(group, () -> {
         try {
            ReportEnv.setProperty("sree.home", home.getAbsolutePath());
            task.run();
         }
         catch(Throwable ex) {
            error[0] = ex;
         }
      });

      if(error[0] != null) {
         throw new AssertionError(error[0]);
      }
   }

   private void run() throws Exception {
      AssetRepository rep = new RuntimeAssetEngine(null, null);
      AssetEntry entry = new AssetEntry(AssetRepository.USER_SCOPE, 2, "orders", "ann");
      rep.setSheet(entry, sheet(2), ann, false);
      WorksheetEngine engine = new WorksheetEngine(rep);
      String id = engine.openTemporaryWorksheet(ann, null);
      Worksheet ws = engine.getWorksheet(id, ann).getWorksheet();

      // The stored sheet is dropped at (0, 0).
      process(engine, id, new DragAssetEvent(new AssetEntry[] {entry}, new Point(0, 0)));
      // The mirror takes the name Orders2 and points at Orders1, the copy of the primary table,
      // which now sits at (0, 1).
      MirrorTableAssembly mirror = (MirrorTableAssembly) ws.getAssembly("Orders2");
      assertTrue(mirror.isOuterMirror());
      assertEquals(entry, mirror.getEntry());
      assertEquals("Orders1", mirror.getAssemblyName());
      assertEquals(new Point(0, 1), ws.getAssembly("Orders1").getPosition());

      // Replaces the stored sheet with a five-row version, so only the update event can bring the
      // new rows in.
      rep.setSheet(entry, sheet(5), ann, false);
      process(engine, id, new UpdateMirrorEvent("Orders2"));
      EmbeddedTableAssembly copy = (EmbeddedTableAssembly) ws.getAssembly("Orders1");
      // Five data rows plus the header row give 6, and the copy keeps its position.
      assertEquals(6, copy.getEmbeddedData().getRowCount());
      assertEquals(new Point(0, 1), copy.getPosition());

      // the mirror is saved with what it shows
      AssetEntry saved = new AssetEntry(AssetRepository.USER_SCOPE, 2, "mirrors", "ann");
      rep.setSheet(saved, ws, ann, false);
      // A separate engine instance reads the saved sheet back.
      Worksheet read = (Worksheet) new RuntimeAssetEngine(null, null).getSheet(
         saved, ann, true, false);
      MirrorTableAssembly mirror2 = (MirrorTableAssembly) read.getAssembly("Orders2");
      // A different object with the same entry, flag and assembly name shows these were written
      // and read, not shared.
      assertNotSame(mirror, mirror2);
      assertEquals(entry, mirror2.getEntry());
      assertTrue(mirror2.isOuterMirror());
      assertEquals("Orders1", mirror2.getAssemblyName());
   }

   private void process(WorksheetEngine engine, String id, AssetEvent event) {
      event.setID(id);
      AssetCommand cmd = engine.process(event, ann);

      for(int i = 0; i < cmd.getCommandCount(); i++) {
         if(cmd.getCommand(i) instanceof MessageCommand) {
            String msg = ((MessageCommand) cmd.getCommand(i)).getMessage();
            assertTrue(msg == null || msg.length() == 0, msg);
         }
      }
   }

   /**
    * Builds a sheet whose only table, Orders, is also its primary assembly, with one header row
    * plus rows data rows "R1", 1 up to "R<rows>", rows.
    */
   private Worksheet sheet(int rows) {
      Worksheet ws = new Worksheet();
      EmbeddedTableAssembly table = new EmbeddedTableAssembly(ws, "Orders");
      Object[][] data = new Object[rows + 1][];
      data[0] = new Object[] {"Region", "Qty"};

      for(int i = 1; i <= rows; i++) {
         data[i] = new Object[] {"R" + i, i};
      }

      table.setEmbeddedData(new XEmbeddedTable(new String[] {"string", "integer"}, data));
      AssetEventUtil.initColumnSelection(null, table);
      table.setSize(new Dimension(2, 4));
      ws.addAssembly(table);
      ws.setPrimaryAssembly("Orders");
      return ws;
   }

   /**
    * Unlike Runnable, its run may throw checked exceptions, which inServer catches and rethrows.
    */
   private interface Task {
      void run() throws Exception;
   }

   private final XPrincipal ann = new XPrincipal("ann");
}
