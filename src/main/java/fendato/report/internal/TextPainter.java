package fendato.report.internal;

import fendato.report.Painter;
import fendato.report.ReportElement;
import fendato.report.StyleConstants;
import fendato.report.TextLens;
import fendato.report.lens.DefaultTextLens;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.Vector;

/**
 * The painter of a text box: a text in a box (a rectangle or a rounded
 * rectangle, with a border and an optional shadow), padded, aligned and
 * broken into lines.
 */
public class TextPainter implements Painter, Cloneable {
   /**
    * The box is a rectangle.
    */
   public static final int RECTANGLE = 1;
   /**
    * The box is a rounded rectangle.
    */
   public static final int ROUND_RECTANGLE = 2;

   /**
    * Create the painter of a text box element.
    */
   public TextPainter(ReportElement elem) {
      this.elem = elem;
   }

   /**
    * Get the text lens the text comes from.
    */
   public TextLens getTextLens() {
      return lens;
   }

   /**
    * Set the text lens the text comes from.
    */
   public void setTextLens(TextLens lens) {
      this.lens = lens;
   }

   /**
    * Get the text.
    */
   public String getText() {
      return lens == null ? null : lens.getText();
   }

   /**
    * Set the text.
    */
   public void setText(String text) {
      lens = new DefaultTextLens(text);
   }

   /**
    * Get the text as it is shown (an empty string for no text).
    */
   public String getDisplayText() {
      String text = getText();
      return text == null ? "" : text;
   }

   /**
    * Get the font: the painter's, else the element's.
    */
   public Font getFont() {
      if(font != null) {
         return font;
      }

      return elem != null && elem.getFont() != null ? elem.getFont() : Util.DEFAULT_FONT;
   }

   /**
    * Set the font.
    */
   public void setFont(Font font) {
      this.font = font;
   }

   /**
    * Get the text color: the painter's, else the element's.
    */
   public Color getForeground() {
      if(fg != null) {
         return fg;
      }

      return elem == null ? null : elem.getForeground();
   }

   /**
    * Set the text color.
    */
   public void setForeground(Color fg) {
      this.fg = fg;
   }

   /**
    * Get the border style of the box, -1 for none.
    */
   public int getBorder() {
      return border;
   }

   /**
    * Set the border style of the box.
    */
   public void setBorder(int border) {
      this.border = border;
   }

   /**
    * Get the border styles of the sides (top, left, bottom, right), null to
    * use the border style on all sides.
    */
   public Insets getBorders() {
      return borders;
   }

   /**
    * Set the border styles of the sides.
    */
   public void setBorders(Insets borders) {
      this.borders = borders;
   }

   /**
    * Get the border color, null for the text color.
    */
   public Color getBorderColor() {
      return borderColor;
   }

   /**
    * Set the border color.
    */
   public void setBorderColor(Color color) {
      this.borderColor = color;
   }

   /**
    * Get the shape of the box: RECTANGLE or ROUND_RECTANGLE.
    */
   public int getShape() {
      return shape;
   }

   /**
    * Set the shape of the box.
    */
   public void setShape(int shape) {
      this.shape = shape;
   }

   /**
    * Get the corner size of a rounded box, null for the default.
    */
   public Dimension getCornerSize() {
      return corner;
   }

   /**
    * Set the corner size of a rounded box.
    */
   public void setCornerSize(Dimension corner) {
      this.corner = corner;
   }

   /**
    * Get the space between the box and the text.
    */
   public Insets getPadding() {
      return padding;
   }

   /**
    * Set the space between the box and the text.
    */
   public void setPadding(Insets padding) {
      this.padding = padding;
   }

   /**
    * Get the alignment of the text, StyleConstants H_* and V_* flags.
    */
   public int getTextAlignment() {
      return align;
   }

   /**
    * Set the alignment of the text.
    */
   public void setTextAlignment(int align) {
      this.align = align;
   }

   /**
    * Get the space between lines in pixels.
    */
   public int getSpacing() {
      return spacing;
   }

   /**
    * Set the space between lines in pixels.
    */
   public void setSpacing(int spacing) {
      this.spacing = spacing;
   }

   /**
    * Check if wrapped lines are spread over the width.
    */
   public boolean isJustify() {
      return justify;
   }

   /**
    * Set if wrapped lines are spread over the width.
    */
   public void setJustify(Boolean justify) {
      this.justify = justify != null && justify.booleanValue();
   }

   /**
    * Check if the box has a shadow.
    */
   public boolean isShadow() {
      return shadow;
   }

   /**
    * Set if the box has a shadow.
    */
   public void setShadow(Boolean shadow) {
      this.shadow = shadow != null && shadow.booleanValue();
   }

   /**
    * Get the width of the shadow, 0 without a shadow.
    */
   public int getShadowWidth() {
      return shadow ? SHADOW : 0;
   }

   /**
    * Get the lines of the text that show in a box of a size.
    * @param w the width of the box.
    * @param h the height of the box.
    * @param yoff the offset of the part of the box shown (a box split over
    * pages shows the lines from the offset on).
    */
   public String[] processText(int w, int h, int yoff) {
      return processText(w, h, -1, yoff, getFont().getSize2D());
   }

   /**
    * Get the lines of the text that show in a box of a size, measured in a
    * font size.
    * @param w the width of the box.
    * @param h the height of the box.
    * @param max the most lines to give, -1 for no limit.
    * @param yoff the offset of the part of the box shown.
    * @param size the font size to measure the text in.
    */
   public String[] processText(int w, int h, int max, int yoff, float size) {
      Font font = getFont().deriveFont(size);
      FontMetrics fm = Common.getFontMetrics(font);
      Bounds area = getTextArea(0, 0, w, h);
      String text = getDisplayText();
      Vector lines = Common.processText(text, area, align, true, font, new Bounds(),
                                        new Vector(), spacing, fm);
      float lh = Common.getHeight(font, fm) + spacing;
      Vector shown = new Vector();
      float y = 0;

      for(int i = 0; i < lines.size(); i++, y += lh) {
         if(y + lh <= yoff) {
            continue;
         }

         if(y - yoff >= h || max >= 0 && shown.size() >= max) {
            break;
         }

         int[] range = (int[]) lines.elementAt(i);
         shown.addElement(text.substring(range[0], range[1]));
      }

      String[] arr = new String[shown.size()];
      shown.copyInto(arr);
      return arr;
   }

   /**
    * Get the area of the text in a box: inside the border, shadow and
    * padding.
    */
   private Bounds getTextArea(float x, float y, float w, float h) {
      Insets bw = getBorderWidths();
      Insets pad = padding == null ? new Insets(1, 2, 1, 2) : padding;
      int sw = getShadowWidth();

      return new Bounds(x + bw.left + pad.left, y + bw.top + pad.top,
                        w - bw.left - bw.right - pad.left - pad.right - sw,
                        h - bw.top - bw.bottom - pad.top - pad.bottom - sw);
   }

   /**
    * Get the line widths of the box's sides.
    */
   private Insets getBorderWidths() {
      Insets styles = getBorderStyles();

      return new Insets(lineWidth(styles.top), lineWidth(styles.left),
                        lineWidth(styles.bottom), lineWidth(styles.right));
   }

   private static int lineWidth(int style) {
      return style <= 0 ? 0 : (int) Math.ceil(Common.getLineWidth(style));
   }

   /**
    * Get the border styles of the sides, the border style where the sides
    * have none of their own.
    */
   private Insets getBorderStyles() {
      if(borders != null) {
         return borders;
      }

      int style = border < 0 ? StyleConstants.NO_BORDER : border;
      return new Insets(style, style, style, style);
   }

   /**
    * Get the size of the box that holds the text on one line.
    */
   @Override
   public Dimension getPreferredSize() {
      Font font = getFont();
      FontMetrics fm = Common.getFontMetrics(font);
      Bounds area = getTextArea(0, 0, 0, 0);
      int w = (int) Math.ceil(Common.stringWidth(getDisplayText(), font, fm) - area.width);
      int h = (int) Math.ceil(Common.getHeight(font, fm) - area.height);

      return new Dimension(w, h);
   }

   /**
    * A text box is laid out in any size.
    */
   @Override
   public boolean isScalable() {
      return true;
   }

   /**
    * Paint the box and the text.
    */
   @Override
   public void paint(Graphics g, int x, int y, int w, int h) {
      Color fg = getForeground();
      Color bcolor = borderColor != null ? borderColor : fg;
      int sw = getShadowWidth();
      Insets styles = getBorderStyles();

      if(bcolor == null) {
         bcolor = Color.black;
      }

      if(shadow) {
         g.setColor(Color.gray);
         g.fillRect(x + sw, y + h - sw, w - sw, sw);
         g.setColor(Color.gray);
         g.fillRect(x + w - sw, y + sw, sw, h - sw);
      }

      g.setColor(bcolor);

      if(shape == ROUND_RECTANGLE) {
         Dimension csize = corner == null ? new Dimension(5, 5) : corner;

         if(border >= 0) {
            g.drawRoundRect(x, y, w - sw - 1, h - sw - 1, csize.width, csize.height);
         }
      }
      else {
         float x2 = x + w - sw;
         float y2 = y + h - sw;

         Common.drawHLine(g, y, x, x2, styles.top, 0, 0);
         Common.drawHLine(g, y2 - lineWidth(styles.bottom), x, x2, styles.bottom, 0, 0);
         Common.drawVLine(g, x, y, y2, styles.left, 0, 0);
         Common.drawVLine(g, x2 - lineWidth(styles.right), y, y2, styles.right, 0, 0);
      }

      g.setFont(getFont());
      g.setColor(fg == null ? Color.black : fg);
      Common.paintText(g, getDisplayText(), getTextArea(x, y, w, h), align, true, justify,
                       spacing);
   }

   /**
    * Make a copy.
    */
   @Override
   public Object clone() {
      try {
         return super.clone();
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   private static final int SHADOW = 3;
   private transient ReportElement elem;
   private TextLens lens;
   private Font font;
   private Color fg;
   private int border = StyleConstants.THIN_LINE;
   private Insets borders;
   private Color borderColor;
   private int shape = RECTANGLE;
   private Dimension corner;
   private Insets padding;
   private int align = StyleConstants.H_LEFT | StyleConstants.V_TOP;
   private int spacing = 0;
   private boolean justify = false;
   private boolean shadow = false;
}
