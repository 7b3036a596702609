/*
 * Serves the ad hoc report wizard pages: first a list of available wizards and report templates,
 * then a frameset. In the frameset, a title frame shows the wizard's visible steps and a summary,
 * and a component frame hosts one step's component with previous, next and finish controls.
 * processRequest dispatches on the op and action parameters. Every page after the list carries the
 * wizard, report ID and element ID in its URLs, so each later request rebuilds its context from
 * parameters. When an existing element is edited, processFrame saves a clone of its element info
 * in a map stored as a request attribute. processCancel puts that clone back, and processComponent
 * drops it on finish; both then hand off to processReport, which redirects the parent window.
 */
package fendato.analytic.web.adhoc;

import fendato.analytic.AnalyticAssistant;
import fendato.analytic.adhoc.AdhocWizard;
import fendato.analytic.adhoc.AdhocWizardCom;
import fendato.analytic.adhoc.AdhocWizardManager;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.ChartOption;
import fendato.report.internal.binding.CrosstabAttr;
import fendato.report.internal.info.ElementInfo;
import fendato.sree.AnalyticRepository;
import fendato.sree.RepletEntry;
import fendato.sree.RepletException;
import fendato.sree.RepositoryEntry;
import fendato.sree.SreeEnv;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.portal.PortalThemesManager;
import fendato.sree.web.DHTMLPage;
import fendato.sree.web.RepletService;
import fendato.sree.web.ServiceRequest;
import fendato.sree.web.ServiceResponse;
import fendato.sree.web.WebService;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class AdhocWizardService extends WebService {
   /**
    * The wizard manager is taken from its shared accessor, while the assistant is built around the
    * same repository that serves permissions, replets and element info.
    */
   public AdhocWizardService(AnalyticRepository engine) {
      this.engine = engine;
      this.mgr = AdhocWizardManager.getManager();
      this.helper = new AnalyticAssistant(engine);
   }

   @Override
   public int processRequest(ServiceRequest request, ServiceResponse response)
      throws RepletException
   {
      // Both parameters are read before dispatch; action is consulted only when op is adhocwizard,
      // and the op comparison ignores case while the action comparison does not.
      String op = request.getParameter("op");
      String action = request.getParameter("action");

      try {
         if(op.equalsIgnoreCase("prototypelist")) {
            return processPrototypeList(request, response);
         }
         else if(op.equalsIgnoreCase("adhocwizard")) {
            if(action.equals("frame")) {
               return processFrame(request, response);
            }
            else if(action.equals("title")) {
               return processTitle(request, response);
            }
            else if(action.equals("component")) {
               return processComponent(request, response);
            }
            else if(action.equals("cancel")) {
               return processCancel(request, response);
            }
            else {
               throw new RepletException("Unsupported action found: " + action);
            }
         }
         else {
            throw new RepletException(
               "Unsupported operation found: " + op);
         }
      }
      catch(IOException ex) {
         throw new RepletException(ex);
      }
   }

   /**
    * Check if this service supports the specified operation.
    */
   @Override
   public boolean supportsOperation(String op) {
      // Arrays.binarySearch needs opCodes sorted in ascending order, and the op is lowercased
      // first, so a request op of PrototypeList matches prototypelist.
      return Arrays.binarySearch(opCodes, op.toLowerCase()) >= 0;
   }

   private int processPrototypeList(ServiceRequest request,
      ServiceResponse response)
      throws IOException, RepletException
   {
      String linkURI = request.getLinkURI();
      Principal principal = request.getPrincipal();

      try {
         // Without read permission on the composer resource, an error page is written instead of
         // the list; any exception raised by the check is wrapped.
         if(!engine.checkPermission(principal, "__fendato_composer", 'r')) {
            DHTMLPage page = new DHTMLPage(request.getLinkURI());
            page.writeBody(getErrorMsg("User does not have permission, " +
               "please contact administrator."));
            response.setDHTMLPage(page);
            return 1;
         }
      }
      catch(Exception e) {
         throw new RepletException(e);
      }

      RepositoryEntry[] prototypes = engine.getPrototypes();
      // Collects the report paths already offered through a wizard, so the template loop below
      // does not list the same report a second time.
      Set set = new HashSet();

      response.setContentType("text/html");

      PrintWriter writer = getWriter(response);

      writer.println("<html>");
      writer.println("<head>");

      writer.println("<LINK rel=\"stylesheet\" href=\"" + linkURI +
		     "?op=resource&name=theme%2Ecss&type=portal\">");
      writer.println("<LINK rel=\"stylesheet\" href=\"" + linkURI +
		     "?op=resource&name=theme%2Ecss&type=" +
		     "portal&style=true&theme=true\">");

      writer.println("<meta http-equiv=\"Content-Type\"" +
         "content=\"text/html; charset=UTF-8\"/>" +
         "</head>");
      writer.println(
         "<body bgcolor=white><center>");
      writer.println("<p>");

      writer.println(
         "<table width=90% border=0 cellspacing=0 style=\"font-size: 10pt; border: 0\">");

      // The empty-catalog message appears only when there are no wizards and no prototypes at all;
      // with wizards but no prototypes the heading is written with no items under it.
      if(mgr.getAllWizardCount() == 0 && prototypes.length == 0) {
         writer.println(
            "<tr><td align=left style=\"font-size: 10pt;padding-top:10px;\">" +
            Catalog.getCatalog().getString("viewer.wizard.msg1") +
            "</td></tr>");
      }
      else {
         writer.println(
            "<tr><td colspan=2 align=left style=\"font-size: 12pt;color:#F0942E;padding-top:10px;\"><b>" +
            Catalog.getCatalog().getString("Select a report wizard or template") +
            "</b><br><br></td></tr>");

         for(int i = 0; i < mgr.getAllWizardCount(); i++) {
            AdhocWizard wizard = mgr.getWizard(i);
            String title = wizard.getTitle();
            String desc = Catalog.getCatalog().getString(wizard.getDescription());
            String url = linkURI + SUtil.getConcat(linkURI) + "op=adhocwizard&action=frame&" +
               getWizardURL(wizard);
            String img = wizard.getImagePath();
            String rep = wizard.getReport();
            boolean exist = false;

            // A wizard is listed only when its report path equals the path of some prototype; a
            // wizard whose report is not among the prototypes is skipped.
            for(int j = 0; j < prototypes.length; j++) {
               String alias = ((RepletEntry) prototypes[j]).getPath();

               if(alias.equals(rep)) {
                  exist = true;
                  set.add(rep);
                  break;
               }
            }

            if(exist) {
               writeItem(writer, title, desc, img, url, linkURI, true);
            }
         }

         for(int i = 0; i < prototypes.length; i++) {
            RepletEntry prototype = (RepletEntry) prototypes[i];
            String path = prototype.getPath();

            // Hidden prototypes and prototypes already covered by a wizard are skipped; a
            // prototype's alias is passed as the image path for its entry.
            if(!prototype.isVisible() || set.contains(path)) {
               continue;
            }

            String desc = Catalog.getCatalog().getString(prototype.getDescription());
            // A null description from the catalog becomes an empty string before it reaches
            // writeItem.
            desc = (desc == null) ? "" : desc;
            // Templates open through framereplet with create=true, whereas wizard entries go to
            // this service's frame action.
            String url = linkURI + SUtil.getConcat(linkURI) +
               "op=framereplet&name=" + Tool.encodeURL(path) +
               "&outtype=REPORT&create=true";
            writeItem(writer, path, desc, prototype.getAlias(), url, linkURI, false);
         }
      }

      writer.println("</table></p></center></body></html>");
      writer.flush();
      writer.close();

      return 3;
   }

   /**
    * Writes one list entry as two table rows sharing a leading image cell, then a spacer row; the
    * image cell is empty when img is null or empty, and isWizard only picks the type label.
    */
   private void writeItem(PrintWriter writer, String title, String desc,
      String img, String url, String linkURI, boolean isWizard)
   {
      String imgStr = "";

      if(img != null && img.length() > 0) {
         imgStr = "<img src=\"" + linkURI + SUtil.getConcat(linkURI) +
            "op=Resource&name=" + Tool.encodeURL(img) + "\" vspace=0 hspace=0 border=0>";
      }

      String type = isWizard ? Catalog.getCatalog().getString("Report Wizard") :
         Catalog.getCatalog().getString("Report Template");

      writer.println(
         "<tr><td rowspan=2 valign=middle bgcolor=#DFDED4 style=\"border:none;padding:4px;\"><a href=\"" +
         url + "\">" + imgStr + "</a>&nbsp;</td>" +
         "<td valign=bottom bgcolor=#DFDED4 style=\"padding:4px;\"><b>" + type +
         ":</b>&nbsp;&nbsp;<a href=\"" +
         url + "\">" + Catalog.getCatalog().getString(title) + "</a></td></tr>");
      writer.println(
         "<tr><td valign=top bgcolor=#DFDED4 style=\"padding:4px; white-space:normal;\"><b>" +
         Catalog.getCatalog().getString("Description") + ":</b><br>" +
         Catalog.getCatalog().getString(desc) + "</td></tr>");
      writer.println("<tr><td style=\"border:none; font-size:4\">&nbsp;</td></tr>");
   }


   /**
    * Starts a wizard session: it finds the first visible component, makes sure a report instance
    * exists, and writes the frameset whose two frames request the title and component actions.
    */
   private int processFrame(ServiceRequest request, ServiceResponse response)
      throws RepletException, IOException
   {
      AdhocWizard wizard = getWizard(request);

      if(wizard == null) {
         throw new RepletException("Invalid Ad Hoc wizard found: " + wizard);
      }

      // The search starts at component 0 going forward, so the frame opens on the first visible
      // step; if every component is hidden, the request fails.
      AdhocWizardCom com = getVisibleWizardCom(wizard, 0, true);

      if(com == null) {
         throw new RepletException("Invalid Ad Hoc wizard found: " + wizard);
      }

      int index = wizard.indexOfWizardCom(com);
      String linkURI = request.getLinkURI();
      String report = wizard.getReport();
      Object reportID = getReportID(request);
      String status = "edit";

      // No reportID parameter means a new instance is created from the wizard's report and
      // registered with the replet service; status then becomes "new" and no snapshot is taken.
      if(reportID == null) {
         try {
            reportID = engine.createReplet(report, request.getPrincipal(), 2001);
            RepletService.getRepletService().addReplet(reportID, request, new Date());
            status = "new";
         }
         catch(Exception ex) {
            throw new RepletException(ex);
         }
      }

      // An elementID parameter overrides the element named by the wizard.
      String elementID = (getElementID(request) == null) ?
         wizard.getElement() : getElementID(request) ;

      String mode = (request.getParameter("mode") == null) ?
         "1" : request.getParameter("mode");

      // When editing an existing report, the element's current info is cloned under the key
      // reportID^elementID, for example "R1^Chart1", so a later cancel can restore it.
      if(status.equals("edit")) {
         String key = reportID + "^" + elementID;
         ElementInfo info = engine.getElementInfo(elementID, reportID, request.getPrincipal());
         getLastInfos(request).put(key, info.clone());
      }

      // Both frame URLs carry the same index, wizard, report and element; the status travels only
      // to the title frame and the mode only to the component frame.
      String titleURL = linkURI + "?op=adhocwizard&action=title&index=" + index +
         "&" + getWizardURL(wizard) + "&" + getReportIDURL(reportID) + "&status=" + status +
         "&" + getElementIDURL(elementID);
      String compURL = linkURI + "?op=adhocwizard&action=component&index=" + index +
         "&" + getWizardURL(wizard) + "&" + getReportIDURL(reportID) +
         "&" + getElementIDURL(elementID) + "&mode=" + Tool.encodeURL(mode);
      Hashtable props = new Hashtable();
      props.put("html.character.encode", SreeEnv.getProperty("html.character.encode", "UTF-8"));
      props.put("sessionid", HTMLUtil.getSessionID(request));
      props.put("title.loc", titleURL);
      props.put("component.loc", compURL);
      response.setContentType("text/html");
      PrintWriter writer = getWriter(response);
      HTMLUtil.copyTemplate(PAGE_FRAMESET, writer, props);
      writer.flush();
      writer.close();

      return 3;
   }

   /**
    * Renders the title frame: a numbered list of visible steps with the current one highlighted,
    * the current step's feedback image, and a summary of choices so far.
    */
   private int processTitle(ServiceRequest request, ServiceResponse response)
      throws RepletException, IOException
   {
      String linkURI = request.getLinkURI();
      String sessionID = HTMLUtil.getSessionID(request);
      AdhocWizard wizard = getWizard(request);
      int index = indexOfWizardCom(request);
      String reportID = getReportID(request);
      Principal principal = request.getPrincipal();
      // Same fallback as processFrame: the wizard's own element is used when no elementID
      // parameter is sent.
      String elementID = (getElementID(request) == null) ?
         wizard.getElement() : getElementID(request) ;
      String status = getWizardStatus(request);
      int count = 0;
      Hashtable props = new Hashtable();
      response.setContentType("text/html");
      props.put("html.character.encode", SreeEnv.getProperty("html.character.encode", "UTF-8"));
      props.put("search.js", getSearchJS(linkURI));
      props.put("util.js", getUtilJS(linkURI));
      props.put("uri",  linkURI);
      props.put("reportID", Tool.encodeURL(Tool.byteEncode2(reportID)));
      props.put("elementID", Tool.encodeURL(Tool.byteEncode2(elementID)));
      props.put("sessionid", HTMLUtil.getSessionID(request));
      props.put("status", Tool.encodeURL(status));
      props.put("wizard", getWizardURL(wizard));
      props.put("wizard.title", Catalog.getCatalog().getString(wizard.getTitle()));
      // Frame names include the session ID so the title and component frames of one session can
      // address each other by name.
      props.put("component", "componentFrame" + sessionID);
      props.put("wizard.close", "<a href=\"javascript: close();\" class=prow>" +
         Catalog.getCatalog().getString("Cancel") + "</a>");
      props.put("repository.tree.width", SreeEnv.getProperty("repository.tree.width", "25%"));
      StringBuffer items = new StringBuffer();

      for(int i = 0; i < wizard.getAllWizardComCount(); i++) {
         AdhocWizardCom com = wizard.getWizardCom(i);

         if(com.isVisible()) {
            items.append("<tr><td width=\"100%\" style='border-bottom: 1 solid #FFFFFF'>");
            items.append("<span style=\"font-size: 14\">");
            // Numbers count visible components only, while itemClicked receives the raw index;
            // with visibility [shown, hidden, shown] the labels are 1 and 2 but the indexes passed
            // are 0 and 2.
            items.append((++count) + "&nbsp;");
            items.append("</span>");
            boolean selected = (i == index);
            items.append("<a href=\"javascript: itemClicked(" + i + ");\"");

            if(selected) {
               items.append(" class=hrow");
            }
            else {
               items.append(" class=prow");
            }

            items.append(">");
            items.append(Catalog.getCatalog().getString(com.getTitle()));
            items.append("</a><br></td></tr>");
         }
      }

      props.put("wizard.tabs", items.toString());

      // The feedback image comes from the component at the requested index, whether or not that
      // component is visible.
      AdhocWizardCom com = wizard.getWizardCom(index);
      props.put("com.feedback", "<img src=\"" + linkURI + "?op=Resource&name=" +
                Tool.encodeURL(com.getFeedbackImagePath()) + "\">");
      props.put("com.summary", getSummaryInfo(wizard, reportID, elementID, principal));

      PrintWriter writer = getWriter(response);
      HTMLUtil.copyTemplate(PAGE_TITLE, writer, props);
      writer.flush();
      writer.close();

      return 3;
   }

   /**
    * Renders one wizard step in the component frame, or finishes the wizard when the index
    * parameter is -1.
    */
   private int processComponent(ServiceRequest request, ServiceResponse response)
      throws RepletException, IOException
   {
      String linkURI = request.getLinkURI();
      String sessionID = HTMLUtil.getSessionID(request);
      AdhocWizard wizard = getWizard(request);
      String reportID = getReportID(request);
      String elementID = getElementID(request);
      String type = "USER_DEFINED";
      Principal principal = request.getPrincipal();
      Hashtable props = new Hashtable();
      response.setContentType("text/html");
      props.put("html.character.encode", SreeEnv.getProperty("html.character.encode", "UTF-8"));
      props.put("uri", linkURI);
      props.put("reportID", getReportIDURL(reportID));
      props.put("elementID", getElementIDURL(elementID));
      props.put("wizard", getWizardURL(wizard));
      props.put("principal", Tool.encodeURL(SUtil.getPrincipalXML(principal)));
      props.put("mode", Tool.encodeURL(request.getParameter("mode")));

      // Wizard types outside the four listed keep the value USER_DEFINED.
      switch(wizard.getType()) {
      case AdhocWizard.TABLE: type = "table"; break;
      case AdhocWizard.SECTION: type = "section"; break;
      case AdhocWizard.CHART: type = "chart"; break;
      case AdhocWizard.CROSSTAB: type = "crosstab"; break;
      }

      props.put("type", "type=" + type);
      props.put("title", "titleFrame" + sessionID);

      int index = indexOfWizardCom(request);

      // An index of -1 means the user finished, so the saved snapshot for this report and element
      // is discarded rather than restored, and the parent is redirected to the report.
      if(index == -1) {
         String key = reportID + "^" + elementID;
         getLastInfos(request).remove(key);

         return processReport(request, response);
      }

      props.put("index", index + "");
      AdhocWizardCom com = wizard.getWizardCom(index);
      props.put("com.title", Catalog.getCatalog().getString(com.getTitle()));
      props.put("com.index", (index + 1) + "");
      props.put("com.desc", Catalog.getCatalog().getString(com.getDescription()));
      props.put("com.path", Tool.encodeURL(com.getComPath()));
      // The current time in milliseconds makes the movie name differ between renderings.
      props.put("flaCom", "movie_" + System.currentTimeMillis());
      props.put("gateway.path", Tool.encodeURL("/fendato/analytic/web/flash/util/gateway.swf"));

      // Components default to 720 by 335; a summary component drops to a height of 320, and a
      // chart style component uses 550 by 300.
      int width = 720;
      int height = 335;

      if(com.getComPath().endsWith("SummaryWizard.swf")) {
         height = 320;
      }

      if(com.getComPath().endsWith("ChartStyleWizard.swf")) {
         width = 550;
         height = 300;
      }

      props.put("component.width", width + "");
      props.put("component.height", height + "");

      // Previous and next skip hidden steps: with visibility [shown, hidden, shown, shown] and
      // index 2, previous searches back from 1 and finds 0, and next finds 3. At index 3 the
      // forward search finds nothing, so next is -1.
      com = getVisibleWizardCom(wizard, index - 1, false);
      int pre = (com == null) ? -1 : wizard.indexOfWizardCom(com);

      props.put("previous.index", pre + "");

      // previous.disabled is put only when there is no earlier visible step; next.disabled always
      // receives a value.
      if(pre == -1) {
         props.put("previous.disabled", "disabled");
      }

      com = getVisibleWizardCom(wizard, index + 1, true);

      int next = (com == null) ? -1 : wizard.indexOfWizardCom(com);
      props.put("next.index", next + "");

      if(next == -1) {
         props.put("next.disabled", "disabled");
      }
      else {
         props.put("next.disabled", "");
      }

      // finish is always available on the last step, otherwise only once the
      // binding holds enough fields
      boolean isfinishDisabled = (next >= 0);

      if(isfinishDisabled) {
         // A null or blank binding leaves finish disabled on steps that have a successor.
         BindingAttr attr = helper.getBindingAttr(elementID, reportID, false, principal);

         if(attr != null && !attr.isBlank()) {
            if(attr.getSummaryAttr() instanceof CrosstabAttr) {
               CrosstabAttr cattr = (CrosstabAttr) attr.getSummaryAttr();

               // A crosstab summary shown as a chart needs at least one aggregate and one column
               // header; other crosstabs need an aggregate plus at least one row or column header.
               if(attr.getBindingOption() instanceof ChartOption) {
                  isfinishDisabled = (cattr.getAggregateCount() <= 0 ||
                     cattr.getColHeaderCount() <= 0);
               }
               else {
                  isfinishDisabled = (cattr.getAggregateCount() <= 0 ||
                     (cattr.getColHeaderCount() <= 0 && cattr.getRowHeaderCount() <= 0));
               }
            }
            else {
               // A binding without a crosstab summary needs at least one selected column.
               isfinishDisabled = attr.getColumnSelectionAttr().getFieldCount() <= 0;
            }
         }
      }

      if(isfinishDisabled) {
         props.put("finish.disabled", "disabled");
      }
      else {
         props.put("finish.disabled", "");
      }

      // The portal theme's color scheme and font family are passed to the component template.
      PortalThemesManager tmgr = PortalThemesManager.getManager();
      String theme = tmgr.getColorScheme();
      String fontFamily = tmgr.getFontFamily();
      props.put("theme", theme);
      props.put("fontFamily", fontFamily);
      PrintWriter writer = getWriter(response);
      HTMLUtil.copyTemplate(PAGE_COMPONENT, writer, props);
      writer.flush();
      writer.close();

      return 3;
   }

   /**
    * Restores the element info saved by processFrame for this report and element, if any, and then
    * redirects to the report; for a new report nothing was saved, so nothing is restored.
    */
   private int processCancel(ServiceRequest request, ServiceResponse response)
      throws RepletException, IOException
   {
      String reportID = getReportID(request);
      String elementID = getElementID(request);
      String key = reportID + "^" + elementID;
      // remove both reads and drops the snapshot, so it can be restored only once.
      ElementInfo info = (ElementInfo) getLastInfos(request).remove(key);

      if(info != null) {
         try {
            engine.setElementInfo(info, elementID, reportID);
         }
         catch(Exception ex) {
            throw new RepletException(ex);
         }
      }

      return processReport(request, response);
   }

   /**
    * Process report.
    */
   private int processReport(ServiceRequest request, ServiceResponse response)
      throws RepletException, IOException
   {
      // The return value is ignored; only the call is made here.
      HTMLUtil.getSessionID(request);
      String reportID = getReportID(request);
      String linkURI = request.getLinkURI();
      // The create flag in the refresh URL is true exactly when SUtil reports this ID as an
      // analytic report.
      boolean analytic = SUtil.isAnalyticReport(reportID);
      String mode = request.getParameter("mode");
      response.setContentType("text/html");
      PrintWriter writer = getWriter(response);

      writer.println("<html><head>");
      writer.println("<script src=\"" + getSearchJS(linkURI) + "\"></script>");
      writer.println("<script src=\"" + getUtilJS(linkURI) + "\"></script>");
      writer.println("</head><body>");

      writer.println("<script>");
      // The page only holds a script that moves the parent window, which replaces the whole wizard
      // frameset, to the Refresh operation with adhoc=true.
      writer.println("   parent.location=\"" + linkURI +
         "?op=Refresh&ID=" + Tool.byteEncode(reportID) +
         "&mode=" + (mode == null ? null : Tool.encodeURL(mode)) +
         "&adhoc=true" +
         "&create=" + analytic +
         "\";");
      writer.println("</script>");

      writer.println("</body>");
      writer.println("</html>");
      writer.flush();
      writer.close();

      return 3;
   }

   /**
    * The wizard parameter is byte-decoded and looked up among the manager's wizards first, then
    * among its prototypes; this returns null when neither matches.
    */
   private AdhocWizard getWizard(ServiceRequest request) {
      String wizard = Tool.byteDecode(request.getParameter("wizard"));
      AdhocWizard awizard = mgr.getWizard(wizard);
      awizard = (awizard == null) ? mgr.getPrototype(wizard) : awizard;
      return awizard;
   }

   private String getSearchJS(String linkURI) {
      return linkURI + "?op=Resource&name=" + Tool.encodeURL("web/search.js");
   }

   private String getUtilJS(String linkURI) {
      return linkURI + "?op=Resource&name=" + Tool.encodeURL("internal/markup/util.js");
   }

   /**
    * Encodes the wizard title, the same value getWizard later decodes from the wizard parameter.
    */
   private String getWizardURL(AdhocWizard wizard) {
      return "wizard=" + Tool.byteEncode2(wizard.getTitle());
   }

   private String getReportID(ServiceRequest request) {
      return Tool.byteDecode(request.getParameter("reportID"));
   }

   private String getWizardStatus(ServiceRequest request) {
      return Tool.byteDecode(request.getParameter("status"));
   }

   /**
    * Takes Object because processFrame may hold an ID just returned by createReplet; toString
    * gives the text that is encoded.
    */
   private String getReportIDURL(Object reportID) {
      return "reportID=" + Tool.encodeURL(Tool.byteEncode2(reportID.toString()));
   }

   private String getElementID(ServiceRequest request) {
      return Tool.byteDecode(request.getParameter("elementID"));
   }

   private String getElementIDURL(String elementID) {
      return "elementID=" + Tool.encodeURL(Tool.byteEncode2(elementID));
   }

   /**
    * Integer.parseInt throws NumberFormatException when the index parameter is missing or not a
    * number.
    */
   private int indexOfWizardCom(ServiceRequest request) {
      return Integer.parseInt(request.getParameter("index"));
   }

   /**
    * Creates the snapshot map on first use and stores it under a fixed attribute name, so later
    * calls on the same request object get the same map.
    */
   private Map getLastInfos(ServiceRequest request) {
      Map map = (Map) request.getAttribute("__wizard_last_infos__");

      if(map == null) {
         map = new HashMap();
         request.setAttribute("__wizard_last_infos__", map);
      }

      return map;
   }

   /**
    * Walks from start in the given direction and returns the first visible component; the bounds
    * check covers an out-of-range start, such as -1 or the component count, by returning null
    * without looking at any component.
    */
   private AdhocWizardCom getVisibleWizardCom(AdhocWizard wizard, int start, boolean forward) {
      int inc = forward ? 1 : -1;

      for(int i = start; i >= 0 && i < wizard.getAllWizardComCount(); i += inc) {
         AdhocWizardCom com = wizard.getWizardCom(i);

         if(com.isVisible()) {
            return com;
         }
      }

      return null;
   }

   /**
    * Builds the summary shown in the title frame, numbered the same way as the step list. A
    * visible component whose summary is null adds no text but still takes a number, so gaps such
    * as 1 then 3 can appear; items are joined with line breaks.
    */
   private String getSummaryInfo(AdhocWizard wizard, String reportID,
                                 String elementID, Principal principal
      ) throws RepletException
   {
      StringBuffer buffer = new StringBuffer();

      try {
         // Element info is fetched once and handed to every visible component; any failure is
         // wrapped in RepletException.
         ElementInfo einfo = engine.getElementInfo(elementID, reportID, principal);

         int count = 0;

         for(int i = 0; i < wizard.getAllWizardComCount(); i++) {
            AdhocWizardCom com = wizard.getWizardCom(i);

            if(com.isVisible()) {
               count++;
               String info = com.getSummaryInfo(einfo);

               if(info != null) {
                  if(buffer.length() > 0) {
                     buffer.append("<br>");
                  }

                  buffer.append("<b>" + count + ".</b>&nbsp;" + info);
               }
            }
         }
      }
      catch(Exception ex) {
         throw new RepletException(ex);
      }

      return buffer.toString();
   }

   /**
    * The repository behind permission checks, prototypes, replet creation and element info reads
    * and writes.
    */
   private AnalyticRepository engine;
   /**
    * The manager that holds the wizards and prototypes listed and looked up here.
    */
   private AdhocWizardManager mgr;
   /**
    * Used only to read the binding when deciding whether finish is enabled.
    */
   private AnalyticAssistant helper;
   /**
    * Template resources filled by HTMLUtil.copyTemplate from the props tables built in
    * processFrame, processTitle and processComponent.
    */
   private static final String PAGE_FRAMESET =
      "/fendato/analytic/web/markup/wizardframeset.html";
   private static final String PAGE_TITLE =
      "/fendato/analytic/web/markup/wizard_title.html";
   private static final String PAGE_COMPONENT =
      "/fendato/analytic/web/markup/wizard_component.html";
   /**
    * Must stay sorted in ascending order and lowercase, because supportsOperation uses a binary
    * search on the lowercased op.
    */
   private static final String[] opCodes =
      {"adhocwizard", "prototypelist"};
}
