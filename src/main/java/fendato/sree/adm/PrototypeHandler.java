/*
 * Serves the admin pages that list, edit, import and delete report prototypes held in the
 * RepletRegistry. process dispatches on the op and action request parameters. The list page is
 * built by createPrototypeTable, the edit form by changePrototype, and the registry is written by
 * saveRegistry and deleteRegistry. Request parameters travel between pages as one string: entries
 * are separated by "!@#$%" and each entry is name~value~type. createParameterTable and
 * changePrototype build that string, and parseRequest and parseParameter turn it back into a
 * RepletRequest. Each step starts with resetSessionDict, which also sets the shared uri field that
 * later link and redirect building reads.
 */
package fendato.sree.adm;

import fendato.report.filter.DefaultComparer;
import fendato.sree.RepletContext;
import fendato.sree.RepletRegistry;
import fendato.sree.RepletRequest;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.util.Tool;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Time;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handler for the prototype admin operations; page content goes into a Hashtable that showPage
 * renders from a markup template.
 */
class PrototypeHandler extends AdmHandler {
   /**
    * Servlet URI used in generated links and redirect scripts; reassigned by every
    * resetSessionDict call, so it is only valid after one has run in the current request.
    */
   String uri;

   public PrototypeHandler() {
      super();
      addPropertyChangeListener(this);
   }

   /**
    * With op "prototype_", action select_prototype shows the select page and returns. Save or
    * delete change the registry first, then the list is rebuilt and shown. Op "prototype_change"
    * goes to changePrototype. Any exception is logged and sent back as an error page.
    */
   public void process(HttpServletRequest request, HttpServletResponse response) {
      Hashtable param = resetSessionDict(request);

      try {
         RepletRegistry registry = RepletRegistry.getRegistry();
         String op = request.getParameter("op");
         String action = request.getParameter("action");
         // A missing action becomes "default", which matches no branch and just shows the list.
         action = (action == null ? "default" : action);

         if(op.equals("prototype_")) {
            if(action.equals("select_prototype")) {
               select(request, response);
               return;
            }
            else {
               if(action.equals("save_prototype")) {
                  saveRegistry(request, param);
               }
               else if(action.equals("delete_prototype")) {
                  deleteRegistry(request, param);
               }

               // Built after save or delete so the page shows the registry as changed.
               createPrototypeTable(request, registry, param);
               showPage("/fendato/sree/adm/markup/registry_prototypes.html",
                        response, param);
            }
         }
         else if(op.equals("prototype_change"))
            changePrototype(request, response, op, action, registry);
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
         HTMLUtil.showError(e.toString(), response);
      }
   }

   /**
    * Builds the edit form or handles import. For prototype_edit each field takes the request value
    * first, then the stored prototype's value. prototype_add only reads the template. Import and
    * confirm register built-in prototypes, write a redirect back to the list and return before the
    * form is built.
    */
   private void changePrototype(HttpServletRequest request,
                                HttpServletResponse response, String op,
                                String action, RepletRegistry registry)
   throws Exception
   {
      // A fresh dict, separate from the one process made; it also resets uri.
      Hashtable param = resetSessionDict(request);
      param.put("previous_op", op);
      addProperty(param, "prototypes_list",
                  Tool.byteDecode(request.getParameter("prototypes_list")));

      String old_prototype_name =
              Tool.byteDecode(request.getParameter("prototype_name"));
      String layout = request.getParameter("layout");
      String alias = "";
      String description = "";
      String visible = "";
      String template = "";
      RepletContext prototype_context =
              registry.getPrototypeRepletContext(old_prototype_name);

      if(action.equals("prototype_edit")) {
         alias = Tool.byteDecode(request.getParameter("prototype_alias"));
         description = Tool.byteDecode(
                       request.getParameter("prototype_description"));
         visible = request.getParameter("prototype_visible");
         // If prototype_alias is absent and the prototype exists, the stored alias is used; if
         // both are missing alias stays null and addProperty stores an empty string.
         alias = (alias != null) ? alias :
                 (prototype_context != null) ?
                 prototype_context.getAlias() : alias;
         description = (description != null) ? description :
                       (prototype_context != null) ?
                       prototype_context.getDescription() : description;
         description = (description == null) ? "" : description;
         // Without a request value, visible becomes "on" only when the stored prototype is
         // visible; an empty string means hidden, matching saveRegistry, which treats any
         // non-empty value as visible.
         visible = (visible != null) ? visible :
                   (prototype_context != null) && prototype_context.isVisible() ?
                   "on" : "";
         template = Tool.byteDecode(request.getParameter("prototype_template"));
         template = (template != null) ? template :
                    (prototype_context != null) ?
                    prototype_context.getTemplate() : template;
         layout = request.getParameter("layout");
         layout = (layout != null) ? layout :
                  (prototype_context != null) ?
                  prototype_context.getLayout() : layout;
      }
      else if(action.equals("prototype_add")) {
         template = Tool.byteDecode(request.getParameter("prototype_template"));
      }
      else if(action.equals("prototype_import") ||
             action.equals("prototype_confirm"))
      {
         // The built-in prototypes that import and confirm may register.
         String[] registry_name = {"Table report", "Chart report",
                                   "Section report", "Crosstab report"};

         if(action.equals("prototype_import")) {
            StringBuffer repeated = new StringBuffer();

            // Names not yet registered get their default definition; names already present are
            // left alone and collected, e.g. "Table report,Chart report", for the confirm page.
            for(int i = 0; i < registry_name.length; i++) {
               if(!registry.isPrototype(registry_name[i]))
                  registry.registryDefault(registry_name[i]);
               else
                  repeated.append(registry_name[i] + ",");
            }

            // Saved before asking, so the newly added defaults are kept even if the user cancels
            // the overwrite.
            registry.save();

            if(repeated.length() > 0) {
               // Drops the trailing comma left by the loop.
               repeated.deleteCharAt(repeated.length() - 1);
               param.put("repeated_names", repeated);
               showPage("/fendato/sree/adm/markup/prototype_confirm.html",
                        response, param);
            }
            else {
               // With nothing repeated there is no page to show; a small script sends the browser
               // back to the list view (op=prototype_).
               String encode = SreeEnv.getProperty("html.character.encode",
                                                   "UTF-8");
               PrintWriter pw = HTMLUtil.getWriter(response);
               response.setContentType("text/html; charset=" + encode);
               response.setHeader("Cache-Control", "no-cache");
               response.setHeader("Pragma", "no-cache");
               response.setDateHeader("Expires", 0L);
               pw.println("<html>");
               pw.println("<head>");
               pw.println("</head>");
               pw.println("<body>");
               pw.println("</body>");
               pw.println("<script>");
               pw.println("   window.location = \"" + uri + "?op=prototype_\"");
               pw.println("</script>");
               pw.println("</html>");
               pw.flush();
            }
         }
         else if(action.equals("prototype_confirm")) {
            // Any answer other than OK, including a missing parameter, skips the overwrite but
            // still redirects to the list.
            String import_confirm = request.getParameter("import_confirm");
            import_confirm = (import_confirm == null) ? "Cancel" :
                             import_confirm.trim();

            if(import_confirm.equalsIgnoreCase("OK")) {
               String repeatedNames = request.getParameter("repeated_names");
               int replace_point = repeatedNames.indexOf(",");
               replace_point = 0;

               // Takes the text before each comma as one name and re-registers it if it is a
               // built-in name. For "Table report,Chart report" the loop handles Table report and
               // leaves "Chart report" for the check after the loop.
               while(repeatedNames.indexOf(",") > -1) {
                  String single_name = repeatedNames.substring(replace_point,
                                                               repeatedNames.indexOf(","));

                  for(int j = 0; j < registry_name.length; j++) {
                     if(registry_name[j].equals(single_name)) {
                        registry.registryDefault(registry_name[j]);
                        break;
                     }
                  }

                  repeatedNames = repeatedNames.
                     substring(repeatedNames.indexOf(",") + 1);
               }

               // The last name has no comma after it, so the while loop never reaches it.
               for(int k = 0; k < registry_name.length; k++) {
                  if(registry_name[k].equals(repeatedNames)) {
                     registry.registryDefault(registry_name[k]);
                     break;
                  }
               }

               registry.save();
            }

            String encode = SreeEnv.getProperty("html.character.encode",
                                                "UTF-8");
            // This branch writes through the configured encoding directly and sends it in a
            // separate Charset header instead of in the content type.
            PrintWriter pw = new PrintWriter(
                                 new OutputStreamWriter(
                                    response.getOutputStream(), encode));
            response.setContentType("text/html");
            response.setHeader("Cache-Control", "no-cache");
            response.setHeader("Pragma", "no-cache");
            response.setHeader("Charset", encode);
            response.setDateHeader("Expires", 0L);
            pw.println("<html>");
            pw.println("<head>");
            pw.println("</head>");
            pw.println("<body>");
            pw.println("</body>");
            pw.println("<script>");
            pw.println("   window.location = \"" + uri + "?op=prototype_\"");
            pw.println("</script>");
            pw.println("</html>");
            pw.flush();
         }

         // Import and confirm have already written their response, so the form building below must
         // not run.
         return;
      }

      template = (template == null) ? "" : template;

      // Edit fills the form from the values resolved above and marks previous_op as
      // prototype_change; every other action copies the hidden fields straight from the request.
      if(action.equals("prototype_edit")) {
         param.put("prototype.name", old_prototype_name);
         addProperty(param, "prototype.alias", alias);
         param.put("prototype.visible", visible);
         param.put("prototype.description", description);
         param.put("prototype.template", template);
         param.put("previous_op", "prototype_change");
      }
      else
         setHiddenParam(request, param);

      // Exactly one of four boolean layout flags is set; a missing or unknown layout selects the
      // default flag.
      layout = (layout == null) ? "" : layout;

      if(layout.equals("auto"))
         param.put("prototype.layout.auto", new Boolean(true));
      else if(layout.equals("css2"))
         param.put("prototype.layout.css2", new Boolean(true));
      else if(layout.equals("table"))
         param.put("prototype.layout.table", new Boolean(true));
      else
         param.put("prototype.layout.default", new Boolean(true));

      // Rows of name, value and type from the stored init and default requests; with no stored
      // prototype both tables are empty, so the serialized strings are empty.
      String[][] initParam = createParameterTable(request,
                             (prototype_context == null) ? null :
                             prototype_context.getInitRequest(), "init");
      String[][] defParam = createParameterTable(request,
                             (prototype_context == null) ? null :
                             prototype_context.getDefaultRequest(), "def");
      // Rows {a,1,Integer} and {b,x,String} serialize to "a~1~Integer!@#$%b~x~String", which
      // parseRequest reverses on save.
      StringBuffer initrequest = new StringBuffer();

      for(int i = 0; i < initParam.length; i++) {
         if(i != 0)
            initrequest.append("!@#$%");

         initrequest.append(initParam[i][0] + "~" + initParam[i][1] +
                            "~" + initParam[i][2]);
      }

      param.put("initParamsStr", Tool.byteEncode2(initrequest.toString()));

      StringBuffer defrequest = new StringBuffer();

      for(int i = 0; i < defParam.length; i++) {
         if(i != 0)
            defrequest.append("!@#$%");

         defrequest.append(defParam[i][0] + "~" + defParam[i][1] +
                           "~" + defParam[i][2]);
      }

      param.put("defParamsStr", Tool.byteEncode2(defrequest.toString()));
      showPage("/fendato/sree/adm/markup/prototype.html", response, param);
   }

   /**
    * The new name comes from nname, or from hide_prototype_name when nname is missing or empty.
    * When an old name is given, the old prototype is removed unless prototype_replace is present
    * with a value other than Replace. If removal fails, an alert script is stored under ERROR, but
    * the new name is still registered.
    */
   private void saveRegistry(HttpServletRequest request, Hashtable param)
   throws Exception
   {
      RepletRegistry registry = RepletRegistry.getRegistry();
      String nname = request.getParameter("nname");
      nname = Tool.byteDecode(nname);
      String oname= request.getParameter("oname");
      oname = Tool.byteDecode(oname);
      nname = (nname != null && nname.length() != 0) ? nname :
         Tool.byteDecode(request.getParameter("hide_prototype_name"));

      // removing the old prototype
      if(oname != null && oname.length() > 0) {
         String replace = request.getParameter("prototype_replace") == null ? null :
            request.getParameter("prototype_replace").trim();

         if(replace == null || replace.equalsIgnoreCase("Replace")) {
            if(!registry.removePrototype(oname)) {
               param.put("ERROR", "<script>alert(\"Prototype " +
                         escapeScript(oname) + " is in use!\")</script>");
            }
         }
      }

      String alias = request.getParameter("prototype_alias");
      alias = Tool.byteDecode(alias);
      String description = request.getParameter("prototype_description");
      description = Tool.byteDecode(description);
      String template = request.getParameter("prototype_template");
      template = Tool.byteDecode(template);
      String layout = request.getParameter("layout");
      String visible = request.getParameter("prototype_visible");
      // A missing layout is stored as "default".
      layout = (layout == null) ? "default" : layout;
      String initParamsStr = Tool.byteDecode(request.getParameter("initParamsStr"));
      String defParamsStr = Tool.byteDecode(request.getParameter("defParamsStr"));
      registry.registerPrototype(nname, alias, description, layout,
                                 parseRequest(initParamsStr, "init"),
                                 parseRequest(defParamsStr, "def"), template);
      // Visible exactly when the checkbox parameter is present and non-empty.
      registry.setVisible(nname,visible != null && visible.length() != 0);
      registry.save();
   }

   /**
    * Splits on the five-character separator, hence pos + 5. Type "init" gives a request named
    * "init", any other type gives "create". A null or empty string returns null, so
    * registerPrototype receives no request for that kind.
    */
   private RepletRequest parseRequest(String requestStr, String type)
           throws Exception {
      if(requestStr == null || requestStr.equals(""))
         return null;

      RepletRequest request = "init".equals(type) ?
              new RepletRequest("init") : new RepletRequest("create");
      int pos = -1;

      while((pos = requestStr.indexOf("!@#$%")) != -1) {
         Object[] paramArr = parseParameter(requestStr.substring(0, pos));
         request.setParameter((String)paramArr[0], paramArr[1]);
         requestStr = requestStr.substring(pos + 5);
      }

      // The last entry has no separator after it, so it is parsed after the loop.
      Object[] paramArr = parseParameter(requestStr);
      request.setParameter((String)paramArr[0], paramArr[1]);
      return request;
   }

   /**
    * Splits name~value~type and converts the value by type. For "n~5~Integer" the slots are n and
    * 5, the remainder Integer becomes slot 2, and the result is {"n", Integer 5}. Unknown type
    * names keep the value as a String. A malformed number or date throws, which process catches.
    */
   private Object[] parseParameter(String param)
      throws Exception
   {
      int pos = param.indexOf("~");
      int i = 0;
      String[] paramArr = new String[3];

      while(pos != -1 && i < 3) {
         paramArr[i++] = param.substring(0, pos);
         param = param.substring(pos + 1);
         pos = param.indexOf("~");
      }

      paramArr[2] = param;
      Object result = null;

      if("Boolean".equalsIgnoreCase(paramArr[2]))
         result = Boolean.valueOf(paramArr[1]);
      else if("Integer".equalsIgnoreCase(paramArr[2]))
         result = Integer.valueOf(paramArr[1]);
      else if("Double".equalsIgnoreCase(paramArr[2]))
         result = Double.valueOf(paramArr[1]);
      else if("Date".equalsIgnoreCase(paramArr[2]))
         result = Tool.createDateFormat("yyyy-MM-dd").parse(paramArr[1]);
      else if("Time".equalsIgnoreCase(paramArr[2])) {
         // Only the time of day is parsed, so the java.sql.Time keeps the time fields from that
         // parse.
         Date d = Tool.createDateFormat("HH:mm:ss").parse(paramArr[1]);
         result = new Time(d.getTime());
      }
      else
         result = paramArr[1];

      return new Object[] { paramArr[0], result };
   }

   /**
    * Same as addProperty, but the value goes through Tool.byteDecode first.
    */
   private void addProperty2(Hashtable param, String name, String param2) {
      param2 = Tool.byteDecode(param2);
      addProperty(param, name, param2);
   }

   /**
    * Hashtable rejects null values, so a missing parameter is stored as an empty string.
    */
   private void addProperty(Hashtable param, String name, String param2) {
      param.put(name, (param2 == null) ? "" : param2);
   }

   // escapes a value for use inside a double-quoted script string
   private static String escapeScript(String value) {
      if(value == null)
         return null;

      return value.replace("\\", "\\\\").replace("\"", "\\\"")
         .replace("<", "\\u003c").replace("\n", "\\n").replace("\r", "\\r");
   }

   /**
    * Echoes the edit form's current values into the select page so they survive the round trip. A
    * missing layout defaults to "auto" here, unlike "default" in saveRegistry.
    */
   private void select(HttpServletRequest request, HttpServletResponse response)
           throws Exception {
      Hashtable param = resetSessionDict(request);
      addProperty(param, "previous_op", request.getParameter("previous_op"));
      addProperty2(param, "prototype_alias",
                   request.getParameter("prototype_alias"));
      addProperty(param, "prototype_template", request.getParameter("prototype_template"));
      String layout = request.getParameter("layout");
      addProperty(param, "layout", (layout == null) ? "auto" : layout);
      addProperty2(param, "oname", request.getParameter("oname"));
      addProperty2(param, "nname", request.getParameter("nname"));
      addProperty2(param, "initParamsStr", request.getParameter("initParamsStr"));
      addProperty2(param, "defParamsStr", request.getParameter("defParamsStr"));
      addProperty(param, "prototype_visible", request.getParameter("prototype_visible"));
      addProperty2(param, "prototype_description", request.getParameter("prototype_description"));
      showPage("/fendato/sree/adm/markup/prototype_select.html", response, param);
   }

   private void deleteRegistry(HttpServletRequest request, Hashtable param)
           throws Exception {
      RepletRegistry registry = RepletRegistry.getRegistry();
      String[] list = registry.getAllPrototypes();
      // Sorted the same way as createPrototypeTable, so checkbox i refers to the prototype shown
      // in row i of the list.
      Tool.qsort(list, 0, list.length - 1, true, new DefaultComparer());

      for(int i = 0; i  < list.length; i++) {
         if(request.getParameter("checkbox" + i) != null) {
            String name = list[i];

            // A prototype still in use is not removed; an alert script is stored under ERROR for
            // the rendered page.
            if(!registry.removePrototype(name)) {
               param.put("ERROR", "<script>alert(\"Prototype " + escapeScript(name) + " is in use!\")</script>");
            }
         }
      }

      registry.save();
   }

   /**
    * Copies the form's hidden fields from the request. Layout comes from prototype_layout, not
    * "layout", and previous_op falls back to op, then to an empty string.
    */
   private void setHiddenParam(HttpServletRequest request, Hashtable param) {
      String layout = request.getParameter("prototype_layout");
      layout = (layout == null) ? "default" : layout;
      String previous_op = request.getParameter("previous_op");
      previous_op = (previous_op == null) ? request.getParameter("op") : previous_op;
      previous_op = (previous_op == null) ? "" : previous_op;
      addProperty(param, "prototype.visible",
                  request.getParameter("prototype_visible"));
      addProperty2(param, "prototype.name",
                  request.getParameter("prototype_name"));
      addProperty2(param, "prototype.alias",
                  request.getParameter("prototype_alias"));
      param.put("prototype.layout", layout);
      addProperty2(param, "prototype.template",
                  request.getParameter("prototype_template"));
      param.put("previous_op", previous_op);
      addProperty(param, "prototypes_list",
                  request.getParameter("prototypes_list"));
   }

   /**
    * Builds the sorted list rows of name and template. Each row links to the edit action with the
    * name and the full comma-joined prototype list, opened in the prototype_win target.
    */
   void createPrototypeTable(HttpServletRequest request,
                             RepletRegistry registry, Hashtable param) {
      // Sized by getPrototypeCount, so it relies on that count matching the length of
      // getAllPrototypes.
      String[][] list = new String[registry.getPrototypeCount()][2];
      String[] url = new String[list.length];
      String[] prototypes = registry.getAllPrototypes();
      Tool.qsort(prototypes, 0, prototypes.length - 1, true, new DefaultComparer());

      for(int i = 0; i < list.length; i++) {
         String name = prototypes[i];
         RepletContext context = registry.getPrototypeRepletContext(name);
         list[i][0] = name;
         // A name with no context shows a null template.
         list[i][1] = (context == null) ? null : context.getTemplate();
         url[i] = uri + "?op=prototype_change&action=prototype_edit" +
                  "&prototype_name=" + Tool.byteEncode(name) +
                  "&prototypes_list=" +
                   Tool.byteEncode(SUtil.concat(registry.getAllPrototypes(), ','));
      }

      param.put("prototype.list", list);
      param.put("prototype.list.url", url);
      param.put("prototype.list.target", "prototype_win");
   }

   /**
    * Returns rows of name, value and type sorted by name; a null request gives an empty table.
    */
   String[][] createParameterTable(HttpServletRequest request,
                                   RepletRequest prototype_request,
                                   String requestType) {
      if(prototype_request == null)
         return new String[0][3];

      Hashtable param = resetSessionDict(request);
      Enumeration e = prototype_request.getParameterNames();
      String[] parameters = new String[prototype_request.getParameterCount()];
      String allParameters = "";

      for(int i = 0; i < parameters.length; i++) {
         parameters[i] = (String) e.nextElement();
         allParameters += parameters[i] + ",";
      }

      param.put("parameters_" + requestType, allParameters);

      Tool.qsort(parameters, 0, parameters.length - 1, true, new DefaultComparer());
      String[][] parameter_table = new String[parameters.length][3];

      for(int i = 0; i < parameter_table.length; i++) {
         String name = parameters[i];
         Object obj_value = prototype_request.getParameter(name);
         // The simple class name becomes the type column, e.g. java.lang.Integer gives Integer,
         // which parseParameter recognises on save.
         String full_classname = obj_value.getClass().getName();
         int pos = full_classname.lastIndexOf(".");
         parameter_table[i][0] = name;

         if(obj_value instanceof Date) {
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime((Date)obj_value);

            // A Date on 1 January 1970 is taken as a time of day and shown as H:M:S without zero
            // padding, e.g. 9:5:0; any other Date is shown as Y-M-D.
            if((calendar.get(calendar.YEAR) == 1970) &&
               (calendar.get(calendar.MONTH) == 0) &&
               (calendar.get(calendar.DAY_OF_MONTH) == 1)) {
               parameter_table[i][1] = "" + calendar.get(calendar.HOUR_OF_DAY) +
                                       ":" + calendar.get(calendar.MINUTE) +
                                       ":" + calendar.get(calendar.SECOND);
               parameter_table[i][2] = "Time";
            }
            else {
               // The month gets one added because Calendar months start at zero.
               parameter_table[i][1] = "" + calendar.get(calendar.YEAR) +
                                       "-" + (calendar.get(calendar.MONTH) + 1) +
                                       "-" + calendar.get(calendar.DAY_OF_MONTH);
               parameter_table[i][2] = "Date";
            }
         }
         else
         {
            parameter_table[i][1] = obj_value.toString();
            parameter_table[i][2] = full_classname.substring(pos + 1);
         }
      }

      return parameter_table;
   }

   /**
    * Returns a new dict holding SERVLET and sessionID. It sets uri from the replet.adm.servlet
    * property, falling back to the request URI.
    */
   private Hashtable resetSessionDict(HttpServletRequest request) {
      Hashtable param = new Hashtable();
      String tmpuri = SreeEnv.getProperty("replet.adm.servlet", request.getRequestURI());
      uri = new String(tmpuri);
      param.put("SERVLET", uri);
      param.put("sessionID", HTMLUtil.getSessionID(request));
      return param;
   }
}
