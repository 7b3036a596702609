package fendato.sree.web;
import fendato.sree.RepletRepository;
import fendato.sree.RepletRequest;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.UserEnv;
import fendato.sree.composer.ComposerHandler;
import fendato.sree.internal.HTMLComponentHandler;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.security.DefaultTicket;
import fendato.sree.security.SRPrincipal;
import fendato.util.Catalog;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DHTMLBean {

   String rootUrl;
   Properties props;
   Object key;
   protected RepletRepository engine;
   String blankTagPage;
   String composeMainPage;
   protected String servletName;
   protected boolean utf8 = true;
   protected String encode = "UTF-8";
   boolean usecookie = false; // use cookie to save session.
   protected boolean isInitializing = false;
   boolean first = true;
   Hashtable handlerMap = new Hashtable();
   SaveInArchivePage archivePage = null;
   Hashtable localeMap = new Hashtable();

   /**
    * Process a servlet request.
    * @param req the HttpServletRequest object
    * @param res the HttpServletResponse object
    * @param taggedPage the tagged template page
    * @param uPID pageID, not all servers has such parms
    */

   public void doRequest(HttpServletRequest req,
      HttpServletResponse res, String taggedPage, String uPID)
      throws IOException
   {
      // wait until engine to be initialized set up
      synchronized(this) {
         while(engine == null) {
            try {
               wait();
            }
            catch(Exception ex) {
            }
         }
      }

      if(isInitializing) {
         res.sendError(res.SC_INTERNAL_SERVER_ERROR,
         "Servlet is restarting, try again later.");

         return;
      }
      // check timeout before handling the request
      try {
         checkTimeout();
      }
      catch(Exception ex) {
      }

      // create the repository request
      RepletRequest repReq = createRequest("dhtmlbean", req, res, true);

      // set user specified parameters
      Hashtable userParms = getUserParms(taggedPage);
      Enumeration pnames = userParms.keys();

      while(pnames.hasMoreElements()) {
         Object key = pnames.nextElement();
         String name = (String) key;
         repReq.setParameter(name, userParms.get(key));
      }

      String op = req.getParameter("op");
      op = (op == null) ? (String) repReq.getParameter("sree.op", "") : op;

      // no-cache headers for html responses only
      if(!op.equals("Resource") && op.indexOf("PDF") < 0 && !op.equals("Export")
	 && !op.equals("ImageFile")) {
	 res.setContentType("text/html");
         res.setHeader("Cache-Control", "no-cache");
         res.setHeader("Pragma", "no-cache");
         res.setDateHeader ("Expires", 0);
      }

      // process log out
      if(op.equalsIgnoreCase("Logout")) {
	 processLogout(req, res);
	 // go back to login page
	 op = "";
      }

      PrintWriter writer = null;
      java.io.OutputStream output = res.getOutputStream();

      if(utf8) {
          writer = new PrintWriter(new OutputStreamWriter(output, "UTF8"));
      }
      else {
         writer = new PrintWriter(new OutputStreamWriter(output));
      }

      Hashtable map = new Hashtable();
      map.put("html.character.encode", encode);

      try {
	 String uPageID = (uPID != null && uPID != "") ?
	    "&uPageID=" + uPID : "";
	 String uri = new String(req.getRequestURI());
	 props = new Properties();

	 // pass client agent
         String agent = req.getHeader("User-Agent");
         if(agent != null) {
            props.put("User-Agent", agent);
         }

	 if(first) {
	    // use the request uri as servlet name if it's not set
	    if(SreeEnv.getProperty(key, "security.provider") == null ||
               SreeEnv.getProperty(key, "security.provider") == "" ||
               (servletName == null || servletName.length() == 0) && uri != null) {
	       servletName = uri;
	    }
	    else if(servletName != null && uri != null &&
		    servletName.indexOf(uri) < 0) {
	       SreeLog.print(Catalog.getString("Warning: Servlet URI property is different from URI from HTTP request. Check property setting if there are problems accessing the servlet") + ": " + 
                          servletName + " " + Catalog.getString("and") + " " + uri);

	       if(!SUtil.isServletRunning(servletName, req)) {
		  servletName = uri;
	       }
	    }

	    first = false;
	 }

	 rootUrl = SreeEnv.getProperty(key, "repository.root.url");

	 if(rootUrl == null) {
	    rootUrl = servletName + "?op=Blank" + uPageID;
	 }

	 // first time if no principal has been set in session
         boolean first_time = (req.getSession(false) == null ||
                               req.getSession(false).getValue("sree.security.principal") == null);

	 String userid = req.getParameter("userid");
	 String passwd = req.getParameter("password");
	 String locale = req.getParameter("locales_list");

	 if(userid != null && passwd != null) {
	    String password = passwd;
	    SreeEnv.getProperty(key, "security.provider");
            // store current locale settings
            if(locale != null && !locale.equals("default locale")) {
               String prop = "locale." + userid;
               UserEnv.setProperty(prop, (String)localeMap.get(locale));
            }

	    // Authenticate user
	    Principal principal = engine.authenticate(userid,
		  new DefaultTicket(userid, password));

	    if(principal == null) {
	       String err = "<script>alert(\"Invalid user name or password," +
		  " try it again... \")</script>";
	       Hashtable dict = new Hashtable();
	       dict.put("ERROR", err);
	       dict.put("html.character.encode", encode);
	       HTMLUtil.copyTemplate(
		  "/fendato/sree/web/login.html", writer, dict);
	       return;
	    }

	    // set user-ip
	    if(principal instanceof SRPrincipal) {
	      ((SRPrincipal) principal).setProperty("client.ip.address",
	         req.getRemoteAddr());

	      // get user's locale setting
              String loc = UserEnv.getProperty("locale." +
                                               principal.getName());
              ((SRPrincipal) principal).setProperty("locale", loc);
	    }

	    // Save the principal in the user session
	    req.getSession(true).putValue("sree.security.principal", principal);

	    // add cookie for authentication
	    if(usecookie) {
	       javax.servlet.http.Cookie cookie =
		  new javax.servlet.http.Cookie("sree.security.principal",
		     userid + ":" + password);

	       res.addCookie(cookie);
	    }
	 }

	 // If the user has not authenticated, prompt for authentication
	 // before any report processing. If the engine does not call for a
	 // security provider then this code is skipped
	 if((getPrincipal(req).getName().equals("") ||
	     getPrincipal(req).getName().equals("anonymous")) &&
	    SreeEnv.getProperty(key, "security.provider") != null &&
	    !op.equalsIgnoreCase("Restart") && !op.equalsIgnoreCase("Resource")) {
	    map = processLogin(req, writer);
	 }
	 else if(op == "" || op.equals("RepletList") || op.equals("RepletTree")
		 || op.equals("ArchiveAdm") || op.equals("Delete") ||
	     op.equals("Report") || op.equals("PrototypeList")) {
	    if(op.equals("PrototypeList")) {
	       Principal principal = getPrincipal(req);

	       if(!engine.checkPermission(principal, "__fendato_composer", 'r'))
	       {
		   String err = "<script>alert(\"User does not have permission, " +
		      "contact administrator.\")</script>";
		   Hashtable dict = new Hashtable();
		   dict.put("ERROR", err);
		   dict.put("html.character.encode", encode);
		   HTMLUtil.copyTemplate(
		      "/fendato/sree/web/login.html", writer, dict);
		   return;
	       }
	    }

	    map = getFunctionUnsupported(op, repReq, req, res, writer, uPageID,
               first_time);
	 }
	 else if(op.equals("SaveInArchive")) {
            if(archivePage == null || req.getParameter("action") == null) {
               archivePage = new SaveInArchivePage(key, engine,
                  getPrincipal(req), getRepletID(req));
            }

	    archivePage.process(req,res);
	    return;
	 }
	 else if(op.startsWith("scheduler_") || op.startsWith("calender")) {
	    // check 'Schedule' permission
	    if(!op.equals("calender")
	       && !engine.checkPermission(getPrincipal(req),
					  "__fendato_schedule", 'r')) {
	       String err = "<script>alert(\"The user has not enough " +
		  "permission, try another... \")</script>";
	       Hashtable dict = new Hashtable();
	       dict.put("ERROR", err);
	       dict.put("html.character.encode", encode);
	       HTMLUtil.copyTemplate(
		  "/fendato/sree/web/login.html", writer, dict);
	       return;
	    }

	    processScheduleTasks(req, res, uPageID);
	    return;
	 }
	 // The Replet is requested for format REPORT: DHTML, PDF, etc.
	 else if(op.equals("Replet") || op.equals("RepletPDF")) {
	    if(op.endsWith("PDF")) {
	      repReq.setParameter("outtype", "PDF");
	    }
	    else if(repReq.getString("outtype") == "") {
	       repReq.setParameter("outtype", "REPORT");
	    }

	    map = processReplet(repReq, req, res, writer, uPageID);
	 }
	 else if(op.equals("edit")) {
	     // check 'Composer' permission
	     if(!engine.checkPermission(getPrincipal(req),
				       "__fendato_composer", 'r')) {
		 String err = "<script>alert(\"The user has not enough " +
		     "permission, try another... \")</script>";
		 Hashtable dict = new Hashtable();
		 dict.put("ERROR", err);
		 dict.put("html.character.encode", encode);
		 HTMLUtil.copyTemplate(
		    "/fendato/sree/web/login.html", writer, dict);
		 return;
	     }

	     res.setHeader("Cache-Control", "no-cache");
	     res.setHeader("Pragma", "no-cache");
	     res.setDateHeader("Expires", 0);
	     map = processEdit(repReq, req, res, writer, uPageID);
	     taggedPage = composeMainPage;
	 }
	 else if(op.equals("preview")) {
	     map = processPreview(repReq, req, res, writer, uPageID);
	 }
	 else if(op.equals("save")) {
	     processSave(req, res, writer);
	     return;
	 }
	 else if(op.equals("saveas")) {
	     processSaveAs(req, res, writer);
	     return;
	 }
	 // shows the help html file
	 else if(op.equals("help")) {
	     processHelp(req, res, writer);
	     return;
	 }
	 // The Replet is requested
	 else if(op.equals("Request")) {
	    if(repReq.getString("outtype") == "") {
	       repReq.setParameter("outtype", "REPORT");
	    }

	    taggedPage = blankTagPage;
	    map = processRequest(repReq, req, res, writer, uPageID);
	 }
	 // The Replet is generated
	 else if(op.equals("Generate")) {
	    if(repReq.getString("outtype") == "") {
	       repReq.setParameter("outtype", "REPORT");
	    }

	    map = processGenerate(repReq, req, res, writer, uPageID);
	 }
	 // The Replet is refreshing
	 else if(op.equals("Refresh")) {
	    map = processRefresh(repReq, req, res, writer, uPageID);
	 }
	 // The Replet is requested for Resource files
	 else if(op.equalsIgnoreCase("Resource")) {
	    map = processResource(repReq, req, res, writer, uPageID);
	 }
	 // The Replet is requested for report image files such as chart image
	 else if(op.equals("ImageFile")) {
	    map = processImage(repReq, req, res, writer, uPageID);
	 }
	 // The Replet is requested for PAGE (pagination view)
	 else if(op.equals("Page")) {
	     map = processPage(repReq, req, res, writer, uPageID);
	 }
	 else if(op.equals("Toc")) {
	     map = processTOC(repReq, req, res, writer, uPageID);
	 }
	 // blank page
	 else if(op.equals("Blank")) {
	    map = processBlank(repReq, req, res, writer, uPageID);
	 }
	 // The Replet is exported
	 else if(op.equals("PDF") || op.equals("PDF2") || op.equals("Export")) {
            if(op.equals("PDF")) {
               repReq.setParameter("format", "PDF");
            }
            else if(op.equals("PDF2")) {
               repReq.setParameter("format", "PDF2");
            }
            else if(repReq.getString("format") == "") {
	       repReq.setParameter("format", "RTF");
	    }

	    map = processExport(repReq, req, res, writer, uPageID);
	 }
	 // The Replet is requested for PDF resources
	 else if(op.equals("PDFResource")) {
	    map = processPDFResource(repReq, req, res, writer, uPageID);
	 }
	 // Menu events
	 else if(op.equals("MenuEvent")) {
	    map = processMenuEvent(repReq, req, res, writer, uPageID);
	 }
	 // Selection events
	 else if(op.equals("SelectionEvent")) {
	    map = processSelectionEvent(repReq, req, res, writer, uPageID);
	 }
	 // Find a string in the report
	 else if(op.equals("Find")) {
	    map = processFind(repReq, req, res, writer, uPageID);
	 }
	 else if(op.equals("FindNext")) {
	    map = processFindNext(repReq, req, res, writer, uPageID);
	 }
	 // Mail a report to a user
	 else if(op.equals("Mail")) {
	    map = processMail(repReq, req, res, writer, uPageID);
	 }
	 // Print a report
	 else if(op.equals("Print")) {
	    map = processPrint(repReq, req, res, writer, uPageID);
	 }
	 // Restart the servlet (reinitialize)
	 else if(op.equalsIgnoreCase("Restart")) {
	    map = processRestart(repReq, req, res, writer, uPageID);
	 }
	 // change password page
	 else if(op.equalsIgnoreCase("Password")) {
	    map = processChangePassword(repReq, req, res, writer, uPageID);
	 }
	 else if(op.equalsIgnoreCase("DashBoard")) {
	    map = processDashboard(repReq, req, res, writer, uPageID);
	 }
         else if(op.startsWith("component_")) {
            HTMLComponentHandler handler = HTMLComponentHandler.
               getHTMLComponentHandler(key);            
            handler.process(req, res, servletName);
            map.put("resUsed", "true");
         }
         else {
            int underline = op.indexOf('_');

            if(underline > 0) {
               op = op.substring(0, underline);
               ComposerHandler handler = (ComposerHandler) handlerMap.get(op);

               if(handler != null) {
                  res.setHeader("Cache-Control", "no-cache");
                  res.setHeader("Pragma", "no-cache");
                  res.setDateHeader("Expires", 0);
                  handler.process(req, res, writer, engine, servletName);
                  map.put("resUsed", "true");
               }
            }

            map.put("sree.body", error("Unknown operation: " + op));
         }
      }
      catch(Throwable exc) {
	 SreeLog.print(exc);
	 String msg = exc.getMessage();

	 if(msg != null &&
	    msg.equals(Catalog.getString("Concurrent sessions exceeded license limit"))) {
	    StringBuffer sbuff = new StringBuffer();
	    handleExceedSessions(sbuff, exc);
	    map.put("sree.body", sbuff.toString());
	 }
	 else {
	    map.put("sree.body",
		    error("Internal Error: " + exc.toString()));
	 }
      } finally {
        // check timeout after each request
        checkTimeout();
      }

      String resUsed = (String) map.get("resUsed");

      if(resUsed == null || !resUsed.equalsIgnoreCase("true")) {
         java.io.InputStream s = new java.io.StringBufferInputStream(
            taggedPage);

         if(map.get("report.title") == null ) {
            map.put("report.title", "Style Report Viewer");
         }

	 if(map.get("SERVLET") == null) {
	    map.put("SERVLET", servletName);
	 }

         map.put("html.character.encode", encode);
         HTMLUtil.copyTemplate(s, writer, map);
      }

      writer.flush();
   }

}
