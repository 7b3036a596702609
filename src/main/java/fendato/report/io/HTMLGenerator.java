package fendato.report.io;

import fendato.report.Painter;
import fendato.report.ReportEnv;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.Size;
import fendato.report.StylePage;
import fendato.report.UserCatalog;
import fendato.report.internal.Common;
import fendato.report.internal.HTMLWriter;
import fendato.report.internal.ImageLocation;
import fendato.report.internal.IndexedEnumeration;
import fendato.report.internal.MetaImage;
import fendato.report.internal.ReportGenerator;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * HTMLGenerator generates the output in HTML format.
 * Seal the image data into a separated data file to keep the html small and
 * easy to read.
 */
public class HTMLGenerator extends AbstractGenerator {
   /**
    * Create an instance of HTMLGenerator with pagination enabled.
    * @param out output stream.
    */
   public HTMLGenerator(OutputStream out) {
      // Pagination is on unless the two-argument constructor turns it off.
      this(out, true);
   }

   /**
    * Create an instance of HTMLGenerator.
    * @param out output stream.
    * @param pagination true to enable pagination, false otherwise.
    */
   public HTMLGenerator(OutputStream out, boolean pagination) {
      setOutput(out);
      this.pagination = pagination;
   }

   /**
    * Set the output stream for this HTMLGenerator to write to.
    * If you wish to separate the image data, use setDataOutput to
    * specify an additional output stream.
    */
   @Override
   public void setOutput(OutputStream output) {
      try {
         super.setOutput(output);
         // Every call replaces the writer. The UTF-8 encoding matches the charset declared in the
         // page's meta tag.
         this.writer = new PrintWriter(new OutputStreamWriter(output, "UTF8"));
      }
      catch(UnsupportedEncodingException e) {
         ReportLog.print(e, ReportLog.ERROR);
      }
   }

   /**
    * Sets the page size. Page size does not apply to this format.
    */
   public void setPageSize(Size dim) {
   }

   /**
    * Returns the page size. Page size does not apply to this format.
    * @return always return null.
    */
   public Dimension getPageSize() {
      return null;
   }

   /**
    * Set the output stream for writing image data.
    */
   public void setDataOutput(Object dout) {
      // Only a ZipOutputStream or a File is accepted, and any other argument is ignored. Setting
      // one form clears the other.
      if(dout instanceof ZipOutputStream) {
         this.zipout = (ZipOutputStream) dout;
         this.dataLoc = null;
      }
      else if(dout instanceof File) {
         this.dataLoc = (File) dout;
         this.zipout = null;
      }
   }

   /**
    * Set the prefix used to load images when using absolute paths.
    */
   public void setImageURIPrefix(String prefix) {
      this.imgPrefix = prefix;
   }

   /**
    * Get the prefix used to load images when using absolute paths.
    */
   public String getImageURIPrefix() {
      return imgPrefix;
   }

   /**
    * This searches datamap by value. Keys are the encoded image bytes and values are their paths.
    * It returns null if no image has that path.
    */
   public byte[] getFile(String file) {
      for(Enumeration files = datamap.keys(); files.hasMoreElements(); ) {
         byte[] data = (byte[])files.nextElement();

         if(datamap.get(data).equals(file)) {
            return data;
         }
      }

      return null;
   }

   /**
    * Generates the specified <code>ReportSheet</code>
    * according to the current property settings.
    * @param sheet the <code>ReportSheet</code> to be generated.
    */
   public void generate(ReportSheet sheet) throws IOException {
      this.sheet = sheet;
      Enumeration stylePages = null;

      if(sheet.getLocale() != null) {
         // The sheet is localized before layout so the pages contain the translated text.
         new UserCatalog(sheet.getLocale()).localize(sheet);
      }

      if(pagination) {
         stylePages = ReportGenerator.generateAll(sheet);
      }
      else {
         stylePages = ReportGenerator.generate(sheet, false);
      }

      try {
         generate(stylePages);
      }
      finally {
         if(stylePages instanceof IndexedEnumeration) {
            ((IndexedEnumeration) stylePages).dispose();
         }
      }
   }

   /**
    * Generate with pages.
    */
   public void generate(Enumeration stylePages) throws IOException {
      File tmp = null;
      OutputStream fs = null;
      ZipOutputStream zos = null;

      if(getOutput() instanceof ZipOutputStream) {
         // Names cycle through millis % 10000, e.g. 1234 gives "htmlTemp1234.html". If that file
         // already exists, createNewFile fails and another name is tried.
         do {
            tmp = new File(Tool.getCacheDirectory(), "htmlTemp" +
                           System.currentTimeMillis() % 10000 + ".html");
         }
         while(!tmp.createNewFile());

         tmp.deleteOnExit();
         fs = new FileOutputStream(tmp);
         zos = (ZipOutputStream) getOutput();
         // The HTML goes to the temp file while images go straight into the caller's zip.
         // report.html can only be added after all image entries are written.
         setOutput(fs);
         setDataOutput(zos);
      }

      writePages(stylePages);

      if(zipout != null && dataLoc != null) {
         zipout.close();
         zipout = null;
      }
      else if(zipout != null) {
         zipout.flush();
      }

      // Both streams are flushed before the temp file is copied into the zip.
      writer.flush();

      if(writer.checkError()) {
         throw new IOException("Failed to write the HTML output");
      }

      if(tmp != null) {
         fs.close();
         FileInputStream fin = new FileInputStream(tmp);

         try {
            byte[] buf = new byte[4096];

            zos.putNextEntry(new ZipEntry("report.html"));

            int ln = 0;

            while((ln = fin.read(buf)) >= 0) {
               zos.write(buf, 0, ln);
            }

            // This closes the caller's zip stream, so nothing more can be added to it after
            // generate returns.
            zos.close();
         }
         finally {
            fin.close();
            tmp.delete();
         }
      }
   }

   /**
    * Generates the given pages, or the sheet itself when no pages are given.
    * @param sheet the <code>ReportSheet</code> to be generated.
    * @param stylePages the collection of pages to be generated.
    */
   public void generate(ReportSheet sheet, Enumeration stylePages)
      throws IOException
   {
      if(stylePages != null) {
         generate(stylePages);
      }
      else {
         generate(sheet);
      }
   }

   /**
    * Write the specified pages as html.
    */
   protected void writePages(Enumeration stylePages) {
      // The background is white when there is no sheet or it has none. A background that is not a
      // Color leaves bgcolor off.
      Object bg = (sheet != null) ? sheet.getBackground() : null;

      if(bg == null) {
         bg = Color.white;
      }

      cancelled = false;

      writer.println("<html>");
      writer.println("<header>");
      writer.println("<meta " +
                     "http-equiv='Content-Type' content='text/html; charset=UTF-8'" +
                     ">");
      writer.println("</header>");

      if(bg instanceof Color) {
         writer.print("<body bgcolor=\"" + "#" +
                      Tool.colorToHTMLString(((Color) bg)) + "\"");
      }
      else {
         writer.print("<body");
      }

      writer.println(" leftmargin=0 topmargin=0 marginwidth=0 marginheight=0>");
      int idx = 0;

      // Cancellation is checked only between pages, so the current page is always finished and the
      // closing tags are still written.
      while(stylePages.hasMoreElements() && !cancelled) {
         HTMLWriter2 hwriter = new HTMLWriter2((StylePage) stylePages.nextElement(), idx);
         fireProgressEvent(idx);

         writer.println("<style>");
         hwriter.writeStyles(writer);
         writer.println("</style>");
         hwriter.writePage(writer);

         idx++;
      }

      writer.println("</body></html>");
      writer.flush();
   }

   /**
    * Notifies this generator that it should cancel its jobs. Note that the
    * generator will finish the current page before it stops.
    */
   public void cancel() {
      this.cancelled = true;
   }

   protected String getImageFileName(String ext) {
      // imgIdx is static, so the lock is on the class rather than on datamap. This keeps names
      // unique across every generator in the JVM.
      synchronized(HTMLGenerator.class) {
         return "image_" + imgIdx++ + ext;
      }
   }

   /**
    * Write an image to a separate file.
    */
   protected String writeImage(Image image) {
      synchronized(datamap) {
         String imagepath = null;
         // the suffix is .png unless image.type is jpeg or the image
         // carries its own suffix
         String ext = ".png";
         String type = ReportEnv.getProperty("image.type", "png");

         if(image instanceof MetaImage) {
            MetaImage mimage = (MetaImage) image;
            ImageLocation loc = mimage.getImageLocation();

            // For this path type the existing path is returned and no image data is written.
            if(loc.getPathType() == ImageLocation.IMAGE_URL) {
               return loc.getPath();
            }

            if(mimage.getSuffix() == null) {
               ext = ".jpg";
            }
            else {
               ext = "." + mimage.getSuffix();
            }
         }
         else if(type != null) {
            if(type.equalsIgnoreCase("jpeg")) {
               ext = ".jpg";
            }
         }

         // If an exception is thrown before a name is chosen, null is returned. If it is thrown
         // after, the name is returned but nothing is recorded in datamap.
         byte[] data = new byte[0];

         try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            Common.writeImage(image, bout, type);
            data = bout.toByteArray();
            // Identical encoded bytes reuse the first path. Each lookup compares against every
            // stored image.
            Enumeration images = datamap.keys();

            // only write out once for duplicated images
            while(images.hasMoreElements()) {
               byte[] idata = (byte[]) images.nextElement();

               if(Arrays.equals(data, idata)) {
                  return (String) datamap.get(idata);
               }
            }

            imagepath = getImageFileName(ext);
            OutputStream output = getOutputStream(imagepath);

            output.write(data);

            // A zip stream must stay open for later entries. Any other stream is closed here.
            if(output != zipout) {
               output.close();
            }

            datamap.put(data, imagepath);
         }
         catch(Exception ex) {
            ReportLog.print(ex, ReportLog.DEBUG);
         }

         return imagepath;
      }
   }

   public Collection getImages() {
      return datamap.values();
   }

   protected String getResourceURI(String path) {
      return path;
   }

   protected String getImageURI(String path) {
      if(imgPrefix != null) {
         // e.g. prefix "img" and path "a.png" give "img/a.png", and so does prefix "img/".
         return imgPrefix + (imgPrefix.endsWith("/") ? path : "/" + path);
      }

      return path;
   }

   protected OutputStream getOutputStream(String imagepath)
      throws IOException
   {
      // Order matters. A directory gets one file per image. A non-directory File is opened once as
      // a zip. With neither, bytes go to a throwaway buffer and remain only in datamap.
      if(dataLoc != null && dataLoc.isDirectory()) {
         return new FileOutputStream(new File(dataLoc, imagepath));
      }

      if(zipout == null && dataLoc != null) {
         this.zipout = new ZipOutputStream(new FileOutputStream(dataLoc));
      }

      if(zipout != null) {
         zipout.putNextEntry(new ZipEntry(imagepath));
         return zipout;
      }
      else {
         return new ByteArrayOutputStream();
      }
   }

   protected Image getCachedImage(Rectangle bounds, Painter painter) {
      ImageKey ikey = new ImageKey(bounds, painter);
      return (Image) bufimages.get(ikey);
   }

   protected void cacheImage(Rectangle bounds, Painter painter, Image img) {
      ImageKey ikey = new ImageKey(bounds, painter);
      bufimages.put(ikey, img);
   }

   /**
    * Layout a stylepage.
    */
   class HTMLWriter2 extends HTMLWriter {
      public HTMLWriter2(StylePage stylePage, int idx) {
         super(stylePage, idx);
         // Layout runs in the constructor so writeStyles and writePage both see the laid-out page.
         layoutPage();
      }

      @Override
      public void writePage(PrintWriter writer) {
         super.writePage(writer);
      }

      @Override
      public void writeStyles(PrintWriter writer) {
         super.writeStyles(writer);
      }

      @Override
      protected String writeImage(Image image) {
         return HTMLGenerator.this.writeImage(image);
      }

      @Override
      protected String getResourceURI(String path) {
         return HTMLGenerator.this.getResourceURI(path);
      }

      @Override
      protected String getImageURI(String path) {
         return HTMLGenerator.this.getImageURI(path);
      }

      @Override
      protected Image getCachedImage(Rectangle bounds, Painter painter) {
         return HTMLGenerator.this.getCachedImage(bounds, painter);
      }

      @Override
      protected void cacheImage(Rectangle bounds, Painter painter, Image img) {
         HTMLGenerator.this.cacheImage(bounds, painter, img);
      }

      @Override
      protected RenderingHints getRenderingHints() {
         RenderingHints hints = super.getRenderingHints();
         hints.put(Common.EXPORT_GRAPHICS, Common.VALUE_EXPORT_GRAPHICS_ON);
         return hints;
      }
   }

   /**
    * Use Rectangle + painter as a key for caching images. This handle the
    * case that a ImagePainter can be used to paint many locations with
    * different sizes.
    */
   static private class ImageKey {
      private ImageKey(Rectangle bounds, Painter painter) {
         this.key1 = bounds;
         this.key2 = painter;
      }

      @Override
      public int hashCode() {
         int n = key1 == null ? 0 : key1.hashCode();

         // e.g. hashes 3 and 7 give 307, and int overflow wraps. A null bounds or painter
         // contributes 0.
         return n * 100 + (key2 == null ? 0 : key2.hashCode());
      }

      @Override
      public boolean equals(Object obj) {
         if(obj instanceof ImageKey) {
            // Two keys are equal when their bounds and painters are equal.
            ImageKey other = (ImageKey) obj;
            return Objects.equals(key1, other.key1) && Objects.equals(key2, other.key2);
         }

         return false;
      }

      Rectangle key1;
      Painter key2;
   }

   private Hashtable datamap = new Hashtable();
   private Hashtable bufimages = new Hashtable();
   private static long imgIdx = 1; // always use increased image id
   protected PrintWriter writer;
   File dataLoc = new File(".");
   ZipOutputStream zipout = null;
   String imgPrefix = null;
   volatile boolean cancelled = false;
   boolean pagination = true;
   private ReportSheet sheet;
}
