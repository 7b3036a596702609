package fendato.report.io;

import fendato.report.ReportEnv;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.StylePage;
import fendato.report.UserCatalog;
import fendato.report.internal.IndexedEnumeration;
import fendato.report.internal.ReportGenerator;
import fendato.report.internal.TextWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Generate plain text document.
 * Note that because plain text cannot express text style, this format is not
 * suitable for documents where text style is important.
 */
public class TextGenerator extends AbstractGenerator {
   /**
    * Create a new text generator that writes to an OutputStream.
    *
    * @param out the output stream to write to.
    */
   public TextGenerator(OutputStream out) {
      // Delegates to setOutput so the character writer is built with the same encoding rule as a
      // later setOutput call.
      setOutput(out);
   }

   /**
    * Set the output stream of this generator instance.
    * @param out output stream.
    */
   public void setOutput(OutputStream out) {
      try {
   // Any value of text.encoding.utf8 other than "true", in any case, falls back to the platform
   // default charset.
   super.setOutput(out);

   // output UTF8 text unless disabled by the text.encoding.utf8 property
   if(ReportEnv.getProperty("text.encoding.utf8", "true")
      .equalsIgnoreCase("true")) {
      writer = new PrintWriter(new OutputStreamWriter(out, "UTF8"));
   }
   else {
      writer = new PrintWriter(new OutputStreamWriter(out));
   }
      }
      catch(UnsupportedEncodingException e) {
   // The exception is logged and not rethrown, and the writer is not reassigned here.
   ReportLog.print(e, ReportLog.ERROR);
      }
   }

   /**
    * Get the byte representation of a file.
    */
   public byte[] getFile(String name) {
      return (byte[]) datamap.get(name);
   }

   /**
    * Generate a report sheet
    */
   public void generate(ReportSheet r, java.util.Enumeration p)
      throws java.io.IOException {
      // A non-null page enumeration takes precedence, and the report sheet is then ignored.
      if(p != null)
   generate(p);
      else
   generate(r);
   }

   /**
    * Generate a report sheet as a plain text file.
    */
   public void generate(ReportSheet r) throws java.io.IOException {
      reportSheet = r;

      Locale locale = r.getLocale();

      // Localization runs before pagination, so the generated pages already carry the localized
      // strings.
      if(locale != null) { // localize the strings in the report sheet
   UserCatalog catalog = new UserCatalog(locale);
   catalog.localize(r);
      }

      Enumeration pages = ReportGenerator.generateAll(r);
      try {
         generate(pages);
      }
      finally {
         // unloading hint
         if(pages instanceof IndexedEnumeration) {
            ((IndexedEnumeration) pages).dispose();
         }
      }
   }

   /**
    * Generate a plain text file from an enumeration of style pages.
    */
   public void generate(Enumeration p) throws java.io.IOException {
      writePages(p);
      writer.flush();

      if(writer.checkError()) {
         throw new java.io.IOException("Failed to write the text output");
      }
   }
   
   /**
    * Write all the style pages from the enumeration object.<BR>
    * Only when the cancel() method is called, the process
    * of writing pages would be stopped.
    * @param pages the style pages to be written.
    */
   protected void writePages(Enumeration pages) {
      // Read on every call. Only "true", in any case, enables page breaks.
      boolean pageBreaks = ReportEnv.getProperty("text.break.pages", 
   "false").equalsIgnoreCase("true");
      // Reset on every run so a cancel from an earlier run does not stop this one.
      cancelled = false;
      int i = 0;
      // Cancellation is checked only between pages, so the page being written always finishes.
      while(pages.hasMoreElements() && !cancelled) {
   // A form feed goes only between pages, never before the first or after the last. For example, 3
   // pages produce 2 form feeds.
   if(pageBreaks && i > 0) {
      writer.print('\f');
   }
   StylePage page = (StylePage) pages.nextElement();
   TextWriter2 twriter = new TextWriter2(page, i);
   // The progress index is zero-based and is fired before the page is written.
   this.fireProgressEvent(i);
   twriter.writePage(writer);
   i++;
      }
      writer.flush();
   }
   
   /**
    * Cancel generate the plain text from style pages.
    */
   public void cancel() {
      cancelled = true;
   }

   /**
    * Get the actual URI for a given relative <tt>href</tt> or
    * <tt>src</tt> URI.
    * @param href relative URI.
    */
   protected String getResourceURI(String href) {
      // Returns the href unchanged. Subclasses override this to map to real locations.
      return href;
   }

   /**
    * text writer
    */
   class TextWriter2 extends TextWriter {
      /**
       * Create a new text writer.
       * @param page the style page that needs to be written.
       */
      public TextWriter2(StylePage page, int pgindex) {
         super(page, pgindex);
         // Layout is done at construction so that writePage has positioned content to print.
         layoutPage();
      }

      /**
       * Write a page as a plain text.
       */
      public void writePage(PrintWriter writer) {
         super.writePage(writer);
      }

      /**
       * Get the actual URI for a given relative <tt>href</tt> or
       * <tt>src</tt> URI.
       * @param href relative URI.
       */
      protected String getResourceURI(String href) {
         // Routes resolution through the outer generator, so a subclass override of getResourceURI
         // applies to every page.
         return TextGenerator.this.getResourceURI(href);
      }
   }

   private Hashtable datamap = new Hashtable();
   protected PrintWriter writer;
   private ReportSheet reportSheet;
   volatile boolean cancelled = false;
}
