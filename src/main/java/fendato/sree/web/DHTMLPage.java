package fendato.sree.web;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.SUtil;
import fendato.sree.web.portlet.PortletCache;
import fendato.util.Tool;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * The <tt>DHTMLPage</tt> specifies all required information to characterize
 * a complete dynamic DHTML page.
 */
public class DHTMLPage {
   /**
    * Flag for first page button.
    */
   public static final int FIRST_PAGE = 1;
   /**
    * Flag for previous page button.
    */
   public static final int PREVIOUS_PAGE = 2;
   /**
    * Flag for next page button.
    */
   public static final int NEXT_PAGE = 3;
   /**
    * Flag for last page button.
    */
   public static final int LAST_PAGE = 4;
   /**
    * Flag for zoom button.
    */
   public static final int ZOOM = 5;
   /**
    * Flag for find button.
    */
   public static final int FIND = 6;
   /**
    * Flag for find next button.
    */
   public static final int FIND_NEXT = 7;
   /**
    * Flag for pdf button.
    */
   public static final int PDF = 8;
   /**
    * Flag for reload button.
    */
   public static final int RELOAD = 9;
   /**
    * Flag for archive button.
    */
   public static final int ARCHIVE = 10;
   /**
    * Flag for export button.
    */
   public static final int EXPORT = 11;
   /**
    * Flag for mail button.
    */
   public static final int MAIL = 12;
   /**
    * Flag for server print button.
    */
   public static final int SERVER_PRINT = 13;
   /**
    * Flag for customize button.
    */
   public static final int CUSTOMIZE = 14;
   /**
    * Flag for table of content button.
    */
   public static final int TOC = 15;
   /**
    * Flag for report drop menu button.
    */
   public static final int MENU = 16;
   /**
    * Flag for viewsheet composition button.
    */
   public static final int COMPOSER = 17;
   /**
    * Flag for viewsheet close button.
    */
   public static final int CLOSE = 18;
   /**
    * Flag for viewsheet alert button.
    */
   public static final int ALERT = 19;
   /**
    * Flag for save button.
    */
   public static final int SAVE = 20;
   /**
    * Flag for save as button.
    */
   public static final int SAVEAS = 21;
   /**
    * Flag for print button.
    */
   public static final int PRINT = 22;
   /**
    * Flag for return button.
    */
   public static final int RETURN = 23;

   /**
    * A <tt>DHTMLButton</tt> specifies the HREF and label for a particular button
    * to be included in a <tt>DHTMLPage</tt>
    */
   public class DHTMLButton {
      /**
       * Constructor for general hyperlink button. A valid HTTP link must
       * be specified.
       */
      public DHTMLButton(String href, String label, String image) {
         // Target stays null and enabled stays true, giving a plain enabled link.
         this(href, label, image, false);
      }

      /**
       * Constructor for a general hyperlink/ Javascript function button.
       */
      public DHTMLButton(String href, String label, String image, boolean onClick) {
         this.href = href;
         this.label = label;
         this.image = image;
         this.onClick = onClick;
      }

      public DHTMLButton(String href, String label, String image, String target,
                         boolean onClick)
      {
         this.href = href;
         this.label = label;
         this.image = image;
         this.target = target;
         this.onClick = onClick;
      }

      /**
       * Constructor for general hyperlink button. A valid HTTP link must
       * be specified. An enable flag to control if the href should be
       * attached.
       */
      public DHTMLButton(String href, String label, String image, boolean onClick,
                         boolean enabled) {
         this.href = href;
         this.label = label;
         this.image = image;
         this.onClick = onClick;
         this.enabled = enabled;
      }

      public DHTMLButton(String href, String label, String image, String target,
                         boolean onClick, boolean enabled) {
         this.href = href;
         this.label = label;
         this.image = image;
         this.target = target;
         this.onClick = onClick;
         this.enabled = enabled;
      }

      /**
       * Get the DHTML representation of this button.
       */
      public String getDHTML() {
         // Only "true" (any case) renders labels as text; any other value renders images.
         String mode = SreeEnv.getProperty("html.toolbar.text", "false");

         return getDHTML(mode.equalsIgnoreCase("true"));
      }

      /**
       * Get the DHTML representation of this button.
       */
      public String getDHTML(boolean text) {
         // Image mode passes null so the button's own image is used.
         if(!text) {
            return getDHTML(null);
         }

         String fc = SreeEnv.getProperty("html.toolbar.font", "000000");
         String dc = SreeEnv.getProperty("html.toolbar.background", "F3F3EE");
         String color;

         // A leading '#' is stripped because the markup adds its own, so "#FF0000" and "FF0000"
         // both give color="#FF0000".
         if(fc.startsWith("#")) {
            fc = fc.substring(1);
         }

         if(dc.startsWith("#")) {
            dc = dc.substring(1);
         }

         // A disabled label is drawn in the toolbar background color so it blends in, and it gets
         // no link around it.
         color = enabled ? fc : dc;

         return getStartTag() + "<font color=\"#" + color + "\"><b>" + label +
            "</b></font>" + getEndTag();
      }

      /**
       * Get the DHTML representation of this button with the given text.
       */
      public String getTextDHTML(String label) {
         // The label is inserted as is, without the color and bold markup that getDHTML(true)
         // adds.
         return getStartTag() + label + getEndTag();
      }

      /**
       * Get the DHTML representation of this button by using the specified
       * image.
       */
      public String getDHTML(String timage) {
         String image = this.image;

         String resourceURI = getResourceURI();

         // A null or empty value keeps the button's own image.
         if(timage == null || timage.equals("")) {
            ;
         }
         else if(timage.startsWith("file://") || timage.startsWith("jar:")) {
            try {
               URL url = new URL(timage);
               ImageIcon imgIcon = new ImageIcon(url);

               // The operation goes in as a further query parameter. "/app/Reports?id=1" gives
               // "/app/Reports?id=1&op=...", while "/app/Reports" gives "/app/Reports?op=...".
               if(resourceURI.indexOf("?") >= 0) {
                  resourceURI += "&";
               }
               else {
                  resourceURI += "?";
               }

               String src;

               // A page image cache, as set for portlet requests, takes precedence; otherwise the
               // shared RepletService cache is used.
               if(imageCache != null) {
                  src = imageCache.add(imgIcon.getImage());
               }
               else {
                  RepletService service = RepletService.getRepletService();
                  src = service.cacheImage(imgIcon.getImage());
               }

               image = resourceURI + "op=ImageFile&name=" + src;
            }
            catch(Exception ex) {
               SreeLog.print("Unable to load image: " + timage, SreeLog.ERROR);
               SreeLog.print(ex, SreeLog.ERROR);
               image = this.image;
            }
         }
         else if(timage.startsWith("resource://")) {
            if(resourceURI.indexOf("?") >= 0) {
               resourceURI += "&";
            }
            else {
               resourceURI += "?";
            }

            image = resourceURI + "op=Resource&name=" +
               timage.substring("resource://".length());
         }
         else {
            // Any other value is used as the image URL unchanged.
            image = timage;
         }

         // Disabled buttons use a "_d" variant of the image, inserted before the first ".gif" or
         // its encoded form "%2egif" (lowercase only). For example, "next.gif" becomes
         // "next_d.gif". Names without either, or starting with ".gif", are left unchanged.
         if(enabled == false) {
            int lidx = image.indexOf(".gif");

            if(lidx < 0) {
               lidx = image.indexOf("%2egif");
            }

            if(lidx > 0) {
               image = image.substring(0, lidx) + "_d" + image.substring(lidx);
            }
         }

         return getStartTag() + "<IMG SRC=\"" + image + "\"  BORDER=0 " +
            "alt=\"" + label + "\" title=\"" + label + "\">" + getEndTag();
      }

      private final String getStartTag() {
         String startTag = null;

         // Disabled buttons get no anchor, so they are not clickable. getEndTag matches this by
         // omitting the closing tag.
         if(enabled == false) {
            startTag = "";
         }
         else if(onClick) {
            // In onClick mode, href holds JavaScript run from the onClick attribute, while the
            // HREF itself does nothing.
            startTag = "<A HREF=\"javascript: void(0);\" onClick=\"" + href + "\"";

            if(target != null) {
               startTag += " target=\"" + target + "\"";
            }

            startTag += ">";
         }
         else {
            startTag = "<A HREF=\"" + href + "\"";

            if(target != null) {
               startTag += " target=\"" + target + "\"";
            }

            startTag += ">";
         }

         return startTag;
      }

      private final String getEndTag() {
         return enabled ? "</A>" : "";
      }

      private String href = null;
      private String label = null;
      private String image = null;
      private String target = null;
      private boolean onClick = false;
      private boolean enabled = true;
   }

   /**
    * A <tt>BodyWriter</tt> is used as the main body content writer.
    * BodyWriter can examine the content to see if we should
    * worry about the memory usage. When the size of data exceeds
    * a threshold, it will switch to a RandomAccessFile based implementation
    * so we can use less memory.
    */
   public class BodyWriter extends Writer {
      public BodyWriter() {
         String str = SreeEnv.getProperty("html.bodysize.threshold", "20000000");

         if(str != null) {
            // The value is in characters, not bytes, since count adds char lengths. Anything under
            // 10,000,000 is raised to 10,000,000. Double.valueOf also accepts forms like "2.5e7",
            // and a non-numeric value makes this constructor throw NumberFormatException.
            threshold = Double.valueOf(str).intValue();
            // adjust threshold to not less than 10 megs
            threshold = Math.max(10000000, threshold);
         }

         stringwriter = new StringWriter();
         usefile = false;
         currentwriter = stringwriter;
         filewriter = null;
         count = 0;
      }

      /**
       * Close the writer.
       */
      public void close() throws IOException {
         currentwriter.close();
      }

      /**
       * Flush the stream.
       */
      public void flush() throws IOException {
         currentwriter.flush();
      }

      /**
       * Write a portion of an array of characters.
       */
      public void write(char[] cbuf, int off, int len) throws IOException {
         // if we determine the content is too big, we will create
         // a RandomAccessFile based implementation.
         checkThreshold();
         // Writer's write(String) and PrintWriter output both funnel into this method, so every
         // path into the body counts against the threshold.
         currentwriter.write(cbuf, off, len);
         count += len;
      }

      /**
       * Get the text written to this BodyWriter.
       */
      public String toString() {
         // After the switch this reads the whole file back into one String.
         return currentwriter.toString();
      }

      /**
       * Write the content out. It is quite possible the content is
       * not kept in memory, we have to make sure we won't use
       * lots of memory dumping it.
       */
      public void writeTo(PrintWriter out) throws IOException {
         // Once the body lives in a file it is streamed line by line instead of being loaded
         // whole. Otherwise the buffered text is printed in one go.
         if(usefile) {
            filewriter.writeTo(out);
         }
         else {
            out.println(stringwriter.toString());
         }
      }

      /**
       * Check if the content size is over the threshold. If this is
       * true we switch implementation to be file based.
       */
      private void checkThreshold() throws IOException {
         // The switch is checked only before a write, so the write that crosses the threshold
         // still goes to memory. With threshold 10,000,000 and count 9,999,990, a 100-char write
         // lands in the StringWriter and count becomes 10,000,090; the next write moves everything
         // to a file. Once usefile is true it never goes back.
         if(!usefile && count > threshold) {
            filewriter = new FWriter();
            // Everything buffered so far is copied into the file first, so the file holds the body
            // from its start. Dropping the StringWriter afterwards frees that memory.
            filewriter.write(stringwriter.toString());
            stringwriter = null;
            usefile = true;
            currentwriter = filewriter;
         }
      }

      boolean usefile = false;
      StringWriter stringwriter;
      FWriter filewriter;
      Writer currentwriter;
      int threshold;
      long count = 0;
   }

   /**
    * Writer that takes no more memory than that's necessary. It writes
    * each chunk straight to a RandomAccessFile.
    */
   class FWriter extends Writer {
      public FWriter() throws IOException {
         String tmpDir = Tool.getCacheDirectory();
         String p = "htmlbody";
         // The name is htmlbody followed by the current milliseconds. On a clash the number is
         // bumped by one until createNewFile makes a new file.
         long t = System.currentTimeMillis();
         File f = new File(tmpDir, p + t + ".dat");

         while(true) {
            try {
               if(f.createNewFile()) {
                  // The file is removed only when the JVM exits; close() leaves it on disk.
                  f.deleteOnExit();
                  break;
               }
            }
            catch(IOException ex) {
               // the file cannot be created, give up
               throw ex;
            }
            catch(Exception ex) {
               SreeLog.print(ex, SreeLog.ERROR);
               return;
            }

            f = new File(tmpDir, p + ++t + ".dat");
         }

         rfile = new RandomAccessFile(f, "rw");
         // The same charset must be used on read; toString and writeTo decode with UTF-8 too.
         bwriter = new BufferedWriter(new OutputStreamWriter(new OutputWrapper(), "UTF-8"));
      }

      /**
       * Closes the file when this writer is finalized if close() was never called.
       */
      public void finalize() throws IOException {
         if(rfile != null) {
            rfile.close();
            rfile = null;
         }
      }

      /**
       * Close the writer.
       */
      public void close() throws IOException {
         // After this the file handle is gone, and any further write or read through this writer
         // fails.
         rfile.close();
         rfile = null;
      }

      /**
       * Flush the stream.
       */
      public void flush() throws IOException {
         // do nothing
      }

      /**
       * Write a portion of an array of characters.
       */
      public void write(char[] cbuf, int off, int len) throws IOException {
         bwriter.write(cbuf, off, len);
         // Each chunk is flushed at once so the bytes reach the file before any read. toString and
         // writeTo read the file directly, which is also why flush() can do nothing.
         bwriter.flush();
      }

      /**
       * Get the text written to this FWriter.
       */
      public String toString() {
         StringBuffer buffer = new StringBuffer();

         try {
            // make sure all text is in the reader.
            // skip the inefficient text buffer.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
               new InputWrapper(0, rfile.length()), "UTF-8"));
            String line = null;

            // readLine drops line terminators and this adds "\n" after every line. The result
            // therefore always uses "\n" endings and ends with one, even if the written text did
            // not.
            while(null != (line = reader.readLine())) {
               buffer.append(line);
               buffer.append("\n");
            }
         }
         catch(IOException ex) {
            SreeLog.print(ex, SreeLog.ERROR);
         }

         return buffer.toString();
      }

      public void writeTo(PrintWriter out) throws IOException {
         // make sure all text is in the reader
         BufferedReader reader = new BufferedReader(new InputStreamReader(
            new InputWrapper(0, rfile.length()), "UTF-8"));
         String line = null;

         // Only one line is held in memory at a time. println ends each line with the platform
         // line separator.
         while(null != (line = reader.readLine())) {
            out.println(line);
         }
      }

      /**
       * A <tt>OutputWrapper<tt> is used to send the data that's write to
       * this writer straight to the RandomAccessFile.
       */
      class OutputWrapper extends OutputStream {
         public OutputWrapper() throws IOException {
            // Appends begin at the current end of the file, which is 0 for the freshly created
            // file.
            offset = rfile.length();
         }

         public void close() {
            flush();
         }

         public void flush() {
            // do nothing
         }

         public void write(byte[] b) throws IOException {
            synchronized(rfile) {
               // Each write seeks first because InputWrapper reads move the shared file pointer.
               // Holding the rfile lock keeps a seek and its write from being split by a reader.
               rfile.seek(offset);
               rfile.write(b);
               offset += b.length;
            }
         }

         public void write(byte[] b, int off, int len) throws IOException {
            synchronized(rfile) {
               rfile.seek(offset);
               rfile.write(b, off, len);
               offset += len;
            }
         }

         public void write(int l) throws IOException {
            synchronized(rfile) {
               rfile.seek(offset);
               rfile.write(l);
               offset += 1;
            }
         }

         private long offset;
      }

      /**
       * A <tt>InputWrapper<tt> is used to read the data from the
       * RandomAccessFile.
       */
      class InputWrapper extends InputStream {
         public InputWrapper(long start, long len) {
            this.offset = start;
            // The range is fixed when the stream is made, and bytes appended later are not seen.
            // Callers pass the file length at that moment.
            this.size = len;
         }

         public int available() {
            return (int) (size - head);
         }

         public int read() throws IOException {
            if(head >= size) {
               return -1;
            }

            synchronized(rfile) {
               // Reads are addressed by offset plus head rather than by the file pointer, since
               // writes move the pointer between calls.
               rfile.seek(offset + head);
               head++;

               return rfile.read();
            }
         }

         public void close() {
            // do nothing
         }

         public synchronized void reset() {
            head = markHead;
         }

         public boolean markSupported() {
            return true;
         }

         public synchronized void mark(int dummy) {
            markHead = head;
         }

         public long skip(long skip) {
            head += skip;
            return skip;
         }

         public int read(byte[] b, int off, int len) throws IOException {
            if(head >= size) {
               return -1;
            }

            synchronized(rfile) {
               rfile.seek(offset + head);
               // The read is clamped to the captured size. For example, with size 10, head 8 and
               // len 1024, at most 2 bytes are read.
               len = (int) Math.min(len, size - head);
               int read = rfile.read(b, off, len);

               if(read > 0) {
                  head += read;
               }

               return read;
            }
         }

         private long offset;
         private long size; // in bytes.
         private long head = 0;
         private long markHead = 0;
      }

      RandomAccessFile rfile;
      BufferedWriter bwriter;
   };

   /**
    * Constructor for empty HTML page
    */
   public DHTMLPage(String reportURI) {
      // A null URI becomes "" so that resource URIs built from it never contain "null".
      this.reportURI = (reportURI == null ? "" : reportURI);
      String loc = SreeEnv.getProperty("html.toolbar.location");

      // If the property is unset, the field default 0x8 is kept. "bottom" gives 0x20,
      // "top_and_bottom" gives both bits, and any other value gives 0x8. writePage prints the
      // toolbar before the body for 0x8 and after it for 0x20.
      if(loc != null) {
         if(loc.equalsIgnoreCase("bottom")) {
            toolbarLocation = 0x20;
         }
         else if(loc.equalsIgnoreCase("top_and_bottom")) {
            toolbarLocation = 0x20 | 0x8;
         }
         else {
            toolbarLocation = 0x8; // default
         }
      }
   }

   /**
    * Constructor for empty HTML page
    */
   public DHTMLPage(String reportURI, ServiceRequest sreq) {
      this(reportURI);

      // Only portlet requests carrying a PortletCache get a page image cache. Otherwise button
      // images go through RepletService.
      if("true".equals(sreq.getParameter("__portlet__"))) {
         PortletCache pcache = (PortletCache)
            sreq.getAttribute("fendato.sree.web.portlet.PORTLET_CACHE");

         if(pcache != null) {
            setImageCache(pcache.getImageCache());
         }
      }
   }

   /**
    * If true, the current page is an error page (e.g. if the Java engine
    * had an error while generating the current page).
    * @param errorPage <code>true</code> if it's an error page.
    */
   public void setErrorPage(boolean errorPage) {
      this.errorPage = errorPage;
   }

   /**
    * If true, the current page is an error page (e.g. if the Java engine
    * had an error while generating the current page.)
    * @return <code>true</code> if is an error page.
    */
   public boolean isErrorPage() {
      return errorPage;
   }

   /**
    * If true, the current page is a loading page.
    * @param loadingPage <code>true</code> if it's an loading page.
    */
   public void setLoadingPage(boolean loadingPage) {
      this.loadingPage = loadingPage;
   }

   /**
    * If true, the current page is a loading page.
    * @return <code>true</code> if it's an loading page.
    */
   public boolean isLoadingPage() {
      return loadingPage;
   }

   /**
    * Set the imagecache.
    */
   public void setImageCache(ImageCache cache) {
      this.imageCache = cache;
   }

   /**
    * Get the imagecache.
    */
   public ImageCache getImageCache() {
      return imageCache;
   }

   /**
    * Assign a button to the page. The button must be assigned a button flag
    * which indicates the button's implicit meaning and a String for its HREF
    * tag.
    */
   public void setButton(int buttonFlag, String href, String text,
                         String image) {
      setButton(buttonFlag, href, text, image, null, false);
   }

   /**
    * Assign a button to the page. The button must be assigned a button flag
    * which indicates the button's implicit meaning and a String for its HREF
    * tag, opened in the given target.
    */
   public void setButton(int buttonFlag, String href, String text,
                         String image, String target)
   {
      setButton(buttonFlag, href, text, image, target, false);
   }

   /**
    * Assign a button to the page. The button must be assigned a button flag
    * which indicates the button's implicit meaning and a String for its HREF
    * tag. A boolean flag is used to indicate if the button action is a HREF
    * link or a javascript function.
    */
   public void setButton(int buttonFlag, String href, String text,
                         String image, boolean onClick) {
      setButton(buttonFlag, href, text, image, null, onClick);
   }

   public void setButton(int buttonFlag, String href, String text,
                         String image, String target, boolean onClick)
   {
      Integer hashFlag = new Integer(buttonFlag);

      // A later call with the same flag replaces the earlier button.
      buttons.put(hashFlag, new DHTMLButton(href, text, image, target, onClick));
   }

   /**
    * Assign a navigate button to the page. The button must be assigned a button flag
    * which indicates the button's implicit meaning and a String for its HREF
    * tag. An enable flag is used to control if the HREF link is attached.
    */
   public void setNavigateButton(int buttonFlag, String href, String text,
                                 String image, boolean enable) {
      Integer hashFlag = new Integer(buttonFlag);

      // Navigate buttons never have a target. When enable is false they render without a link and
      // with the "_d" image.
      buttons.put(hashFlag, new DHTMLButton(href, text, image, false, enable));
   }

   /**
    * Add a user button to the page. The User button action class specifies the
    * action to be perform to the button in server side (e.g. submit for) and
    * a String to attach for HREF tag that triggers the action in the client
    * side. A button with the same action class is only added once.
    */
   public void setUserButton(String actionClass, String name, String text,
                             String image)
   {
      UserButton button = new UserButton(actionClass,
                                         new DHTMLButton(name, text, image));

      // UserButton equality looks only at actionClass, so the first button for a class stays and
      // later ones are dropped with their name, text and image. Insertion order is the order they
      // appear on the toolbar.
      if(!userButtons.contains(button)) {
         userButtons.add(button);
      }
   }

   /**
    * Get the DHTML representation of the specified button. If the button
    * was not defined, an empty String is returned.
    */
   public String getButton(int buttonFlag) {
      Integer hashFlag = new Integer(buttonFlag);
      DHTMLButton button = (DHTMLButton) buttons.get(hashFlag);

      if(button == null) {
         return "";
      }

      return button.getDHTML();
   }

   /**
    * Get the DHTML representation of the specified button with
    * specified image. If the button was not defined, an empty
    * String is returned.
    */
   public String getButton(int buttonFlag, String image) {
      Integer hashFlag = new Integer(buttonFlag);
      DHTMLButton button = (DHTMLButton) buttons.get(hashFlag);

      if(button == null) {
         return "";
      }

      return button.getDHTML(image);
   }

   /**
    * Get the DHTML representation of the specified button.
    */
   public String getTextButton(int buttonFlag) {
      Integer hashFlag = new Integer(buttonFlag);
      DHTMLButton button = (DHTMLButton) buttons.get(hashFlag);

      if(button == null) {
         return "";
      }

      return button.getDHTML(true);
   }

   /**
    * Get the DHTML representation of the specified button.
    */
   public String getTextButton(int buttonFlag, String text) {
      if(text == null) {
         return getTextButton(buttonFlag);
      }

      Integer hashFlag = new Integer(buttonFlag);
      DHTMLButton button = (DHTMLButton) buttons.get(hashFlag);

      if(button == null) {
         return "";
      }

      return button.getTextDHTML(text);
   }

   /**
    * Get the DHTML representation of the user button. If the user button
    * is not found, an empty string is returned.
    */
   public String getUserButton(String action, String image) {
      DHTMLButton button = getButton(action);

      if(button == null) {
         return "";
      }

      // With no image, the html.toolbar.text setting chooses between text and the button's own
      // image.
      if(image == null || image.equals("")) {
         return button.getDHTML();
      }

      return button.getDHTML(image);
   }

   /**
    * Get the DHTML representation of the user button with text surrounded
    * by buttons style. If the user button is not found, an empty string is
    * returned.
    */
   public String getTextUserButton(String action) {
      DHTMLButton button = getButton(action);

      if(button == null) {
         return "";
      }

      return button.getDHTML(true);
   }

   private DHTMLButton getButton(String action) {
      for(int i = 0; i < userButtons.size(); i++) {
         UserButton button = (UserButton) userButtons.get(i);

         // The first button whose action class matches wins.
         if(button.actionClass.equals(action)) {
            return button.button;
         }
      }

      return null;
   }

   /**
    * Get the DHTML representation of the user button with text.
    * If the user button is not found, an empty string is returned.
    */
   public String getTextUserButton(String action, String text) {
      if(text == null) {
         return getTextUserButton(action);
      }

      DHTMLButton button = getButton(action);

      if(button == null) {
         return "";
      }

      return button.getTextDHTML(text);
   }

   /**
    * Get the additional header HTML text.
    */
   public String getHeader() {
      return header.toString();
   }

   /**
    * Add additional body text to the header.
    */
   public void writeHeader(String text) {
      header.write(text);
   }

   /**
    * Get the header writer.
    */
   public PrintWriter getHeaderWriter() {
      return new PrintWriter(header);
   }

   /**
    * Get the additional style HTML text.
    */
   public String getStyles() {
      return styles.toString();
   }

   /**
    * Add additional style text to the styles section.
    */
   public void writeStyles(String text) {
      styles.write(text);
   }

   /**
    * Get the styles writer.
    */
   public PrintWriter getStylesWriter() {
      return new PrintWriter(styles);
   }

   /**
    * Get the javascript code to initialize the page.
    */
   public String getOnLoadScript() {
      return onLoadScript.toString();
   }

   /**
    * Add javascript code to execute when the page loads.
    */
   public void writeOnLoadScript(String text) {
      onLoadScript.write(text);
   }

   /**
    * Get the script initialize writer.
    */
   public PrintWriter getOnLoadScriptWriter() {
      return new PrintWriter(onLoadScript);
   }

   /**
    * Get the additional javascript code at the end of the body.
    */
   public String getScript() {
      return script.toString();
   }

   /**
    * Add additional javascript code at the end of the body.
    */
   public void writeScript(String text) {
      script.write(text);
   }

   /**
    * Get the script writer.
    */
   public PrintWriter getScriptWriter() {
      return new PrintWriter(script);
   }

   /**
    * Get the additional import HTML text.
    */
   public String getImports() {
      return imports.toString();
   }

   /**
    * Add additional body text to the imports.
    */
   public void writeImports(String text) {
      imports.write(text);
   }

   /**
    * Get the imports writer.
    */
   public PrintWriter getImportsWriter() {
      return new PrintWriter(imports);
   }

   /**
    * Get the body HTML text.
    */
   public String getBody() {
      return body.toString();
   }

   /**
    * Get the javascript on load handling tags.
    */
   public String getBodyTag() {
      return bodyTag.toString();
   }

   /**
    * Add additional body text. Once the body grows past a threshold its
    * content is kept in a temporary file instead of in memory.
    */
   public void writeBody(String text) {
      // A failure while writing is logged, and the text is dropped rather than thrown to the
      // caller.
      try {
         body.write(text);
      }
      catch(IOException ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }
   }

   /**
    * Add additional javascript on load handling tags.
    */
   public void writeBodyTag(String text) {
      bodyTag.write(text);
   }

   /**
    * Get the body writer.
    */
   public PrintWriter getBodyWriter() {
      // Text written here goes into the same BodyWriter, so it also counts toward the file
      // threshold.
      return new PrintWriter(body);
   }

   /**
    * Get the additional toolbar start HTML text.
    */
   public String getToolbarStart() {
      return getToolbarStart(currentLocation);
   }

   /**
    * Get the additional toolbar start HTML text.
    */
   public String getToolbarStart(String loc) {
      // Toolbar start and end text are kept per location name, and a name with nothing written
      // yields "".
      StringWriter writer = (StringWriter) toolbarStart.get(loc);

      return writer == null ? "" : writer.toString();
   }

   /**
    * Get the toolbar start writer.
    */
   public PrintWriter getToolbarStartWriter() {
      return getToolbarStartWriter(currentLocation);
   }

   /**
    * Get the toolbar start writer.
    */
   public PrintWriter getToolbarStartWriter(String loc) {
      // The writer is created on first use and kept, so later writes to the same location append
      // to it.
      StringWriter writer = (StringWriter) toolbarStart.get(loc);

      if(writer == null) {
         writer = new StringWriter();
         toolbarStart.put(loc, writer);
      }

      return new PrintWriter(writer);
   }

   /**
    * Add additional toolbar start HTML text.
    */
   public void writeToolbarStart(String text) {
      writeToolbarStart(text, currentLocation);
   }

   /**
    * Add additional toolbar start HTML text.
    */
   public void writeToolbarStart(String text, String loc) {
      StringWriter writer = (StringWriter) toolbarStart.get(loc);

      if(writer == null) {
         writer = new StringWriter();
         toolbarStart.put(loc, writer);
      }

      writer.write(text);
   }

   /**
    * Get the additional toolbar end HTML text.
    */
   public String getToolbarEnd() {
      return getToolbarEnd(currentLocation);
   }

   /**
    * Get the additional toolbar end HTML text.
    */
   public String getToolbarEnd(String loc) {
      StringWriter writer = (StringWriter) toolbarEnd.get(loc);

      return writer == null ? "" : writer.toString();
   }

   /**
    * Get the toolbar end writer.
    */
   public PrintWriter getToolbarEndWriter() {
      return getToolbarEndWriter(currentLocation);
   }

   /**
    * Get the toolbar end writer.
    */
   public PrintWriter getToolbarEndWriter(String loc) {
      StringWriter writer = (StringWriter) toolbarEnd.get(loc);

      if(writer == null) {
         writer = new StringWriter();
         toolbarEnd.put(loc, writer);
      }

      return new PrintWriter(writer);
   }

   /**
    * Add additional toolbar end HTML text.
    */
   public void writeToolbarEnd(String text) {
      writeToolbarEnd(text, currentLocation);
   }

   /**
    * Add additional toolbar end HTML text.
    */
   public void writeToolbarEnd(String text, String loc) {
      StringWriter writer = (StringWriter) toolbarEnd.get(loc);

      if(writer == null) {
         writer = new StringWriter();
         toolbarEnd.put(loc, writer);
      }

      writer.write(text);
   }

   /**
    * Get the page number represented by this page. The default is 1.
    */
   public int getPageNumber() {
      return pageNumber;
   }

   /**
    * Set the page number represented by this page.
    */
   public void setPageNumber(int pageNumber) {
      this.pageNumber = pageNumber;
   }

   /**
    * Get the page dimension in pixels. The dimension is used for
    * chart map resolution calculation.
    */
   public Dimension getPageDimension() {
      return size;
   }

   /**
    * Set the page dimension in pixels.
    */
   public void setPageDimension(Dimension size) {
      this.size = size;
   }

   /**
    * Get the total page count. The default is 1.
    */
   public int getPageCount() {
      return pageCount;
   }

   /**
    * Set the total page count.
    */
   public void setPageCount(int length) {
      this.pageCount = length;
   }

   /**
    * Get the DHTML definition for the page box used to go to a specific page.
    * Returns an empty String if no page box is currently defined.
    */
   public String getPageBox() {
      // Never returns null, unlike getZoomCombo.
      return pageBox == null ? "" : pageBox;
   }

   /**
    * Set the DHTML definition for the page box for entering a page number
    * at which to display. No checking is done.
    */
   public void setPageBox(String pageBox) {
      this.pageBox = pageBox;
   }

   /**
    * Get the DHTML definition for the zoom combobox used to set the zoom level.
    * Returns null if no zoom combobox is currently defined.
    */
   public String getZoomCombo() {
      return zoomCombo;
   }

   /**
    * Set the DHTML definition for the zoom combobox (a Javascript drop down
    * list) for setting the zoom level.  A valid DHTML SELECT object must be
    * specified - no checking is done
    */
   public void setZoomCombo(String zoomCombo) {
      this.zoomCombo = zoomCombo;
   }

   /**
    * Set the toolbar location as a combination of location bit flags.
    */
   public void setToolbarLocation(int location) {
      this.toolbarLocation = location;
   }

   /**
    * Get the toolbar location.
    */
   public int getToolbarLocation() {
      return toolbarLocation;
   }

   /**
    * Set the toolbar location name.
    */
   public void setToolbarLocationName(String location) {
      this.currentLocation = location;
   }

   /**
    * Get the toolbar location name.
    */
   public String getToolbarLocationName() {
      return currentLocation;
   }

   /**
    * Get the report's title
    */
   public String getReportTitle() {
      return reportTitle;
   }

   /**
    * Define the report's title (for display purposes).  Null names is not
    * recommended.
    */
   public void setReportTitle(String _reportTitle) {
      reportTitle = _reportTitle;
   }

   /**
    * Get the report's persistent name
    */
   public String getReportName() {
      return reportName;
   }

   /**
    * Set the report's persistent name
    */
   public void setReportName(String reportName) {
      this.reportName = reportName;
   }

   /**
    * Write all necessary HTML formulation to build the page to the specified
    * PrintWriter.
    */
   public void writePage(PrintWriter writer) throws IOException {
      writePage(writer, true, true);
   }

   /**
    * Write all necessary HTML formulation to build the page to the specified
    * PrintWriter.
    * @param writer PrintWriter to which to write the page.
    * @param full passed on to the toolbar writer.
    * @param normal whether to set the portal page title to the report title.
    */
   public void writePage(PrintWriter writer, boolean full, boolean normal)
      throws IOException
   {
      writer.println("<HTML>");
      writer.println("<HEAD>");
      writer.println("<META content=\"text/html; charset=" +
                     SreeEnv.getProperty("html.character.encode", "UTF-8") + "\" http-equiv=\"Content-Type\">");
      writer.println("<META content=\"no-cache\" http-equiv=\"Cache-Control\">");
      writer.println("<META content=\"no-cache\" http-equiv=\"Pragma\">");
      writer.println(getHeader());
      writer.println(getImports());
      writer.println("<TITLE>" + getReportTitle() + "</TITLE>");

      // write the report definition
      writer.println("<SCRIPT language=\"JavaScript\">");

      // In a portal page, the browser title is switched to the report title and the old one is
      // kept in topTitle.
      if(normal) {
         writer.println("try {");
         writer.println("   if(getRoot(self).isPortalPage == true) {");
         writer.println("      topTitle = getRoot(self).document.title;");
         writer.println("      getRoot(self).document.title = '" + getReportTitle() + "';");
         writer.println("}} catch(ex) {}");
      }

      // write the onload script
      writer.println("function initReportPage() {");
      writer.println(getOnLoadScript());
      writer.println("}");

      // positionCloseButton is defined by the script that writeToolbar emits. The try keeps
      // resizing harmless when no toolbar was written.
      writer.println("function resizeCallback() {");
      writer.println("try {");
      writer.println("positionCloseButton();");
      writer.println("} catch(ex) {}");
      writer.println("}");

      writer.println("</SCRIPT>");

      writer.println("<STYLE type=\"text/css\">");
      writer.println(getStyles());
      writer.println("</STYLE>");
      writer.println("</HEAD>");

      // have we defined any additional body tag info?
      writer.println(getBodyTag());

      String loc = "Top";

      if((toolbarLocation & 0x8) != 0) {
         writeToolbar(writer, loc, full);
      }

      // write body
      writer.println(getBody());

      // The bottom toolbar uses the "Bottom" start and end text only if some "Bottom" start text
      // was registered. Otherwise it repeats the "Top" text.
      if((toolbarLocation & 0x20) != 0 && toolbarStart.get("Bottom") != null) {
         loc = "Bottom";
      }

      if((toolbarLocation & 0x20) != 0) {
         writeToolbar(writer, loc, full);
      }

      // No opening BODY tag is written here; it has to come from the body tag text printed after
      // </HEAD>.
      writer.println("</BODY>");

      // This script follows the body, so the elements it refers to already exist when it runs.
      writer.println("<SCRIPT language=\"JavaScript\">");
      writer.println(getScript());
      writer.println("</SCRIPT>");
      writer.println("</HTML>");
   }

   /**
    * Get the request URI, the URI doesn't contain any parameters. To load
    * java scripts, images, css files etc. the resource uri should be used.
    */
   public String getReportURI() {
      return reportURI;
   }

   /**
    * Get the uri used to load resources. Falls back to the report uri if
    * no resource uri is set.
    */
   public String getResourceURI() {
      return resourceURI == null ? reportURI : resourceURI;
   }

   /**
    * Set the uri used to load resources.
    */
   public void setResourceURI(String resourceRealURI) {
      this.resourceURI = resourceRealURI;
   }

   /**
    * Writes all toolbar buttons to the specified writer.
    */
   public void writeToolbar(PrintWriter out) throws IOException {
      writeToolbar(out, "Top");
   }

   /**
    * Writes all toolbar buttons to the specified writer.
    */
   public void writeToolbar(PrintWriter out, String loc) throws IOException {
      writeToolbar(out, loc, true);
   }

   /**
    * Writes all toolbar buttons to the specified writer.
    */
   public void writeToolbar(PrintWriter out, String loc, boolean full)
      throws IOException
   {
      writeToolbar(out, loc, full, false);
   }

   /**
    * Writes all toolbar buttons to the specified writer.
    */
   public void writeToolbar(PrintWriter out, String loc, boolean full,
                            boolean analytic) throws IOException
   {
      // When the toolbar is hidden, the start and end text are still written so the markup they
      // carry stays in the page; only the buttons are left out.
      String vis = SreeEnv.getProperty("html.toolbar.visible", "true");

      // if toolbar should be hidden.
      if(vis.equalsIgnoreCase("false")) {
         out.print(getToolbarStart(loc));
         out.println(getToolbarEnd(loc));
         return;
      }

      // row separator between buttons for these toolbar layouts
      String sep = (toolbarLocation & 0x87) != 0 ?
         "</TR>\n<TR>" : "";

      // write additional toolbar start text
      out.print(getToolbarStart(loc));

      // The separator is non-empty only when one of bits 0x87 is set, and the constructor sets
      // none of them; in that case each button gets its own table row. written records whether the
      // last element rendered, so separators appear only between rendered elements.
      boolean written = false;

      // implicitly new row
      if((toolbarLocation & 0x87) != 0) {
         out.println("</TR>");
      }

      List elements = SUtil.getToolBarElements();
      // The close button needs both full and html.close.button equal to "true". It is written
      // after all other buttons, never inside the loop below.
      boolean close = full && "true".equals(SreeEnv.getProperty("html.close.button", "true"));

      for(int i = 0; i < elements.size(); i++) {
         SUtil.ToolBarElement element = (SUtil.ToolBarElement) elements.get(i);
         String name = element.name;

         // the element is not visible
         if(element.visible.equals("true") == false) {
            // Hidden elements leave written untouched, so they add no separator.
            continue;
         }

         // break before each button if there is already a button.
         if(written) {
            out.print(sep);
         }

         // Each of the first three page buttons is followed by a separator only if it rendered.
         // written then reflects the last-page button and the page box.
         if(name.equals("html.page.buttons")) {
            // first page
            if(writeButton(out, FIRST_PAGE)) {
               out.print(sep);
            }

            // previous page
            if(writeButton(out, PREVIOUS_PAGE)) {
               out.print(sep);
            }

            // next page
            if(writeButton(out, NEXT_PAGE)) {
               out.print(sep);
            }

            // last page
            written = writeButton(out, LAST_PAGE);

            // The page box shows only when one is set and html.page.button is not "false".
            if(!getPageBox().equals("") &&
               !SreeEnv.getProperty("html.page.button", "true")
                  .equalsIgnoreCase("false"))
            {
               if(written) {
                  out.print(sep);
               }

               out.println(getPageBox()); // DHTML button has own tags already
               written = true;
            }
         }
         else if(name.equals("html.zoom.button")) {
            // zoomCombo is already DHTML, and a null or empty value writes nothing.
            written = writeButton(out, zoomCombo); // DHTML button has own tags already
         }
         else if(name.equals("html.find.button")) {
            written = writeButton(out, FIND);
         }
         else if(name.equals("html.findNext.button")) {
            written = writeButton(out, FIND_NEXT);
         }
         else if(name.equals("html.pdf.button")) {
            written = writeButton(out, PDF);
         }
         else if(name.equals("html.refresh.button")) {
            written = writeButton(out, RELOAD);
         }
         else if(name.equals("html.archive.button")) {
            written = writeButton(out, ARCHIVE);
         }
         else if(name.equals("html.export.button")) {
            written = writeButton(out, EXPORT);
         }
         else if(name.equals("html.mail.button")) {
            written = writeButton(out, MAIL);
         }
         else if(name.equals("html.print.button")) {
            written = writeButton(out, PRINT);
         }
         else if(name.equals("html.serverPrint.button")) {
            written = writeButton(out, SERVER_PRINT);
         }
         else if(name.equals("html.customize.button")) {
            written = writeButton(out, CUSTOMIZE);
         }
         else if(name.equals("html.toc.button")) {
            written = writeButton(out, TOC);
         }
         else if(name.equals("html.compose.button")) {
            // an analytic page has no compose button
            if(!analytic) {
               written = writeButton(out, COMPOSER);
            }
         }
         else if(name.equals("html.alert.button")) {
            written = writeButton(out, ALERT);
         }
         else if(name.equals("html.replet.name")) {
            if(getReportTitle() != null) {
               String attr = "width=100%";

               // The title cell takes the spare width only when no visible element other than the
               // close button follows it. That pushes a following close button to the right edge.
               for(int j = i + 1; j < elements.size(); j++) {
                  SUtil.ToolBarElement next = (SUtil.ToolBarElement) elements.get(j);
                  String nxt = next.name;

                  if(!nxt.equals("html.close.button") &&
                     next.visible.equals("true"))
                  {
                     attr = "";
                  }
               }

               out.println("<TD class=toolbarR nowrap " + attr +
                           " valign=center>" + getReportTitle() +
                           "&nbsp;&nbsp;" + "</TD>");

               written = true;
            }
         }
         else if(!name.equals("html.close.button")) {
            if(name.equals("html.return.button")) {
               written = writeButton(out, RETURN);
            }
            else {
               throw new RuntimeException("Unsupported toolbar element found: " +
                                           name);
            }
         }
      }

      // arrange final separation before menu, etc.
      if(written) {
         out.print(sep);
      }

      // now write the user button which add/insert by event action listener
      written = writeButton(out, MENU);

      for(int i = 0; i < userButtons.size(); i++) {
         String name = ((UserButton) userButtons.get(i)).actionClass;

         if(written) {
            out.print(sep);
         }

         written = writeUserButton(out, name);
      }

      // save/save as
      writeButton(out, SAVE);
      // As with SAVE, the result is ignored, so no separator follows these buttons.
      writeButton(out, SAVEAS);

      String closeHTML = null;

      if(close) {
         closeHTML = getButton(CLOSE);

         if(!closeHTML.equals("")) {
            // put the close button in its own column and set it to right side
            out.println("<TD class=toolbarR width=100% " +
                        "nowrap valign=center>" + closeHTML +
                        "</TD>");
         }
         else {
            // Without a CLOSE button, the branch below writes the variant that does not size the
            // bottom tables.
            close = false;
         }
      }

      // write additional toolbar end text
      out.println(getToolbarEnd(loc));

      // move close button when the page is resized or on first load
      if(close) {
         out.println("<script language=\"JavaScript\">");
         // _odocwidth remembers the last width applied, so calls with an unchanged width return
         // early. The width is the parent's visible width plus its horizontal scroll, minus 20.
         out.println("var _odocwidth = -1;");
         out.println("function positionCloseButton() {");
         out.println("try {");
         out.println("var docwidth;");
         out.println("if(is.ie) {");
         out.println("  docwidth = window.parent.document.body.clientWidth " +
                     "+window.parent.document.body.scrollLeft - 20;}");
         out.println("else {docwidth = window.parent.innerWidth + " +
                     "window.parent.pageXOffset - 20;}");
         out.println("if(docwidth == _odocwidth) return;");
         out.println("_odocwidth = docwidth;");
         out.println("if(!window.inDashboard) {");
         out.println("document.getElementById('toolbarTbl').width = docwidth;");
         out.println("if(document.getElementById('analyticToolbarTbl') != null) {");
         out.println("document.getElementById('analyticToolbarTbl').width = docwidth;");
         out.println("}}");

         // Only the exact top-and-bottom value 0x28 also sizes the bottom tables, whose ids end in
         // _b; any extra bit skips them.
         if(toolbarLocation == (0x20 | 0x8)) {
            out.println("document.getElementById('toolbarTbl_b').width = docwidth;");
            out.println("if(document.getElementById('analyticToolbarTbl_b') != null) {");
            out.println("document.getElementById('analyticToolbarTbl_b').width = docwidth;");
            out.println("}");
         }

         out.println("} catch(ex) {}");
         out.println("};");
         out.println("positionCloseButton();");
         out.println("</script>");
      }
      else {
         out.println("<script type=\"text/javascript\">");
         out.println("var _odocwidth = -1;");
         out.println("function positionCloseButton() {");
         out.println("try {");
         out.println("var docwidth;");
         out.println("if(is.ie) {");
         out.println("  docwidth = window.parent.document.body.clientWidth " +
                     "+window.parent.document.body.scrollLeft - 20;}");
         out.println("else {docwidth = window.parent.innerWidth + " +
                     "window.parent.pageXOffset - 20;}");
         out.println("if(docwidth == _odocwidth) return;");
         out.println("_odocwidth = docwidth;");
         out.println("if(!window.inDashboard) {");
         out.println("document.getElementById('toolbarTbl').width = docwidth;");
         out.println("if(document.getElementById('analyticToolbarTbl') != null) {");
         out.println("document.getElementById('analyticToolbarTbl').width = docwidth;");
         out.println("}}");
         out.println("} catch(ex) {}");
         out.println("};");
         out.println("positionCloseButton();");
         out.println("</script>");
      }
   }

   /**
    * Writes a particular button to the specified writer.
    */
   private final boolean writeButton(PrintWriter out, int button)
      throws IOException
   {
      return writeButton(out, getButton(button));
   }

   /**
    * Writes a particular button to the specified writer.
    */
   private final boolean writeButton(PrintWriter out, String button)
      throws IOException
   {
      boolean written = false;

      // Returns true only when something was written, and callers use that to decide on
      // separators.
      if(button != null && !button.equals("")) {
         out.println("<TD class=toolbar nowrap valign=middle>" + button +
                     "</TD>");

         // add a spacer cell for these toolbar layouts
         if((toolbarLocation & 0x78) != 0) {
            out.println("<TD style=\"font-size:10\">&nbsp;&nbsp;</TD>");
         }

         written = true;
      }

      return written;
   }

   /**
    * Writes a particular user button to the specified writer.
    */
   private final boolean writeUserButton(PrintWriter out, String button)
      throws IOException
   {
      String butstr = getUserButton(button, null);
      boolean written = false;

      if(!butstr.equals("")) {
         String arg = "<TD class=toolbar nowrap>" + butstr;

         // In the 0x87 layouts, user buttons get trailing spaces inside their cell instead of a
         // spacer cell.
         if((toolbarLocation & 0x87) != 0) {
            arg += "&nbsp;&nbsp;";
         }

         arg += "</TD>";
         out.println(arg);
         written = true;
      }

      return written;
   }

   public boolean isParamRedirect() {
      return paramRedirect;
   }

   public void setParamRedirect(boolean paramRedirect) {
      this.paramRedirect = paramRedirect;
   }

   private String reportURI = null;
   private String resourceURI = null; // a more accurate real uri
   private String reportTitle = null;
   private String reportName = "";
   private boolean errorPage = false;
   private boolean loadingPage = false;

   private int pageNumber = 1;
   private java.awt.Dimension size;
   private int pageCount = 1;

   private String pageBox = null;
   private String zoomCombo = null;

   private int toolbarLocation = 0x8;
   private Hashtable buttons = new Hashtable();
   private ArrayList userButtons = new ArrayList();

   private StringWriter header = new StringWriter();
   private StringWriter styles = new StringWriter();
   private StringWriter onLoadScript = new StringWriter();
   private StringWriter script = new StringWriter();
   private BodyWriter body = new BodyWriter();
   private StringWriter bodyTag = new StringWriter();

   private HashMap toolbarStart = new HashMap();
   private HashMap toolbarEnd = new HashMap();
   private StringWriter imports = new StringWriter();
   private String currentLocation = "Top";

   private boolean paramRedirect = false;

   private ImageCache imageCache;

   private class UserButton {
      public UserButton(String actionClass, DHTMLButton button) {
         this.actionClass = actionClass;
         this.button = button;
      }

      /**
       * Hash and equality use only actionClass, which is what lets setUserButton add each class
       * once.
       */
      public int hashCode() {
         return actionClass.hashCode();
      }

      public boolean equals(Object obj) {
         if(obj instanceof UserButton) {
            return Tool.equals(this.actionClass,
                               ((UserButton) obj).actionClass);
         }

         return false;
      }

      private String actionClass;
      private DHTMLButton button;
   };
}
