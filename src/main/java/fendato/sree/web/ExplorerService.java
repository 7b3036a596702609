package fendato.sree.web;

import fendato.report.Paintable;
import fendato.report.ReportElement;
import fendato.report.StylePage;
import fendato.report.TableLens;
import fendato.report.filter.AbstractConditionFilter;
import fendato.report.filter.AbstractGroupedTable;
import fendato.report.filter.GroupedSortFilter;
import fendato.report.internal.TableElementDef;
import fendato.report.internal.TablePaintable;
import fendato.report.internal.TextElementDef;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.BindingOption;
import fendato.report.internal.binding.ColumnSelectionAttr;
import fendato.report.internal.binding.ConditionAttr;
import fendato.report.internal.binding.CrosstabAttr;
import fendato.report.internal.binding.DetailAttr;
import fendato.report.internal.binding.Field;
import fendato.report.internal.binding.GroupAttr;
import fendato.report.internal.binding.PostBindingAttr;
import fendato.report.internal.binding.SummaryAttr;
import fendato.report.internal.binding.TableOption;
import fendato.report.internal.info.ElementInfo;
import fendato.report.internal.info.GroupableInfo;
import fendato.report.internal.info.SectionElementInfo;
import fendato.report.internal.info.TableElementInfo;
import fendato.report.internal.info.WrappedElementInfo;
import fendato.sree.AnalyticRepository;
import fendato.sree.HeadingTarget;
import fendato.sree.PageLocation;
import fendato.sree.RepletContext;
import fendato.sree.RepletException;
import fendato.sree.RepletRequest;
import fendato.sree.SearchCondition;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.ElementIdentity;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.SreeAssistant;
import fendato.sree.internal.XMLContainer;
import fendato.sree.security.SRPrincipal;
import fendato.uql.Condition;
import fendato.uql.ConditionItem;
import fendato.uql.ConditionList;
import fendato.uql.JunctionOperator;
import fendato.uql.VariableTable;
import fendato.report.internal.binding.FormulaField;
import fendato.util.Catalog;
import fendato.util.ItemList;
import fendato.util.Tool;

import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.rmi.RemoteException;
import java.security.Principal;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

/**
 * The <tt>ExplorerService</tt> class is used to preforms virtual layer operations
 * for elements in a replet.
 */
public class ExplorerService extends WebService {
   /**
    * Create an <tt>ExplorerService</tt>
    *
    * @param engine the repository engine
    * @param service the replet service
    */
   public ExplorerService(AnalyticRepository engine, RepletService service) {
      this.engine = engine;
      this.service = service;
      assistant = SreeAssistant.getSreeAssistant();
      results = new Hashtable();

      // The hit-list page size comes from sree.search.rowperpage; a value that is not an integer
      // is logged and replaced by 30, the same number as the default.
      String value = SreeEnv.getProperty("sree.search.rowperpage", "30");

      try {
	 pageLocationPerPage = Integer.parseInt(value);
      }
      catch(NumberFormatException ex) {
	 SreeLog.print(ex, SreeLog.ERROR);
	 pageLocationPerPage = 30;
      }
   }

   /**
    * Process a data sevice request. This method should use the get/put
    * methods on the request and response object to read and write data.
    * @param req the service request.
    * @param resp the result to be written (by default) to the output stream.
    */
   public int processRequest(ServiceRequest req, ServiceResponse resp)
      throws RepletException
   {
      String op = req.getParameter("op");
      String servletName = req.getLinkURI();
      String id = service.getRepletID(req);
      String uPID = req.getParameter("uPID");
      String view = req.getParameter("view");
      // The element id is byte-decoded once here, and the decoded form is what the filter, select,
      // sort, details and option handlers receive.
      String element = Tool.byteDecode(req.getParameter("eid"));
      String forceReload = req.getParameter("reload");
      Catalog catalog = Catalog.getCatalog(req.getPrincipal());
      String uPageID;

      // Two forms of the page id are kept: uPID holds the raw value and uPageID a ready query
      // fragment such as "&uPageID=7" for appending to URLs. When the parameter is missing both
      // become empty, so appending either adds nothing to a URL.
      if(uPID != null && uPID.length() != 0) {
	 uPageID = "&uPageID=" + uPID;
      }
      else {
	 uPID = "";
	 uPageID = "";
      }

      // With no view the explorer opens on the browse tree; every frame and toolbar handler below
      // compares against this "browse" value.
      if(view == null || view.length() == 0) {
	 view = "browse";
      }

      int mode = 0;
      String modeStr = req.getParameter("mode");

      // A mode that is not an integer is logged and treated as 0 rather than failing the request.
      if(modeStr != null && modeStr.length() > 0) {
	 try {
	    mode = Integer.parseInt(modeStr);
	 }
	 catch(NumberFormatException ex) {
	    SreeLog.print(ex, SreeLog.ERROR);
	    mode = 0;
	 }
      }

      int pageNum = 0;
      String param =  req.getParameter("pn");

      // The pn parameter may carry an anchor after '#'. For example "3#target5_0" yields page 3.
      // Only the part before '#' is parsed, and if that part is not an integer the request ends at
      // once with an error page and the return value 2.
      if(param != null && param.length() > 0) {
	 String pnString = null;

	 if(param.indexOf("#") < 0) {
	    pnString = param;
	 }
	 else {
	    pnString = param.substring(0, param.indexOf("#"));
	 }

	 try {
	    pageNum = Integer.parseInt(pnString);
	 }
	 catch(NumberFormatException e) {
	    DHTMLPage arg = null;
	    arg = new DHTMLPage(servletName);
	    arg.writeBody(getErrorMsg(catalog.getString(
	       "viewer.explorerService.numFormatException")));
	    resp.setDHTMLPage(arg);

	    return 2;
	 }
      }

      // A report id that the replet service reports as expired stops the request here with the
      // session-timeout message, before any handler can touch the engine.
      if(!op.equalsIgnoreCase("Unsupported operation requested") && (id != null)) {
	 if(RepletService.getRepletService().isExpired(id)) {
	    SreeLog.print("Report expired: " + id, SreeLog.INFO);
	    throw new RepletException(catalog.getString("viewer.adhocQueryHandler.sessionTimeout"));
	 }
      }

      try {
	 // Ops are matched ignoring case, while supportsOperation compares exactly, so a caller that
	 // checks support first must send the lower-case form listed in opCodes.
	 if(op.equalsIgnoreCase("explorer_load")) {
	    return processExplorerLoad(
	       req, resp, servletName, id, mode, pageNum, uPID, view);
	 }
	 else if(op.equalsIgnoreCase("explorer_top")) {
	    return processExplorerTop(
	       req, resp, servletName, id, mode, pageNum, uPageID, view);
	 }
	 else if(op.equalsIgnoreCase("explorer_filter")) {
	    return processFilter(
	       req, resp, servletName, id, element, mode, pageNum, uPageID);
	 }
	 else if(op.equalsIgnoreCase("explorer_select")) {
	    return processSelect(
	       req, resp, servletName, id, element, mode, pageNum, uPageID);
	 }
	 else if(op.equalsIgnoreCase("explorer_sort")) {
	    return processSort(
	       req, resp, servletName, id, element, mode, pageNum, uPageID);
	 }
	 else if(op.equalsIgnoreCase("explorer_contentframe")) {
	    return processExplorerContentFrame(
	       req, resp, servletName, id, mode, pageNum, uPID, view);
	 }
	 else if(op.equalsIgnoreCase("explorer_frame")) {
	    return processExplorerFrame(
	       req, resp, servletName, id, mode, pageNum, uPID, view);
	 }
	 else if(op.equalsIgnoreCase("explorer_toolbar")) {
	    return processExplorerToolbar(
	       req, resp, servletName, id, mode, pageNum, uPID, view);
	 }
	 else if(op.equalsIgnoreCase("explorer_browse")) {
	    return processBrowsePage(
	       req, resp, servletName, id, mode, pageNum, uPageID, uPID);
	 }
	 else if(op.equalsIgnoreCase("explorer_details")) {
	    return processToggleDetails(
	       req, resp, servletName, id, element, mode, pageNum, uPID, uPageID);
	 }
	 else if(op.equalsIgnoreCase("explorer_optiontb")) {
	    return processOptionToolbar(
	       req, resp, servletName, id, mode, pageNum, uPID, view, element);
	 }
	 else if(op.equalsIgnoreCase("explorer_showoptions")) {
	    return processOptionPage(
	       req, resp, servletName, id, mode, pageNum, uPageID, view,
	       element, "true".equals(forceReload));
	 }
	 else if(op.equalsIgnoreCase("explorer_searchtb")) {
	    return processSearchToolbar(
	       req, resp, servletName, id, mode, pageNum, uPID, view);
	 }
	 else if(op.equalsIgnoreCase("explorer_showsearch")) {
	    return processSearchPage(
	       req, resp, servletName, id, mode, pageNum, uPID, view);
	 }
	 else if(op.equalsIgnoreCase("explorer_searchresult")) {
	    return processSearchResult(
	       req, resp, servletName, id, pageNum, view);
	 }
	 else if(op.equalsIgnoreCase("explorer_searchgoto")) {
	    return processSearchReportPage(
	       req, resp, servletName, id, mode, pageNum, uPID, uPageID);
	 }
	 else {
	    // An op that matches no branch is reported as an exception, and the catch below logs it
	    // before it reaches the caller.
	    throw new RepletException(
	       "Unsupported operation requested: " + op);
	 }
      }
      catch(RepletException re) {
	 SreeLog.print(re, SreeLog.ERROR);
	 throw re;
      }
      catch(Exception exc) {
	 SreeLog.print(exc, SreeLog.ERROR);
	 throw new RepletException(exc);
      }
   }

   /**
    * Check if an operation is supported by this service.
    */
   public boolean supportsOperation(String op) {
      // binarySearch is only correct while opCodes stays in ascending order, so a new op must be
      // inserted in sorted position or it may not be found.
      int idx = Arrays.binarySearch(opCodes, op);
      return idx >= 0 && idx < opCodes.length;
   }

   // load the entire explorer pane
   int processExplorerLoad(
      ServiceRequest req, ServiceResponse resp, String servletName, String id,
      int mode, int pageNum, String uPageID, String view) throws IOException
   {
      // The template gets the servlet path, the encoded id, the session id, the script URL and the
      // current view, mode and page, so the loaded page can build the requests for the other
      // frames. The uPID value is read again from the request, not taken from the argument.
      Hashtable dataTable = new Hashtable();

      dataTable.put("html.character.encode",
		    SreeEnv.getProperty("html.character.encode", "UTF-8"));
      dataTable.put("servlet", servletName);
      dataTable.put("ID", Tool.byteEncode(id));
      dataTable.put("uPID", req.getParameter("uPID"));
      dataTable.put("sessionid", HTMLUtil.getSessionID(req));
      dataTable.put("explorer.js", servletName + SCRIPT_URI);
      dataTable.put("view", view);
      dataTable.put("mode", Integer.toString(mode));
      dataTable.put("pn", Integer.toString(pageNum));

      resp.setContentType("text/html");

      // copy necessary java script into explorer frame.

      PrintWriter out = service.getWriter(resp);

      // copyTemplate fills the markers of the markup file from dataTable and writes to the
      // response writer, which is then closed, so nothing else can be written to this response
      // afterwards.
      HTMLUtil.copyTemplate(
	 "/fendato/sree/web/markup/explorer_load.html", out, dataTable);

      out.flush();
      out.close();

      return 3;
   }

   // Frames:
   //   top.html
   //   navtoolbar.html
   //   explorer|page
   //   toolbar|browse

   private int processExplorerTop(
      ServiceRequest req, ServiceResponse resp, String servletName, String id,
      int mode, int pageNum, String uPageID, String view) throws IOException
   {
      // Two frame sources are built: the explorer frame (op=explorer_frame) and the report page
      // frame (op=frameReplet with action Page). Both carry mode, byte-encoded id, page number and
      // the page-id fragment, so the two frames start on the same report page.
      String explorerFrameSrc = servletName + "?op=explorer_frame&mode=" +
	 mode + "&ID=" + Tool.byteEncode(id) + "&pn=" + pageNum + uPageID +
	 "&view=" + view;
      String pageFrameSrc = servletName + "?op=frameReplet"+ "&action=Page" +
	 "&mode=" + mode + "&ID=" + Tool.byteEncode(id) + "&pn=" +
	 pageNum + uPageID;
      Hashtable dataTable = new Hashtable();

      dataTable.put("html.character.encode",
		    SreeEnv.getProperty("html.character.encode", "UTF-8"));
      dataTable.put("sessionid", HTMLUtil.getSessionID(req));
      dataTable.put("explorerFrame.loc", explorerFrameSrc);
      dataTable.put("pageFrame.loc", pageFrameSrc);
      // The tree width is passed through as the configured text, defaulting to "25%".
      dataTable.put("repository.tree.width",
		    SreeEnv.getProperty("repository.tree.width", "25%"));

      resp.setContentType("text/html");

      // copy necessary java script into explorer frame.
      PrintWriter out = service.getWriter(resp);
      HTMLUtil.copyTemplate(
	 PAGE_PREFIX + "top.html", out, dataTable);
      out.flush();
      out.close();

      return 3;
   }

   // |-------------------|
   // |navigation toolbar|
   // |               |     |
   // |  browse   |page |
   // |_______|     |

   private int processExplorerFrame(
      ServiceRequest req, ServiceResponse resp, String servletName, String id,
      int mode, int pageNum, String uPageID, String view) throws IOException
   {
      // The content URL ends with "&view=" on purpose: appending "browse" or "search" gives the
      // source for each pane.
      String navToolbarSrc = servletName + "?op=explorer_toolbar&mode=" +
	 mode + "&ID=" + Tool.byteEncode(id) + "&pn=" + pageNum + uPageID +
	 "&view=" + view;
      String contentSrc = servletName + "?op=explorer_contentframe&mode="
	 + mode + "&ID=" + Tool.byteEncode(id) + "&pn=" + pageNum + uPageID +
	 "&view=";
      String browseSrc = contentSrc + "browse";
      String searchSrc = contentSrc + "search";

      // Only one of the two panes gets live content. The other points at a blank resource, and any
      // view other than "browse" counts as search.
      if("browse".equals(view)) {
	 searchSrc = servletName + "?op=Resource&name=web%2fssl_blank.html";
      }
      else {
	 browseSrc = servletName + "?op=Resource&name=web%2fssl_blank.html";
      }

      Hashtable dataTable = new Hashtable();

      dataTable.put("html.character.encode",
		    SreeEnv.getProperty("html.character.encode", "UTF-8"));
      dataTable.put("sessionid", HTMLUtil.getSessionID(req));
      dataTable.put("explorer.toolbar.src", navToolbarSrc);
      dataTable.put("explorer.browseframe.src", browseSrc);
      dataTable.put("explorer.searchframe.src", searchSrc);

      resp.setContentType("text/html");

      // copy necessary java script into explorer frame.
      PrintWriter out = service.getWriter(resp);
      HTMLUtil.copyTemplate(
	 PAGE_PREFIX + "frame.html", out, dataTable);
      out.flush();
      out.close();

      return 3;
   }

   // |-------------------|
   // | toolbar       |
   // |-------------------|
   // |         |         |
   // | browse  |         |
   // |_________|         |
   // |option toolbar |   |
   // |option frame   |   |
   // |_______________|   |

   private int processExplorerContentFrame(
      ServiceRequest req, ServiceResponse resp, String servletName, String id,
      int mode, int pageNum, String uPageID, String view) throws IOException
   {
      // Frame sizes are handed to the template as strings: 280 for the browse frame, 24 for the
      // option toolbar and "*" for the option frame.
      String srcName = "web%2fssl_blank.html";
      String browseFrameHeight = "280";
      String optionFrameHeight = "*";
      String optionToolHeight = "24";
      String browseSrc = servletName + "?op=Resource&name=" + srcName;

      // Only the exact view "search" collapses the browse frame to height 0 and leaves it blank;
      // every other view loads the heading tree through explorer_browse.
      if(view.equals("search")) {
	 browseFrameHeight = "0";
      }
      else {
	 browseSrc = servletName + "?op=explorer_browse&mode=" +
	    mode + "&ID=" + Tool.byteEncode(id) + "&pn=" + pageNum +
	    uPageID + "&view=" + view;
      }

      String optionToolSrc = "";
      String optionSrc = "";

      // Any view starting with "search" hides the option toolbar and loads the search form into
      // the option frame. Otherwise the toolbar and option page both open on the "sort" view,
      // whatever view came in.
      if(view.startsWith("search")) {
	 optionToolSrc = servletName + "?op=Resource&name=" + srcName;
	 optionToolHeight = "0";
	 optionSrc = servletName + "?op=explorer_showsearch&mode=" +
	    mode + "&ID=" + Tool.byteEncode(id) + "&pn=" + pageNum +
	    uPageID + "&view=" + view;
      }
      else {
	 optionToolSrc = servletName + "?op=explorer_optiontb&mode=" +
	    mode + "&ID=" + Tool.byteEncode(id) + "&pn=" + pageNum +
	    uPageID + "&view=" + "sort";
	 optionSrc = servletName + "?op=explorer_showoptions&mode=" +
	    mode + "&ID=" + Tool.byteEncode(id) + "&pn=" + pageNum +
	    uPageID + "&view=" + "sort";
      }

      Hashtable dataTable = new Hashtable();

      dataTable.put("html.character.encode",
		    SreeEnv.getProperty("html.character.encode", "UTF-8"));
      dataTable.put("sessionid", HTMLUtil.getSessionID(req));
      dataTable.put("browse.frame.height", browseFrameHeight);
      dataTable.put("option.toolbar.height", optionToolHeight);
      dataTable.put("option.frame.height", optionFrameHeight);
      dataTable.put("browse.frame.src", browseSrc);
      dataTable.put("option.frame.src", optionSrc);
      dataTable.put("option.toolbar.src", optionToolSrc);
      dataTable.put("type", view);

      resp.setContentType("text/html");

      // copy necessary java script into explorer frame.
      PrintWriter out = service.getWriter(resp);
      HTMLUtil.copyTemplate(
	 PAGE_PREFIX + "contentframe.html", out, dataTable);
      out.flush();
      out.close();

      return 3;
   }

   // This toolset contains following buttons and radio buttons.
   // [Browse] (o) [search] (o) [Close]
   // If Close is checked, the frame is closed

   private int processExplorerToolbar(
      ServiceRequest req, ServiceResponse resp, String servletName,
      String id, int mode, int pageNum, String uPageID, String view)
      throws IOException
   {
      // Button images come from the configured button-set folder, and the toolbar colours from
      // properties with fixed defaults.
      String buttonSet = SreeEnv.getProperty(
	 "repository.buttonset", "/fendato/sree/web/images/buttonsets/");
      String toolbarBackground =
	 SreeEnv.getProperty("html.toolbar.background", "DDE5DD");
      String toolbarFont =
	 SreeEnv.getProperty("html.toolbar.font", "000000");
      Catalog catalog = Catalog.getCatalog(req.getPrincipal());

      // remove leading '#'
      if(toolbarBackground.startsWith("#")) {
	 toolbarBackground = toolbarBackground.substring(1);
      }

      if(toolbarFont.startsWith("#")) {
	 toolbarFont = toolbarFont.substring(1);
      }

      Hashtable dataTable = new Hashtable();

      dataTable.put("close.img.src", servletName + "?op=Resource&name=" +
		    Tool.encodeURL(buttonSet + "close.gif"));
      dataTable.put("close.button.label", catalog.getString("viewer.explorerService.close"));
      dataTable.put("servlet", servletName);
      dataTable.put("ID", Tool.byteEncode(id));
      dataTable.put("mode", Integer.toString(mode));
      dataTable.put("uPID", uPageID);
      dataTable.put("sessionid", HTMLUtil.getSessionID(req));
      dataTable.put("pn", Integer.toString(pageNum));
      dataTable.put("repository.tree.width",
		    SreeEnv.getProperty("repository.tree.width", "25%"));
      dataTable.put("html.character.encode",
		    SreeEnv.getProperty("html.character.encode", "UTF-8"));
      dataTable.put("html.toolbar.background", toolbarBackground);
      dataTable.put("html.toolbar.font", toolbarFont);
      dataTable.put("explorer.js", servletName + SCRIPT_URI);
	  dataTable.put("sessionid", HTMLUtil.getSessionID(req));

      // The two radio choices reload the content frame with view browse or view search, and the
      // rest of the URL stays the same.
      String browseLoc = servletName + "?op=explorer_contentframe&mode=" +
	 mode + "&ID=" + Tool.byteEncode(id) + "&pn=" + pageNum + uPageID +
	 "&view=" + "browse";
      String searchLoc = servletName + "?op=explorer_contentframe&mode=" +
	 mode + "&ID=" + Tool.byteEncode(id) + "&pn=" + pageNum + uPageID +
	 "&view=" + "search";

      // The flags go in as the strings "true" or "false"; any view other than "browse" marks the
      // search choice as checked.
      dataTable.put("browsed", "" + view.equals("browse"));
      dataTable.put("searched", "" + !view.equals("browse"));

      dataTable.put("browse.location", browseLoc);
      dataTable.put("search.location", searchLoc);

      resp.setContentType("text/html");

      PrintWriter out = service.getWriter(resp);

      HTMLUtil.copyTemplate(
	 PAGE_PREFIX + "toolbar.html", out, dataTable);

      out.flush();
      out.close();

      return 3;
   }

   // browse navigation page
   private int processBrowsePage(
      ServiceRequest req, ServiceResponse resp, String servletName, String id,
      int mode, int pageNum, String uPageID, String uPID) throws IOException
   {
      // The searchLink request flag serves twice here: it is passed as forceReload, and the inner
      // overload reads it again as the searchLink flag.
      return processBrowsePage(req, resp, servletName, id, mode, pageNum,
	 uPageID, uPID, "true".equals(req.getParameter("searchLink")));
   }

   // browse navigation page
   private int processBrowsePage(
      ServiceRequest req, ServiceResponse resp, String servletName, String id,
      int mode, int pageNum, String uPageID, String uPID, boolean forceReload)
      throws IOException
   {
      boolean searchLink = "true".equals(req.getParameter("searchLink"));
      // Browsing draws the tree with detail decorators shown and option updates on. Search results
      // use the same writer with both turned off.
      return writeTree(getHeadingTargets(id), req, resp, servletName, id,
	 mode, pageNum, uPID, uPageID, forceReload, true, true, searchLink);
   }

   /**
    * Write the browse tree.
    */
   private int writeTree(HeadingTarget[] targets, ServiceRequest req,
      ServiceResponse resp, String servletName, String id, int mode,
      int pageNum, String uPID, String uPageID, boolean forceReload,
      boolean showDetails, boolean updateOptions, boolean searchLink)
      throws IOException
   {
      Catalog catalog = Catalog.getCatalog(req.getPrincipal());

      // expanded_nodes is a byte-encoded list of node paths joined by splitToken; when it is
      // missing it counts as empty, so only top-level nodes show as expanded.
      String expand = Tool.byteDecode(req.getParameter("expanded_nodes"));

      if(expand == null) {
	 expand = "";
      }

      // The selected node path is compared later against each node's key to mark one node as
      // selected.
      String selectedNodePath = req.getParameter("selected_node") != null ?
	 Tool.byteDecode(req.getParameter("selected_node")) : "";

      resp.setContentType("text/html");

      // A null target array means the engine has no headings yet. The page written here retries
      // explorer_browse after 1500 ms with forcereload=true and carries over the expanded and
      // selected nodes, so the tree keeps its state once it can be drawn.
      if(targets == null) {
	 PrintWriter out = service.getWriter(resp);

	 out.println("<html>");
	 out.println("<meta http-equiv=\"Content-Type\"content=\"text/html; " +
		    "charset=UTF-8\"/>");
	 out.println("<head><title>Loading</title>");
	 out.println("<LINK rel=\"stylesheet\" href=\"" + servletName +
		    "?op=resource&name=theme%2Ecss&type=portal\">");
	 out.println("<LINK rel=\"stylesheet\" href=\"" + servletName +
		    "?op=" + "resource&name=theme%2Ecss&type=portal&style=true&theme=true\">");
	 out.println("</head>");
	 out.print("<body onload=\"window.setTimeout('location=\\'");
         out.print(servletName + "?op=explorer_browse&ID=" + Tool.byteEncode(id) +
               "&mode=" + mode + "&pn=" + pageNum + uPageID + "&forcereload=true" +
               "&expanded_nodes=" + Tool.byteEncode(expand) +
               "&selected_node=" + Tool.byteEncode(selectedNodePath));
	 out.println("\\';', 1500);\">");
	 out.println("<p style=\"text-align: left; \">" +
		    catalog.getString("viewer.explorerService.tocLoading")
		    + "</p>");
	 out.println("</body>");
	 out.flush();
	 out.close();

	 return 3;
      }

      // The root label is the report alias, or the report name when the alias is null or blank.
      RepletContext rctx = engine.getRepletContext(id);
      String alias = rctx.getAlias();

      if((alias == null) || (alias.trim().length() == 0)) {
	 alias = rctx.getName();
      }

      StringWriter swriter = new StringWriter();
      PrintWriter outpt = new PrintWriter(swriter);

      // An empty expand string gives an empty list rather than a one-element list holding "", so
      // contains() below is false for every path.
      List expandedList =
	 expand.length() == 0 ? new ArrayList() :
	 Arrays.asList(Tool.split(expand, splitToken, false));

      //----------tree body-----------
      outpt.println("var tree = new JSTree(\"tree\", \"" + servletName + plusCont + "\", \"" +
		    servletName + plusEnd + "\", \"" + servletName + minusCont + "\", \"" +
		    servletName + minusEnd + "\", \"" + servletName + branchCont + "\", \"" +
		    servletName +  branchEnd + "\", \"" + servletName + vertLine + "\", \"" +
		    servletName + spacer + "\", \"#B1D1F5\", \"#FFFFFF\", \"" +
                    Tool.toConstantInJavaScript(expand, "\"") + "\", \"" + splitToken +
                    "\", " + searchLink + ");");
      // The script built so far creates a JSTree from the icon URLs, the two highlight colours,
      // the escaped expanded list and the split token. Next comes the root node, with the alias in
      // bold, which becomes treeRoot; every heading node is attached under treeRoot by the script
      // from createTreeNode.
      outpt.println("var superTreeNode, currentTreeNode, treeRoot;");
      outpt.println("var " +
		    "node = new JSTreeNode(" +
		    "\"" + servletName + reportFolder + "\", " +
		    "\"" + servletName + reportFolder + "\", " +
		    "\"" + servletName + reportLeaf + "\", " +
		    "\"" + "<b>" + alias + "</b>" + "\", " +
		    "null, null, null, " +
		    "null, null, null, null, null);");
      outpt.println("tree.addNode(node);");
      outpt.println("treeRoot = node;");

      Stack nodeStack = new Stack();
      Vector treeNodes = new Vector();

      // A target is written when its path has no pathToken (a top-level heading), or when its
      // parent, found among the nodes already written, is expanded. The assignment inside the
      // condition only runs for nested paths, so top-level paths keep nodeExpanded true. Parents
      // must come before children, which sortTargets arranges.
      for(int i = 0; i < targets.length; i++) {
	 String path = targets[i].getPath();

	 boolean nodeExpanded = true;

	 if((path.indexOf(pathToken) == -1) ||
	    (nodeExpanded = isParentExpanded(treeNodes, targets[i])))
	 {
	    // Paths starting with '#' are never written as nodes, and a nested target whose parent is
	    // collapsed is skipped along with all of its descendants.
	    if(!path.startsWith("#") && nodeExpanded) {
	       HeadingTarget next = null;
	       boolean hasChildren = false;

	       // hasChildren looks only at the next target that is not a '#' path. For example "A"
	       // followed by "A..:..B" gives true, while "A" followed by "C" gives false.
	       for(int j = i + 1; j < targets.length; j++) {
		  if(!targets[j].getPath().startsWith("#")) {
		     next = targets[j];
		     break;
		  }
	       }

	       if((next != null) && isParentTargetOf(targets[i], next)) {
		  hasChildren = true;
	       }

	       // Without details, as in the search-result tree, every node that is not a search hit
	       // (type 4) is drawn as a parent, and hits are always leaves.
	       if(!showDetails) {
		  hasChildren = targets[i].getType() != 4;
	       }

	       // The selection key of a hit is its path plus the displaySearchResult call with its
	       // location, so two hits with the same description under the same heading stay apart.
	       // setDecorator builds the same form.
	       String tmp = path;
	       PageLocation loc = targets[i].getLocation();

	       // search result node
	       if(targets[i].getType() == 4) {
		  tmp += "displaySearchResult('" + loc.getURLString() + "')";
	       }

	       BrowseTreeNode node = new BrowseTreeNode(req, servletName, id,
		  targets[i], showDetails, searchLink, expandedList.contains(path),
		  selectedNodePath.equals(tmp), hasChildren, path);

	       outpt.println(createTreeNode(
		  path, node, targets[i].getType(), targets));

	       // Every node written is kept so that isParentExpanded can find it as the parent of
	       // later targets.
	       treeNodes.add(node);
	    }
	 }
      }

      outpt.println("tree.drawTree(document);");
      outpt.flush();

      // copy necessary java script into explorer frame.
      Hashtable dataTable = new Hashtable();

      // A reload of the page frame is scripted when the request asks for it or the caller forces
      // it; the argument tells that script whether the tree came from a search link.
      String val = req.getParameter("forcereload");

      if("true".equals(val) || forceReload) {
	 if(searchLink) {
	    dataTable.put("reload.script", "reloadPageFrame(true);");
	 }
	 else {
	    dataTable.put("reload.script", "reloadPageFrame(false);");
	 }
      }

      dataTable.put("html.character.encode",
		    SreeEnv.getProperty("html.character.encode", "UTF-8"));
      dataTable.put("explorer.js", servletName + SCRIPT_URI);
      dataTable.put("explorer_tree.js", servletName + "?op=Resource&name=" +
		    Tool.encodeURL("/fendato/sree/web/markup/explorer_tree.js"));
      dataTable.put("tree.script.body", swriter.toString());
      dataTable.put("servlet", servletName);
      dataTable.put("ID", Tool.byteEncode(id));
	  dataTable.put("sessionid", HTMLUtil.getSessionID(req));
      dataTable.put("uPID", uPID);
      dataTable.put("uPageID", uPageID);
      dataTable.put("mode", Integer.toString(mode));
      dataTable.put("pn", Integer.toString(pageNum));
      dataTable.put("expanded", expand);
      dataTable.put("split_token", splitToken);

      // The UPDATE_OPTIONS marker is only set for the browse tree, so the search-result tree never
      // asks the option frame to refresh.
      if(updateOptions) {
	 dataTable.put("UPDATE_OPTIONS", Boolean.TRUE);
      }

      PrintWriter out = service.getWriter(resp);

      HTMLUtil.copyTemplate(
	 PAGE_PREFIX + "tree.html", out, dataTable);

      out.flush();
      out.close();

      return 3;
   }

   /**
    * Builds one script fragment per path segment, starting from treeRoot. For "A..:..B" it creates
    * a node keyed "A" and then one keyed "A..:..B", and the result of each addNode becomes the
    * parent for the next segment. Every segment gets the same BrowseTreeNode arguments; only the
    * last one uses the given type, and the earlier ones look their type up with getType.
    */
   private String createTreeNode(String relativePath, BrowseTreeNode node,
				 int type, HeadingTarget[] targets)
   {
      StringBuffer stringBuffer = new StringBuffer();

      stringBuffer.append("\nsuperTreeNode=treeRoot;\n");

      String[] nodes = Tool.split(relativePath, pathToken, false);
      String completePath = "";

      for(int i = 0; i < nodes.length; i++) {
	 completePath += nodes[i];

	 int nodeType = i == nodes.length - 1 ? type : getType(targets, completePath);

	 stringBuffer.append("currentTreeNode = new JSTreeNode(");
	 stringBuffer.append(node.toString());
	 stringBuffer.append(",\"" +
		 Tool.toConstantInJavaScript(Tool.byteEncode(completePath), "\"") +  "\"");
	 stringBuffer.append("," + nodeType);
	 stringBuffer.append(");\n");
	 stringBuffer.append("superTreeNode=superTreeNode.addNode(currentTreeNode);\n");

	 // The separator is appended after the node is added, so each key is the full path up to and
	 // including its own segment.
	 completePath += pathToken;
      }

      return stringBuffer.toString();
   }

   /**
    * Returns the type of the first target whose path is exactly completePath, or -1 when none
    * matches, as for an intermediate segment with no heading of its own.
    */
   private int getType(HeadingTarget[] targets, String completePath) {
      for(int i = 0; i < targets.length; i++) {
	 if(completePath.equals(targets[i].getPath())) {
	    return targets[i].getType();
	 }
      }

      return -1;
   }

   // show or hide details
   private int processToggleDetails(ServiceRequest req,
      ServiceResponse resp, String servletName, String id,
      String element, int mode, int pageNum, String uPID, String uPageID)
      throws IOException, RepletException
   {
      // The element info is changed in place and stored back in the engine below; a missing
      // PostBindingAttr is created and attached so the toggle has somewhere to persist.
      GroupableInfo info = getGroupableInfo(element, id, req.getPrincipal());
      BindingAttr binding = info.getBindingAttr();
      PostBindingAttr postBind = binding.getPostBindingAttr();

      if(postBind == null) {
	 postBind = new PostBindingAttr();

	 binding.setPostBindingAttr(postBind);
      }

      DetailAttr attr = postBind.getDetailAttr();
      // Row and level start at -1, and a value that is not a number is logged and left at -1. Both
      // still pass the check below, so only a number less than -1 reaches the warning branch.
      int row = -1;
      int level = -1;
      String rowRaw = req.getParameter("row");
      String levelRaw = req.getParameter("level");
      String path = Tool.byteDecode(req.getParameter("path"));

      if(rowRaw != null) {
	 try {
	    row = Integer.parseInt(rowRaw);
	 }
	 catch(NumberFormatException e) {
	    SreeLog.print("Invalid row number: " + rowRaw, SreeLog.WARNING);
	 }
      }

      if(levelRaw != null) {
	 try {
	    level = Integer.parseInt(levelRaw);
	 }
	 catch(NumberFormatException e) {
	    SreeLog.print("Invalid level number: " + levelRaw, SreeLog.WARNING);
	 }
      }

      if(row >= -1 && level >= -1) {
	 // Each call flips the state stored for this row, level and path: hidden details are shown and
	 // shown details are hidden.
	 if(attr.isDetailsHidden(row, level ,path)) {
	    attr.showDetails(row, level, path);
	 }
	 else {
	    attr.hideDetails(row, level, path);
	 }

	 // The element info goes back to the engine before the report is regenerated through a
	 // dhtmlservice request, so the new page reflects the toggle.
	 engine.setElementInfo((ElementInfo) info, element, id);

	 RepletRequest gen =
	    service.createRequest("dhtmlservice", req, resp, true);

	 engine.generateReplet(id, gen);
      }
      else {
	 SreeLog.print("Row/Level number not specified", SreeLog.WARNING);
      }

      // The tree is redrawn with forceReload true, so its page also reloads the report page frame.
      return processBrowsePage(
	 req, resp, servletName, id, mode, pageNum, uPageID, uPID, true);
   }

   private int processOptionToolbar(ServiceRequest req, ServiceResponse resp,
      String servletName, String id, int mode, int pageNum, String uPageID,
      String view, String element) throws IOException
   {
      String buttonSet = SreeEnv.getProperty(
	 "repository.buttonset", "/fendato/sree/web/images/buttonsets/");
      String toolbarBackground =
	 SreeEnv.getProperty("html.toolbar.background", "DDE5DD");
      String toolbarFont =
	 SreeEnv.getProperty("html.toolbar.font", "000000");
      Catalog catalog = Catalog.getCatalog(req.getPrincipal());

      // remove leading '#'
      if(toolbarBackground.startsWith("#")) {
	 toolbarBackground = toolbarBackground.substring(1);
      }

      if(toolbarFont.startsWith("#")) {
	 toolbarFont = toolbarFont.substring(1);
      }

      Hashtable dataTable = new Hashtable();

      // "browse" is mapped to "sort" so that a tab is selected when the toolbar first opens from
      // the browse view.
      if(view.equals("browse")) {
	 view = "sort";
      }

      // The three tabs reload the option frame with views sort, columnselect and filter;
      // processOptionPage dispatches on this view.
      String sortLoc = servletName + "?op=explorer_showoptions&mode=" +
	 mode + "&ID=" + Tool.byteEncode(id) + "&pn=" + pageNum + uPageID +
	 "&view=" + "sort";
      String selectLoc = servletName + "?op=explorer_showoptions&mode=" +
	 mode + "&ID=" + Tool.byteEncode(id) + "&pn=" + pageNum + uPageID +
	 "&view=" + "columnselect";
      String filterLoc = servletName + "?op=explorer_showoptions&mode=" +
	 mode + "&ID=" + Tool.byteEncode(id) + "&pn=" + pageNum + uPageID +
	 "&view=" + "filter";

      dataTable.put("sort.img.src", servletName + "?op=Resource&name=" +
		    Tool.encodeURL(buttonSet + "sort.gif"));
      dataTable.put("select.img.src", servletName + "?op=Resource&name=" +
		    Tool.encodeURL(buttonSet + "select-column.gif"));
      dataTable.put("filter.img.src", servletName + "?op=Resource&name=" +
		    Tool.encodeURL(buttonSet + "condition.gif"));
      dataTable.put("minimize.img.src", servletName + "?op=Resource&name=" +
		    Tool.encodeURL(buttonSet + "minimize.gif"));
      dataTable.put("maximize.img.src", servletName + "?op=Resource&name=" +
		    Tool.encodeURL(buttonSet + "maximize.gif"));
      dataTable.put("spacer.img.src", servletName + "?op=Resource&name=" +
		    Tool.encodeURL(buttonSet + "spacer.gif"));
      dataTable.put("sort.page.loc", sortLoc);
      dataTable.put("select.page.loc", selectLoc);
      dataTable.put("filter.page.loc", filterLoc);
      dataTable.put("sort.button.label", catalog.getString("viewer.explorerService.sort"));
      dataTable.put("select.button.label", catalog.getString("viewer.explorerService.columnselect"));
      dataTable.put("filter.button.label", catalog.getString("viewer.explorerService.filter"));
      dataTable.put("toggle.button.label", catalog.getString("viewer.explorerService.toggle"));
      dataTable.put("servlet", servletName);
      dataTable.put("repository.tree.width",
		    SreeEnv.getProperty("repository.tree.width", "25%"));
      dataTable.put("html.character.encode",
		    SreeEnv.getProperty("html.character.encode", "UTF-8"));
      dataTable.put("html.toolbar.background", toolbarBackground);
      dataTable.put("html.toolbar.font", toolbarFont);
      dataTable.put("explorer.js", servletName + SCRIPT_URI);
	  dataTable.put("sessionid", HTMLUtil.getSessionID(req));
      dataTable.put("view", view);

      // The element id is only passed on when present, and it is byte-encoded again for use in the
      // template's URLs.
      if(element != null) {
	 dataTable.put("eid", Tool.byteEncode(element));
      }

      resp.setContentType("text/html");

      PrintWriter out = service.getWriter(resp);

      HTMLUtil.copyTemplate(
	 PAGE_PREFIX + "optiontb.html", out, dataTable);

      out.flush();
      out.close();

      return 3;
   }

   // the search toolbar, switching between basic and advanced search
   private int processSearchToolbar(ServiceRequest req, ServiceResponse resp,
      String servletName, String id, int mode, int pageNum, String uPageID,
      String view) throws IOException
   {
      String buttonSet = SreeEnv.getProperty(
	 "repository.buttonset", "/fendato/sree/web/images/buttonsets/");
      String toolbarBackground =
	 SreeEnv.getProperty("html.toolbar.background", "DDE5DD");
      String toolbarFont =
	 SreeEnv.getProperty("html.toolbar.font", "000000");
      Catalog catalog = Catalog.getCatalog(req.getPrincipal());

      // remove leading '#'
      if(toolbarBackground.startsWith("#")) {
	 toolbarBackground = toolbarBackground.substring(1);
      }

      if(toolbarFont.startsWith("#")) {
	 toolbarFont = toolbarFont.substring(1);
      }

      // "search" coming from the content frame means the basic form, and any other view turns on
      // the advanced marker.
      if(view.equals("search")) {
	 view = "basic";
      }

      Hashtable dataTable = new Hashtable();

      dataTable.put("servlet", servletName);
      dataTable.put("repository.tree.width",
		    SreeEnv.getProperty("repository.tree.width", "25%"));
      dataTable.put("html.character.encode",
		    SreeEnv.getProperty("html.character.encode", "UTF-8"));
      dataTable.put("html.toolbar.background", toolbarBackground);
      dataTable.put("html.toolbar.font", toolbarFont);
      dataTable.put("explorer.js", servletName + SCRIPT_URI);
	  dataTable.put("sessionid", HTMLUtil.getSessionID(req));

      if(view.equals("basic")) {
	 dataTable.put("BASIC", "true");
      }
      else {
	 dataTable.put("ADVANCED", "true");
      }

      // Unlike the other templates, page and mode go in as Integer objects and the id is not
      // byte-encoded here.
      dataTable.put("pn", new Integer(pageNum));
      dataTable.put("mode", new Integer(mode));
      dataTable.put("ID", id);

      resp.setContentType("text/html");

      PrintWriter out = service.getWriter(resp);

      HTMLUtil.copyTemplate(
	 PAGE_PREFIX + "searchtb.html", out, dataTable);

      out.flush();
      out.close();

      return 3;
   }

   // loaded when 'Sort' button is clicked
   private int processOptionPage(
      ServiceRequest req, ServiceResponse resp, String servletName,
      String id, int mode, int pageNum, String uPageID, String view,
      String element, boolean forceReloadPage) throws Exception
   {
      // With no element chosen, the page only shows the catalog prompt asking for a selection,
      // since every option view works on one element.
      if(element == null || element.length() == 0) {
	 resp.setContentType("text/html");

	 PrintWriter out = service.getWriter(resp);

	 out.println("<html>");
	 out.println("<head><title>Element Options</title>");
	 out.println("<meta http-equiv=\"Content-Type\"content=\"text/html; " +
		    "charset=UTF-8\"/>");
	 out.println("<LINK rel=\"stylesheet\" href=\"" + servletName +
		    "?op=resource&name=theme%2Ecss&type=portal\">");
	 out.println("<LINK rel=\"stylesheet\" href=\"" + servletName +
		    "?op=" + "resource&name=theme%2Ecss&type=portal&style=true&theme=true\">");
	 out.println("</head>");
	 out.println("<body >" +
		    Catalog.getCatalog().getString("viewer.explorerService.elemSel") + "</body>");
	 out.println("</html>");

	 out.flush();
	 out.close();

	 return 3;
      }

      // A page count of zero or less means the report has not produced pages yet. The page written
      // here repeats the same request after 1500 ms, keeping the view, element and reload flag.
      if(engine.getPageCount(id) <= 0) {
         resp.setContentType("text/html");

         PrintWriter out = service.getWriter(resp);

         out.println("<html>");
         out.println("<meta http-equiv=\"Content-Type\"content=\"text/html; " +
                    "charset=UTF-8\"/>");
         out.println("<head><title>Loading</title>");
         out.println("<LINK rel=\"stylesheet\" href=\"" + servletName +
                    "?op=resource&name=theme%2Ecss&type=portal\">");
         out.println("<LINK rel=\"stylesheet\" href=\"" + servletName +
			 "?op=" + "resource&name=theme%2Ecss&type=portal&style=true&theme=true\">");
         out.println("</head>");
         out.print("<body onload=\"window.setTimeout('location=\\'");
         out.print(servletName + "?op=explorer_showoptions&" + "view=" + Tool.encodeURL(view) +
                  "&ID=" + Tool.byteEncode(id) + "&mode=" + mode + "&pn=" +
                  pageNum + uPageID + "&eid=" + Tool.byteEncode(element) +
                  "&reload=" + forceReloadPage);
         out.println("\\';', 1500);\">");
         out.println("<p>" +
		     Catalog.getCatalog(req.getPrincipal()).
		     getString("viewer.explorerService.optionsLoading") + "</p>");
         out.println("</body>");

         out.flush();
         out.close();

         return 3;
      }

      // Views are matched ignoring case; anything other than columnselect or filter, including an
      // unknown view, shows the sort page. The select page is opened with createTemp false, which
      // drops any unapplied column edit.
      if(view.equalsIgnoreCase("columnselect")) {
	 return processSelectPage(
	    req, resp, servletName, pageNum, mode, uPageID, id, element, false,
	    forceReloadPage);
      }
      else if(view.equalsIgnoreCase("filter")) {
	 return processFilterPage(
	    req, resp, servletName, pageNum, mode, uPageID, id, element,
	    forceReloadPage);
      }
      else {
	 return processSortPage(
	    req, resp, servletName, pageNum, mode, uPageID, id, element,
	    forceReloadPage);
      }
   }

   // view for sorting columns
   private int processSortPage(ServiceRequest req, ServiceResponse resp,
      String servletName, int pageNum, int mode, String uPageID, String id,
      String element, boolean forceReloadPage) throws Exception
   {
      // Sorting is refused when the element has no binding, ad hoc changes are off, or it holds a
      // crosstab summary that is not empty.
      GroupableInfo info = getGroupableInfo(element, id, req.getPrincipal());
      BindingAttr binding = info == null ? null : info.getBindingAttr();

      if(binding == null || !info.isAdhocEnabled() ||
	 ((binding.getSummaryAttr() instanceof CrosstabAttr) &&
         !((CrosstabAttr) binding.getSummaryAttr()).isEmpty()))
      {
	 resp.setContentType(
	    "text/html; charset=" +
	    SreeEnv.getProperty("html.character.encode", "UTF-8"));

	 PrintWriter out = service.getWriter(resp);

	 out.println("<html>");
	 out.println("<head>");
	 out.println("<meta http-equiv=\"Content-Type\"content=\"text/html; " +
		    "charset=UTF-8\"/>");
	 out.println("<title>Element Options</title>");
	 out.println("<LINK rel=\"stylesheet\" href=\"" + servletName +
		    "?op=resource&name=theme%2Ecss&type=portal\">");
	 out.println("<LINK rel=\"stylesheet\" href=\"" + servletName +
		    "?op=" + "resource&name=theme%2Ecss&type=portal&style=true&theme=true\">");
	 out.println("</head>");
         out.println("<body><p>" +
		     Catalog.getCatalog().getString("viewer.explorerService.sortNotApplicable") +
		     "</p></body>");
	 out.println("</html>");
	 out.flush();
	 out.close();

	 return 3;
      }

      // The page is filled in two passes. dataTable fills sort.html, including the generated
      // sort.list markup, which itself contains markers such as $(sort0.list). dataTable1 then
      // fills those markers with the option arrays and defaults on the second pass.
      Hashtable dataTable = new Hashtable();
      Hashtable dataTable1 = new Hashtable();

      dataTable.put("reload.script", forceReloadPage ?
         "reloadPageFrame();reloadBrowseFrame();" : "");
      dataTable.put("explorer.js", servletName + SCRIPT_URI);
      dataTable.put("servlet", servletName);
      dataTable.put("ID", Tool.byteEncode(id));
      dataTable.put("eid", Tool.byteEncode(element));
	  dataTable.put("sessionid", HTMLUtil.getSessionID(req));
      dataTable.put("uPageID", uPageID);
      dataTable.put("mode", Integer.toString(mode));
      dataTable.put("html.character.encode",
		    SreeEnv.getProperty("html.character.encode", "UTF-8"));

      // The page number sent back is the page where the element is found, so the reload scripts go
      // to the element rather than to the page the request came from.
      PageLocation currLoc = engine.getPageLocation(id, element, null);
      String alias = ((ElementInfo) info).getProperty("alias");

      dataTable.put("pn", currLoc != null ?
	 Integer.toString(currLoc.getPageIndex()) : Integer.toString(pageNum));
      dataTable.put("elem", (alias == null || alias.length() == 0) ?
		    element : alias);

      // createSortList returns false when there is no binding or no field to sort on, and then the
      // same not-applicable page is written.
      if(!createSortList(req, resp, id, element, (SRPrincipal)req.getPrincipal(),
		   dataTable, dataTable1))
      {
	 resp.setContentType(
	    "text/html; charset=" +
	    SreeEnv.getProperty("html.character.encode", "UTF-8"));

	 PrintWriter out = service.getWriter(resp);

	 out.println("<html>");
	 out.println("<head>");
	 out.println("<meta http-equiv=\"Content-Type\"content=\"text/html; " +
		    "charset=UTF-8\"/>");
	 out.println("<title>Element Options</title>");
	 out.println("<LINK rel=\"stylesheet\" href=\"" + servletName +
		    "?op=resource&name=theme%2Ecss&type=portal\">");
	 out.println("<LINK rel=\"stylesheet\" href=\"" + servletName +
		    "?op=" + "resource&name=theme%2Ecss&type=portal&style=true&theme=true\">");
	 out.println("</head>");
         out.println("<body><p>" +
		     Catalog.getCatalog().getString("viewer.explorerService.sortNotApplicable") +
		     "</p></body>");
	 out.println("</html>");
	 out.flush();
	 out.close();

	 return 3;
      }

      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      // The first pass is encoded as UTF-8 into memory and read back as input for the second pass,
      // so the generated markers are expanded before anything reaches the response.
      PrintWriter pout = new PrintWriter(new OutputStreamWriter(bout, "utf-8"));

      HTMLUtil.copyTemplate(
	 PAGE_PREFIX + "sort.html", pout, dataTable);

      pout.flush();
      bout.flush();

      ByteArrayInputStream bin = new ByteArrayInputStream(bout.toByteArray());

      resp.setContentType(
	 "text/html; charset=" +
	 SreeEnv.getProperty("html.character.encode", "UTF-8"));

      PrintWriter out = service.getWriter(resp);
      HTMLUtil.copyTemplate(bin, out, dataTable1);

      pout.close();
      bout.close();

      out.flush();
      out.close();
      bin.close();

      return 3;
   }

   // view for column selecting
   private int processSelectPage(
      ServiceRequest req, ServiceResponse resp, String servletName,
      int pageNum, int mode, String uPageID, String id, String element,
      boolean createTemp, boolean forceReloadPage) throws IOException
   {
      // Besides the sort page's checks, column selection is refused for section elements and for
      // tables with a freehand layout.
      GroupableInfo info = getGroupableInfo(element, id, req.getPrincipal());
      BindingAttr binding = info != null ? info.getBindingAttr() : null;
      Catalog rcat = Catalog.getCatalog(req.getPrincipal(), Catalog.REPORT);

      if(binding == null || !info.isAdhocEnabled() ||
         (info instanceof SectionElementInfo) ||
         (info instanceof TableElementInfo && ((TableElementInfo) info).getFreehandLayout() != null) ||
	 ((binding.getSummaryAttr() instanceof CrosstabAttr) &&
         !((CrosstabAttr) binding.getSummaryAttr()).isEmpty()))
      {
	 resp.setContentType(
	    "text/html; charset=" +
	    SreeEnv.getProperty("html.character.encode", "UTF-8"));

	 PrintWriter out = service.getWriter(resp);

	 out.println("<html>");
	 out.println("<head>");
	 out.println("<meta http-equiv=\"Content-Type\"content=\"text/html; " +
		     "charset=UTF-8\"/>");
	 out.println("<title>Element Options</title>");
	 out.println("<LINK rel=\"stylesheet\" href=\"" + servletName +
		    "?op=resource&name=theme%2Ecss&type=portal\">");
	 out.println("<LINK rel=\"stylesheet\" href=\"" + servletName +
		    "?op=" + "resource&name=theme%2Ecss&type=portal&style=true&theme=true\">");
	 out.println("</head>");
	 out.println("<body><p>" +
		     Catalog.getCatalog().getString(
		     "viewer.explorerService.selectNotApplicable") + "</p></body>");
	 out.println("</html>");
	 out.flush();
	 out.close();

	 return 3;
      }

      Hashtable dataTable = new Hashtable();

      dataTable.put("reload.script", forceReloadPage ?
         "reloadPageFrame();reloadBrowseFrame();" : "");
      dataTable.put("explorer.js", servletName + SCRIPT_URI);
      dataTable.put("servlet", servletName);
      dataTable.put("ID", Tool.byteEncode(id));
      dataTable.put("eid", Tool.byteEncode(element));
	  dataTable.put("sessionid", HTMLUtil.getSessionID(req));
      dataTable.put("uPageID", uPageID);
      dataTable.put("mode", Integer.toString(mode));

      PageLocation currLoc = engine.getPageLocation(id, element, null);
      String alias = ((ElementInfo) info).getProperty("alias");

      dataTable.put("pn", currLoc != null ?
	 Integer.toString(currLoc.getPageIndex()) : Integer.toString(pageNum));
      dataTable.put("elem", (alias == null || alias.length() == 0) ? element :
		    alias);

      PostBindingAttr postBind = binding.getPostBindingAttr();
      ColumnSelectionAttr post = null;
      SummaryAttr summary = binding.getSummaryAttr();
      // flatten is the count of leading flattened group columns; those rows are listed as plain
      // labels without a checkbox or move arrows, and processSelect does not change their
      // visibility.
      int flatten = summary instanceof GroupAttr ? ((GroupAttr) summary).getFlattenGroupCount() : 0;
      // hide is true when a column selection has already been applied after binding. In that case
      // that applied list is shown, together with its hidden columns.
      boolean hide = postBind != null && postBind.getColumnSelectionAttr().getFieldCount() > 0;

      // With createTemp the unapplied edit in tempCSMap for this report wins; without it any such
      // edit is dropped so the page starts from stored state.
      if(createTemp) {
	 post = (ColumnSelectionAttr)tempCSMap.get(id);
      }
      else {
	 tempCSMap.remove(id);
      }

      if(post == null) {
	 post = hide ? postBind.getColumnSelectionAttr() :
                       binding.getColumnSelectionAttr();
      }

      ColumnSelectionAttr pre = binding.getColumnSelectionAttr();
      // fields follows the order of post, but keeps only entries whose matching binding field
      // exists and is visible. The other slots stay null and are counted as hidden while rows are
      // written.
      Field[] fields = new Field[post.getFieldCount()];

      for(int i = 0; i < post.getFieldCount(); i++) {
	 Field fld = pre.contains(post.getField(i));

	 if(fld != null && fld.isVisible()) {
	    fields[i] = post.getField(i);
	 }
      }

      StringBuffer colList = new StringBuffer();
      int hidden = 0;
      int visiFieldCount = 0;

      // visiFieldCount is the number of rows that will be listed and is used to decide where the
      // down arrows end.
      for(int i = 0; i < fields.length; i++) {
	 if(fields[i] != null) {
	    if(hide || createTemp || fields[i].isVisible()) {
	       visiFieldCount++;
	    }
	 }
      }

      // Each text id has the form "attribute@key" and is split at the first '@' into a map from
      // attribute to key. The map supplies localized column labels through the report catalog.
      String[] ids = (String[]) engine.getObject("getTextIDs", id, element);
      Hashtable table = new Hashtable();

      for(int i = 0; ids != null && i < ids.length; i++) {
	 int index = ids[i].indexOf("@");

	 table.put(ids[i].substring(0, index),
		   ids[i].substring(index + 1, ids[i].length()));
      }

      // Attribute names serve as labels and map keys only when no two fields share one; otherwise
      // the full field names are used so rows stay distinct.
      boolean unique = isAttributeUnique(post);

      for(int i = 0; i < fields.length; i++) {
	 if(fields[i] != null && (hide || createTemp || fields[i].isVisible())) {
	    String color = fields[i].isVisible() ? "checked" : "";
	    String attr = unique ? fields[i].getAttribute() : fields[i].getName();
	    String key = (String) table.get(attr);
	    String iattr = rcat.getIDString(key);
	    // The label is the catalog text for the mapped key when that key is non-empty and has a
	    // text; otherwise it is the catalog string for the attribute itself.
	    attr = key != null && !key.equals("") && iattr != null ? iattr : rcat.getString(attr);

	    colList.append("<tr>");

	    // i - hidden is the position among the listed rows. With flatten 1, for example, row 0 is
	    // a plain label, and row 1 gets a checkbox but no up arrow, so nothing can move above the
	    // flattened columns.
	    if(i - hidden < flatten) {
	       colList.append("<td width=\"8\"></td>");
	       colList.append("<td width=\"150\" style=\"\">" + attr + "</td>");
	       colList.append("<td width=\"10\"></td><td width=\"10\"></td>");
	    }
	    else {
	       // The checkbox name is "__" plus the escaped, byte-encoded field text plus "__";
	       // processSelect rebuilds the same name to read whether the box was checked.
	       colList.append("<td align\"right\" width=1><input type=\"checkbox\" name=\"__" +
			      Tool.escape(Tool.byteEncode(fields[i].toString())) + "__" +
			      "\" " + color + " align=\"top\"/></td>");
	       colList.append("<td width=\"150\" style=\"\">" + attr + "</td>");

	       // The up arrow's name carries the listed position, such as "up2", which processSelect
	       // turns into a swap of fields 1 and 2.
	       if(i - hidden > flatten) {
		  colList.append("<td width=\"10\"><img style=\"cursor:hand\" name=\"up" +
				 (i - hidden) + "\" " + "align=\"top\" border=\"0\" " +
				 "src=\"" + servletName + SUtil.getConcat(servletName) +
				 "op=Resource&name=" +
				 "web%2fimages%2fcolup.gif\" " +
				 " onclick=\"javascript:" + "document.form1.move.value='up" + (i - hidden) +
				 "';" + "document.form1.submit();\" /></td>");
	       }
	       else {
		  colList.append("<td width=\"10\"></td>");
	       }

	       // The down arrow is named and tested with the raw index i, and it is written while i is
	       // below the last listed position.
	       if(i < visiFieldCount - 1) {
		  colList.append("<td width=\"10\"><img style=\"cursor:hand\" name=\"down" +
				 i + "\" " + "align=\"top\" " + "border=\"0\" " +
				 "src=\"" + servletName + SUtil.getConcat(servletName) +
				 "op=Resource&name=web%2fimages%2fcoldown.gif\" " +
				 " onclick=\"javascript:" + "document.form1.move.value='down" + i +
				 "';" + "document.form1.submit();\" /></td>");
	       }
	       else {
		  colList.append("<td width=\"10\"></td>");
	       }
	    }

	    colList.append("</tr>");
	 }
	 else {
	    hidden++;
	 }
      }

      dataTable.put("col.list", colList.toString());

      resp.setContentType(
	 "text/html; charset=" +
	 SreeEnv.getProperty("html.character.encode", "UTF-8"));

      PrintWriter out = service.getWriter(resp);

      HTMLUtil.copyTemplate(
	 PAGE_PREFIX + "select.html", out, dataTable);

      out.flush();
      out.close();

      return 3;
   }

   // view for setting filters
   private int processFilterPage(ServiceRequest req, ServiceResponse resp,
      String servletName, int pageNum, int mode, String uPageID,
      String id, String element, boolean forceReloadPage) throws Exception
   {
      // Filtering is also refused for elements inside a subreport. info is never dereferenced when
      // null, because a null info leaves binding null, which marks the request forbidden.
      GroupableInfo info = getGroupableInfo(element, id, req.getPrincipal());
      BindingAttr binding = info != null ? info.getBindingAttr() : null;
      boolean forbidden = binding == null || ((binding.getSummaryAttr() instanceof CrosstabAttr) &&
         !((CrosstabAttr) binding.getSummaryAttr()).isEmpty()) ||
         (engine.getElementInfo(element, id, req.getPrincipal()) != null &&
         engine.getElementInfo(element, id, req.getPrincipal()).isInSubreport());

      if(!forbidden && info.isAdhocEnabled()) {
         Hashtable dataTable = new Hashtable();
	 Hashtable dataTable1 = new Hashtable();
	 
	 dataTable.put("reload.script", forceReloadPage ?
            "reloadPageFrame();reloadBrowseFrame();" : "");
         dataTable.put("explorer.js", servletName + SCRIPT_URI);
         dataTable.put("servlet", servletName);
         dataTable.put("ID", Tool.byteEncode(id));
         dataTable.put("eid", Tool.byteEncode(element));
		 dataTable.put("sessionid", HTMLUtil.getSessionID(req));
         dataTable.put("uPageID", uPageID);
         dataTable.put("mode", Integer.toString(mode));
         dataTable.put("html.character.encode",
		       SreeEnv.getProperty("html.character.encode", "UTF-8"));

         PageLocation currLoc = engine.getPageLocation(id, element, null);
	 String alias = ((ElementInfo) info).getProperty("alias");

	 dataTable.put("pn", currLoc != null ?
	    Integer.toString(currLoc.getPageIndex()) : Integer.toString(pageNum));
	 dataTable.put("elem", (alias == null || alias.length() == 0) ? element : alias);
	 
	 // fldcnt is the number of binding columns, hidden ones included, matching the col0, col1 and
	 // later names that createFilterList writes.
	 dataTable.put("fldcnt", new Integer(
	    binding.getColumnSelectionAttr().getFieldCount()));

	 // createFilterList returns false when no column is visible, and the request then falls
	 // through to the not-applicable page below.
	 if(createFilterList(req, resp, servletName, id, element,
			     (SRPrincipal)req.getPrincipal(), dataTable, dataTable1))
	 {
	    ByteArrayOutputStream bout = new ByteArrayOutputStream();
	    PrintWriter pout = new PrintWriter(new OutputStreamWriter(bout, "utf-8"));

	    HTMLUtil.copyTemplate(
	       PAGE_PREFIX + "filter.html", pout, dataTable);

	    pout.flush();
	    bout.flush();

	    ByteArrayInputStream bin = new ByteArrayInputStream(bout.toByteArray());

	    resp.setContentType("text/html");

	    PrintWriter out = service.getWriter(resp);
	    HTMLUtil.copyTemplate(bin, out, dataTable1);

	    pout.close();
	    bout.close();

	    out.flush();
	    out.close();
	    bin.close();
	 }
	 else {
	    forbidden = true;
	 }
      }

      // Exactly one page is written per request: either the two-pass filter page above or this
      // message, shown when forbidden is set or ad hoc changes are off.
      if(forbidden || !info.isAdhocEnabled()) {
	 resp.setContentType(
	    "text/html; charset=" +
	    SreeEnv.getProperty("html.character.encode", "UTF-8"));

	 PrintWriter out = service.getWriter(resp);

	 out.println("<html>");
	 out.println("<head>");
	 out.println("<meta http-equiv=\"Content-Type\"content=\"text/html; " +
		     "charset=UTF-8\"/>");
	 out.println("<title>Element Options</title>");
	 out.println("<LINK rel=\"stylesheet\" href=\"" + servletName +
		    "?op=resource&name=theme%2Ecss&type=portal\">");
	 out.println("<LINK rel=\"stylesheet\" href=\"" + servletName +
		    "?op=" + "resource&name=theme%2Ecss&type=portal&style=true&theme=true\">");
	 out.println("</head>");
         out.println("<body><p>" +
		     Catalog.getCatalog().getString(
		     "viewer.explorerService.filterNotApplicable") +
		     "</p></body>");
	 out.println("</html>");

	 out.flush();
	 out.close();
      }

      return 3;
   }

   /**
    * Fills out with the sort rows and out1 with their option arrays and defaults. It returns false
    * when there is no binding or no field to sort on, which tells the caller to show the
    * not-applicable page.
    */
   private boolean createSortList(ServiceRequest req,
			       ServiceResponse resp,
			       String ID,
			       String element,
			       SRPrincipal principal,
			       Hashtable out,
                  Hashtable out1) throws Exception
   {
      StringBuffer sortList = new StringBuffer();
      BindingAttr binding = getGroupableInfo(element, ID, req.getPrincipal()).getBindingAttr();
      Catalog rcat = Catalog.getCatalog(req.getPrincipal(), Catalog.REPORT);

      if(binding == null) {
	 return false;
      }

      ColumnSelectionAttr selection = binding.getColumnSelectionAttr();
      PostBindingAttr postBinding = binding.getPostBindingAttr();
      ColumnSelectionAttr post = postBinding != null ?
	 postBinding.getSortingAttr() : null;
      Enumeration fields = post != null ? post.getFields() : null;
      Vector list = new Vector();

      for(int i = 0; i < selection.getFieldCount(); i++) {
	 if(selection.getField(i).isVisible()) {
	    list.add(selection.getField(i));
	 }
      }

      // A table bound as summary only is sorted on its group fields and then its aggregate fields,
      // in place of the visible columns.
      BindingOption bind = binding.getBindingOption();

      if(bind instanceof TableOption && ((TableOption) bind).isSummaryOnly()) {
	 list.clear();

	 SummaryAttr summary = binding.getSummaryAttr();
	 Enumeration groups = summary.getGroupFields();
	 Enumeration aggrs = summary.getAggregateFields();

	 while(groups.hasMoreElements()) {
	    list.add(groups.nextElement());
	 }

	 while(aggrs.hasMoreElements()) {
	    list.add(aggrs.nextElement());
	 }
      }

      if(list.size() == 0) {
	 return false;
      }

      String[] ids = (String[]) engine.getObject("getTextIDs", ID, element);
      Hashtable table = new Hashtable();

      for(int i = 0; ids != null && i < ids.length; i++) {
	 int index = ids[i].indexOf("@");

	 table.put(ids[i].substring(0, index),
		   ids[i].substring(index + 1, ids[i].length()));
      }

      boolean unique = isAttributeUnique(selection);
      // Both arrays begin with an empty entry, so each select list offers a blank choice meaning
      // no sort at that position; the labels sit in values and the byte-encoded names in keys.
      String[] values = new String[list.size() + 1];
      values[0] = "";
      String[] keys = new String[list.size() + 1];
      keys[0] = "";

      for(int i = 0; i < list.size(); i++) {
	 Field fld = (Field) list.elementAt(i);

         // Get the encoded name of the column as the value for the list.
         keys[i + 1] = Tool.byteEncode(fld.getName());
	 values[i + 1] = unique ? fld.getAttribute() : fld.getName();

	 String key = (String) table.get(values[i + 1]);
	 String cuk = rcat.getIDString(key);
	 values[i + 1] = key != null && !key.equals("") && cuk != null ?
	    cuk : rcat.getString(values[i + 1]);
      }

      // One row is written for each sortable field, so with three fields the page offers three
      // sort levels, each with its own column list and direction list.
      for(int i = 0; i < values.length - 1; i++) {
         out1.put("sort" + i + ".list.text", values);
         out1.put("sort" + i + ".list", keys);
	 out1.put("dir" + i + ".list", sortDirs);

	 sortList.append("<tr>");
	 sortList.append("<td width=\"190\" align=\"left\">");
	 sortList.append("<select name=\"sort" + i + "\" " +
			"style=\"" + "width: 180px\">");

         sortList.append("$(sort" + i + ".list)#(options)");

	 sortList.append("</select>");
	 sortList.append("</td>");
	 sortList.append("<td>");
	 sortList.append("<select name=\"dir" + i + "\" " +
			"style=\"" + "width: 100px\">");

         sortList.append("$(dir" + i + ".list)#(options)");

	 sortList.append("</select>");
	 sortList.append("</td>");
	 sortList.append("</tr>");

	 // The current sorting fields are taken in order as defaults for rows 0, 1 and so on. A field
	 // whose order is 2 selects Descending, so a single sort on B descending preselects B and
	 // Descending in row 0.
	 if(fields != null && fields.hasMoreElements()) {
            Field fld = (Field) fields.nextElement();

            out1.put("sort" + i + ".list.def", Tool.byteEncode(fld.getName()));
            out1.put("dir" + i + ".list.def",
		     2 == fld.getOrder() ? sortDirs[1] : sortDirs[0]);
         }
      }

      out.put("sort.list", sortList.toString());

      return true;
   }

   private boolean createFilterList(ServiceRequest req,
                                    ServiceResponse resp,
                                    String servletName,
                                    String ID,
                                    String element,
                                    SRPrincipal principal,
                                    Hashtable out,
                                    Hashtable out1) throws Exception
   {
      StringBuffer filterList = new StringBuffer();
      // Builds the filter rows into out and their operator lists and defaults into out1, and reads
      // any conditions already applied from the post binding.
      BindingAttr binding = getGroupableInfo(element, ID, req.getPrincipal()).getBindingAttr();
      Catalog rcat = Catalog.getCatalog(req.getPrincipal(), Catalog.REPORT);

      if(binding == null) {
	 return false;
      }

      ColumnSelectionAttr selection = binding.getColumnSelectionAttr();
      PostBindingAttr postBinding = binding.getPostBindingAttr();
      ConditionList conList =
	 postBinding != null ? postBinding.getConditionAttr().getConditionList() : null;
      int visiFieldCount = 0;
      boolean unique = isAttributeUnique(selection);

      String[] ids = (String[]) engine.getObject("getTextIDs", ID, element);
      Hashtable table = new Hashtable();

      for(int i = 0; ids != null && i < ids.length; i++) {
	 int index = ids[i].indexOf("@");

	 table.put(ids[i].substring(0, index),
		   ids[i].substring(index + 1, ids[i].length()));
      }

      // The row index i is the field's index in the full selection, hidden fields included, so
      // "col3" always refers to selection field 3; processFilter reads the same names with the
      // same indices.
      for(int i = 0; i < selection.getFieldCount(); i++) {
	 Field fld = selection.getField(i);

	 if(fld.isVisible()) {
	    String attr = unique ? fld.getAttribute() : fld.getName();
	    String key = (String) table.get(attr);
	    String cuk = rcat.getIDString(key);
	    attr = key != null && !key.equals("") && cuk != null ?
	       cuk : rcat.getString(attr);

	    visiFieldCount++;
	    ConditionItem item = null;

	    if(conList != null) {
	       item = conList.getConditionItem(fld);
	    }

            // Numeric and date columns get an operator list filled from compOps plus a value
            // input. Other columns get one free text box.
            if(fld.getTypeNode().isNumber() || fld.getTypeNode().isDate()) {
	       filterList.append("<tr>");
	       filterList.append("<td align=\"left\" valign=\"top\" width=\"110\" style=\"\">" +
			      attr + "</td>");
	       filterList.append("<td>" +
			      "<select name=\"col" + i + "op\" " + "style=\"" +
			      "width: 67px\">");

               filterList.append("$(col" + i + "op.list)#(options)");

	       filterList.append("</select>" + "&nbsp;");

	       // The hidden col field carries the submitted value and col_edit is the visible box.
	       // Both are prefilled from the first value of an existing condition, whose operator
	       // becomes the list's default.
	       if(fld.getTypeNode().isNumber()) {
		  if(item != null) {
		     filterList.append("<input type=\"hidden\" name=\"col" + i +
				    "\" value=\"" +
				    item.getCondition().getValue(0) + "\"/>");
		     filterList.append("<input type=\"text\" name=\"col" + i +
				    "_edit\" value=\"" +
				    item.getCondition().getValue(0) +
				    "\" style=\"width: 100px\"/></td>");

                     out1.put("col" + i + "op.list.def",
			      getOperationStr(item.getCondition()));
		  }
		  else {
		     filterList.append("<input type=\"hidden\" name=\"col" + i + "\" value=\"\"/>");
		     filterList.append("<input type=\"text\" name=\"col" + i +
				       "_edit\" " +
				       "style=\"width: 100px\"/></td>");
		  }
	       }
	       else {
		  SimpleDateFormat format = null;
		  String calType = null;
		  String selectedValue = null;
		  String selectedValue_ = null;
		  String date_prefix = "";
		  // Without an existing date condition the field is prefilled with the current time.
		  Date value =
		     item != null && item.getCondition().getValue(0) instanceof Date ?
		     (Date) item.getCondition().getValue(0) : new Date();
		  String formatStr = "";
		  String tformatStr = "";

                  // The data type picks the display format and the calendar type passed to
                  // showCalendar. Only plain dates carry the "^DATE^" prefix, which
                  // getConditionObject strips before parsing. A date-like type other than date,
                  // timeInstant or time is skipped by the continue.
                  if(fld.getDataType().equals("date")) {
		     format = SUtil.getDateFormat();
		     selectedValue = Tool.formatDate(value);
		     formatStr = format.toPattern();
		     tformatStr = formatStr.trim();
		     calType = "Date," + Tool.toConstantInJavaScript(tformatStr, "'");
		     date_prefix = "^DATE^";
		     selectedValue_ = format.format(value);
                  }
                  else if(fld.getDataType().equals("timeInstant")) {
		     format = SUtil.getDateTimeFormat();
		     selectedValue = Tool.formatDateTime(value);
		     formatStr = format.toPattern();
		     tformatStr = formatStr.trim();
		     calType = "DateTime," + Tool.toConstantInJavaScript(tformatStr, "'");
		     selectedValue_ = format.format(value);
                  }
                  else if(fld.getDataType().equals("time")) {
		     format = SUtil.getTimeFormat();
		     selectedValue = Tool.formatTime(value);
		     formatStr = format.toPattern();
		     tformatStr = formatStr.trim();
		     calType = "Time," + Tool.toConstantInJavaScript(tformatStr, "'");
		     selectedValue_ = format.format(value);
		  }
		  else {
		     continue;
		  }

		  String fname = "col" + i;

		  if(item != null) {
                     out1.put("col" + i + "op.list.def",
			      getOperationStr(item.getCondition()));
		  }

		  filterList.append("<input type=\"hidden\" " + "name=\"" + fname + "\" value=\"" +
				 date_prefix + selectedValue + "\" />");
		  filterList.append("<input type=\"hidden\" " + "name=\"" + fname + "_edit\" value=\"" +
				 date_prefix + selectedValue + "\" />");
		  filterList.append("<input type=\"text\" " +
				 "name=\"" + fname + "_display" + "\" " + "value=\"" +
				 selectedValue_ + "\" " + "readonly " +
				 "style=\"width: 100px\"/>" + "&nbsp;");
		  filterList.append("<input type=\"hidden\" " +
			"name=\"" + fname + "_tformat" + "\" " + "value=\"" +
			formatStr + "\" />");
		  filterList.append("<IMG style='cursor:hand' " +
			"align=\"top\" " + "border=\"0\" " +
			"src=\"" + servletName + SUtil.getConcat(servletName) +
			"op=Resource&name=" + "web%2fimages%2fcalendar.gif\" " +
			" onclick=\"javascript:showCalendar(" +
			"'" + fname + "'" + "," + "'" + servletName + "'" +
			"," + "'" + calType + "', null, null, true" + ")\" />" + "</td>");
	       }

	       filterList.append("</tr>");
               // Every numeric or date row shares the same compOps array as its operator options,
               // so index 0 always means no filter.
               out1.put("col" + i + "op.list", compOps);
	    }
	    else {
	       // A text column's value is typed into a box kept in a div named col{i}div, and any
	       // existing condition value is prefilled as the default.
	       filterList.append("<tr>");
	       filterList.append("<td align=\"left\" width=\"110\" style=\"\">" + attr + "</td>");
	       filterList.append("<td><div id=\"col" + i + "div\">");
	       filterList.append("<input type=\"hidden\" name=\"col" + i + "\" value=\"" +
				 (item != null ? item.getCondition().getValue(0) : "") +
				 "\"/><input type=\"text\" name=\"col" + i + "_edit\" value=\"" +
				 (item != null ? item.getCondition().getValue(0).toString() : "") +
				 "\" style=\"width: 170px\"/></div></td>");
	       filterList.append("</tr>");

	       if(item != null) {
		  out1.put("col" + i + ".list.def", item.getCondition().getValue(0));
	       }
	    }
	 }
      }

      out.put("filter.list", filterList.toString());

      // The page is worth showing only when at least one visible column produced a row.
      return visiFieldCount > 0;
   }

   /**
    * Maps the operator symbols to condition settings: ">" becomes operation 4 without equal, ">="
    * operation 4 with equal, "=" operation 1, "<=" operation 3 with equal, and "<" operation 3
    * without equal. "(All)" or an unknown symbol leaves the condition as it is.
    */
   private void setConditionOperation(String str, Condition condition) {
      if(str.equals(compOps[1])) {
	 condition.setOperation(4);
	 condition.setEqual(false);
      }
      else if(str.equals(compOps[2])) {
	 condition.setOperation(4);
	 condition.setEqual(true);
      }
      else if(str.equals(compOps[3])) {
	 condition.setOperation(1);
      }
      else if(str.equals(compOps[4])) {
	 condition.setOperation(3);
	 condition.setEqual(true);
      }
      else if(str.equals(compOps[5])) {
	 condition.setOperation(3);
	 condition.setEqual(false);
      }
   }

   /**
    * Reverses setConditionOperation, so a stored condition shows the symbol it was built from; any
    * other operation number shows as "(All)".
    */
   private String getOperationStr(Condition condition) {
      String op = compOps[0];

      switch(condition.getOperation()) {
      case 1:
	 op = compOps[3];
	 break;
      case 3:

	 if(condition.isEqual()) {
	    op = compOps[4];
	 }
	 else {
	    op = compOps[5];
	 }

	 break;
      case 4:

	 if(condition.isEqual()) {
	    op = compOps[2];
	 }
	 else {
	    op = compOps[1];
	 }

	 break;
      }

      return op;
   }

   private int processSort(ServiceRequest req, ServiceResponse resp,
			   String servletName, String id,
			   String element, int mode,
			   int pageNum, String uPageID)
     throws Exception
   {
      // Rebuilds the whole sorting from the sort0/dir0, sort1/dir1 parameters and onward until the
      // first missing index. With clear the loop never runs and an empty sorting is stored, which
      // removes all sorting.
      GroupableInfo info = getGroupableInfo(element, id, req.getPrincipal());
      BindingAttr binding = info.getBindingAttr();
      ColumnSelectionAttr pre = binding.getColumnSelectionAttr();
      boolean clear = "true".equals(req.getParameter("clear"));

      if(binding.getPostBindingAttr() == null) {
	 binding.setPostBindingAttr(new PostBindingAttr());
      }

      PostBindingAttr postBinding = binding.getPostBindingAttr();
      ColumnSelectionAttr post = new ColumnSelectionAttr();
      String sort = null;

      for(int i = 0; (sort = req.getParameter("sort" + i)) != null && !clear; i++) {
	 // An empty value is a row left blank, which adds no sort level but does not stop the loop.
	 if(sort.length() > 0) {
	    sort = Tool.byteDecode(sort);

	    // 2 is descending, 1 is ascending
	    int order = sortDirs[1].equals(req.getParameter("dir" + i)) ? 2 : 1;

	    // The chosen name is looked up in the binding's column selection and the field is cloned,
	    // so setting its order leaves the binding's own field alone; a name not found there is
	    // ignored.
	    for(int j = 0; j < pre.getFieldCount(); j++) {
	       Field tmpField = pre.getField(j);

	       if(tmpField.getName().equals(sort)) {
		  Field field = (Field) tmpField.clone();
		  field.setOrder(order);
		  post.addField(field);
		  break;
	       }
	    }
	 }
      }

      // The new sorting is stored, the element info goes back to the engine and the report is
      // regenerated before the sort page is redrawn with a reload of the page and browse frames.
      postBinding.setSortingAttr(post);
      engine.setElementInfo((ElementInfo) info, element, id);

      RepletRequest gen =
	 service.createRequest("dhtmlservice", req, resp, true);

      engine.generateReplet(id, gen);

      return processOptionPage(req, resp, servletName, id, mode, pageNum, uPageID,
			       "sort", element, true);
   }

   private int processSelect(ServiceRequest req, ServiceResponse resp,
			     String servletName, String id,
			     String element, int mode,
			     int pageNum, String uPageID)
     throws Exception
   {
      GroupableInfo info = getGroupableInfo(element, id, req.getPrincipal());
      BindingAttr binding = info.getBindingAttr();
      SummaryAttr summary = binding.getSummaryAttr();
      int flatten = summary instanceof GroupAttr ? ((GroupAttr) summary).getFlattenGroupCount() : 0;

      if(binding.getPostBindingAttr() == null) {
	 binding.setPostBindingAttr(new PostBindingAttr());
      }

      PostBindingAttr postBinding = binding.getPostBindingAttr();
      // Clear starts again from the columns of the binding
      boolean clear = "true".equals(req.getParameter("clear"));
      // An edit in progress for this report is kept in tempCSMap between requests, and clear
      // discards it.
      ColumnSelectionAttr colSlct = clear ? null : (ColumnSelectionAttr)tempCSMap.get(id);

      // A new edit starts from the applied post-binding selection when it has fields. Otherwise it
      // starts from clones of the binding's columns, visible first and then hidden, each group in
      // its own order; for example A (visible), B (hidden), C (visible) becomes A, C, B.
      if(colSlct == null) {
	 if(postBinding.getColumnSelectionAttr().getFieldCount() > 0 && !clear) {
	    colSlct = postBinding.getColumnSelectionAttr();
	 }
	 else {
	    colSlct = new ColumnSelectionAttr();
	    ColumnSelectionAttr pre = binding.getColumnSelectionAttr();
	    Vector hidden = new Vector();

	    for(int i = 0; i < pre.getFieldCount(); i++) {
	       if(pre.getField(i).isVisible()) {
		  colSlct.addField((Field) pre.getField(i).clone());
	       }
	       else {
		  hidden.add(pre.getField(i).clone());
	       }
	    }

	    for(int i = 0; i < hidden.size(); i++) {
	       colSlct.addField((Field) hidden.get(i));
	    }
	 }

	 tempCSMap.put(id, colSlct);
      }

      String moveStr = req.getParameter("move");
      boolean flush = false;

      // Checkbox states are applied from the first column after the flattened ones; a box that was
      // not checked is absent from the request, which makes its column invisible.
      for(int i = flatten; i < colSlct.getFieldCount() && !clear; i++) {
	 String hidden =
	    req.getParameter("__" +
                             Tool.escape(Tool.byteEncode(colSlct.getField(i).toString())) + "__");

	 colSlct.getField(i).setVisible(hidden != null);
      }

      // A move only reorders the pending edit: "up3" swaps fields 2 and 3 and "down3" swaps fields
      // 3 and 4. The edit stays in tempCSMap and nothing is applied.
      if(moveStr != null && (moveStr.startsWith("up") || moveStr.startsWith("down"))) {
	 String move = moveStr.startsWith("down") ? "down" : "up";
	 int srcField = Integer.parseInt(move.equals("down") ? moveStr.substring(4)
					 : moveStr.substring(2));

	 if(move.equals("down")) {
	    colSlct.exchangeField(srcField, srcField + 1);
	 }
	 else {
	    colSlct.exchangeField(srcField - 1, srcField);
	 }
      }
      else {
	 // Any submit that is not a move applies the edit to the post binding, drops the pending copy
	 // and regenerates the report.
	 postBinding.setColumnSelectionAttr(colSlct);

	 tempCSMap.remove(id);

	 flush = true;

	 RepletRequest gen =
	    service.createRequest("dhtmlservice", req, resp, true);

	 engine.generateReplet(id, gen);
      }

      // createTemp is true so the page shows the pending edit after a move; flush asks for the
      // reload scripts only after an apply.
      return processSelectPage(req, resp, servletName, pageNum, mode, uPageID,
			       id, element, true, flush);
   }

   private int processFilter(ServiceRequest req, ServiceResponse resp,
			     String servletName, String id,
			     String element, int mode,
			     int pageNum, String uPageID)
      throws Exception
    {
	// The getColumns action answers an asynchronous request with the value lists for the text
	// columns and changes no filter.
	if("getColumns".equals(req.getParameter("action"))) {
	    getColumns(req, resp, id, element);
	    return 3;
	}

      GroupableInfo info = getGroupableInfo(element, id, req.getPrincipal());
      BindingAttr binding = info.getBindingAttr();
      ColumnSelectionAttr pre = binding.getColumnSelectionAttr();
      boolean clear = "true".equals(req.getParameter("clear"));

      if(binding.getPostBindingAttr() == null) {
	 binding.setPostBindingAttr(new PostBindingAttr());
      }

      PostBindingAttr postBinding = binding.getPostBindingAttr();

      ConditionAttr filter = new ConditionAttr();
      ConditionList conList = filter.getConditionList();
      String col = null;

      // A new condition list replaces the old one, built from col{i} and col{i}op over the
      // binding's columns. A column is skipped when its value is missing, empty or "(All)", or
      // when its operator is "(All)".
      for(int i = 0; i < pre.getFieldCount() && !clear; i++) {
	 col = Tool.byteDecode(req.getParameter("col" + i));

	 if(col == null || col.equals(FILTER_ALL) || col.length() == 0 ||
	    compOps[0].equals(req.getParameter("col" + i + "op"))) {
	    continue;
	 }

	 Field field = pre.getField(i);
	 Condition temp = new Condition(field.getDataType());
	 temp.setCaseSensitive(false);
	 String op = req.getParameter("col" + i + "op");

	 // A missing operator counts as "=", which setConditionOperation turns into operation 1.
	 if(op == null) {
	    op = "=";
	 }

	 // A value that cannot be converted to the column's data type is logged and the column is left
	 // out, while the other columns still filter.
	 Object value = getConditionObject(field.getDataType(), col);

	 if(value == null) {
	    SreeLog.print("Invalid filter value: " + col, SreeLog.WARNING);
	    continue;
	 }

	 setConditionOperation(op, temp);

	 temp.addValue(value);

	 // A JunctionOperator goes between items only, never before the first, so one condition gives
	 // a one-item list.
	 if(conList.getSize() > 0) {
	    conList.append(new JunctionOperator());
	 }

	 conList.append(new ConditionItem(field, temp, 0));
      }

      postBinding.setConditionAttr(filter);

      // The detail state is reset with each new filter, so details hidden before the filter was
      // applied show again.
      postBinding.setDetailAttr(new DetailAttr());

      engine.setElementInfo((ElementInfo) info, element, id);

      RepletRequest gen =
	 service.createRequest("dhtmlservice", req, resp, true);

      engine.generateReplet(id, gen);

      return processOptionPage(req, resp, servletName, id, mode, pageNum, uPageID,
			       "filter", element, true);
   }

   /**
    * Get the column values for the element.
    * @param req servlet request.
    * @param resp servlet response.
    * @param rid replet ID.
    * @param elem the element ID.
    */
   private void getColumns(ServiceRequest req, ServiceResponse resp, String rid, String elem)
      throws RepletException, RemoteException
    {
        // Writes an empty result when the element has no binding; the forbidden check below then
        // stops any second write.
        GroupableInfo info = getGroupableInfo(elem, rid, req.getPrincipal());
	BindingAttr binding = info == null ? null : info.getBindingAttr();
	XMLContainer col = new XMLContainer();

	if(binding == null) {
	    HTMLUtil.writeAJAXResult(col, resp);
	}

	boolean forbidden = binding == null || ((binding.getSummaryAttr() instanceof CrosstabAttr) &&
						 !((CrosstabAttr) binding.getSummaryAttr()).isEmpty()) ||
			     (engine.getElementInfo(elem, rid, req.getPrincipal()) != null &&
			      engine.getElementInfo(elem, rid, req.getPrincipal()).isInSubreport());

	// Only visible text columns get value lists. Numeric and date columns use typed inputs
	// instead, and a formula field is included only once it has been processed.
	if(!forbidden && info.isAdhocEnabled()) {
	    ColumnSelectionAttr pre = binding.getColumnSelectionAttr();

	    for(int i = 0; i < pre.getFieldCount(); i++) {
		Field field = pre.getField(i);

		if(!field.isVisible()) {
		    continue;
		}

		if(field.getTypeNode().isNumber() ||
	       field.getTypeNode().isDate())
		continue;

		Catalog catalog = Catalog.getCatalog(null);

		try {
		    if(!(field instanceof FormulaField) || ((FormulaField) field).isProcessed()) {
				// The value query asks for at most 1001 rows, and a list that reaches 1001 entries
				// is replaced by an empty one. Such a column then offers only "(All)" instead of
				// an overlong list.
				Integer mrows = new Integer(1001);
				VariableTable params = new VariableTable();
				params.put("__HINT_MAX_ROWS__", mrows.toString());
				ItemList vals = assistant.getAvailableValues(
				    binding.getSourceAttr(), field, req.getPrincipal(),
				    field.getDataType(), rid, elem, params);
				vals = vals == null || vals.size() >= mrows.intValue() ? new ItemList() : vals;
				ItemList vals2 = vals;
				// A result with more than one item is read as a pair of nested lists, values at
				// item 0 and display labels at item 1; otherwise the same list gives both values
				// and labels.
				if(vals.size() > 1) {
					vals2 = (ItemList) vals.getItem(1);
					vals = (ItemList) vals.getItem(0);
				}
				// The entry for column i has the form "(All)~~v1~~v2__LABLE__" followed by the
				// localized "(All)" and "~~l1~~l2". For values x and y that is
				// "(All)~~x~~y__LABLE__" plus the localized labels.
				StringBuffer buf = new StringBuffer();
				buf.append(FILTER_ALL);

				for(int j = 0; j < vals.size(); j++) {
					buf.append("~~" + vals.getItem(j));
				}

				buf.append("__LABLE__");
				buf.append(catalog.getString(FILTER_ALL));

				for(int j = 0; j < vals2.size(); j++) {
					buf.append("~~" + catalog.getString(vals2.getItem(j) + ""));
				}

				col.put("col" + i, buf.toString());
			}
		}
		catch(Exception ex) {
	    SreeLog.print(ex, SreeLog.ERROR);
		}
	    }

	    HTMLUtil.writeAJAXResult(col, resp);
	}
    }

   /**
    * Strips the six-character "^DATE^" prefix that the filter page adds to dates, then parses with
    * the date, time-instant or time parser, or with Condition.getObject for other types. Any parse
    * failure is logged and gives null, which processFilter treats as an invalid value.
    */
   private Object getConditionObject(String type, String val) {
      if(val.startsWith("^DATE^")) {
	 val = val.substring(6);
      }

      Object obj = null;

      try {
	 if(type.equals("date")) {
	    obj = Tool.parseDate(val);
	 }
	 else if(type.equals("timeInstant")) {
	    obj = Tool.parseDateTime(val);
	 }
	 else if(type.equals("time")) {
	    obj = Tool.parseTime(val);
	 }
	 else {
	    obj = Condition.getObject(type, val);
	 }
      }
      catch(Exception ex) {
	 SreeLog.print(ex, SreeLog.ERROR);
	 obj = null;
      }

      return obj;
   }

   /**
    * Unwraps a WrappedElementInfo and returns null for info that is not groupable, so callers that
    * dereference the result need a groupable element.
    */
   private GroupableInfo getGroupableInfo(String elem, String rid, Principal user)
      throws RemoteException
   {
      ElementInfo next = engine.getElementInfo(elem, rid, user);

      if(next instanceof WrappedElementInfo) {
	 next = ((WrappedElementInfo) next).unwrap();
      }

      return next instanceof GroupableInfo ? (GroupableInfo) next : null;
   }

   /**
    * Keeps an existing wrapper by placing the new info inside it, and stores the bare info only
    * when nothing wrapped was there.
    */
   private void setGroupableInfo(GroupableInfo gbi, String elem, String rid, Principal user)
      throws RemoteException
   {
      ElementInfo next = engine.getElementInfo(elem, rid, user);

      if(next instanceof WrappedElementInfo) {
	 ((WrappedElementInfo) next).setElementInfo((ElementInfo) gbi);
      }
      else {
	 next = (ElementInfo) gbi;
      }

      engine.setElementInfo(next, elem, rid);
   }

   private int processSearchPage(ServiceRequest req, ServiceResponse resp,
				 String servletName, String id, int mode,
				 int pageNum, String uPageID,
				 String view) throws IOException
   {
      // The view is narrowed to "basic" or "advanced", and any other value becomes basic.
      Catalog catalog = Catalog.getCatalog(req.getPrincipal());

      if(view == null || view.length() == 0 ||
	 (!view.equals("basic") && !view.equals("advanced")))
      {
	 view = "basic";
      }

      DHTMLPage arg = new DHTMLPage(servletName);
      String scStr;

      // A request carrying mode registers a fresh SearchResult with no condition, replacing any
      // earlier one for this report; later requests without mode use the stored one. clear empties
      // its condition and edit reloads the stored string, while the default branch starts an empty
      // form.
      if(req.getParameter("mode") != null) {
	 registerSearchResult(id, null, mode, uPageID);
	 scStr = genEmptySCStr(id);

      }
      else if(req.getParameter("clear") != null) {
	 SearchResult result = getSearchResult(id);

	 if(result == null) {
	    arg.writeBody(
	       getErrorMsg(catalog.getString("viewer.searchService.repletExpired")));
	    resp.setDHTMLPage(arg);

	    return 2;
	 }

	 result.setSCStr(null);

	 scStr = genEmptySCStr(id);
      }
      else if(req.getParameter("edit") != null) {
	 SearchResult result = getSearchResult(id);

	 if(result == null) {
	    arg.writeBody(
	       getErrorMsg(catalog.getString("viewer.searchService.repletExpired")));
	    resp.setDHTMLPage(arg);

	    return 2;
	 }

	 scStr = result.getSCStr();
      }
      else if(!view.equals("advanced") && !view.equals("basic")) {
	 arg.writeBody(
	    getErrorMsg(catalog.getString("viewer.searchService.unknownOp")));
	 resp.setDHTMLPage(arg);

	 return 2;
      }
      else {
	 SearchResult result = getSearchResult(id);

	 if(result == null) {
	    arg.writeBody(
	       getErrorMsg(catalog.getString("viewer.searchService.repletExpired")));
	    resp.setDHTMLPage(arg);

	    return 2;
	 }

	 scStr = genEmptySCStr(id);
      }

      // The condition string is byte-encoded before it goes into the template.
      scStr = Tool.byteEncode(scStr);

      Hashtable dataTable = new Hashtable();
      String clearLocation = servletName + "?op=" + "explorer_showsearch" + "&ID=" +
	 Tool.byteEncode(id) + "&clear=true&view=" + view + "&pn=" + pageNum;

      dataTable.put("html.character.encode",
		    SreeEnv.getProperty("html.character.encode", "UTF-8"));
      dataTable.put("servlet", servletName);
      dataTable.put("op", "explorer_searchresult");
      dataTable.put("ID", Tool.byteEncode(id));
      dataTable.put("view", view);
      dataTable.put("sessionid", HTMLUtil.getSessionID(req));
      dataTable.put("searchCondition", scStr);
      dataTable.put("explorer.js", servletName + SCRIPT_URI);
      dataTable.put("search.js", servletName + SEARCH_SCRIPT_URI);
      dataTable.put("mode", Integer.toString(mode));
      dataTable.put("pn", Integer.toString(pageNum));
      dataTable.put("uPID", uPageID);
      dataTable.put("repository.tree.width",
		    SreeEnv.getProperty("repository.tree.width", "25%"));
      dataTable.put("clearLocation", clearLocation);
      // the default search scope
      List values = new ArrayList();
      List labels = new ArrayList();

      // The scope list always offers "All", offers "Table" when the report has any table, crosstab
      // table or cube table, and offers "Text" when it has text, text boxes or painters. The scan
      // stops once all four kinds have been seen.
      ElementIdentity[] elements = engine.getElementList(id, true);
      boolean hasText = false;
      boolean hasTextBox = false;
      boolean hasTable = false;
      boolean hasPainter = false;

      for(int i = 0; i < elements.length; i++) {
	 String type = elements[i].getType();

	 if(type.equalsIgnoreCase("text")) {
	    hasText = true;
	 }
	 else if(type.equalsIgnoreCase("textbox")) {
	    hasTextBox = true;
	 }
	 else if(type.equalsIgnoreCase("table") ||
		 type.equalsIgnoreCase("table_crosstab") ||
		 type.equalsIgnoreCase("cube_table"))
	 {
	    hasTable = true;
	 }
	 else if(type.equalsIgnoreCase("painter")) {
	    hasPainter = true;
	 }

	 if(hasText && hasTextBox && hasTable && hasPainter) {
	    break;
	 }
      }

      labels.add(catalog.getString("All"));
      values.add("All");

      if(hasTable) {
	 labels.add(catalog.getString("Table"));
	 values.add("Table");
      }

      if(hasText || hasTextBox || hasPainter) {
	 labels.add(catalog.getString("Text"));
	 values.add("Text");
      }

      String[] array = new String[labels.size()];
      labels.toArray(array);
      String[] array1 = new String[values.size()];
      values.toArray(array1);
      dataTable.put("target_list", array);
      dataTable.put("target_list.values", array1);
      dataTable.put("target_list.def", array[0]);

      resp.setContentType("text/html");

      PrintWriter out = service.getWriter(resp);

      if(view.equals("basic")) {
         dataTable.put("advancedSearchLocation", servletName + "?op=" +
                       "explorer_showsearch" + "&ID=" +
                       Tool.byteEncode(id) + "&view=" + "advanced" + "&pn=" + pageNum);
         HTMLUtil.copyTemplate(
            PAGE_PREFIX + "search.html", out, dataTable);
      }
      else {
         // The advanced form gets the trimmed date, date-time and time patterns, plus calendar
         // type strings such as "Date," followed by the escaped pattern for its date pickers.
         SimpleDateFormat dateTimeFormat = SUtil.getDateTimeFormat();
         SimpleDateFormat dateFormat = SUtil.getDateFormat();
         SimpleDateFormat timeFormat = SUtil.getTimeFormat();
         String datetimeF = dateTimeFormat.toPattern().trim();
         String dateF = dateFormat.toPattern().trim();
         String timeF = timeFormat.toPattern().trim();
         String tm_datetime = "DateTime," + Tool.toConstantInJavaScript(datetimeF, "'");
         String tm_date = "Date," + Tool.toConstantInJavaScript(dateF, "'");
         String tm_time = "Time," + Tool.toConstantInJavaScript(timeF, "'");

	 dataTable.put("tfmt_datetime", datetimeF);
	 dataTable.put("tfmt_date", dateF);
	 dataTable.put("tfmt_time", timeF);
	 dataTable.put("tm_datetime", tm_datetime);
	 dataTable.put("tm_date", tm_date);
	 dataTable.put("tm_time", tm_time);

         String calendargif =
	    servletName + "?op=Resource&name=" +
	    Tool.byteEncode("/fendato/sree/web/images/calendar.gif");
         String calendarjs =
	    servletName + "?op=Resource&name=" +
	    Tool.byteEncode("/fendato/sree/web/calendar.js");
         String tooljs =
	    servletName + "?op=Resource&name=" +
	    Tool.byteEncode("/fendato/sree/internal/markup/tool.js");
         String browsercheckjs =
	    servletName + "?op=Resource&name=" +
	    Tool.byteEncode("/fendato/sree/internal/markup/browserCheck.js");

         dataTable.put("calendar.gif", calendargif);
         dataTable.put("calendar.js", calendarjs);
         dataTable.put("tool.js", tooljs);
         dataTable.put("browserCheck.js", browsercheckjs);
		 dataTable.put("explorer.js", servletName + SCRIPT_URI);
   	     dataTable.put("search.js", servletName + SEARCH_SCRIPT_URI);
         dataTable.put("textName", "value");
	 dataTable.put("basicSearchLocation", servletName + "?op=" + "explorer_showsearch" +
		       "&ID=" + Tool.byteEncode(id) + "&view=" + "basic" + "&pn=" + pageNum);

         HTMLUtil.copyTemplate(
            PAGE_PREFIX + "searchadv.html", out, dataTable);
      }

      out.flush();
      out.close();

      return 3;
   }

   private int processSearchResult(ServiceRequest req, ServiceResponse resp,
				   String servletName, String id, int pageNum,
				   String view)
      throws IOException
   {
      // Without a report id there is nothing to search, so only a hint page is written.
      if(id == null || "".equals(id)) {
         resp.setContentType("text/html");

         PrintWriter out = service.getWriter(resp);

         out.println("<html>");
         out.println("<head>");
         out.println("<meta http-equiv=\"Content-Type\"content=\"text/html; " +
                    "charset=UTF-8\"/>");
         out.println("<title>Search Result</title>");
         out.println("<LINK rel=\"stylesheet\" href=\"" + servletName +
                    "?op=resource&name=theme%2Ecss&type=portal\">");
         out.println("<LINK rel=\"stylesheet\" href=\"" + servletName +
		     "?op=" + "resource&name=theme%2Ecss&type=portal&style=true&theme=true\">");
         out.println("</head>");
	 out.println("<body><p style=\"text-align: left;\">" +
		     Catalog.getCatalog().getString(
		     "viewer.explorerService.searchSel") + "</p></body>");
         out.println("</html>");

         out.flush();
         out.close();

         return 3;
      }

      // A non-empty scStr parameter replaces the stored condition, which drops the cached hits so
      // they are searched again.
      String scKey = "scStr";
      String scStr = Tool.byteDecode(req.getParameter(scKey));
      SearchResult result = getSearchResult(id);
      Catalog catalog = Catalog.getCatalog(req.getPrincipal());

      if(result == null) {
	 DHTMLPage arg = new DHTMLPage(servletName);
	 arg.writeBody(getErrorMsg(catalog.getString("viewer.searchService.repletExpired")));
	 resp.setDHTMLPage(arg);

	 return 2;
      }

      if(scStr != null && scStr.length() > 0) {
        result.setSCStr(scStr);
      }

      // Mode and page id come from the stored result, not from this request, so the tree links
      // match the search form that created them.
      int mode = result.getMode();

      String uPID = result.getUPID();
      String uPageID;

      if(uPID == null || uPID.length() == 0) {
	 uPageID = "";
      }
      else {
	 uPageID = "&uPageID=" + uPID;
      }

      HeadingTarget[] targets = getHeadingTargets(id);

      // With no headings yet the loading page is written with searchLink set, so the retry comes
      // back as a search tree.
      if(targets == null) {
	 return writeTree(null, req, resp, servletName, id, mode,
			  pageNum, uPID, uPageID, false, false, false, true);
      }

      // Heading targets (idx is their array index) and hits (idx is -1) are merged and sorted by
      // page location, so each hit comes after the headings before it in reading order.
      ArrayList pageLocations = new ArrayList();
      ArrayList realTargets = new ArrayList();

      // collect all page locations, and page locations from heading targets
      for(int i = 0; i < targets.length; i++) {
	 pageLocations.add(new ResultPageLocation(targets[i].getLocation(), i));
      }

      for(int i = 0; i < result.getPageLocationCount(); i++) {
	 pageLocations.add(new ResultPageLocation(result.getPageLocation(i), -1));
      }

      // sort the page locations collected above
      Collections.sort(pageLocations, new PageLocationComparator());
      HashSet summaryTargets = new HashSet();

      // iterate through the collected page locations
      for(int i = 0; i < pageLocations.size(); i++) {
	 ResultPageLocation rloc = (ResultPageLocation) pageLocations.get(i);

	 // For a hit, the targets already placed are searched from the latest backwards for the
	 // heading it falls under; '#' paths and other hits are skipped.
	 if(rloc.idx < 0) {
	    StringBuffer targetPath = new StringBuffer();

	    // iterator through the heading targets collected so far
	    for(int j = realTargets.size() - 1; j >= 0; j--) {
	       HeadingTarget t2 = (HeadingTarget) realTargets.get(j);

	       if(t2.getPath().startsWith("#") || t2.getType() == 4) {
		  continue;
	       }

	       int pageIdx = rloc.loc.getPageIndex(),
		   htTargetIndex = t2.getLocation().getPageIndex(),
		   paintableIdx = rloc.loc.getPaintableIndex(),
		   targetPaintableIdx = t2.getLocation().getPaintableIndex();
	       StylePage tmpPage = engine.getPage(id, pageIdx);

	       // When the page of the hit cannot be loaded the search for a parent stops, and the hit
	       // is placed at the top level.
	       if(tmpPage == null) {
		  break;
	       }

	       // the result must be in the same element as the target
	       if(t2.getType() == 1 && htTargetIndex != -1) {
		  StylePage tmpPg2 =
		     pageIdx == htTargetIndex ? tmpPage : engine.getPage(id, htTargetIndex);

		  if(tmpPg2 == null) {
		     break;
		  }

		  ReportElement elem1 = tmpPage.getPaintable(paintableIdx).getElement();
		  ReportElement elem2 = tmpPg2.getPaintable(targetPaintableIdx).getElement();

		  if(!elem1.getFullName().equals(elem2.getFullName())) {
		     continue;
		  }
	       }

	       Paintable tmpPainter = tmpPage.getPaintable(paintableIdx);

	       // skip table header
	       if(t2.getType() == 3 &&
	          tmpPainter instanceof TablePaintable)
	       {
		  TableLens tmpTable = ((TablePaintable) tmpPainter).getTable();

		  if(tmpTable.getHeaderRowCount() > 0 &&
		     rloc.loc.getRow() < tmpTable.getHeaderRowCount())
		  {
		     continue;
		  }
	       }

	       // results in a section or table, or under other target types,
	       // are placed under the target in the same page region
	       if(rloc.loc.isInSection() || rloc.loc.isInTable() ||
		  t2.getType() != 3 && t2.getType() != 2 && t2.getType() != 1)
	       {
		  if(rloc.loc.getPageRegion() != t2.getLocation().getPageRegion()) {
		     continue;
		  }

		  ReportElement elem = tmpPage.getPaintable(paintableIdx).getElement();

		  // skip table total summary
		  if(elem instanceof TableElementDef) {
		     int row = rloc.loc.getRow();
		     TableLens filterTable =
			((TableElementDef) elem).getFilterTable();

		     if(filterTable instanceof AbstractConditionFilter) {
			filterTable = ((AbstractConditionFilter) filterTable).getTable();
		     }

		     if(filterTable instanceof GroupedSortFilter) {
			filterTable = ((GroupedSortFilter) filterTable).getTable();
		     }

		     if(filterTable instanceof AbstractGroupedTable) {
			boolean isSummaryRow =
			   ((AbstractGroupedTable) filterTable).isSummaryRow(row);
			boolean isGrandSummary =
			   (((AbstractGroupedTable) filterTable).hasGrandSummary() &&
			    row == ((AbstractGroupedTable) filterTable).getRowCount() - 1);

			// With html.grouping.toc on, a hit in a summary or grand summary row attaches to a
			// type 3 target only when the row's summary level equals the target's group level.
			if(SreeEnv.getProperty("html.grouping.toc", "true").equals("true") &&
			   (isSummaryRow || isGrandSummary) && t2.getType() == 3 &&
			   ((AbstractGroupedTable) filterTable).getSummaryLevel(row) !=
			   t2.getGroupLevel())
			{
			   continue;
			}
		     }
		  }
		  // skip text before table/crosstab
		  else if(t2.getType() == 3 &&
			  elem instanceof TextElementDef &&
			  rloc.loc.isInSection() && rloc.loc.getRow() == Integer.MAX_VALUE)
		  {
		     continue;
		  }

		  targetPath.append(t2.getPath());
		  targetPath.append(pathToken);
		  break;
	       }
	    }

	    String fullPath = targetPath.toString();

	    // Every prefix of the parent path that ends before a pathToken is recorded as a heading
	    // that leads to a hit. For "A..:..B..:.." the set gains "A" and "A..:..B".
	    for(int j = 0; j < fullPath.length();) {
	       int token = fullPath.indexOf(pathToken, j);

	       if(token != -1) {
		  summaryTargets.add(fullPath.substring(0, token));
		  j = token + 1;
	       }
	       else {
		  break;
	       }
	    }

	    // The hit's label is its description with line breaks turned into spaces and trimmed. With
	    // no parent found it becomes a top-level path.
	    targetPath.append(
	       rloc.loc.getDescription().replace('\n', ' ').replace('\r', ' ').trim());

	    realTargets.add(new HeadingTarget(
	       targetPath.toString(), rloc.loc, 4));
	 }
	 else {
	    // A heading target joins the list unless a heading with the same path is already there, so
	    // repeated headings appear once.
	    HeadingTarget target = targets[rloc.idx];
	    boolean found = false;

	    // skip a heading target already added with the same path
	    for(int j = realTargets.size() - 1; j >= 0; j--) {
	       HeadingTarget t2 = (HeadingTarget) realTargets.get(j);

	       if(t2.getType() != 4 && target.getPath().equals(t2.getPath())) {
		  found = true;
		  break;
	       }
	    }

	    if(!found) {
	       realTargets.add(targets[rloc.idx]);
	    }
	 }
      }

      // remove heading targets that do not dominate any search results
      for(int i = realTargets.size() - 1; i >= 0; i--) {
	 HeadingTarget target = (HeadingTarget) realTargets.get(i);

	 if(target.getType() != 4) {
	    if(!summaryTargets.contains(target.getPath())) {
	       realTargets.remove(target);
	    }
	 }
      }

      HeadingTarget[] targetArray = new HeadingTarget[realTargets.size()];
      realTargets.toArray(targetArray);

      // The search tree is drawn without detail decorators or option updates, with a forced reload
      // and searchLink set, so its nodes call displaySearchResult.
      return writeTree(targetArray, req, resp, servletName, id, mode, pageNum,
		       uPID, uPageID, true, false, false, true);
   }

   int processSearchReportPage(ServiceRequest req, ServiceResponse resp,
			       String servletName, String id, int mode,
			       int pageNum, String uPID,
			       String uPageID) throws IOException
   {
      boolean generated = false;
      String locStr = req.getParameter("loc");
      Catalog catalog = Catalog.getCatalog(req.getPrincipal());
      DHTMLPage arg = new DHTMLPage(servletName);
      PageLocation pnLoc = null;
      SearchResult result = getSearchResult(id);

      try {
	 // The location comes from the loc parameter, and one that cannot be parsed as a number ends
	 // the request with an error page and the return value 2.
	 pnLoc = PageLocation.parseURLString(locStr);
      }
      catch(NumberFormatException ex) {
	 SreeLog.print(ex, SreeLog.ERROR);
	 arg.writeBody(
	    getErrorMsg(catalog.getString("viewer.explorerService.invalidPageLocation")));
	 resp.setDHTMLPage(arg);

	 return 2;
      }

      PageGenerator generator = service.getPageGenerator(
	 id, pnLoc.getPageIndex(), createProperties(req), uPageID, mode,
	 req.getPrincipal(), servletName, req.isForceTable(),
	 req.isFrameSupported(), req.isFloatToolbarSupported(), req.isForcePDFPopup(),
	 arg);

      // No generator for that page gives an error page naming the page index, and the method then
      // returns 2.
      if(generator == null) {
	 arg.writeBody(getErrorMsg(catalog.getString(
	    "viewer.explorerService.generatingPageErrorParam",
	    new Integer(pnLoc.getPageIndex()))));
	 resp.setDHTMLPage(arg);
      }
      else {
	 // The chosen hit is highlighted with true and every other hit on the same page with false.
	 // When no search is registered, only the chosen hit is marked.
	 generator.highlight(pnLoc, true);

	 // highlight all the result on the same page
	 if(result != null) {
	    for(Enumeration e = result.getPageLocationsOnPage(pnLoc.getPageIndex());
	        e.hasMoreElements(); )
	    {
	       generator.highlight((PageLocation) e.nextElement(), false);
	    }
	 }

	 generator.generate(arg);

	 generated = true;

	 resp.setDHTMLPage(arg);
      }

      return generated ? 1 : 2;
   }

   /**
    * Counts the path segments, so "A..:..B" has depth 2.
    */
   private int getTargetDepth(HeadingTarget target) {
      return Tool.split(target.getPath(), pathToken, false).length;
   }

   /**
    * The parent path is the child's path up to its last pathToken: "A..:..B" has parent "A". A
    * top-level child has no parent path, and the result is then false.
    */
   private boolean isParentTargetOf(HeadingTarget parent, HeadingTarget child) {
      int idx = child.getPath().lastIndexOf(pathToken);
      String parentPath = idx < 0 ? null : child.getPath().substring(0, idx);

      return parent.getPath().equals(parentPath);
   }

   /**
    * The first written node that is the child's parent decides. When no parent has been written
    * yet the child counts as collapsed and is hidden.
    */
   private boolean isParentExpanded(Vector nodes, HeadingTarget child) {
      for(int i = 0; i < nodes.size(); i++) {
	 BrowseTreeNode parent = (BrowseTreeNode) nodes.elementAt(i);
	 HeadingTarget parentTarget = parent.getTarget();

	 if(isParentTargetOf(parentTarget, child)) {
	    return parent.isExpanded();
	 }
      }

      return false;
   }

   // The tree node has following icons and decorator.
   // <icon><decorator><tip><name><script>
   private class BrowseTreeNode {
      /**
       * Each setter fills fields that toString prints as the JSTreeNode argument list.
       * setDecorator can create and attach a PostBindingAttr to the element's binding as a side
       * effect.
       */
      public BrowseTreeNode(ServiceRequest req, String servletName, String id,
			    HeadingTarget target, boolean showControl, boolean searchMode,
			    boolean expanded, boolean selected,
			    boolean parent, String path)
	 throws RemoteException
      {
	 setIcons(servletName, target);
	 setLabel(target);
	 setLabelTip(target);
	 setScript(target, id, searchMode);
	 setDecorator(req, servletName, id, target, showControl, parent);
	 setProperties(target, expanded, selected, parent, path);
      }

      private void setIcons(String servletName, HeadingTarget target) {
	 // Types 1 and 2 get the table icons, types 3 and 7 the group icon for every state, type 4 the
	 // search-result icons and any other type the heading icons; the open and closed icons are
	 // always the same here.
	 switch(target.getType()) {
	 case 1:
	 case 2:
	    openFolder = servletName + tableFolder;
	    closedFolder = servletName + tableFolder;
	    leaf = servletName + tableLeaf;
	    break;
	 case 3:
	 case 7:
	    openFolder = servletName + groupLeaf;
	    closedFolder = servletName + groupLeaf;
	    leaf = servletName + groupLeaf;
	    break;
	 case 4:
	    openFolder = servletName + searchFolder;
	    closedFolder = servletName + searchFolder;
	    leaf = servletName + searchLeaf;
	    break;
	 default:
	    // heading, section folder
	    openFolder = servletName + headingFolder;
	    closedFolder = servletName + headingFolder;
	    leaf = servletName + headingLeaf;
	 }
      }

      private void setLabel(HeadingTarget target) {
	 // The label is the last path segment, so "A..:..B" shows "B", escaped for a double-quoted
	 // script string.
	 int idx = target.getPath().lastIndexOf(pathToken);

	 if(idx < 0) {
	    label = target.getPath();
	 }
	 else {
	    label = target.getPath().substring(idx + pathToken.length());
	 }

         label = Tool.toConstantInJavaScript(label, "\"");
      }

      private void setLabelTip(HeadingTarget target) {
	 StringBuffer sb = new StringBuffer();

	 // Summary values are [name, value] pairs joined as "name: value|name: value". A null value
	 // shows only the name, and with no pairs the field holds the literal null.
	 for(Enumeration e = target.getSummaryValues(); e.hasMoreElements(); ) {
	    Object[] arr = (Object[]) e.nextElement();

	    if(sb.length() > 0) {
	       sb.append("|");
	    }

	    sb.append(Tool.toConstantInJavaScript(arr[0].toString(), "\""));
	    sb.append(": ");

	    if(arr[1] != null) {
	       sb.append(Tool.toConstantInJavaScript(arr[1].toString(), "\""));
	    }
	 }

	 if(sb.length() == 0) {
	    labelTip = "null";
	 }
	 else {
	    labelTip = '"' + sb.toString() + '"';
	 }
      }

      private void setScript(HeadingTarget target, String id, boolean searchMode)
	 throws RemoteException
      {
	 PageLocation location = target.getLocation();

	 // In search mode only hits get a click script that shows the result. Heading nodes there do
	 // nothing when clicked.
	 if(searchMode) {
	    if(target.getType() == 4) {
	       script = "\"" + "displaySearchResult('" + location.getURLString() + "')" + "\"";
	    }
	    else {
	       script = "null";
	    }
	 }
	 else {
	    Paintable paintable = (engine.getPage(id, location.getPageIndex())).
			  getPaintable(location.getPaintableIndex());
	    // The anchor name is "page#targetP_R": page 2, paintable 5, row 0 gives "2#target5_0".
	    // Types 1 and 2 also pass the element's full name so the option view can switch to that
	    // element.
	    String target_name = location.getPageIndex() + "#target" +
			location.getPaintableIndex() + "_" + location.getRow();
	    String n = null;

	    if(target.getType() == 2 ||
	       target.getType() == 1)
	    {
	       n = "'" + paintable.getElement().getFullName() + "'";
	    }
	    else {
	       n = "null";
	    }

            // refresh option view when tree node is clicked.
	    // location is '(page)#(anchor_name)'
	    script = "\"" + "refreshOptionView(" + n +
                         ", '" + target_name + "')" + "\"";
	 }
      }

      // set decorator and decorator script
      private void setDecorator(ServiceRequest req,
				String servletName, String id,
				HeadingTarget next, boolean showControl, boolean parent)
	 throws RemoteException
      {
	 // Base row and group level stay -1 except for type 3 nodes, which pass their own values on to
	 // toggleDetails.
	 boolean show = false;
	 int baseRow = -1;
	 int groupLevel = -1;

	 // Types 1 and 2 get the toggle only when controls are shown and the node has children; type 3
	 // gets it whenever controls are shown.
	 if(next.getType() == 2 ||
	    next.getType() == 1)
	 {
	    if(showControl && parent) {
	       show = true;
	    }
	 }
	 else if(next.getType() == 3 && showControl) {
	    show = true;
	    baseRow = next.getBaseRow();
	    groupLevel = next.getGroupLevel();
	 }

	 if(show) {
	    GroupableInfo info =
	       getGroupableInfo(next.getElementID(), id, req.getPrincipal());
	    BindingAttr binding = null;
	    Catalog catalog = Catalog.getCatalog(req.getPrincipal());

	    // Without groupable info or a binding the node has no decorator at all.
	    if(info == null ||
	       ((binding = info.getBindingAttr()) == null))
	    {
	       decorator = "null";
	       decoratorTip = "null";
	       decoratorScript = "null";

	       return;
	    }

	    PostBindingAttr postBinding = null;

	    if((postBinding = binding.getPostBindingAttr()) == null) {
	       binding.setPostBindingAttr(postBinding = new PostBindingAttr());
	    }

	    String path = next.getPath();

	    PageLocation location = next.getLocation();

	    if(next.getType() == 4) {
	       path += "displaySearchResult('" + location.getURLString() + "')";
	    }

	    decoratorScript = "\"" +
		      "toggleDetails('" + // element, page, row, level, path, expanded_nodes, selected_node
		      next.getElementID() + "', " + "'" +
		      next.getLocation().getPageIndex() + "', " +
		      baseRow + ", " + groupLevel + ", " + "'" + Tool.byteEncode(path) + "', " +
			  "tree.expanded" + ", " +
		      "tree.selectedNodePath())" +
		      "\"";

	    // Once every detail of the element is hidden, group nodes lose their toggle; the table
	    // node still offers the action that reverses it.
	    if(postBinding.getDetailAttr().isAllDetailsHidden() &&
	       next.getType() == 3)
	    {
	       decorator = "null";
	       decoratorTip = "null";
	       decoratorScript = "null";
	    }
	    else if(postBinding.getDetailAttr().isDetailsHidden(baseRow, groupLevel, next.getPath()))
	    {
	       decorator = "\"" + servletName + detailsHidden + "\"";
	       decoratorTip = "\"" + catalog.getString("viewer.explorerService.showDetails") + "\"";
	    }
	    else {
	       decorator = "\"" + servletName + detailsShown + "\"";
	       decoratorTip = "\"" + catalog.getString("viewer.explorerService.hideDetails") + "\"";
	    }
	 }
	 else if(next.getType() == 7) {
	    decorator = "\"" + servletName + searchLeaf + "\"";
	    decoratorTip = "null";
	    decoratorScript = "null";
	 }
	 else {
	    decorator = "null";
	    decoratorTip = "null";
	    decoratorScript = "null";
	 }
      }

      private void setProperties(HeadingTarget next, boolean expanded,
				 boolean selected, boolean parent, String path)
      {
	 target = next;
	 this.expanded = expanded;
	 this.selected = selected;
	 hasChildren = parent;
	 this.path = path;
      }

      public HeadingTarget getTarget() {
	 return target;
      }

      public boolean isExpanded() {
	 return expanded;
      }

      /**
       * The values appear in the order JSTreeNode expects; createTreeNode adds the key path and
       * type at the end. labelTip, script and the decorator fields already hold either quoted text
       * or the literal null.
       */
      public String toString() {
	 String p = Tool.toConstantInJavaScript(Tool.byteEncode(path), "\"");

         return "\"" + openFolder + "\", " + "\"" + closedFolder + "\", " + "\"" +
                leaf + "\", " + "\"" + label + "\", " + labelTip + ", " + script + ", " +
                decorator + ", " + decoratorTip + ", " + decoratorScript + ", " +
                expanded + ", " + selected + ", " + hasChildren + ", " + "\"" + p + "\"";
	 }

      /**
       * The target is kept so that isParentExpanded can compare later targets against this node.
       */
      private HeadingTarget target = null;
      // icons
      private String openFolder = null;
      private String closedFolder = null;
      private String leaf = null;
      // name
      private String label = null;
      private String labelTip = null;
      // target script
      private String script = null;
      // status and decorator script
      private String decorator = null;
      private String decoratorTip = null;
      private String decoratorScript = null;
      private boolean expanded = false;
      private boolean selected = false;
      private boolean hasChildren = false;
      private String path = null;
   }

   /**
    * Registering replaces any earlier search for the same report id, which drops its condition and
    * cached hits.
    */
   private void registerSearchResult(String id, String scStr, int mode, String uPageID) {
      SearchResult result = new SearchResult(id, scStr, mode, uPageID);

      results.put(id, result);
   }

   private SearchResult getSearchResult(String id) {
      return (SearchResult) results.get(id);
   }

   // build a search condition string with the table columns and no conditions
   private String genEmptySCStr(String id) throws IOException {
      String[] tableColumns = getTableColumnNames(id);
      StringBuffer buffer = new StringBuffer();

      for(int i = 0; i < tableColumns.length; i++) {
	 if(i != 0) {
	   buffer.append('~');
	 }

	 buffer.append(tableColumns[i]);
      }

      buffer.append("!@#$%");

      buffer.append("~~");

      return buffer.toString();
   }

   private String[] getTableColumnNames(String id) throws IOException {
      // The scan walks every paintable of every page. A negative page count means the count is
      // unknown, and the scan then stops only when a page cannot be loaded.
      int pageCount = engine.getPageCount(id);
      StylePage page = null;
      PageLocation location = new PageLocation();
      Properties properties = new Properties();

      properties.setProperty("", "");

      while(location.getPageIndex() < pageCount || pageCount < 0) {
	 if(location.getPageIndex() != -1) {
	    page = engine.getPage(id, location.getPageIndex());

	    if(page == null) {
	       break;
	    }
	 }

	int index = location.getPaintableIndex();

	// Only table paintables with header rows add names: header row 0 is read across the header
	// columns and then across the columns of the table region on this page.
	if(index >= 0 && page.getPaintableCount() > 0) {
	  Paintable painter = page.getPaintable(index);
	  TableLens table = null;
	  Object colName = null;

	 if(painter instanceof TablePaintable &&
	    (table = ((TablePaintable) painter).getTable()).
	    getHeaderRowCount() > 0)
       {
	   Rectangle tableRegion = ((TablePaintable) painter).getTableRegion();
	   int[][] range = {
		{ 0, table.getHeaderColCount() },
		{ tableRegion.x, tableRegion.x + tableRegion.width },
	   };

	   for(int i = 0; i < range.length; i++) {
	       for(int j = range[i][0]; j < range[i][1]; j++) {
		   colName = table.getObject(0, j);

		   // The Properties object is used as a set keyed by the name, so a column repeated on
		   // later pages is kept once.
		   if(colName != null) {
		       properties.setProperty(colName.toString(),
	                               colName.toString());
		   }
		   }
	       }
	    }
	 }

	 location.setPaintableIndex(location.getPaintableIndex() + 1);

	 // After the last paintable of a page the scan moves on to paintable 0 of the next page.
	 if(location.getPaintableIndex() >= page.getPaintableCount()) {
	  location.setPageIndex(location.getPageIndex() + 1);
	  location.setPaintableIndex(0);
	 }
      }

      String[] colnames = new String[properties.size()];

      // toArray fills colnames itself, since it has exactly the right length, and qsort then sorts
      // that same array, which is returned.
      Tool.qsort(properties.values().toArray(colnames), true);

      return colnames;
   }

   // search all we can find once
   public Vector instantSearch(String id,  String whole)
      throws IOException
   {
      // Searches the whole report from its start with no limit on the number of hits.
      return instantSearch(id, whole, null);
   }

   private Vector instantSearch(String id,  String whole, PageLocation location)
      throws IOException
   {
      return instantSearch(id, whole, location, Integer.MAX_VALUE);
   }

   private Vector instantSearch(String id,  String whole,
				PageLocation location, int found)
      throws IOException
   {
      // The condition string is parsed on every call, so each search sees the current text.
      SearchCondition sc = parseWholeSC(whole);

      return instantSearch(id, sc, location, found);
   }

   private Vector instantSearch(String id, SearchCondition condition)
      throws IOException
   {
      return instantSearch(id, condition, null);
   }

   private Vector instantSearch(String id, SearchCondition condition, PageLocation location)
      throws IOException
   {
      return instantSearch(id, condition, location, Integer.MAX_VALUE);
   }

   private Vector instantSearch(String id, SearchCondition condition,
				PageLocation location, int found)
      throws IOException
   {
      Vector results = new Vector();

      // Each find resumes from the previous hit and a clone of each location is stored. The loop
      // ends at the first null or after found hits.
      for(int i = 0; i < found; i++) {
	 location = findNext(id, condition, location);

	 if(location != null) {
	    results.add(location.clone());
	 }
	 else {
	    break;
	 }
      }

      return results;
   }

   private PageLocation findNext(String id, SearchCondition condition,
				 PageLocation location)
      throws IOException
   {
      // engine.find resumes after the given location and returns null when nothing more matches.
      location = engine.find(id, condition, location);

      return location;
   }

   // the string looks like:
   // ...!@#$%target~caseFlag~wholeWord!@#$%connector~table~op~value~valueType!@#$%...
   private SearchCondition parseWholeSC(String whole) {
      // The header between the first two separators gives target, case flag and whole-word flag.
      // The rest splits into one link per separator, and each link is folded into the condition by
      // parseOneSC in order.
      int index = whole.indexOf("!@#$%");
      int index1 = whole.indexOf("!@#$%", index + 1);
      String[] arr = Tool.split(whole.substring(index + 5, index1), '~');
      String target = arr[0];
      boolean caseFlag = arr[1].equals("true");
      boolean wholeWord = arr[2].equals("true");
      arr = Tool.split(whole.substring(index1 + 5), "!@#$%", false);
      SearchCondition sc = null;

      for(int i = 0; i < arr.length; i++) {
	 sc = parseOneSC(arr[i], sc, target, caseFlag, wholeWord);
      }

      // The finished condition is asked to set descriptions, which processSearchResult uses as the
      // labels of the hit nodes.
      sc.setSetDescription(true);

      return sc;
   }

   // it is for one link search
   private SearchCondition parseOneSC(String one, SearchCondition sc,
				      String target, boolean caseFlag,
				      boolean wholeWord) {
      // A link has five '~' fields: connector, table, operator index, value and value type.
      String[] arr = Tool.split(one, '~');
      String connectorType = arr[0];
      String table = arr[1];
      int op = Integer.parseInt(arr[2]);
      String value = arr[3];
      int valueType = Integer.parseInt(arr[4]);

      // A named table narrows the target to "Table." plus the name. Otherwise "All" becomes null,
      // and the search then runs without a target.
      if(table.length() > 0) {
	 target = "Table." + table;
      }
      else if(target.equals("All")) {
	 target = null;
      }

      Object obj = null;

      // Type 0 keeps the text, and types 1, 2 and 3 parse a timestamp, date or time with the JDBC
      // valueOf formats after stripping any "^DATE^" prefix. Any other type leaves the value null.
      switch(valueType) {
      case 0:
	 obj = value;
	 break;
      case 1:
	 if(value.indexOf("^DATE^") == 0) {
	    value = value.substring(6);
	 }

	 obj = Timestamp.valueOf(value);
	 break;
      case 2:
	 if(value.indexOf("^DATE^") == 0) {
	    value = value.substring(6);
	 }

	 obj = java.sql.Date.valueOf(value);
	 break;
      case 3:
	 if(value.indexOf("^DATE^") == 0) {
	    value = value.substring(6);
	 }

	 obj = Time.valueOf(value);
	 break;
      }

      SearchCondition cond = null;

      // The operator index selects from searchCompareOps for text values and from
      // searchCompareOps_date for the date types.
      if(valueType == DEFAULT) {
	 cond = SearchCondition.compare(target, searchCompareOps[op], obj);
      }
      else {
	 cond = SearchCondition.compare(target, searchCompareOps_date[op], obj);
      }

      cond.setIgnoreCase(!caseFlag);
      cond.setWholeWord(wholeWord);

      // A link's connector joins it to everything parsed before it, without precedence, and the
      // first link's connector is never used. Links L1, L2 (or), L3 (and) give and(L3, or(L2,
      // L1)).
      if(sc == null) {
	 return cond;
      }

      if(connectorType.equals("and")) {
	 return SearchCondition.and(cond, sc);
      }

      return SearchCondition.or(cond, sc);
   }

   /**
    * The engine's '/'-separated paths become pathToken-separated paths, written back into the
    * targets, and "//" stands for a literal slash. "A/B//C" becomes "A..:..B/C".
    */
   private HeadingTarget[] getHeadingTargets(String id) throws RemoteException {
      HeadingTarget[] targets = engine.getHeadingTargets(id);

      if(targets != null) {
	 for(int i = 0; i < targets.length; i++) {
	    StringBuffer bud = new StringBuffer();
	    String p = targets[i].getPath();
	    int idx = p.indexOf("/");
	    int p0 = 0;

	    while(idx >= 0 && idx < p.length()) {
	       // `//' means `/'
	       if(idx < p.length() - 1 && p.charAt(idx + 1) == '/') {
		  ++idx;

		  if(idx < p.length() - 1) {
		     p = p.substring(0, idx) + p.substring(idx + 1);
		     idx = p.indexOf("/", idx + 1);
		  }
		  else {
		     p = p.substring(0, idx);
		     idx = -1;
		  }
	       }
	       else {
		  if(p0 > 0) {
		     bud.append(pathToken);
		  }

		  bud.append(p.substring(p0, idx));
		  p0 = idx + 1;

		  if(p0 < p.length()) {
		     idx = p.indexOf("/", p0);
		  }
		  else {
		     idx = -1;
		  }
	       }
	    }

	    if(p0 > 0) {
	       bud.append(pathToken);
	    }

	    bud.append(p.substring(p0));

	    targets[i].setPath(bud.toString());
	 }
      }

      return sortTargets(targets);
   }

   /**
    * Regroups targets by top-level segment, in order of first appearance, keeping each group's own
    * order. [A, B, A..:..x] becomes [A, A..:..x, B], so every child follows its top-level heading
    * for writeTree.
    */
   private HeadingTarget[] sortTargets(HeadingTarget[] targets) {
      if(targets == null) {
	 return null;
      }

      Vector parentPaths = new Vector();
      Vector newTargets = new Vector();
      String parentPath = null;

      while(newTargets.size() < targets.length) {
	 int i0 = 0;

	 for(int i = 0; i < targets.length; i++) {
	    String path = targets[i].getPath();
	    int k = path.indexOf(pathToken);
	    String temp = k == -1 ? path : path.substring(0, k);

	    if(!parentPaths.contains(temp)) {
	       i0 = i;
	       parentPath = temp;
	       break;
	    }
	 }

	 for(int i = i0; i < targets.length; i++) {
	    String path = targets[i].getPath();
	    int k = path.indexOf(pathToken);
	    String temp = k == -1 ? path : path.substring(0, k);

	    if(!parentPaths.contains(temp) && temp.equals(parentPath)) {
	       newTargets.addElement(targets[i]);
	    }
	 }

	 parentPaths.addElement(parentPath);
      }

      HeadingTarget[] ts = new HeadingTarget[targets.length];

      newTargets.toArray(ts);

      return ts;
   }

   /**
    * True when no two fields share an attribute name, so attribute names alone can label columns.
    */
   private boolean isAttributeUnique(ColumnSelectionAttr csattr) {
      boolean ret = true;
      Set attributes = new HashSet();

      for(int i = 0; i < csattr.getFieldCount(); i++) {
	 if(attributes.contains(csattr.getField(i).getAttribute())) {
	    ret = false;
	    break;
	 }

	 attributes.add(csattr.getField(i).getAttribute());
      }

      return ret;
   }

   private static class ResultPageLocation {
      /**
       * idx is the index in the heading target array, or -1 for a search hit.
       */
      public ResultPageLocation(PageLocation loc, int idx) {
	 this.loc = loc;
	 this.idx = idx;
      }

      public String toString() {
	 return "ExplorerService.ResultPageLocation, loc: " + loc + " idx: " + idx;
      }

      PageLocation loc = null;
      // index in targets
      int idx = -1;
   }

   private static class PageLocationComparator implements Comparator {
      /**
       * Orders by page, then region 1 before others and region 2 after others, then paintable and
       * row; equal locations compare as 0.
       */
      public int compare(Object o1, Object o2) {
	 PageLocation loc1 = ((ResultPageLocation) o1).loc;
	 PageLocation loc2 = ((ResultPageLocation) o2).loc;

	 if(loc1.getPageIndex() < loc2.getPageIndex()) {
	    return -1;
	 }
	 else if(loc1.getPageIndex() > loc2.getPageIndex()) {
	    return 1;
	 }
	 // region 1 sorts first, region 2 sorts last
	 else if((loc1.getPageRegion() == 1 &&
	          loc2.getPageRegion() != 1) ||
	         (loc1.getPageRegion() != 2 &&
		  loc2.getPageRegion() == 2)) {
	    return -1;
	 }
	 else if((loc1.getPageRegion() == 2 &&
	          loc2.getPageRegion() != 2) ||
	         (loc1.getPageRegion() != 1 &&
		  loc2.getPageRegion() == 1)) {
	    return 1;
	 }
	 else if(loc1.getPaintableIndex() < loc2.getPaintableIndex()) {
	    return -1;
	 }
	 else if(loc1.getPaintableIndex() > loc2.getPaintableIndex()) {
	    return 1;
	 }
	 else if(loc1.getRow() < loc2.getRow()) {
	    return -1;
	 }
	 else if(loc1.getRow() > loc2.getRow()) {
	    return 1;
	 }

	 return 0;
      }
   }

   private static class HeadingTargetComparator implements Comparator {
      /**
       * Orders by page, paintable and row, and ties by path text.
       */
      public int compare(Object o1, Object o2) {
	  HeadingTarget ht1 = (HeadingTarget) o1;
	  HeadingTarget ht2 = (HeadingTarget) o2;
		    PageLocation loc1 = ht1.getLocation();
	  PageLocation loc2 = ht2.getLocation();

	  if(loc1.getPageIndex() < loc2.getPageIndex()) {
	      return -1;
	  }
	  else if(loc1.getPageIndex() > loc2.getPageIndex()) {
	      return 1;
	  }
	  else if(loc1.getPaintableIndex() < loc2.getPaintableIndex()) {
	      return -1;
	  }
	  else if(loc1.getPaintableIndex() > loc2.getPaintableIndex()) {
	      return 1;
	  }
	  else if(loc1.getRow() < loc2.getRow()) {
	      return -1;
	  }
	  else if(loc1.getRow() > loc2.getRow()) {
	      return 1;
	  }
         else {
	      return ht1.getPath().compareTo(ht2.getPath());
	  }
      }
   }

   private class SearchResult {
      /**
       * Hits start empty behind a weak reference and are only searched when first asked for.
       */
      public SearchResult(String id, String scStr, int mode, String uPageID) {
	 this.id = id;
	 this.scStr = scStr;
	 this.mode = mode;
	 this.uPID = uPageID;
	 pageLocationsRef = new WeakReference(null);
      }

      public boolean isNextPageExisting(int index) throws IOException {
	 // The next page of hits exists when index plus the page size still falls within the hit
	 // count; the previous check subtracts instead.
	 int from = index + pageLocationPerPage;

	 return from >= 0 && from < getPageLocationCount();
      }

      public boolean isPreviousPageExisting(int index) throws IOException {
	 int from = index - pageLocationPerPage;

	 return from >= 0 && from < getPageLocationCount();
      }

      public PageLocation getPageLocation(int index) throws IOException {
	 Vector pageLocations = getAllPageLocations();

	 return (index >= 0 && index < pageLocations.size()) ?
	    (PageLocation) pageLocations.get(index) : null;
      }

      /**
       * Enumerates the run of hits that starts at the first hit on the page and ends at the first
       * hit on another page; hits after that run are not returned.
       */
      public Enumeration getPageLocationsOnPage(int pageIndex) throws IOException {
	 final Vector pageLocations = getAllPageLocations();
	 final int page = pageIndex;
	 int idx = -1;

	 // find first
	 for(int i = 0; i < pageLocations.size(); i++) {
	    PageLocation next = (PageLocation) pageLocations.get(i);

	    if(next.getPageIndex() == page) {
	       idx = i;
	       break;
	    }
	 }

	 final int startidx1 = idx;

	 return new Enumeration() {
	    public boolean hasMoreElements() {
	       return idx >= 0 && idx < pageLocations.size() &&
		  ((PageLocation) pageLocations.get(idx)).getPageIndex() == page;
	    }

	    public Object nextElement() {
	       return !hasMoreElements() ? null : pageLocations.get(idx++);
	    }

	    int idx = startidx1;
	 };
      }

      public int getPageLocationCount() throws IOException {
	 return getAllPageLocations().size();
      }

      /**
       * When the collector has cleared the list, or none was built, the hits are searched again
       * from the stored string; an empty string gives no hits.
       */
      public Vector getAllPageLocations() throws IOException {
	 Vector pageLocations = (Vector) pageLocationsRef.get();

	 if(pageLocations == null) {
	    if(scStr == null || scStr.length() == 0) {
	       pageLocations = new Vector();
	    }
	    else {
	       pageLocations = instantSearch(id, scStr);
	    }

	    pageLocationsRef = new WeakReference(pageLocations);
	 }

	 return pageLocations;
      }

      public String getID() {
	 return id;
      }

      /**
       * A new condition drops any cached hits so the next read searches again.
       */
      public void setSCStr(String scStr) {
	 this.scStr = scStr;

	 if(pageLocationsRef.get() != null) {
	    pageLocationsRef = new WeakReference(null);
	 }
      }

      public String getSCStr() {
	 return scStr;
      }

      public int getMode() {
	 return mode;
      }

      public String getUPID() {
	 return uPID;
      }

      private String id;
      private String scStr;
      private WeakReference pageLocationsRef;
      private int mode;
      private String uPID;
   }

   private AnalyticRepository engine = null;
   private SreeAssistant assistant = null;
   private RepletService service = null;
   /**
    * results maps report id to its SearchResult and is per instance, while tempCSMap is static and
    * keyed by report id, so pending column edits are shared across all instances.
    */
   private Hashtable results = null;
   // number of search results per page.
   private int pageLocationPerPage = -1;
   /**
    * Template paths are this prefix plus a page name, such as "top.html".
    */
   private static final String PAGE_PREFIX =
      "/fendato/sree/web/markup/explorer_";
   private static final String SCRIPT_URI =
      "?op=" + "Resource" +
      "&name=" + Tool.encodeURL("web/markup/explorer.js");
   private static final String SEARCH_SCRIPT_URI = "?op=" + "Resource" +
	"&name=" + Tool.encodeURL("web/markup/explorer_search.js");
   // search compare operations.
   static final int[] searchCompareOps = {
      1031, 1032, 11, 9, 10, 514, 516, 257, 259, 261, 262
   };
   /**
    * Operator indices from a search link select from searchCompareOps for text values and from
    * this shorter list for date types.
    */
   static final int[] searchCompareOps_date = {
      514, 516, 257, 259, 261, 262
   };
   // value type in search condition.
   static final int DEFAULT = 0;
   static final int TIMEINSTANT = 1;
   static final int DATE = 2;
   /**
    * The four value types match the cases in parseOneSC; only DEFAULT uses the text operator list.
    */
   static final int TIME = 3;
   // the filter on attribute which is all values.
   private static final String FILTER_ALL = "(All)";
   // comparation operations.
   private static final String[] compOps =
     {FILTER_ALL, ">", ">=", "=", "<=", "<"};
   // directions of order.
   private static final String[] sortDirs =
      {"Ascending", "Descending"};
   // this map stores columnselection which has not been applied.
   private static Hashtable tempCSMap = new Hashtable();

   // commands available from this servlet, sorted.
   private static final String[] opCodes = new String[] {
      "explorer_browse",
      "explorer_contentframe",
      "explorer_contentframeset",
      "explorer_details",
      "explorer_filter",
      "explorer_frame",
      "explorer_load",
      "explorer_optiontb",
      "explorer_searchgoto",
      "explorer_searchresult",
      "explorer_searchtb",
      "explorer_select",
      "explorer_showoptions",
      "explorer_showsearch",
      "explorer_sort",
      "explorer_toolbar",
      "explorer_top"
   };

   // Common icons
   private static final String tableFolder =
      "?op=Resource" +
      "&name=" + Tool.encodeURL("web/images/img-table.gif");
   /**
    * Icon URLs are query suffixes appended after the servlet path.
    */
   private static final String tableLeaf =
      "?op=Resource" +
      "&name=" + Tool.encodeURL("web/images/img-table-leaf.gif");
   private static final String headingFolder =
      "?op=Resource" +
      "&name=" + Tool.encodeURL("web/images/img-heading.gif");
   private static final String headingLeaf =
      "?op=Resource" +
      "&name=" + Tool.encodeURL("web/images/img-heading-leaf.gif");
   private static final String groupLeaf =
      "?op=Resource" +
      "&name=" + Tool.encodeURL("web/images/img-group.gif");

   private static final String plusCont =
      "?op=Resource" +
      "&name=" + Tool.encodeURL("web/images/img-plus-cont-0.gif");
   private static final String plusEnd =
      "?op=Resource" +
      "&name=" + Tool.encodeURL("web/images/img-plus-end-0.gif");
   private static final String minusCont =
      "?op=Resource" +
      "&name=" + Tool.encodeURL("web/images/img-minus-cont-0.gif");
   private static final String minusEnd =
      "?op=Resource" +
      "&name=" + Tool.encodeURL("web/images/img-minus-end-0.gif");
   private static final String branchCont =
      "?op=Resource" +
      "&name=" + Tool.encodeURL("web/images/img-branch-cont-0.gif");
   private static final String branchEnd =
      "?op=Resource" +
      "&name=" + Tool.encodeURL("web/images/img-branch-end-0.gif");
   private static final String vertLine =
      "?op=Resource" +
      "&name=" + Tool.encodeURL("web/images/img-vert-line-0.gif");
   private static final String spacer =
      "?op=Resource" +
      "&name=" + Tool.encodeURL("web/images/img-blank.gif");

   private static final String reportFolder =
      "?op=Resource" +
      "&name=" + Tool.encodeURL("web/images/img-report.gif");
   private static final String reportLeaf =
      "?op=Resource" +
      "&name=" + Tool.encodeURL("web/images/img-report-leaf.gif");
   private static final String detailsShown =
      "?op=" + "Resource" +
      "&name=" + Tool.encodeURL("web/images/img-details-shown.gif");
   private static final String detailsHidden =
      "?op=" + "Resource" +
      "&name=" + Tool.encodeURL("web/images/img-details-hidden.gif");
   private static final String searchFolder =
      "?op=Resource" +
      "&name=" + Tool.encodeURL("web/images/img-searchresult.gif");
   private static final String searchLeaf =
      "?op=Resource" +
      "&name=" + Tool.encodeURL("web/images/img-searchresult-leaf.gif");

   // tokens used in ids
   private static final String splitToken = "..;..";
   /**
    * pathToken joins the segments of one path and splitToken joins whole paths in expanded lists,
    * so a path containing "..;.." would not split back correctly.
    */
   private static final String pathToken = "..:..";
}
