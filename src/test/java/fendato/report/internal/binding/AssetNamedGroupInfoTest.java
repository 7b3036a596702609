/*
 * Stores a worksheet with three named group assemblies in the global scope and binds a report
 * table to it by the entry identifier. It then asks, for a string field named region, which named
 * groups apply, reads them through a fresh engine, and round trips one result through an ItemList
 * as XML. The thread setup matches the asset engine test: a worker thread in its own group with
 * key and home set to a temp directory, and failures carried back in an array.
 */
package fendato.report.internal.binding;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.report.StyleSheet;
import fendato.report.internal.TableElementDef;
import fendato.report.lens.DefaultTableLens;
import fendato.report.internal.RuntimeAssetEngine;
import fendato.uql.ConditionList;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.DefaultNamedGroupAssembly;
import fendato.uql.asset.NamedGroupInfo;
import fendato.uql.asset.Worksheet;
import fendato.uql.erm.AttributeRef;
import fendato.util.ItemList;
import fendato.util.KeyRing;
import fendato.util.Tool;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The named groups a worksheet defines are offered for a group field of a
 * report bound to the worksheet: those attached to the field's column and
 * those attached to its data type, read back from the stored worksheet.
 */
class AssetNamedGroupInfoTest {
   @Test
   void worksheetNamedGroupsOfAField(@TempDir File home) throws Exception {
      // A lambda can capture only effectively final locals, so the worker thread's failure travels
      // back in this one-slot array.
      Throwable[] error = new Throwable[1];
      ThreadGroup group = new ThreadGroup("ngroup");
      KeyRing.setKey(group, home.getAbsolutePath());
      Tool.invokeThread(group, () -> {
         try {
            // The home is set in the worker thread before any engine is created, so the global
            // sheet is stored under the temp directory.
            ReportEnv.setProperty("sree.home", home.getAbsolutePath());
            run();
         }
         catch(Throwable ex) {
            error[0] = ex;
         }
      });

      if(error[0] != null) {
         // Rethrowing makes a failure in the worker thread fail the test.
         throw new AssertionError(error[0]);
      }
   }

   private void run() throws Exception {
      Worksheet ws = new Worksheet();
      NamedGroupInfo groups = new NamedGroupInfo();
      // Only byRegion gets a group, East, with an empty condition list; the other assemblies carry
      // empty infos.
      groups.setGroupCondition("East", new ConditionList());
      ws.addAssembly(ngroup(ws, "byRegion", 3, groups));
      ws.addAssembly(ngroup(ws, "byText", 4, new NamedGroupInfo()));
      ws.addAssembly(ngroup(ws, "byNumber", 4, new NamedGroupInfo()));
      ((DefaultNamedGroupAssembly) ws.getAssembly("byNumber")).setAttachedDataType("double");

      AssetEntry entry = new AssetEntry(AssetRepository.GLOBAL_SCOPE, 2, "sales", null);
      AssetRepository engine = new RuntimeAssetEngine(null, null);
      // The sheet is saved in global scope with a null principal, matching the null user of the
      // entry.
      engine.setSheet(entry, ws, null, false);

      StyleSheet report = new StyleSheet();
      TableElementDef table = (TableElementDef) report.getElement(
         report.addTable(new DefaultTableLens(1, 1)));
      BindingAttr battr = new BindingAttr();
      // The table's source refers to the stored worksheet by its identifier string, so the lookup
      // below must go through the storage.
      battr.setSourceAttr(new SourceAttr(7, null, entry.toIdentifier()));
      table.setBindingAttr(battr);

      Field region = new Field(null, "region");
      region.setDataType("string");
      // A fresh engine is passed, so the named groups come from the stored worksheet, not from the
      // ws object above.
      AssetNamedGroupInfo[] infos = SummaryAttr.getAssetNamedGroupInfos(
         region, new RuntimeAssetEngine(null, null), report);

      // Of the three assemblies only byNumber, the one attached to double, is left out, and the
      // other two keep their order of adding.
      assertEquals(2, infos.length);
      assertEquals("byRegion", infos[0].getName());
      assertArrayEquals(new String[] {"East"}, infos[0].getGroupNames());
      assertEquals("byText", infos[1].getName());
      // Each info keeps the entry of the worksheet it came from.
      assertEquals(entry, infos[1].getEntry());

      // the list the analytic engine sends to the ad hoc client reads back the same groups
      ItemList list = new ItemList("infos");
      list.addItem(infos[0]);
      StringWriter buf = new StringWriter();
      list.writeXML(new PrintWriter(buf, true));
      ItemList read = new ItemList();
      // The written XML is parsed into a new, empty list, so the assertions see only what the XML
      // carried.
      read.parseXML(Tool.parseXML(new StringReader(buf.toString())).getDocumentElement());
      AssetNamedGroupInfo info = (AssetNamedGroupInfo) read.getItem(0);
      assertEquals("byRegion", info.getName());
      assertEquals(entry, info.getEntry());
      assertArrayEquals(new String[] {"East"}, info.getGroupNames());
   }

   private static DefaultNamedGroupAssembly ngroup(Worksheet ws, String name, int type,
                                                   NamedGroupInfo groups)
   {
      // Every assembly is attached to the region column with a string data type; only the attached
      // type and the groups vary between calls.
      DefaultNamedGroupAssembly ngroup = new DefaultNamedGroupAssembly(ws, name);
      ngroup.setAttachedType(type);
      ngroup.setAttachedAttribute(new AttributeRef(null, "region"));
      ngroup.setAttachedDataType("string");
      ngroup.setNamedGroupInfo(groups);
      return ngroup;
   }
}
