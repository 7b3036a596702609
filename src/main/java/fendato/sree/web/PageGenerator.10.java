package fendato.sree.web;

import fendato.report.DateComboElement;
import fendato.report.FieldElement;
import fendato.report.Hyperlink;
import fendato.report.Paintable;
import fendato.report.Painter;
import fendato.report.ReportElement;
import fendato.report.internal.BasePaintable;
import fendato.report.internal.ChoicePainter;
import fendato.report.internal.FieldPainter;
import fendato.report.internal.HTMLWriter;
import fendato.report.internal.OptionalElement;
import fendato.report.internal.PainterPaintable;
import fendato.report.internal.RadioButtonPainter;
import fendato.report.internal.TablePaintable;
import fendato.report.internal.TextPaintable;
import fendato.sree.HeadingTarget;
import fendato.sree.RepletContext;
import fendato.sree.RepletParameters;
import fendato.sree.RepletRepository;
import fendato.sree.RepletRequest;
import fendato.sree.RepositoryEntry;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.UserEnv;
import fendato.sree.ViewerAction;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.SearchInfo;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.awt.Color;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.Hashtable;

/**
 * Generates the HTML pages of a report.
 */
public class PageGenerator extends HTMLWriter {
   protected String servlet;
   protected Object id;
   protected Principal principal;
   protected String uPageID;
   protected RepletRepository engine;
   protected SearchInfo lastSearch;
   protected CommandMap linkmap = new CommandMap();
   protected Catalog catalog = null;
   /**
    * This joins servlet and query for some URLs; others use SUtil.getConcat instead.
    */
   protected String concatOp = "?";
   private boolean forcePDFPopup = false; // force pdf in a popup window
   private boolean subreport = false; // indicate it is a subreport
   private boolean isSystem = false;
   private boolean archived = false;
   private int mode = 0;
   /**
    * Filled in writeOptionalButtons with anchor path to location.
    */
   private Hashtable targetmap = new Hashtable();
   private ViewerAction[] actions;
   private String dialogCss = "default.css";
   private String uri = null;
   private String previousURL;

   /**
    * The optional buttons of this product.
    */
   protected void writeOptionalButtons(DHTMLPage page, String pageMenu)
      throws IOException
   {
      boolean had_toc = false;
      HeadingTarget[] targets = engine.getHeadingTargets(id);

      if(targets != null) {
         for(int i = 0; i < targets.length; i++) {
            // Paths starting with "#" are in-page anchors and are kept in targetmap by path. Any
            // other path means the report has a table of contents, which enables the TOC button
            // when frames are off.
            if(targets[i].getPath().startsWith("#")) {
               targetmap.put(targets[i].getPath(), targets[i].getLocation());
            }
            else {
               had_toc = true;
            }
         }
      }

      // When set, uri replaces servlet as the target for the Ad Hoc editor and PDF export.
      String op_servlet = (uri == null) ? servlet : uri;
      String _uPageID = getUserID(uPageID);
      String pid = Tool.byteEncode(id.toString());
      RepletContext rctx = engine.getRepletContext(id);
      RepletParameters ps = rctx.getRepletParameters("customize");
      RepletParameters ps2 = rctx.getRepletParameters("create");
      RepletRequest request = rctx.getDefaultRequest();
      String saved_parameter = (request == null)
         ? "" : request.getString("__savedParameter__");
      boolean isSavedParameter = "true".equalsIgnoreCase(saved_parameter);

      if(ps2 != null) {
         ps2 = (RepletParameters) ps2.clone();

         for(int i = ps2.getParameterCount() - 1; i >= 0; i--) {
            RepletParameters.Parameter p = ps2.getParameter(i);

            if(p.getName().startsWith("_Db_")) {
               ps2.removeParameter(p.getName());
            }
         }
      }

      String reptName = rctx.getName();
      int count = engine.getPageCount(id);

      // An empty report is treated as one page: 0 becomes -1, and Math.abs then gives 1. A
      // negative count such as -5 becomes 5.
      if(count == 0) {
         count = -1;
      }

      count = Math.abs(count);
      Object barBkProp = null;
      Object barForeProp = null;
      Object barHForeProp = null;
      String bwf = SreeEnv.getProperty("repository.buttonset",
         "/fendato/sree/web/images/buttonsets/");

      // Image names are appended directly, so the base path must end with '/'.
      if(!bwf.endsWith("/")) {
         bwf += "/";
      }

      // add code for find button
      if(mode == 0 || mode == 2) {
         // Without frames, or when backward find is forced, Find opens the in-page find dialog.
         // Otherwise it opens the explorer search view.
         if(!isFrameSupported() ||
            "true".equals(SreeEnv.getProperty("sree.find.backward", "false")))
         {
            String headers[] = getTableHeaderColNames();
            StringBuffer colstr = new StringBuffer();

            // Every header is followed by '/', so a non-empty list always ends with '/'.
            for(int i=0; i<headers.length; i++) {
               colstr.append(Tool.byteEncode(headers[i], true)).append('/');
            }

            String script = "javascript: prefind('" + pid + "', '" + servlet + "', " +
               pn + ", " + mode + ", 0, '" + _uPageID + "', false,'" + dialogCss + "', '" +
               colstr.toString();

            // With a previous search, the find form name is added as one more argument. The "');"
            // appended below closes whichever argument comes last.
            if(lastSearch != null) {
               script += "', '" + getPrefix() + "_find";
            }

            page.setButton(6, script + "');", catalog.getString("Find"),
                  getResourceURI(bwf + "find.gif"));

            // code for find next button
            if(lastSearch != null) {
               page.setButton(7, servlet + concatOp + "op=FindNext" +
                  uPageID + "&ID=" + pid + "&pn=" + pn + "&mode=" + mode,
                  catalog.getString("Find Next"),
                  getResourceURI(bwf + "findnext.gif"));
            }
         }
         else {
            page.setButton(6, servlet + SUtil.getConcat(servlet) +
               "op=explorer_load&ID=" + pid + "&mode=" + mode + "&uPID=" +
               _uPageID + "&pn=" + pn + "&view=search",
               catalog.getString("Search"), getResourceURI(bwf + "find.gif"));
         }
      }

      String op_servlet2 = (uri == null) ? servlet : uri;
      String uri2 = op_servlet2 + SUtil.getConcat(op_servlet2) + "op=Export&format=PDF" +
         "&ID=" + pid + "&mode=" + mode;
      String label = catalog.getString("PDF");
      String icon = getResourceURI(bwf + "pdf.gif");

      if(forcePDFPopup) {
         page.setButton(8, uri2, label, icon, "pdf_export_win");
      }
      else {
         page.setButton(8, uri2, label, icon);
      }

      // refresh, only available if it's not archived
      if(!archived) {
         page.setButton(9, servlet + concatOp + "op=Refresh" + uPageID +
            "&ID=" + pid + "&pn=" + pn + "&mode=" + mode,
            catalog.getString("Refresh"), getResourceURI(bwf + "refresh.gif"));
      }

      RepositoryEntry[] folders = engine.getFolders(principal, "w");
      boolean curr_folder = folders.length > 0;
      // Save as needs an unarchived, non-system report and at least one folder the principal can
      // write to. It is also never offered in the admin servlet.
      boolean show_save_as = !archived && curr_folder && !isSystem;

      if(show_save_as) {
         String sscript = "javascript: saveas('" + pid + "', '" + servlet + "', '" + Tool.byteEncode2(reptName) + "', '" + uPageID + "');";
         String clabel = catalog.getString("Save as");
         String img = (rctx != null && rctx.isChanged()) ? "save-as-changed.gif" : "save-as.gif";
         String saveAsImg = getResourceURI(bwf + img);

         if(!SUtil.isAdminServlet()) {
            page.setButton(10, sscript, clabel, saveAsImg);
         }
      }

      // pn is sent as pn + 1, so page index 0 is shown to the dialog as '1'.
      page.setButton(11, "javascript: exportReport('" + pid
                     + "', '" + (pn + 1) + "', '" + count + "', '"+dialogCss+"');",
                     catalog.getString("Export"),
                     getResourceURI(bwf + "export.gif"));

      String toAddr = (String) UserEnv.getProperty(principal, "mail.to.address", "");
      String ccAddr = (String) UserEnv.getProperty(principal, "mail.cc.address", "");
      String bccAddr = (String) UserEnv.getProperty(principal, "mail.bcc.address", "");
      String fromAddr = (String) UserEnv.getProperty(principal, "mail.from.address", "");
      String subject = Tool.escapeJavascript((String) UserEnv.getProperty(principal, "mail.subject", ""));
      subject = Tool.byteEncode(subject);
      String msg = (String) UserEnv.getProperty(principal, "mail.message", "");
      msg = Tool.escapeJavascript(msg);
      msg = Tool.byteEncode(msg);
      // CR and LF become the two-character sequences \r and \n, so the message stays on one line
      // inside the single-quoted script literal written below.
      msg = Tool.replaceAll(msg, "\r", "\\r");
      msg = Tool.replaceAll(msg, "\n", "\\n");

      // A user with no from address falls back to the server-wide one.
      if(fromAddr == null || fromAddr.equals("")) {
         fromAddr = SreeEnv.getProperty("mail.from.address", "");
      }

      page.writeScript("var toAdd = '" + Tool.escapeJavascript(toAddr) + "';\n");
      page.writeScript("var ccAdd = '" + Tool.escapeJavascript(ccAddr) + "';\n");
      page.writeScript("var bccAdd = '" + Tool.escapeJavascript(bccAddr) + "';\n");
      page.writeScript("var fromAdd = '" + Tool.escapeJavascript(fromAddr) + "';\n");
      page.writeScript("var subject = '" + subject + "';\n");
      page.writeScript("var msg = '" + msg + "';\n");
      // The property is inserted unquoted, so it must be a valid script expression such as true or
      // false.
      page.writeScript("var mailzip = " + SreeEnv.getProperty("mail.zip", "false") + ";\n");
      // fromAdd, toAdd, ccAdd, bccAdd, subject, msg and mailzip are unquoted here. They refer to
      // the script variables written just above, so those variables must be declared on the same
      // page.
      page.setButton(12, "javascript: mailTo('" + pid + "','" +
                     servlet + "','"+dialogCss+"', fromAdd,'" + getEmailAddresses() + "', " +
                     "toAdd, ccAdd, bccAdd, subject, msg, mailzip);",
                     catalog.getString("Mail"),
                     getResourceURI(bwf + "mail.gif"));
      writeExportMailJS();

      String printScript =
         "javascript: sprint('" + pid + "', '" + (pn + 1) + "', '" + count + "', [";

      String[] printers = engine.getPrinters();

      // Printer names become a script array literal. With no printers the result is an empty array
      // "[]".
      for(int i = 0; i < printers.length; i++) {
         if(i > 0) {
            printScript += ",";
         }

         printScript += "'" + HTMLUtil.escapeEscape(printers[i]) + "'";
      }

      page.setButton(13, printScript + "],'"+dialogCss+"');",
                  catalog.getString("Server Print"),
                  getResourceURI(bwf + "sprinter.gif"));

      // print
      String ua = inserts.getProperty("User-Agent");

      // The Print button is left out only when a User-Agent header contains "Mac"; a missing
      // header keeps it.
      if(ua == null || ua.indexOf("Mac") < 0) {
         page.setButton(22,
                        "javascript: previewprint('" + pid + "', '" + pn + "', '"+dialogCss+"');",
                        catalog.getString("Print"),
                        getResourceURI(bwf + "print.gif"));
      }

      if(mode == 0 && previousURL != null) {
         page.setButton(23, previousURL, catalog.getString("Return"), getResourceURI(bwf + "return.gif"));
      }

      // customize
      if(mode == 0 && !isSavedParameter) {
         if(ps != null && ps.getVisibleParameterCount() > 0) {
            page.setButton(14,
               "javascript: showParameters('" + pid + "', '" + "customize" +
               "', '" + uPageID + "',null,null,null,'" + servlet + "');",
               catalog.getString("Customize"),
               getResourceURI(bwf + "customize.gif"));
         }
         // map parameter sheets
         else if(engine.containsParameterSheet(id)) {
            page.setButton(14,
                           "javascript: showParameterSheets('" + pid + "', '" + uPageID + "', '" + servlet +"');",
                           catalog.getString("Customize"),
                           getResourceURI(bwf + "customize.gif"));
         }
      }

      // without frames, the TOC button is shown only when the report has headings
      if(!isFrameSupported()) {
         if(had_toc) {
            page.setButton(15, "javascript: showToc('" + pid + "', '" +
                           uPageID + "', " + mode + ");",
                           catalog.getString("TOC"),
                           getResourceURI(bwf + "toc.gif"));
         }
      }
      // show explorer browser
      else {
         page.setButton(15, servlet + SUtil.getConcat(servlet) +
                        "op=explorer_load&ID=" + pid + "&mode=" + mode + "&uPID=" + _uPageID +
                        "&pn="+pn+"&view=browse",
                        catalog.getString("viewer.explorerService.title"),
                        getResourceURI(bwf + "explorer.gif"));
      }

      if(pageMenu != null) {
         page.setButton(16,
                        "javascript: show" + getPrefix() + "PageMenu(event);",
                        catalog.getString("Menu"),
                        getResourceURI(bwf + "menuarrow.gif"), true);
      }

      String onclick;

      // A non-archived preview just closes its window. Every other case also destroys the replet
      // on the server.
      if(isPreviewMode() && !isArchived()) {
         onclick = "javascript: getRoot(self).close()";
      }
      else {
         onclick = "javascript: void(closeReplet('" + pid + "', '" + servlet + "', '" +
            uPageID + "', '" + servlet + concatOp + "op=Destroy" + uPageID +
            "&ID=" + pid + "'))";
      }

      page.setButton(18, onclick,
                     catalog.getString("Close"),
                     getResourceURI(bwf + "close.gif"));

      // Ad Hoc button, only available if analytic is enabled
      try {
         if(!isPreviewMode() && isAnalyticEnabled()) {
            String aicon = getResourceURI(bwf + "composer.gif");
            String alabel = catalog.getString("Ad Hoc");
            // Stays null unless this is an archived subreport. Concatenated below, null becomes
            // the bare script word null rather than a quoted label: "editReport('p', 'u',0,'/s',
            // null)".
            String isSubreport = null;

            // a subreport of an archived report passes its label to the editor
            if(isArchived() && subreport) {
               isSubreport = "'" + catalog.getString("common.archive.subreport") + "'";
            }

            String func = "editReport('" + pid + "', '" + uPageID + "'," + pn + "," +
               "'" + op_servlet + "', " + isSubreport + ")";
            func = "javascript: void(" + func + ")";

            if(!SUtil.isAdminServlet()) {
               page.setButton(17, func, alabel, aicon);
            }
         }
      }
      catch(Exception ex) {
         SreeLog.print(ex.toString(), 4);
      }

      if(!archived) {
         // actions
         String acts = SreeEnv.getProperty("replet.viewer.actions", "");
         // An empty property gives no classes. Names are split on "," with no trimming, so a name
         // with surrounding spaces is not found.
         String[] classes = "".equals(acts) ? new String[0] : acts.split(",");

         // Indexes 0 to classes.length - 1 come from the property. Later indexes map to actions[i
         // - classes.length], so actions must be set before this runs.
         for(int i = 0; i < actions.length + classes.length; i++) {
            ViewerAction action = null;

            if(i < classes.length) {
               String cls = classes[i];

               try {
                  // A class that cannot be loaded, created or cast is logged and skipped, because
                  // action stays null.
                  action = (ViewerAction) Class.forName(cls).newInstance();
               }
               catch(Exception e) {
                  SreeLog.print(e, 4);
               }
            }
            else {
               action = actions[i - classes.length];
            }

            if(action != null) {
               if(action.isVisible(id, principal, engine)) {
                  RepletParameters arps = action.getParameters();
                  String label1 = Tool.byteEncode2(SUtil.getViewerActionID(action));
                  String script;

                  // Actions with parameters prompt for them first. The others send their request
                  // at once with an empty parameter list.
                  if(arps != null) {
                     script = "javascript: promptParameters('" + servlet + "', '" + pid +
                        "', '" + "__user_action__" + label1 + "', '" + uPageID + "');";
                  }
                  else {
                     script = "javascript: sendRequest('" + servlet + "', '" + pid +
                        "', '" + "__user_action__" + label1 + "', [],'" +
                        uPageID + "');";
                  }

                  String label2 = action.getLabel();
                  String icon1 = getResourceURI(action.getIconResource());
                  page.setUserButton(action.getClass().getName(), script,
                                     label2, icon1);
               }
            }
         }
      }
   }

   /**
    * Write the body tag.
    */
   protected void writeBodyTag(DHTMLPage page) {
      String bgcolor = "";

      // A background attribute is written only when the page background is a Color.
      if(pagebg instanceof Color) {
         bgcolor = "bgcolor=\"#" +
                  Tool.colorToHTMLString((Color) pagebg) + "\"";
      }

      page.writeBodyTag("<BODY " + bgcolor + " leftmargin=\"0\" topmargin=\"0\" " +
                        "marginwidth=\"0\" marginheight=\"0\" " +
                        "oncontextmenu=\"return " + isContextMenuEnabled() + ";\" " +
                        "onload=\"initReportPage()\" " +
                        "onResize=\"if(this.resizeCallback) resizeCallback();\" " +
                        "onUnLoad=\"unLoadPage();\">");
   }

   /**
    * By default no context menu (right button popup).
    */
   protected boolean isContextMenuEnabled() {
      // Only the exact lowercase "true" enables the context menu; "TRUE" does not.
      return SreeEnv.getProperty("html.context.menu", "false").equals("true");
   }

   /**
    * Write a toolbar button, as text or as an image.
    */
   protected void writeToolBarButton(PrintWriter writer, String script,
      String label, String url, boolean active)
   {
      writer.print("<td class=\"toolbar\" nowrap valign=\"middle\">");
      // Unlike the context menu flag, this flag is case-insensitive.
      boolean text = SreeEnv.getProperty("html.toolbar.text", "false").equalsIgnoreCase("true");

      if(active) {
         writer.print("<a href=\"" + script + "\" >");
      }

      if(text) {
         String fcolor = SreeEnv.getProperty("html.toolbar.font", "000000");
         String bcolor = SreeEnv.getProperty("html.toolbar.background", "F3F3EE");

         // A leading '#' is stripped because the output adds its own '#'.
         if(fcolor.startsWith("#")) {
            fcolor = fcolor.substring(1);
         }

         if(bcolor.startsWith("#")) {
            bcolor = bcolor.substring(1);
         }

         if(active) {
            writer.print("<font color=\"#" + fcolor + "\">" +
                         "<b>" + label + "</b>" + "</font>");
         }
         else {
            // Inactive text buttons have no link and are drawn in the background color.
            writer.print("<font color=\"#" + bcolor + "\">" +
                         "<b>" + label + "</b>" + "</font>");
         }
      }
      else {
         if(!active) {
            int idx = url.indexOf(".gif");

            if(idx < 0) {
               idx = url.indexOf("%2egif");
            }

            if(idx > 0) {
               // Disabled buttons use a "_d" image placed before the extension, so ".../find.gif"
               // becomes ".../find_d.gif". The encoded form "%2egif" is also matched. A match at
               // index 0 is left unchanged.
               url = url.substring(0, idx) + "_d" + url.substring(idx);
            }
         }

         // Image mode passes the label through the catalog for alt and title, while text mode
         // prints the label as given.
         writer.print("<img src=\"" + url + "\" border=\"0\" " +
                      "alt=\"" + catalog.getString(label) + "\" " +
                      "title=\"" + catalog.getString(label) + "\">");
      }

      if(active) {
         writer.print("</a>");
      }

      writer.println("&nbsp;&nbsp;\n</td>");
      writer.flush();
   }

   /**
    * Get the prefix.
    */
   @Override
   protected String getPrefix() {
      return inserts.getProperty("report.prefix", "");
   }

   /**
    * Get the script that will deselect the choice for optional form elements.
    */
   private String getDeselectChoiceScript() {
      StringBuffer script = new StringBuffer();

      for(int i = 0; i < page.getPaintableCount(); i++) {
         BasePaintable bp = (BasePaintable) page.getPaintable(i);

         if(!(bp instanceof PainterPaintable)) {
            continue;
         }

         Painter painter = ((PainterPaintable) bp).getPainter();

         if(!(painter instanceof ChoicePainter)) {
            continue;
         }

         ChoicePainter choice = (ChoicePainter) painter;

         String key = choice.getForm() + "." + choice.getName();
         // The key is "form.name". Choices without an entry in sidxmap get selectedIndex -1, and
         // each assignment is wrapped in try/catch so a missing field does not stop the script.
         Integer val = (Integer) sidxmap.get(key);

         if(val == null) {
            script.append("\n");
            script.append("try {");
            script.append("document.forms[\"");
            script.append(getPrefix());
            script.append(choice.getForm());
            script.append("\"].");
            script.append(choice.getName());
            script.append(".selectedIndex = -1;");
            script.append("}");
            script.append("catch(e) {}");
         }
      }

      return script.toString();
   }

   /**
    * Get a comma separated string listing the names of the optional form
    * elements in this page.
    * @param quot true to quote, false to byte encode.
    */
   private String getOptionalName(boolean quot) {
      StringBuffer list = new StringBuffer();

      for(int i = 0; i < page.getPaintableCount(); i++) {
         BasePaintable bp = (BasePaintable) page.getPaintable(i);
         ReportElement elem = (ReportElement) bp.getElement();
         boolean opt = false;

         if(elem instanceof FieldElement) {
            ((PainterPaintable) bp).getPainter();

            if(elem instanceof OptionalElement) {
               opt = ((OptionalElement) elem).isOptional();
            }
         }

         if(opt) {
            FieldElement fe = (FieldElement) elem;
            String name = fe.getForm() + "." + fe.getName();
            String[] postfix = {""};

            // A date combo contributes three names. Form "f" and name "d" give f.d, f.d_display
            // and f.d_input.
            if(elem instanceof DateComboElement) {
               postfix = new String[] {"", "_display", "_input"};
            }

            for(int j = 0; j < postfix.length; j++) {
               String name2 = name + postfix[j];

               if(quot) {
                  list.append("'" + name2 + "'");
               }
               else {
                  list.append(Tool.byteEncode2(name2));
               }

               list.append(",");
            }
         }
      }

      // The trailing comma is dropped. A page with no optional fields gives "".
      if(list.length() > 0) {
         list.deleteCharAt(list.length() - 1);
      }

      return list.toString();
   }

   /**
    * Get a comma separated string listing the form field names with their
    * stage flow level.
    * @param quot true to quote, false to byte encode.
    */
   private String getFiledElementStage(boolean quot) {
      StringBuffer list = new StringBuffer();

      for(int i = 0; i < page.getPaintableCount(); i++) {
         BasePaintable bp = (BasePaintable) page.getPaintable(i);
         ReportElement elem = (ReportElement) bp.getElement();

         if(elem instanceof FieldElement) {
            FieldPainter painter = (FieldPainter)
               ((FieldElement) elem).getPainter();
            // Radio buttons are listed by group name, so all buttons of one group share the same
            // entry name.
            String name = painter instanceof RadioButtonPainter ?
               ((RadioButtonPainter) painter).getGroup() : painter.getName();
            name = painter.getForm() + "." + name;

            // Only fields carrying the stage flow hidden field are listed, each as
            // "form.name:level".
            Object obj = painter.getHiddenField("__FENDATO_STAGE_FLOW_LEVEL__");

            String flowLevel = obj == null ? null : (String) obj;

            if(flowLevel != null) {
               if(quot) {
                  list.append("'" + name + ":" + flowLevel + "'");
               }
               else {
                  list.append(Tool.byteEncode2(name + ":" + flowLevel));
               }

               list.append(",");
            }
         }
      }

      if(list.length() > 0) {
         list.deleteCharAt(list.length() - 1);
      }

      return list.toString();
   }

   /**
    * Get a comma separated string listing the warning messages of the
    * required form elements in this page.
    */
   private String getWarningMessages() {
      StringBuffer msg = new StringBuffer();

      for(int i = 0; i < page.getPaintableCount(); i++) {
         BasePaintable bp = (BasePaintable) page.getPaintable(i);
         ReportElement elem = (ReportElement) bp.getElement();

         if(!(elem instanceof OptionalElement)) {
            continue;
         }

         OptionalElement input = (OptionalElement) elem;
         // Only required elements without a default warning are listed. Each entry is
         // "'form.name^_^message'", and a date combo repeats the entry for its three names.
         boolean def = input.isOptional() || input.isWarningDefault();

         if(!def) {
            String name;
            String[] postfix = {""};

            if(elem instanceof DateComboElement) {
               postfix = new String[] {"", "_display", "_input"};
            }

            for(int j = 0; j < postfix.length; j++) {
               name = input.getForm() + "." + input.getName() + postfix[j];
               msg.append("'" + name + "^_^" + input.getWarningMessage() +
                     "'" + ",");
            }
         }
      }

      if(msg.length() > 0) {
         msg.deleteCharAt(msg.length() - 1);
      }

      return msg.toString();
   }

   /**
    * Get the link command.
    */
   private String getLink(Paintable obj, ElemLoc loc) {
      Hyperlink.Ref ref = null;
      Hyperlink.Ref[] refs = new Hyperlink.Ref[0];

      if(obj instanceof TablePaintable) {
         // loc.y is passed first and loc.x second.
         ref = ((TablePaintable) obj).getHyperlink(loc.y, loc.x);
         refs = ((TablePaintable) obj).getHyperlinks(loc.y, loc.x);
      }
      else if(obj instanceof PainterPaintable) {
         ref = ((PainterPaintable) obj).getHyperlink();
         refs = ((PainterPaintable) obj).getHyperlinks();
      }
      else if(obj instanceof TextPaintable) {
         ref = ((TextPaintable) obj).getHyperlink();
         refs = ((TextPaintable) obj).getHyperlinks();
      }

      String link;

      // A hyperlink set directly on the paintable takes precedence over linkmap. linkmap is
      // consulted only when there is none, and a null or empty entry falls back to the other
      // links.
      if(ref != null) {
         link = getCommand(refs);
      }
      else {
         link = linkmap.get(loc);

         if(link == null || link.length() == 0) {
            link = getCommand(refs);
         }
      }

      return link;
   }

   /**
    * Get the tool tip from the links.
    */
   private String getToolTip(Hyperlink.Ref[] refs) {
      String tip = null;

      // No links gives a null tip, not an empty string.
      if(refs == null || refs.length == 0) {
         return tip;
      }

      for(int i = 0; i < refs.length; i++) {
         String tips = refs[i].getToolTip();

         // Null tips are skipped and the rest are joined with "/". For example "a", null, "b"
         // gives "a/b", and "a", "" gives "a/", which is trimmed below.
         tip = tip == null ? tips : tips == null ? tip : tip + "/" + tips;
      }

      // Only one slash is removed from each end; empty tips in the middle still leave "//".
      if(tip != null && tip.length() > 0) {
         if(tip.charAt(tip.length() - 1) == '/') {
            tip = tip.substring(0, tip.length() - 1);
         }
      }

      if(tip != null && tip.length() > 0) {
         if(tip.charAt(0) == '/') {
            tip = tip.substring(1, tip.length());
         }
      }

      return tip;
   }
}
