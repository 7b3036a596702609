/*
 * Tests four editing events through a temporary viewsheet: renaming and removing an assembly that
 * sits in a tab, sorting a table column, and changing a combo box's selection. Each test builds
 * its assemblies directly in the viewsheet and sends one or more events with the viewsheet id set.
 * It then checks both the viewsheet objects and the commands in the reply. The helpers at the end
 * build the sort and rename events and read the first data row of Table1.
 */
package fendato.analytic.composition.event;

import static org.junit.jupiter.api.Assertions.*;

import fendato.analytic.composition.ViewsheetEngine;
import fendato.analytic.composition.command.RefreshVSObjectCommand;
import fendato.analytic.composition.command.RemoveVSObjectCommand;
import fendato.analytic.composition.command.RenameVSObjectCommand;
import fendato.report.TableLens;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.command.MessageCommand;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.EmbeddedTableAssembly;
import fendato.uql.asset.SourceInfo;
import fendato.uql.asset.Worksheet;
import fendato.uql.erm.AttributeRef;
import fendato.uql.util.XEmbeddedTable;
import fendato.uql.viewsheet.ComboBoxVSAssembly;
import fendato.uql.viewsheet.TabVSAssembly;
import fendato.uql.viewsheet.TableVSAssembly;
import fendato.uql.viewsheet.TextVSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.internal.ComboBoxVSAssemblyInfo;
import fendato.uql.viewsheet.internal.TextVSAssemblyInfo;

import org.junit.jupiter.api.Test;

/**
 * Assembly editing events processed through the viewsheet engine change the
 * open viewsheet and tell the client.
 */
class VSAssemblyEventTest {
   @Test
   void renameEventRenamesTheAssemblyAndItsTabEntry() throws Exception {
      ViewsheetEngine engine = new ViewsheetEngine(null);
      String id = engine.openTemporaryViewsheet(null, null, null);
      Viewsheet vs = engine.getViewsheet(id, null).getViewsheet();
      vs.addAssembly(new TextVSAssembly(vs, "Text1"));
      vs.addAssembly(new TextVSAssembly(vs, "Text2"));
      TabVSAssembly tab = new TabVSAssembly(vs, "Tab1");
      // The tab lists its members by name and selects Text1, so both the list and the selection
      // are checked after the event.
      tab.setAssemblies(new String[] {"Text1", "Text2"});
      tab.setSelected("Text1");
      vs.addAssembly(tab);

      AssetCommand cmd = engine.process(rename(id, "Text1", "Title"), null);

      assertNull(vs.getAssembly("Text1"));
      assertEquals("Title", vs.getAssembly("Title").getName());
      // Title takes Text1's place in the tab, and the member order is kept.
      assertArrayEquals(new String[] {"Title", "Text2"}, tab.getAssemblies());
      // The tab's selection follows the rename as well.
      assertEquals("Title", tab.getSelected());
      assertTrue(cmd.getCommand(0) instanceof RenameVSObjectCommand);

      // a taken name is refused with a message
      cmd = engine.process(rename(id, "Title", "Text2"), null);
      assertNotNull(vs.getAssembly("Title"));
      assertTrue(cmd.getCommand(0) instanceof MessageCommand);
   }

   @Test
   void removeEventDropsTheAssemblyFromTheViewsheetAndItsTab() throws Exception {
      ViewsheetEngine engine = new ViewsheetEngine(null);
      String id = engine.openTemporaryViewsheet(null, null, null);
      Viewsheet vs = engine.getViewsheet(id, null).getViewsheet();
      vs.addAssembly(new TextVSAssembly(vs, "Text1"));
      vs.addAssembly(new TextVSAssembly(vs, "Text2"));
      TabVSAssembly tab = new TabVSAssembly(vs, "Tab1");
      tab.setAssemblies(new String[] {"Text1", "Text2"});
      tab.setSelected("Text1");
      vs.addAssembly(tab);

      RemoveVSAssemblyEvent event = new RemoveVSAssemblyEvent();
      event.setID(id);
      // One assembly name is passed as the names value.
      event.put("names", "Text1");
      AssetCommand cmd = engine.process(event, null);

      assertNull(vs.getAssembly("Text1"));
      assertArrayEquals(new String[] {"Text2"}, tab.getAssemblies());
      // With Text1 gone, the tab selects its remaining member, Text2.
      assertEquals("Text2", tab.getSelected());
      boolean removed = false;

      // The removal can be any command in the reply, so the loop ORs a match on the removed name
      // over all of them.
      for(int i = 0; i < cmd.getCommandCount(); i++) {
         removed |= cmd.getCommand(i) instanceof RemoveVSObjectCommand &&
            "Text1".equals(cmd.getCommand(i).get("name"));
      }

      assertTrue(removed);
   }

   @Test
   void sortColumnEventCyclesTheOrderOfTheTableData() throws Exception {
      Worksheet ws = new Worksheet();
      EmbeddedTableAssembly sales = new EmbeddedTableAssembly(ws, "Sales");
      sales.setEmbeddedData(new XEmbeddedTable(new String[] {"string", "integer"},
         new Object[][] {{"Region", "Qty"}, {"East", 5}, {"West", 1}, {"North", 3}}));
      ColumnSelection cols = new ColumnSelection("private");
      cols.addAttribute(new ColumnRef(new AttributeRef(null, "Region")));
      cols.addAttribute(new ColumnRef(new AttributeRef(null, "Qty")));
      sales.setColumnSelection(cols);
      ws.addAssembly(sales);

      ViewsheetEngine engine = new ViewsheetEngine(null);
      String id = engine.openTemporaryViewsheet(null, null, null);
      RuntimeViewsheet rvs = engine.getViewsheet(id, null);
      Viewsheet vs = rvs.getViewsheet();
      vs.setBaseWorksheet(ws);
      TableVSAssembly table = new TableVSAssembly(vs, "Table1");
      table.setSourceInfo(new SourceInfo(0, null, "Sales"));
      vs.addAssembly(table);
      rvs.getViewsheetSandbox().getAssetQuerySandbox().refreshColumnSelection("Sales", true);

      assertEquals("East", firstRegion(rvs));
      // Each sort event on Qty moves the table one step: first ascending, which puts West (1)
      // first, then descending, which puts East (5) first, and the third event clears the sort.
      engine.process(sort(id), null);
      assertEquals("West", firstRegion(rvs), "Qty 1 first");
      engine.process(sort(id), null);
      assertEquals("East", firstRegion(rvs), "Qty 5 first");
      engine.process(sort(id), null);
      // After the third sort event the table holds no sort info.
      assertTrue(table.getSortInfo().isEmpty());
   }

   @Test
   void editPropertyEventChangesTheInputAndRefreshesTheTextShowingIt() throws Exception {
      ViewsheetEngine engine = new ViewsheetEngine(null);
      String id = engine.openTemporaryViewsheet(null, null, null);
      Viewsheet vs = engine.getViewsheet(id, null).getViewsheet();
      ComboBoxVSAssembly combo = new ComboBoxVSAssembly(vs, "ComboBox1");
      vs.addAssembly(combo);
      TextVSAssembly text = new TextVSAssembly(vs, "Text1");
      ((TextVSAssemblyInfo) text.getVSAssemblyInfo()).setTextValue("$(ComboBox1)");
      vs.addAssembly(text);

      // The new selection goes on a clone of the info, so the combo box itself keeps its old
      // selection until the event is processed.
      ComboBoxVSAssemblyInfo ninfo = (ComboBoxVSAssemblyInfo) combo.getVSAssemblyInfo().clone();
      ninfo.setSelectedObject("West");
      EditPropertyOverEvent event = new EditPropertyOverEvent(ninfo);
      event.setID(id);
      AssetCommand cmd = engine.process(event, null);

      assertEquals("West", combo.getSelectedObject());
      boolean refreshed = false;

      for(int i = 0; i < cmd.getCommandCount(); i++) {
         // Identity comparison: a refresh counts only if it carries the very info object of the
         // text assembly.
         refreshed |= cmd.getCommand(i) instanceof RefreshVSObjectCommand &&
            cmd.getCommand(i).get("info") == text.getVSAssemblyInfo();
      }

      assertTrue(refreshed, "the text showing the combo box is refreshed");
   }

   private static String firstRegion(RuntimeViewsheet rvs) throws Exception {
      // Row 0 of the lens is the header, so row 1, column 0 is the first region shown.
      return (String) ((TableLens) rvs.getViewsheetSandbox().getData("Table1")).getObject(1, 0);
   }

   /**
    * Every sort event targets the Qty column of Table1; the order it produces depends on how many
    * sort events came before.
    */
   private static SortVSColumnEvent sort(String id) {
      SortVSColumnEvent event = new SortVSColumnEvent();
      event.setID(id);
      event.put("tableName", "Table1");
      event.put("column", new ColumnRef(new AttributeRef(null, "Qty")));
      return event;
   }

   /**
    * oname is the assembly's current name and nname the new one.
    */
   private static RenameVSAssemblyEvent rename(String id, String oname, String nname) {
      RenameVSAssemblyEvent event = new RenameVSAssemblyEvent();
      event.setID(id);
      event.put("oname", oname);
      event.put("nname", nname);
      return event;
   }
}
