/*
 * Renders small HTML editor pages (calendar, color, font, archive rule, permission and parameter)
 * for a service request. The servlet overload wraps its request and response and passes them to
 * the service overload. That overload fills one shared Hashtable with the link URI, op and action,
 * then picks a private builder by the action parameter. Each builder adds its own keys to the
 * table and hands it, with a markup template path, to HTMLUtil.copyTemplate, which writes the page
 * as UTF-8 text/html. Failures and unknown actions instead store a JavaScript alert under the
 * ERROR key.
 */
package fendato.sree.web;

import fendato.report.internal.Common;
import fendato.sree.RepletRepository;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.security.SecurityEngine;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handler that process an editor service provided by the server.
 * A handler is required for each service that will be called from a
 * HTTPServiceRequestDispatcher.
 *
 * 	<p>Notes:</p>
 * <ul>
 *  <li>this service should be a read-only operation and don't need
 * multi-thread protection.
 * </ul>
 */
public class EditorHandler {
   /**
    * Process a editor service request. Currently, this method supports
    * following editor actions:
    * <pre>
    * edit?op=action&args=
    *    action=color & the color editor
    *    action=font & the font editor
    *    action=calendar & the calendar editor
    *    action=rule & the archive rule editor
    *    action=permission & the permission editor
    *    action=parameter & the parameter editor
    * </pre>
    *
    * @param request the HTTP servlet request with the parameters.
    * @param response the HTTP servlet response that contains the result of
    * the operation. The response MIME type is set to text/html
    */
   public void process(HttpServletRequest request,
                       HttpServletResponse response) {
      // The anonymous subclass captures this final local and answers getLinkURI with the request
      // URI, so the SERVLET keys set later hold the path that served this call.
      final HttpServletRequest httpRequest = request;
      process(new HttpServiceRequest(httpRequest) {
         @Override
         public String getLinkURI() {
            return httpRequest.getRequestURI();
         }
      }, new HttpServiceResponse(response));
   }

   /**
    * Process a editor service request. Currently, this method supports
    * following editor actions:
    * <pre>
    * edit?op=action&args=
    *    action=color & the color editor
    *    action=font & the font editor
    *    action=calendar & the calendar editor
    *    action=rule & the archive rule editor
    *    action=permission & the permission editor
    *    action=parameter & the parameter editor
    * </pre>
    *
    * @param request the service request with the parameters.
    * @param response the service response that contains the result of
    * the operation. The response MIME type is set to text/html
    */
   public void process(ServiceRequest request, ServiceResponse response) {
      // The table is the single model for the template: every builder adds to it and showErrorMsg
      // writes into it, so the keys set here (SERVLET, op, action) reach every page.
      Hashtable<String,String> table = new Hashtable<>();
      String servlet = request.getLinkURI();
      table.put("SERVLET", servlet);
      // SERVLET_PREF is the link URI followed by whatever SUtil.getConcat returns for that URI.
      table.put("SERVLET_PREF", servlet + SUtil.getConcat(servlet));
      String op = request.getParameter("op");
      String action = request.getParameter("action");
      // op and action are stored only when present, because Hashtable rejects null values and an
      // unconditional put would throw.
      if(op != null) {
         table.put("op", op);
      }

      if(action != null) {
         table.put("action", action);
      }
      request.setAttribute("source", "");

      try {
         // Matching is case-sensitive, so "Color" falls to the unsupported branch. Both "font" and
         // "font2" share one builder, which receives the action text to choose its template.
         if(action.equals("calendar")) {
            actionEditCalendar(request, response, table);
         }
         else if(action.equals("color")) {
            processEditColor(request, response, table);
         }
         else if(action.equals("font") || action.equals("font2")) {
            processEditFont(request, response, table, action);
         }
         else if(action.equals("rule")) {
            actionEditRule(request, response, table);
         }
         else if(action.equals("permission")) {
            actionEditXPermission(request, response, table);
         }
         else if(action.equals("parameter")) {
            actionEditParameter(request, response, table);
         }
         else {
            String msg = "This editor is not supported: " + action;
            // Backslashes are doubled before quotes are escaped, because the reverse order would
            // double the backslashes just added; for example the text a"b\c becomes a\"b\\c, which
            // fits the double-quoted alert string built by showErrorMsg.
            msg = Tool.replaceAll(msg, "\\", "\\\\");
            msg = Tool.replaceAll(msg, "\"", "\\\"");
            showErrorMsg(table, msg);
         }
      }
      catch(Exception e) {
         // The exception is logged at ERROR level before the user-facing message is built. If it
         // has no message, string concatenation yields the word null followed by the log hint.
         SreeLog.setStdErr(false);
         SreeLog.print(e, SreeLog.ERROR);
         String msg = e.getMessage() + ", see log file for details.";
         msg = Tool.replaceAll(msg, "\\", "\\\\");
         msg = Tool.replaceAll(msg, "\"", "\\\"");
         showErrorMsg(table, msg);
      }
   }

   /**
    * Show the calender editor.
    */
   private void actionEditCalendar(ServiceRequest request,
                                   ServiceResponse response, Hashtable table)
      throws Exception
   {
      // eventBroker is true only for the exact, case-sensitive value "true", and it selects
      // calendar2.html plus the optional initial date.
      boolean eventBroker = "true".equals(request.getParameter("eventBroker"));
      table.put("html.character.encode", SreeEnv.getProperty("html.character.encode", "UTF-8"));
      // The content type is set before the output stream is taken and written to.
      response.setContentType("text/html");
      PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "UTF8"));
      Catalog catalog = Catalog.getCatalog(request.getPrincipal());

      // Day and month names are looked up in the catalog for the request principal and stored
      // under calender.* keys with that spelling.
      table.put("calender.Sun", catalog.getString("Sun"));
      table.put("calender.Mon", catalog.getString("Mon"));
      table.put("calender.Tue", catalog.getString("Tue"));
      table.put("calender.Wed", catalog.getString("Wed"));
      table.put("calender.Thu", catalog.getString("Thu"));
      table.put("calender.Fri", catalog.getString("Fri"));
      table.put("calender.Sat", catalog.getString("Sat"));
      table.put("calender.January", catalog.getString("January"));
      table.put("calender.February", catalog.getString("February"));
      table.put("calender.March", catalog.getString("March"));
      table.put("calender.April", catalog.getString("April"));
      table.put("calender.May", catalog.getString("May"));
      table.put("calender.June", catalog.getString("June"));
      table.put("calender.July", catalog.getString("July"));
      table.put("calender.August", catalog.getString("August"));
      table.put("calender.September", catalog.getString("September"));
      table.put("calender.October", catalog.getString("October"));
      table.put("calender.November", catalog.getString("November"));
      table.put("calender.December", catalog.getString("December"));

      String nodeType = request.getParameter("nodeType");

      // Without nodeType, the page gets "Date" when editArchiveRule equals true in any letter
      // case, otherwise an empty string; for example editArchiveRule=TRUE yields Date.
      if(nodeType == null) {
         nodeType = "true".equalsIgnoreCase(request.getParameter("editArchiveRule"))
            ? "Date" : "";
      }

      table.put("nodeType", nodeType);

      if(eventBroker) {
         String initialDate = request.getParameter("initialDate");

         // initial.date is set only when supplied, so the template finds no key rather than a
         // null.
         if(initialDate != null) {
            table.put("initial.date", initialDate);
         }

         HTMLUtil.copyTemplate("/fendato/sree/internal/markup/calendar2.html",
                               out, table);
      }
      else {
         HTMLUtil.copyTemplate("/fendato/sree/internal/markup/calendar.html",
                               out, table);
      }

      // Flushing pushes the buffered page out; closing the writer also closes the response output
      // stream.
      out.flush();
      out.close();
   }

   /**
    * Show the color editor.
    */
   private void processEditColor(ServiceRequest request, ServiceResponse response,
                                 Hashtable table) throws IOException {
      response.setContentType("text/html");
      PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "UTF8"));

      String name = request.getParameter("name");
      String color = request.getParameter("color");

      // A missing or empty color defaults to ffffff, so Color is always in the table, while Name
      // appears only when given.
      if(color == null || color.length() <= 0) {
         color = "ffffff";
      }

      if(name != null) {
         table.put("Name", name);
      }

      table.put("Color", color);
      HTMLUtil.copyTemplate("/fendato/sree/internal/markup/Color.html", out,
                            table);

      out.flush();
      out.close();
   }

   /**
    * Show the font editor for the specified action.
    */
   private void processEditFont(ServiceRequest request, ServiceResponse response,
                                Hashtable table, String op) throws IOException {
      response.setContentType("text/html");
      PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "UTF8"));

      // name and font are stored only when present. full acts as a flag, so any value, even an
      // empty one, sets FULL to true.
      String name = request.getParameter("name");
      String font = request.getParameter("font");
      String full = request.getParameter("full");

      if(name != null) {
         table.put("Name", name);
      }

      if(font != null) {
         table.put("Font", font);
      }

      // These are list-valued entries: the font names, and two parallel line-style arrays whose
      // labels and values share an index.
      table.put("fontName.list", Common.getAllFonts());
      table.put("font.line.styles", fn_line_styles_string);
      table.put("font.line.styles.values", fn_line_styles);

      if(full != null) {
         table.put("FULL", "true");
      }

      // op is the dispatched action, so "font" selects Font.html and "font2" selects Font2.html.
      if("font".equalsIgnoreCase(op)) {
         HTMLUtil.copyTemplate("/fendato/sree/internal/markup/Font.html", out,
                               table);
      }
      else {
         HTMLUtil.copyTemplate("/fendato/sree/internal/markup/Font2.html", out,
                               table);
      }

      out.flush();
      out.close();
   }

   /**
    * Show the archive rule editor.
    */
   private void actionEditRule(ServiceRequest request, ServiceResponse response,
                               Hashtable table) throws Exception
   {
      // html.character.encode falls back to UTF-8 when the property is unset.
      table.put("html.character.encode", SreeEnv.getProperty("html.character.encode", "UTF-8"));
      response.setContentType("text/html");
      PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "UTF8"));
      String ruletype = request.getParameter("ruletype");
      // An absent or empty ruletype is sent as norule; ruledata is optional.
      table.put("ruletype", (ruletype == null || ruletype.equals("")) ?
                "norule" : ruletype);

      String ruledata = request.getParameter("ruledata");

      if(ruledata != null) {
         table.put("ruledata", ruledata);
      }

      // The repository's archive option drives two text flags, versioned and noarchive, each
      // holding "true" or "false".
      RepletRepository rrep = SUtil.getRepletRepository();

      // archive option 2 means versioned archiving
      if(rrep.getArchiveOption() == RepletRepository.VERSIONED_ARCHIVE) {
         table.put("versioned", "true");
      }
      else {
         table.put("versioned", "false");
      }

      // archive option 0 means no archiving
      table.put("noarchive",
                String.valueOf(rrep.getArchiveOption() == RepletRepository.NO_ARCHIVE));
      HTMLUtil.copyTemplate("/fendato/sree/internal/markup/archive_rule_editor.html",
                            out, table);
      out.flush();
      out.close();
   }

   /**
    * Show permission editor.
    */
   private void actionEditXPermission(ServiceRequest request,
                                      ServiceResponse response, Hashtable table)
      throws Exception
   {
      // With no security provider, only the localized error is stored and the method returns
      // without writing any page.
      SecurityEngine engine = SecurityEngine.getSecurity();
      Catalog catalog = Catalog.getCatalog(request.getPrincipal());

      if(engine.getSecurityProvider() == null) {
         showErrorMsg(table, catalog.getString("em.security.composer.providerSel"));
         return;
      }

      // These defaults keep every table value non-null: acct and resource become empty strings,
      // and previous becomes security_xpermission.
      String acct = request.getParameter("acct");
      acct = acct == null ? "" : acct;
      String previous = request.getParameter("previous");

      previous = previous == null ? "security_xpermission" : previous;
      // resource, sel_users and sel_roles are passed through Tool.byteDecode, and a null result is
      // replaced by an empty string.
      String resource = Tool.byteDecode(request.getParameter("resource"));
      resource = resource == null ? "" : resource;
      table.put("resource", resource);

      table.put("acct", acct);
      table.put("previous", previous);

      String sel_users = Tool.byteDecode(request.getParameter("sel_users"));
      sel_users = sel_users == null ? "" : sel_users;
      String sel_roles = Tool.byteDecode(request.getParameter("sel_roles"));
      sel_roles = sel_roles == null ? "" : sel_roles;

      table.put("sel_users", sel_users);
      table.put("sel_roles", sel_roles);

      // Both selections are caret-separated lists; each is split and sorted on its own before
      // roles and users are merged.
      String[] users = Tool.split(sel_users, '^');
      String[] roles = Tool.split(sel_roles, '^');
      Tool.qsort(users, true);
      Tool.qsort(roles, true);
      String[] vals = (String[]) Tool.mergeArray(roles, users);
      // Each row holds a label and a name. The loops place roles at indexes 0 to rlen-1 and users
      // after them, labelling only the first row of each group. With two roles and one user, the
      // rows are [Role:, r0], [, r1], [User:, u0].
      String[][] arrays = new String[vals.length][2];
      int rlen = roles.length;

      for(int i = 0; i < rlen; i++) {
         arrays[i][0] = (i == 0 ? catalog.getString("Role") + ":" : "");
      }

      for(int i = 0; i < users.length; i++) {
         arrays[i + rlen][0] = (i == 0 ? catalog.getString("User") + ":" : "");
      }

      for(int i = 0; i < vals.length; i++) {
         arrays[i][1] = vals[i];
      }

      table.put("users.roles.list", arrays);

      showPage("/fendato/sree/internal/markup/permission_editor.html", response, table);
   }

   /**
    * Show the parameter editor.
    */
   private void actionEditParameter(ServiceRequest request, ServiceResponse response,
                                    Hashtable table) throws Exception
   {
      // paramStr is decoded and then re-encoded with byteEncode2, and oname goes through the same
      // pair when present, so the template always receives the byteEncode2 form.
      String paramStr = Tool.byteDecode(request.getParameter("paramStr"));

      paramStr = paramStr == null ? "" : paramStr;
      String type = request.getParameter("type");
      type = type == null ? "" : type;
      table.put("paramStr", Tool.byteEncode2(paramStr));
      table.put("param.type", type);

      // paramIndex is copied unchanged, and only when present.
      if(request.getParameter("paramIndex") != null) {
         table.put("paramIndex", request.getParameter("paramIndex"));
      }

      if(request.getParameter("oname") != null) {
         table.put("oname",
                   Tool.byteEncode2(
                   Tool.byteDecode(request.getParameter("oname"))));
      }

      showPage("/fendato/sree/internal/markup/parameter_editor.html", response, table);
   }

   /**
    * Return true if operation is editor.
    * @param op the name of operation.
    */
   public boolean supportsOperation(String op) {
      // Only the operation name editor, in any letter case, is claimed by this handler.
      return "editor".equalsIgnoreCase(op);
   }

   /**
    * Show the specified template with the Hashtable.
    */
   private void showPage(String template, ServiceResponse response,
                         Hashtable table)
      throws IOException
   {
      // Shared by the permission and parameter editors: it sets the encoding key and the content
      // type before writing the template, then flushes the writer.
      table.put("html.character.encode", SreeEnv.getProperty("html.character.encode", "UTF-8"));
      response.setContentType("text/html");
      PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "UTF8"));
      HTMLUtil.copyTemplate(template, out, table);
      out.flush();
   }

   /**
    * Show a error message by setting ERROR value in info Hashtable.
    */
   private void showErrorMsg(Hashtable table, String msg) {
      // keep the message from closing the script element
      msg = Tool.replaceAll(msg, "<", "\\x3c");
      // The escaped message sits inside a double-quoted JavaScript string in an alert call, which
      // is why callers escape backslashes and quotes first. The value replaces any earlier ERROR
      // entry.
      table.put("ERROR", "<script>alert(\"" + msg + "\");</script>");
   }

   /**
    * Values paired by index with fn_line_styles_string. Both arrays hold eleven entries, so a new
    * style must go into both at the same position.
    */
   private static Integer[] fn_line_styles =
      new Integer[] {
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
    * Display labels for the line-style list, in the same order as fn_line_styles; index 0 is the
    * (none) entry.
    */
   private static String[] fn_line_styles_string =
      new String[] {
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
}
