package fendato.sree.web;

import fendato.report.internal.HTMLWriter;
import fendato.report.internal.info.ElementInfo;
import fendato.report.internal.info.GroupableInfo;
import fendato.sree.AnalyticRepository;
import fendato.sree.PageLocation;
import fendato.sree.RepletContext;
import fendato.sree.RepletRepository;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.ElementIdentity;
import fendato.sree.internal.SUtil;
import fendato.sree.portal.PortalThemesManager;
import fendato.util.Catalog;
import fendato.util.Tool;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.Principal;

/**
 * Writes a replet page as HTML on top of HTMLWriter, adding the analytic toolbar, its inline
 * scripts and the script and style imports the viewer pages load.
 */
public class PageGenerator extends HTMLWriter {
	protected String servlet;

	protected PageLocation highlighted;

	protected ElementIdentity[] elemtypes;

	protected Object id;

	protected Principal principal;

   protected RepletRepository engine;
	private int mode = 0;
	/**
	 * Selects which data-mode label in the toolbar is a link. With 1, "live data" is a link that
	 * reloads with rmode=2. With 2, "no data" is a link that reloads with rmode=1.
	 */
	private int rmode = 2;

	protected int pwadj;
	protected String uPageID;

   /**
    * Joins the servlet path to its query in every URL built here. A servlet value that already has
    * a query needs "&" instead.
    */
   protected String concatOp = "?";

	protected Catalog catalog = null;

	protected boolean fromMetaTemplate = false;

	private boolean layoutOk = true;

	private String uri = null;

/** 
 * write end of tool bar
 */
protected void writeToolBarEnd(PrintWriter out, boolean isBottom) {
   // Nothing, not even the closing span, is written unless the analytic bar is available.
   if(isAnalyticBarAvailable()) {
      StringBuffer sb = new StringBuffer();
      sb.append("var aElements = [");
      StringBuffer sb2 = new StringBuffer();
      sb2.append("var aTypes = [");
      StringBuffer sb3 = new StringBuffer();
      sb3.append("var aTabs = [");
      StringBuffer dataviews = new StringBuffer();
      dataviews.append("var dataviews = [");

      try {
         AnalyticRepository aengine = (AnalyticRepository) engine;
         ElementIdentity[] elemtypes = this.elemtypes;
         int count = 0;
         for(int i = 0; i < elemtypes.length; i++) {
            ElementInfo info = aengine.getElementInfo(
                  elemtypes[i].getFullName(), id, principal);

            if(info == null) {
               continue;
            }

            // Only groupable elements can opt out of ad hoc editing here. Other info types go on
            // to the editable check.
            if(info instanceof GroupableInfo &&
               !((GroupableInfo) info).isAdhocEnabled() || info == null)
            {
               continue;
            }

            if(!info.isEditable()) {
               continue;
            }
               
            String parentTypeTmp = this.elemtypes[i].getParentType();
            // A missing parent type becomes "", so top-level elements are kept. Elements nested in
            // a subreport, bean or toc are skipped.
            String parentType = parentTypeTmp == null ? "" : parentTypeTmp.toLowerCase();
            
            if(parentType.equals("subreport") ||
               parentType.equals("bean") || parentType.equals("toc"))
            {
               continue;
            }
            
            // Cube tables and charts count only when the Olap extension is enabled.
            boolean isOlapCube = WebService.isWebExtEnabled(engine, principal, "Olap") && 
               (elemtypes[i].getType().equalsIgnoreCase("cube_table") ||
               elemtypes[i].getType().equalsIgnoreCase("cube_chart"));

            // OLAP element will appear in the toolbar even when the Adhoc feature is not enabled.
            if(WebService.isWebExtEnabled(engine, principal, "Adhoc") ||
               !WebService.isWebExtEnabled(engine, principal, "Adhoc") && isOlapCube)
            {
               // The Adhoc test binds only to "chart" because && takes precedence over ||.
               // Section, table, crosstab and cube elements pass on type alone, which the outer
               // check already limits.
               if(WebService.isWebExtEnabled(engine, principal, "Adhoc") && elemtypes[i].getType().equalsIgnoreCase(
                  "chart") || elemtypes[i].getType().equalsIgnoreCase("section") ||
                  elemtypes[i].getType().equalsIgnoreCase("table") ||
                  elemtypes[i].getType().equalsIgnoreCase("table_crosstab") || isOlapCube)
               {
                  if(elemtypes[i].isDataView()) {
                     // Only data-view elements are listed here, so the comma depends on this
                     // array's own contents, not on count.
                     if(!dataviews.toString().endsWith("[")) {
                        dataviews.append(',');
                     }

                     dataviews.append("'" + elemtypes[i].getID() +"'");
                  }

                  // count keeps aElements, aTypes and aTabs index-aligned. setCurrentElement(idx)
                  // relies on the same index picking the same element in each array.
                  if(count > 0) {
                     sb.append(',');
                     sb2.append(',');
                     sb3.append(',');
                  }

                  sb.append('"');
                  sb2.append('"');
                  sb3.append('"');
                  sb.append(elemtypes[i].getFullName());

                  // The cube types are tested first, so the GroupableInfo cast is reached only for
                  // chart, section, table and crosstab elements.
                  if(!elemtypes[i].getType().equalsIgnoreCase("cube_table") &&
                     !elemtypes[i].getType().equalsIgnoreCase("cube_chart") &&
                     ((GroupableInfo) info).getDataViewAttr() != null) {
                     sb2.append("custom");
                     sb2.append("/");
                     sb2.append(elemtypes[i].getType().toLowerCase());
                     sb3.append("customTab");
                  }
                  else if(elemtypes[i].getType().equalsIgnoreCase("chart") ||
                          elemtypes[i].getType().equalsIgnoreCase("section"))
                  {
                     sb2.append(elemtypes[i].getType().toLowerCase());
                     sb3.append(elemtypes[i].getType().toLowerCase());
                     sb3.append("Tab");
                  }
                  else if(elemtypes[i].getType().equalsIgnoreCase("cube_table")) {
                     sb2.append(elemtypes[i].getType().toLowerCase());
                     sb3.append("cubeTab");
                  }
                  else if(elemtypes[i].getType().equalsIgnoreCase("cube_chart")) {
                     sb2.append(elemtypes[i].getType().toLowerCase());
                     sb3.append("cubeChartTab");
                  }
                  else if(elemtypes[i].getType().equalsIgnoreCase("table_crosstab")) {
                     sb2.append("crosstab");
                     sb3.append("crosstabTab");
                  }
                  else {
                     sb2.append("table");
                     sb3.append("tableTab");
                  }

                  sb.append('"');
                  sb2.append('"');
                  sb3.append('"');
                  ++count;
               }
            }
         }
      }
      catch(Exception ex) {
         SreeLog.print(ex, 4);
      }
      
      sb.append(']');
      sb2.append(']');
      sb3.append(']');
      dataviews.append(']');
      // id must be non-null. Its encoded form is reused in every URL and script call below.
      String id2 = Tool.byteEncode(id.toString());
      // Resources are addressed through the servlet when no separate uri is set.
      String uri = this.uri == null ? servlet : this.uri;
      String pgwidthObj = ((8 & 0x87) != 0) ?
      "100%" : getW((int)(page.getPageDimension().getWidth()) - pwadj);
      String backgroundObj = SreeEnv.getProperty("html.toolbar.background", "F3F3EE");
      RepletContext context = null;
      try {
         context = engine.getRepletContext(id);
      }
      catch(Exception ex) {
         SreeLog.print(ex, 4);
      }
         
      String name = context.getName();
      // A bare hex value gets a '#' prefix, and a value that already has one is used as is. For
      // example, the default "F3F3EE" becomes "#F3F3EE" and "#FFFFFF" stays "#FFFFFF".
      String background = "#" + backgroundObj;

      if(backgroundObj != null && backgroundObj.startsWith("#")) {
         background = backgroundObj;
      }

      // close the comment at the end of tool bar
      out.print("</span>");
      out.println("<script language=\"JavaScript\">");
      out.println("var principal = \"" +
         Tool.byteEncode(SUtil.getPrincipalXML(principal), true) + "\";");
      out.println("var currentAElement = 0;");
      out.println("var selectedElemId = null;");
      out.println("var delWarning = '" +
         catalog.getString("viewer.common.elemSel") + "'");
      out.println(sb.toString());
      out.println(sb2.toString());
      out.println(sb3.toString());
      out.println(dataviews.toString());
      out.println("");
      // Falls back to document.all in browsers without getElementById. When no element has the id,
      // it uses the first element with that name.
      out.println("function elementLocation(targetDocument, theId) {");
      out.println("   if(targetDocument.all && !targetDocument.getElementById) {");
      out.println("      return targetDocument.all[theId];");
      out.println("   }");
      out.println("   else {");
      out.println("      var candidate = targetDocument.getElementById(theId);");
      out.println("");
      out.println("      if(!candidate) {");
      out.println("         candidate = (targetDocument.getElementsByName(theId))[0];");
      out.println("      }");
      out.println("      return candidate;");
      out.println("   }");
      out.println("}");
      out.println("");
      out.println("function getReportMode() {");
      out.println("   return " + getReportMode() + ";");
      out.println("}");
      out.println("");
      out.println("function refreshPage(rmode) {");
      out.println("   if(rmode == 2) {");
      // location.replace leaves no history entry. The timestamp, fixed when this page is
      // generated, makes the refresh URL differ from those of earlier pages.
      out.println("      window.location.replace(\"" + servlet + concatOp + 
                  "op=Refresh" + uPageID + "&ID=" + id2 + "&pn=" + pn + 
                  "&mode=" + mode + "&rmode=" + 2 +
                  "&timestamp=" + System.currentTimeMillis() + "&adhoc=true\");");
      out.println("   }");
      out.println("   else {");
      out.println("      window.location.replace(\"" + servlet + concatOp + 
                  "op=Refresh" + uPageID + "&ID=" + id2 + "&pn=" + pn + 
                  "&mode=" + mode + "&rmode=" + getReportMode() +
                  "&timestamp=" + System.currentTimeMillis() + 
                  "&adhoc=true\");");
      out.println("   }");
      out.println("}");
      out.println("");
      out.println("function setCurrentElement(idx) {");
      out.println("   currentAElement = idx;");
      // Hides every tab first, then shows only the one at the current index. Tabs not present in
      // the document are skipped.
      out.println("   for(var i = 0; i < aTabs.length; i++) {");
      out.println("      if(elementLocation(document, aTabs[i])) {");
      out.println("         elementLocation(document, aTabs[i]).style.display = " +
                  "'none';");
      out.println("      }");
      out.println("   }");
      out.println("");
      out.println("   for(var i = 0; i < aTabs.length; i++) {");
      out.println("      if(i == currentAElement) {");
      out.println("      if(elementLocation(document, aTabs[i])) {");
      out.println("         elementLocation(document, aTabs[i]).style.display = " +
                  "'block';");
      out.println("         break;");
      out.println("      }");
      out.println("      }");
      out.println("   }");
      out.println("}");
      out.println("</script>");
      String toolbarLoc = SreeEnv.getProperty("html.toolbar.location");

      // The bottom copy of a top-and-bottom toolbar uses "_b" ids so they differ from the top copy
      // on the same page.
      if(toolbarLoc != null && toolbarLoc.equalsIgnoreCase("top_and_bottom") && isBottom) 
      {
         out.println("<span id=\"analyticToolbarSpan_b\" style=\"display: none\">");
         out.println("<div id=\"analyticToolbarDivBottom\" style=\"position: absolute; " +
                     "left: 0px; bottom: 0px; z-index: 2;\">");
      }
      else {
         out.println("<span id=\"analyticToolbarSpan\" style=\"display: none\">");
      
         if(toolbarLoc != null && toolbarLoc.equals("bottom")) {
            out.println("<div id=\"analyticToolbarDivBottom\" style=\"position: absolute; " +
                        "left: 0px; bottom: 0px; z-index: 2; \">");
         }
         else {
            out.println("<div id=\"analyticToolbarDivTop\" style=\"position: absolute; " +
                        "left: 0px; top: 0px; z-index: 2;\">");
         }
      }

      out.println("<table border=\"0\" cellspacing=\"0\" " + 
                  "cellpadding=\"0\" width=\"100%\" " +
                  "bgcolor=\"" + background + "\">");
      out.println("<tr>");
      out.println("<td valign=\"middle\">");

      if(toolbarLoc != null && toolbarLoc.equalsIgnoreCase("top_and_bottom") && isBottom)
      {
         out.println("<table id=analyticToolbarTbl_b border=\"0\" cellspacing=\"0\" " +
                     "cellpadding=\"2\">");
      }
      else {
         out.println("<table id=analyticToolbarTbl border=\"0\" cellspacing=\"0\" " +
                     "cellpadding=\"2\">");
      }

      out.println("<tr>");      
      out.println("<td class=\"toolbar\" valign=middle>&nbsp;</td>");
      out.println("<td class=\"toolbar\" nowrap valign=\"middle\">" + getToolbarButton(
         "javascript:parent.setmode(false, '" + id2 + "', '" + pn + 
         "','', '" + uri + "')", 
         "Show Default Toolbar", "return.gif") + "&nbsp;&nbsp;&nbsp;</td>");

      // A failure in the navigation buttons is ignored, and the rest of the toolbar is still
      // written.
      try {
         writeNavigateButtons(out);
      }
      catch(IOException ex) {
      }

      out.println("<td class=\"toolbar\" nowrap valign=\"middle\" >");
      out.println("<span>");

      // delete
      out.println(getToolbarButton(
         "javascript:void(removeElement(selectedElemId, '" + id2 + "'))",
         "Delete", "delete.gif") + "&nbsp;&nbsp;");

      // parameter
      PortalThemesManager manager = PortalThemesManager.getManager();
      String scheme = manager.getColorScheme();
      String font = manager.getFontFamily();

      out.println(getToolbarButton(
         "javascript:void(openAdhocWindowInFrame('editParameterSheetLayout', '', '', '"
         + id2 + "', '" + uri + "', '" + scheme + "', '" + font + "'))",
         "Parameter", "parameter.gif") + "&nbsp;&nbsp;");

      // data worksheet
      if(WebService.isWebExtEnabled(engine, principal, "DataWorksheet")) {
         boolean hasReport = false;

         // hasReport reaches the script as the text "true" or "false".
         if(Tool.isComponentAvailable("Report") && 
            WebService.isWebExtEnabled(engine, principal, "Adhoc"))
         {
            hasReport = true;
         }   

         out.println(getToolbarButton(
            "javascript:void(showExploratoryAnalyzer('" + id2 +"', '" + 
            uri + "', '', '" + scheme + "', '" + font + "', '', '" + hasReport + "'))", 
            "Data Worksheet", "data-composition.gif") + "&nbsp;&nbsp;");
      }

      // page setup
      if(!fromMetaTemplate){
      out.println(getToolbarButton(
         "javascript:void(openAdhocWindowInFrame('editPageSetup', '', '', '" + id2 +
         "', '" + uri + "', '" + scheme + "', '" + font + "'))", 
         "Page Setup", "page-setup.gif") + "&nbsp;&nbsp;");
   }

      if(layoutOk) {
         out.println(getToolbarButton(
            "javascript:void(parent.editTabularSheetLayout('" + uri + "', '" + 
            id2 + "', '" + scheme + "', '" + font +"'))", "Report Layout", 
            "page-layout.gif") + "&nbsp;&nbsp;");
      }

      out.println("</span>");
      out.println("</td>");
      out.println("<td class=\"toolbar\" nowrap valign=\"middle\">");
      out.println("<span>");      

      // save
      if(context != null && context.getTemplate() != null &&
         SUtil.isSaveEnabled(engine, principal, name))
      {
         // The "changed" icons mark a context with unsaved changes.
         String saveImg = (context != null && context.isChanged()) ?
            "save-changed.gif" : "save.gif";
         out.println(getToolbarButton(
            "javascript: void(save('" + id2 + "', '" + uri + "'))", 
            "Save Report", saveImg) + "&nbsp;&nbsp;");
      }
      
      // save as
      String saveasImg = (context != null && context.isChanged()) ?
          "save-as-changed.gif" : "save-as.gif";
      out.println(getToolbarButton(
         "javascript: void(saveas('" + id2 + "', '" + uri + "', '" + 
         Tool.byteEncode2(name) + "'))", 
         "Save Report As...", saveasImg) + "&nbsp;&nbsp;");

      out.println("</span>");

      // zoom
      if(!isArchived()) {
         out.println("<td class=toolbar nowrap valign=middle>" +
            genZoomCombo(true) + "</td>");      
      } 

      out.println("</td>");
      out.println("<td class=\"toolbarR\" width=100% nowrap>");

      // Exactly one of the two data-mode labels is a link. The other is shown in italics as the
      // current state.
      if(rmode == 1) {
         out.print("<a href=\"javascript: void(self.location='" + servlet +
            concatOp + "op=Refresh" + uPageID +
            "&ID=" + id2 + "&pn=" + pn + "&mode=" + mode +
            "&adhoc=true&rmode=2&dataMode=NoChange')\">");

         out.print(catalog.getString("live data"));
         out.print("</a>");
      }
      else {
         out.print("<i>" + catalog.getString("live data") + "</i>");
      }

      out.print("<span class=divider>&nbsp;|&nbsp;</span>");

      if(rmode == 2) {
      out.print("<a href=\"javascript: void(self.location='" + servlet +
         concatOp + "op=Refresh" + uPageID +
         "&ID=" + id2 + "&pn=" + pn + "&mode=" + mode +
         "&adhoc=true&rmode=1&dataMode=NoChange')\">");

         out.print(catalog.getString("no data"));
         out.print("</a>");
      }
      else {
         out.print("<i>" + catalog.getString("no data") + "</i>");
      }

      out.println("</td>");
      out.print("<td height=\"12\"></td>");
   
      out.println("</tr>");
      out.println("</table>");
      out.println("</td>");
      out.println("</tr>");
      out.println("</table>");
      out.println("</div>");
      out.println("</span>");
   }
}

protected void writeOnLoadScript(PrintWriter out) {
   // With frames, the parent frame scrolls to the find target. Otherwise the page jumps to the
   // #findTarget anchor, except inside a dashboard.
   if(highlighted != null) {
      if(isFrameSupported()) {
         out.println("window.parent.gotoFindTarget();");
      }
      else {
         out.println("if(!window.inDashboard) {location = '#findTarget';}");
      }
   }

   writeContextMenuInit(out);
}

protected void writeContextMenuInit(PrintWriter out) {
   if(isAnalyticBarAvailable()) {
      out.println("initMenus();");
      // The event is taken from the argument or from window.event for older IE. A click that came
      // from a menu keeps the selection, and menuClick is reset after every click.
      out.println("function clearSelection(event) {");
      out.println("  event = event ? event : (window.event ? window.event : null);");
      out.println("  if(!menuClick) {");
      out.println("     selectElement(null, null, null, event);");
      out.println("  }");
      out.println("  menuClick = false;");
      out.println("  hidePopupMenu();");
      out.println("}");
      out.println("document.body.onclick=clearSelection;");
   }
}

/**
 * Write script.
 */
protected void writeScript(PrintWriter out) {
   String uri = this.uri == null ? servlet : this.uri;

   // These variables are set before the inserted onLoad and script text, so that text runs with
   // them already defined.
   out.println("var pn = " + pn + ";");
   out.println("var resourceURI = '" + uri + "';");
   out.println("document.linkColor = '#000000';");
   out.println("document.vlinkColor = '#000000';");
   out.println("servlet = '" + servlet + "';");
   out.println("reportId = '" + Tool.byteEncode2(id.toString()) + "';");
   out.println(inserts.getProperty("onLoad", ""));
   out.println(inserts.getProperty("script", ""));
   if(isAnalyticBarAvailable()) writeContextMenuScript(out);
   // String.valueOf turns a null id into "null" instead of throwing.
   out.println("heartbeat('" + escapeJSString(String.valueOf(id)) + "');");
}

/**
 * Escape a value for use inside a quoted JavaScript string literal.
 */
private static String escapeJSString(String s) {
   // s must be non-null. Callers pass String.valueOf results for that reason.
   StringBuilder sb = new StringBuilder(s.length());

   for(int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);

      // Quotes and backslash would end or alter the literal. '<', '>' and '&' could close the
      // surrounding script block or be read as markup. Control characters and U+2028/U+2029 end a
      // line inside a JavaScript string literal.
      if(c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' ||
         c == '&' || c < 0x20 || c == 0x2028 || c == 0x2029)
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
 * Write context menu's script.
 */
protected void writeContextMenuScript(PrintWriter out)
{
}

/**
 * Write import.
 */
protected void writeImports(PrintWriter out) {
   // IE gets menu.js and every other browser gets menu_ns.js.
   if(SUtil.isIE(inserts.getProperty("User-Agent"))) {
      out.print("<script language='JavaScript' src='" +
                           getResourceURI("web/menu.js") +
                           "'></script>\n");
   }
   else {
      out.print("<script language='JavaScript' src='" +
                           getResourceURI("web/menu_ns.js") +
                           "'></script>\n");
   }

   out.print("<script language='JavaScript' src='" +
                        getResourceURI("internal/markup/browserCheck.js") +
                        "'></script>\n");
   out.print("<script language='JavaScript' src='" +
                        getResourceURI("internal/markup/tool.js") +
                        "'></script>\n");
   out.print("<script language='JavaScript' src='" +
                        getResourceURI("internal/markup/encodeUtil.js") +
                        "'></script>\n");
   out.print("<script language='JavaScript' src='" +
                        getResourceURI("internal/markup/util.js") +
                        "'></script>\n");
   out.print(
      "<script language='JavaScript' src='" +
                        getResourceURI("internal/markup/jscomponent.js") +
                        "'></script>\n");
   out.print("<script language='JavaScript' src='" +
                        getResourceURI("web/markup/explorer.js") + "'></script>\n");
   out.print("<script language='JavaScript' src='" +
                        getResourceURI("web/commands.js") + "'></script>\n");
   out.print("<script language='JavaScript' src='" +
                        getResourceURI("web/report.js") + "'></script>\n");
   out.print("<script language='JavaScript' src='" +
                        getResourceURI("web/find.js") + "'></script>\n");
   out.print("<script language='JavaScript' src='" + 
                        getResourceURI("internal/markup/menu.js") + 
                        "'></script>\n");

   // The suffix starts with '&', so it relies on the resource URI already carrying a query string.
   out.print("<LINK rel='stylesheet' href='" +
                        getResourceURI("theme.css") + "&type=portal'>\n");
   out.print("<LINK rel='stylesheet' href='" +
                        getResourceURI("theme.css") + "&type=portal&style=true" +
                        "&theme=true'>\n");

   out.print("<script type=\"text/javascript\" src=\"" +
                        getResourceURI("internal/markup/map_view.js") +
                        "\"></script>\n");

   writeContextMenuImports(out);
}

/**
 * Write contextmenu's import.
 */
protected void writeContextMenuImports(PrintWriter out) {
   // Also written when only the Alert extension is enabled, not just with the analytic bar.
   if(isAnalyticBarAvailable() || WebService.isWebExtEnabled(engine, principal, "Alert"))
   {
      // The script variable is defined only for a logged-in principal.
      if(principal != null) {
         out.println("<script language=\"JavaScript\">");
         out.println("var principal = '" +
            escapeJSString(String.valueOf(principal.getName())) + "'");
         out.println("</script>");
      }

      out.print("<script language='JavaScript'>\n");
      // The resource name is URL-encoded, so "web%2fimages%2fsubMenu.gif" reaches the servlet as
      // web/images/subMenu.gif.
      out.print("   var subMenuImg = '" +
                           servlet + concatOp + "op=Resource&name=" +
                           "web%2fimages%2f" + "subMenu.gif';\n");
      out.print("var blankImg = '" +
                           servlet + concatOp + "op=Resource&name=" +
                           "web%2fimages%2f" + "blank.gif';\n");

      out.print("   var pn = '" + pn + "';\n");
      out.print("   var rmode = '" + rmode + "';\n");
      out.print("   var servlet = '" + servlet + "';\n");
      out.print("</script>");

      out.print("<script language='JavaScript' src='" +
                           getResourceURI("web/liveEditorMenu.js") +
                           "'></script>\n");
      out.print("<script language='JavaScript' src='" +
                           getResourceURI(
                           "/fendato/analytic/web/toolbar.js") +
                           "'></script>\n");
   }
}

protected void writeContentStart(PrintWriter out) {
}

protected void writeContentEnd(PrintWriter out) {
}

protected void writeContent(PrintWriter out, String cookieAttr) throws IOException {
   // A page without a highlight still gets the findTarget anchor ahead of its content.
   if(highlighted == null) {
      out.println("<a name='findTarget'></a>");
   }

   // editing hints for a new report, hidden on mouse down
   if(isNewReport() && !isPreviewMode()) {
      String note = "&raquo; " +
         catalog.getString("viewer.pageGenerator.editElementNote1") + "<br>" +
         "&raquo; " + catalog.getString("viewer.pageGenerator.editElementNote2");

      out.println("<script>function hideHelper() {");
      out.println(" document.getElementById('divHelper').style.display=   'none';");
      out.println("}");
      // Passes this page's mode to the parent frame.
      out.println("parent.mode=" + mode + ";");
      out.println("</script>");
      out.println("<div id=\"divHelper\" onmousedown='hideHelper()'>" +
                  "<font face=\"Verdana, Arial, Helvetica, sans-serif\">" +
                  "<table border=0 style=\"{font-size:10pt}\"><tr><td width=8><td>" +
                  note + "</td></tr></table></font></div>");
   }

   // The footer always follows the page body and defaults to empty when html.page.footer is unset.
   writePage(out);
   writeFooter(out, SreeEnv.getProperty("html.page.footer", "")); 
}
}
