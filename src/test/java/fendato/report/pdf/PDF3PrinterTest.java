package fendato.report.pdf;

import fendato.report.StylePage;
import fendato.report.StyleSheet;
import fendato.report.internal.ChartElementDef;
import fendato.report.internal.TextPainter;
import fendato.report.io.PSGenerator;
import fendato.report.lens.DefaultChartLens;
import fendato.report.painter.ImagePainter;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

class PDF3PrinterTest {
   /**
    * Pages printed on the PDF printer make a document with a page per page,
    * its text in a standard font and its images as image objects; the cross
    * reference table points at each object.
    */
   @Test
   void printPages() throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      PDF3Printer printer = new PDF3Printer(out);
      printer.setCompressText(false);

      for(int i = 0; i < 2; i++) {
         printer.reset();
         printer.setOrientation(i == 0 ? 1 : 0);
         page(i == 0 ? new Dimension(612, 792) : new Dimension(792, 612)).print(printer);
         printer.dispose();
      }

      assertEquals(2, printer.getPageCount());
      printer.close();
      String pdf = out.toString("ISO-8859-1");

      assertTrue(pdf.startsWith("%PDF-1.3"));
      assertTrue(pdf.contains("/Count 2"));
      assertTrue(pdf.contains("/MediaBox [0 0 612 792]"));
      assertTrue(pdf.contains("/MediaBox [0 0 792 612]"));
      assertTrue(pdf.contains("(Total \\(net\\)) Tj"));
      assertTrue(pdf.contains("/BaseFont /Helvetica"));
      assertTrue(pdf.contains("/Subtype /Image"));

      // each cross reference entry gives the offset of its object
      Matcher m = Pattern.compile("startxref\n(\\d+)").matcher(pdf);
      assertTrue(m.find());
      String[] xref = pdf.substring(Integer.parseInt(m.group(1))).split("\n");
      int count = Integer.parseInt(xref[1].split(" ")[1]);

      for(int i = 1; i < count; i++) {
         int off = Integer.parseInt(xref[2 + i].substring(0, 10));
         assertTrue(pdf.startsWith(i + " 0 obj", off), "object " + i);
      }
   }

   /**
    * A chart of a report printed to PDF and to PostScript is drawn whole:
    * each bar is filled inside the clip it is drawn in, the chart's area
    * on the page, not the area moved by the chart's own translation.
    */
   @Test
   void chartPrintedWhole() throws Exception {
      for(int pdf = 0; pdf < 2; pdf++) {
         StyleSheet sheet = new StyleSheet();
         ChartElementDef chart = new ChartElementDef(sheet, new DefaultChartLens(
            new String[] {"2023"}, new String[] {"east", "west", "north", "south", "central"},
            new Number[][] {{10, 7, 20, 1, 30}}), 5, 3);
         chart.getChartDescriptor().getPlotDescriptor().setColor(0, new Color(10, 20, 200));
         sheet.addText("Sales by region");
         sheet.addElement(chart);
         ByteArrayOutputStream out = new ByteArrayOutputStream();

         if(pdf == 1) {
            PDF3Generator gen = new PDF3Generator(out);
            gen.getPrinter().setCompressText(false);
            gen.generate(sheet);
         }
         else {
            new PSGenerator(out).generate(sheet);
         }

         String ops = out.toString("ISO-8859-1");
         int bars = pdf == 1 ? fillsInClip(ops, "\nq\n", "W n\n", "f Q") :
            fillsInClip(ops, "\ngsave\n", "clip newpath\n", "fill grestore");

         assertTrue(bars >= 5, "bars: " + bars);
      }
   }

   /**
    * Count the fills of the first bar color (10, 20, 200) in the drawing
    * operators of a page, checking that each lies inside its clip.
    */
   private static int fillsInClip(String ops, String begin, String clipOp, String fillOp) {
      Pattern color = Pattern.compile("([\\d.]+) ([\\d.]+) ([\\d.]+) (?:rg|setrgbcolor)\n");
      int n = 0;

      for(String block : ops.split(begin)) {
         int at = block.indexOf(clipOp);
         Matcher m = color.matcher(block);

         if(at < 0 || !block.contains(fillOp) || !m.find(at) ||
            Math.round(Float.parseFloat(m.group(3)) * 255) != 200 ||
            Math.round(Float.parseFloat(m.group(1)) * 255) != 10)
         {
            continue;
         }

         Rectangle2D clip = bounds(block.substring(0, at));
         Rectangle2D fill = bounds(block.substring(m.end()));

         clip.setRect(clip.getX() - 1, clip.getY() - 1, clip.getWidth() + 2,
                      clip.getHeight() + 2);
         assertTrue(clip.contains(fill), "fill " + fill + " outside clip " + clip);
         n++;
      }

      return n;
   }

   /**
    * Get the bounds of the points of a path (moves and lines).
    */
   private static Rectangle2D bounds(String path) {
      Matcher m = Pattern.compile("(-?[\\d.]+) (-?[\\d.]+) (?:m|l|moveto|lineto)\n")
         .matcher(path);
      Rectangle2D r = null;

      while(m.find()) {
         double x = Double.parseDouble(m.group(1)), y = Double.parseDouble(m.group(2));

         if(r == null) {
            r = new Rectangle2D.Double(x, y, 0, 0);
         }
         else {
            r.add(x, y);
         }
      }

      return r;
   }

   static StylePage page(Dimension size) {
      BufferedImage red = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
      Graphics g = red.getGraphics();
      g.setColor(Color.red);
      g.fillRect(0, 0, 2, 2);
      g.dispose();

      TextPainter text = new TextPainter(null);
      text.setText("Total (net)");

      StylePage page = new StylePage(size);
      page.addPaintable(new Box(new Rectangle(10, 10, 40, 20), new ImagePainter(red)));
      page.addPaintable(new Box(new Rectangle(10, 40, 80, 20), text));
      return page;
   }

   static class Box implements fendato.report.Paintable {
      Box(Rectangle bounds, fendato.report.Painter painter) {
         this.bounds = bounds;
         this.painter = painter;
      }

      public void paint(Graphics g) {
         painter.paint(g, bounds.x, bounds.y, bounds.width, bounds.height);
      }

      public Rectangle getBounds() {
         return bounds;
      }

      public void setLocation(Point loc) {
      }

      public fendato.report.ReportElement getElement() {
         return null;
      }

      Rectangle bounds;
      fendato.report.Painter painter;
   }
}
