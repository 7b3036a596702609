package fendato.report.internal;

import fendato.report.ChartLens;
import fendato.report.StyleConstants;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import javax.imageio.ImageIO;

/**
 * Drawing helpers of the report engine: lines in the line styles of
 * StyleConstants (width, dashes, double and 3D lines), strings, fills,
 * chart points, font measures, formats by type name, and image output.
 * Coordinates are floats so that lines can sit between pixels when printing.
 */
public class Common implements StyleConstants {
   /**
    * Format type name of a java.text.DecimalFormat.
    */
   public static final String DECIMALFORMAT = "DecimalFormat";
   /**
    * Format type name of a java.text.SimpleDateFormat.
    */
   public static final String DATEFORMAT = "DateFormat";
   /**
    * Format type name of a java.text.MessageFormat.
    */
   public static final String MESSAGEFORMAT = "MessageFormat";
   /**
    * Format type name of a currency format.
    */
   public static final String CURRENCYFORMAT = "CurrencyFormat";
   /**
    * Format type name of a percent format.
    */
   public static final String PERCENTFORMAT = "PercentFormat";

   /**
    * Rendering hint set on graphics that export (HTML, RTF, SVG, Excel)
    * rather than paint on a screen or a printer.
    */
   public static final RenderingHints.Key EXPORT_GRAPHICS = new RenderingHints.Key(1) {
      @Override
      public boolean isCompatibleValue(Object val) {
         return val == VALUE_EXPORT_GRAPHICS_ON || val == VALUE_EXPORT_GRAPHICS_OFF;
      }
   };
   /**
    * The graphics export.
    */
   public static final Object VALUE_EXPORT_GRAPHICS_ON = "export on";
   /**
    * The graphics don't export.
    */
   public static final Object VALUE_EXPORT_GRAPHICS_OFF = "export off";

   /**
    * Get the names of the printers installed on this machine.
    */
   public static String[] getSystemPrinters() {
      javax.print.PrintService[] services = java.awt.print.PrinterJob.lookupPrintServices();
      String[] names = new String[services.length];

      for(int i = 0; i < services.length; i++) {
         names[i] = services[i].getName();
      }

      return names;
   }

   /**
    * Get the width of a line style in points: the width bits, a quarter or
    * a half point for the fraction styles, 3 for a double line.
    */
   public static float getLineWidth(int style) {
      if(style == NO_BORDER) {
         return 0;
      }

      if((style & 0xF0000) != 0) {
         return ((style & 0xF0000) >> 16) / 16f;
      }

      return style & 0xF;
   }

   /**
    * Get the name of a line style (THIN_LINE ...), null if it is none of the
    * named styles.
    */
   public static String getLineStyleName(int style) {
      for(int i = 0; i < LINE_STYLES.length; i++) {
         if(LINE_STYLES[i] == style) {
            return LINE_NAMES[i];
         }
      }

      return null;
   }

   /**
    * Get the adjustment of line positions on the graphics: none on a screen
    * or an image.
    */
   public static float getLineAdjustment(Graphics g) {
      return 0;
   }

   /**
    * Draw a horizontal line.
    * @param y the top of the line.
    * @param x1 the left end.
    * @param x2 the right end.
    * @param style the line style.
    * @param top style of the vertical line meeting the line from above.
    * @param bottom style of the vertical line meeting the line from below.
    */
   public static void drawHLine(Graphics g, float y, float x1, float x2,
                                int style, int top, int bottom) {
      if(style == NO_BORDER) {
         return;
      }

      float w = Math.max(getLineWidth(style), 1);

      if((style & 0x2000) != 0) {
         // double line: two thin lines with a gap
         Color color = g.getColor();
         line(g, x1, y, x2, y, 1, style, threeD(color, style, true));
         line(g, x1, y + w - 1, x2, y + w - 1, 1, style, threeD(color, style, false));
         g.setColor(color);
      }
      else if((style & 0xC000) != 0) {
         Color color = g.getColor();
         line(g, x1, y, x2, y, w, style, threeD(color, style, true));
         g.setColor(color);
      }
      else {
         line(g, x1, y, x2, y, w, style, null);
      }
   }

   /**
    * Draw a vertical line.
    * @param x the left of the line.
    * @param y1 the top end.
    * @param y2 the bottom end.
    * @param style the line style.
    * @param left style of the horizontal line meeting the line from the left.
    * @param right style of the horizontal line meeting the line from the
    * right.
    */
   public static void drawVLine(Graphics g, float x, float y1, float y2,
                                int style, int left, int right) {
      if(style == NO_BORDER) {
         return;
      }

      float w = Math.max(getLineWidth(style), 1);

      if((style & 0x2000) != 0) {
         Color color = g.getColor();
         line(g, x, y1, x, y2, 1, style, threeD(color, style, true));
         line(g, x + w - 1, y1, x + w - 1, y2, 1, style, threeD(color, style, false));
         g.setColor(color);
      }
      else if((style & 0xC000) != 0) {
         Color color = g.getColor();
         line(g, x, y1, x, y2, w, style, threeD(color, style, true));
         g.setColor(color);
      }
      else {
         line(g, x, y1, x, y2, w, style, null);
      }
   }

   /**
    * The color of one side of a 3D line: raised lines are bright on the
    * first side, lowered lines dark.
    */
   private static Color threeD(Color color, int style, boolean first) {
      if(color == null || (style & 0xC000) == 0) {
         return null;
      }

      boolean raised = (style & 0x4000) != 0;
      return raised == first ? color.brighter() : color.darker();
   }

   /**
    * Draw a line of a width and the dash pattern of a style.
    */
   private static void line(Graphics g, float x1, float y1, float x2, float y2,
                            float width, int style, Color color) {
      if(color != null) {
         g.setColor(color);
      }

      Graphics2D g2 = getGraphics2D(g);
      int dash = (style & 0xF0) >> 4;

      if(g2 == null) {
         g.drawLine(Math.round(x1), Math.round(y1), Math.round(x2), Math.round(y2));
         return;
      }

      Stroke ostroke = g2.getStroke();
      float[] pattern = dash == 0 ? null : new float[] {dash, dash};
      g2.setStroke(new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                                   10, pattern, 0));
      float off = width / 2;

      if(y1 == y2) {
         g2.draw(new Line2D.Float(x1, y1 + off, x2, y2 + off));
      }
      else if(x1 == x2) {
         g2.draw(new Line2D.Float(x1 + off, y1, x2 + off, y2));
      }
      else {
         g2.draw(new Line2D.Float(x1, y1, x2, y2));
      }

      g2.setStroke(ostroke);
   }

   /**
    * Draw a thin line.
    */
   public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
      g.drawLine(x1, y1, x2, y2);
   }

   /**
    * Draw a thin line between float positions.
    */
   public static void drawLine(Graphics g, float x1, float y1, float x2, float y2) {
      Graphics2D g2 = getGraphics2D(g);

      if(g2 != null) {
         g2.draw(new Line2D.Float(x1, y1, x2, y2));
      }
      else {
         g.drawLine(Math.round(x1), Math.round(y1), Math.round(x2), Math.round(y2));
      }
   }

   /**
    * Draw a line in a line style.
    */
   public static void drawLine(Graphics g, float x1, float y1, float x2, float y2,
                               int style) {
      if(style != NO_BORDER) {
         line(g, x1, y1, x2, y2, Math.max(getLineWidth(style), 1), style, null);
      }
   }

   /**
    * Draw a rectangle in a line style.
    */
   public static void drawRect(Graphics g, float x, float y, float w, float h,
                               int style) {
      drawRect(g, x, y, w, h, style, style, style, style);
   }

   /**
    * Draw a rectangle with a line style per side.
    */
   public static void drawRect(Graphics g, float x, float y, float w, float h,
                               int top, int left, int bottom, int right) {
      drawHLine(g, y, x, x + w, top, 0, left);
      drawVLine(g, x, y, y + h, left, 0, top);
      drawHLine(g, y + h - Math.max(getLineWidth(bottom), 1) + 1, x, x + w, bottom, left, 0);
      drawVLine(g, x + w - Math.max(getLineWidth(right), 1) + 1, y, y + h, right, top, 0);
   }

   /**
    * Draw a polygon in a line style.
    */
   public static void drawPolygon(Graphics g, Polygon p, int style) {
      for(int i = 0; i < p.npoints; i++) {
         int j = (i + 1) % p.npoints;
         drawLine(g, p.xpoints[i], p.ypoints[i], p.xpoints[j], p.ypoints[j], style);
      }
   }

   /**
    * Draw a polyline of n points in a line style.
    */
   public static void drawPolyline(Graphics g, float[] xs, float[] ys, int n,
                                   int style) {
      for(int i = 0; i < n - 1; i++) {
         drawLine(g, xs[i], ys[i], xs[i + 1], ys[i + 1], style);
      }
   }

   /**
    * Fill a rectangle.
    */
   public static void fillRect(Graphics g, float x, float y, float w, float h) {
      Graphics2D g2 = getGraphics2D(g);

      if(g2 != null) {
         g2.fill(new Rectangle2D.Float(x, y, w, h));
      }
      else {
         g.fillRect(Math.round(x), Math.round(y), Math.round(w), Math.round(h));
      }
   }

   /**
    * Fill a shape with a color or a paint; null fills nothing.
    */
   public static void fill(Graphics g, Shape shape, Object fill) {
      if(fill == null) {
         return;
      }

      Graphics2D g2 = getGraphics2D(g);
      Color ocolor = g.getColor();

      if(g2 != null) {
         Paint opaint = g2.getPaint();
         g2.setPaint(fill instanceof Paint ? (Paint) fill : ocolor);
         g2.fill(shape);
         g2.setPaint(opaint);
      }
      else if(fill instanceof Color) {
         g.setColor((Color) fill);
         java.awt.Rectangle r = shape.getBounds();
         g.fillRect(r.x, r.y, r.width, r.height);
         g.setColor(ocolor);
      }
   }

   /**
    * Draw a chart point: style 1 circle, 2 triangle, 3 square, 4 cross,
    * 5 star, 6 diamond, 7 x, 8 filled circle, 9 filled triangle, 10 filled
    * square, 11 filled diamond; 0 or less draws nothing. The chart point
    * styles 900 to 910 of the plot descriptor are the same eleven points.
    * @param size the size of the point in pixels.
    * @param effect true to shade filled points.
    * @return the outline of the point: the triangle or diamond, else the
    * square around the point.
    */
   public static Polygon drawPoint(Graphics g, int x, int y, int size, int style,
                                   boolean effect) {
      int h = Math.max(size / 2, 1);
      style = style >= 900 ? style - 899 : style;
      Polygon box = new Polygon(new int[] {x - h, x + h, x + h, x - h},
                                new int[] {y - h, y - h, y + h, y + h}, 4);
      Polygon p = null;

      switch(style) {
      case 1:
         g.drawOval(x - h, y - h, h * 2, h * 2);
         return box;
      case 8:
         g.fillOval(x - h, y - h, h * 2, h * 2);
         break;
      case 2:
      case 9:
         p = new Polygon(new int[] {x - h, x, x + h}, new int[] {y + h, y - h, y + h}, 3);
         break;
      case 3:
         g.drawRect(x - h, y - h, h * 2, h * 2);
         return box;
      case 10:
         g.fillRect(x - h, y - h, h * 2, h * 2);
         break;
      case 4:
         g.drawLine(x - h, y, x + h, y);
         g.drawLine(x, y - h, x, y + h);
         return box;
      case 5:
         g.drawLine(x - h, y, x + h, y);
         g.drawLine(x, y - h, x, y + h);
         g.drawLine(x - h, y - h, x + h, y + h);
         g.drawLine(x - h, y + h, x + h, y - h);
         return box;
      case 6:
      case 11:
         p = new Polygon(new int[] {x - h, x, x + h, x}, new int[] {y, y - h, y, y + h}, 4);
         break;
      case 7:
         g.drawLine(x - h, y - h, x + h, y + h);
         g.drawLine(x - h, y + h, x + h, y - h);
         return box;
      default:
         return box;
      }

      if(p != null) {
         if(style >= 8) {
            g.fillPolygon(p);
         }
         else {
            g.drawPolygon(p);
         }
      }

      if(effect && style >= 8 && getGraphics2D(g) != null) {
         Color color = g.getColor();
         g.setColor(color.brighter());
         ((Graphics2D) g).fill(new Ellipse2D.Float(x - h / 2f, y - h / 2f, h / 2f, h / 2f));
         g.setColor(color);
      }

      return p != null ? p : box;
   }

   /**
    * Check if a chart is a flat dataset chart: a chart of one dataset, whose
    * data points are styled (colored) one by one instead of by dataset.
    * @param lens the chart data.
    * @param desc the chart descriptor (a chart.ChartDescriptor).
    */
   public static boolean isFlatDatasetChart(ChartLens lens, Object desc) {
      return lens != null && lens.getDatasetCount() == 1;
   }

   /**
    * Place a content of a size in a cell by the cell's alignment. The content is cut to the
    * cell where it is larger.
    * @param cell the cell bounds.
    * @param size the size of the content.
    * @param align the alignment, StyleConstants H_* and V_* flags.
    * @return the bounds of the content.
    */
   public static Bounds alignCell(Bounds cell, fendato.report.Size size, int align) {
      float w = Math.min(size.width, cell.width);
      float h = Math.min(size.height, cell.height);
      float x = cell.x;
      float y = cell.y;

      if((align & StyleConstants.H_CENTER) != 0) {
         x += (cell.width - w) / 2;
      }
      else if((align & StyleConstants.H_RIGHT) != 0) {
         x += cell.width - w;
      }

      if((align & StyleConstants.V_CENTER) != 0) {
         y += (cell.height - h) / 2;
      }
      else if((align & StyleConstants.V_BOTTOM) != 0) {
         y += cell.height - h;
      }

      return new Bounds(x, y, w, h);
   }

   /**
    * Intersect the clip of a graphics with bounds.
    */
   public static void clipRect(Graphics g, Bounds bounds) {
      Graphics2D g2 = getGraphics2D(g);

      if(g2 != null) {
         g2.clip(new Rectangle2D.Float(bounds.x, bounds.y, bounds.width, bounds.height));
      }
      else {
         g.clipRect((int) bounds.x, (int) bounds.y, (int) Math.ceil(bounds.width),
                    (int) Math.ceil(bounds.height));
      }
   }

   /**
    * Draw a string with its baseline at y.
    */
   public static void drawString(Graphics g, String str, float x, float y) {
      if(str == null) {
         return;
      }

      Graphics2D g2 = getGraphics2D(g);

      if(g2 != null) {
         g2.drawString(str, x, y);
      }
      else {
         g.drawString(str, Math.round(x), Math.round(y));
      }
   }

   /**
    * Merge two line styles where two borders meet: the heavier one.
    */
   public static int mergeLineStyle(int s1, int s2) {
      return Util.mergeLineStyle(s1, s2);
   }

   /**
    * Break a text into the lines it is painted in: at line breaks, and at
    * words where a line is wider than the bounds if wrapping.
    * @param text the text.
    * @param bounds the area of the text.
    * @param align the alignment, StyleConstants H_* and V_* flags.
    * @param wrap true to wrap lines at the width of the bounds.
    * @param font the font.
    * @param tbounds set to the area taken by the lines.
    * @param offsets gets the x position (Float) of each line.
    * @param spacing the space between lines in pixels.
    * @param fm the font metrics, null to get them from the font.
    * @return the lines, each an int[] of its start and end in the text.
    */
   public static java.util.Vector processText(String text, Bounds bounds, int align,
                                              boolean wrap, Font font, Bounds tbounds,
                                              java.util.Vector offsets, int spacing,
                                              FontMetrics fm) {
      java.util.Vector lines = new java.util.Vector();

      if(fm == null) {
         fm = getFontMetrics(font);
      }

      if(text == null) {
         text = "";
      }

      int start = 0;

      while(start <= text.length()) {
         int nl = text.indexOf('\n', start);
         int end = nl < 0 ? text.length() : nl;
         int lend = end > start && text.charAt(end - 1) == '\r' ? end - 1 : end;
         int s = start;

         do {
            int e = lend;

            if(wrap && fm.stringWidth(text.substring(s, e)) > bounds.width) {
               int brk = Util.breakLine(text.substring(s, e), (int) bounds.width, font, true);
               e = brk < 0 ? e : s + brk;
            }

            int e2 = e;

            // spaces at a wrap are not painted
            while(e2 > s && e < lend && text.charAt(e2 - 1) == ' ') {
               e2--;
            }

            lines.addElement(new int[] {s, e2});
            s = e;
         }
         while(s < lend);

         if(nl < 0) {
            break;
         }

         start = nl + 1;
      }

      float lh = getHeight(font, fm);
      float th = lines.size() * lh + Math.max(0, lines.size() - 1) * spacing;
      float y = bounds.y;

      if((align & StyleConstants.V_CENTER) != 0) {
         y = bounds.y + (bounds.height - th) / 2;
      }
      else if((align & StyleConstants.V_BOTTOM) != 0) {
         y = bounds.y + bounds.height - th;
      }

      float maxw = 0;

      for(int i = 0; i < lines.size(); i++) {
         int[] line = (int[]) lines.elementAt(i);
         float lw = fm.stringWidth(text.substring(line[0], line[1]));
         float x = bounds.x;

         if((align & StyleConstants.H_CENTER) != 0) {
            x = bounds.x + (bounds.width - lw) / 2;
         }
         else if((align & StyleConstants.H_RIGHT) != 0) {
            x = bounds.x + bounds.width - lw;
         }

         maxw = Math.max(maxw, lw);
         offsets.addElement(Float.valueOf(x));
      }

      tbounds.x = bounds.x;
      tbounds.y = y;
      tbounds.width = maxw;
      tbounds.height = th;

      return lines;
   }

   /**
    * Paint a text in an area, broken into lines and aligned.
    * @param g the graphics, its font is used.
    * @param text the text.
    * @param bounds the area.
    * @param align the alignment, StyleConstants H_* and V_* flags.
    * @param wrap true to wrap lines at the width of the area.
    * @param justify true to spread the words of wrapped lines over the width.
    * @param spacing the space between lines in pixels.
    */
   public static void paintText(Graphics g, String text, Bounds bounds, int align,
                                boolean wrap, boolean justify, int spacing) {
      Font font = g.getFont();
      FontMetrics fm = getFontMetrics(font);
      Bounds tbounds = new Bounds();
      java.util.Vector offsets = new java.util.Vector();

      if(text == null) {
         text = "";
      }

      java.util.Vector lines = processText(text, bounds, align, wrap, font, tbounds, offsets,
                                           spacing, fm);
      float lh = getHeight(font, fm);
      float y = tbounds.y + fm.getAscent();

      for(int i = 0; i < lines.size(); i++) {
         int[] line = (int[]) lines.elementAt(i);
         String str = text.substring(line[0], line[1]);
         float x = ((Float) offsets.elementAt(i)).floatValue();
         boolean last = i == lines.size() - 1 ||
            text.length() > line[1] &&
            (text.charAt(line[1]) == '\n' || text.charAt(line[1]) == '\r');
         String[] words = justify && !last ? Util.split(str, ' ') : null;

         if(words != null && words.length > 1) {
            float ww = 0;

            for(int k = 0; k < words.length; k++) {
               ww += fm.stringWidth(words[k]);
            }

            float gap = (bounds.width - ww) / (words.length - 1);
            float wx = bounds.x;

            for(int k = 0; k < words.length; k++) {
               drawString(g, words[k], wx, y);
               wx += fm.stringWidth(words[k]) + gap;
            }
         }
         else {
            drawString(g, str, x, y);
         }

         y += lh + spacing;
      }
   }

   /**
    * Rotate the graphics by an angle in radians.
    */
   public static void rotate(Graphics g, double angle) {
      Graphics2D g2 = getGraphics2D(g);

      if(g2 != null) {
         g2.rotate(angle);
      }
   }

   /**
    * Get the graphics as Graphics2D, null if it is not one.
    */
   public static Graphics2D getGraphics2D(Graphics g) {
      return g instanceof Graphics2D ? (Graphics2D) g : null;
   }

   /**
    * Get the metrics of a font.
    */
   public static FontMetrics getFontMetrics(Font font) {
      synchronized(SCRATCH) {
         return SCRATCH_G.getFontMetrics(font == null ? DEFAULT_FONT : font);
      }
   }

   /**
    * Get the line height of a font.
    * @param fm the font metrics, null to get them from the font.
    */
   public static float getHeight(Font font, FontMetrics fm) {
      if(fm == null) {
         fm = getFontMetrics(font);
      }

      return fm.getHeight();
   }

   /**
    * Get the ascent of a font.
    */
   public static float getAscent(Font font) {
      return getFontMetrics(font).getAscent();
   }

   /**
    * Get the width of a string in a font.
    */
   public static float stringWidth(String str, Font font) {
      return stringWidth(str, font, getFontMetrics(font));
   }

   /**
    * Get the width of a string in a font.
    * @param fm the font metrics, null to get them from the font.
    */
   public static float stringWidth(String str, Font font, FontMetrics fm) {
      if(str == null) {
         return 0;
      }

      if(fm == null) {
         fm = getFontMetrics(font);
      }

      return fm.stringWidth(str);
   }

   /**
    * Get the names of the font families of the system.
    */
   public static String[] getAllFonts() {
      return GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
   }

   /**
    * Create a format of a type name (DecimalFormat, DateFormat,
    * MessageFormat, CurrencyFormat, PercentFormat) and a pattern.
    * @return the format, null for an unknown type.
    */
   public static Format getFormat(String type, String pattern) {
      if(DECIMALFORMAT.equals(type)) {
         return pattern == null ? new DecimalFormat() : new DecimalFormat(pattern);
      }
      else if(DATEFORMAT.equals(type)) {
         return pattern == null ? new SimpleDateFormat() : new SimpleDateFormat(pattern);
      }
      else if(MESSAGEFORMAT.equals(type)) {
         return new MessageFormat(pattern == null ? "{0}" : pattern);
      }
      else if(CURRENCYFORMAT.equals(type)) {
         return NumberFormat.getCurrencyInstance(Locale.getDefault());
      }
      else if(PERCENTFORMAT.equals(type)) {
         return NumberFormat.getPercentInstance(Locale.getDefault());
      }

      return null;
   }

   /**
    * Get the type name of a format (see getFormat), null for other formats.
    */
   public static String getFormatType(Format fmt) {
      if(fmt instanceof DecimalFormat) {
         DecimalFormat dfmt = (DecimalFormat) fmt;

         if(dfmt.toPattern().indexOf('%') >= 0 &&
            dfmt.equals(NumberFormat.getPercentInstance(Locale.getDefault())))
         {
            return PERCENTFORMAT;
         }
         else if(dfmt.equals(NumberFormat.getCurrencyInstance(Locale.getDefault()))) {
            return CURRENCYFORMAT;
         }

         return DECIMALFORMAT;
      }
      else if(fmt instanceof SimpleDateFormat) {
         return DATEFORMAT;
      }
      else if(fmt instanceof MessageFormat) {
         return MESSAGEFORMAT;
      }

      return null;
   }

   /**
    * Get the pattern of a format, null if it has none.
    */
   public static String getFormatPattern(Format fmt) {
      if(fmt instanceof DecimalFormat) {
         return ((DecimalFormat) fmt).toPattern();
      }
      else if(fmt instanceof SimpleDateFormat) {
         return ((SimpleDateFormat) fmt).toPattern();
      }
      else if(fmt instanceof MessageFormat) {
         return ((MessageFormat) fmt).toPattern();
      }

      return null;
   }

   /**
    * Write an image as PNG.
    */
   public static void writeImage(Image img, OutputStream out) throws IOException {
      writeImage(img, out, "png");
   }

   /**
    * Write an image in an image format (png, jpeg, gif ...).
    */
   public static void writeImage(Image img, OutputStream out, String format)
      throws IOException
   {
      boolean alpha = !"jpeg".equalsIgnoreCase(format) && !"jpg".equalsIgnoreCase(format);
      if(!ImageIO.write(toBufferedImage(img, alpha), format, out)) {
         throw new IOException("Image could not be written in format: " + format);
      }
   }

   /**
    * Write an image as JPEG.
    */
   public static void writeJPEG(Image img, OutputStream out) throws IOException {
      writeImage(img, out, "jpeg");
   }

   /**
    * Write an image as PNG.
    * @param alpha true to keep the transparency.
    */
   public static void writePNG(Image img, OutputStream out, boolean alpha)
      throws IOException
   {
      ImageIO.write(toBufferedImage(img, alpha), "png", out);
   }

   /**
    * Get an image as a buffered image, drawing it if needed.
    */
   private static BufferedImage toBufferedImage(Image img, boolean alpha) {
      int type = alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;

      if(img instanceof BufferedImage && ((BufferedImage) img).getType() == type) {
         return (BufferedImage) img;
      }

      int w = Math.max(img.getWidth(null), 1);
      int h = Math.max(img.getHeight(null), 1);
      BufferedImage buf = new BufferedImage(w, h, type);
      Graphics2D g = buf.createGraphics();

      if(!alpha) {
         g.setColor(Color.white);
         g.fillRect(0, 0, w, h);
      }

      g.drawImage(img, 0, 0, null);
      g.dispose();
      return buf;
   }

   private static final Font DEFAULT_FONT = new Font("Dialog", Font.PLAIN, 10);
   private static final BufferedImage SCRATCH = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
   private static final Graphics2D SCRATCH_G = SCRATCH.createGraphics();
   private static final int[] LINE_STYLES = {NO_BORDER, THIN_LINE, MEDIUM_LINE,
      THICK_LINE, DOT_LINE, DASH_LINE, MEDIUM_DASH, LARGE_DASH, DOUBLE_LINE,
      RAISED_3D, LOWERED_3D, DOUBLE_3D_RAISED, DOUBLE_3D_LOWERED, ULTRA_THIN_LINE,
      THIN_THIN_LINE};
   /**
    * Print pages on a printer, after a print dialog.
    * @param report the report, laid out if pages is null.
    * @param pages the pages (StylePage) to print.
    * @param dialog true to ask the user first.
    * @return false if the user cancelled.
    */
   public static boolean print(Object report, java.util.Enumeration pages,
                               boolean dialog) throws Exception
   {
      java.awt.print.PrinterJob job = java.awt.print.PrinterJob.getPrinterJob();

      if(dialog && !job.printDialog()) {
         return false;
      }

      print(report, pages, null, job);
      return true;
   }

   /**
    * Print pages through a printer job.
    * @param report the report (a ReportSheet), laid out by ReportGenerator if pages is null.
    * @param pages the pages (StylePage) to print, or null.
    * @param paper the paper size in points, null for the job's default.
    * @param job the printer job, null for the default printer's.
    */
   public static void print(Object report, final java.util.Enumeration pages,
                            java.awt.Dimension paper, java.awt.print.PrinterJob job)
      throws Exception
   {
      if(job == null) {
         job = java.awt.print.PrinterJob.getPrinterJob();
      }

      // the generator is looked up by name: it lays out report sheets, which use this class
      final java.util.Enumeration pgs = pages != null ? pages :
         (java.util.Enumeration) Class.forName("fendato.report.internal.ReportGenerator")
         .getMethod("generate", Class.forName("fendato.report.ReportSheet"))
         .invoke(null, report);
      final java.util.Vector list = new java.util.Vector();
      java.awt.print.PageFormat fmt = job.defaultPage();

      if(paper != null) {
         java.awt.print.Paper pp = new java.awt.print.Paper();

         pp.setSize(paper.width, paper.height);
         pp.setImageableArea(0, 0, paper.width, paper.height);
         fmt.setPaper(pp);
      }

      job.setPrintable(new java.awt.print.Printable() {
         @Override
         public int print(Graphics g, java.awt.print.PageFormat pf, int idx) {
            while(list.size() <= idx && pgs.hasMoreElements()) {
               list.addElement(pgs.nextElement());
            }

            if(idx >= list.size()) {
               return NO_SUCH_PAGE;
            }

            ((fendato.report.StylePage) list.elementAt(idx)).print(g);
            return PAGE_EXISTS;
         }
      }, fmt);

      job.print();
   }

   /**
    * Paint a part of a painting in an area. The area is filled with the
    * background (if any) and clipped; the painter lays the painting out at
    * lw x lh in the foreground color, scaled to the size sw x sh the painting
    * has on the page (a painter that is not scalable paints at its preferred
    * size, unscaled), and the part at px, py of size pw x ph of that fills
    * the area.
    * @param g the graphics.
    * @param x the x of the area.
    * @param y the y of the area.
    * @param w the width of the area.
    * @param h the height of the area.
    * @param painter the painter.
    * @param px the x of the part in the painting.
    * @param py the y of the part in the painting.
    * @param pw the width of the part.
    * @param ph the height of the part.
    * @param lw the width the painting is laid out in.
    * @param lh the height the painting is laid out in.
    * @param fg the foreground color, or null.
    * @param bg the background color, or null.
    * @param sw the width of the painting on the page.
    * @param sh the height of the painting on the page.
    */
   public static void paint(Graphics g, int x, int y, int w, int h, fendato.report.Painter painter,
                            int px, int py, int pw, int ph, int lw, int lh, Color fg, Color bg,
                            float sw, float sh)
   {
      Graphics g2 = g.create();

      g2.clipRect(x, y, w, h);

      if(bg != null) {
         g2.setColor(bg);
         g2.fillRect(x, y, w, h);
      }

      if(fg != null) {
         g2.setColor(fg);
      }

      if(!painter.isScalable()) {
         java.awt.Dimension psize = painter.getPreferredSize();

         lw = psize.width;
         lh = psize.height;
         sw = lw;
         sh = lh;
      }

      g2.translate(x, y);
      Graphics2D g2d = getGraphics2D(g2);

      if(g2d != null) {
         g2d.scale(pw > 0 ? (double) w / pw : 1, ph > 0 ? (double) h / ph : 1);
      }

      g2.translate(-px, -py);

      if(g2d != null) {
         g2d.scale(lw > 0 ? sw / lw : 1, lh > 0 ? sh / lh : 1);
      }

      painter.paint(g2, 0, 0, lw, lh);
      g2.dispose();
   }

   private static final String[] LINE_NAMES = {"NO_BORDER", "THIN_LINE",
      "MEDIUM_LINE", "THICK_LINE", "DOT_LINE", "DASH_LINE", "MEDIUM_DASH",
      "LARGE_DASH", "DOUBLE_LINE", "RAISED_3D", "LOWERED_3D", "DOUBLE_3D_RAISED",
      "DOUBLE_3D_LOWERED", "ULTRA_THIN_LINE", "THIN_THIN_LINE"};

   /**
    * Paint a preview page: white paper, and its page at the page's zoom,
    * placed at the printer margin as it is on paper.
    */
   public static void paintPage(Graphics g, fendato.report.PreviewPage page) {
      java.awt.Dimension size = page.getSize();
      fendato.report.StylePage spage = page.getStylePage();

      g.setColor(Color.white);
      g.fillRect(0, 0, size.width, size.height);

      if(spage != null) {
         Graphics2D g2 = (Graphics2D) g.create();
         double scale = page.getZoom() * 72 / spage.getPageResolution();
         fendato.report.Margin pmargin = fendato.report.ReportSheet.getPrinterMargin();

         g2.scale(scale, scale);
         g2.translate(pmargin.left * 72, pmargin.top * 72);
         spage.print(g2);
         g2.dispose();
      }
   }

   /**
    * Add a key listener to a component and all components in it.
    */
   public static void registerKeyListener(java.awt.Component comp,
                                          java.awt.event.KeyListener listener)
   {
      comp.addKeyListener(listener);

      if(comp instanceof java.awt.Container) {
         java.awt.Component[] comps = ((java.awt.Container) comp).getComponents();

         for(int i = 0; i < comps.length; i++) {
            registerKeyListener(comps[i], listener);
         }
      }
   }
}
