package fendato.report.io;

import fendato.report.PSPrinter;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.Size;
import fendato.report.StyleConstants;
import fendato.report.StylePage;
import fendato.report.UserCatalog;
import fendato.report.internal.CustomGraphics;
import fendato.report.internal.IndexedEnumeration;
import fendato.report.internal.ReportGenerator;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * Generates PostScript file for a report. Each page is printed to the
 * PostScript printer as soon as it is taken from the page enumeration.<p>

 * To use this class, call <tt>generate</tt> to generate a report as
 * a PostScript file written to the output stream.
 */
public class PSGenerator extends AbstractGenerator {
   /**
    * Default constructor.
    */
   public PSGenerator() {
      super();
   }

   /**
    * Generates a report to given output stream.
    * @param o output stream to write report to.
    */
   public PSGenerator(OutputStream o) {
      super();
      setOutput(o);
   }

   /**
    * Create a document in PS format.
    * @param original the original ReportSheet object.
    * @param e enumeration for sequential access to the pages, this
    * enumeration supports progress monitoring, the pages in the enumeration
    * will be disposed when the generator is done with them.
    * @exception IOException if an I/O error occurs.
    */
   @Override
   public void generate(ReportSheet original, Enumeration e) throws IOException {
      if(e != null) {
         generate(e);
      }
      else {
         generate(original);
      }
   }

   /**
    * Create a document in PS format.
    * @param original the original ReportSheet object.
    */
   @Override
   public void generate(ReportSheet original) {
      int ori = original.getOrientation();
      Size aSize = original.getPageSize();

      // orientation 0 is landscape
      if(aSize != null) {
         // Pages are laid out at the rotated size, so a landscape page's width and height are
         // swapped before layout.
         setPageSize(ori == 0 ? aSize.rotate() : aSize);
      }

      if(original.getLocale() != null) {
         UserCatalog catalog = new UserCatalog(original.getLocale());
         catalog.localize(original);
      }

      // Pages are laid out for the dimension reported by the printer's print job, which is fetched
      // once and then cached in job.
      Enumeration pgs = ReportGenerator.generateAll(original,
         getPageDimension());
      generate(pgs);

      // dispose of indexed enumeration when done
      if(pgs instanceof IndexedEnumeration) {
         ((IndexedEnumeration) pgs).dispose();
      }
   }

   /**
    * Generate from an enumeration.
    */
   @Override
   public void generate(Enumeration e) {
      int i = 0;
      // Clear the flag so a generator cancelled earlier can run again.
      cancelled = false;

      // Cancellation is only checked between pages, so the page being printed always finishes.
      while(e.hasMoreElements() && !cancelled) {
         ReportLog.print("PS page " + i + " generation start at " +
                         System.currentTimeMillis(), ReportLog.TRACE);
         fireProgressEvent(i);

         StylePage page = (StylePage) e.nextElement();
         Dimension psize = page.getPageDimension();
         Graphics g = null;

         if(i == 0) {
            // Only the first page sets the printer page size. Dividing by 72 converts points to
            // inches, e.g. 612 x 792 becomes 8.5 x 11.
            setPageSize(new Size(psize.width / 72d, psize.height / 72d));
         }

         // Each call goes through getPrinter, so startDoc and reset run again for every page.
         g = getGraphics();
         // 0 is landscape, 1 is portrait
         ((CustomGraphics) g).setOrientation(psize.width > psize.height ?
                 StyleConstants.LANDSCAPE : StyleConstants.PORTRAIT);

         page.print(g);
         g.dispose();

         i++;
      }

      // The printer is flushed and closed even after a cancel, ending the document with the pages
      // printed so far.
      getPrinter().flush();
      getPrinter().close();
   }

   /**
    * Cancel the generation. Note if this is called by another thread, the
    * enumeration used by the generate thread should be closed as well.
    */
   @Override
   public void cancel() {
      cancelled = true;
   }

   /**
    * Get the printer used to generate PS document. The printer is created
    * on the output stream when first requested, and the document is started
    * and the printer reset on each call.
    */
   public PSPrinter getPrinter() {
      // The printer is bound to whatever output is set on first use, so setOutput must come before
      // any call that reaches here.
      if(printer == null) {
         printer = new PSPrinter(getOutput());
      }

      // This runs on every call, including calls made from setPageSize, getPageSize and
      // getGraphics.
      printer.startDoc();
      printer.reset();
      return printer;
   }

   protected Graphics getGraphics() {
      return getPrinter();
   }

   protected Dimension getPageDimension() {
      // The print job is requested once and reused for later dimension queries.
      if(job == null) {
         job = getPrinter().getPrintJob();
      }

      return job.getPageDimension();
   }

   /**
    * Override set the page size of the PS printer.
    */
   @Override
   public void setPageSize(Size sz) {
      getPrinter().setPageSize(sz);
   }

   /**
    * Get the page size of the PS printer.
    */
   public Size getPageSize() {
      return getPrinter().getPageSize();
   }

   // PostScript printer
   private PSPrinter printer = null;
   private PrintJob job = null;

   // cancel flag
   private volatile boolean cancelled = false;
}
