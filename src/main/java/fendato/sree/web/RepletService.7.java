package fendato.sree.web;
import fendato.report.event.SectionSelectionEvent;
import fendato.report.event.SelectionEvent;
import fendato.sree.AnalyticRepository;
import fendato.sree.PageLocation;
import fendato.sree.RepletException;
import fendato.sree.RepletRequest;
import fendato.sree.SearchCondition;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.event.RepletMenuEvent;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.SearchInfo;
import fendato.util.Catalog;
import fendato.util.ThreadPool;
import fendato.util.Tool;
import fendato.util.XMLSerializable;
import java.awt.Point;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import org.w3c.dom.Element;

/**
 * RepletService processes replet service requests.
 */
public class RepletService extends WebService {
   private AnalyticRepository engine;
   private HashSet pendingSet = new HashSet();
   private Hashtable idMap = new Hashtable();
   private Hashtable previousURLMap = new Hashtable();
   private Hashtable archiveIdMap = new Hashtable();
   private Hashtable lastSearchMap = new Hashtable();
   private Hashtable lastCondMap = new Hashtable();
   private Hashtable lastInfoMap = new Hashtable();
   private Object pdfResourceLock = new String("pdfResourceLock");
   
   private static ThreadPool threadPool = new ThreadPool(10, "RepletService");
   // search operators, indexed by the operator number sent from the find page
   private static final int[] compareOps = {1031, 1032, 11, 9, 10, 514, 516, 257, 259, 261, 262};
   
   class HeadNode implements XMLSerializable {		
	   public HeadNode() {
      }
	   
	   public HeadNode(String path, String op) {
         this.path = path;
         this.op = op;
	   }
	   
      public void parseXML(Element tag) throws Exception {
         path = Tool.getValue(Tool.getChildNodeByTagName(tag, "path"));
         path = Tool.byteDecode(path);
      }
	
	   public void writeXML(PrintWriter writer) {
	      writer.println("<node><path><![CDATA[" + Tool.byteEncode(path));
	      writer.println("]]></path><op><![CDATA[" + Tool.byteEncode(op));
	      writer.println("]]></op></node>");
	   }
	   
	   private boolean isParent(HeadNode node) {
	      if(path.equals("/")) {
	         return node.path.indexOf("/") == -1;
	      }
	      else {
	         return node.path.startsWith(path) && !path.equals(node.path) &&
	            node.path.indexOf("/", path.length() + 1) == -1;
	      }
	   }
	   
	   public int hashCode() {
	      return path.hashCode();
	   }
	   
	   public boolean equals(Object obj) {
	      if(obj instanceof HeadNode) {
	         return Tool.equals(path, ((HeadNode) obj).path);
	      }
	      return false;
	   }
	   
	   String path;
	   String op = null;
   }
   
   // process and show the commands from the client.
   private int processExport(RepletRequest orep, ServiceRequest req,
                             ServiceResponse res, String servletName)
      throws Exception {
      if(isExpired(getRepletID(req, "ID"))) {
         expiredResponse(orep, res);
         return 3;
      }
      
      String repletID = getRepletID(req);
      String format = orep.getString("format");
      String pagesToExport = req.getParameter("pages");
      Vector pages = null;
      
      if(pagesToExport != null && !pagesToExport.equals("all")) {
         if(pagesToExport.equals("current")) {
            String currPage = req.getParameter("currPage");
            pages = new Vector(1);
            pages.add(new Integer(Integer.parseInt(currPage)-1));
         }
         else if(pagesToExport.equals("select")) {
            String range = req.getParameter("range");
            pages = new Vector();
            String[] pageFields = Tool.split(range, ',');
            
            for(int i = 0; i < pageFields.length; i++) {
               int index = pageFields[i].indexOf('-');
               
               if(index < 0) {
                  pageFields[i] = pageFields[i].trim();
                  pages.add(new Integer(Integer.parseInt(pageFields[i])-1));
               }
               else {
                  String lower = pageFields[i].substring(0, index);
                  String upper = pageFields[i].substring(index+1);
                  lower = lower.trim();
                  upper = upper.trim();
                  int l = Integer.parseInt(lower) - 1;
                  int u = Integer.parseInt(upper) - 1;
                  
                  for(; l <= u; l++) {
                     pages.add(new Integer(l));
                  }
               }
            }
         }
      }
      
      if(format.equalsIgnoreCase("pdf")) {
         return showPDF(req, res, repletID, pages);
      }
      else if(format.equalsIgnoreCase("pdf2")) {
         return showPDF(req, res, repletID, pages);
      }
      else {
         String uri = req.getLinkURI();
         return showExport(req, res, repletID, format, true, pages, uri);
      }

   }
   
   // show the report named in the request
   private int processReport(RepletRequest orep, ServiceRequest req,
                             ServiceResponse res, String servletName)
      throws IOException, RepletException {
      String archiveName = Tool.byteDecode(req.getParameter("name"));
      String version = req.getParameter("version");
      String uri = req.getLinkURI();
      DHTMLPage page = new DHTMLPage(uri, req);
      int status = 3;
      int mode = 0;
      
      if(version == null) {
         version = "1.1";
      }
      
      String reportName =
         (String) engine.getArchiveReport(archiveName, version, req.getPrincipal());
      
      if(reportName.endsWith(".replet")) {
         final String id = reportName.substring(0, reportName.length() - 7);
         // the archive name is cached by replet id
         archiveIdMap.put(id, archiveName);
         // put to the map.
         addReplet(id, req, new Date());
         //Save previous URI.
         if(req.getParameter("previousURL") != null) {
            previousURLMap.put(id, Tool.byteDecode(req.getParameter("previousURL")));
         }
        
         synchronized(pendingSet) {
            pendingSet.add(id);
         }
         
         // load the first page in the thread pool
         Runnable runner = new Runnable() {
            public void run() {
               try {
                  engine.getPage(id, 0);
               }
               catch(Exception ex) {
                  SreeLog.print(ex, 4);
               }
               
               synchronized(pendingSet) {
                  pendingSet.remove(id);
               }
            }
         };
         
         threadPool.add(runner);
         status = showPage(req, id, 0, createProperties(req), servletName,
            req.getPrincipal(), mode, page, uri, req.isForceTable(),
            req.isFrameSupported(), req.isFloatToolbarSupported(),
            req.isForcePDFPopup(), null);
         res.setDHTMLPage(page);
         req.setAttribute("archiveReportId", id);
      }
      else {
         int dot = reportName.lastIndexOf('.');
         String format = "";
         
         if(dot > 0) {
            format = reportName.substring(dot + 1);
            reportName = reportName.substring(0, dot);
         }

         if(format.equalsIgnoreCase("pdf")) {
            String openInline =
               SreeEnv.getProperty("pdf.output.attachment", "embed");

            // embed the pdf in the page for IE
            if(openInline.equalsIgnoreCase("embed") &&
               SUtil.isIE(req.getUserAgent())) {
               page.setReportTitle(archiveName);
            
               page.writeBody("<embed width=100% height=100% fullscreen=yes src=\"" +
                  uri + SUtil.getConcat(uri) + "op=PDFResource&" +
                  "ID=" + Tool.encodeURL(reportName) + "\">\n");
               res.setDHTMLPage(page);
               status = 1;
            }
            else {
               // stream directly as resource when the format is PDF
               try {
                  status = showPDFResource(req, res, reportName);
               }
               catch(Exception ex) {
                  throw new RepletException(ex);
               }
            }
         }
         else {
            try {
               status = showExport(req, res, reportName, format, false, null, uri);
            }
            catch(Exception ex) {
               throw new RepletException(ex);
            }
         }
      }

      return status;
   }

   private int processPDFResource(RepletRequest orep, ServiceRequest req,
      ServiceResponse res, String servletName) throws Exception {
      return showPDFResource(req, res, getRepletID(req));
   }

   /**
    * Show pdf format output as resource.
    */
   protected int showPDFResource(ServiceRequest req, ServiceResponse res,
				 Object id) throws Exception {
      int status;
      engine.getResourceLength(id);

      // output binary data synchronized
      synchronized(pdfResourceLock) {
	 res.setContentType("application/pdf");
	 res.setContentLength((int) engine.getResourceLength(id));

	 // send as attachment when configured
	 if(SreeEnv.getProperty("pdf.output.attachment", "embed").
            equalsIgnoreCase("true"))
         {
            String reportTitle = getReportTitle(id);
	    reportTitle = Tool.replaceAll(reportTitle, "/", "-");
	    String filename = null;

	    if(SUtil.isIE(req.getUserAgent())) {
	       filename = URLEncoder.encode(reportTitle, "UTF-8");
	    }
	    else {
	       filename = new String(reportTitle.getBytes("UTF-8"), "ISO8859-1");
	    }

	    res.setHeader("extension", "pdf");
	    res.setHeader("Content-disposition",
	       "attachment; filename=\"" + filename + ".pdf\"");
	 }

	 byte[] block;

	 try {
	    OutputStream out = res.getOutputStream();

	    while((block = engine.nextBlock(id)) != null) {
	       try {
		  out.write(block);
	       }
	       catch(Exception ex) {
	       }
	    }

	    out.flush();
	 }
	 catch(SocketException ex) {
	 }
      }

      status = 3;
      return status;
   }

   private int processMenuEvent(RepletRequest orep, ServiceRequest req,
       ServiceResponse res, String servletName)
       throws IOException {
     String uri = req.getLinkURI();
     DHTMLPage page = new DHTMLPage(uri, req);
     int status = 2;
     String em = req.getParameter("mode");
     int mode = 0;
     
     try {
       mode = Integer.parseInt(em);
     }
     catch(Exception ex) {
     }

     
     try {
       String[] vals= Tool.split(req.getParameter("item"), '/');
       String name = vals[0];
       String cmd = null;
       Point point = null;
       
       if(vals.length > 1) {
         cmd = vals[1];
       }
       if(vals.length == 4) {
         point = new Point(Integer.parseInt(vals[2]), Integer.parseInt(vals[3]));
         
         if(point.x < 0 && point.y < 0) {
           point = null;
         }
       }
       
       RepletMenuEvent event = new RepletMenuEvent("", cmd, point, name);
       String repletID = getRepletID(req);
       int pageno = 1;
       try {
         pageno = Integer.parseInt(req.getParameter("pn"));
       }
       catch(Throwable ex) {
       }
       status = process(repletID, pageno, engine.handleEvent(repletID, event),
          createProperties(req),
          servletName, mode, req.getPrincipal(), page, uri, req.isForceTable(),
          req.isFrameSupported(), req.isFloatToolbarSupported(),
          req.isForcePDFPopup());
       idMap.put(repletID, new Date());
     }
     catch(Throwable ex) {
       SreeLog.print(ex, 4);
       page.writeBody(getErrorMsg("Internal Error: " + ex));
       status = 1;
     }
     
     if(status != 3) {
       res.setDHTMLPage(page);
     }
     
     return status;
   }
   
   private int processSelectionEvent(RepletRequest orep, ServiceRequest req,
        ServiceResponse res, String servletName) throws IOException {
      String uri = req.getLinkURI();
      DHTMLPage page = new DHTMLPage(uri, req);
      int status = 2;
      String em = req.getParameter("mode");
      int mode = 0;
      
      try {
         mode = Integer.parseInt(em);
      }
      catch(Exception ex) {
      }
      
      
      try {
         String[] vals = Tool.split(req.getParameter("loc"), '/');
	 String name = null;
	 Point point = null;

         if(vals.length > 0) {
	    name = vals[0];
	 }

         if(vals.length == 3) {
	    point = new Point(Integer.parseInt(vals[1]), Integer.parseInt(vals[2]));

            if(point.x < 0 && point.y < 0) {
               point = null;
            }
         }

	 SelectionEvent event;

         if(point != null && "section".equals(req.getParameter("type"))) {
            event = new SectionSelectionEvent("", name,
                                              point, 1, null, point.y);
         }
         else {
            event = new SelectionEvent("", name,
                                       point, 1, null);
         }
	 
	 String repletID = getRepletID(req);
	 int pageno = 1;
	 
	 try {
	    pageno = Integer.parseInt(req.getParameter("pn"));
	 }
	 catch(Throwable ex) {
	 }
	 
	 status = process(repletID, pageno, engine.handleEvent(repletID, event),
	                  createProperties(req),
					  servletName, mode, req.getPrincipal(), page, uri,req.isForceTable(),
					  req.isFrameSupported(), req.isFloatToolbarSupported(),
              req.isForcePDFPopup());
	 idMap.put(repletID, new Date());
      }
      catch(Throwable ex) {
	 SreeLog.print(ex, 4);
	 page.writeBody(getErrorMsg("Internal Error: " + ex));
	 status = 1;
      }

      if(status != 3) {
	 res.setDHTMLPage(page);
      }

      return status;
   }
   
   private int processPrefind(RepletRequest orep, ServiceRequest req,
                              ServiceResponse res, String servletName)
      throws RepletException {
      try {
	 String uri = req.getLinkURI();
	 String historyScript = "";

	 Hashtable table = new Hashtable();
	 table.put("ERROR", historyScript);
	 table.put("html.character.encode",
	   SreeEnv.getProperty("html.character.encode", "UTF-8"));

	 String id = orep.getString("id");
	 String servlet = orep.getString("servlet");
	 String pn = orep.getString("pn");
	 String mode = orep.getString("mode");
	 String inc = orep.getString("inc");
	 String uID = orep.getString("uID");
	 String fromG = orep.getString("fromG");
	 String url = orep.getString("cssUrl");
	 StringBuffer values = new StringBuffer();
	 String[] names = getTableHeaderColNames(id);
	 //add table column names
	 for(int i = 0; i < names.length; i++)
      {
	    values.append(Tool.byteEncode(names[i], true));
	    values.append('/');
	 }

	 table.put("find.id", Tool.byteEncode(id));
	 table.put("find.servlet", encodeHTML(servlet));
	 table.put("find.pn", encodeHTML(pn));
	 table.put("find.mode", encodeHTML(mode));
	 table.put("find.inc", encodeHTML(inc));
	 table.put("find.uID", encodeHTML(uID));
	 table.put("find.fromG", encodeHTML(fromG));
	 table.put("find.cssUrl", encodeHTML(url));
	 table.put("find.colNamesValue", values.toString());

	 res.setContentType("text/html");
	 PrintWriter out = getWriter(res);
	 HTMLUtil.copyTemplate("/fendato/sree/web/prefind.html", out, table);
	 out.flush();
	 out.close();

	 return 3;
      }
      catch(IOException ex) {
	 SreeLog.print(ex);
	 throw new RepletException(ex.getMessage());
      }
   }
   
   /**
    * Encode the HTML special characters of a value written into a page.
    */
   private static String encodeHTML(String str) {
      if(str == null) {
         return null;
      }

      StringBuffer buf = new StringBuffer(str.length());

      for(int i = 0; i < str.length(); i++) {
         char c = str.charAt(i);

         switch(c) {
         case '&': buf.append("&amp;"); break;
         case '<': buf.append("&lt;"); break;
         case '>': buf.append("&gt;"); break;
         case '"': buf.append("&quot;"); break;
         case '\'': buf.append("&#39;"); break;
         default: buf.append(c);
         }
      }

      return buf.toString();
   }

   private int processClearFind(RepletRequest orep, ServiceRequest req, ServiceResponse res, String servletName) throws IOException {
      String uri = req.getLinkURI();
      DHTMLPage page = new DHTMLPage(uri, req);
      int mode = 0;
      int status = 2;
      String em = req.getParameter("mode");

      Catalog catalog = Catalog.getCatalog(req.getPrincipal());

      try {
	 mode = Integer.parseInt(em);
      }
      catch(Exception e) {
      }

      String repletID = getRepletID(req);
      String str2 = orep.getString("pn");
      int pn = Integer.parseInt(str2);

      lastCondMap.remove(repletID);
      lastInfoMap.remove(repletID);
      lastSearchMap.remove(repletID);
      idMap.put(repletID, new Date());

      return showPage(req, repletID, pn, createProperties(req), servletName, req.getPrincipal(), mode, page, uri, req.isForceTable(), req.isFrameSupported(), req.isFloatToolbarSupported(), req.isForcePDFPopup(), null);
   }

   private int processFind(RepletRequest orep, ServiceRequest req, ServiceResponse res, String servletName)
      throws IOException {
      StringBuffer buf = new StringBuffer();
      
      String uri = req.getLinkURI();
      DHTMLPage page = new DHTMLPage(uri, req);
      int mode = 0;
      int status = 2;
      String em = req.getParameter("mode");
      Catalog catalog = Catalog.getCatalog(req.getPrincipal());
      
      try {
         mode = Integer.parseInt(em);
      }
      catch(Exception ex) {
      }
      
      String repletID = getRepletID(req);
      String str2 = orep.getString("pn");
      int pn = Integer.parseInt(str2);
      PageLocation start = new PageLocation(pn);
      String uid = req.getParameter("target");
      
      String numFieldsS = orep.getString("numfields");
      int numFields = Integer.parseInt(numFieldsS);
      SearchCondition searchCond = null;
      String matchCase = orep.getString("matchcase");
      String wholeWord = orep.getString("wholeword");
      String type = uid;
      SearchInfo searchInfo = new SearchInfo();
      
      searchInfo.setTarget(type);
      searchInfo.setNumfields(numFields);
      searchInfo.setMatchcase(matchCase);
      searchInfo.setWholeword(wholeWord);
      
      for(int i = 0; i < numFields; i++) {
         String logi = orep.getString("logi"+i);
         String column = orep.getString("column"+i);
         int operator = Integer.parseInt(orep.getString("oper"+i));
         String value = Tool.byteDecode(req.getParameter("valuea" + i));

         if(column.length() > 0) {
            type = "Table." + column;
         }
         else if(uid.equals("All")) {
            type = null;
         }

         SearchCondition newSearchCond = SearchCondition.compare(type,
            compareOps[operator], value);

         newSearchCond.setIgnoreCase(matchCase == null || matchCase.equals(""));

         if(wholeWord == null || wholeWord.equals("")) {
            newSearchCond.setWholeWord(false);
         }
         else if(wholeWord == null || !wholeWord.equals("")) {
            newSearchCond.setWholeWord(true);
         }

         if(i == 0) {
            searchCond = newSearchCond;
         }
         else if(logi != null && logi.equals("or")) {
            searchCond = SearchCondition.or(searchCond, newSearchCond);
         }
         else {
            searchCond = SearchCondition.and(searchCond, newSearchCond);
         }

         searchInfo.setCondition(logi, column, operator, value);
      }

      PageLocation sloc = engine.find(repletID, searchCond, start);
      lastCondMap.put(repletID, searchCond);
      lastInfoMap.put(repletID, searchInfo);
      idMap.put(repletID, new Date());

      if(sloc == null && pn > 0) {
         start = new PageLocation(0);
         sloc = engine.find(repletID, searchCond, start);
      }

      if(sloc != null) {
         lastSearchMap.put(repletID, sloc);
         PageGenerator gen = getPageGenerator(repletID,
	    sloc.getPageIndex(), createProperties(req), servletName,
            mode, req.getPrincipal(), uri, req.isForceTable(),
            req.isFrameSupported(), req.isFloatToolbarSupported(),
	    req.isForcePDFPopup(), page);

         if(gen == null) {
            page.writeBody(getErrorMsg("Error generating page: " +
               sloc.getPageIndex()));
            status = 1;
         }
         else {
            gen.highlight(sloc, true);
            gen.generate(page);
            status = 1;
         }
      }
      else {
         lastSearchMap.remove(repletID);
         String msg = catalog.getString("viewer.common.searchCondNotFound");
	 Properties env = createProperties(req);
	 env.put("onLoad", "alert('" + msg + "');");

         status = showPage(req, repletID, pn, env, servletName, req.getPrincipal(), mode, page, uri, req.isForceTable(), req.isFrameSupported(), req.isFloatToolbarSupported(), req.isForcePDFPopup(), null);
      }

      if(status != 3) {
         res.setDHTMLPage(page);
      }

      return status;
   }
}
