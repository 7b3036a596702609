/*
 * Saves a worksheet holding one embedded table through a RuntimeAssetEngine, then uses other
 * engine instances to read it back, rename it, remove it and list it. It also checks that another
 * user is refused and that a sandbox serves the columns of the sheet's primary table. Everything
 * runs in a worker thread of its own thread group, with the key and home set to a temp directory.
 * Failures in that thread are carried back to the test thread through a shared array.
 */
package fendato.report.internal;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.report.TableLens;
import fendato.report.composition.execution.AssetQuerySandbox;
import fendato.uql.XPrincipal;
import fendato.uql.asset.AssetChangeEvent;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.ConfirmException;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.EmbeddedTableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.erm.AttributeRef;
import fendato.util.KeyRing;
import fendato.util.Tool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A worksheet saved into the server's asset engine is read back, and a report reads the meta
 * data of its primary table through the sandbox, as DesignSession does for a source of type 7.
 */
class RuntimeAssetEngineTest {
   @Test
   void saveReadAndMetaData(@TempDir File home) throws Exception {
      // A lambda can capture only effectively final locals, so the worker thread reports its
      // failure through this one-slot array.
      Throwable[] error = new Throwable[1];
      ThreadGroup group = new ThreadGroup("asset");
      // The key is set on the same group that invokeThread runs the task in, so the task sees it.
      KeyRing.setKey(group, home.getAbsolutePath());
      Tool.invokeThread(group, () -> {
         try {
            // The home is set inside the worker thread, before any engine is made, so the sheets
            // are stored under the temp directory.
            ReportEnv.setProperty("sree.home", home.getAbsolutePath());
            run();
         }
         catch(Throwable ex) {
            error[0] = ex;
         }
      });

      if(error[0] != null) {
         // Rethrowing here lets a failure in the worker thread, assertion errors included, fail
         // the test.
         throw new AssertionError(error[0]);
      }
   }

   private void run() throws Exception {
      Worksheet ws = new Worksheet();
      EmbeddedTableAssembly table = new EmbeddedTableAssembly(ws, "Orders");
      // Only amount gets a data type; the last check expects a Number in its column.
      AttributeRef amount = new AttributeRef(null, "amount");
      amount.setDataType("double");
      table.getColumnSelection(false).addAttribute(new AttributeRef(null, "region"));
      table.getColumnSelection(false).addAttribute(amount);
      ws.addAssembly(table);
      ws.setPrimaryAssembly("Orders");

      AssetEntry entry = new AssetEntry(AssetRepository.USER_SCOPE, 2, "orders", "ann");
      XPrincipal ann = new XPrincipal("ann");
      // The sheet is saved through one engine and read through another, so the later checks only
      // pass if the stored sheet is shared between instances.
      new RuntimeAssetEngine(null, null).setSheet(entry, ws, ann, false);

      // a new engine reads the sheet from the storage, through a report's wrapper
      AssetRepository engine = new RuntimeAssetEngine(new RuntimeAssetEngine(null, null), null);
      // The entry is rebuilt from its identifier string, so the read also checks that the
      // identifier round trip finds the same sheet.
      Worksheet ws2 = (Worksheet) engine.getSheet(
         AssetEntry.createAssetEntry(entry.toIdentifier()), ann, true, false);
      assertEquals("Orders", ws2.getPrimaryAssemblyName());
      assertTrue(engine.containsEntry(entry));
      assertFalse(engine.containsEntry(new AssetEntry(AssetRepository.USER_SCOPE, 2, "x", "ann")));
      assertThrows(SecurityException.class,
         () -> engine.getSheet(entry, new XPrincipal("bob"), true, false));

      // renaming moves the sheet and tells the listeners the old name; a taken name is confirmed
      RuntimeAssetEngine owner = new RuntimeAssetEngine(null, null);
      List events = new ArrayList();
      owner.addAssetChangeListener(events::add);
      AssetEntry entry2 = new AssetEntry(AssetRepository.USER_SCOPE, 2, "orders2", "ann");
      // A rename should fire an event with the old name first; events.get(0) depends on this being
      // the first call after the listener is added.
      owner.changeSheet(entry, entry2, ann, false);
      assertFalse(owner.containsEntry(entry));
      assertEquals(entry.toIdentifier(), ((AssetChangeEvent) events.get(0)).getOldName());
      assertEquals(2, ((AssetChangeEvent) events.get(0)).getChangeType());
      // Saving under the old name again leaves entry2 taken, which makes the next rename throw
      // ConfirmException.
      owner.setSheet(entry, ws2, ann, false);
      assertThrows(ConfirmException.class, () -> owner.changeSheet(entry, entry2, ann, false));
      // The removal is the second event, read back as events.get(1).
      owner.removeSheet(entry, ann, false);
      assertEquals(3, ((AssetChangeEvent) events.get(1)).getChangeType());
      assertFalse(engine.containsEntry(entry));
      ws2 = (Worksheet) engine.getSheet(entry2, ann, true, false);
      AssetEntry root = entry2.getParent();
      assertTrue(root.isRoot());
      // After the rename and removal, entry2 is the only entry under its root parent.
      assertArrayEquals(new AssetEntry[] {entry2}, engine.getEntries(root, ann, "r", 2));

      AssetQuerySandbox box = new AssetQuerySandbox(ws2);
      box.refreshColumnSelection("Orders", true);
      // The column selection is refreshed before the lens is asked for, so the lens carries both
      // columns.
      TableLens lens = box.getTableLens("Orders", 9);
      assertEquals(2, lens.getColCount());

      // a removed user's assets go with the user
      owner.removeUser("ann");
      assertFalse(engine.containsEntry(entry2));
      // The lens was made before the user was removed and still returns the header and a numeric
      // amount.
      assertEquals("region", lens.getObject(0, 0));
      assertTrue(lens.getObject(1, 1) instanceof Number);
   }
}
