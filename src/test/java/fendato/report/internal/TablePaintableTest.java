package fendato.report.internal;

import fendato.report.StyleConstants;
import fendato.report.lens.DefaultTableLens;
import fendato.report.style.Professional;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.*;

class TablePaintableTest {
   static DefaultTableLens table() {
      DefaultTableLens table = new DefaultTableLens(new Object[][] {
         {"Region", "Q1", "Q2"}, {"East", 1, 2}, {"West", 3, 4}, {"North", 5, 6},
         {"South", 7, 8}});
      table.setHeaderRowCount(1);
      // East spans rows 1 to 3 of the first column
      table.setSpan(1, 0, new Dimension(1, 3));

      for(int r = -1; r < 5; r++) {
         for(int c = -1; c < 3; c++) {
            table.setRowBorder(r, c, StyleConstants.THIN_LINE);
            table.setColBorder(r, c, StyleConstants.THIN_LINE);
         }
      }

      return table;
   }

   static final float[] COLS = {60, 40, 40};
   static final float[] ROWS = {20, 20, 20, 20, 20};

   /**
    * A span is painted once from its first cell: the covered cells on the
    * page are empty, and on the next page the rest of the span starts at
    * the first body row, showing the span's value.
    */
   @Test
   void spansOverPages() {
      TablePaintable page1 = new TablePaintable(10, 10, new Rectangle(0, 1, 3, 2), COLS, ROWS,
                                                table(), null);
      assertEquals(new Rectangle(10, 10, 140, 60), page1.getBounds());
      Bounds b = page1.getPrintBounds(1, 0, false);
      assertEquals(40, b.height, 0.01, "the span's rows on the page");
      assertEquals(0, page1.getPrintBounds(2, 0, false).height, 0.01, "covered cell");

      TablePaintable page2 = new TablePaintable(10, 10, new Rectangle(0, 3, 3, 2), COLS, ROWS,
                                                table(), null);
      assertEquals(new Rectangle(0, -2, 1, 3), page2.getSpanMap().get(3, 0));
      b = page2.getPrintBounds(3, 0, false);
      assertEquals(30, b.y, 0.01);
      assertEquals(20, b.height, 0.01, "the rest of the span");
      assertEquals(60, page2.getCellBounds(3, 0, false).height, 0.01, "the whole span");
      assertEquals(new Point(0, 3), page2.locate(20, 35));
      assertEquals(new Point(1, 4), page2.locate(80, 55));
      assertNull(page2.locate(5, 5));

      BufferedImage img = paint(page2);
      BufferedImage east = paint(new TablePaintable(10, 10, new Rectangle(0, 1, 3, 1), COLS,
                                                    ROWS, table(), null));
      // the continued span shows East, as the first page does
      assertTrue(sameInk(img, east, new Rectangle(12, 32, 50, 16)));
   }

   /**
    * Borders: the top and left edges of the table, a line under and right of
    * each cell, none inside a span.
    */
   @Test
   void borders() {
      BufferedImage img = paint(new TablePaintable(10, 10, new Rectangle(0, 1, 3, 3), COLS, ROWS,
                                                   table(), null));
      int black = Color.black.getRGB();

      assertEquals(black, img.getRGB(100, 10), "top edge");
      assertEquals(black, img.getRGB(10, 50), "left edge");
      assertEquals(black, img.getRGB(100, 49), "under a cell");
      assertEquals(black, img.getRGB(69, 60), "right of a cell");
      assertNotEquals(black, img.getRGB(40, 49), "inside the span");
      assertNotEquals(black, img.getRGB(40, 69), "inside the span");
   }

   /**
    * Each cell of a table in the Professional style is filled with its
    * background: the header is black in every column, not only the first.
    */
   @Test
   void cellBackgroundsInEveryColumn() {
      BufferedImage img = paint(new TablePaintable(10, 10, new Rectangle(0, 0, 3, 2), COLS, ROWS,
                                                   new Professional(table()), null));
      int black = Color.black.getRGB();

      assertEquals(black, img.getRGB(66, 13), "first column");
      assertEquals(black, img.getRGB(106, 13), "second column");
      assertEquals(black, img.getRGB(146, 13), "third column");
      assertNotEquals(black, img.getRGB(106, 35), "a body cell");
   }

   static BufferedImage paint(TablePaintable table) {
      BufferedImage img = new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      g.setColor(Color.white);
      g.fillRect(0, 0, 200, 120);
      table.paint(g);
      g.dispose();
      return img;
   }

   static boolean sameInk(BufferedImage a, BufferedImage b, Rectangle area) {
      boolean ink = false;

      for(int y = area.y; y < area.y + area.height; y++) {
         for(int x = area.x; x < area.x + area.width; x++) {
            if(a.getRGB(x, y) != b.getRGB(x, y)) {
               return false;
            }

            ink |= a.getRGB(x, y) != Color.white.getRGB();
         }
      }

      return ink;
   }
}
