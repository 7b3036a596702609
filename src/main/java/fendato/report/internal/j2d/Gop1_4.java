/*
 * Supplies Java2D printing and text support on top of Gop1_3. getSystemPrinters and print look up
 * print services that accept auto-detected input streams; print then drives a PrinterJob over the
 * given pages wrapped in a StyleBook. drawString draws with anti-aliasing switched off and falls
 * back to the parent class for non-Graphics2D contexts. reorderBidi turns mixed-direction text
 * into left-to-right visual order. StylePrintable adapts one StylePage to a one-page Printable.
 */
package fendato.report.internal.j2d;

import fendato.report.ReportLog;
import fendato.report.StylePage;
import fendato.report.j2d.StyleBook;
import fendato.util.Catalog;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.text.Bidi;
import java.util.Enumeration;
import java.util.Locale;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterName;

/**
 * Java 1.4 j2d graphics operations.
 */
public class Gop1_4 extends Gop1_3 {
   @Override
   public String[] getSystemPrinters() {
      PrintService[] arr = PrintServiceLookup.
         lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE,
                             new HashPrintRequestAttributeSet());
      // The names come back in the same order as the services the lookup returned.
      String[] names = new String[arr.length];

      for(int i = 0; i < arr.length; i++) {
         names[i] = arr[i].getName();
      }

      return names;
   }

   @Override
   public void drawString(Graphics g, String str, float x, float y) {
      try {
         Graphics2D g2 = (Graphics2D) g;
         // A null hint means none is set, so the hint is then left untouched both before and after
         // drawing.
         Object anti = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

         // draw the text with anti-aliasing turned off, then restore the hint
         if(anti != null) {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
               RenderingHints.VALUE_ANTIALIAS_OFF);
         }

         g2.drawString(str, x, y);
         
         if(anti != null) {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, anti);
         }
      }
      catch(ClassCastException ex) {
         super.drawString(g, str, x, y);
      }
   }

   @SuppressWarnings({ "deprecation", "unchecked", "rawtypes" })
   @Override
   public void print(String printer, Enumeration pages, boolean showDialog)
      throws Exception 
   {
      // With no pages, no job is created and no dialog is shown.
      if(!pages.hasMoreElements()) {
         return;
      }

      try {
         PrintService printService = null;

         if(printer != null) {
            PrintServiceAttributeSet attrs =
               new HashPrintServiceAttributeSet(
                  new PrinterName(printer, Locale.getDefault()));
            PrintService[] services =
               PrintServiceLookup.lookupPrintServices(
               DocFlavor.INPUT_STREAM.AUTOSENSE, attrs);

            // A name that matches no service ends printing with a catalog message; when several
            // services match, the first one is used.
            if(services.length == 0) {
               ReportLog.print("Printer '" + printer + "' not found", ReportLog.ERROR);
               throw new Exception(Catalog.getCatalog().getString(
                  "em.alert.printer", printer));
            }
            else {
               printService = services[0];
            }
         }

         PrinterJob paper = PrinterJob.getPrinterJob();

         if(printService != null) {
            paper.setPrintService(printService);
         }

         // The dialog opens only when asked for or when no printer is named, and cancelling it
         // ends the call without printing.
         if((showDialog || printer == null) && !paper.printDialog()) {
            return;
         }

         paper.setPageable(new StyleBook(pages));
         paper.print();
      }
      catch(Exception e) {
         // Every failure, including an unknown printer, is logged here and then passed on to the
         // caller.
         ReportLog.print(e, ReportLog.ERROR);
         throw e;
      }
   }

   @Override
   public String reorderBidi(String str) {
      // The reversal below edits this copy in place, so the input string is never changed.
      char[] chars = str.toCharArray();

      // Text with no right-to-left content is returned unchanged.
      if(Bidi.requiresBidi(chars, 0, chars.length)) {
         Bidi bidi = new Bidi(str, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
         boolean leftToRight = bidi.baseIsLeftToRight();

         StringBuffer buf = new StringBuffer();

         for(int i = 0; i < bidi.getRunCount(); i++) {
            int start = bidi.getRunStart(i);
            int limit = bidi.getRunLimit(i);

            // each run's direction is taken from its embedding level
            boolean turn = (bidi.getRunLevel(i) & 1) == 0;

            if(!turn) {
               for(int s = start, e = limit - 1; e > s; s++, e--) {
                  // inverse characters in range
                  char ch = chars[s];
                  chars[s] = chars[e];
                  chars[e] = ch;
               }
            }

            // Base direction decides run order: with a right-to-left base, runs A, B, C are each
            // put at the front and end up as C, B, A.
            if(leftToRight) {
               // left-to-right base, runs keep their logical order
               buf.append(chars, start, limit - start);
            }
            else {
               // right-to-left base, runs go in reverse order
               buf.insert(0, chars, start, limit - start);
            }
         }

         return buf.toString();
      }

      return str;
   }

   static class StylePrintable implements Printable {
      public StylePrintable(StylePage page) {
         this.page = page;
      }

      public int print(Graphics g, PageFormat pg, int pageIdx)  
         throws PrinterException
      {
         // Only index 0 exists, so the printer job stops asking for pages after the first.
         if(pageIdx != 0) {
            return Printable.NO_SUCH_PAGE;
         }

         page.print(g);

         return Printable.PAGE_EXISTS;
      }

      private StylePage page = null;
   }
}
