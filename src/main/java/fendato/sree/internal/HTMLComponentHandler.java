package fendato.sree.internal;

import fendato.report.Common;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HTMLComponentHandler writes the html pages of the font and color editors.
 */
public class HTMLComponentHandler {
   /**
    * Get the HTMLComponentHandler instance.
    */
   public static synchronized HTMLComponentHandler getHTMLComponentHandler() {
      // Created on the first call. After that every caller shares this one instance, including its
      // data table and writer.
      if (handler == null) {
         handler = new HTMLComponentHandler();
      }

      return handler;
   }

   /**
    * Private constructor.
    */
   private HTMLComponentHandler() {
      super();
      // The encoding is read only once, when the shared instance is built. Later property changes
      // are not picked up.
      encode = SreeEnv.getProperty("html.character.encode", "UTF-8");
   }

   /**
    * Process a request for a font or color editor page.
    *
    * @param req the specified servlet request.
    * @param res the specified servlet response.
    * @param uri the servlet name.
    */
   public synchronized void process(HttpServletRequest req, HttpServletResponse res,
                       String uri) throws Exception {
      String op = ((ServletRequest) req).getParameter("op");

      // The response bytes are always UTF-8. The configured encoding is only handed to the
      // template as a value.
      writer = new PrintWriter(new OutputStreamWriter(((ServletResponse) res).getOutputStream(), "UTF8"));

      setServletName(uri);
      // Cleared for each request so that keys from the previous page, such as FULL, do not carry
      // over.
      data.clear();
      data.put("html.character.encode" , getCharacterEncode());
      data.put("SERVLET", getServletName());

      // op has the form action_component
      int idx = op == null ? -1 : op.indexOf('_');
      // The action is the text before the first underscore and the component is everything after
      // it. For example, "show_font" gives "show" and "font". A null op, an op with no underscore,
      // or an unknown component writes nothing to the response.
      String action = idx < 0 ? null : op.substring(0, idx);
      String component = idx < 0 ? null : op.substring(idx + 1);

      if (action == null || component == null) {
         SreeLog.print("Action or op in the URL is wrong!!");
      }
      else if (component.equalsIgnoreCase("font")) {
         getFontPage(req);
      }
      else if (component.equalsIgnoreCase("color")) {
          getColorPage(req);
      }
   }
   /**
    * Get the page to show the Font editor.
    *
    * @param req the specified servlet request.
    */
   private void getFontPage(HttpServletRequest req) throws IOException {
      String compName = ((ServletRequest) req).getParameter("name");
      String fontValue = ((ServletRequest) req).getParameter("font");
      String full = ((ServletRequest) req).getParameter("full");

      // Request values are escaped before they reach the template. A missing parameter is left out.
      if (compName != null) data.put("Name", escapeHTML(compName));
      if (fontValue != null) data.put("Font", escapeHTML(fontValue));
      data.put("fontName.list", Common.getAllFonts());
      data.put("font.line.styles", fn_line_styles_string);
      data.put("font.line.styles.values", fn_line_styles);

      // Any value of "full", even an empty one, sets FULL.
      if (full != null) {
         data.put("FULL", "true");
      }

      HTMLUtil.copyTemplate("/fendato/sree/internal/markup/Font.html", writer, data);
      writer.flush();
   }

   /**
    * Get the page to show the Color editor.
    *
    * @param req the specified servlet request.
    */
   private void getColorPage(HttpServletRequest req) throws IOException {
      String compName = ((ServletRequest) req).getParameter("name");
      String colorValue = ((ServletRequest) req).getParameter("color");

      // A missing or empty colour defaults to white.
      if (colorValue == null || colorValue.length() <= 0) {
         colorValue = "ffffff";
      }

      if (compName != null) data.put("Name", escapeHTML(compName));
      data.put("Color", escapeHTML(colorValue));

      HTMLUtil.copyTemplate("/fendato/sree/internal/markup/Color.html", writer, data);
      writer.flush();
   }

   /**
    * Encode the HTML special characters of a plain text value.
    *
    * @param str the text value.
    *
    * @return the encoded text, or null if the value is null.
    */
   private static String escapeHTML(String str) {
      if(str == null) {
         return null;
      }

      StringBuilder buf = new StringBuilder(str.length());

      for(int i = 0; i < str.length(); i++) {
         char ch = str.charAt(i);

         switch(ch) {
         // Each special character becomes an entity, so "a<b" becomes "a&lt;b".
         case '&': buf.append("&amp;"); break;
         case '<': buf.append("&lt;"); break;
         case '>': buf.append("&gt;"); break;
         case '"': buf.append("&quot;"); break;
         case '\'': buf.append("&#39;"); break;
         default: buf.append(ch);
         }
      }

      return buf.toString();
   }

   /**
    * Get the character encode.
    *
    * @return a string with the character encoding.
    */
   public String getCharacterEncode() {
      return encode;
   }

   /**
    * Get the servlet name.
    *
    * @return a string with the name of servlet.
    */
   private String getServletName() {
      return uri;
   }

   /**
    * Set the servlet name.
    *
    * @param uri a string with the servlet name.
    */
   private void setServletName(String uri) {
      this.uri = uri;
   }

   /**
    * The name of servlet.
    */
   private String uri = "";

   /**
    * The properties table to holds properties used in the output page.
    */
   private Hashtable data = new Hashtable();

   /**
    * PrintWriter to send page output.
    */
   private PrintWriter writer = null;

   /**
    * The shared instance.
    */
   private static HTMLComponentHandler handler = null;

   /**
    * Line style values, in the same order as fn_line_styles_string.
    */
   static Integer[] fn_line_styles = {
      new Integer(0),
      new Integer(4097),
      new Integer(528384),
      new Integer(266240),
      new Integer(4098),
      new Integer(4099),
      new Integer(8195),
      new Integer(4113),
      new Integer(4145),
      new Integer(4193),
      new Integer(4241),
   };

   /**
    * Labels must stay index-aligned with fn_line_styles. The template receives both arrays as one
    * list of paired entries.
    */
   static String[] fn_line_styles_string = {
      "(none)",
      "THIN_LINE",
      "THIN_THIN_LINE",
      "ULTRA_THIN_LINE",
      "MEDIUM_LINE",
      "THICK_LINE",
      "DOUBLE_LINE",
      "DOT_LINE",
      "DASH_LINE",
      "MEDIUM_DASH",
      "LARGE_DASH",
   };

   /**
    * Character Encode specifies the way to encode the output.
    */
   protected String encode = "UTF-8";
}
