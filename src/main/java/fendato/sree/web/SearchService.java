/*
 * Serves the web search feature for a replet's pages: it renders the search form and frames, turns
 * a submitted condition string into a SearchCondition, runs it against the repository and pages
 * the matching locations into HTML result lists and highlighted report pages. processRequest
 * dispatches on the op parameter to one handler per op, and each handler fills a Hashtable of
 * placeholder values that HTMLUtil.copyTemplate writes into an HTML template. State shared between
 * requests lives in the results table, keyed by replet ID, holding one SearchResult per replet. A
 * search-page request carrying "mode" must register that entry first, because the clear, edit,
 * advanced and result requests all fail with an expired-replet message when it is absent. Each
 * SearchResult computes its matches lazily from its condition string and keeps them only behind a
 * weak reference.
 */
package fendato.sree.web;

import fendato.report.Paintable;
import fendato.report.StylePage;
import fendato.report.TableLens;
import fendato.report.internal.TablePaintable;
import fendato.sree.AnalyticRepository;
import fendato.sree.PageLocation;
import fendato.sree.RepletException;
import fendato.sree.RepletRepository;
import fendato.sree.SearchCondition;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.ElementIdentity;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * WebService implementation for searching the pages of a replet.
 */
public class SearchService extends WebService {
   /**
    * Create a new search service.
    */
   public SearchService(RepletRepository engine, RepletService service) {
      super();

      this.engine = engine;
      this.service = service;
      this.results = new Hashtable();

      // The page size for result lists comes from the environment property, defaulting to "30"; a
      // value that does not parse as an int is logged and also falls back to 30.
      String tmp = SreeEnv.getProperty("sree.search.rowperpage", "30");

      try {
         pageLocationPerPage = Integer.parseInt(tmp);
      }
      catch(NumberFormatException ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         pageLocationPerPage = 30;
      }
   }

   /**
    * Process a ServiceRequest, creating a response.
    * @return operation status code.
    */
   @Override
   public int processRequest(ServiceRequest request, ServiceResponse response)
      throws RepletException
   {
      // The op value is matched exactly and case-sensitively here, while supportsOperation
      // lowercases before its lookup.
      String op = request.getParameter("op");

      try {
         if("search_presearch".equals(op)) {
            return processPreSearch(request, response);
         }
         else if("search_searchframe".equals(op)) {
            return processSearchFrame(request, response);
         }
         else if("search_searchpage".equals(op)) {
            return processSearchPage(request, response);
         }
         else if("search_searchresult".equals(op)) {
            return processSearchResult(request, response);
         }
         else if("search_reportpage".equals(op)) {
            return processReportPage(request, response);
         }
      }
      catch(IOException ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         throw new RepletException(ex.toString());
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         throw new RepletException(ex.toString());
      }

      // Reached only when op matched none of the five names, including when op is null.
      throw new RepletException("Unsupported operation found: " + op);
   }

   /**
    * Return true if the given operation code is supported.
    */
   @Override
   public boolean supportsOperation(String op) {
      // Binary search needs opCodes in ascending order, which it is, so a new op code must be
      // inserted in sorted position or lookups may miss it.
      return Arrays.binarySearch(opCodes, op.toLowerCase()) >= 0;
   }

   /**
    * Drop the search result registered for the given replet.
    */
   @Override
   public void destroy(Object o) {
      // The object's string form is used as the replet ID key, so it must match the ID the entry
      // was registered under.
      deregisterSearchResult(o.toString());
   }

   /**
    * Handle search_presearch request. The search request form is 
    *	output here. It is contained in a frame as a preset for performing 
    *	a search.
    * @return operation status code.
    */
   int processPreSearch(ServiceRequest request, ServiceResponse response)
      throws IOException
   {
      // Always returns the successful code; there is no failure path other than an IOException
      // thrown to processRequest.
      int status = 3; // SUCCESSFUL

      String servlet = request.getLinkURI();
      String id = service.getRepletID(request);
      String uPID = request.getParameter("uPID");
      String mode = request.getParameter("mode");
      String pn = request.getParameter("pn");

      Hashtable table = new Hashtable();
      table.put("html.character.encode",
         SreeEnv.getProperty("html.character.encode", "UTF-8"));
      table.put("servlet", servlet);
      // The ID is byte-encoded while the other request values are URL-encoded, matching how the
      // other handlers in this service put the ID into links.
      table.put("ID", Tool.byteEncode(id));
      table.put("mode", Tool.encodeURL(mode));
      table.put("uPID", Tool.encodeURL(uPID));
      table.put("sessionid", HTMLUtil.getSessionID(request));
      table.put("pn", Tool.encodeURL(pn));
      table.put("search.js", getSearchJS(servlet));
      table.put("util.js", getUtilJS(servlet));
      response.setContentType("text/html");

      PrintWriter writer = service.getWriter(response);
      HTMLUtil.copyTemplate("/fendato/sree/web/presearch.html", writer, table);
      writer.flush();
      writer.close();
      return status;
   }

   /**
    * Handle search_searchframe request. The frame of the pre-search, which
    *	contains the search form.
    * @return operation status code.
    */
   int processSearchFrame(ServiceRequest request, ServiceResponse response)
      throws IOException
   {
      int status = 2; // UNSUCCESSFUL

      String servlet = request.getLinkURI();
      String id = service.getRepletID(request);
      String uPID = request.getParameter("uPID");
      Catalog catalog = Catalog.getCatalog(request.getPrincipal());
      // Either empty or a ready-made "&uPageID=..." fragment, so it can be appended to the page
      // frame URL without a further check.
      String uPageParam;
      
      if(uPID == null || uPID.length() == 0) {
         uPID = "";
         uPageParam = "";
      }
      else {
         uPID = Tool.encodeURL(uPID);
         uPageParam = "&uPageID=" + uPID;
      }

      DHTMLPage page = new DHTMLPage(servlet);
      // An absent or non-numeric mode is logged and left at 0 rather than failing the request.
      int mode = 0;

      try {
         mode = Integer.parseInt(request.getParameter("mode"));
      }
      catch(NumberFormatException ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }

      // Stays 0 because the page frame always opens the first page, whatever pn was passed.
      int pn = 0;

      try {
         // the page number is only validated, the page frame opens page 0
         Integer.parseInt(request.getParameter("pn"));
      }
      catch(NumberFormatException ex) {
         page.writeBody(
            getErrorMsg(catalog.getString(
            "viewer.searchService.numFormatException")));
         response.setDHTMLPage(page);
         // A bad pn ends the request here with the unsuccessful status and an error body instead
         // of the frameset.
         return status;
      }
      
      status = 3; // SUCCESSFUL

      // The search frame gets the encoded uPID as a plain parameter, while the page frame gets it
      // as uPageID through uPageParam.
      String searchPageLoc = servlet +
         "?op=search_searchpage&mode=" + mode +
         "&ID=" + Tool.byteEncode(id) + "&uPID=" + uPID;
      String pageFrameLoc = servlet + "?op=Page&mode=" + mode +
         "&ID=" + Tool.byteEncode(id) +
         "&pn=" + pn + uPageParam;

      Hashtable table = new Hashtable();
      table.put("html.character.encode",
         SreeEnv.getProperty("html.character.encode", "UTF-8"));
      table.put("sessionid", HTMLUtil.getSessionID(request));
      table.put("searchFrame.loc", searchPageLoc);
      table.put("pageFrame.loc", pageFrameLoc);
      table.put("repository.tree.width",
                SreeEnv.getProperty("repository.tree.width", "25%"));
      response.setContentType("text/html");

      PrintWriter writer = service.getWriter(response);
      HTMLUtil.copyTemplate("/fendato/sree/web/searchframeset.html", writer,
                            table);
      writer.flush();
      writer.close();
      return status;
   }
   
   /**
    * Handle search_searchpage request. The search form is output here. 
    *	searchType can be 'simple' or 'advanced'.
    */
   int processSearchPage(ServiceRequest request, ServiceResponse response)
      throws IOException
   {
      int status = 2;
      String servlet = request.getLinkURI();
      String id = service.getRepletID(request);
      String uPID = request.getParameter("uPID");
      String searchType = request.getParameter("searchType");
      String scStr = null;
      int mode = 0;
      Catalog catalog = Catalog.getCatalog(request.getPrincipal());

      uPID = uPID == null ? "" : uPID;
      // Anything other than null or "simple" is treated as an advanced search, so the value only
      // ever holds one of these two strings.
      searchType = searchType == null || searchType.equals("simple") ?
         "simple" : "advanced";

      DHTMLPage page = new DHTMLPage(servlet);

      // Exactly one branch runs, chosen by which of mode, clear, edit or advancedSearch is
      // present, checked in that order; mode opens a fresh search and replaces any earlier result
      // for this replet.
      if(request.getParameter("mode") != null) {
         // entering search page
         try {
            mode = Integer.parseInt(request.getParameter("mode"));
         }
         catch(NumberFormatException ex) {
            SreeLog.print(ex, SreeLog.ERROR);
         }

         // Registering with a null condition gives an entry with no matches until
         // processSearchResult stores a real condition string.
         registerSearchResult(id, null, mode, uPID);
         scStr = genEmptySCStr(id); // new scStr
      }
      else if(request.getParameter("clear") != null) {
         // clicked Clear button
         SearchResult result = getSearchResult(id);

         if(result == null) {
            // replet timeout
            page.writeBody(getErrorMsg(catalog.getString(
               "viewer.searchService.repletExpired")));
            response.setDHTMLPage(page);
            return status;
         }

         // Clearing the stored condition also drops the cached matches inside setSCStr, so the
         // next result request sees an empty list.
         result.setSCStr(null);
         scStr = genEmptySCStr(id); // new scStr
      }
      else if(request.getParameter("edit") != null) {
         // clicked search result tab
         SearchResult result = getSearchResult(id);

         if(result == null) {
            // replet timeout
            page.writeBody(getErrorMsg(catalog.getString(
               "viewer.searchService.repletExpired")));
            response.setDHTMLPage(page);
            return status;
         }

         // Reuses the last submitted condition so the form can be redisplayed as the user left it.
         scStr = result.getSCStr(); // old scStr
      }
      else {
         // With none of the four parameters present the request is rejected as an unknown
         // operation.
         if(request.getParameter("advancedSearch") == null) {
            page.writeBody(
               getErrorMsg(catalog.getString(
                  "viewer.searchService.unknownOp")));
            response.setDHTMLPage(page);
            return status;
         }

         SearchResult result = getSearchResult(id);

         if(result == null) {
            // replet timeout
            page.writeBody(getErrorMsg(catalog.getString(
               "viewer.searchService.repletExpired")));
            response.setDHTMLPage(page);
            return status;
         }

         // The advanced link forces the advanced form and starts from a blank condition, but keeps
         // the registered entry and its mode and uPID.
         searchType = "advanced";
         scStr = genEmptySCStr(id);
      }

      // The condition string is byte-encoded before it goes into the template.
      String esc = Tool.byteEncode(scStr);
      status = 3;
      Hashtable table = new Hashtable();
      String advancedSearchLocation =
         servlet + "?op=search_searchpage&ID=" + Tool.byteEncode(id) +
         "&advancedSearch=true";
      String clearLocation =
         servlet + "?op=search_searchpage&ID="
         + Tool.byteEncode(id) + "&clear=true&searchType=" + searchType;

      table.put("html.character.encode",
         SreeEnv.getProperty("html.character.encode", "UTF-8"));
      table.put("servlet", servlet);
      table.put("op", "search_searchresult");
      table.put("ID", Tool.byteEncode(id));
      table.put("searchType", searchType);
      table.put("sessionid", HTMLUtil.getSessionID(request));
      table.put("searchCondition", esc);
      table.put("search.js", getSearchJS(servlet));
      table.put("util.js", getUtilJS(servlet));
      table.put("repository.tree.width",
                SreeEnv.getProperty("repository.tree.width", "25%"));
      table.put("clearLocation", clearLocation);

      ArrayList dlist = new ArrayList();
      ArrayList vlist = new ArrayList();
      // The cast assumes the engine is an AnalyticRepository; any other RepletRepository would
      // fail here with a ClassCastException, which processRequest wraps.
      ElementIdentity eles[] = ((AnalyticRepository) engine).getElementList(id, true);
      boolean ftext = false, ftextbox = false, ftable = false, fpainter = false;

      // Only records which element types occur, so the drop-down lists only targets that exist in
      // this replet; the loop stops early once all four have been seen.
      for(int i = 0; i < eles.length; i++) {
         String type = eles[i].getType();

         if(type.equalsIgnoreCase("text")) {
            ftext = true;
         }
         else if(type.equalsIgnoreCase("textbox")) {
            ftextbox = true;
         }
         else if(type.equalsIgnoreCase("table") ||
                 type.equalsIgnoreCase("table_crosstab")) {
            ftable = true;
         }
         else if(type.equalsIgnoreCase("painter")) {
            fpainter = true;
         }

         if(ftext && ftextbox && ftable && fpainter) {
            break;
         }
      }

      // "All" is added first and unconditionally, so d[0] used below as the default is always that
      // entry and both arrays are never empty.
      dlist.add(catalog.getString("All"));
      vlist.add("All");

      // dlist holds localized labels for display and vlist the fixed values that are submitted;
      // both get the same entries in the same order so their indexes correspond.
      if(ftable) {
         dlist.add(catalog.getString("Table"));
         vlist.add("Table");
      }

      if(ftext) {
         dlist.add(catalog.getString("Text"));
         vlist.add("Text");
      }

      if(ftextbox) {
         dlist.add(catalog.getString("Text Box"));
         vlist.add("TextBox");
      }

      if(fpainter) {
         dlist.add(catalog.getString("Painter"));
         vlist.add("Painter");
      }

      String d[] = new String[dlist.size()];
      dlist.toArray(d);
      String v[] = new String[vlist.size()];
      vlist.toArray(v);
      table.put("target_list", d);
      table.put("target_list.values", v);
      table.put("target_list.def", d[0]);
      response.setContentType("text/html");

      PrintWriter writer = service.getWriter(response);

      if(searchType.equals("simple")) {
         table.put("advancedSearchLocation", advancedSearchLocation);
         HTMLUtil.copyTemplate("/fendato/sree/web/search.html", writer,
                               table);
      }
      else {
         // The advanced form gets the server's date, date-time and time patterns both as plain
         // text and as JavaScript string constants quoted with a single quote.
         SimpleDateFormat fmt = SUtil.getDateTimeFormat();
         SimpleDateFormat fmt2 = SUtil.getDateFormat();
         SimpleDateFormat fmt3 = SUtil.getTimeFormat();
         String fmtdateTime = fmt.toPattern().trim();
         String fmtdate = fmt2.toPattern().trim();
         String fmttime = fmt3.toPattern().trim();
         String tmdateTime =
            "DateTime," + Tool.toConstantInJavaScript(fmtdateTime, "'");

         String tmdate =
            "Date," + Tool.toConstantInJavaScript(fmtdate, "'");

         String tmtime =
            "Time," + Tool.toConstantInJavaScript(fmttime, "'");

         table.put("tfmt_datetime", fmtdateTime);
         table.put("tfmt_date", fmtdate);
         table.put("tfmt_time", fmttime);
         table.put("tm_datetime", tmdateTime);
         table.put("tm_date", tmdate);
         table.put("tm_time", tmtime);
         table.put("calendar.gif",
                   getSearchSource(servlet, "web/images/calendar.gif"));
         table.put("calendar.js", getSearchSource(servlet, "web/calendar.js"));
         table.put("tool.js",
                   getSearchSource(servlet, "internal/markup/tool.js"));
         table.put("browserCheck.js",
                   getSearchSource(servlet, "internal/markup/browserCheck.js"));
         table.put("textName", "value");
         HTMLUtil.copyTemplate("/fendato/sree/web/searchAdvanced.html", writer,
                               table);
      }

      writer.flush();
      writer.close();
      return status;
   }

   /**
    * Handle search_searchresult request. The frame of the search result.
    */
   int processSearchResult(ServiceRequest request, ServiceResponse response)
      throws IOException
   {
      int status = 2;// UNSUCCESSFUL

      String servlet = request.getLinkURI();
      String id = service.getRepletID(request);
      DHTMLPage page = new DHTMLPage(servlet);
      String scStr = request.getParameter("scStr");
      scStr = Tool.byteDecode(scStr);

      String searchType = request.getParameter("searchType");
      // Unlike processSearchPage, a null searchType here becomes "advanced"; it only affects the
      // edit link, which sends the user back to the matching form.
      searchType = "simple".equals(searchType) ? "simple" : "advanced";
      SearchResult result = getSearchResult(id);
      Catalog catalog = Catalog.getCatalog(request.getPrincipal());

      if(result == null) {
         // replet timeout
         page.writeBody(getErrorMsg(catalog.getString(
            "viewer.searchService.repletExpired")));
         response.setDHTMLPage(page);
         return status;
      }

      // An empty or missing condition keeps the stored one, so paging links that omit scStr still
      // show the same matches.
      if(scStr != null && scStr.length() > 0) {
         result.setSCStr(scStr);
      }

      int mode = result.getMode();
      String uPID = result.getUPID();
      String uPageParam;
      
      if(uPID == null || uPID.length() == 0) {
         uPID = "";
         uPageParam = "";
      }
      else {
         uPageParam = "&uPageID=" + Tool.encodeURL(uPID);
      }

      int pn;

      // pn is a 1-based result page number; a missing or non-numeric value shows the first page.
      try {
         pn = Integer.parseInt(request.getParameter("pn"));
      }
      catch(NumberFormatException ex) {
         pn = 1;
      }

      // Worked example with 30 per page: pn 3 gives start 60; with 65 matches the range check
      // passes, pageAmount is ceil(65/30) = 3 and amount is min(30, 65 - 60) = 5, so rows 60 to 64
      // are listed, while pn 4 gives start 90 and ends in the no-more-results message.
      int start = (pn - 1) * pageLocationPerPage;
      int count = result.getPageLocationCount();

      // With no matches the page is still rendered, showing pn 0; amount is then zero or negative,
      // so the row loop adds nothing.
      if(start >= 0 && start < count || count == 0) {
         if(count == 0) {
            pn = 0;
         }

         status = 3;// SUCCESSFUL

         Hashtable table = new Hashtable();
         int pageAmount = (int) Math.ceil((double) count / pageLocationPerPage);
         int amount = Math.min(pageLocationPerPage, count - start); // in this page
         // Links open in the page frame whose name carries the session ID, matching the frame set
         // up by the search frameset template.
         String target = " target=\"pageFrame" + HTMLUtil.getSessionID(request) + "\"";
         String editLocation =
            servlet + "?op=search_searchpage&ID=" + Tool.byteEncode(id) +
            "&edit=true&searchType=" + searchType;

         table.put("html.character.encode",
            SreeEnv.getProperty("html.character.encode", "UTF-8"));
         table.put("servlet", servlet);
         table.put("op", "search_searchresult");
         table.put("ID", Tool.byteEncode(id));
         table.put("sessionid", HTMLUtil.getSessionID(request));
         table.put("amount", amount + "");
         table.put("total", count + "");
         table.put("pn", pn + "");
         table.put("pageAmount", pageAmount + "");
         table.put("search.js", getSearchJS(servlet));
         table.put("util.js", getUtilJS(servlet));
         table.put("repository.tree.width",
                   SreeEnv.getProperty("repository.tree.width", "25%"));
         table.put("editLocation", editLocation);

         StringBuffer buf = new StringBuffer();

         for(int i = start; i < start + amount; i++) {
            // Rows alternate between the whiterow and bluerow classes by absolute index, so the
            // striping continues evenly across result pages.
            if(i % 2 == 0) {
               buf.append("<tr width=\"100%\"><td class=whiterow " +
                  "onclick='javascript:select(this);'>");
            }
            else {
               buf.append("<tr width=\"100%\"><td class=bluerow " +
                  "onclick='javascript:select(this);'>");
            }

            // The location's URL string is what processReportPage later parses back with
            // PageLocation.parseURLString.
            PageLocation loc = result.getPageLocation(i);
            buf.append("<a href=\"");
            buf.append(servlet);
            buf.append("?op=search_reportpage&mode=");
            buf.append(mode);
            buf.append("&ID=");
            buf.append(Tool.byteEncode(id));
            buf.append("&loc=");
            buf.append(loc.getURLString());
            buf.append(uPageParam);
            buf.append('"');
            buf.append(target);
            buf.append('>');
            buf.append(loc.getDescription());
            buf.append("</a>");

            buf.append("</td></tr>");
         }

         table.put("result.table", buf.toString());
         response.setContentType("text/html");

         PrintWriter writer = service.getWriter(response);
         HTMLUtil.copyTemplate("/fendato/sree/web/searchresult.html", writer,
                               table);
         writer.flush();
         writer.close();
         return status;
      }
      else {
         // no more page
         page.writeBody(getErrorMsg(catalog.getString(
            "viewer.searchService.noMoreResult")));
         response.setDHTMLPage(page);
         return status;
      }
   }

   /**
    * Handle search_reportpage requests. The search result is clicked
    *	and the report page is output with the search term highlighted.
    * @return operation status code.
    */
   int processReportPage(ServiceRequest request, ServiceResponse response)
      throws IOException
   {
      int status = 2;
      String servlet = request.getLinkURI();
      String id = service.getRepletID(request);
      // loc is the URL string written by processSearchResult; a malformed value is reported as an
      // invalid page location.
      String loc = request.getParameter("loc");
      String uPID = request.getParameter("uPageID");
      Catalog catalog = Catalog.getCatalog(request.getPrincipal());
      String uPageParam;

      if(uPID == null || uPID.length() == 0) {
         uPID = "";
         uPageParam = "";
      }
      else {
         uPageParam = "&uPageID=" + Tool.encodeURL(uPID);
      }

      DHTMLPage page = new DHTMLPage(servlet);
      // A NumberFormatException from parsing is the only failure handled here; anything else
      // thrown by the parse reaches processRequest.
      PageLocation pageLocation = null;

      try {
         pageLocation = PageLocation.parseURLString(loc);
      }
      catch(NumberFormatException ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         page.writeBody(
            getErrorMsg(catalog.getString(
               "viewer.searchService.invalidPageLocation")));
         response.setDHTMLPage(page);
         return status;
      }

      int mode = 0;

      // As in the other handlers, a bad mode is logged and 0 is used.
      try {
         mode = Integer.parseInt(request.getParameter("mode"));
      }
      catch(NumberFormatException ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }

      // generate page
      PageGenerator pageGenerator =
         service.getPageGenerator(id,
                                  pageLocation.getPageIndex(),
                                  createProperties(request),
                                  uPageParam, mode, request.getPrincipal(),
                                  servlet,
                                  request.isForceTable(),
                                  request.isFrameSupported(), request.isFloatToolbarSupported(),
                                  request.isForcePDFPopup(), page);

      // A null generator means the page at the parsed index could not be produced; the message
      // reports that page index.
      if(pageGenerator == null) {
         page.writeBody(getErrorMsg(
            catalog.getString(
               "viewer.searchService.generatingPageErrorParam",
               new Integer(pageLocation.getPageIndex()))));
         response.setDHTMLPage(page);
         return status;
      }

      // Highlighting is set on the generator before generate so the output marks the matched
      // location.
      pageGenerator.highlight(pageLocation, true);
      pageGenerator.generate(page);
      // This handler reports success with a different code than the template-based handlers and
      // hands back the generated page instead of writing to the response writer.
      status = 1; // SUCCESSFUL
      response.setDHTMLPage(page);
      return status;
   }

   /**
    * Generate an empty pseudo search condition string with the table column
    *	names of the replet. A search condition string is structured as
    *	columnName1~...~columnNameN!@#$%tableElement~ignore_case~exact_match
    *	!@#$%item1!@#$%...!@#$%itemN
    *	where each item is
    *	logicFunction~tableElement~compareOp~compareValue~typeOfCompareValue
    *	(see parseOneSC and parseWholeSC). The empty string contains only the
    *	column names followed by an empty header.
    */
   String genEmptySCStr(String id) throws IOException {
      // Example: column names ["Name", "Qty"] give "Name~Qty!@#$%~~", that is the names, the
      // separator and a header of three empty fields for target, ignore-case and exact-match.
      String[] cnames = getTableColumnNames(id);
      StringBuffer buffer = new StringBuffer();
      // write the first line
      for(int i = 0; i < cnames.length; i++) {
         if(i != 0) {
            buffer.append('~');
         }

         buffer.append(cnames[i]);
      }

      buffer.append("!@#$%");
      buffer.append("~~");
      return buffer.toString();
   }

   /**
    * Register a search result for a replet.
	*/
   public void registerSearchResult(String id, String scStr, int mode,
                                    String uPID) {
      // Replaces any earlier entry for the same ID, discarding its condition and cached matches.
      SearchResult result = new SearchResult(id, scStr, mode, uPID);
      results.put(id, result);
   }

   /**
    * Get a registered search result for a replet.
	*/
   public SearchResult getSearchResult(String id) {
      return (SearchResult) results.get(id);
   }

   /**
    * Unregister a registered search result
	*/
   public void deregisterSearchResult(String id) {
      results.remove(id);
   }

   /**
    * Search all the matching instances of search term in all the page locations.
	*
    *	@return a vector of <tt>PageLocation</tt>s of all instances
    */
   public Vector instantSearch(String id, String scStr) throws IOException {
      return instantSearch(id, scStr, null);
   }

   /**
    * Search all the matching instances of search term beyond a given location.
	*
    * 	@param origin if null has the same function as above
    *	@return a vector of <tt>PageLocation</tt>s of the instances
    */
   public Vector instantSearch(String id, String scStr, PageLocation origin) throws IOException {
      // Integer.MAX_VALUE as the count means the loop only ends when findNext finds nothing more.
      return instantSearch(id, scStr, origin, Integer.MAX_VALUE);
   }

   /**
    * Search the matching instances of search term from a given location.
    *	@param origin get instances from the page locations beyond it
    *	@return a vector of <tt>PageLocation</tt>s of the instances
    */
   public Vector instantSearch(String id, String scStr, PageLocation origin, int count) throws IOException {
      // The condition string is parsed on every call; a malformed string throws from the parser
      // rather than returning an empty result.
      SearchCondition condition = parseWholeSC(scStr);
      return instantSearch(id, condition, origin, count);
   }

   /**
    * Search all the matching instances of search condition from the beginning of pages.
	*
    *	@return a vector of <tt>PageLocation</tt>s of the instances
    */
   public Vector instantSearch(String id, SearchCondition condition) throws IOException {
      return instantSearch(id, condition, null);
   }

   /**
    * Search all the matching instances of search condition beyond a given location.
    *	@param origin if null then search from the beginning of the first page
    *	@return a vector of <tt>PageLocation</tt>s of the instances
    */
   public Vector instantSearch(String id, SearchCondition condition, PageLocation origin) throws IOException {
      return instantSearch(id, condition, origin, Integer.MAX_VALUE);
   }

   /**
    * Search the matching instances of search condition from a given location.
	*
    *	@param origin get instances from the page locations beyond it
    *	@param count the max number of instances to search
    *	@return a vector of <tt>PageLocation</tt>s of the instances
    */
   public Vector instantSearch(String id, SearchCondition condition, PageLocation origin, int count) throws IOException {
      Vector locations = new Vector();

      // Each found location becomes the origin of the next find, so every search continues past
      // the previous hit; at most count locations are collected and a count of zero or less
      // returns an empty vector.
      for(int i = 0; i < count; i++) {
         origin = findNext(id, condition, origin);

         if(origin == null) {
            break;
         }

         // A clone is stored, so the vector's entries are separate objects from the origin passed
         // to the next find call.
         locations.add(origin.clone());
      }

      return locations;
   }

   /**
    * Find the next matching instance of search term in all the page locations.
	*
    *	@return an instance of <tt>PageLocation</tt>, null if find no more 
    */
   public PageLocation findNext(String id, SearchCondition condition,
                                PageLocation origin) throws IOException {
      // Delegates entirely to the repository; null from it is what ends the instantSearch loop.
      return engine.find(id, condition, origin);
   }

   /**
    * Get an array of all table column names in increasing order.
	*/
   public String[] getTableColumnNames(String id) throws IOException {
      // A negative page count keeps the loop running until getPage returns null, which is then the
      // only way out of the walk.
      int pageCount = engine.getPageCount(id);
      StylePage page = null;
      PageLocation origin = new PageLocation();
      Properties props = new Properties();
      // The seeded entry with empty key and value means the returned array always has at least one
      // element, which comes out of the sort alongside the real names.
      props.setProperty("", "");

      // The walk visits every paintable on every page in order, advancing origin one paintable at
      // a time and rolling over to the next page at paintable 0.
      while(origin.getPageIndex() < pageCount || pageCount < 0) {
         if(origin.getPageIndex() != -1) {
            page = engine.getPage(id, origin.getPageIndex());

            if(page == null) {
               // Check page existence first.
               break;
            }
         }

         int paintableIndex = origin.getPaintableIndex();
         Paintable paintable;

         // Only table paintables with at least one header row contribute names, taken from header
         // row 0.
         if(paintableIndex >= 0 && page.getPaintableCount() > 0 &&
            ((paintable = page.getPaintable(paintableIndex)) instanceof
               TablePaintable)) {
            TableLens table = ((TablePaintable) paintable).getTable();

            if(table.getHeaderRowCount() > 0) {
               table.getColCount();
               Rectangle bounds = ((TablePaintable) paintable).getTableRegion();

               // Two column ranges are read: the header columns starting at 0, and the columns of
               // the table region drawn on this page, so the names are collected even when a page
               // shows only a slice of a wide table.
               int[][] cols = new int[][] {
                  {0, table.getHeaderColCount()},
                  {bounds.x, bounds.x + bounds.width}};

               for(int i = 0; i < cols.length; i++) {
                  for(int j = cols[i][0]; j < cols[i][1]; j++) {
                     Object obj = table.getObject(0, j);

                     if(obj != null) {
                        // Properties keys deduplicate the names, so a column appearing on many
                        // pages or in several tables is listed once.
                        props.setProperty(obj.toString(), obj.toString());
                     }
                  }
               }
            }
         }

         origin.setPaintableIndex(origin.getPaintableIndex() + 1);

         // Moving to the next page resets the paintable index to 0; the new page is fetched at the
         // top of the next loop pass.
         if(origin.getPaintableIndex() >= page.getPaintableCount()) {
            origin.setPageIndex(origin.getPageIndex() + 1);
            origin.setPaintableIndex(0);
         }
      }

      String[] array = new String[props.size()];
      // The values are copied into the pre-sized array, which is then sorted in place in ascending
      // order and returned.
      Tool.qsort(props.values().toArray(array), true);
      return array;
   }

   /**
    * Convert a pseudo string representation of search condition from one item into a SearchCondition object.
    *	c.f. method genEmptySCStr.
	*
    *	@param scItem <em>logic~option~comparator~comparatorValue~comparatorValueType</em>
	*/
   public SearchCondition parseOneSC(String scItem, SearchCondition first, String tableName, boolean ignoreCase, boolean exactMatch) {
      // The item must have at least five '~'-separated fields, and fields three and five must be
      // integers, or indexing or parsing throws.
      String[] strs = Tool.split(scItem, '~');
      String logic = strs[0];
      String opt = strs[1];
      int comparator = Integer.parseInt(strs[2]);
      String value = strs[3];
      int type = Integer.parseInt(strs[4]);

      // Example: item "or~Sales~2~abc~0" restricts the match to "Table.Sales", picks compareOps[2]
      // and compares against the string "abc"; an empty second field keeps the header's target,
      // where "All" means no table restriction.
      if(opt.length() > 0) {
         // restrict the search to the named table
         tableName = "Table." + opt;
      }
      else if(tableName.equals("All")) {
         tableName = null;
      }

      Object compareValue = null;

      // The type field picks how the value is converted; an unknown type leaves compareValue null,
      // and the type is still not DEFAULT, so the date operator table is used.
      switch(type) {
      case DEFAULT:
         compareValue = value;
         break;
      case TIMEINSTANT:
         // A leading "^DATE^" marker, six characters long, is stripped before parsing; the TIME
         // case does no stripping.
         if(value.indexOf("^DATE^") == 0) {
            value = value.substring(6);
         }

         // Timestamp.valueOf and Date.valueOf require the JDBC escape formats and throw
         // IllegalArgumentException otherwise.
         compareValue = Timestamp.valueOf(value);
         break;
      case DATE:
         if(value.indexOf("^DATE^") == 0) {
            value = value.substring(6);
         }

         compareValue = Date.valueOf(value);
         break;
      case TIME:
         compareValue = Time.valueOf(value);
         break;
      }

      SearchCondition condition = null;

      // The comparator field indexes compareOps for plain values, 0 to 10, and the shorter
      // compareOps_date for typed values, 0 to 5; an index outside these ranges throws
      // ArrayIndexOutOfBoundsException.
      if(type == DEFAULT) {
         condition =
            SearchCondition.compare(tableName, compareOps[comparator],
                                    compareValue);
      }
      else {
         condition =
            SearchCondition.compare(tableName, compareOps_date[comparator],
                                    compareValue);
      }

      condition.setIgnoreCase(!ignoreCase);
      condition.setWholeWord(exactMatch);

      // The first item stands alone, so its logic field is never read; every later item is
      // combined with the condition built so far through its own logic, where anything but "and"
      // means or.
      if(first == null) {
         return condition;
      }
      else if(logic.equals("and")) {
         return SearchCondition.and(condition, first);
      }
      else {
         return SearchCondition.or(condition, first);
      }
   }

   /**
    * Convert a pseudo string representation of search condition into a SearchCondition object.
    *	c.f. method genEmptySCStr. 
    *
    *	@param scStr structured as
	*	<em>columnNames!@#$%tableElement~ignore_case~exact_match!@#$%item1!@#$%...!@#$%itemN</em>
	*	where
	*	<em>tableElement</em> is some of all table elements to be compared
	*/
   public SearchCondition parseWholeSC(String scStr) {
      // columnNames!@#$%tableElement~ignore_case~exact_match!@#$%item1..!@#$%itemN
      int index = scStr.indexOf("!@#$%");
      // index2 is the separator after the header; the header sits between the first and second
      // separators and everything after the second is the list of items.
      int index2 = scStr.indexOf("!@#$%", index + 1);

      String[] header =
         Tool.split(scStr.substring(index + 5, index2), '~');

      String opt = header[0];
      // The flags are true only for the exact lowercase string "true"; any other value counts as
      // false.
      boolean ignoreCase = header[1].equals("true");
      boolean wholeWord = header[2].equals("true");
      String[] items =
         Tool.split(scStr.substring(index2 + 5), "!@#$%", false);

      SearchCondition condition = null;

      // Items are folded left to right: with items a, b and c the result is c combined with (b
      // combined with a).
      for(int i = 0; i < items.length; i++) {
         condition = parseOneSC(items[i], condition, opt, ignoreCase,
                                wholeWord);
      }

      // An input with no items leaves condition null, so this call would throw.
      condition.setSetDescription(true);
      return condition;
   }

   /**
    * Get search.js.
	*/
   String getSearchJS(String servlet) {
      return servlet + "?op=Resource&name=" + Tool.encodeURL("web/search.js");
   }
 
   /**
    * Get util.js.
	*/
   private String getUtilJS(String servlet) {
      // Each resource link goes back through the same servlet with op=Resource and the URL-encoded
      // resource path as the name.
      return servlet + "?op=Resource&name=" +
         Tool.encodeURL("internal/markup/util.js");
   }

   /**
    * Get search js.
	*/
   String getSearchSource(String servlet, String source) {
      return servlet + "?op=Resource&name=" + Tool.encodeURL(source);
   }

   /**
    * An internal class representing a search result.
	*/
   public class SearchResult {
      /**
       * The match cache starts as a weak reference to null, so the first count or lookup runs the
       * search.
       */
      public SearchResult(String id, String condition, int mode, String uPID) {
         this.id = id;
         this.scStr = condition;
         this.mode = mode;
         this.uPID = uPID;
         this.pageLocationsRef = new WeakReference(null);
      }

      public boolean isNextPageExisting(int start) throws IOException {
         // Example with 30 per page: start 30 becomes 60, which exists only when there are more
         // than 60 matches.
         start += pageLocationPerPage;

         if(start >= 0 && start < getPageLocationCount()) {
            return true;
         }
         else {
            return false;
         }
      }

      public boolean isPreviousPageExisting(int start) throws IOException {
         // start 0 gives -30, so the first result page never has a previous page.
         start -= pageLocationPerPage;
         return start >= 0 && start < getPageLocationCount();
      }

      public PageLocation getPageLocation(int index) throws IOException {
         Vector pageLocations = getAllPageLocations();

         // An index outside the match list yields null instead of throwing; callers such as
         // processSearchResult stay within the count.
         if(index >= 0 && index < pageLocations.size()) {
            return (PageLocation) pageLocations.get(index);
         }
         else {
            return null;
         }
      }

      public int getPageLocationCount() throws IOException {
         return getAllPageLocations().size();
      }

      public Vector getAllPageLocations() throws IOException {
         // Holding the vector in a local keeps it strongly reachable until it is returned, even if
         // the weak reference is cleared meanwhile.
         Vector vector = (Vector) pageLocationsRef.get();

         // The cache can be cleared by the garbage collector at any time, in which case the whole
         // report is searched again; a null or empty condition gives an empty list without
         // searching.
         if(vector == null) {
            if(scStr == null || scStr.length() == 0) {
               vector = new Vector();
            }
            else {
               vector = instantSearch(id, scStr);
            }

            pageLocationsRef = new WeakReference(vector);
         }

         return vector;
      }

      public String getID() {
         return id;
      }

      public void setSCStr(String scStr) {
         // Changing the condition drops the cached matches so they are recomputed for the new
         // condition on next use.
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

      /**
       * ID of the replet whose pages are searched, passed to instantSearch.
       */
      String id;
      /**
       * The raw condition string as built by the search form; null or empty means no search has
       * been run.
       */
      String scStr;
      /**
       * Weak so that match lists for idle results can be reclaimed under memory pressure; always
       * replaced, never reassigned to null.
       */
      WeakReference pageLocationsRef;
      int mode;
      String uPID;
   }

   private Catalog catalog = Catalog.getCatalog();
   /**
    * Maps replet ID to its SearchResult; entries are added by registerSearchResult and removed
    * only by deregisterSearchResult or destroy.
    */
   private Hashtable results;
   private RepletRepository engine;
   private RepletService service;
   /**
    * Number of matches per result page, set by the constructor; it is read both for paging the
    * result list and by SearchResult's next and previous checks.
    */
   private int pageLocationPerPage = -1;
   /**
    * Must stay in ascending order for the binary search in supportsOperation.
    */
   static final String[] opCodes = new String[] {
      "search_presearch",
      "search_reportpage",
      "search_searchframe",
      "search_searchpage",
      "search_searchresult" };
   /**
    * Indexed by the comparator field of a condition item whose value type is DEFAULT.
    */
   static final int[] compareOps = new int[] {
      1031, 1032, 11, 9, 10, 514, 516, 257, 259, 261, 262 };
   /**
    * Indexed by the comparator field when the value type is a date, time or timestamp.
    */
   static final int[] compareOps_date = new int[] {
      514, 516, 257, 259, 261, 262 };
   /**
    * Value-type codes read from the fifth field of a condition item in parseOneSC.
    */
   static final int DEFAULT = 0;
   static final int TIMEINSTANT = 1;
   static final int DATE = 2;
   static final int TIME = 3;
}
