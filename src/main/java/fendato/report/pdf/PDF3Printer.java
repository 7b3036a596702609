package fendato.report.pdf;

import fendato.report.Paintable;
import fendato.report.Size;
import fendato.report.StyleConstants;
import fendato.report.internal.CustomGraphics;
import fendato.report.internal.EmptyGraphics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Stack;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

/**
 * A graphics that writes a PDF document: each page printed on it (from the
 * first drawing until it is disposed) becomes a page of the document, which
 * is written when the printer is closed. Text is written in the standard
 * PDF fonts, images as RGB images. Coordinates are points (72 per inch) from
 * the top left of the page.
 */
public class PDF3Printer extends EmptyGraphics implements PDFDevice, CustomGraphics {
   /**
    * Create a printer writing to a stream.
    */
   public PDF3Printer(OutputStream out) {
      this.out = out;
   }

   /**
    * Set if page contents are compressed.
    */
   public void setCompressText(boolean compress) {
      this.compressText = compress;
   }

   /**
    * Set if images are compressed.
    */
   public void setCompressImage(boolean compress) {
      this.compressImage = compress;
   }

   /**
    * Set if the document is written in ASCII only (streams hex encoded).
    */
   public void setAsciiOnly(boolean ascii) {
      this.ascii = ascii;
   }

   /**
    * Set if symbol characters are shown in the Symbol font.
    */
   public void setMapSymbols(boolean map) {
      this.mapSymbols = map;
   }

   /**
    * Set if the viewer opens the document with its bookmarks shown.
    */
   public void setOpenBookmark(boolean open) {
      this.openBookmark = open;
   }

   /**
    * Set if the viewer opens the document with its page thumbnails shown.
    */
   public void setOpenThumbnail(boolean open) {
      this.openThumbnail = open;
   }

   /**
    * Set if the viewer scales the pages to the paper when printing.
    */
   public void setPrintScaling(boolean scaling) {
      this.printScaling = scaling;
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
    * Set the orientation of the next page: 0 for landscape, 1 for portrait.
    */
   @Override
   public void setOrientation(int orient) {
      this.orient = orient;
   }

   /**
    * Form fields are painted as they show.
    */
   @Override
   public boolean addField(Paintable field) {
      return false;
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
    * Get the number of pages printed.
    */
   public int getPageCount() {
      return pages.size() + (page != null ? 1 : 0);
   }

   /**
    * End the page printed so far and set the graphics state back to its
    * start for the next page.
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
    * Write the document and close the stream.
    */
   public void close() throws IOException {
      if(closed) {
         return;
      }

      endPage();
      closed = true;

      try {
         writeDocument();
      }
      finally {
         out.close();
      }
   }

   private void startPage() {
      if(page != null) {
         return;
      }

      double pw = size.width * 72, ph = size.height * 72;

      if(orient == StyleConstants.LANDSCAPE && ph > pw) {
         double t = pw;
         pw = ph;
         ph = t;
      }

      page = new StringBuilder();
      pageW = pw;
      pageH = ph;
      // drawing from the top left corner, y down
      page.append("1 0 0 -1 0 ").append(fmt(ph)).append(" cm\n");
   }

   private void endPage() {
      if(page != null) {
         pages.addElement(new Object[] {page.toString(), Double.valueOf(pageW),
            Double.valueOf(pageH), pageImages});
         page = null;
         pageImages = new Vector();
      }
   }

   /**
    * Stroke a shape with the line width of the stroke.
    */
   @Override
   public void draw(Shape s) {
      float width = stroke instanceof BasicStroke ? ((BasicStroke) stroke).getLineWidth() : 1;

      startPage();
      page.append("q\n");
      writeClip();
      writeColor("RG");
      page.append(fmt(width)).append(" w\n");
      writePath(s, transform);
      page.append("S Q\n");
   }

   /**
    * Fill a shape.
    */
   @Override
   public void fill(Shape s) {
      startPage();
      page.append("q\n");
      writeClip();
      writeColor("rg");
      writePath(s, transform);
      page.append("f Q\n");
   }

   /**
    * Draw a string with its baseline at y, in a standard font like the
    * current font.
    */
   @Override
   public void drawString(String str, float x, float y) {
      if(str == null || str.length() == 0) {
         return;
      }

      startPage();
      page.append("q\n");
      writeClip();
      writeTransform();
      writeColor("rg");
      page.append("BT /").append(getFontName(font)).append(" ")
         .append(fmt(font.getSize2D())).append(" Tf 1 0 0 -1 ").append(fmt(x)).append(" ")
         .append(fmt(y)).append(" Tm (").append(escape(str)).append(") Tj ET Q\n");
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
    * Draw an image scaled into an area.
    */
   @Override
   public boolean drawImage(Image img, int x, int y, int w, int h, ImageObserver obs) {
      BufferedImage buf = toRGBImage(img);

      if(buf == null) {
         return false;
      }

      int iw = buf.getWidth(), ih = buf.getHeight();

      startPage();
      String name = "Im" + (++imageCount);
      pageImages.addElement(new Object[] {name, buf});
      page.append("q\n");
      writeClip();
      writeTransform();
      // the image is drawn upright in the flipped page space
      page.append(w).append(" 0 0 ").append(-h).append(" ").append(x).append(" ")
         .append(y + h).append(" cm /").append(name).append(" Do Q\n");
      return true;
   }

   private void writeTransform() {
      if(!transform.isIdentity()) {
         double[] m = new double[6];
         transform.getMatrix(m);
         page.append(fmt(m[0])).append(" ").append(fmt(m[1])).append(" ").append(fmt(m[2]))
            .append(" ").append(fmt(m[3])).append(" ").append(fmt(m[4])).append(" ")
            .append(fmt(m[5])).append(" cm\n");
      }
   }

   private void writeClip() {
      if(clip != null) {
         writePath(clip, null);
         page.append("W n\n");
      }
   }

   private void writeColor(String op) {
      Color c = color == null ? Color.black : color;
      page.append(fmt(c.getRed() / 255.0)).append(" ").append(fmt(c.getGreen() / 255.0))
         .append(" ").append(fmt(c.getBlue() / 255.0)).append(" ").append(op).append("\n");
   }

   private void writePath(Shape s, AffineTransform tx) {
      PathIterator iter = s.getPathIterator(tx);
      double[] c = new double[6];
      double lx = 0, ly = 0;

      while(!iter.isDone()) {
         switch(iter.currentSegment(c)) {
         case PathIterator.SEG_MOVETO:
            page.append(fmt(c[0])).append(" ").append(fmt(c[1])).append(" m\n");
            lx = c[0];
            ly = c[1];
            break;
         case PathIterator.SEG_LINETO:
            page.append(fmt(c[0])).append(" ").append(fmt(c[1])).append(" l\n");
            lx = c[0];
            ly = c[1];
            break;
         case PathIterator.SEG_QUADTO:
            // a quadratic curve as the cubic curve of the same shape
            page.append(fmt(lx + 2 * (c[0] - lx) / 3)).append(" ")
               .append(fmt(ly + 2 * (c[1] - ly) / 3)).append(" ")
               .append(fmt(c[2] + 2 * (c[0] - c[2]) / 3)).append(" ")
               .append(fmt(c[3] + 2 * (c[1] - c[3]) / 3)).append(" ")
               .append(fmt(c[2])).append(" ").append(fmt(c[3])).append(" c\n");
            lx = c[2];
            ly = c[3];
            break;
         case PathIterator.SEG_CUBICTO:
            page.append(fmt(c[0])).append(" ").append(fmt(c[1])).append(" ").append(fmt(c[2]))
               .append(" ").append(fmt(c[3])).append(" ").append(fmt(c[4])).append(" ")
               .append(fmt(c[5])).append(" c\n");
            lx = c[4];
            ly = c[5];
            break;
         default:
            page.append("h\n");
         }

         iter.next();
      }
   }

   /**
    * Get the resource name of the standard font like a font, registering
    * it for the document.
    */
   private String getFontName(Font font) {
      String name = font.getName().toLowerCase();
      boolean bold = font.isBold(), italic = font.isItalic();
      String base;

      if(mapSymbols && name.contains("symbol")) {
         base = "Symbol";
      }
      else if(name.contains("serif") && !name.contains("sans") || name.contains("times")) {
         base = bold ? (italic ? "Times-BoldItalic" : "Times-Bold") :
            (italic ? "Times-Italic" : "Times-Roman");
      }
      else {
         String fam = name.contains("mono") || name.contains("courier") ? "Courier" :
            "Helvetica";
         base = fam + (bold ? (italic ? "-BoldOblique" : "-Bold") :
                       (italic ? "-Oblique" : ""));
      }

      String res = (String) fonts.get(base);

      if(res == null) {
         res = "F" + (fonts.size() + 1);
         fonts.put(base, res);
      }

      return res;
   }

   /**
    * Escape a string for a PDF string literal in WinAnsi encoding.
    */
   private static String escape(String str) {
      StringBuilder buf = new StringBuilder();

      for(int i = 0; i < str.length(); i++) {
         char ch = str.charAt(i);

         if(ch == '(' || ch == ')' || ch == '\\') {
            buf.append('\\').append(ch);
         }
         else if(ch < 32 || ch > 255) {
            buf.append(ch < 32 ? ' ' : '?');
         }
         else if(ch > 126) {
            buf.append('\\').append(Integer.toOctalString(ch));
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

      return String.format(Locale.US, "%.3f", v);
   }

   /**
    * Write the objects of the document: catalog, pages, fonts, images,
    * page contents, cross references and trailer.
    */
   private void writeDocument() throws IOException {
      ByteArrayOutputStream doc = new ByteArrayOutputStream();
      Vector offsets = new Vector();
      int npages = pages.size();
      // objects: 1 catalog, 2 pages, then fonts, then per page: page, contents, images
      int fontBase = 3;
      Vector fontNames = new Vector(fonts.keySet());
      int pageBase = fontBase + fontNames.size();

      write(doc, "%PDF-1.3\n%\u00e2\u00e3\u00cf\u00d3\n");

      String mode = openBookmark ? "/PageMode /UseOutlines " :
         openThumbnail ? "/PageMode /UseThumbs " : "";
      String prefs = printScaling ? "" : "/ViewerPreferences << /PrintScaling /None >> ";
      startObject(doc, offsets, "<< /Type /Catalog /Pages 2 0 R " + mode + prefs + ">>");

      StringBuilder kids = new StringBuilder();
      int obj = pageBase;
      int[] pageObjs = new int[npages];

      for(int i = 0; i < npages; i++) {
         Vector imgs = (Vector) ((Object[]) pages.elementAt(i))[3];
         pageObjs[i] = obj;
         kids.append(obj).append(" 0 R ");
         obj += 2 + imgs.size();
      }

      startObject(doc, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + npages + " >>");

      StringBuilder fontRes = new StringBuilder();

      for(int i = 0; i < fontNames.size(); i++) {
         String base = (String) fontNames.elementAt(i);
         String enc = "Symbol".equals(base) ? "" : " /Encoding /WinAnsiEncoding";

         startObject(doc, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /" + base + enc +
                     " >>");
         fontRes.append("/").append(fonts.get(base)).append(" ").append(fontBase + i)
            .append(" 0 R ");
      }

      for(int i = 0; i < npages; i++) {
         Object[] pg = (Object[]) pages.elementAt(i);
         Vector imgs = (Vector) pg[3];
         StringBuilder xobjs = new StringBuilder();

         for(int k = 0; k < imgs.size(); k++) {
            xobjs.append("/").append(((Object[]) imgs.elementAt(k))[0]).append(" ")
               .append(pageObjs[i] + 2 + k).append(" 0 R ");
         }

         startObject(doc, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " +
                     fmt(((Double) pg[1]).doubleValue()) + " " +
                     fmt(((Double) pg[2]).doubleValue()) + "] /Contents " + (pageObjs[i] + 1) +
                     " 0 R /Resources << /ProcSet [/PDF /Text /ImageC] /Font << " + fontRes +
                     ">> /XObject << " + xobjs + ">> >> >>");
         writeStream(doc, offsets, "", ((String) pg[0]).getBytes("ISO-8859-1"), compressText);

         for(int k = 0; k < imgs.size(); k++) {
            BufferedImage img = (BufferedImage) ((Object[]) imgs.elementAt(k))[1];
            byte[] rgb = new byte[img.getWidth() * img.getHeight() * 3];
            int n = 0;

            for(int y = 0; y < img.getHeight(); y++) {
               for(int x = 0; x < img.getWidth(); x++) {
                  int p = img.getRGB(x, y);
                  rgb[n++] = (byte) (p >> 16);
                  rgb[n++] = (byte) (p >> 8);
                  rgb[n++] = (byte) p;
               }
            }

            writeStream(doc, offsets, "/Type /XObject /Subtype /Image /Width " + img.getWidth() +
                        " /Height " + img.getHeight() +
                        " /ColorSpace /DeviceRGB /BitsPerComponent 8 ", rgb, compressImage);
         }
      }

      int xref = doc.size();

      write(doc, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");

      for(int i = 0; i < offsets.size(); i++) {
         write(doc, String.format("%010d 00000 n \n", offsets.elementAt(i)));
      }

      write(doc, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" +
            xref + "\n%%EOF\n");
      out.write(doc.toByteArray());
   }

   private static void startObject(ByteArrayOutputStream doc, Vector offsets, String dict)
      throws IOException
   {
      offsets.addElement(Integer.valueOf(doc.size()));
      write(doc, offsets.size() + " 0 obj\n" + dict + "\nendobj\n");
   }

   /**
    * Write a stream object, deflated if asked, hex encoded in ASCII only
    * documents.
    */
   private void writeStream(ByteArrayOutputStream doc, Vector offsets, String dict, byte[] data,
                            boolean compress) throws IOException {
      Vector filters = new Vector();

      if(compress) {
         ByteArrayOutputStream buf = new ByteArrayOutputStream();
         DeflaterOutputStream zip = new DeflaterOutputStream(buf);

         zip.write(data);
         zip.close();
         data = buf.toByteArray();
         filters.insertElementAt("/FlateDecode", 0);
      }

      if(ascii) {
         StringBuilder hex = new StringBuilder();

         for(int i = 0; i < data.length; i++) {
            hex.append(String.format("%02x", data[i] & 0xff));

            if(i % 40 == 39) {
               hex.append('\n');
            }
         }

         hex.append('>');
         data = hex.toString().getBytes("ISO-8859-1");
         filters.insertElementAt("/ASCIIHexDecode", 0);
      }

      String filter = filters.isEmpty() ? "" : "/Filter [" + String.join(" ", filters) + "] ";

      offsets.addElement(Integer.valueOf(doc.size()));
      write(doc, offsets.size() + " 0 obj\n<< " + dict + filter + "/Length " + data.length +
            " >>\nstream\n");
      doc.write(data);
      write(doc, "\nendstream\nendobj\n");
   }

   private static void write(ByteArrayOutputStream doc, String str) throws IOException {
      doc.write(str.getBytes("ISO-8859-1"));
   }

   private OutputStream out;
   private Size size = new Size(8.5, 11);
   private int orient = StyleConstants.PORTRAIT;
   private boolean compressText = true;
   private boolean compressImage = true;
   private boolean ascii = false;
   private boolean mapSymbols = true;
   private boolean openBookmark = false;
   private boolean openThumbnail = false;
   private boolean printScaling = true;
   private boolean closed = false;
   private StringBuilder page;
   private double pageW, pageH;
   private Vector pageImages = new Vector();
   private Vector pages = new Vector();
   private Hashtable fonts = new Hashtable();
   private int imageCount = 0;
   private Stack states = new Stack();
}
