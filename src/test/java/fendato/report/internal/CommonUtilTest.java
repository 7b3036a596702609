/*
 * Checks the border, table, formula and text helpers of Common and Util against small fixed
 * inputs. The border test draws lines into an image through column() and reads back which pixel
 * rows were marked, so the thickness of a style and the gaps it leaves show up as true or false
 * entries. The second test uses a one-row table with a header row to find columns, build formulas
 * by name and measure line breaks and clipping with a Dialog font.
 */
package fendato.report.internal;

import fendato.report.StyleConstants;
import fendato.report.filter.Formula;
import fendato.report.filter.Formula2;
import fendato.report.filter.NthLargestFormula;
import fendato.report.filter.SumFormula;
import fendato.report.lens.DefaultTableLens;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.*;

class CommonUtilTest {
   /**
    * Border drawing: a line is as thick as its style, double lines leave a
    * gap, no border draws nothing; the heavier border wins where two meet.
    */
   @Test
   void borders() {
      assertEquals(1f, Common.getLineWidth(StyleConstants.THIN_LINE));
      assertEquals(3f, Common.getLineWidth(StyleConstants.THICK_LINE));
      assertEquals(0.25f, Common.getLineWidth(StyleConstants.ULTRA_THIN_LINE));
      assertEquals(0f, Common.getLineWidth(StyleConstants.NO_BORDER));
      assertEquals("DOUBLE_LINE", Common.getLineStyleName(StyleConstants.DOUBLE_LINE));

      // A line drawn at y 1 marks rows 1 to 3 when thick; a double line marks rows 1 and 3 and
      // leaves row 2 white as the gap between its two strokes.
      assertArrayEquals(new boolean[] {false, true, true, true, false}, column(StyleConstants.THICK_LINE));
      assertArrayEquals(new boolean[] {false, true, false, true, false}, column(StyleConstants.DOUBLE_LINE));
      assertArrayEquals(new boolean[] {false, false, false, false, false}, column(StyleConstants.NO_BORDER));

      // The heavier of the two styles is kept, and next to NO_BORDER the other style wins.
      assertEquals(StyleConstants.MEDIUM_LINE,
                   Util.mergeLineStyle(StyleConstants.THIN_LINE, StyleConstants.MEDIUM_LINE));
      assertEquals(StyleConstants.THIN_LINE,
                   Util.mergeLineStyle(StyleConstants.THIN_LINE, StyleConstants.NO_BORDER));
   }

   /**
    * Draw a horizontal line at y 1 and tell which pixel rows of column 5
    * it covered.
    */
   static boolean[] column(int style) {
      // Five pixel rows leave white rows above and below even the thickest style tested, so a line
      // that spills over would show as a true entry.
      BufferedImage img = new BufferedImage(10, 5, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      g.setColor(Color.white);
      g.fillRect(0, 0, 10, 5);
      g.setColor(Color.black);
      // The line spans the whole 10-pixel width, so sampling column 5 reads its middle.
      Common.drawHLine(g, 1, 0, 10, style, 0, 0);
      g.dispose();
      boolean[] rows = new boolean[5];

      for(int y = 0; y < 5; y++) {
         // The mask drops the alpha byte; any non-white pixel counts as covered, so a gray edge
         // pixel counts as well.
         rows[y] = (img.getRGB(5, y) & 0xFFFFFF) != 0xFFFFFF;
      }

      return rows;
   }

   /**
    * Formulas by name with their arguments, columns by header, line
    * breaking and clipping.
    */
   @Test
   void formulasColumnsAndText() {
      DefaultTableLens table = new DefaultTableLens(new Object[][] {
         {"Name", "Sales", "Weight"}, {"a", 1, 2}});
      table.setHeaderRowCount(1);
      // Names come from header row 0; a name that no header holds gives -1.
      assertEquals(1, Util.findColumn(table, "Sales"));
      assertEquals(-1, Util.findColumn(table, "Cost"));
      // Once column 0 has the identifier "id", findColumns resolves "id" by that identifier and
      // "Weight" by its header.
      table.setColumnIdentifier(0, "id");
      assertArrayEquals(new int[] {0, 2}, Util.findColumns(table, new String[] {"id", "Weight"}));

      assertTrue(Util.createFormula(table, "Sum") instanceof SumFormula);
      // The text in parentheses is the formula's argument; for WeightedAverage it names a column,
      // which resolves to index 2 as the secondary column.
      Formula nth = Util.createFormula(table, "NthLargest(2)");
      assertTrue(nth instanceof NthLargestFormula);
      Formula2 w = (Formula2) Util.createFormula(table, "WeightedAverage(Weight)");
      assertArrayEquals(new int[] {2}, w.getSecondaryColumns());
      assertNull(Util.createFormula(table, "none"));
      assertNull(Util.createFormula(table, "NoSuch"));

      Font font = new Font("Dialog", Font.PLAIN, 10);
      String text = "aaaa bbbb cccc";
      // The width of "aaaa bbb" covers the first word but not all of the second, so the break is
      // 5, the index of "bbbb" after the space.
      int brk = Util.breakLine(text, (int) Common.stringWidth("aaaa bbb", font), font, true);
      assertEquals(5, brk);
      // -1 means the whole text fits in the width.
      assertEquals(-1, Util.breakLine(text, 1000, font, true));
      // The width is exactly that of "aaaa...", which leaves room for four characters and the
      // suffix.
      String clip = Util.clipString(text, (int) Common.stringWidth("aaaa...", font), font, null, "...");
      assertEquals("aaaa...", clip);
   }
}
