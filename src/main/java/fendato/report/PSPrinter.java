package fendato.report;

import fendato.report.internal.CustomGraphics;
import fendato.report.internal.EmptyGraphics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.PrintJob;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * A graphics that writes PostScript: each page printed on it (from the
 * first drawing until it is disposed) becomes a page of the document.
 * Coordinates are points (72 per inch) from the top left of the page.
 */
public class PSPrinter extends EmptyGraphics implements CustomGraphics {
   /**
    * Create a printer writing to a stream.
    */
   public PSPrinter(OutputStream out) {
      this.out = new PrintWriter(out);
   }

   /**
    * Write the document header, once.
    */
   public void startDoc() {
      if(!started) {
         started = true;
         out.println("%!PS-Adobe-3.0");
         out.println("%%Creator: fendato report");
         out.println("%%Pages: (atend)");
         out.println("%%EndComments");
      }
   }

   /**
    * End the page printed so far and set the graphics state back to its
    * start (black, the default font, no clip, no transform) for the next
    * page.
    */
   public void reset() {
      endPage();
      states.clear();
      color = Color.black;
      paint = Color.black;
      font = new Font("Dialog", Font.PLAIN, 10);
      stroke = new BasicStroke();
      clip = null;
      transform = new AffineTransform();
   }

   /**
    * Set the orientation of the next page: 0 for landscape, 1 for portrait.
    */
   @Override
   public void setOrientation(int orient) {
      this.orient = orient;
   }

   /**
    * Set the paper size in inches.
    */
   public void setPageSize(Size size) {
      this.size = size;
   }

   /**
    * Get the paper size in inches.
    */
   public Size getPageSize() {
      return size;
   }

   /**
    * Get a print job of the document: its pages are the size of the paper in
    * points, its graphics is this printer.
    */
   public PrintJob getPrintJob() {
      return new PrintJob() {
         @Override
         public Graphics getGraphics() {
            return PSPrinter.this;
         }

         @Override
         public Dimension getPageDimension() {
            return new Dimension((int) (size.width * 72), (int) (size.height * 72));
         }

         @Override
         public int getPageResolution() {
            return 72;
         }

         @Override
         public boolean lastPageFirst() {
            return false;
         }

         @Override
         public void end() {
            close();
         }
      };
   }

   /**
    * Flush the output.
    */
   public void flush() {
      endPage();
      out.flush();
   }

   /**
    * End the document and close the stream.
    */
   public void close() {
      if(closed) {
         return;
      }

      startDoc();
      endPage();
      out.println("%%Trailer");
      out.println("%%Pages: " + pages);
      out.println("%%EOF");
      out.close();
      closed = true;
   }

   /**
    * Get a graphics of the page: the printer itself, its state kept to be
    * given back when the copy is disposed.
    */
   @Override
   public Graphics create() {
      states.push(new Object[] {color, paint, font, stroke, clip == null ? null :
         new java.awt.Rectangle(clip), new AffineTransform(transform)});
      return this;
   }

   /**
    * Dispose a copy (give the state back), or end the page printed on the
    * printer.
    */
   @Override
   public void dispose() {
      if(states.isEmpty()) {
         endPage();
         return;
      }

      Object[] state = (Object[]) states.pop();

      color = (Color) state[0];
      paint = (java.awt.Paint) state[1];
      font = (Font) state[2];
      stroke = (java.awt.Stroke) state[3];
      clip = (java.awt.Rectangle) state[4];
      transform = (AffineTransform) state[5];
   }

   /**
    * Get the number of pages written.
    */
   public int getPageCount() {
      return pages;
   }

   /**
    * Start a page at the first drawing on it.
    */
   private void startPage() {
      if(inPage) {
         return;
      }

      startDoc();
      inPage = true;
      pages++;

      double pw = size.width * 72, ph = size.height * 72;
      boolean landscape = orient == StyleConstants.LANDSCAPE && ph > pw;

      out.println("%%Page: " + pages + " " + pages);
      out.println("gsave");

      // the page is drawn from the top left corner, y down
      if(landscape) {
         out.println("90 rotate 1 -1 scale");
      }
      else {
         out.println("0 " + fmt(ph) + " translate 1 -1 scale");
      }
   }

   private void endPage() {
      if(inPage) {
         out.println("grestore");
         out.println("showpage");
         inPage = false;
      }
   }

   /**
    * Stroke a shape with the line width of the stroke.
    */
   @Override
   public void draw(Shape s) {
      float width = stroke instanceof BasicStroke ? ((BasicStroke) stroke).getLineWidth() : 1;

      startPage();
      out.println("gsave");
      writeClip();
      writeColor();
      writePath(s);
      out.println(fmt(width) + " setlinewidth stroke grestore");
   }

   /**
    * Fill a shape.
    */
   @Override
   public void fill(Shape s) {
      startPage();
      out.println("gsave");
      writeClip();
      writeColor();
      writePath(s);
      out.println("fill grestore");
   }

   /**
    * Draw a string with its baseline at y, in a PostScript font like the
    * current font.
    */
   @Override
   public void drawString(String str, float x, float y) {
      if(str == null || str.length() == 0) {
         return;
      }

      startPage();
      out.println("gsave");
      writeClip();
      writeColor();
      writeTransform();
      out.println("/" + getPSFont(font) + " findfont " + fmt(font.getSize2D()) +
                  " scalefont setfont");
      out.println(fmt(x) + " " + fmt(y) + " moveto 1 -1 scale (" + escape(str) +
                  ") show grestore");
   }

   @Override
   public boolean drawImage(Image img, int x, int y, ImageObserver obs) {
      return drawImage(img, x, y, img.getWidth(null), img.getHeight(null), obs);
   }

   @Override
   public boolean drawImage(Image img, int x, int y, Color bg, ImageObserver obs) {
      return drawImage(img, x, y, img.getWidth(null), img.getHeight(null), obs);
   }

   @Override
   public boolean drawImage(Image img, int x, int y, int w, int h, Color bg,
                            ImageObserver obs) {
      return drawImage(img, x, y, w, h, obs);
   }

   /**
    * Draw an image scaled into an area, as an RGB color image.
    */
   @Override
   public boolean drawImage(Image img, int x, int y, int w, int h, ImageObserver obs) {
      BufferedImage buf = toRGBImage(img);

      if(buf == null) {
         return false;
      }

      int iw = buf.getWidth(), ih = buf.getHeight();

      startPage();
      out.println("gsave");
      writeClip();
      writeTransform();
      out.println(x + " " + y + " translate " + w + " " + h + " scale");
      out.println(iw + " " + ih + " 8 [" + iw + " 0 0 " + ih + " 0 0]");
      out.println("{currentfile " + (iw * 3) + " string readhexstring pop} false 3 colorimage");

      StringBuilder line = new StringBuilder();

      for(int yy = 0; yy < ih; yy++) {
         for(int xx = 0; xx < iw; xx++) {
            line.append(String.format("%06x", buf.getRGB(xx, yy) & 0xffffff));

            if(line.length() >= 72) {
               out.println(line);
               line.setLength(0);
            }
         }
      }

      if(line.length() > 0) {
         out.println(line);
      }

      out.println("grestore");
      return true;
   }

   /**
    * Write the current transform as a concat.
    */
   private void writeTransform() {
      if(!transform.isIdentity()) {
         double[] m = new double[6];
         transform.getMatrix(m);
         out.println("[" + fmt(m[0]) + " " + fmt(m[1]) + " " + fmt(m[2]) + " " + fmt(m[3]) +
                     " " + fmt(m[4]) + " " + fmt(m[5]) + "] concat");
      }
   }

   /**
    * Write the clip (in page coordinates).
    */
   private void writeClip() {
      if(clip != null) {
         writePath(clip, null);
         out.println("clip newpath");
      }
   }

   private void writeColor() {
      Color c = color == null ? Color.black : color;
      out.println(fmt(c.getRed() / 255.0) + " " + fmt(c.getGreen() / 255.0) + " " +
                  fmt(c.getBlue() / 255.0) + " setrgbcolor");
   }

   private void writePath(Shape s) {
      writePath(s, transform);
   }

   /**
    * Write a shape as a path.
    */
   private void writePath(Shape s, AffineTransform tx) {
      PathIterator iter = s.getPathIterator(tx);
      double[] c = new double[6];
      double cx = 0, cy = 0, mx = 0, my = 0;

      out.println("newpath");

      while(!iter.isDone()) {
         switch(iter.currentSegment(c)) {
         case PathIterator.SEG_MOVETO:
            out.println(fmt(c[0]) + " " + fmt(c[1]) + " moveto");
            mx = cx = c[0];
            my = cy = c[1];
            break;
         case PathIterator.SEG_LINETO:
            out.println(fmt(c[0]) + " " + fmt(c[1]) + " lineto");
            cx = c[0];
            cy = c[1];
            break;
         case PathIterator.SEG_QUADTO:
            double x1 = cx + 2.0 / 3 * (c[0] - cx), y1 = cy + 2.0 / 3 * (c[1] - cy);
            double x2 = c[2] + 2.0 / 3 * (c[0] - c[2]), y2 = c[3] + 2.0 / 3 * (c[1] - c[3]);
            out.println(fmt(x1) + " " + fmt(y1) + " " + fmt(x2) + " " + fmt(y2) + " " +
                        fmt(c[2]) + " " + fmt(c[3]) + " curveto");
            cx = c[2];
            cy = c[3];
            break;
         case PathIterator.SEG_CUBICTO:
            out.println(fmt(c[0]) + " " + fmt(c[1]) + " " + fmt(c[2]) + " " + fmt(c[3]) + " " +
                        fmt(c[4]) + " " + fmt(c[5]) + " curveto");
            cx = c[4];
            cy = c[5];
            break;
         default:
            out.println("closepath");
            cx = mx;
            cy = my;
         }

         iter.next();
      }
   }

   /**
    * Get the PostScript font like a font: Helvetica, Times or Courier, bold
    * and italic.
    */
   private static String getPSFont(Font font) {
      String name = font.getName().toLowerCase();
      boolean bold = font.isBold(), italic = font.isItalic();

      if(name.contains("serif") && !name.contains("sans") || name.contains("times")) {
         return bold ? (italic ? "Times-BoldItalic" : "Times-Bold") :
            (italic ? "Times-Italic" : "Times-Roman");
      }

      String base = name.contains("mono") || name.contains("courier") ? "Courier" : "Helvetica";
      String style = bold ? (italic ? "-BoldOblique" : "-Bold") : (italic ? "-Oblique" : "");
      return base + style;
   }

   /**
    * Escape a string for a PostScript string literal.
    */
   private static String escape(String str) {
      StringBuilder buf = new StringBuilder();

      for(int i = 0; i < str.length(); i++) {
         char ch = str.charAt(i);

         if(ch == '(' || ch == ')' || ch == '\\') {
            buf.append('\\').append(ch);
         }
         else if(ch < 32 || ch > 126) {
            buf.append(ch > 255 ? '?' : ch < 32 ? ' ' : ch);
         }
         else {
            buf.append(ch);
         }
      }

      return buf.toString();
   }

   private static String fmt(double v) {
      if(v == Math.rint(v)) {
         return Long.toString((long) v);
      }

      return String.format(java.util.Locale.US, "%.3f", v);
   }

   private java.util.Stack states = new java.util.Stack();
   private PrintWriter out;
   private Size size = new Size(8.5, 11);
   private int orient = StyleConstants.PORTRAIT;
   private boolean started = false;
   private boolean inPage = false;
   private boolean closed = false;
   private int pages = 0;
}
