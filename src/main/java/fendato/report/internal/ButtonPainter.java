package fendato.report.internal;

import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.report.Size;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * Button element that will set the generated field when clicked. The
 * button use no data value.
 */
public class ButtonPainter extends FieldPainter {
   /**
    * Create a button painter.
    */
   public ButtonPainter(ReportElement e) {
      super(e);
   }

   /**
    * Get button text.
    */
   @Override
   public Object getValue() {
      return getText();
   }

   /**
    * The button has no data value, so this is ignored.
    */
   @Override
   public void setValue(Object val) {
      // ignore
   }

   /**
    * Get the button text.
    */
   public String getText() {
      return text;
   }

   /**
    * Set the button text.
    */
   public void setText(String text) {
      this.text = text;
   }

   /**
    * Paint painter.
    */
   @Override
   public void paint(Graphics g, int x, int y, int w, int h) {
      g = transformGraphics(g);
      FontMetrics fontMetrics;
      float textHeight;
      float textWidth;

      g.setColor(Color.lightGray);
      // Width and height are reduced by one because draw3DRect covers width + 1 by height + 1
      // pixels. This keeps the border inside the w by h area.
      g.fillRect(x, y, w - 1, h - 1);
      g.setColor(Color.gray);
      g.draw3DRect(x, y, w - 1, h - 1, true);
      g.setColor(elem.getForeground());
      g.setFont(elem.getFont());
      fontMetrics = Common.getFontMetrics(g.getFont());
      textHeight = Common.getHeight(g.getFont(), fontMetrics);
      textWidth = Common.stringWidth(text, g.getFont(), fontMetrics);
      // Centers the text box, then moves down by the ascent to reach the baseline. With h = 20,
      // textHeight = 12 and ascent 9, the baseline is y + 4 + 9 = y + 13.
      Common.drawString(g, text, x + (w - textWidth) / 2,
                      y + (h - textHeight) / 2 + fontMetrics.getAscent());
   }

   /**
    * Get the preferred size of this painter.
    */
   @Override
   public Dimension getPreferredSize() {
      Size size = StyleCore.getTextSize(text, elem.getFont(), 0);
      // Pads the text by 10 pixels across and 4 down. The casts truncate any fraction.
      return new Dimension((int)(size.width + 10), (int)(size.height + 4));
   }

   /**
    * Clone this painter.
    */
   @Override
   public Object clone() {
      try {
   	 // This is a shallow copy, so the text String is shared.
   	 return (ButtonPainter) super.clone();
      }
      catch(Exception ex) {
	 ReportLog.print(ex, ReportLog.ERROR);
	 return null;
      }
   }

   /**
    * Button text.
    */
   private String text;
}
