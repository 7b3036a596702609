/*
 * Serves as the base for report request handlers: subclasses implement process and draw on the
 * shared helpers. createDict builds a template dictionary from the servlet name and decoded
 * request IDs. showPage loads a template resource and fills it through HTMLUtil.copyTemplate with
 * a page number, the character encoding and the font list. A request without a non-empty "load"
 * parameter can get a loading page, which reposts every parameter plus load=true after the retry
 * interval. getGridModel serializes a string table as grid XML. The interval and encoding are read
 * from SreeEnv once, when the class is initialized.
 */
package fendato.sree.internal;

import fendato.report.StyleConstants;
import fendato.report.internal.Common;
import fendato.sree.AnalyticRepository;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.web.ServiceRequest;
import fendato.sree.web.ServiceResponse;
import fendato.util.Catalog;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Element;

/**
 * The WebHandler class is the super class for the handlers used to
 * process the report request.
 *
 *
 */
public abstract class WebHandler implements StyleConstants {
   /**
    * Process a request.
    */
   public abstract void process(ServiceRequest req, ServiceResponse res, PrintWriter out, 
      AnalyticRepository engine, String servlet) throws Exception; 

   /**
    * Get the title string to be inserted.
    */
   protected static String getTitleString() {
      return "";
   }

   /**
    * Create a dictionary
    */
   protected Hashtable createDict(ServiceRequest req, String servlet)
      throws IOException
   {
      Hashtable dict = new Hashtable();
      dict.put("SERVLET", servlet);
      // SERVLET_PREF is the servlet name followed by whatever SUtil.getConcat returns for that
      // name.
      dict.put("SERVLET_PREF", servlet + SUtil.getConcat(servlet));

      String op = req.getParameter("op");    
      // getID yields decoded non-null strings, and they are byte-encoded again before going into
      // the dictionary.
      String elementID = getID(req, "elementID");    
      String reportID = getID(req, "reportID");    
    
      dict.put("op", op);
      dict.put("elementID", Tool.byteEncode(elementID));
      dict.put("reportID", Tool.byteEncode(reportID));
      dict.put("html.character.encode", encode);
 
      return dict;
   }

   protected String getID(ServiceRequest req, String key) {
      String val = req.getParameter(key);
      // Every parameter is byte-decoded once; reportID and elementID are decoded a second time, so
      // those two arrive encoded twice.
      val = Tool.byteDecode(val);

      if(key.equals("reportID") || key.equals("elementID")) {
	 val = Tool.byteDecode(val);
      }

      return (val == null) ? "" : val;
   }

   /**
    * Show a page.
    */
   protected void showPage(String path, ServiceResponse res, Hashtable dict)
      throws IOException
   {
      showPage(path, res, dict, 0);
   }

   protected void showPage(String path, ServiceResponse res, Hashtable dict, 
			   int pn) throws IOException {
      // Only paths ending in .html, in any letter case, set the content type; for other paths it
      // is left as it was.
      if(path.toLowerCase().endsWith(".html")) {
         res.setContentType("text/html");
      }

      // The path resolves through SreeLog's class, so a relative path is looked up in that class's
      // package and a leading "/" starts at the classpath root.
      InputStream stream = SreeLog.class.getResourceAsStream(path);

      if(stream == null) {
	 SreeLog.print("Resource missing: " + path, SreeLog.ERROR);
	 throw new IOException("Resource not found: " + path);
      }

      showPage(stream, res, dict, pn);
   }

   /**
    * Show a page.
    */
   protected void showPage(InputStream stream, ServiceResponse res, Hashtable dict)
      throws IOException
   {
      showPage(stream, res, dict, 0);
   }

   protected void showPage(InputStream stream, ServiceResponse res, Hashtable dict,
			   int pn) throws IOException {
      // Overwrites any existing "pn" and encoding entries in the caller's dictionary, so the
      // caller sees these values afterwards.
      dict.put("pn", "" + pn); // modify page number
      dict.put("html.character.encode", encode);

      String[] arr = Common.getAllFonts();

      for(int i = 0; i < arr.length; i++) {
	 arr[i] = Tool.byteDecode(arr[i]);
      }

      dict.put("fontList", arr);

      // The writer uses the same encoding passed to the template as html.character.encode; it is
      // flushed but not closed, so the response stream stays open.
      PrintWriter out = new PrintWriter(new 
	 OutputStreamWriter(res.getOutputStream(), encode));
      HTMLUtil.copyTemplate(stream, out, dict);
      out.flush();
   }

   /**
    * Test if a loading page should be shown, i.e. the request does not
    * carry a non-empty "load" parameter yet.
    */
   protected boolean shouldShowLoadingPage(ServiceRequest req) {
      String load = req.getParameter("load");

      if(load != null && !load.equals("")) {
	 return false;
      }

      return true;
   }

   /**
    * Show the loading page. This page will automatically resubmit the
    * request after a certain time interval.
    */
   protected void showLoadingPage(ServiceRequest req, ServiceResponse res) {
      try {
	 // The loading page is always written as UTF8, independent of the configured encoding.
	 PrintWriter out = new PrintWriter(new
	    OutputStreamWriter(res.getOutputStream(), "UTF8"));
	 out.println("<html>");
	 out.println("<body>");
	 out.println("<I>" +
	    Catalog.getCatalog(req.getPrincipal()).getString("Loading") + "...");
	 out.println("</I>");

	 out.println("<form name=\"loadForm\" action=\"" +
	    req.getLinkURI() + "\" method=\"post\">");
	 // On resubmission this field makes shouldShowLoadingPage return false, so the loading page is
	 // shown once per request.
	 out.println("<input type=\"hidden\" name=\"load\" value=\"true\">");

	 for(Enumeration e = req.getParameterNames(); e.hasMoreElements(); ) {
	    String param = (String) e.nextElement();
	    String value = req.getParameter(param);

	    // Values containing a double quote use the flagged byteEncode variant; all values are
	    // encoded before they are placed inside the value attribute.
	    if(value.indexOf("\"") >= 0) {
	       value = Tool.byteEncode(value, true);
	    }
	    else {
	       value = Tool.byteEncode(value);
	    }

	    out.println("<input type=\"hidden\" name=\"" +
	       Tool.byteEncode(param) + "\" " +
	       "value=\"" + value + "\">");
	 }

	 out.println("</form>");
	 out.println("<script>\n");
	 // The delay is retryInterval milliseconds, which the static block keeps at 500 or more.
	 out.println("window.setTimeout('document.loadForm.submit(true)', " +
	    retryInterval + ");\n");
	 out.println("</script>\n");
	 out.println("</body></html>");
	 out.flush();
      }
      catch(Exception e) {
	 // Failures are only logged, so the client may get a partial page.
	 SreeLog.print(e, SreeLog.WARNING);
      }
   }

   /**
    * Get a grid xml model for the grid table.
    */
   protected XMLSerializable getGridModel(final String[][] table) {
      return getGridModel(table, table.length);
   }

   /**
    * Only the first len rows are written; for a five-row table with len 2, rows 0 and 1 appear,
    * and a len above table.length throws ArrayIndexOutOfBoundsException.
    */
   protected XMLSerializable getGridModel(final String[][] table, int len) {
      final StringBuffer buffer = new StringBuffer();
      buffer.append("<grid>\n");

      for(int i = 0; i < len; i++) {
	 String[] row = table[i];
	 buffer.append("<row>\n");

	 for(int j = 0; j < row.length; j++) {
	    buffer.append("<cell>");
	    // encode i18n string to make data 7-bit printable
	    buffer.append("<![CDATA[" + Tool.byteEncode(row[j]) + "]]>");
	    buffer.append("</cell>");
	 }

	 buffer.append("</row>\n");
      }

      buffer.append("</grid>\n");

      // The XML is built at call time, so later edits to the table do not show; parseXML ignores
      // its input.
      return new XMLSerializable() {
	 public void writeXML(PrintWriter writer) {
	    writer.write(buffer.toString());
	 }

	 public void parseXML(Element tag) throws Exception {
	 }
      };
   }

   protected static int retryInterval = 1000;
   protected static String encode = "UTF-8";

   static {
      // A non-numeric property makes parseInt throw during class initialization.
      retryInterval = Integer.parseInt(
	 SreeEnv.getProperty("html.retry.interval", "1000"));
      // A configured value below 500 is raised to 500; for example, 200 becomes 500.
      retryInterval = Math.max(retryInterval, 500);
      encode = SreeEnv.getProperty("html.character.encode", "UTF-8");
   }
}
