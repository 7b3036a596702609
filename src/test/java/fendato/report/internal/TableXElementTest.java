package fendato.report.internal;

import fendato.report.StylePage;
import fendato.report.StyleSheet;
import fendato.report.TableLens;
import fendato.report.internal.table.TableFormat;
import fendato.report.lens.DefaultTableLens;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TableXElementTest {
   /**
    * A column attribute set by header (as the composer sets it) formats the
    * values of that column and suppresses its zeros; other columns stay.
    */
   @Test
   void columnAttributeFormatsColumn() {
      DefaultTableLens data = new DefaultTableLens(new Object[][] {
         {"Region", "Sales"}, {"East", 1234.5}, {"West", 0}});
      data.setHeaderRowCount(1);
      TableXElement elem = new TableXElement(new StyleSheet(), data);
      TableFormat fmt = elem.getColAttribute("Sales");
      fmt.format = "DecimalFormat";
      fmt.format_spec = "0.00";
      fmt.suppressIfZero = true;
      elem.setColAttribute("Sales", fmt);

      TableLens table = elem.getTable();
      assertEquals("Sales", table.getObject(0, 1));
      assertEquals("1234.50", table.getObject(1, 1));
      assertNull(table.getObject(2, 1));
      assertEquals("East", table.getObject(1, 0));
      assertTrue(elem.getColAttribute("Sales").suppressIfZero);
   }

   /**
    * A copy of a laid out table keeps the header texts it was made with when
    * the header of the original changes.
    */
   @Test
   void copyKeepsItsHeaderTexts() {
      DefaultTableLens data = new DefaultTableLens(new Object[][] {{"Region"}, {"East"}});
      data.setHeaderRowCount(1);
      StyleSheet report = new StyleSheet();
      TableXElement elem = new TableXElement(report, data);
      elem.setHeader("Region", 0, "Area");
      report.addElement(elem);
      ReportGenerator.generateAll(report);

      TableXElement copy = (TableXElement) elem.clone();
      elem.setHeader("Region", 0, "Zone");
      StyleSheet report2 = new StyleSheet();
      report2.addElement(copy);
      StylePage page = (StylePage) ReportGenerator.generateAll(report2).nextElement();
      TablePaintable table = null;

      for(int i = 0; i < page.getPaintableCount(); i++) {
         if(page.getPaintable(i) instanceof TablePaintable) {
            table = (TablePaintable) page.getPaintable(i);
         }
      }

      assertEquals("Area", table.getTable().getObject(0, 0));
   }
}
