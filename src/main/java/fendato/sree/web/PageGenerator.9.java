package fendato.sree.web;

import fendato.report.internal.HTMLWriter;
import fendato.sree.RepletRepository;
import fendato.sree.SreeEnv;
import fendato.sree.internal.SUtil;
import fendato.util.Catalog;
import fendato.util.Tool;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.Principal;

/**
   The PageGenerator class provides the methods to generate HTML page.
 */
public class PageGenerator extends HTMLWriter
{
   // zoom factors offered in the zoom combo box and their labels
   static final double[] zoomOpts;
   static final String[] zoomStrs;

   protected String servlet;
   protected Object id;
   protected Principal principal;
   protected String uPageID;
   protected RepletRepository engine;

   protected DHTMLPage dhtml;

   protected Catalog catalog = null;

   protected String concatOp = "?";

   private boolean bursting = false;
   private boolean isSystem = false;
   private boolean paramOnly = false;
   private int mode = 0;
   private double zoom = 1.0;

   /**
	* Check if the analytic (adhoc) feature is enabled for this page.
	*/
   private boolean isAnalyticEnabled() {
	  // Only the exact string "true" enables analytics, and the property defaults to it. Bursting,
	  // system and parameter-only pages never get the feature.
	  return WebService.isWebExtEnabled(engine, principal, "Adhoc") &&
		 "true".equals(SreeEnv.getProperty("enable.analytics", "true")) &&
		 !bursting && !isSystem && !paramOnly;
   }

   /**
	* Check if the analytic bar (adhoc or olap) is available for this page.
	*/
   private boolean isAnalyticBarAvailable() {
	  // Needs either the Adhoc or the Olap extension. The other conditions match
	  // isAnalyticEnabled.
	  return (WebService.isWebExtEnabled(engine, principal, "Adhoc") ||
		 WebService.isWebExtEnabled(engine, principal, "Olap")) &&
		 "true".equals(SreeEnv.getProperty("enable.analytics", "true")) &&
		 !bursting && !isSystem && !paramOnly;
   }

   /**
	* Write the navigation buttons (First, Next, Previous, Last).
	*/
   protected void writeNavigateButtons(DHTMLPage dhtml) throws IOException {
	  String uPageId = getUserID(uPageID);
	  String _id = Tool.byteEncode2(id.toString());
	  int pageCount = engine.getPageCount(id);

	  String thisFormName = getPrefix() + "thisform";

	  // A count of 0 is treated as unknown and stored as -1. Below, a negative count still shows
	  // the navigation bar, keeps Next enabled and is shown with a "*" link.
	  if(pageCount == 0) {
		 pageCount = -1; // not set?
	  }

	  String buttonsetProp = SreeEnv.getProperty("repository.buttonset",
		 "/fendato/sree/web/images/buttonsets/");

	  // Image names are appended directly, so the base must end in a slash.
	  if(!buttonsetProp.endsWith("/")) {
		 buttonsetProp = buttonsetProp + "/";
	  }

	  // A single known page gets no navigation bar. An unknown count gets one.
	  if(pageCount > 1 || pageCount < 0)
	  {
		 String cmd;

		 cmd = servlet + concatOp;

		 cmd += "op=Page" + uPageID + "&ID=" + _id +
			"&pn=" + (0) + "&mode=" + mode;

		 dhtml.setNavigateButton(1, cmd,
		    catalog.getString("First"),
			getResourceURI(buttonsetProp + "firstpage.gif"),
			pn > 0);

		 cmd = servlet + concatOp;

		 cmd += "op=Page" + uPageID + "&ID=" + _id +
			"&pn=" + (pn - 1) + "&mode=" + mode;

		 dhtml.setNavigateButton(2, cmd,
		    catalog.getString("Previous"), getResourceURI(buttonsetProp + "prevpage.gif"),
			pn > 0);

		 cmd = servlet + concatOp;

		 cmd += "op=Page" + uPageID + "&ID=" + _id +
			"&pn=" + (pn + 1) + "&mode=" + mode;

		 dhtml.setNavigateButton(3, cmd,
		    catalog.getString("Next"), getResourceURI(buttonsetProp + "nextpage.gif"),
			(pn < pageCount - 1) || pageCount < 0);

		 cmd = servlet + concatOp;

		 cmd += "op=Page" + uPageID + "&ID=" + _id + "&pn=" +
				(pageCount - 1) + "&mode=" + mode;

		 dhtml.setNavigateButton(4, cmd,
		    catalog.getString("Last"), getResourceURI(buttonsetProp + "lastpage.gif"),
			pn < pageCount - 1);

		 StringBuffer s = new StringBuffer();

		 s.append("<FORM id=\"" + thisFormName + "\" action=\"" + encodeAttr(servlet) +
				   "\" method=get onsubmit =\"" +
				   "return(checkSubmit(this));\"" + " style=\"margin-bottom: 0;\">");
		 s.append("<TD class=toolbar nowrap>");
		 s.append("<INPUT type=\"hidden\" name=ID value=\"" + _id + "\">");

		 // For a GET form the browser replaces the query string of the action URL. So sree_jsp_id
		 // is copied into a hidden field to survive the submit. The offset 12 is the length of
		 // "sree_jsp_id=". The value runs to the next '&' or to the end.
		 if(servlet.indexOf("sree_jsp_id=") >= 0) {
			int bidx = servlet.indexOf("sree_jsp_id=");
			int idx = servlet.indexOf("&", bidx + 12);
			int idx0 = (idx < 0) ? -1 : idx;
			String id = (idx0 < 0) ? servlet.substring(bidx + 12) :
				servlet.substring(bidx + 12, idx0);
			s.append("<input type=\"hidden\" name=\"sree_jsp_id\" value=\"" + encodeAttr(id) + "\">");
		 }


		 s.append("<INPUT type=\"hidden\" name=op value=Page>");
		 s.append("<INPUT type=\"hidden\" name=uPageID value=\"" + encodeAttr(uPageId) + "\">");
		 s.append("<INPUT type=\"hidden\" name=mode value=\"" + mode + "\">");
		 String fncolor = SreeEnv.getProperty("html.toolbar.font", "000000");

		 // A '#' is always written in front of the colour, so a leading one is dropped. Otherwise
		 // "#000000" would become "##000000".
		 if(fncolor.startsWith("#")) {
			fncolor = fncolor.substring(1);
		 }

		 s.append("<FONT COLOR=\"#");
		 s.append(fncolor);
		 s.append("\"><B>");
		 s.append(catalog.getString("common.pageOf.begin"));
		 s.append("</B></FONT>");

		 // Any location bit in 0x87 stacks the page-box parts with line breaks. Other locations
		 // keep them on one line with spaces.
		 if((dhtml.getToolbarLocation() & 0x87) != 0) {
			s.append("<BR>");
		 }
		 else {
			s.append("&nbsp;");
		 }

		 // pn is zero-based and the box is one-based. For example, pn 2 shows "3".
		 s.append("<INPUT type=text name=pn1 value=" + (pn + 1) + " size=4 class=\"toolbar\">");
		 // Math.abs keeps the client-side limit positive. An unknown count of -1 gives a limit of
		 // 1.
		 s.append("<INPUT type=\"hidden\" name=totalpage id=totalpage value=\"" + Math.abs(pageCount) + "\">");

		 if((dhtml.getToolbarLocation() & 0x87) != 0) {
			s.append("<BR>");
		 }
		 else {
			s.append("&nbsp;");
		 }

		 s.append("<FONT COLOR=\"#"); s.append(fncolor); s.append("\"><B>" +
				  catalog.getString("common.pageOf.middle") + " ");
		 String cmd2 = servlet + concatOp;
		 cmd2 += "op=Page" + uPageID + "&ID=" + _id + "&pn=" + (pn) +
			"&mode=" + mode;
		 // An unknown count prints its magnitude followed by a "*" link that reloads the current
		 // page. For example, -1 becomes "1*".
		 s.append((pageCount < 0) ? ((-pageCount) + "<a href='" + encodeAttr(cmd2) +
			"'>*</a>") : (pageCount + ""));
		 s.append("&nbsp;" + catalog.getString("common.pageOf.end"));
		 s.append("</B></FONT>");
		 s.append("&nbsp;&nbsp;</TD></FORM>");

		 dhtml.setPageBox(s.toString());
		 dhtml.writeScript("function checkSubmit(form) {\n");
		 dhtml.writeScript("   if(isNaN(parseInt(form.pn1.value)) || " +
				 "parseInt(form.pn1.value) < 1 || " +
				 "parseInt(form.pn1.value) > parseInt(form.totalpage.value)) {\n");
		 dhtml.writeScript("      alert(\"Please input page number between 1 and \" + form.totalpage.value);\n");
		 dhtml.writeScript("      return false;\n");
		 dhtml.writeScript("   }\n");
		 dhtml.writeScript("   else {\n");
		 // This writes back the parsed number, so "3abc" is submitted as 3.
		 dhtml.writeScript("      form.pn1.value= parseInt(form.pn1.value);\n");
		 dhtml.writeScript("      return true;\n");
		 dhtml.writeScript("   }\n");
		 dhtml.writeScript("}\n");
	  }
   }


   /**
	* Generate Zoom Combo Box in the toolbar
	*/
   private String genZoomCombo(boolean at_end) {
	  String _id = Tool.byteEncode2(id.toString());

	  StringBuffer s = new StringBuffer();

	  // The START and END prefixes keep the combo at each end of the toolbar under a distinct
	  // name.
	  String zoomComboName = getPrefix() + ((at_end) ? "END" : "START");

	  s.append("<form name=" + getPrefix() + "zoomForm" + mode + " style=\"margin-bottom: 0;\">");
	  s.append("<select name=" + zoomComboName + "zoomCombo class=\"toolbar\" onChange=\"setZoom('" +
	    encodeJSAttr(servlet) + "', " + mode + ", \'" + encodeJSAttr(_id) + "\', " + pn + ", '" +
	    encodeJSAttr(uPageID) + "', '" + zoomComboName + "')\">");

	  for(int i = 0; i < zoomOpts.length; i++) {
	     // select the option matching the current zoom exactly
		 String extraStr = ((zoom == zoomOpts[i]) ? " selected" : "");
		 s.append("<option value=\"" + zoomOpts[i] + "\"" + extraStr +
			">" + zoomStrs[i] + "</option>");
	  }

	  s.append("</select></form>");

	  return s.toString();
   }

   /**
	* Encode a value for use inside an HTML attribute.
	*/
   private static String encodeAttr(String str) {
	  // Null passes through as null, so callers concatenating the result get the text "null".
	  if(str == null) {
		 return null;
	  }

	  StringBuffer buf = new StringBuffer();

	  for(int i = 0; i < str.length(); i++) {
		 char c = str.charAt(i);

		 switch(c) {
		 case '&': buf.append("&amp;"); break;
		 case '<': buf.append("&lt;"); break;
		 case '>': buf.append("&gt;"); break;
		 case '"': buf.append("&quot;"); break;
		 // Single quotes are escaped too, because some callers put the result in single-quoted
		 // attributes such as the "*" link href.
		 case '\'': buf.append("&#39;"); break;
		 default: buf.append(c);
		 }
	  }

	  return buf.toString();
   }

   /**
	* Encode a value for use in a JavaScript string inside an HTML attribute.
	*/
   private static String encodeJSAttr(String str) {
	  if(str == null) {
		 return null;
	  }

	  StringBuffer buf = new StringBuffer();

	  // The JavaScript escaping must run before the HTML escaping. The browser decodes the
	  // attribute first and then parses the script. For example, O'Brien becomes O\'Brien and then
	  // O\&#39;Brien, which the browser turns back into O\'Brien. In the reverse order, &#39;
	  // would decode to a bare quote and end the string.
	  for(int i = 0; i < str.length(); i++) {
		 char c = str.charAt(i);

		 switch(c) {
		 case '\\': buf.append("\\\\"); break;
		 case '\'': buf.append("\\'"); break;
		 case '"': buf.append("\\\""); break;
		 case '\n': buf.append("\\n"); break;
		 case '\r': buf.append("\\r"); break;
		 default: buf.append(c);
		 }
	  }

	  return encodeAttr(buf.toString());
   }

   /**
	* Write the navigation buttons (First, Next, Previous, Last) and the
	* page box to the writer.
	*/
   protected void writeNavigateButtons(PrintWriter writer) throws IOException {
	  String uPageId = getUserID(uPageID);
	  String _id = Tool.byteEncode(id.toString());
	  int pageCount = engine.getPageCount(id);

	  if(pageCount == 0) {
		 pageCount = -1; // not set?
	  }

	  String buttonsetProp = SreeEnv.getProperty("repository.buttonset",
		 "/fendato/sree/web/images/buttonsets/");

	  if(!buttonsetProp.endsWith("/")) {
		 buttonsetProp = buttonsetProp + "/";
	  }

	  // This uses the same show/hide and enable rules as the DHTML variant. It writes the buttons
	  // and page box straight to the writer, and the query separator comes from SUtil.getConcat
	  // rather than concatOp.
	  if(pageCount > 1 || pageCount < 0)
	  {
		 String cmd;

		 cmd = servlet + SUtil.getConcat(servlet);

		 cmd += "op=Page" + uPageID + "&ID=" + _id +
			"&pn=" + (0) + "&mode=" + mode;

		 writeToolBarButton(writer, cmd,
		    catalog.getString("First"),
			getResourceURI(buttonsetProp + "firstpage.gif"),
			pn > 0);

		 cmd = servlet + SUtil.getConcat(servlet);

		 cmd += "op=Page" + uPageID + "&ID=" + _id +
			"&pn=" + (pn - 1) + "&mode=" + mode;

		 writeToolBarButton(writer, cmd,
		    catalog.getString("Previous"), getResourceURI(buttonsetProp + "prevpage.gif"),
			pn > 0);

		 cmd = servlet + SUtil.getConcat(servlet);

		 cmd += "op=Page" + uPageID + "&ID=" + _id +
			"&pn=" + (pn + 1) + "&mode=" + mode;

		 writeToolBarButton(writer, cmd,
		    catalog.getString("Next"), getResourceURI(buttonsetProp + "nextpage.gif"),
			(pn < pageCount - 1) || pageCount < 0);

		 cmd = servlet + SUtil.getConcat(servlet);

		 cmd += "op=Page" + uPageID + "&ID=" + _id + "&pn=" +
				(pageCount - 1) + "&mode=" + mode;

		 writeToolBarButton(writer, cmd,
		    catalog.getString("Last"), getResourceURI(buttonsetProp + "lastpage.gif"),
			pn < pageCount - 1);

		 StringBuffer s = new StringBuffer();
		 String thisFormName = getPrefix() + "thisform2";

		 s.append("<FORM id=\"" + thisFormName + "\" action=\"" + encodeAttr(servlet) +
				   "\" method=get onsubmit =\"" +
				   "return(checkSubmit(this));\"" + " style=\"margin-bottom: 0;\">");
		 s.append("<TD class=toolbar nowrap>");
		 s.append("<INPUT type=\"hidden\" name=ID value=\"" + _id + "\">");
		 s.append("<INPUT type=\"hidden\" name=op value=Page>");
		 s.append("<INPUT type=\"hidden\" name=uPageID value=\"" + encodeAttr(uPageId) + "\">");
		 s.append("<INPUT type=\"hidden\" name=mode value=\"" + mode + "\">");
		 String fncolor = SreeEnv.getProperty("html.toolbar.font", "000000");

		 if(fncolor.startsWith("#")) {
			fncolor = fncolor.substring(1);
		 }

		 s.append("<FONT COLOR=\"#");
		 s.append(fncolor);
		 s.append("\"><B>");
		 s.append(catalog.getString("common.pageOf.begin"));
		 s.append("</B></FONT>");

		 if((dhtml.getToolbarLocation() & 0x87) != 0) {
			s.append("<BR>");
		 }
		 else {
			s.append("&nbsp;");
		 }

		 s.append("<INPUT type=text name=pn1 value=" + (pn + 1) + " size=4 class=\"toolbar\">");
		 s.append("<INPUT type=\"hidden\" name=totalpage id=totalpage value=\"" + Math.abs(pageCount) + "\">");

		 if((dhtml.getToolbarLocation() & 0x87) != 0) {
			s.append("<BR>");
		 }
		 else {
			s.append("&nbsp;");
		 }

		 s.append("<FONT COLOR=\"#"); s.append(fncolor); s.append("\"><B>" +
				  catalog.getString("common.pageOf.middle") + " ");
		 String cmd2 = servlet + SUtil.getConcat(servlet);
		 cmd2 += "op=Page" + uPageID + "&ID=" + _id + "&pn=" + (pn) +
			"&mode=" + mode;
		 s.append((pageCount < 0) ? ((-pageCount) + "<a href='" + encodeAttr(cmd2) +
			"'>*</a>") : (pageCount + ""));
		 s.append("&nbsp" + catalog.getString("common.pageOf.end"));
		 s.append("</B></FONT>");
		 s.append("&nbsp;&nbsp;</TD></FORM>");

		 writer.println(s.toString());
	  }
   }
}
