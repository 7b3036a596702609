package fendato.report.style;

import fendato.report.StyleConstants;
import fendato.report.TableLens;
import fendato.report.lens.DefaultTableLens;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import static org.junit.jupiter.api.Assertions.*;

class TableStyleTest {
   static final String[] STYLES = {"List8", "Lowered3DGrid", "NoLinesColumns",
      "NoLinesHeader", "NoLinesNoBorders", "NoLinesSeparator", "NoLinesSingle",
      "NoLinesTotals", "Professional", "Raised3DGrid", "RowFillColumns",
      "RowFillHeader", "RowFillSingle", "Simple1", "Simple2", "Simple3",
      "SingleDoubleBorder", "SingleLines", "SingleNoBorder"};

   static DefaultTableLens table() {
      DefaultTableLens table = new DefaultTableLens(new Object[][] {
         {"Region", "Sales"}, {"East", 10}, {"West", 20}, {"Total", 30}});
      table.setHeaderRowCount(1);
      table.setTrailerRowCount(1);
      table.setSpan(1, 0, new Dimension(2, 1));
      return table;
   }

   /**
    * Each style, loaded by name as the style list does, is applied to a table:
    * the data passes through and every cell gets the style's attributes.
    */
   @Test
   void applyAllStylesByName() throws Exception {
      for(String name : STYLES) {
         TableStyle style = (TableStyle)
            Class.forName("fendato.report.style." + name).getDeclaredConstructor().newInstance();
         style.setTable(table());
         assertEquals(name, style.getName());
         assertEquals(4, style.getRowCount(), name);
         assertEquals(20, style.getObject(2, 1), name);
         assertEquals(1, style.getHeaderRowCount(), name);

         for(int r = -1; r < 4; r++) {
            for(int c = -1; c < 2; c++) {
               style.getRowBorder(r, c);
               style.getColBorder(r, c);
               style.getRowBorderColor(r, c);

               if(r >= 0 && c >= 0) {
                  style.getFont(r, c);
                  style.getAlignment(r, c);
                  style.getForeground(r, c);
                  style.getBackground(r, c);
               }
            }
         }

         // spans are data layout, not style: they pass through
         assertEquals(new Dimension(2, 1), style.getSpan(1, 0), name);
      }
   }

   /**
    * Border rules of Simple1: header and trailer rows get a thin line before
    * the edge test, the top edge and the last row a medium line.
    */
   @Test
   void simple1Borders() {
      TableStyle style = new Simple1(table());
      assertEquals(StyleConstants.MEDIUM_LINE, style.getRowBorder(-1, 0));
      assertEquals(StyleConstants.THIN_LINE, style.getRowBorder(0, 0));
      assertEquals(0, style.getRowBorder(1, 0));
      // last row is also a trailer row: the trailer test wins
      assertEquals(StyleConstants.THIN_LINE, style.getRowBorder(3, 0));
      assertEquals(0, style.getColBorder(1, 0));
      assertEquals(StyleConstants.H_LEFT | StyleConstants.V_CENTER, style.getAlignment(1, 1));

      DefaultTableLens plain = table();
      plain.setTrailerRowCount(0);
      style.setTable(plain);
      assertEquals(StyleConstants.MEDIUM_LINE, style.getRowBorder(3, 0));
   }

   /**
    * Professional: bold white on black header, black on white body.
    */
   @Test
   void professionalHeader() {
      DefaultTableLens table = table();
      table.setFont(new Font("Serif", Font.ITALIC, 12));
      TableLens style = new Professional(table);
      Font font = style.getFont(0, 0);
      assertTrue(font.isBold());
      assertEquals(12, font.getSize());
      assertEquals(Color.white, style.getForeground(0, 1));
      assertEquals(Color.black, style.getBackground(0, 1));
      assertEquals(Color.black, style.getForeground(2, 1));
      assertFalse(style.getFont(2, 0).isBold());
   }

   /**
    * SingleNoBorder: thin lines between the cells, none around the table.
    */
   @Test
   void singleNoBorderHasNoOuterBorder() {
      TableStyle style = new SingleNoBorder(table());
      assertEquals(0, style.getRowBorder(-1, 0));
      assertEquals(StyleConstants.THIN_LINE, style.getRowBorder(1, 0));
      assertEquals(0, style.getRowBorder(3, 0));
      assertEquals(0, style.getColBorder(1, -1));
      assertEquals(StyleConstants.THIN_LINE, style.getColBorder(1, 0));
      assertEquals(0, style.getColBorder(1, 1));
   }
}
