/*
 * Paints any value as text centered in a bordered box with a gray shadow offset three pixels down
 * and to the right. The last three pixels of width and height go to the shadow, and the preferred
 * size adds them back to the text size.
 */
package fendato.report.painter;

import fendato.report.Presenter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * Presents a value as text in a box with a drop shadow.
 */
public class ShadowPresenter implements Presenter {
   /**
    * Create the presenter.
    */
   public ShadowPresenter() {
   }

   @Override
   public void paint(Graphics g, Object val, int x, int y, int w, int h) {
      Color color = g.getColor();
      g.setColor(Color.gray);
      // The shadow is the full area shifted by 3 and cut by 3, so once the box is painted over it,
      // it shows only as a strip along the right and bottom edges.
      g.fillRect(x + 3, y + 3, w - 3, h - 3);
      g.setColor(bg != null ? bg : Color.white);
      g.fillRect(x, y, w - 3, h - 3);
      g.setColor(color);
      // drawRect covers width plus one pixels, so w - 4 makes the border end on the box's last
      // column and row.
      g.drawRect(x, y, w - 4, h - 4);
      // Centers the text in the box alone, leaving out the shadow strip.
      drawText(g, val, x, y, w - 3, h - 3);
   }

   @Override
   public Dimension getPreferredSize(Object val) {
      Dimension d = textSize(val, 2);
      // Text 30 by 12 with margin 2 gives 34 by 16, then 37 by 19 with the shadow added.
      return new Dimension(d.width + 3, d.height + 3);
   }

   @Override
   public boolean isPresenterOf(Object val) {
      return true;
   }

   @Override
   public boolean isPresenterOf(Class cls) {
      return true;
   }

   @Override
   public boolean isFill() {
      return true;
   }

   @Override
   public void setFont(Font font) {
      this.font = font;
   }

   @Override
   public void setBackground(Color bg) {
      this.bg = bg;
   }

   /**
    * Get the background.
    */
   public Color getBackground() {
      return bg;
   }

   @Override
   public String getDisplayName() {
      return "Shadow";
   }

   @Override
   public boolean isRawDataRequired() {
      return false;
   }

   /**
    * Draw the text of a value centered in an area.
    */
   private void drawText(Graphics g, Object val, int x, int y, int w, int h) {
      if(val == null) {
         return;
      }

      Font ofont = g.getFont();

      if(font != null) {
         g.setFont(font);
      }

      FontMetrics fm = g.getFontMetrics();
      String str = val.toString();
      g.drawString(str, x + (w - fm.stringWidth(str)) / 2,
                   y + (h - fm.getHeight()) / 2 + fm.getAscent());
      g.setFont(ofont);
   }

   /**
    * The size of the text of a value with a margin.
    */
   private Dimension textSize(Object val, int margin) {
      Font f = font != null ? font : new Font("Dialog", Font.PLAIN, 10);
      FontMetrics fm = fendato.report.internal.Common.getFontMetrics(f);
      String str = val == null ? "" : val.toString();
      return new Dimension(fm.stringWidth(str) + margin * 2, fm.getHeight() + margin * 2);
   }

   private Font font;
   private Color bg;
}
