package fendato.report.pdf;

import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.Size;
import fendato.report.StyleConstants;
import fendato.report.StylePage;
import fendato.report.UserCatalog;
import fendato.report.internal.IndexedEnumeration;
import fendato.report.internal.ReportGenerator;
import fendato.report.io.AbstractGenerator;

import java.awt.Dimension;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * Generates a PDF document of a report: each page is printed on the PDF
 * printer, on paper of the page's size, and the document is written when
 * the last page is done.
 */
public class PDF3Generator extends AbstractGenerator {
   /**
    * Get a PDF generator writing to a stream.
    */
   public static PDF3Generator getPDFGenerator(OutputStream out) {
      return new PDF3Generator(out);
   }

   /**
    * Create a generator writing to a stream.
    */
   public PDF3Generator(OutputStream out) {
      setOutput(out);
   }

   /**
    * Get the printer the pages are printed on; its options (compression,
    * ASCII output, viewer settings) are set on it before generating.
    */
   public PDF3Printer getPrinter() {
      if(printer == null) {
         printer = new PDF3Printer(getOutput());
      }

      return printer;
   }

   /**
    * Set the paper size in inches.
    */
   @Override
   public void setPageSize(Size size) {
      getPrinter().setPageSize(size);
   }

   /**
    * Generate the PDF of a report: it is laid out on pages of its own size
    * (turned for landscape), in its locale.
    */
   @Override
   public void generate(ReportSheet sheet) throws IOException {
      Size size = sheet.getPageSize();

      if(size != null) {
         setPageSize(sheet.getOrientation() == 0 ? size.rotate() : size);
      }

      if(sheet.getLocale() != null) {
         new UserCatalog(sheet.getLocale()).localize(sheet);
      }

      Size psize = getPrinter().getPageSize();
      Enumeration pages = ReportGenerator.generateAll(sheet,
         new Dimension((int) (psize.width * 72), (int) (psize.height * 72)));

      try {
         generate(pages);
      }
      finally {
         if(pages instanceof IndexedEnumeration) {
            ((IndexedEnumeration) pages).dispose();
         }
      }
   }

   /**
    * Generate the PDF of pages, or of the report if there are no pages.
    */
   @Override
   public void generate(ReportSheet sheet, Enumeration pages) throws IOException {
      if(pages != null) {
         generate(pages);
      }
      else {
         generate(sheet);
      }
   }

   /**
    * Generate the PDF of pages (StylePage).
    */
   @Override
   public void generate(Enumeration pages) throws IOException {
      PDF3Printer printer = getPrinter();
      int i = 0;

      cancelled = false;

      while(pages.hasMoreElements() && !cancelled) {
         StylePage page = (StylePage) pages.nextElement();
         Dimension psize = page.getPageDimension();

         fireProgressEvent(i++);
         ReportLog.print("PDF page " + i, ReportLog.TRACE);
         printer.reset();
         printer.setPageSize(new Size(psize.width / 72d, psize.height / 72d));
         printer.setOrientation(psize.width > psize.height ? StyleConstants.LANDSCAPE : StyleConstants.PORTRAIT);
         page.print(printer);
         printer.dispose();
      }

      printer.close();
   }

   /**
    * Stop generating after the page being printed.
    */
   @Override
   public void cancel() {
      cancelled = true;
   }

   private PDF3Printer printer;
   private volatile boolean cancelled = false;
}
