package fendato.sree.web;
import fendato.sree.RepletContext;
import fendato.sree.RepletException;
import fendato.sree.RepletParameters;
import fendato.sree.RepletRegistry;
import fendato.sree.RepletRepository;
import fendato.sree.RepletRequest;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.adm.TaskController;
import fendato.sree.internal.ArchiveReportComparer;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.store.VersionInfo;
import fendato.util.Catalog;
import fendato.util.Tool;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.Principal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DHTMLBean {
   Properties props;
   Object key;

   protected RepletRepository engine;
   TaskController scheduler = null;
   protected String servletName;
   protected String encode = "UTF-8";
   boolean repositorySort = true;
   boolean pdfembed = true;

   Hashtable idmap = new Hashtable();

   protected String layout = "auto";

   Hashtable localeMap = new Hashtable();
   static Hashtable typemap = new Hashtable();

   static int NORMAL;
   static int PREVIEW;

   /**
    * Process save as operations
    */
   private void processSaveAs(HttpServletRequest req, HttpServletResponse res,
                              PrintWriter writer)
      throws IOException, RepletException
   {
      String action = req.getParameter("action");
      String reportID = getRepletID(req, "reportID");
      RepletContext context = engine.getContext(reportID);

      // fill out html
      Hashtable dict = new Hashtable();
      dict.put ("SERVLET", servletName);
      dict.put ("composer.reportid", reportID);

      if(action == null || !action.equals("save")) {
         String layout = context.getLayout();

         if(layout == null) {
            layout = "";
         }

         if(layout.equals("auto")) {
            dict.put("replet.layout.auto", new Boolean(true));
         }
         else if(layout.equals("css2")) {
            dict.put("replet.layout.css2", new Boolean(true));
         }
         else if(layout.equals("table")) {
            dict.put("replet.layout.table", new Boolean(true));
         }
         else {
           dict.put("replet.layout.default", new Boolean(true));
         }

         String alias = context.getAlias();

         alias = alias == null ? "" : alias;
         dict.put("replet.alias", alias);

         try {
            RepletRegistry registry = RepletRegistry.getRegistry(key);
            String[] folders = registry.getFolderNames();
            Vector vec = new Vector();
            Principal principal = getPrincipal(req);

            for(int i = 0; i < folders.length; i++) {
               String folder = folders[i];

               if(folder.equals("/")) {
                  continue;
               }

               if(engine.checkPermission(principal, folder, 'w'))
                  vec.addElement(folder);
            }

            String[] foldernames = new String[vec.size()];
            vec.copyInto(foldernames);
            Tool.qsort(foldernames, true);
            dict.put("repletfolder", foldernames);
         }
         catch (Exception e) {
            SreeLog.print(e);
         }

         dict.put("replets_list", getRepletsList());

         // security provider
         String provider = engine.getProperty("security.provider");

         if(provider != null && !provider.equals("")) {
            dict.put("SECURITY", "true");
         }
         else {
            dict.put("NO_SECURITY", "No security provider is selected");
         }

         HTMLUtil.copyTemplate("/fendato/sree/composer/markup/replet.html",
                               writer, dict);
      }
      else {
         String layout = req.getParameter("layout");
         String alias = req.getParameter("replet_alias");
         String name = req.getParameter("replet_name");
         String fname = req.getParameter("nrepletfoldername");
         String sover = req.getParameter("overwrite");
         String error = "alert(\"" + Catalog.getString("Report saved successfully") + ".\");";
         String permission = req.getParameter("permission");
         String nextReport = "op=edit&reportID=" + HTMLUtil.encode(reportID);

         boolean overwrite = sover.equals("true");
         boolean ownPermission =
            permission != null && permission.equals("ownPermission");

         if(fname != null && fname.length() > 0 && !fname.equals("/")) {
            name = fname + "/" + name;
         }

         boolean result =
            engine.save(getPrincipal(req), reportID, name, alias, layout,
                        overwrite, ownPermission);

         if(!result) {
            error = "alert(\"" + Catalog.getString("Save report failed") + ".\");";
         }
         else {
            nextReport = "op=edit&name=" + name;
         }

         writer.println("<I>" + Catalog.getString("Reloading Composer...") + "</I>");
         writer.println("<script>" + error + "window.location.href=\"" + servletName +
                        "?" + nextReport + "\"; </script>");
      }

      writer.flush();
   }

   /**
    * Process help
    */
   private void processHelp(HttpServletRequest req, HttpServletResponse res,
                            PrintWriter writer)
      throws IOException, RepletException
   {
      String page = req.getParameter("page");

      Hashtable dict = new Hashtable();
      dict.put ("SERVLET", servletName);

      if(page == null || page.equals("")) {
         page = "help.html";
      }

      boolean helpPage = isHelpPage(page);
      page = "/fendato/sree/composer/markup/help/" + page;

      // fall back to the help index when the page is not inside the help
      // folder or does not exist
      if(!helpPage || getClass().getResource(page) == null) {
         page = "/fendato/sree/composer/markup/help/index.html";
      }

      HTMLUtil.copyTemplate(page, writer, dict);

      writer.flush();
   }

   /**
    * Check if a help page name stays inside the help folder.
    */
   private static boolean isHelpPage(String page) {
      if(page.startsWith("/") || page.indexOf('\\') >= 0) {
         return false;
      }

      StringTokenizer tokens = new StringTokenizer(page, "/");

      while(tokens.hasMoreTokens()) {
         if(tokens.nextToken().equals("..")) {
            return false;
         }
      }

      return true;
   }

   /**
    * Process "Login" operaion.
    */
   private Hashtable processLogin(HttpServletRequest req, PrintWriter writer)
      throws IOException, RepletException
   {
      Hashtable returnMap = new Hashtable();

      new SimpleDateFormat ("MM/dd/yyyy HH:mm:ss");
      InputStream input = getClass().getResourceAsStream("login.html");
      StringBuffer serv = new StringBuffer(servletName);
      int i = 0;
      Enumeration pnames = req.getParameterNames();

      while(pnames.hasMoreElements()) {
         String key = (String) pnames.nextElement();
         String val = req.getParameter(key);

         if(key.equals("userid") || key.equals("password") ||
            (key.equals("op") && val.equals("Logout")))
         {
            continue;
         }

         serv.append(i==0 ? "?" : "&");
         i++;
         serv.append(HTMLUtil.encode(key) + "=" + HTMLUtil.encode(val));
      }

      // fill out html
      Hashtable dict = new Hashtable();
      dict.put ("THISSERVLET", servletName);
      dict.put ("SERVLET", new String(serv));
      dict.put ("Login.userid", "");
      dict.put ("Login.passwd", "");
      dict.put ("html.character.encode", encode);

      // locale support
      String available = SreeEnv.getProperty("locale.available");

      if(available != null && !available.equals("")) {
         StringTokenizer list = new StringTokenizer(available, ":");
         int locnum = list.countTokens() + 1;
         String[] locales = new String[locnum];

         locales[0] = "default locale";

         for (int j = 1; j < locnum; j++) {
            String locale = list.nextToken();

            if(locale.length() < 2) {
               continue;
            }

            Locale loc = new Locale (locale.substring(0,2),
                                     locale.substring(3));
            locales[j] = loc.getDisplayName();
            localeMap.put(locales[j], loc.toString());
         }

         dict.put ("locales.list", locales);
         dict.put ("locnum", String.valueOf(locnum));
      }

      HTMLUtil.copyTemplate(input, writer, dict);

      returnMap.put("resUsed", "true");
      return returnMap;
   }

   /**
    * Process "Request" operation.
    */
   private Hashtable processRequest(RepletRequest repReq,
                                    HttpServletRequest req,
                                    HttpServletResponse res,
                                    PrintWriter writer,
                                    String uPageID)
      throws IOException, RepletException
   {
      Hashtable returnMap = new Hashtable();
      StringBuffer sreeHeader = new StringBuffer();
      StringBuffer sreeOnload = new StringBuffer();
      StringBuffer sreeBody = new StringBuffer();

      RepletParameters params = null;
      String outtype = repReq.getString("outtype");
      String id = getRepletID(req);
      String reqname = repReq.getString("req");
      String md = req.getParameter("mode");
      int mode = NORMAL;

      try {
         mode = Integer.parseInt(md);
      }
      catch(Exception e) {
         mode = NORMAL;
      }

      params = engine.getRepletParameters(id, reqname);

      // record when the replet was last requested
      idmap.put(id, new Date());

      if(params != null) {
         returnMap = showRequestDialog(writer, id, params,
                                  req.getParameter("target"), outtype, props,
                                  uPageID, mode);
         return returnMap;
      }

      returnMap.put("sree.header", sreeHeader);
      returnMap.put("sree.onload", sreeOnload);
      returnMap.put("sree.body", sreeBody);

      return returnMap;
   }

   /**
    * Process "Generate" operation.
    */
   private Hashtable processGenerate(RepletRequest repReq,
                                     HttpServletRequest req,
                                     HttpServletResponse res,
                                     PrintWriter writer,
                                     String uPageID)
      throws IOException
   {
      Hashtable returnMap = new Hashtable();
      String id = getRepletID(req);
      String outtype = repReq.getString("outtype");
      String md = req.getParameter("mode");
      int mode = NORMAL;

      try {
         mode = Integer.parseInt(md);
      }
      catch(Exception e) {
         mode = NORMAL;
      }

      returnMap = generate(id, repReq, req, res, outtype, uPageID, mode);

      return returnMap;
   }

   /**
    * Process "ArchiveAdm" operation.
    */
   private Hashtable processArchiveAdm(RepletRequest repReq,
                                       HttpServletRequest req,
                                       HttpServletResponse res,
                                       PrintWriter writer,
                                       String uPageID)
      throws IOException
   {
      Hashtable returnMap = new Hashtable();
      StringBuffer sreeHeader = new StringBuffer();
      StringBuffer sreeOnload = new StringBuffer();
      StringBuffer sreeBody = new StringBuffer();

      copyResource("/fendato/sree/web/tree1.html", sreeHeader);
      sreeHeader.append("function loadData() {\n");
      sreeHeader.append("treeData = new Collection();\n");
      sreeHeader.append(
         "treeData.add(new RootNode('root',"
         + "'Archive Repository','" + servletName
         + "?op=Blank" + uPageID + "','',''));\n");

      String[] path = new String[0];
      int cnt = 1;
      Principal principal = getPrincipal(req);
      String[] folders = engine.getArchiveFolders(principal);

      for(int i = 0; i < folders.length; i++) {
         String[][] reports =
            engine.getArchiveReports(folders[i], principal);

         Tool.qsort(reports, 0, reports.length - 1, repositorySort,
                     new ArchiveReportComparer());

         for(int j = 0; j < reports.length; j++) {
            String name = "Archive/" + reports[j][0];
            String[] nodes = Tool.split(name, "/");
            int nl = 0;

            for(int k = 0; k < Math.min(nodes.length, path.length); k++) {
               if(!nodes[k].equals(path[k])) {
                  nl = k;
                  break;
               }
            }

            for(int k = nl; k < nodes.length; k++) {
               String parent = k > 0 ? getTreeNodeID(nodes, k - 1) : "root";
               parent = Tool.replaceAll(parent, " ", "&nbsp;");

               if(k == nodes.length - 1) {
                  String icon = SUtil.getTypeIconName(reports[j][1]);
                  sreeHeader.append(
                     "treeData.add(new LinkNode('" + parent + "','" +
                     Tool.replaceAll(nodes[k], " ", "&nbsp;") +
                     "','" + servletName + "?" + "op=Delete" + uPageID +
                     "&name=" + HTMLUtil.encode(reports[j][0]) +
                     "','RepletWindow" + cnt + "','" + icon + "'));\n");
               }
               else {
                  sreeHeader.append(
                     "treeData.add(new FolderNode('" + getTreeNodeID(nodes, k) +
                     "','" + parent + "','" +
                     Tool.replaceAll(nodes[k], " ", "&nbsp;") +
                     "','','','',''));\n");
               }
            }

            path = nodes;
            cnt++;
         }
      }

      sreeHeader.append("defaultImageURL = '" + servletName +
         "?op=Resource&name=web%2fimages%2f';\n");
      sreeHeader.append ("prefixHTML = '<b>Select a report to delete:</b><br><br>';\n");
      sreeHeader.append("suffixHTML = '';\n");
      sreeHeader.append(
         "trailingHTML = '<br><a href=\"javascript: void(0)\"" +
         " onClick=\"parent.location.reload();\">[Refresh]</a>';\n");
      sreeHeader.append("winOptions = " +
         "'width=550,height=350,screenX=50,screenY=50,toolbar=no," +
         "menubar=no,scrollbars=yes,resizable=yes';\n");
      sreeHeader.append("pageTarget='deleteFrame';\n");
      copyResource("/fendato/sree/web/tree2.html", sreeHeader);
      sreeOnload.append("<FRAMESET COLS=\"180,*\" onLoad=\"start()\">");
      sreeBody.append("<FRAME NAME=\"treeFrame\" SRC=\"" +
         servletName + "?op=Blank" + uPageID + "\" MARGINWIDTH=0 MARGINHEIGHT=0 " +
         "SCROLLING=Auto FRAMEBORDER=0 noresize>\n");
      sreeBody.append("<FRAME NAME=\"pageFrame\" SRC=\"" +
         servletName + "?op=Blank" + uPageID + "\" MARGINWIDTH=0 MARGINHEIGHT=0 " +
         "FRAMEBORDER=0 SCROLLING=no noresize>\n");

      returnMap.put("sree.header", sreeHeader);
      returnMap.put("sree.onload", sreeOnload);
      returnMap.put("sree.body", sreeBody);

      return returnMap;
   }

   /**
    * Process "Delete" operation.
    */
   private Hashtable processDelete(RepletRequest repReq,
                                   HttpServletRequest req,
                                   HttpServletResponse res,
                                   PrintWriter writer,
                                   String uPageID)
      throws IOException, RepletException
   {
      Hashtable returnMap = new Hashtable();
      StringBuffer sreeHeader = new StringBuffer();
      StringBuffer sreeOnload = new StringBuffer();
      StringBuffer sreeBody = new StringBuffer();

      String name = repReq.getString("name");
      String ver = repReq.getString("version");
      VersionInfo[] vers = (ver != null && !ver.equals("")) ? null :
         engine.getArchiveVersions(name);

      if((ver == null || ver.equals("")) && (vers != null && vers.length > 0)) {
         sreeHeader.append("<script>\n");
         sreeHeader.append("function deleteVer(idx, ver) {\n");
         sreeHeader.append("if(idx > 0 && ");
         sreeHeader.append(
            " !confirm('All prior versions will be deleted too, proceed?')) {\n");
         sreeHeader.append("     return;\n");
         sreeHeader.append("}\n");
         sreeHeader.append(
            "window.open('" + servletName + "?op=Delete" + uPageID + "&name=" +
            HTMLUtil.encode(name) + "&version=' + ver, 'deleteConfirm'," +
            "'width=400,height=200,screenX=50," +
            "screenY=50,toolbar=no,menubar=no,scrollbars=no," +
            "resizable=yes');\n");
         sreeHeader.append("window.close();\n");
         sreeHeader.append("}\n");
         sreeHeader.append("</script>\n");
         sreeBody.append("<b>Select a version to delete:</b><br>");
         sreeBody.append(
            "<table border=0 cellspacing=2 cellpadding=2>");
         sreeBody.append("<tr><td colspan=4>");
         sreeBody.append(
            "&nbsp;&nbsp;<a href='javascript: void(0)' onClick=\"deleteVer(-1, 'all')\"" +
            ">[All Versions]</a></td></tr>");

         for(int i = 0; i < vers.length; i++) {
            String type = (vers[i].getType() != null) ?
               (String) typemap.get(vers[i].getType()) : "Unknown";
            sreeBody.append("<tr><td>&nbsp;&nbsp;"
               + "<a href='javascript: void(0)' onClick=\"deleteVer("
               + i + ",'" + vers[i].getVersion() + "')\">" + vers[i].getVersion() + "</a></td><td>&nbsp;"
               + vers[i].getCreationDate() + "</td><td>&nbsp;["
               + type + "]</td><td>&nbsp;"
               + vers[i].getComment() + "</td></tr>\n");
         }

         sreeBody.append("</table><br><br>\n");
         sreeBody.append("<center><form><input type=button value=Close onClick='window.close()'></form></center>\n");
      }
      else {
         if(ver != null && ver.equalsIgnoreCase("all")) {
            ver = null;
         }

         try {
            engine.removeArchiveReport(name, ver, getPrincipal(req));
            sreeBody.append(
               "<center><b>Report is removed from archive: " + name +
               "</b><br><br><form><input type=button " +
               "onClick='window.close();'" + " value='Close'>" +
               "</form></center>\n");

         }
         catch(Exception e) {
            String msg = e.getMessage();
            msg = Tool.replaceAll(msg, "\"", "\\\"");
            sreeBody.append("<center><b>Report cann`t be removed from archive: <br>Reason:" +
               msg +
               "</b><br><br><form>" +
               "<input type=button " +
               "onClick='window.close();'" + " value='Close'>" +
               "</form></center>\n");
         }
      }

      returnMap.put("sree.header", sreeHeader);
      returnMap.put("sree.onload", sreeOnload);
      returnMap.put("sree.body", sreeBody);

      return returnMap;
   }

   /**
    * Process "Report" operaion.
    */
   private Hashtable processReport(RepletRequest repReq,
                                   HttpServletRequest req,
                                   HttpServletResponse res,
                                   PrintWriter writer,
                                   String uPageID)
      throws Exception, RepletException
   {
      Hashtable returnMap = new Hashtable();
      StringBuffer sreeHeader = new StringBuffer();
      StringBuffer sreeOnload = new StringBuffer();
      StringBuffer sreeBody = new StringBuffer();

      String name = req.getParameter("name");
      String ver = req.getParameter("version");
      int mode = PREVIEW;

      VersionInfo[] vers = (ver != null) ? null : engine.getArchiveVersions(name);

      if(ver == null && vers.length == 1) {
         ver = vers[0].getVersion();
      }

      // show a popup window for version selection
      if(ver == null && (vers != null && vers.length > 1)) {
         sreeHeader.append("<script>\n");
         sreeHeader.append("function pop() {\n");
         sreeHeader.append(
            "var win = window.open('', 'versions'," +
            "'width=500,height=400,screenX=100," +
            "screenY=50,toolbar=no,menubar=no,scrollbars=yes');\n");
         sreeHeader.append("var doc = win.document;\n");
         sreeHeader.append("doc.open('text/html', 'replace');\n");
         sreeHeader.append("doc.writeln('<body bgcolor=white>');\n");
         sreeHeader.append("doc.writeln('<b>Select a version:</b><br>');\n");
         sreeHeader.append("doc.writeln('<table border=0 cellspacing=2>');\n");

         for(int i = 0; i < vers.length; i++) {
            String type = (vers[i].getType() != null) ?
               (String) typemap.get(vers[i].getType()) : "Unknown";
            sreeHeader.append(
               "doc.writeln('<tr><td>&nbsp;&nbsp;"
               + "<a href=\"" + servletName + "?op=Report" + uPageID + "&name=" +
               HTMLUtil.encode(name) + "&version=" +
               vers[i].getVersion() +
               "\" target=' + self.name + '>"
               + vers[i].getVersion() + "</a></td><td>&nbsp;"
               + vers[i].getCreationDate() + "</td><td>&nbsp;["
               + type + "]</td><td>&nbsp;"
               + vers[i].getComment() + "</td></tr>');\n");
         }

         sreeHeader.append("doc.writeln('</table><br><br>');\n");
         sreeHeader.append("doc.writeln('<center><form>');\n");
         sreeHeader.append(
            "doc.writeln('<input type=button value=\"Close\" " +
            "onClick=\"window.close()\">');\n");
         sreeHeader.append("doc.writeln('</form></center>');\n");
         sreeHeader.append("doc.writeln('</body>');\n");
         sreeHeader.append("}</script>\n");
         sreeOnload.append("pop();");
         returnMap.put("sree.header", sreeHeader);
         returnMap.put("sree.onload", sreeOnload);
         returnMap.put("sree.body", sreeBody);

         return returnMap;
      }

      String id = (String) engine.getArchiveReport(name, ver, getPrincipal(req));

      if(id.endsWith(".replet")) {
         returnMap = showPage(id.substring(0, id.length() - 7), 0, props,
                              uPageID, getPrincipal(req), mode);

         return returnMap;
      }

      int dot = id.lastIndexOf('.');
      String ext = "";

      if(dot > 0) {
         ext = id.substring(dot + 1);
         id = id.substring(0, dot);
      }

      if(ext.equalsIgnoreCase("pdf")) {
         if(pdfembed && isIE(props)) {
            writer.println("<html><body leftmargin=0 topmargin=0 scroll=no>");
            writer.println("<embed width=100% height=100% fullscreen=yes src=\"" +
               servletName + "?op=PDFResource&ID=" +
               HTMLUtil.encode(id) + "\"></body></html>");
            writer.flush();
         }
         else {
            showPDFResource(res, id);
         }
      }
      else {
         showExport(res, id, ext, false);
      }

      returnMap.put("resUsed", "true");
      return returnMap;
   }

   /**
    * Process scheduling task.
    */
   private void processScheduleTasks(HttpServletRequest req,
                                     HttpServletResponse res,
                                     String uPageID)
      throws Exception
   {
      if(scheduler == null) {
         scheduler = new TaskController(key, engine, servletName);
      }

      scheduler.process(req, res);
   }
}
