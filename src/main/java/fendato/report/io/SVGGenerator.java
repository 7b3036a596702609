package fendato.report.io;

import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.Size;
import fendato.report.StylePage;
import fendato.report.internal.Common;
import fendato.report.internal.IndexedEnumeration;
import fendato.report.internal.ReportGenerator;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

/**
 * Generates a SVG file for a report. The pages are painted one below
 * another into a single SVG document.
 */
public class SVGGenerator extends AbstractGenerator {
   public SVGGenerator(OutputStream o) {
      // This is the only constructor, so an output stream is always supplied.
      setOutput(o);
   }

   /**
    * Not used in SVG.
    */
   @Override
   public void setPageSize(Size sz) {
      // not applicable
   }

   /**
    * Not used in SVG.
    */
   public Dimension getPageSize() {
      // Always null, since pages take their own dimensions.
      return null;
   }

   /**
    * Generate report from given a <tt>ReportSheet</tt> and
    * a page enumeration. If e is not null, a report doesn't
    * have to be fully generated provided the e contains
    * the exactly same pages.
    * @param report the original ReportSheet object.
    * @param e enumeration for sequential access to the pages, this
    * enumeration supports progress monitoring, the pages in the enumeration
    * will be disposed when the generator is done with them.
    */
   @Override
   public void generate(ReportSheet report, Enumeration e)
      throws IOException
   {
      if(e != null) {
         generate(e);
      }
      else {
         generate(report);
      }
   }

   /**
    * Generate report from given a ReportSheet.
    * @param report the ReportSheet to be exported.
    */
   @Override
   public void generate(ReportSheet report) throws IOException {
      // No page dimension is passed, unlike the PostScript generator.
      Enumeration pgs = ReportGenerator.generateAll(report);

      try {
         generate(pgs);
      }
      finally {
         // dispose of indexed enumeration when done
         if(pgs instanceof IndexedEnumeration) {
            ((IndexedEnumeration) pgs).dispose();
         }
      }
   }

   /**
    * Generate from an enumeration.
    */
   @Override
   public void generate(Enumeration e) throws IOException {
      try {
         writePages(e);
         getOutput().flush();
      }
      catch(NoSuchMethodError ex) {
         // A DOM version conflict is only logged and not rethrown, so the caller sees a normal
         // return.
         ReportLog.print("SVG generator conflict with DOM. Need to change " +
            "CLASSPATH to make the etools.jar or a 2.0 and later DOM JAR in " +
            "the front!", ReportLog.ERROR);
      }
      catch(IOException ex) {
         // IOExceptions pass through unchanged. Anything else is wrapped below, keeping only its
         // string form.
         throw ex;
      }
      catch(Exception ex) {
         throw new IOException(ex.toString());
      }
   }

   /**
    * Write pages in SVG format.
    */
   protected void writePages(Enumeration pages) throws Exception {
      // Get a DOMImplementation and create an XML document
      DOMImplementation domImpl = GenericDOMImplementation.getDOMImplementation();
      // The document is created with no namespace and a root element named svg.
      Document document = domImpl.createDocument(null, "svg", null);

      // Create an instance of the SVG Generator
      SVGGraphics2D svgGraphics = new SVGGraphics2D(document);

      // paint pages one below another
      int height = 0;
      int pagenum = 0;

      // After a cancel, the pages painted so far are still streamed out below.
      while(pages.hasMoreElements() && !cancelled) {
         StylePage page = (StylePage) pages.nextElement();
         Dimension size = page.getPageDimension();
         // Each page is drawn in a child graphics shifted down by the total height of earlier
         // pages, e.g. 792-high pages start at y = 0, 792, 1584.
         Graphics2D g = (Graphics2D) svgGraphics.create(0,
            height, size.width, size.height);

         // tell BufferedReport's paintable (e.g. TextImage)
         // to draw using vector format graphics
         g.setRenderingHint(Common.EXPORT_GRAPHICS, Common.VALUE_EXPORT_GRAPHICS_ON);

         fireProgressEvent(pagenum);
         page.print(g);
         height += size.height;
         g.dispose();
         pagenum++;
      }

      // Finally, stream out SVG to the output stream
      boolean useCSS = true; // we want to use CSS style attributes
      // The writer is flushed but not closed, so the caller's stream stays open.
      Writer out = new OutputStreamWriter(getOutput(), "UTF-8");
      svgGraphics.stream(out, useCSS);
      out.flush();
   }

   /**
    * Cancel the generation. Note if this is called by another thread, the
    * enumeration used by the generate thread should be closed as well.
    */
   @Override
   public void cancel() {
      cancelled = true;
   }

   // cancel flag
   private volatile boolean cancelled = false;
}
