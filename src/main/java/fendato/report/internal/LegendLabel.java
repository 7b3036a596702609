package fendato.report.internal;

import fendato.report.chart.internal.ChartUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.io.Serializable;

/**
 * LegendLabel defines the content and appearance of the legend label.
 */
public class LegendLabel implements Serializable {
   /**
    * Create a label without a point.
    */
   public LegendLabel(String text, Object fill, Color color, Font font,
		      boolean shine) {
      this(-1,text,fill,color,font,shine);
   }

   /**
    * Create a label with a point.
    */
   public LegendLabel(int pointStyle, String text, Object fill,
		      Color color, Font font, boolean shine) {
      this(pointStyle,-1,-1,text,fill,color,font,shine);
   }

   /**
    * Create a label with a point or line.
    * @param pointStyle the point style, -1: no point.
    * @param lineStyle solid or dashed line, -1: no line.
    * @param lineWidth width of line, -1: no line.
    */
   public LegendLabel(int pointStyle, int lineStyle, int lineWidth,
		      String text, Object fill, Color color, Font font,
		       boolean shine) {
      this.pointStyle = pointStyle;
      this.lineStyle = lineStyle;
      this.lineWidth = lineWidth;
      this.text = text;
      this.fill = fill;
      this.foreground = color;
      this.font = font;
      this.effect = shine;
   }

   /**
    * Get the point style.
    */
   public int getPointStyle() {
      return pointStyle;
   }

   /**
    * Set the point style.
    * @param pointStyle the point style, -1: no point.
    */
   public void setPointStyle(int pointStyle) {
      this.pointStyle = pointStyle;
   }

   /**
    * Get the line style (solid or dashed).
    */
   public int getLineStyle() {
      return lineStyle;
   }

   /**
    * Set the line style (solid or dashed).
    * @param lineStyle the line style.
    */
   public void setLineStyle(int lineStyle) {
      this.lineStyle = lineStyle;
   }

   /**
    * Get the line width.
    */
   public int getLineWidth() {
      return lineWidth;
   }

   /**
    * Set the line width.
    * @param lineWidth the line width.
    */
   public void setLineWidth(int lineWidth) {
      this.lineWidth = lineWidth;
   }

   /**
    * Get the label text.
    */
   public String getText() {
      return text;
   }

   /**
    * Set the label text.
    * @param text the label text.
    */
   public void setText(String text) {
      this.text = text;
   }

   /**
    * Get the fill paint.
    */
   public Object getFill() {
      return fill;
   }

   /**
    * Set the fill paint.
    * @param fill the fill paint.
    */
   public void setFill(Object fill) {
      this.fill = fill;
   }

   /**
    * Get the text color.
    */
   public Color getForeground() {
      return foreground;
   }

   /**
    * Set the text color.
    * @param color the text color.
    */
   public void setForeground(Color color) {
      this.foreground = color;
   }

   /**
    * Get the text font.
    */
   public Font getFont() {
      return font;
   }

   /**
    * Set the text font.
    * @param font the label text font.
    */
   public void setFont(Font font) {
      this.font = font;
   }

   /**
    * Check if apply the shine effect on the point.
    * @return true to apply, false to not.
    */
   public boolean getEffect() {
      return effect;
   }

   /**
    * Set whether to apply the shine effect on the point.
    * @param effect true to apply, false to not.
    */
   public void setEffect(boolean effect) {
      this.effect = effect;
   }

   /**
    * Get the preferred size of the label.
    */
   public Dimension getPreferredSize() {
      FontMetrics fm = Common.getFontMetrics(font);
      int h = (int) Common.getHeight(font, fm);
      int w = (int) Common.stringWidth(text, font);
      return new Dimension(h + w + 2, h);
   }

   /**
    * Paint the legend label.
    */
   public void paint(Graphics g, int x, int y) {
      Font ofont = g.getFont();
      Color ocolor = g.getColor();

      g.setFont(font);
      FontMetrics fm = Common.getFontMetrics(font);
      int h = (int) Common.getHeight(font, fm);
      int h1 = h-4;
      Rectangle bound = new Rectangle(x+2, y+2, h1, h1);

      // point style 0 draws a line sample
      if(pointStyle==0) {
         lineWidth = Math.max(lineWidth, 2);

         if(fill instanceof Color) {
            g.setColor((Color) fill);
            Common.drawLine(g, x + 2, y + h/2, x + h - 4, y + h/2,
                            lineStyle|lineWidth);
         }
         else {
            Graphics2D g2d = (Graphics2D) g;
            Paint cpaint = g2d.getPaint();

            g2d.setPaint((Paint) fill);
            Common.drawLine(g, x + 2, y + h/2, x + h - 4, y + h/2,
                            lineStyle|lineWidth);
            g2d.setPaint(cpaint);
         }
      }
      else if(pointStyle != -1) {
         // paint point
         if(fill instanceof Color) {
            g.setColor((Color) fill);
            Common.drawPoint(g, x+h/2, y+h/2, h1, pointStyle, effect);
         }
         else {
            Graphics2D g2d = (Graphics2D) g;
            Paint cpaint = g2d.getPaint();

            g2d.setPaint((Paint) fill);
            Common.drawPoint(g, x+h/2, y+h/2, h1, pointStyle, false);
            g2d.setPaint(cpaint);
         }
      } else {
         if (fill instanceof Image) {
            ChartUtil.fillRect(g, bound, fill, true);
         } else if (fill instanceof TexturePaint) {
            Common.fill(g, bound, fill);
            g.setColor(foreground);
            g.drawRect(x, y, h, h);
         }
         else {
            Common.fill(g, bound, fill);

            if (effect) {
               ChartUtil.applyRectShine(g, bound, true, (Color) fill);
            }
         }
      }

      g.setColor(foreground);
      Common.drawString(g, text, x + h + 2, y + Common.getAscent(font));

      g.setColor(ocolor);
      g.setFont(ofont);
   }

   private int pointStyle = -1;
   private int lineStyle = -1;
   private int lineWidth = -1;
   private String text = null;
   private Object fill = null;
   private Color foreground = null;
   private Font font = null;
   private boolean effect = false;
}
