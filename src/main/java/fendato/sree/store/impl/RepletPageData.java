package fendato.sree.store.impl;

import fendato.report.ReportSheet;
import fendato.report.StylePage;
import fendato.report.io.Builder;
import fendato.sree.RepletRepository;
import fendato.sree.SreeLog;
import fendato.sree.internal.RepletPages;
import fendato.sree.store.PageReportData;
import fendato.util.Tool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * RepletPageData represents more then one page of report data. It manages
 * the life cycle of RepletPages which does the work of getting a new page
 * when an Enumeration of pages is requested.
 */
public class RepletPageData implements PageReportData {
   /**
    * Constructor.
    */
   public RepletPageData(RepletRepository engine, Object id) {
      this.engine = engine;
      this.id = id;
   }

   /**
    * Get the type of data managed.
    * @return the type of data managed.
    */
   public String getType() {
      return "xgm";
   }

   /**
    * Return the ReportPages created for a particular pages.
    * @return all the report pageses.
    */
   public Enumeration getPages() {
      try {
         if(pages == null) {
            // One Pages object is kept and reset rather than replaced, so overrides stored through
            // setPage survive into later enumerations.
            pages = new Pages(new RepletPages(id, engine));
         }
         else {
            pages.reset(new RepletPages(id, engine));
         }

         return pages;
      }
      catch(Exception e) {
         // On failure an empty enumeration is returned and any existing Pages object is left
         // untouched.
         SreeLog.print(e, SreeLog.ERROR);
         return Tool.emptyEnumeration();
      }
   }

   /**
    * Get the report info.
    * @return the report info.
    */
   public ReportSheet getReport() {
   try {
      Object queue = engine.export(id, 2001);
      // The exported blocks are spooled completely to a temporary file before parsing, so the
      // reader sees the whole stream.
      File temp = Tool.getCacheTempFile("report", "sro");
      OutputStream fileout =
         new BufferedOutputStream(new FileOutputStream(temp));
      byte[] buf;

      // write sro into a file
      try {
         while((buf = engine.nextBlock(queue)) != null) {
            fileout.write(buf);
         }
      }
      finally {
         fileout.close();
      }

      // read report from sro file into memory
      InputStream filein =
         new BufferedInputStream(new FileInputStream(temp));
      ReportSheet report;

      try {
         report = Builder.readReport(filein);
      }
      finally {
         filein.close();
      }

      return report;
   }
   catch(Exception e) {
      SreeLog.print(e, SreeLog.ERROR);
      // Any export, write or parse failure yields null rather than an exception.
      return null;
   }
   }

   /**
    * Write the report and its pages to the output stream as a zip archive.
    */
   public void write(OutputStream output) throws IOException {
      ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(output));
      // The page enumeration is obtained before the report is written; this resets the shared
      // Pages object.
      Enumeration e = getPages();
      int idx = 0;

      // write report
      try {
         Object queue = engine.export(id, 2001);
         ZipEntry ze = new ZipEntry("report.srt");
         byte[] buf;

         // write report data into zip
         zout.putNextEntry(ze);
         while((buf = engine.nextBlock(queue)) != null) {
            zout.write(buf);
         }

         // The entry is only flushed here; the next putNextEntry closes it.
         zout.flush();
      }
      catch(Exception e2) {
         // A failed report export is logged and page writing continues, so the archive may hold an
         // incomplete report.srt or none.
         SreeLog.print(e2, SreeLog.ERROR);
      }

      // write pages
      while(e.hasMoreElements()) {
         StylePage spage = (StylePage) e.nextElement();
         // Entries are named page0, page1, ... in enumeration order.
         ZipEntry ze = new ZipEntry("page" + idx);
         zout.putNextEntry(ze);

         PrintWriter writer = new PrintWriter(new OutputStreamWriter(zout, "UTF8"));
         writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
         spage.writeXML(writer);
         // The writer is flushed but not closed, because closing it would close the zip stream
         // that later entries still need.
         writer.flush();

         zout.closeEntry();
         idx++;
      }

      zout.close();
   }

   class Pages implements Enumeration {
      public Pages(Enumeration e) {
         replets = e;
         pages = new HashMap();
      }

      /**
       * Check to see if there is any more page.
       * @return true if there is any more page.
       */
      public boolean hasMoreElements() {
         // The index advances on each hasMoreElements call, not on nextElement. Callers must call
         // it exactly once before each nextElement, or overrides land on the wrong page. The first
         // page has index 0.
         index++;
         return replets.hasMoreElements();
      }

      /**
       * Get the next page.
       * @return the element.
       */
      public Object nextElement() {
         // The underlying page is consumed even when an override exists, so the replets
         // enumeration stays aligned with the index.
         Object p = pages.get(new Integer(index));
         Object r = replets.nextElement();
         return p == null ? r : p;
      }

      /**
       * Set the specified page override the real page.
       */
      public void setPage(Object page) {
         // The override is keyed to the current index, which is the page last reached through
         // hasMoreElements.
         pages.put(new Integer(index), page);
      }

      /**
       * Reset the pages for another input of replet files.
       */
      public void reset(Enumeration e) {
         // Only the position is reset; stored overrides are kept.
         index = -1;
         replets = e;
      }

      int index = -1;
      Enumeration replets;
      private HashMap pages;
   }

   /**
    * Override the actual pages.
    */
   public void setPage(Object page) {
      // Requires getPages to have been called first, since pages is created there.
      pages.setPage(page);
   }

   private RepletRepository engine;
   private Object id;
   private Pages pages;
}
