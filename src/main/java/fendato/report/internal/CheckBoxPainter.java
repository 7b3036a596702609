package fendato.report.internal;

import fendato.report.ReportElement;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * The painter of a check box field: a box, checked when selected, and its
 * label. Its value is the data string (its name where it has none) when
 * selected, null otherwise.
 */
public class CheckBoxPainter extends FieldPainter {
   /**
    * Create the painter of a check box element.
    */
   public CheckBoxPainter(ReportElement elem) {
      super(elem);
   }

   /**
    * Get the value: the data string (or the name without one) if selected,
    * else null.
    */
   @Override
   public Object getValue() {
      return selected ? (data != null ? data : getName()) : null;
   }

   /**
    * Set the value: a check box is selected by its data string (its name
    * where it has none, or by true).
    */
   @Override
   public void setValue(Object val) {
      selected = val != null && (val.equals(data) || Boolean.TRUE.equals(val) ||
         "true".equals(val) || data == null && val.equals(getName()));
   }

   /**
    * Get the label.
    */
   public String getText() {
      return text;
   }

   /**
    * Set the label.
    */
   public void setText(String text) {
      this.text = text;
   }

   /**
    * Get the data string sent when the box is selected.
    */
   public String getData() {
      return data;
   }

   /**
    * Set the data string sent when the box is selected.
    */
   public void setData(String data) {
      this.data = data;
   }

   /**
    * Check if the box is selected.
    */
   public boolean isSelected() {
      return selected;
   }

   /**
    * Set if the box is selected.
    */
   public void setSelected(boolean selected) {
      this.selected = selected;
   }

   /**
    * Clear the selection.
    */
   @Override
   protected void clearData() {
      selected = false;
   }

   /**
    * Get the size of the box and the label.
    */
   @Override
   public Dimension getPreferredSize() {
      Font font = getFont();
      FontMetrics fm = Common.getFontMetrics(font);
      int h = (int) Math.ceil(Common.getHeight(font, fm));

      return new Dimension(BOX + 4 + (text == null ? 0 : fm.stringWidth(text)) + 2,
                           Math.max(BOX, h) + 2);
   }

   /**
    * Paint the box and the label.
    */
   @Override
   public void paint(Graphics g, int x, int y, int w, int h) {
      g = transformGraphics(g);
      Font font = getFont();
      int by = y + (h - BOX) / 2;

      g.setColor(Color.white);
      g.fillRect(x + 1, by, BOX, BOX);
      g.setColor(Color.gray);
      g.draw3DRect(x + 1, by, BOX, BOX, false);
      paintMark(g, x + 1, by, BOX);

      if(text != null) {
         FontMetrics fm = Common.getFontMetrics(font);
         Color fg = elem == null ? null : elem.getForeground();

         g.setFont(font);
         g.setColor(fg == null ? Color.black : fg);
         Common.drawString(g, text, x + BOX + 5,
            y + (h - Common.getHeight(font, fm)) / 2 + fm.getAscent());
      }
   }

   /**
    * Paint the check mark of a selected box.
    */
   protected void paintMark(Graphics g, int x, int y, int size) {
      if(selected) {
         g.setColor(Color.black);
         g.drawLine(x + 3, y + size / 2, x + size / 2 - 1, y + size - 3);
         g.drawLine(x + size / 2 - 1, y + size - 3, x + size - 3, y + 3);
         g.drawLine(x + 3, y + size / 2 + 1, x + size / 2 - 1, y + size - 2);
         g.drawLine(x + size / 2 - 1, y + size - 2, x + size - 3, y + 4);
      }
   }

   /**
    * Get the font of the element.
    */
   Font getFont() {
      return elem != null && elem.getFont() != null ? elem.getFont() : Util.DEFAULT_FONT;
   }

   /**
    * The size of the box.
    */
   static final int BOX = 11;
   private String text;
   private String data;
   private boolean selected = false;
}
