/*
 * Generates form fields for an eight-column table into a short, fixed-height content band, then
 * checks that the distinct x positions of the generated elements are evenly spaced.
 */
package fendato.report.internal;

import fendato.report.SectionBand;
import fendato.report.StyleSheet;
import fendato.report.lens.DefaultSectionLens;
import fendato.report.lens.DefaultTableLens;

import org.junit.jupiter.api.Test;

import java.util.Properties;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.*;

class SectionUtilTest {
   /**
    * A form of fixed height wraps its fields into columns of equal width,
    * each starting right of the one before it.
    */
   @Test
   void formWrapsIntoColumns() throws Exception {
      // Row 0 holds the headers C0 to C7 and row 1 their values; the header row count set below
      // marks row 0 as header.
      Object[][] rows = new Object[2][8];

      for(int i = 0; i < 8; i++) {
         rows[0][i] = "C" + i;
         rows[1][i] = "value";
      }

      DefaultTableLens table = new DefaultTableLens(rows);
      table.setHeaderRowCount(1);
      StyleSheet report = new StyleSheet();
      SectionBand content = new SectionBand(report);
      // A 0.4 high band with the fixheight option set leaves too little height for eight fields,
      // so they must wrap into several columns.
      content.setHeight(0.4f);
      SectionElementDef section = new SectionElementDef(report,
         new DefaultSectionLens(new SectionBand(report), content, new SectionBand(report)), table);
      Properties prop = new Properties();
      prop.setProperty("section.gen.layout", "F");
      prop.setProperty("section.gen.fixheight", "T");
      SectionUtil.generateFields(section, prop);

      // The sorted set keeps each distinct x once, so every column start appears once whatever the
      // number of fields in that column.
      TreeSet xs = new TreeSet();

      for(int i = 0; i < content.getElementCount(); i++) {
         xs.add(content.getBounds(i).x);
      }

      Integer[] x = (Integer[]) xs.toArray(new Integer[0]);
      // Three starts give at least two gaps to compare.
      assertTrue(x.length >= 3, xs.toString());

      for(int i = 2; i < x.length; i++) {
         // Each gap must equal the first; with starts 0, 150 and 300 both gaps are 150.
         assertEquals(x[1] - x[0], x[i] - x[i - 1], xs.toString());
      }
   }
}
