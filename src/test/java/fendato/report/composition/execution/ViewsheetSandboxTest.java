/*
 * Builds a worksheet with one embedded table, Sales, and a viewsheet over it with three calendars:
 * two bound to Sales and one bound to nothing. A ViewsheetSandbox hands each bound calendar the
 * Sales data and returns the same object on later calls; the unbound calendar gets null. After
 * processChange on one calendar, the changed list names both calendars bound to Sales but not the
 * unbound one, and both then return new data objects.
 */
package fendato.report.composition.execution;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.TableLens;
import fendato.report.composition.ChangedAssemblyList;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.EmbeddedTableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.erm.AttributeRef;
import fendato.uql.util.XEmbeddedTable;
import fendato.uql.viewsheet.CalendarVSAssembly;
import fendato.uql.viewsheet.internal.SelectionVSAssemblyInfo;
import fendato.uql.viewsheet.Viewsheet;

import org.junit.jupiter.api.Test;

/**
 * A viewsheet over an embedded worksheet table gives each assembly the data
 * of its table, kept until a change of the table's assemblies.
 */
class ViewsheetSandboxTest {
   @Test
   void assemblyDataComesFromItsTableAndIsReadAgainOnChange() throws Exception {
      Worksheet ws = new Worksheet();
      EmbeddedTableAssembly table = new EmbeddedTableAssembly(ws, "Sales");
      table.setEmbeddedData(new XEmbeddedTable(new String[] {"string", "integer"},
         new Object[][] {{"Region", "Qty"}, {"East", 5}, {"West", 1}}));
      ColumnSelection cols = new ColumnSelection("private");
      cols.addAttribute(new ColumnRef(new AttributeRef(null, "Region")));
      cols.addAttribute(new ColumnRef(new AttributeRef(null, "Qty")));
      table.setColumnSelection(cols);
      ws.addAssembly(table);

      Viewsheet vs = new Viewsheet();
      vs.setBaseWorksheet(ws);
      CalendarVSAssembly calendar1 = new CalendarVSAssembly(vs, "Calendar1");
      ((SelectionVSAssemblyInfo) calendar1.getInfo()).setTableName("Sales");
      vs.addAssembly(calendar1);
      CalendarVSAssembly calendar2 = new CalendarVSAssembly(vs, "Calendar2");
      ((SelectionVSAssemblyInfo) calendar2.getInfo()).setTableName("Sales");
      vs.addAssembly(calendar2);
      CalendarVSAssembly unbound = new CalendarVSAssembly(vs, "Calendar3");
      vs.addAssembly(unbound);

      // The sandbox's column selection for Sales is refreshed before any data is asked for.
      ViewsheetSandbox box = new ViewsheetSandbox(vs, 2, null);
      box.getAssetQuerySandbox().refreshColumnSelection("Sales", true);
      TableLens lens = (TableLens) box.getData("Calendar1");

      assertEquals("Region", lens.getObject(0, 0));
      assertEquals("West", lens.getObject(2, 0));
      assertEquals(1, ((Number) lens.getObject(2, 1)).intValue());
      // Asking again returns the same object, so the data is kept and not read again.
      assertSame(lens, box.getData("Calendar1"));
      assertNull(box.getData("Calendar3"));

      // Calendar2's data is fetched before the change so it can be compared with what comes after.
      Object lens2 = box.getData("Calendar2");
      ChangedAssemblyList clist = new ChangedAssemblyList();
      // The change is reported for Calendar1 only, but the list asserted below also names
      // Calendar2, which reads the same table.
      box.processChange("Calendar1", 1, clist);

      assertTrue(clist.getDataList().contains("Calendar1"));
      assertTrue(clist.getDataList().contains("Calendar2"));
      assertFalse(clist.getDataList().contains("Calendar3"));
      assertNotSame(lens, box.getData("Calendar1"));
      assertNotSame(lens2, box.getData("Calendar2"));
   }
}
