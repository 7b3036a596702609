package fendato.sree.web;

import fendato.report.Hyperlink;
import fendato.report.Painter;
import fendato.report.ReportElement;
import fendato.report.TableLens;
import fendato.report.internal.DateComboPainter;
import fendato.report.internal.FieldPainter;
import fendato.report.internal.HTMLWriter;
import fendato.report.internal.MapElementDef;
import fendato.report.internal.MapPainterPaintable;
import fendato.report.internal.PainterPaintable;
import fendato.report.internal.TablePaintable;
import fendato.report.lens.AttributeTableLens;
import fendato.sree.PageLocation;
import fendato.sree.RepletCommand;
import fendato.sree.RepletRequest;
import fendato.sree.internal.SUtil;
import fendato.sree.security.SRPrincipal;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.PrintWriter;
import java.security.Principal;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class PageGenerator extends HTMLWriter {
   protected String servlet;
   protected PageLocation highlighted;  // highlighted location
   protected Object id;
   // hold additional PageLocations to highlight
   protected ArrayList highlights = new ArrayList();
   // user principal
   protected Principal principal;
   // drill menu ids keyed by element location
   protected Hashtable menumap = new Hashtable();
   // hyperlinks keyed by coordinate, containing mouse over javascript command
   protected CommandMap entermap = new CommandMap();
   // hyperlinks keyed by coordinate, containing mouse out javascript command
   protected CommandMap exitmap = new CommandMap();
   static final Color HICOLOR;

   // keep track of the loaded style defined on a cell so duplicates are skipped
   protected ArrayList cellstyles = new ArrayList();
   protected DHTMLPage dhtml;
   protected Catalog catalog = null; // multiple language
   private int xadj; // x adjustment
   private String uri = null;
   private boolean hasDateField = false;
   private double zoom = 1;
   private int mapCounter = 1;

   protected void writePainter(PrintWriter out, PainterPaintable pnt, int row,
                               String suffix)
   {
      Painter pntr = pnt.preparePainter();

      if(pntr instanceof DateComboPainter) {
         hasDateField = true;
         DateComboPainter comp = (DateComboPainter) pntr;
         String action = comp.isSubmitOnChange() && !isComposeTime() ?
            "onKeyPress=\"if(event.keyCode == 13) " +
            "submitRequest(this.form, '" + comp.getName() + "')\"" : "";
         Locale locale = Catalog.parseLocale((String) ((SRPrincipal)
                                                       principal).getProperty("locale"));
         locale = (locale == null) ? Locale.getDefault() : locale;
         String fmt = comp.getFormatPattern(locale).trim();
         DateFormat dfmt;
         boolean dtime = comp.isPromptTime();
         boolean ddate = comp.isPromptDate();
         String cformat = null;
         Date v = null;
         String basefmt = "Date";
         String dispfmt = "Date";
         String baseval = "";
         String basemsk = "^DATE^";
         String calfmt;
         Format dsplfmt;
         Format hfmt;

         if(fmt.equals("FULL") || fmt.equals("LONG") ||
            fmt.equals("MEDIUM") || fmt.equals("SHORT")) {
            int fmt2 = fmt.equals("FULL") ? DateFormat.FULL :
               (fmt.equals("LONG") ? DateFormat.LONG :
                (fmt.equals("MEDIUM") ? DateFormat.MEDIUM :
                 DateFormat.SHORT));

            if(dtime && ddate) {
               dfmt = DateFormat.getDateTimeInstance(fmt2, fmt2, locale);
            }
            else if(dtime) {
               dfmt = DateFormat.getTimeInstance(fmt2, locale);
            }
            else {
               dfmt = DateFormat.getDateInstance(fmt2, locale);
            }
         }
         else {
            dfmt = Tool.createDateFormat(fmt, locale);
         }

         cformat = ((SimpleDateFormat) dfmt).toPattern().trim();
         dsplfmt = Tool.createDateFormat(cformat, locale);
         v = comp.getDate();

         if(comp.isPromptTime() && comp.isPromptDate()) {
            hfmt = Tool.createDateFormat("yyyy-MM-dd HH:mm:ss");
            calfmt = "DateTime," + Tool.toConstantInJavaScript(cformat, "'");
            dispfmt = "DateTime";
         }
         else if(comp.isPromptTime()) {
            hfmt = Tool.createDateFormat("HH:mm:ss");
            calfmt = "Time," + Tool.toConstantInJavaScript(cformat, "'");
            dispfmt = "Time";
         }
         else {
            hfmt = Tool.createDateFormat("yyyy-MM-dd");
            calfmt = "Date," + Tool.toConstantInJavaScript(cformat, "'");
         }

         String messageFormat = ((SimpleDateFormat) hfmt).toPattern().trim();
         baseval = v == null ? "" : hfmt.format(v);
         String dispval = v == null ? "" : dsplfmt.format(v);
         Dimension dim = pnt.getDimension();
         Font f2 = pnt.getElement().getFont();
         String bg = getFontStyle(f2);
         Color bgf2 = pnt.getBackground();

         if(bgf2 != null) {
            String cstr = Tool.colorToHTMLString(bgf2);
            bg += " background-color: #" + cstr + ";";
         }

         Color fgf2 = pnt.getForeground();

         if(fgf2 != null) {
            String cstr = Tool.colorToHTMLString(fgf2);
            bg += " color: #" + cstr + ";";
         }

         bg += " width:" + (dim.width - 20) * xratio + "; height:" +
            ((int)(dim.height * yratio) - 1);

         boolean disabled = !comp.isEnabled();
         String disabledStr = disabled ? "disabled" : "";

         out.println("<table style='border-collapse: collapse;' " +
                      "CELLSPACING=0 CELLPADDING=0>" +
                      "<tr><td>");

         // this is the parameter that will get submitted
         out.println("<INPUT type=hidden name=\"" + comp.getName() +
                      "\" value='" + basemsk + baseval + "'" +
                      disabledStr + ">");
         // this is the text control that user actually see
         out.println("<INPUT type=text name=\"" + comp.getName() +
                      "_display\" value=\"" + encodeAttribute(dispval) +
                      "\" " + action +
                      " " + disabledStr + " style=\"" + bg +
                      "\" title=\"" + encodeAttribute(cformat) + "\">");
         dhtml.writeBody("<INPUT type=hidden name=\"" + comp.getName() +
                      "_dttype\" value=\"" + dispfmt + "\">");
         dhtml.writeBody("<INPUT type=hidden name=\"" + comp.getName() +
                      "_hformat\" value=\"" + messageFormat + "\">");
         dhtml.writeBody("<INPUT type=hidden name=\"" + comp.getName() +
                      "_tformat\" value=\"" + encodeAttribute(cformat) + "\">");
         out.println("</td><td>");

         String base_uri = uri != null ? uri : servlet;
         out.println("<script src='" + base_uri +
            SUtil.getConcat(base_uri) + "op=Resource&name=web%2fcalendar.js'>" +
         "</script>");
         out.println("<script src='" + base_uri + SUtil.getConcat(base_uri) +
                     "op=Resource&" +
                     "name=internal%2fmarkup%2fdateformatCheck.js'>" +
                      "</script>");

         int iconWidth = (int) (dim.height * 25 * xratio / 20);
         int iconHeight = (int) (dim.height * yratio) - 1;

         out.print("<IMG style='cursor:hand' margin=0 align=top " +
                   "border=0 src='" + base_uri + SUtil.getConcat(base_uri) +
                   "op=Resource&name=web%2fimages%2fcalendar.gif' " +
                   "alt='" + encodeAttribute(cformat) + "' " + "title='" +
                   encodeAttribute(cformat) + "' " +
                   "width=" + iconWidth + " " + "height=" + iconHeight);

         if(!isComposeTime() && disabledStr.length() == 0) {
            String urlstr = uri != null ? uri : servlet;
            boolean submitOnChange = action.length() > 0;
            String opt = submitOnChange ? "true" : "false";
            out.print(" onclick=\"javascript:showCalendar('" + comp.getName() +
               "', '" + urlstr + "','" + calfmt + "', " + opt + ", '" +
               getPrefix() + comp.getForm() + "', true)\"");
         }

         out.println(">");
         out.println("</td></tr></table>");

         for(Enumeration hfields = comp.getHiddenFieldNames();
             hfields.hasMoreElements();) {
            String name = (String) hfields.nextElement();
            String value = Tool.encodeParameter(comp.getHiddenField(name));
            out.println("<INPUT type=hidden name='" + name +
                         "' value='" + value + "'>");
         }
      }
      else {
         if(pntr instanceof FieldPainter) {
            FieldPainter comp = (FieldPainter) pntr;
            Enumeration fields = comp.getHiddenFieldNames();
            Map map = new HashMap();

            while(fields.hasMoreElements()) {
               String name = (String) fields.nextElement();
               String value = Tool.encodeParameter(comp.getHiddenField(name));
               map.put(name, value);
            }

            for(Iterator itr = map.keySet().iterator(); itr.hasNext();) {
               String name = (String) itr.next();

               if(name.startsWith("_Db_User") || name.startsWith("_Db_Password")) {
                  continue;
               }

               String value = (String) map.get(name);
               comp.setHiddenField(name, value);
            }
         }

         super.writePainter(out, pnt, row, suffix);
      }
   }

   protected void writeTable(PrintWriter out, TablePaintable pnt,
                             TableLens table, int row, int selectedIndex)
   {
      if(selectedIndex >= 0 || highlights.size() > 0) {
         AttributeTableLens t2 = new AttributeTableLens(table);
         boolean changed = false;
         int start = pnt.getBaseTableRegion().y;
         int end = start + pnt.getBaseTableRegion().height - 1;
         int last = table.getRowCount() - 1;

         if(selectedIndex >= 0){ // highlight selected row
            changed = true;
            // highlighted row is mouse selected value
            t2.setRowBorderColor(highlighted.getRow(), HICOLOR);
            t2.setRowBorder(highlighted.getRow(), 4114);
            // set the top bottom border for current row
            // highlight is actually the border between top/bottom
            int row2 = highlighted.getRow() == start ?
               table.getHeaderRowCount() - 1 : highlighted.getRow() - 1;
            // make the top bottom border same as current row to make the
            // selected row look like a rectangle
            t2.setRowBorderColor(row2, HICOLOR);
            t2.setRowBorder(row2, 4114);
            // left border
            t2.setColBorderColor(highlighted.getRow(), -1, HICOLOR);
            t2.setColBorder(highlighted.getRow(), -1, 4114);
            // right border, after the last col in the table
            t2.setColBorderColor(highlighted.getRow(), t2.getColCount() - 1,
                                 HICOLOR);
            t2.setColBorder(highlighted.getRow(), t2.getColCount() - 1,
                            4114);

            if(highlighted.getRow() == end) {
               t2.setRowBorderColor(last, HICOLOR);
               t2.setRowBorder(last, 4114);
            }
         }

         for(int i = 0; i < highlights.size(); i++) {
            PageLocation h = (PageLocation) highlights.get(i);

            if(h.getPaintableIndex() == row) {
               if(selectedIndex < 0 || h.getRow() != highlighted.getRow()) {
                  changed = true;

                  // avoid affecting mouse over selection
                  if(selectedIndex < 0 || h.getRow() != highlighted.getRow() - 1){
                     t2.setRowBorderColor(h.getRow(), HICOLOR);
                     t2.setRowBorder(h.getRow(), 4113);
                  }

                  t2.setColBorderColor(h.getRow(), -1, HICOLOR);
                  t2.setColBorder(h.getRow(), -1, 4113);
                  t2.setColBorderColor(h.getRow(), t2.getColCount() - 1, HICOLOR);
                  t2.setColBorder(h.getRow(), t2.getColCount() - 1, 4113);
                  int row2 = h.getRow() == start ? table.getHeaderRowCount() - 1 : h.getRow() - 1;

                  if(selectedIndex < 0 || row2 != highlighted.getRow()){
                     t2.setRowBorderColor(row2, HICOLOR);
                     t2.setRowBorder(row2, 4113);
                  }

                  if(h.getRow() == end) {
                     t2.setRowBorderColor(last, HICOLOR);
                     t2.setRowBorder(last, 4113);
                  }
               }
            }
         }

         if(changed) {
            table = t2;
         }
      }

      super.writeTable(out, pnt, table, row, selectedIndex);
   }

   /**
    * Loads a cell style and returns the statements for style assignment.
    */
   protected String getCellStyle(String style) {
      int idx = cellstyles.indexOf(style);

      if(idx < 0) {
         cellstyles.add(style);
         idx = cellstyles.size() - 1;
      }

      return " id=\"" + getCSSReportID() + "tcs_" + idx + "\" ";
   }

   /**
    * Write styles of the style sheet.
    */
   protected void writeStyles(PrintWriter out) {
      super.writeStyles(out);

      for(int i = 0; i < cellstyles.size(); i++) {
         out.println("#" + getCSSReportID() + "tcs_" + i + " {" + cellstyles.get(i) + "}");
      }
   }

   /**
    * Highlight a table cell location.
    * @param highlight highlight table cell location.
    * @param pointer made by pointer, do not draw regular etched raised border
    * for the row
    */
   public void highlight(PageLocation highlight, boolean pointer) {
      if(pointer) {
         this.highlighted = highlight;
      }
      else {
         this.highlights.add(highlight);
      }
   }

   /**
    * Write a map image, or a HTML canvas.
    * @param tip the tool tip for the map.
    * @param paintable the Paintable which contains the map element.
    * @param hyperlink flag to indicate whether it is a hyperlink.
    * @param elem the map element info.
    * @param bounds the rectangle of the map image.
    * @param command the command on the hyperlink.
    * @param loc the location to highlight.
    * @param output the writer to append the html code.
    */
   protected void writeMapImage(String tip, MapPainterPaintable paintable,
         boolean hyperlink, ReportElement elem, Rectangle bounds, String command,
         String loc, PrintWriter output)
   {
      if(elem instanceof MapElementDef) {
         int width = (int) (bounds.width * xratio);
         int height = (int) (bounds.height * yratio);
         String mapid = "_map_div_" + getPrefix() + (mapCounter++);

         output.print("<div id=\"" + mapid + "\" style=\"position:absolute\">" +
                      "</div></a>");
         output.print("<script type=\"text/javascript\">{ " +
                      "var mapView = new MapView(document, " + width +  ", " +
                      height + ", \"" + id + "\", \"" + servlet + "\", " +
                      "\"" +  elem.getFullName() + "\", " +
                      "\"" + ((uri != null) ? uri : servlet) + "\"" + "," +
                      "\"" + command + "\",'" + getPrefix() + "');" +
                      "Element.append(Element.get(\"" + mapid + "\"), " +
                      "mapView.rootDiv); " +
                      "Element.append(Element.get(\"" + mapid + "\"), " +
                      "mapView.bgDiv); }</script>");
      }
      else {
         super.writeMapImage(tip, paintable, hyperlink, elem, bounds, command,
                             loc, output);
      }
   }

   protected String writeImage(Image img) {
      ImageCache cache = dhtml.getImageCache();
      return cache != null ? cache.add(img) : RepletService.getRepletService().cacheImage(img);
   }

   protected String getRepeatItemLabel() {
      return catalog.getString(super.getRepeatItemLabel());
   }

   protected boolean isIdentityTransform(PainterPaintable pnt) {
      return zoom == 1.0 && super.isIdentityTransform(pnt);
   }

   /**
    * Write a hyperlink anchor.
    * @param buf output string buffer.
    * @param shref href string.
    * @param sname name string.
    * @param stitle title string.
    * @param loc location string.
    * @return true if hyperlink tag is written.
    */
   protected boolean writeA(StringBuffer buf, ElemLoc el, String shref,
                            String sname, String stitle, String loc)
   {
      return writeA(buf, el, shref, loc == null ? entermap.get(el) : null,
         loc == null ? exitmap.get(el) : null, sname, stitle, loc);
   }

   /**
    * Write a hyperlink anchor.
    * @param buf output string buffer.
    * @param shref href string.
    * @param smover handler for onMouseOver.
    * @param smout handler for onMouseOut.
    * @param sname name string.
    * @param stitle title string.
    * @param loc location string.
    * @return true if hyperlink tag is written.
    */
   protected boolean writeA(StringBuffer buf, ElemLoc el, String shref,
      String smover, String smout, String sname, String stitle, String loc)
   {
      Integer mid = (Integer) menumap.get(el);

      shref = "void(0)".equals(shref) || "".equals(shref) ? null : shref;

      if(el.x >= 0 || el.y >= 0) {
         if(shref != null) {
            int midx = shref.indexOf("&loc=");

            if(midx > 0) {
               int midx2 = shref.indexOf("\"", midx);
               shref = shref.substring(0, midx) + "&loc=" + el +
                  shref.substring(midx2);
            }
         }
      }

      boolean hasA = mid != null || shref != null || smover != null ||
         smout != null || sname != null;

      if(hasA) {
         if(shref == null) {
            buf.append("<a ");
         }
         else {
            buf.append("<a href='javascript: " + shref + "' ");
         }

         if(sname != null) {
            buf.append("name='" + sname + "' ");
         }

         if(smover == null) {
            smover = "";
         }

         if(smout == null) {
            smout = "";
         }

         if(mid != null) {
            smover += "mt" + mid + ".showAt(event, menu" + mid + ");";
            smout += "mt" + mid + ".exited();";
         }

         if(stitle != null) {
            buf.append("title=\"");
            buf.append(Tool.replaceAll(stitle, "\\", ""));
            buf.append("\" ");
         }

         // onmouseover should return true so the status text is not replaced
         // by the image url.
         if(smover.length() > 0) {
            buf.append("onMouseOver=\"");
            buf.append(smover.replace('"', '\''));
            buf.append("; return true;\" ");
         }

         if(smout.length() > 0) {
            buf.append("onMouseOut=\"" + smout.replace('"', '\'') + "\" ");
         }

         buf.append(">");
      }

      return hasA;
   }

   protected String getX(int x) {
      return ((int)Math.round((x - xadj) * xratio + xoffset)) + "px";
   }

   protected String getY(int y) {
      return ((int)Math.round(y * yratio + yoffset)) + "px";
   }

   protected String getW(int w) {
      return ((int)Math.round(w * xratio)) + "px";
   }

   protected String getH(int h) {
      return ((int)Math.round(h * yratio)) + "px";
   }

   protected int getXAdjustment() {
      return xadj;
   }

   protected String getCommand(RepletCommand cmd) {
      if(cmd == null || cmd.getCommandCount() == 0) {
         return "{void(0);}";
      }

      StringBuffer name = new StringBuffer();
      name.append("{ var win; ");
      String refer = "";

      for(int i = 0; i < cmd.getCommandCount(); i++) {
         RepletCommand cc = cmd.getCommand(i);
         refer = getCommand0(cc, name, refer);
      }

      name.append("; void(0); }");
      return name.toString();
   }

   protected String getCommand(Hyperlink.Ref ref) {
      return getCommand(SUtil.getCommand(ref));
   }

   protected String getCommand(Hyperlink.Ref[] refs) {
      if(refs == null || refs.length == 0) {
         return null;
      }
      else if(refs.length == 1) {
         return getCommand(SUtil.getCommand(refs[0]));
      }
      else {
         StringBuffer name = new StringBuffer();
         name.append("{void(0);}' onclick='showDrillMenu(self, new Array(");

         for(int i = 0; i < refs.length; i++) {
            Hyperlink.Ref ref = refs[i];
            String lname = ref.getName();
            String cmd = getCommand(SUtil.getCommand(ref));
            name.append("new Array(");
            name.append("\"" + escapeScriptString(lname) + "\", ");
            name.append("\"" + cmd.replaceAll("\"", "\\\\\"") + "\"");

            if(ref.getToolTip() != null) {
               name.append(", \"" + escapeScriptString(ref.getToolTip()) + "\"");
            }

            name.append(")");

            if(i < refs.length - 1) {
               name.append(", ");
            }
         }

         name.append("), event);");
         return name.toString();
      }
   }

   private String getParameterString(RepletRequest request) {
      Enumeration names = request.getParameterNames();
      String ret = "new Array(";
      int num = 0;
      boolean first = true;

      while(names.hasMoreElements()) {
         String name = (String) names.nextElement();

         // Db_User & Db_Password param is not passed automatically
         if(name.startsWith("_Db_User") || name.startsWith("_Db_Password")) {
            continue;
         }

         // cannot overwrite parent internal parameter
         if(SUtil.isInternalParameter(name) || isServletParam(name)) {
            continue;
         }

         if(!first) {
            ret += ",";
         }

         first  = false;
         Object param = request.getParameter(name);
         ret += "\"" + escapeScriptString(name) + "\", ";
         String params = "new Array(";

         if(param instanceof Object[]) {
            Object[] params2 = (Object[]) param;

            for(int j = 0; j < params2.length; j++) {
               String param2 = Tool.encodeParameter(params2[j]);
               param2 = Tool.byteEncode(param2);
               params += "\"" + param2 + "\"";

               if(j != params2.length - 1) {
                  params += ",";
               }
            }

            ret += params + ")";
         }
         else {
            String param2 = Tool.encodeParameter(param);
            param2 = Tool.byteEncode(param2);
            ret += "\"" + param2 + "\"";
         }

         num++;
      }

      return ret;
   }

   /**
    * Escape a text for use inside a quoted javascript string literal that is
    * itself placed in an html attribute.
    */
   private static String escapeScriptString(String s) {
      if(s == null) {
         return null;
      }

      StringBuilder sb = new StringBuilder(s.length());

      for(int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);

         if(c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' ||
            c == '&' || c < 0x20)
         {
            sb.append(String.format("\\u%04x", (int) c));
         }
         else {
            sb.append(c);
         }
      }

      return sb.toString();
   }

   /**
    * Encode a plain text value for use inside a quoted html attribute.
    */
   private static String encodeAttribute(String s) {
      if(s == null) {
         return null;
      }

      StringBuilder sb = new StringBuilder(s.length());

      for(int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);

         switch(c) {
         case '&': sb.append("&amp;"); break;
         case '<': sb.append("&lt;"); break;
         case '>': sb.append("&gt;"); break;
         case '"': sb.append("&quot;"); break;
         case '\'': sb.append("&#39;"); break;
         default: sb.append(c);
         }
      }

      return sb.toString();
   }
}
