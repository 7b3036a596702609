/*
 * Covers a table assembly's sorting, column selection and summary flag two ways. The first test
 * writes the whole viewsheet to XML and parses it into a second viewsheet. The second test hands
 * an edited clone to copyInfo and checks both the returned flag and the copied sort. The helpers
 * build new objects on each call, so every comparison is by content.
 */
package fendato.uql.viewsheet.internal;

import static org.junit.jupiter.api.Assertions.*;

import fendato.uql.ColumnSelection;
import fendato.uql.asset.SortInfo;
import fendato.uql.asset.SortRef;
import fendato.uql.erm.AttributeRef;
import fendato.uql.viewsheet.TableVSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/**
 * The sorting, the chosen columns and the summary rows of a viewsheet table
 * are saved with the viewsheet and taken over from an edited info.
 */
class TableVSAssemblyInfoTest {
   @Test
   void settingsAreReadBack() throws Exception {
      Viewsheet vs = new Viewsheet();
      TableVSAssembly table = new TableVSAssembly(vs, "Table1");
      // Once added, the table is part of the XML that vs2 reads and finds by name.
      vs.addAssembly(table);
      TableVSAssemblyInfo info = (TableVSAssemblyInfo) table.getInfo();
      info.setSortInfo(sortOn("state"));
      info.setColumnSelection(columns("state"));
      info.setSummaryTable(true);

      StringWriter buf = new StringWriter();
      vs.writeXML(new PrintWriter(buf, true));
      Viewsheet vs2 = new Viewsheet();
      vs2.parseXML(Tool.parseXML(new StringReader(buf.toString())).getDocumentElement());
      TableVSAssemblyInfo info2 =
         (TableVSAssemblyInfo) ((TableVSAssembly) vs2.getAssembly("Table1")).getInfo();

      // sortOn builds a new SortInfo, so this compares contents, not identity.
      assertEquals(sortOn("state"), info2.getSortInfo());
      assertEquals(columns("state"), info2.getColumnSelection());
      assertTrue(info2.isSummaryTable());
   }

   @Test
   void editedSortingIsAnInputChange() {
      TableVSAssemblyInfo info = new TableVSAssemblyInfo();
      // The clone plays the edited info that an editor would hand back.
      TableVSAssemblyInfo info2 = (TableVSAssemblyInfo) info.clone();
      info2.setSortInfo(sortOn("state"));

      // copyInfo returns bit flags, and bit 4 must be set when only the sorting differs.
      assertEquals(4, info.copyInfo(info2) & 4);
      // The edited sorting has been taken over by the original info.
      assertEquals(sortOn("state"), info.getSortInfo());
   }

   /**
    * Sorts on one column with order value 2.
    */
   private static SortInfo sortOn(String col) {
      SortInfo sort = new SortInfo();
      SortRef ref = new SortRef(new AttributeRef(null, col));
      ref.setOrder(2);
      sort.addSort(ref);
      return sort;
   }

   private static ColumnSelection columns(String col) {
      ColumnSelection cols = new ColumnSelection();
      cols.addAttribute(new AttributeRef(null, col));
      return cols;
   }
}
