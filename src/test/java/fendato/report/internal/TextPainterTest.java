package fendato.report.internal;

import fendato.report.StyleConstants;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.*;

class TextPainterTest {
   /**
    * A text box paints its border and its text, wrapped into the box, on an
    * image; with a bottom alignment the text moves to the bottom.
    */
   @Test
   void paintTextBox() {
      TextPainter painter = new TextPainter(null);
      painter.setText("alpha beta gamma delta epsilon");
      painter.setPadding(new Insets(2, 2, 2, 2));

      BufferedImage img = paint(painter, 80, 60);
      assertEquals(Color.black.getRGB(), img.getRGB(40, 0), "top border");
      assertEquals(Color.black.getRGB(), img.getRGB(0, 30), "left border");
      assertTrue(inkRows(img, 2, 20) > 0, "text at the top");
      assertEquals(0, inkRows(img, 45, 57), "nothing at the bottom");

      String[] lines = painter.processText(80, 60, 0);
      assertTrue(lines.length > 1, "the text wraps in the box");

      for(int i = 0; i < lines.length; i++) {
         assertTrue(Common.stringWidth(lines[i], painter.getFont()) <= 80 - 6, lines[i]);
      }

      painter.setTextAlignment(StyleConstants.H_LEFT | StyleConstants.V_BOTTOM);
      painter.setText("end");
      img = paint(painter, 80, 60);
      assertEquals(0, inkRows(img, 2, 20), "nothing at the top");
      assertTrue(inkRows(img, 40, 57) > 0, "text at the bottom");
   }

   /**
    * A box split over pages shows the lines from its offset on.
    */
   @Test
   void processTextFromOffset() {
      TextPainter painter = new TextPainter(null);
      painter.setText("one\ntwo\nthree\nfour");
      painter.setBorder(-1);

      int lh = (int) Common.getHeight(painter.getFont(), null);
      assertArrayEquals(new String[] {"one", "two", "three", "four"},
                        painter.processText(200, lh * 10, 0));
      assertArrayEquals(new String[] {"three", "four"},
                        painter.processText(200, lh * 10, lh * 2 + 2));
      assertArrayEquals(new String[] {"one"}, painter.processText(200, lh * 10, 1, 0, 10f));
   }

   private static BufferedImage paint(TextPainter painter, int w, int h) {
      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      g.setColor(Color.white);
      g.fillRect(0, 0, w, h);
      painter.paint(g, 0, 0, w, h);
      g.dispose();
      return img;
   }

   /**
    * Count the rows between y1 and y2 that have dark pixels inside the box
    * (away from the borders).
    */
   private static int inkRows(BufferedImage img, int y1, int y2) {
      int rows = 0;

      for(int y = y1; y <= y2; y++) {
         for(int x = 3; x < img.getWidth() - 4; x++) {
            if((img.getRGB(x, y) & 0xff) < 128) {
               rows++;
               break;
            }
         }
      }

      return rows;
   }
}
