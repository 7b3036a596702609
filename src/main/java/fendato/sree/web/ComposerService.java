/*
 * Serves the report composer's web requests, choosing the work from the "op" parameter. Fixed ops
 * open the composer, show one page of a composed report in an iframe, recount pages, preview,
 * save, save under a new name, show help or list prototypes; any op shaped like "prefix_action"
 * goes to the handler registered under that prefix. Most paths create a replet through the engine,
 * register it with the DHTMLService session, mark it pending, then fill a Hashtable of template
 * fields such as sree.header, sree.onload and sree.body. They write that table through
 * HTMLUtil.copyTemplate into a UTF-8 writer on the response. Generation runs on a background
 * thread that clears the pending flag when it ends, and page rendering checks that flag to choose
 * between a timed reload script and the finished page.
 */
package fendato.sree.web;

import fendato.sree.AnalyticRepository;
import fendato.sree.MyReportRegistry;
import fendato.sree.RepletContext;
import fendato.sree.RepletException;
import fendato.sree.RepletParameters;
import fendato.sree.RepletRegistry;
import fendato.sree.RepletRequest;
import fendato.sree.RepositoryEntry;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.composer.BrowseDataHandler;
import fendato.sree.composer.ChangeElementHandler;
import fendato.sree.composer.ChartHandler;
import fendato.sree.composer.ComposerConfigManager;
import fendato.sree.composer.ComposerHandler;
import fendato.sree.composer.ComposerTitle;
import fendato.sree.composer.ElementHandler;
import fendato.sree.composer.SectionHandler;
import fendato.sree.composer.TableHandler;
import fendato.sree.composer.TextBoxHandler;
import fendato.sree.composer.TextHandler;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.security.SRSecurityException;
import fendato.util.Catalog;
import fendato.util.GroupedThread;
import fendato.util.Tool;

import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.security.Principal;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * ComposerService, this class contains functions : create a new report or modify
 * exists reports.
 */

@SuppressWarnings("unchecked")
public class ComposerService extends WebService {
   /**
    * Stores the engine, which every request path shares, and registers one handler per op prefix.
    * Each key must be lowercase, because processRequest and supportsOperation both lowercase the
    * prefix before the lookup.
    */
   public ComposerService(AnalyticRepository engine) {
      this.engine = engine;

      // An op such as "text_data" reaches this handler: its prefix "text" is cut off at the first
      // underscore and used as the key.
      handlerMap.put("text", new TextHandler());
      handlerMap.put("textbox", new TextBoxHandler());
      handlerMap.put("table", new TableHandler());
      handlerMap.put("section", new SectionHandler());
      handlerMap.put("chart", new ChartHandler());
      handlerMap.put("element", new ElementHandler());
      handlerMap.put("change", new ChangeElementHandler());
      handlerMap.put("browsedata", new BrowseDataHandler());

      // Read once, here. This is true only when the property equals "true" in any case, and the
      // default "false" leaves My Reports enabled. processSaveAs checks it before it offers the
      // "My Reports" folder.
      noMyreports = SreeEnv.getProperty("replet.myreports.disabled", "false")
         .equalsIgnoreCase("true");
   }

   /**
    * Dispatches on op and returns the status code. It is 3 when this class or a handler wrote the
    * response and 1 when an error DHTMLPage was set instead. Checked exceptions from the
    * sub-methods are wrapped in RepletException.
    */
   public int processRequest(ServiceRequest req, ServiceResponse res)
      throws RepletException
   {
      String op = req.getParameter("op");
      // The default of 3 stays for "saveas" and "help", whose return values are ignored.
      int retCode = 3;
      DHTMLService dhtml = DHTMLService.getDHTMLService();
      // This RepletRequest is built once and passed to the edit, preview and prototype-list paths,
      // which read parameters such as editElementOp and req from it.
      RepletRequest request =
         dhtml.createRequest("portalservice", req, res, true);
      String uPID = req.getParameter("uPID");
      // top is a query-string fragment that generated URLs append so the portal page id carries
      // over. For uPID "a b" it becomes "&uPageID=a+b", because URLEncoder turns the space into
      // "+". Without uPID it is empty.
      String top =
         (uPID != null && uPID != "")
         ? "&uPageID=" + encodeParameter(uPID)
         : "";

      // The no-cache headers are set before dispatch, so every outcome below carries them, error
      // pages included.
      res.setHeader("Cache-Control", "no-cache");
      res.setHeader("Pragma", "no-cache");
      res.setHeader("Expires", "0");

      // A missing op becomes "" so the comparisons below cannot throw. An empty op then reaches
      // the final "Function Unsupported" branch.
      if(op == null) {
         op = "";
      }

      // Only "edit" and "prototypelist" are matched in any case. "preview", "save", "saveas" and
      // "help" must match exactly, so "Save" falls through to the underscore check and is reported
      // as unsupported.
      if(op.equalsIgnoreCase("edit")) {
         // check if the user has enough permission
         try {
            // Every edit sub-mode needs read permission on the "__fendato_composer" resource. A
            // failed check yields an error page, and an exception from the check aborts the
            // request as a RepletException.
            boolean passed = engine.checkPermission(req.getPrincipal(),
               "__fendato_composer", 'r');

            if(!passed) {
               String usr = "The user has not enough permission,try another... ";
               DHTMLPage page = new DHTMLPage(req.getLinkURI());
               page.writeBody(WebService.getErrorMsg(
                  "User does not have permission, contact administrator."));
               res.setDHTMLPage(page);

               return 1;
            }
         }
         catch(Exception exc) {
            throw new RepletException(exc);
         }

         // isRepletBody=true takes priority over recountPages=1. With neither flag set, the full
         // composer page is built.
         String recountPages = req.getParameter("recountPages");
         String isRepletBody = req.getParameter("isRepletBody");

         if(isRepletBody != null && isRepletBody.equalsIgnoreCase("true")) {
            // open iframe replet document
            try {
               retCode = processEditReplet(request, req, res, top);
            }
            catch(IOException exc) {
               throw new RepletException(exc);
            }
         }
         else if(recountPages != null && recountPages.equals("1")) {
            // recountPages, recount table rows for every table in the replet
            try {
               retCode = processRecountPage(request, req, res, top);
            }
            catch(IOException exc) {
               throw new RepletException(exc);
            }
         }
         // open main.html, post action is processSave.
         else {
            try {
               retCode = processEdit(request, req, res, top);
            }
            catch(IOException exc) {
               throw new RepletException(exc);
            }
         }
      }
      else if(op.equals("preview")) {
         try {
            // Preview creates its own replet from reportID and may first redirect to the parameter
            // request dialog.
            retCode = processPreview(request, req, res, top);
         }
         catch(IOException exc) {
            throw new RepletException(exc);
         }
      }
      // save the report and reload the composer
      else if(op.equals("save")) {
         try {
            retCode = processSave(req, res);
         }
         catch(IOException exc) {
            throw new RepletException(exc);
         }
      }
      else if(op.equals("saveas")) {
         try {
            // The return value is not kept, so retCode stays 3 however the save-as went.
            processSaveAs(req, res);
         }
         catch(IOException exc) {
            throw new RepletException(exc);
         }
      }
      else if(op.equals("help")) {
         try {
            // The help page is always written directly, so the default code 3 applies.
            processHelp(req, res);
         }
         catch(IOException exc) {
            throw new RepletException(exc);
         }
      }
      else if(op.equalsIgnoreCase("prototypelist")) {
         try {
            // top is passed on as the extra parameter string for the tree page's links.
            retCode = processPrototypeList(request, req, res, top);
         }
         catch(IOException exc) {
            throw new RepletException(exc);
         }
      }
      // final check, use handlerMap to find a correct handler
      else if(op.indexOf("_") >= 0) {
         // Only the part before the first underscore picks the handler, lowercased. For example,
         // "Chart_Format" gives "chart" and reaches ChartHandler. The handler reads the full op
         // and the other parameters from req itself.
         String handlerName = op.toLowerCase().substring(0, op.indexOf("_"));
         ComposerHandler handler =
            (ComposerHandler)handlerMap.get(handlerName);

         if(handler != null) {
            try {
               PrintWriter writer = null;
               OutputStream out = res.getOutputStream();

               // html.encoding.utf8, which defaults to true, chooses UTF-8. Any other value gives
               // the platform's default charset.
               if(SreeEnv.getProperty("html.encoding.utf8", "true").equalsIgnoreCase("true")) {
                  writer = new PrintWriter(new OutputStreamWriter(out, "UTF8"));
               }
               else {
                  writer = new PrintWriter(new OutputStreamWriter(out));
               }

               String name = req.getParameter("name");
               String reportID = req.getParameter("reportID");

               // The handler writes its own output through the writer. Any exception it throws,
               // checked or not, is wrapped in RepletException.
               handler.process(req, res, writer, engine, req.getLinkURI());
               retCode = 3;
            }
            catch(Exception exc) {
               throw new RepletException(exc);
            }
         }
         else {
            // The op has an underscore but no handler is registered for its prefix.
            DHTMLPage page = new DHTMLPage(req.getLinkURI());
            page.writeBody(WebService.getErrorMsg(
               Catalog.getString("Function Unsupported")));
            res.setDHTMLPage(page);

            retCode = 1;
         }
      }
      else {
         // The op has no underscore and is none of the fixed ops, which includes an empty op.
         DHTMLPage page = new DHTMLPage(req.getLinkURI());
         page.writeBody(WebService.getErrorMsg(
            Catalog.getString("Function Unsupported")));
         res.setDHTMLPage(page);

         retCode = 1;
      }

      return retCode;
   }

   /**
    * Open the iframe replet which contains a composed report in the main.html.
    */
   private int processEditReplet(RepletRequest request, ServiceRequest req,
      ServiceResponse res, String top) throws IOException, RepletException
   {
      // Renders one page of a composed report into blank2.html for the iframe that
      // generateComposerRepletMap points at. When an "id" parameter is present it reuses that
      // replet; otherwise it creates one first.
      Hashtable fields = new Hashtable();
      StringBuffer header = new StringBuffer();
      StringBuffer onLoad = new StringBuffer();
      StringWriter body = new StringWriter();
      DHTMLService dhtml = DHTMLService.getDHTMLService();
      // get report name
      String name = Tool.byteDecode(getRepletName(req, request));
      // get reportID which is used for replet management
      String reportID = dhtml.getRepletID(req, "reportID");

      // Without a reportID nothing is created, and only the error body is rendered below.
      if(reportID != null && !reportID.equals("")) {
         try {
            // get replet id of the composed report
            Object id = Tool.byteDecode(req.getParameter("id"));

            // With no id, a composed replet (type 2003) is created, registered as pending and
            // generated. The fields returned by generateComposedReplet are dropped here; only its
            // side effects on the session and engine are needed.
            if(id == null) {
               id = engine.createReplet(reportID, req.getPrincipal(), 2003);
               // record the replet id
               res.setRepletId(id);
               // add the report to the session
               dhtml.addReplet(id, new Date());
               // set the status
               dhtml.setPending(id, true);
               // generate replet document
               generateComposedReplet(id, req, res, top, reportID);
            }

            // A missing or non-numeric "pn" throws NumberFormatException inside parseInt and falls
            // back to page 0. For example, "pn=abc" shows page 0.
            int pn = 0;
            String page = req.getParameter("pn");

            try {
               pn = Integer.parseInt(page);
            }
            catch(Exception ex) {
               pn = 0;
            }

            // show page
            fields = showComposedPage(id, req, top, req.getPrincipal(), reportID, pn);
            fields.put("html.character.encode",
               SreeEnv.getProperty("html.character.encode", "UTF-8"));

            // template page
            res.setContentType("text/html");

            // The writer always uses UTF-8, whatever html.character.encode says; that property
            // only fills the template field.
            PrintWriter writer =
               new PrintWriter(new OutputStreamWriter(res.getOutputStream(), "UTF8"));

            HTMLUtil.copyTemplate("/fendato/sree/web/blank2.html", writer,
                                  fields, req.getPrincipal());
            writer.flush();
            writer.close();

            // The success path returns here, so the template write at the end of the method runs
            // only for failures or a missing reportID.
            return 3;
         }
         catch(Throwable exc) {
            SreeLog.print(exc);
            String msg = exc.getMessage();

            // case of reaching the maximum number of sessions
            if(msg != null && msg.equals(
               Catalog.getString("Concurrent sessions exceeded license limit")))
            {
               PrintWriter pw = new PrintWriter(body);

               // handleExceedSessions writes its markup through pw into the same StringWriter that
               // becomes sree.body.
               WebService.handleExceedSessions(pw, exc);
            }
            else {
               // Any other failure shows the localized message followed by the exception's
               // toString in the body.
               body.write(WebService.getErrorMsg(
                  Catalog.getString("Failed to create report") + " : " +
                  " <p>" + exc));
            }
         }
      }
      else {
         body.write(WebService.getErrorMsg("Report ID missing from request"));
      }

      // These puts overwrite any sree.* entries that showComposedPage had already put, so an error
      // after rendering still shows only the error body.
      fields.put("sree.header", header);
      fields.put("sree.onload", onLoad);
      fields.put("sree.body", body.toString());

      // template page
      res.setContentType("text/html");

      PrintWriter writer =
         new PrintWriter(new OutputStreamWriter(res.getOutputStream(), "UTF8"));

      HTMLUtil.copyTemplate("/fendato/sree/web/blank2.html", writer, fields,
                            req.getPrincipal());
      writer.flush();
      writer.close();

      return 3;
   }

   /**
    * Generate document for the composed report.
    */
   protected Hashtable generateComposedReplet(final Object id, ServiceRequest req,
      ServiceResponse res, String top, final String reportID) throws RemoteException
   {
      // Starts generation of a pending composed replet, waits briefly, then builds the composer's
      // navigation fields. On success the table holds the iframe URL, the page list and the
      // element lists. On any failure it holds only sree.header, sree.onload and an error
      // sree.body.
      Hashtable fields = new Hashtable();
      StringBuffer header = new StringBuffer();
      StringBuffer onLoad = new StringBuffer();
      StringBuffer body = new StringBuffer();
      DHTMLService dhtml = DHTMLService.getDHTMLService();

      try {
         // A one-element array lets the anonymous thread report a failure back to this method,
         // since a captured local must be final.
         final boolean fail[] = { false };
         final RepletRequest request = null;

         // If the replet is no longer pending, no thread is started and the fields are built from
         // whatever state the engine already holds.
         if(dhtml.isPending(id)) {
            Thread thread = new GroupedThread() {
               public void run() {
                  // generate the report
                  try {
                     // The call runs in a GroupedThread so the HTTP request does not block for the
                     // whole generation.
                     engine.generateReplet(id, request);
                  }
                  catch(Throwable exc) {
                     fail[0] = true;
                     SreeLog.print(exc);
                  }

                  // This runs after the catch, so pending is cleared whether generation succeeded
                  // or failed, and showComposedPage stops showing the reload script.
                  dhtml.setPending(id, false);
               }
            };

            // The thread runs independently and keeps going after this method returns.
            thread.start();

            try {
               // wait for an interval, then go on without the full report
               thread.join(1000);
            }
            catch(Throwable ex) {
               // ignore the interruption
            }

            // replet cannot be generated
            if(fail[0]) {
               throw new RepletException(
                  WebService.getErrorMsg(Catalog.getString(
                     "Failed to generate report") + " : " + id));
            }
         }

         // generate document map
         generateComposerRepletMap(fields, req, id, reportID);

         // The replet is registered again with the current time, after the map has been built.
         dhtml.addReplet(id, new Date());
         return fields;
      }
      catch(Throwable exc) {
         SreeLog.print(exc);
         body.append(WebService.getErrorMsg(Catalog.getString(
            "Failed to generate report") + " : " + id));
         fields.put("sree.header", header);
         fields.put("sree.onload", onLoad);
         fields.put("sree.body", body);
         return fields;
      }
   }

   /**
    * Generate document map for the composed report, so it can be viewed in
    * the main.html page.
    */
   private void generateComposerRepletMap(Hashtable fields, ServiceRequest req,
      Object id, String reportID) throws RemoteException
   {
      // Fills the fields that main.html needs to show a composed report: the iframe source, the
      // page list and one element list per section.
      String url = req.getLinkURI();
      int pn = 0;
      String page = req.getParameter("pn");

      // Same fallback as elsewhere: a missing or bad "pn" gives page 0.
      try {
         pn = Integer.parseInt(page);
      }
      catch(Exception ex) {
         pn = 0;
      }

      StringBuffer ref = new StringBuffer();

      // The iframe URL comes back through processRequest as op=edit with isRepletBody=true and the
      // existing id, so processEditReplet renders that page without creating a new replet.
      ref.append(url + SUtil.getConcat(url) + "op=edit&id=" +
         Tool.byteEncode(id.toString()) + "&type=replet&isRepletBody=true" +
         "&reportID=" + Tool.byteEncode(reportID) + "&pn=" + pn);
      fields.put("iframe.replet.src", ref);

      fields.put("composer.pages", generateComposerPages(pn, id, reportID, url));
      // Each call passes a numeric type code straight to engine.getElementList and stores the HTML
      // list under the matching key. A key is left out of the table when its list is empty or the
      // lookup fails.
      putElements(fields, "composer.defaultheaders", 256,
         reportID, id, true, url);
      putElements(fields, "composer.firstheaders",
         257, reportID, id, true, url);
      putElements(fields, "composer.oddheaders", 259,
         reportID, id, true, url);
      putElements(fields, "composer.evendefheaders", 258,
         reportID, id, true, url);
      putElements(fields, "composer.defaultfooters", 512,
         reportID, id, true, url);
      putElements(fields, "composer.firstfooters", 513,
         reportID, id, true, url);
      putElements(fields, "composer.oddfooters", 515,
         reportID, id, true, url);
      putElements(fields, "composer.evenfooters", 514,
         reportID, id, true, url);
      // The invisible and visible body lists share type 0 and differ only in the visible flag.
      putElements(fields, "composer.invisibles", 0, reportID, id, false, url);
      putElements(fields, "composer.visibles", 0, reportID, id, true, url);
   }

   /**
    * Get page list of the composed report.
    */
   private String generateComposerPages(int pn, Object id, String reportID, String url)
      throws RemoteException
   {
      // Builds one table row with a link per page. Each link reloads the iframe named replet_frame
      // for that page through processEditReplet.
      String tabRow1 = "<table border=\"0\" width=\"100%\">";
      String tabEnd1 = "</table>";
      StringBuffer buffer = new StringBuffer();

      int count = engine.getPageCount(id);
      // max guarantees at least one link, so a count of 0 still shows "Page 1" for pn 0. With a
      // count of 3, the links are Page 1 to Page 3 with pn 0 to 2.
      int max = Math.max(count, 1);

      buffer.append(tabRow1);

      if(count >= 0) {
         for(int i = 1; i <= max; i++) {
            buffer.append("<tr><td width=\"100%\">");
            // The link for the current page is drawn blue (0000ff) and the others black. The
            // client script changePageLinkColor is called on click to move the highlight.
            buffer.append("<a id=\"pageRef" + i + "\" " +
               "href=\"" + url + SUtil.getConcat(url) + "op=edit" +
               "&id=" + Tool.byteEncode(id.toString()) + "&reportID=" +
               Tool.byteEncode(reportID) + "&pn=" + (i - 1) + "&isRepletBody=true\" " +
               "target=\"replet_frame\" " +
               "onClick=\"changePageLinkColor(\'pageRef" + i + "\');\" " +
               "style=\"color:#" + ((pn == i - 1) ? "0000ff" : "000000") + "\">");
            buffer.append("<font size=\"2\">" + Catalog.getString("Page") +
               " " +  i);
            buffer.append("</a></td></tr>");
         }
      }
      else {
         // number of pages remains on loading, click the following
         // link to see all pages
         buffer.append("<tr><td width=\"100%\">");
         buffer.append("<a href=\"" + url + SUtil.getConcat(url) + "op=edit" +
            "&id=" + Tool.byteEncode(id.toString()) + "&reportID=" +
            Tool.byteEncode(reportID) + "&pn=" + pn + "&isRepletBody=false" +
            "&recountPages=1\" " + "style=\"color:#000000\">");
         buffer.append("<font size=\"2\">" +
            Catalog.getString("Pages on loading, click to see all pages") +
            "...");
         buffer.append("</a></td></tr>");
      }

      buffer.append(tabEnd1);

      return buffer.toString();
   }

   /**
    * Get element list of the composed report, for example, header list and
    * data list.
    */
   private void putElements(Hashtable fields, String key, int type,
      String reportID, Object id, boolean visible, String url)
   {
      // Turns the engine's element list into HTML links. Row i holds the element id at [i][0] and
      // its type name at [i][1].
      String tabRow1 = "<table border=\"0\" width=\"100%\">";
      String tabEnd1 = "</table>";
      String[][] list;

      try {
         list = engine.getElementList(reportID, type, visible);
         StringBuffer buffer = new StringBuffer();

         // An empty list leaves the key unset instead of storing an empty table.
         if(list.length > 0) {
            buffer.append(tabRow1);

            for(int i = 0; i < list.length; i++) {
               String elementType = list[i][1];
               String op = null;

               // The op chosen here must have a prefix registered in handlerMap. "table", "chart"
               // and "section" open the format action, "text" and "textbox" open the data action,
               // and any other type uses ElementHandler through "element_format".
               if(elementType.equalsIgnoreCase("table")) {
                  op = "table_format";
               }
               else if(elementType.equalsIgnoreCase("chart")) {
                  op = "chart_format";
               }
               else if(elementType.equalsIgnoreCase("section")) {
                  op = "section_format";
               }
               else if(elementType.equalsIgnoreCase("text")) {
                  op = "text_data";
               }
               else if(elementType.equalsIgnoreCase("textbox")) {
                  op = "textbox_data";
               }
               else {
                  op = "element_format";
               }

               buffer.append("<tr><td width=\"100%\">");
               // Every link asks the handler to load the element with action=get, passing the
               // replet id, the reportID and the element id, each byte-encoded.
               buffer.append("<a href=\"" + url + SUtil.getConcat(url) +
                  "op=" + op + "&id=" +
                  Tool.byteEncode(id.toString()) + "&reportID=" +
                  Tool.byteEncode(reportID) + "&elementID=" +
                  Tool.byteEncode(list[i][0]) + "&action=get" + "\" class=bb>");
               buffer.append("<font class=item2 size=\"2\">" + list[i][0]);
               buffer.append("</font></a></td></tr>");
            }

            buffer.append(tabEnd1);
            // put the element html string to the fields
            fields.put(key, buffer.toString());
         }
      }
      catch(Exception exc) {
         SreeLog.print(exc);
      }
   }

   /**
    * show page content for the composed report.
    */
   public Hashtable showComposedPage(Object id, ServiceRequest req, String top,
      Principal usr, String reportID, int pn)
   {
      // Returns fields for one page of replet id: either a script that reloads later while
      // generation is pending, or the header, styles, script and body from the page generator.
      Hashtable fields = new Hashtable();
      StringBuffer header = new StringBuffer();
      StringBuffer onLoad = new StringBuffer();
      StringBuffer body = new StringBuffer();
      DHTMLService dhtml = DHTMLService.getDHTMLService();
      String url = req.getLinkURI();
      // The retry interval comes from html.retry.interval (default 2000 ms) and is raised to at
      // least 500. For example, "100" becomes 500. A non-numeric value throws
      // NumberFormatException, which is not caught here.
      int pause = Integer.parseInt(SreeEnv.getProperty("html.retry.interval", "2000"));

      pause = Math.max(pause, 500);

      // pending, wait to show the page
      if(dhtml.isPending(id)) {
         // body
         body.append("<script for=\"window\" event=\"onload\" " +
            "language=\"JavaScript\">\n");
         // The reload goes to op=Page with pn=0 and mode 1, whatever page was asked for.
         body.append("window.setTimeout(\"window.location = '" + url +
            SUtil.getConcat(url) + "op=Page" + top + "&ID=" +
            Tool.encodeURL(id.toString()) + "&pn=0" +
            "&mode=" + 1 + "';\", " + pause +
            ");\n");
         body.append("</script>\n");
         body.append("<I>" + Catalog.getString("Loading report") +
            "...");
         body.append("</I>");
      }
      // generate the page content, replace the above content
      else {
         try {
            int type = 1;
            // The page generator gets type 1, the page number, request-derived properties, the top
            // fragment, the user and the forceTable flag from the request.
            PageGenerator generator =
               dhtml.getPageGenerator(id, pn,
               WebService.createProperties(req), top, type, usr, url, req.isForceTable());

            if(generator == null) {
               body.append(WebService.getErrorMsg("Error generating page: " + pn));
            }
            else {
               // The generator is told which composed report it belongs to before it generates.
               generator.setReportID(reportID);

               DHTMLPage dpage = new DHTMLPage(url);
               generator.generate(dpage);

               header.append(dpage.getHeader());
               // The page's styles are wrapped in a style element in the header, and its script is
               // put ahead of the body markup.
               header.append("<style type=\"text/css\">");
               header.append(dpage.getStyles());
               header.append("</style>");
               body.append("<script language=\"JavaScript\">");
               body.append(dpage.getScript());
               body.append("</script>");
               body.append(dpage.getBody());
            }
         }
         catch(Throwable exc) {
            SreeLog.print(exc);
            exc.printStackTrace();
            body.append(WebService.getErrorMsg("Failed to generate page: " + pn));
         }
      }

      fields.put("sree.header", header);
      // onLoad is always empty here; the fields only keep the keys the template expects.
      fields.put("sree.onload", onLoad);
      fields.put("sree.body", body);

      return fields;
   }

   /**
    * Regenerate the composed report and show the composer main page with
    * the recounted pages.
    */
   private int processRecountPage(RepletRequest request, ServiceRequest req,
      ServiceResponse res, String top) throws IOException, RepletException
   {
      // Rebuilds main.html for a composed report after the page list asked for a recount. It
      // reuses the "id" parameter when given and creates a new pending replet otherwise.
      Hashtable fields = new Hashtable();
      StringBuffer header = new StringBuffer();
      StringBuffer onLoad = new StringBuffer();
      StringWriter body = new StringWriter();
      DHTMLService dhtml = DHTMLService.getDHTMLService();
      String name = Tool.byteDecode(getRepletName(req, request));
      String reportID = dhtml.getRepletID(req, "reportID");

      if(reportID != null && !reportID.equals("")) {
         try {
            Object id =  Tool.byteDecode(req.getParameter("id"));

            if(id == null) {
               id = engine.createReplet(reportID, req.getPrincipal(), 2003);
               res.setRepletId(id);
               dhtml.addReplet(id, new Date());
               dhtml.setPending(id, true);
            }

            // generate the pages of the report
            fields = generateComposedReplet(id, req, res, top, reportID);
            // prepare page for the composer main parts
            prepareComposerMainPage(fields, req, reportID);
         }
         catch(Throwable exc) {
            SreeLog.print(exc);
            String msg = exc.getMessage();

            // case of reaching the maximum number of sessions
            if(msg != null && msg.equals(
               Catalog.getString("Concurrent sessions exceeded license limit")))
            {
               PrintWriter pw = new PrintWriter(body);

               WebService.handleExceedSessions(pw, exc);
            }
            else
            {
               body.write(WebService.getErrorMsg(
                  Catalog.getString("Failed to create report") + " : " +
                  " <p>" + exc));
            }
         }
      }
      else {
         body.write(WebService.getErrorMsg("Report ID missing from request"));
      }

      String url = req.getLinkURI();
      // SERVLET_PREF is the link URI plus its separator, so the template can append "op=..."
      // directly.
      fields.put("SERVLET_PREF", url + SUtil.getConcat(url));
      fields.put("sree.header", header);
      fields.put("sree.onload", onLoad);
      fields.put("sree.body", body.toString());
      fields.put("html.character.encode",
         SreeEnv.getProperty("html.character.encode", "UTF-8"));

      res.setContentType("text/html");

      PrintWriter writer =
         new PrintWriter(new OutputStreamWriter(res.getOutputStream(), "UTF8"));

      HTMLUtil.copyTemplate("/fendato/sree/composer/markup/main.html",
         writer, fields, req.getPrincipal());
      writer.flush();
      writer.close();

      return 3;
   }

   /**
    * Fill the fields of the composer main page.
    */
   private void prepareComposerMainPage(Hashtable fields, ServiceRequest req,
      String reportID) throws IOException, RepletException
   {
      // Adds the localized labels, element type codes, Save button and title that main.html
      // expects to the given fields.
      fields.put("composer.reportid", Tool.byteEncode(reportID));
      fields.put("confirm.close",
         Catalog.getString("Do you want to close the composer window") + "?");
      fields.put("composer.main.pages", Catalog.getString("Pages"));
      fields.put("composer.main.header", Catalog.getString("Header"));
      fields.put("composer.main.defheader", Catalog.getString("Default Page"));
      fields.put("composer.main.firstheader",
         Catalog.getString("First Page"));
      fields.put("composer.main.oddheader", Catalog.getString("Odd Page"));
      fields.put("composer.main.evenheader", Catalog.getString("Even Page"));
      fields.put("composer.main.footer", Catalog.getString("Footer"));
      fields.put("composer.main.deffooter", Catalog.getString("Default Page"));
      fields.put("composer.main.firstfooter",
         Catalog.getString("First Page"));
      fields.put("composer.main.oddfooter", Catalog.getString("Odd Page"));
      fields.put("composer.main.evenfooter", Catalog.getString("Even Page"));
      fields.put("composer.main.body", Catalog.getString("Body"));
      fields.put("composer.main.invisibles",
         Catalog.getString("Invisible Elements"));
      fields.put("composer.main.visibles",
         Catalog.getString("Visible Elements"));
      // These fixed codes are handed to the template as strings. Nothing in this class reads them
      // back.
      fields.put("text.element", "1");
      fields.put("table.element", "3");
      fields.put("chart.element", "4");
      fields.put("section.element", "5");

      RepletContext context =
         engine.getRepletContext((String) reportID);
      String button = "";
      // reportID must contain a '.'. namePath is everything before the last one, so "Sales/Q1.7"
      // gives "Sales/Q1". With no '.', substring(0, -1) throws, and each caller's catch turns that
      // into the "Failed to create report" body.
      int index = reportID.lastIndexOf('.');
      String namePath = reportID.substring(0, index);
      boolean isPrototype = false;
      // get all the prototypes from prototype repository
      RepositoryEntry[] repositories = engine.getPrototypes();

      // The report counts as a prototype when namePath equals the name of any entry in the
      // prototype repository.
      for(int i=0; i<repositories.length; i++) {
         if(namePath.equals(repositories[i].getName())) {
            isPrototype = true;
         }
      }

      // operate some other reports, not prototype reports
      if(!isPrototype && index>0 &&
         engine.checkPermission(req.getPrincipal(), namePath, 'w'))
      {
         button =
            "<td class=menubar onclick ='save();' > " + Catalog.getString("Save") + " |</td>";
         fields.put("replet.overwritable", "true");
      }

      fields.put("composer.save.button", button);

      // set the composer title.
      StringBuffer composerTitle =
         getComposerTitle(req.getLinkURI());

      fields.put("composer.title.string", composerTitle);
   }

   /**
    * Builds the title bar row from ComposerConfigManager's title settings: icon, text, font and
    * colors.
    */
   private StringBuffer getComposerTitle(String url) {
      StringBuffer title = new StringBuffer(256);
      ComposerConfigManager configManager =
         ComposerConfigManager.getComposerConfigManager();
      ComposerTitle composerTitle = configManager.getComposerTitle();

      // The default icon is the logo.gif resource served through op=Resource, with its path
      // already percent-encoded.
      String iurl = url +
         SUtil.getConcat(url) +
         "op=Resource&name=%2finetsoft%2fsree%2fweb%2flogo%2egif";

      // The configured icon is looked up relative to the sree.home property. If that file exists,
      // its path replaces the default resource URL.
      File img = new File(SreeEnv.getProperty("sree.home") + "/" +
         composerTitle.getIcon());

      if(img != null && img.exists()) {
         iurl = url +
            SUtil.getConcat(url) +
            "op=Resource&name=" + img;
      }

      Font font = composerTitle.getFont();
      String text = composerTitle.getText();

      // Styles are nested bold first, then italic. For example, "Report Composer" in bold italic
      // becomes "<i><b>Report Composer</b></i>", and the replaceAll below gives
      // "<i><b>Report&nbsp;Composer</b></i>". The tags have no spaces, so they survive that
      // replacement.
      if(font.isBold()) {
         text = "<b>" + text + "</b>";
      }

      if(font.isItalic()) {
         text = "<i>" + text + "</i>";
      }

      // Colors become "#"-prefixed HTML strings through Tool.colorToHTMLString. The font size is
      // written into the inline style as a bare number.
      title.append(
         "<tr bgcolor=\"#" +
         Tool.colorToHTMLString(composerTitle.getBackground()) +
         "\">" +

         "<td colspan=\"3\" nowrap>" +

         "<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">" +
         "<tr><td width=\"2%\">" +

         "<img src=\"" + iurl + "\">" +

         "</td><td width=\"98%\">" +

         "<font face=\"" + font.getFontName() + "\" color=\"#" +
         Tool.colorToHTMLString(composerTitle.getForeground()) +
         "\">" +
         "<div style=\"font-size:" + font.getSize() + "\">" +
         Tool.replaceAll(text, " ", "&nbsp;") +
         "</div>" +

         "</font></td></tr>" +

         "</table></td></tr>"
         );

      return title;
   }

   /**
    * Open the main.html, the related method is processSave
    * function.
    */
   private int processEdit(RepletRequest request, ServiceRequest req,
      ServiceResponse res, String top) throws IOException, RepletException
   {
      // Opens the composer in two steps. A request with a report name and no reportID checks
      // permission, creates a replet and returns a page whose script reloads with reportID set to
      // the new id. That second request then creates the composed replet and fills main.html.
      int retCode = 3;
      Hashtable fields = new Hashtable();
      StringBuffer header = new StringBuffer();
      StringBuffer onLoad = new StringBuffer();
      StringWriter body = new StringWriter();
      DHTMLService dhtml = DHTMLService.getDHTMLService();
      String name = null;
      // load main.html
      String htmlPage = "/fendato/sree/composer/markup/main.html";

      // open the report after double click the element
      String editElementOp = (String)request.getParameter("editElementOp");

      // When an element is opened by double click, the "id" parameter holds the element id, and
      // the report name is everything before its last '.', rendered into blank1.html. With no '.',
      // or with a leading one, name stays null and main.html is kept.
      if(editElementOp != null && editElementOp.length() > 0) {
         String elementID = (String)request.getParameter("id");
         int index = elementID.lastIndexOf(".");

         if(index > 0) {
            name = elementID.substring(0, index);
            // load blank1.html
            htmlPage = "/fendato/sree/web/blank1.html";
         }
      }
      // open the report, get the name from param "name"
      else {
         name = Tool.byteDecode(getRepletName(req, request));
      }

      String reportID = dhtml.getRepletID(req, "reportID");
      String url = req.getLinkURI();
      // Same retry interval rule as showComposedPage: default 2000 ms, at least 500.
      int pause = Integer.parseInt(SreeEnv.getProperty("html.retry.interval", "2000"));

      pause = Math.max(pause, 500);

      // navigation to the composer won't record reportID
      if(name != null && (reportID == null || reportID.equals(""))) {
         try {
            // Access is granted by the first check that passes, in this order: 'w' on the report,
            // 'p' on the report, 'w' on its folder, 'p' on its folder.
            boolean permissionDone = engine.checkPermission(req.getPrincipal(), name, 'w');

            if(!permissionDone) {
               permissionDone = engine.checkPermission(req.getPrincipal(), name, 'p');
            }

            if(!permissionDone) {
               // folder permission check
               permissionDone =
                  engine.checkPermission(req.getPrincipal(),
                  SUtil.getFolder(name), 'w');

               if(!permissionDone) {
                  permissionDone =
                     engine.checkPermission(req.getPrincipal(),
                     SUtil.getFolder(name), 'p');
               }
            }

            if(!permissionDone) {
               String usr = "User does not have permission, contact administrator.";
               DHTMLPage page = new DHTMLPage(url);
               page.writeBody(
                  WebService.getErrorMsg(usr));
               res.setDHTMLPage(page);

               return 1;
            }
         }
         catch(Exception ex) {
            SreeLog.print(ex);
         }

         String id = null;
         try {
            // Type 2001 is used for this first-step replet. Its id becomes the reportID of the
            // follow-up request.
            id = (String)engine.createReplet(name, req.getPrincipal(), 2001);
            // record the report id
            res.setRepletId(id);
         }
         catch(SRSecurityException exc) {
            DHTMLPage page = new DHTMLPage(url);
            page.writeBody(WebService.getErrorMsg(exc.getMessage()));
            res.setDHTMLPage(page);

            return 1;
         }

         // A null id from the engine aborts the request instead of producing a reload with no
         // report.
         if(id == null) {
            throw new RepletException("Failed to create report:" + name);
         }

         // to force a reload
         String retryURI = "";

         // From an element double click, the reload goes straight to that element's op with
         // action=get and isRepletDataBinding=true. Otherwise it returns to op=edit. In both cases
         // the new id travels as reportID, so the next request takes the second branch below.
         // String.valueOf turns a missing elementID into the text "null" before encoding.
         if(editElementOp != null && editElementOp.length() > 0) {
            retryURI = url + SUtil.getConcat(url) +
               "op=" + encodeParameter(editElementOp) +
               "&reportID=" + Tool.byteEncode(id.toString()) +
               "&elementID=" +
               encodeParameter(String.valueOf(request.getParameter("elementID"))) +
               "&action=get&isRepletDataBinding=true";
         }
         else {
            retryURI = url + SUtil.getConcat(url) +
               "op=edit" +
               "&reportID=" + Tool.byteEncode(id.toString());
         }

         header.append("<meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>");

         header.append("<script>\n");
         header.append("function retry() {\n");
         // The script enlarges the window to the screen size, then reloads after pause
         // milliseconds while the body shows "Loading Composer...".
         header.append("window.resizeTo(screen.Width, screen.Height);");
         // reload as composer.
         header.append("window.location = '" + retryURI + "';\n");
         header.append("}\n");
         header.append("window.setTimeout('retry()', " + pause + ");\n");
         header.append("</script>\n");

         body.write("<I>" + Catalog.getString("Loading Composer") + "...");
         body.write("</I>");
      }
      // open a composed report from the prototype or assembly repository
      else if(reportID != null && !reportID.equals("")) {
         try {
            // report name for the composer title bar
            String head = "Report";
            // maintain the report id in the session
            Object id =
               engine.createReplet(reportID, req.getPrincipal(), 2003);

            // record the replet id
            res.setRepletId(id);
            // add the report to the session
            dhtml.addReplet(id, new Date());
            // set the status
            dhtml.setPending(id, true);

            // generateComposedReplet waits at most one second, so main.html may first show the
            // recount link instead of a full page list.
            fields = generateComposedReplet(id, req, res, top, reportID);
            prepareComposerMainPage(fields, req, reportID);
         }
         catch(Throwable exc) {
            SreeLog.print(exc);
            String msg = exc.getMessage();

            // case of reaching the maximum number of sessions
            if(msg != null && msg.equals(
               Catalog.getString("Concurrent sessions exceeded license limit")))
            {
               PrintWriter pw = new PrintWriter(body);

               WebService.handleExceedSessions(pw, exc);
            }
            else {
               body.write(WebService.getErrorMsg(
                  Catalog.getString("Failed to create report") + " : " +
                  " <p>" + exc));
            }
         }
      }
      else {
         body.write(WebService.getErrorMsg("Report ID missing from request"));
      }

      // In the first step, fields is still the empty table, so the template gets only these
      // entries and the reload script.
      fields.put("SERVLET_PREF", url + SUtil.getConcat(url));
      fields.put("sree.header", header);
      fields.put("sree.onload", onLoad);
      fields.put("sree.body", body);
      fields.put("html.character.encode", SreeEnv.getProperty("html.character.encode", "UTF-8"));

      res.setContentType("text/html");

      PrintWriter writer =
         new PrintWriter(new OutputStreamWriter(res.getOutputStream(), "UTF8"));

      HTMLUtil.copyTemplate(htmlPage, writer, fields, req.getPrincipal());
      writer.flush();
      writer.close();

      return retCode;
   }

   /**
    * This method is used to list all prototypes.
    */
   private int processPrototypeList(RepletRequest request, ServiceRequest req,
      ServiceResponse res, String parameters) throws IOException, RepletException
   {
      // Lists every prototype as a link that opens it in the composer by name, which starts the
      // first step of processEdit.
      RepositoryEntry[] ventries = engine.getPrototypes();
      String labels[] = new String[ventries.length];
      String links[] = new String[ventries.length];

      // Any value of repository.tree.sort other than "ascending", in any case, sorts descending.
      boolean ascending =
         SreeEnv.getProperty("repository.tree.sort", "ascending").
         equalsIgnoreCase("Ascending");

      DHTMLService dhtml = DHTMLService.getDHTMLService();

      SUtil.sortReplets(ventries, ascending);

      for(int i = 0; i < ventries.length; i++) {
         String path = ventries[i].getPath();

         // A leading slash is dropped, so the path "/Proto/A" is shown and linked as "Proto/A".
         if(path.startsWith("/")) {
            path = path.substring(1);
         }

         links[i] = "op=edit&name=" + Tool.byteEncode(path);
         labels[i] = path;
      }

      // showTree renders the tree and gives back the status code. Its links target the window
      // named "ComposerWindow" and carry the top fragment.
      return dhtml.showTree(labels, Catalog.getString("Prototype Repository"),
         Catalog.getString("Select a prototype") + ": ", links,
         "ComposerWindow", parameters, false, req.getLinkURI(), res);
   }

   /**
    * Preview the composed report, showing the request dialog first when
    * the report needs parameters.
    */
   private int processPreview(RepletRequest request, ServiceRequest req,
      ServiceResponse res, String top) throws IOException, RepletException
   {
      // Previews a composed report. It creates a replet of type 2002 and either generates it right
      // away or redirects to the parameter request dialog.
      Hashtable fields = new Hashtable();
      StringBuffer header = new StringBuffer();
      StringBuffer onLoad = new StringBuffer();
      StringWriter body = new StringWriter();
      DHTMLService dhtml = DHTMLService.getDHTMLService();
      // get reportID which is used for replet management
      String reportID = dhtml.getRepletID(req, "reportID");

      String url = req.getLinkURI();

      // Only a null reportID is rejected here; an empty one goes on to createReplet.
      if(reportID == null) {
         body.write(WebService.getErrorMsg("Report ID missing from request"));
      }
      else {
         try {
            String outtype = "Report";
            Object id = engine.createReplet(reportID, req.getPrincipal(), 2002);
            // record the replet id
            res.setRepletId(id);
            // get report parameter definition
            RepletParameters params = WebService.checkParameters(
               engine.getRepletParameters(id, "create"), req);
            // set the status
            dhtml.setPending(id, true);
            // check if need request dialog
            boolean needReq = params != null &&
               (params.getVisibleParameterCount() > 0 ||
               params.getRequestDialogHTML() != null);

            if(request.getString("req") != "" ||
               params == null || !needReq)
            {
               // dhtml.generate is called with mode 2. Any status other than 3 makes this method
               // return 1.
               if(dhtml.generate(id, request, req, res, outtype, top, 2) != 3)
               {
                  return 1;
               }

               return 3;
            }
            // show request dialog
            else {
               Dimension size = params.getRequestDialogHTMLSize();

               if(size == null) {
                  size = new Dimension(550, 400);
               }

               // load the request dialog page
               header.append("<script>\n");
               header.append("function init() {\n");
               header.append("window.location='" + url +
                  SUtil.getConcat(url) + "op=Request"
                  + top + "&outtype=" + outtype + "&ID=" +
                  Tool.byteEncode(id.toString()) +
                  "&req=create&mode=" + 2 +
                  "&target=" +
                  encodeParameter(String.valueOf(req.getParameter("target"))) +
                  "';\n");
               header.append("};</script>\n");

               onLoad.append("init();");
               body.write("");  // to force an HTML output
            }
         }
         catch(Throwable exc) {
            SreeLog.print(exc);
            String msg = exc.getMessage();

            // case of reaching the maximum number of sessions
            if(msg != null && msg.equals(
               Catalog.getString("Concurrent sessions exceeded license limit")))
            {
               PrintWriter pw = new PrintWriter(body);

               WebService.handleExceedSessions(pw, exc);
            }
            else {
               body.write(WebService.getErrorMsg("Failed to create report:  <p>" + exc));
            }
         }
      }

      fields.put("sree.header", header);
      fields.put("sree.onload", onLoad);
      fields.put("sree.body", body);

      res.setContentType("text/html");

      PrintWriter writer =
         new PrintWriter(new OutputStreamWriter(res.getOutputStream(), "UTF8"));

      HTMLUtil.copyTemplate("/fendato/sree/web/blank2.html", writer, fields,
                            req.getPrincipal());
      writer.flush();
      writer.close();

      return 3;
   }

   /**
    * Save and reload the replet report.
    */
   private int processSave(ServiceRequest req, ServiceResponse res)
        throws IOException, RepletException {
      // Saves the report under its current reportID, then returns a page that alerts the result
      // and reloads after the retry interval.
      DHTMLService dhtml = DHTMLService.getDHTMLService();
      String url = req.getLinkURI();
      String reportID = dhtml.getRepletID(req, "reportID");
      int pause = Integer.parseInt(SreeEnv.getProperty("html.retry.interval", "2000"));

      pause = Math.max(pause, 500);
      RepletContext context = engine.getRepletContext((String)reportID);

      res.setContentType("text/html");

      PrintWriter writer =
         new PrintWriter(new OutputStreamWriter(res.getOutputStream(), "UTF8"));
      writer.println("<html><head><title>" + Catalog.getString("Save Report") + "</title>");
      String trigScript =
         "alert(\"" + Catalog.getString("Report saved successfully") + ".\");";

      // Passing null name, alias, description and layout with true for overwrite saves in place.
      // The result only changes the alert text; the reload happens either way.
      boolean done = engine.save(req.getPrincipal(), reportID, null, null, null, null, true, false);

      if(!done) {
         trigScript = "alert(\"" + Catalog.getString("Save report failed") + ".\");";
      }

      String isRepletDataBinding = req.getParameter("isRepletDataBinding");

      // A data-binding caller is sent to op=Refresh for page 0 and the composer window closes.
      // Otherwise the composer reloads with op=edit.
      if(isRepletDataBinding != null) {
         writer.println("<meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>");
         writer.println("<script>\n");
         writer.println("function retry() {");
         writer.println("window.location = '" + url + SUtil.getConcat(url)
            + "op=Refresh&pn=0" + "&reportID=" +
            Tool.byteEncode(reportID) + "';\n");
         // close the composer
         writer.println("window.close();\n");
         writer.println("}\n");
         // The timer is scheduled before the alert runs. The alert blocks the page's script
         // thread, so the reload cannot happen until it is dismissed.
         writer.println("window.setTimeout('retry()', " + pause
                        + ");\n");
         writer.println(trigScript);
         writer.println("</script>\n");
         writer.println("</head><body>");
         writer.println("<I>" + Catalog.getString("Reloading Composer") + "...");
         writer.println("</I>");
         writer.println("</body></html>");
      }
      else {
         writer.println("<meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>");
         writer.println("<script>\n");
         writer.println("function retry() {\n");
         writer.println("window.location = '" + url + SUtil.getConcat(url)
                        + "op=edit&reportID=" + Tool.byteEncode(reportID) + "';\n");
         writer.println("}\n");
         writer.println("window.setTimeout('retry()', " + pause
                        + ");\n");
         writer.println(trigScript);
         writer.println("</script>\n");
         writer.println("</head><body>");
         writer.println("<I>" + Catalog.getString("Reloading Composer") + "...");
         writer.println("</I>");
         writer.println("</body></html>");
      }

      writer.flush();
      writer.close();

      return 3;
   }

   /**
    * To save a report as..., 1, show the save as dialog; 2, save the
    * report.
    */
   private int processSaveAs(ServiceRequest req, ServiceResponse res)
      throws IOException, RepletException
   {
      // Runs in two modes: action=save stores the report under a new name; any other action
      // renders replet.html, the save-as dialog.
      DHTMLService dhtml = DHTMLService.getDHTMLService();
      // find the action type, save the replet or show the replet dialog
      String action = req.getParameter("action");
      String reportID = dhtml.getRepletID(req, "reportID");
      String url = req.getLinkURI();
      int pause = Integer.parseInt(SreeEnv.getProperty("html.retry.interval", "2000"));

      pause = Math.max(pause, 500);
      // the replet which will be saved
      RepletContext context = engine.getRepletContext((String)reportID);
      Hashtable fields = new Hashtable();

      // These fields serve only the dialog template in the non-save branch; the save branch writes
      // its page directly.
      fields.put("SERVLET", url);
      fields.put("SERVLET_PREF", url + SUtil.getConcat(url));
      fields.put("composer.reportid", Tool.byteEncode(reportID));

      res.setContentType("text/html");

      PrintWriter writer =
         new PrintWriter(new OutputStreamWriter(res.getOutputStream(), "UTF8"));
      writer.println("<html><head><title>" + Catalog.getString("Save Report") + "</title>");

      // save replet
      if(action != null && action.equals("save")) {
         String layout = req.getParameter("layout");
         String alias = Tool.byteDecode(req.getParameter("replet_alias"));
         String description = Tool.byteDecode(req.getParameter("replet_description"));
         String repletname = Tool.byteDecode(req.getParameter("replet_name"));
         String foldername = Tool.byteDecode(req.getParameter("nrepletfoldername"));

         String overwrite = req.getParameter("overwrite");
         String trigScript = "alert(\"" + Catalog.getString("Report saved successfully") + ".\");";
         String permission = req.getParameter("permission");

         // the page to reload after saving
         String nextPage = "op=edit&reportID=" + Tool.byteEncode(reportID);

         boolean overwriteTemp = overwrite.equals("true");
         // The owner-permission flag is set only when the form sends permission=ownPermission.
         boolean isPermissionOwner = permission != null &&
            permission.equals("ownPermission");

         // A folder other than empty or "/" is prepended to the name. For example, folder "Sales"
         // and name "Q1" give "Sales/Q1".
         if(foldername != null && foldername.length() > 0 &&
            !foldername.equals("/"))
         {
            repletname = foldername + "/" + repletname;
         }

         // to save this report with a new name
         boolean done = engine.save(req.getPrincipal(), reportID, repletname,
            alias, description, layout, overwriteTemp, isPermissionOwner);

         // reload the report
         writer.println("<meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>");

         String isRepletDataBinding = req.getParameter("isRepletDataBinding");

         // trigger from the replet
         if(isRepletDataBinding != null && isRepletDataBinding.equals("true")) {
            // not saved
            if(!done) {
               String trigScript1 =
                  "alert(\"" + Catalog.getString("Save report failed") + ".\");";

               writer.println("<script>" + trigScript1 + "window.close();</script>");
            }
            else {
               writer.println("<script>");
               writer.println("function retry() {");
               writer.println("var tmpW = window; while(true) { ");
               writer.println("if(tmpW.opener == null) {");
               writer.println(
                  "tmpW.location.href=\"" + url + "?op=Replet&outtype=REPORT" +
                  "&name=" + Tool.byteEncode(repletname) + "\"; break;");
               writer.println("} tmpW = tmpW.opener; }\n");
               // close the composer
               writer.println("window.close();\n");
               writer.println("}\n");
               writer.println("window.setTimeout('retry()', " + pause
                              + ");\n");
               writer.println(trigScript);
               writer.println("</script>\n");
            }
         }
         // simple saving as
         else {
            // Simple save-as: on success the composer reopens on the saved name through
            // processEdit's first step. On failure, nextPage keeps its relative
            // "op=edit&reportID=..." query.
            String tempString =
               "alert(\"" + Catalog.getString("Report saved successfully") + ".\");";

            if(!done) {
               tempString =
                  "alert(\"" + Catalog.getString("Save report failed") + ".\");";
            }
            else {
               nextPage =
                  url + "?op=edit&name=" + Tool.byteEncode(repletname);
            }

            writer.println("<script>" + tempString + "window.location.href=\"" +
               nextPage + "\";" + "</script>");
         }

         writer.println("</head><body>");
         writer.println("<I>" + Catalog.getString("Reloading Composer") + "...</I>");
      }
      // shows the replet dialog
      else {
         // Exactly one layout flag is set for the template. A null or unknown layout selects the
         // default flag.
         String layout = context.getLayout();

         if(layout == null) {
            layout = "";
         }

         if(layout.equals("auto")) {
            fields.put("replet.layout.auto", new Boolean(true));
         }
         else if(layout.equals("css2")) {
            fields.put("replet.layout.css2", new Boolean(true));
         }
         else if(layout.equals("table")) {
            fields.put("replet.layout.table", new Boolean(true));
         }
         else {
            fields.put("replet.layout.default", new Boolean(true));
         }

         String alias = context.getAlias();

         fields.put("replet.alias", alias == null ? "" : alias);

         String description = context.getDescription();

         fields.put("replet.description", description == null ? "" : description);

         Principal principal = req.getPrincipal();

         // The folder choices are the registry folders where the user has write permission, sorted
         // with Tool.qsort. If this fails, the key is left unset.
         try {
            RepletRegistry registry = RepletRegistry.getRegistry();
            String[] folders = registry.getFolderNames();
            Vector targetFold = new Vector();

            for(int i=0; i<folders.length; i++) {
               String folderName = folders[i];
               boolean done = engine.checkPermission(principal, folderName, 'w');

               if(done) {
                  targetFold.addElement(folderName);
               }
            }

            String[] tempFolders = new String[targetFold.size()];

            targetFold.copyInto(tempFolders);
            Tool.qsort(tempFolders, true);
            fields.put("repletfolder", tempFolders);
         }
         catch(Exception ex) {
            SreeLog.print(ex);
         }

         fields.put("html.character.encode", "UTF-8");
         // Both lists walk the registry names and then the user's My Reports names in the same
         // way. The n-th "y"/"n" in writable_list therefore belongs to the n-th name in
         // replets_list, as long as the registry returns the same order both times.
         fields.put("replets_list", getRepletsList(principal));
         fields.put("writable_list", getRepletsWritableList(principal));

         // The template shows the security fields only when the engine has a non-empty
         // security.provider property; otherwise it gets a localized notice.
         String security = engine.getProperty("security.provider");

         if(security != null && !security.equals("")) {
            fields.put("SECURITY", "true");
         }
         else {
            fields.put("NO_SECURITY", Catalog.getString("No security provider is selected"));
         }

         boolean hasValue = false;
         String isRepletDataBinding = req.getParameter("isRepletDataBinding");

         // From data binding, unless My Reports is disabled, the folder list is replaced by the
         // single entry "My Reports", which overrides the permission-filtered list built above.
         if(isRepletDataBinding != null && isRepletDataBinding.equals("true")) {
            hasValue = true;

            if(!noMyreports) {
               fields.put("repletfolder", new String[] {
                  "My Reports"});
            }
         }

         fields.put("isRepletDataBinding", "" + hasValue);

         HTMLUtil.copyTemplate("/fendato/sree/composer/markup/replet.html",
            writer, fields);
      }

      writer.flush();
      writer.close();

      return 3;
   }

   /**
    * Returns all registry report names followed by the user's My Reports names, separated by
    * commas. The shared counter i keeps out a leading comma, so registry A, B and My Report C give
    * "A,B,C". Any exception, such as a null principal, is logged and gives "".
    */
   private String getRepletsList(Principal principal) {
      try {
         RepletRegistry registry = RepletRegistry.getRegistry();
         Enumeration repletNames = registry.getRepletNames(false);
         StringBuffer repletsList = new StringBuffer();
         int i = 0;

         while(repletNames.hasMoreElements()) {
            repletsList.append((i++ == 0 ? "" : ",") +
               (String)repletNames.nextElement());
         }

         MyReportRegistry myReportRegistry =
            MyReportRegistry.getRegistry(principal.getName());
         String[] documents = myReportRegistry.getAllRepletNames();

         for(int j = 0; j < documents.length; j++) {
            repletsList.append((i++ == 0 ? "" : ",") + documents[j]);
         }

         return repletsList.toString();
      }
      catch(Exception ex) {
         SreeLog.print(ex);
         return "";
      }
   }

   /**
    * Returns, for each name in the same order as getRepletsList, "y" if the user has write
    * permission and "n" otherwise. For example, "y,n,y". Any exception is logged and gives "".
    */
   private String getRepletsWritableList(Principal principal) {
      try {
         RepletRegistry registry = RepletRegistry.getRegistry();
         Enumeration repletNames = registry.getRepletNames(false);
         StringBuffer repletsWritable = new StringBuffer();
         int i = 0;

         while(repletNames.hasMoreElements()) {
            repletsWritable.append((i++ == 0 ? "" : ",") +
               (engine.checkPermission(principal, (String)repletNames.nextElement(), 'w') ?
                "y" : "n"));
         }

         MyReportRegistry myReportRegistry =
            MyReportRegistry.getRegistry(principal.getName());
         String[] documents = myReportRegistry.getAllRepletNames();

         for(int j = 0; j < documents.length; j++) {
            repletsWritable.append((i++ == 0 ? "" : ",") +
               (engine.checkPermission(principal, documents[j], 'w') ? "y" : "n"));
         }

         return repletsWritable.toString();
      }
      catch(Exception ex) {
         SreeLog.print(ex);
         return "";
      }
   }

   /**
    * To show different composer help information: 1, for the main page;
    * 2, tab format; 3, tab text....
    */
   private int processHelp(ServiceRequest req, ServiceResponse res)
      throws IOException, RepletException
   {
      // Serves a help page from the composer help resource folder as a template, with SERVLET and
      // SERVLET_PREF available for links.
      String url = req.getLinkURI();
      String helpHtml = (String)req.getParameter("page");

      Hashtable fields = new Hashtable();

      fields.put("SERVLET", url);
      fields.put("SERVLET_PREF", url + SUtil.getConcat(url));

      // A missing or empty page parameter gives help.html. For example, page=tab.html gives
      // "/fendato/sree/composer/markup/help/tab.html".
      if(helpHtml == null || helpHtml.equals("")) {
         helpHtml = "help.html";
      }

      helpHtml = "/fendato/sree/composer/markup/help/" + helpHtml;

      // stay inside the help folder
      if(helpHtml.indexOf("..") >= 0 || getClass().getResource(helpHtml) == null) {
         helpHtml = "/fendato/sree/composer/markup/help/index.html";
      }

      res.setContentType("text/html");

      PrintWriter writer =
         new PrintWriter(new OutputStreamWriter(res.getOutputStream(), "UTF8"));

      HTMLUtil.copyTemplate(helpHtml, writer, fields);
      writer.flush();
      writer.close();

      return 3;
   }

   /**
    * URL-encodes value as UTF-8. Every Java platform must support UTF-8, so the catch branch does
    * not run in practice. A null value throws, so callers wrap possibly missing parameters in
    * String.valueOf first.
    */
   private static String encodeParameter(String value) {
      try {
         return URLEncoder.encode(value, "UTF-8");
      }
      catch(UnsupportedEncodingException ex) {
         return "";
      }
   }

   /**
    * Accepts an op in any case: either a fixed op or a "prefix_action" form whose prefix has a
    * registered handler. A null op throws NullPointerException.
    */
   public boolean supportsOperation(String op) {
      op = op.toLowerCase();

      // binarySearch is only correct because opCodes is kept in ascending order.
      if(Arrays.binarySearch(opCodes, op) >= 0) {
         return true;
      }

      if(op.indexOf("_") >= 0) {
         return handlerMap.containsKey(op.substring(0, op.indexOf("_")));
      }

      return false;
   }

   /**
    * The engine is shared by all requests and by the generation thread started in
    * generateComposedReplet.
    */
   AnalyticRepository engine;
   /**
    * Must stay sorted ascending for the binarySearch in supportsOperation, and lowercase because
    * the op is lowercased before the search.
    */
   private final static String opCodes[] = new String[] { "edit", "help",
                                               "preview", "prototypelist",
                                               "save", "saveas" };
   private boolean noMyreports;
   /**
    * Keys are lowercase op prefixes, filled only in the constructor. Values are the
    * ComposerHandler that processRequest casts and calls.
    */
   private Hashtable handlerMap = new Hashtable();
}
