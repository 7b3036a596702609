package fendato.sree.web;

import fendato.sree.RepletException;
import fendato.sree.RepletParameters;
import fendato.sree.RepletRepository;
import fendato.sree.RepletRequest;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.XMLContainer;
import fendato.util.Catalog;
import fendato.util.DataSpace;
import fendato.util.Tool;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.w3c.dom.Document;

/**
 * This is the base class for commands to handle viewer requests.
 *
 */
public abstract class WebService {
   /**
    * Set this to return after calling processRequest. The report in the
    * ServiceResponse object is than written to the client.
    */
   public static final int REPORT_AVAILABLE = 1;
   /**
    * Set this to return after calling processRequest. This tells the
    * command framework that the ServiceResponse does not contain a
    * report. If you have used a ServletResponse to write to the client,
    * then you should return this value after calling processRequest.
    */
   public static final int REPORT_UNAVAILABLE = 2;
   /**
    * Set this to return after calling processRequest. This is used in
    * cases where the ServiceResponse contains the proper MIME type.
    * OutputStreamWriter would have pre-set this. ServletWriter would call
    * ServiceReponse.getWriter later on. An HTML frame displaying tool bar
    * should return this value.
    */
   public static final int RESOURCE = 3;

   /**
    * Check if supports a command.
    * @param cmd the name of the command.
    * @return true if the command is supported by this class, false otherwise.
    */
   public abstract boolean supportsOperation(String cmd);

   /**
    * Process the request and return a code.
    * @param req the request from the viewer.
    * @param res a response to write to the viewer.
    * @return a code indicating what happen. @see REPORT_AVAILABLE,
    * @see REPORT_UNAVAILABLE, and @see RESOURCE.
    */
    public abstract int processRequest(ServiceRequest req, ServiceResponse res)
        throws RepletException;

   /**
    * Remove info that the service has for the replet.
    * @param obj information to remove.
    */
   public void destroy(Object obj) {
   }

   /**
    * Get replet name string from the request parameter.
    */
   protected static String getRepletName(ServiceRequest req,
      RepletRequest rreq) {
      // A "sree.name" on the replet request takes precedence over the "name" request parameter.
      // Only one leading '/' is removed, and a missing name becomes "" rather than null.
      String repletName = (String) rreq.getParameter("sree.name");

      if(repletName == null) {
         repletName = req.getParameter("name");
      }

      // remove prefix '/'
      if(repletName != null && repletName.startsWith("/")) {
         repletName = repletName.substring(1);
      }

      return repletName == null ? "" : repletName;
   }

   /**
    * Check replet parameters if the parameters are assigned in 'original'
    * parameter report in servlet request. If so, the parameter will be 
    * converted to a embedded parameter in replet.
    * @param rparams replet parameters in replet.
    * @param req request from client.
    * @return RepletParameters The clone of rparams.
    */
   protected static RepletParameters checkParameters(RepletParameters rparams,
      ServiceRequest req) {
      if(rparams == null) {
         return null;
      }

      // Everything below changes the object returned by clone(), not the rparams argument.
      rparams = (RepletParameters) rparams.clone();

      // remove db parameters, since these parameters might be metadata
      // and jdbc checks may cause database connection error
      for(Enumeration names = req.getAttributeNames();
         names.hasMoreElements(); ) {
         String name = (String) names.nextElement();

         // Request attributes whose names start with "_Db_" are dropped from the parameters.
         if(name.startsWith("_Db_")) {
            rparams.removeParameter(name);
         }
      }

      for(int i = 0; i < rparams.getParameterCount(); i++) {
         RepletParameters.Parameter parameter = rparams.getParameter(i);
         String name = parameter.getName();
         String value = req.getParameter(name);
         boolean exist = false;

         // Presence is decided by scanning the request's parameter names, not by a non-null value
         // from getParameter.
         for(Enumeration names = req.getParameterNames();
             names.hasMoreElements(); ) {
            String ename = (String) names.nextElement();

            if(name != null && name.equals(ename)) {
                  exist = true;
                  break;
            }
         }

         if(exist) {
            // The "^null^" marker keeps the existing default but still hides the parameter.
            if(!"^null^".equals(value)) {
               parameter.setDefaultValue(Tool.decodeParameter(value));
            }

            // Any parameter supplied by the request is hidden, so the user is not prompted for it
            // again.
            parameter.setVisible(false);
         }
      }

      return rparams;
   }

   /**
    * Get parameter values.
    * @param rparams replet parameters in replet.
    * @param req request from client.
    * @return Hashtable of name/string pairs.
    */
   protected static Hashtable getParameterValues(RepletParameters rparams,
      ServiceRequest req) {
      Hashtable values = new Hashtable();

      for(Enumeration reqParams = req.getParameterNames();
         reqParams.hasMoreElements(); ) {
         String name = (String) reqParams.nextElement();
         String val = req.getParameter(name);

         // Parameters the replet declares are kept even if their names are internal. Other request
         // parameters are kept only when not internal.
         if(rparams.getParameter(name) != null) {
            values.put(name, val);
         }
         // add request parameters that aren't internal parameters, nor the
         // servlet's op (the prompt's form posts its own) or the login's (as
         // the login page drops them from its link)
         else if(!SUtil.isInternalParameter(name) && !name.equals("op") &&
                 !name.equals("userid") && !name.equals("password") &&
                 !name.equals("lastAction")) {
            values.put(name, val);
         }
      }

      return values;
   }

   /**
    * Handle exceed sessions on a DHTMLPage object.
    */
   protected static void handleExceedSessions(DHTMLPage page, Throwable ex) {
      page.setReportTitle("");
      page.writeBodyTag("<BODY>" + getExceedSessionsString(ex));
   }

   /**
    * Get exceed session error message.
    */
   protected static String getExceedSessionsString(Throwable ex) {
      // When "exceed.session.page" is set, that page's content is used as the message as is. Its
      // lines are joined with no separators. Any failure reading it falls back to the generic
      // message built from ex.
      String exceedURL = SreeEnv.getProperty("exceed.session.page", "");
         String errMsg = null;

         if(!exceedURL.equals("")) {
            InputStream in = null;

            try {
               in = SUtil.getInputStream(exceedURL);
               BufferedReader reader = new BufferedReader(
                  new InputStreamReader(in));
               StringBuffer body = new StringBuffer();
               String line = null;
               
               while((line = reader.readLine()) != null) {
                  body.append(line);
               }
               
               errMsg = body.toString();
               reader.close();
            }
            catch(Exception e) {
               SreeLog.print(e, SreeLog.ERROR);
               errMsg = getErrorMsg("Failed to create report:" + ex.getMessage());
            }
            finally {
	       DataSpace.getDataSpace().releaseInputStream(in);
            }
         }
         else {
            errMsg = getErrorMsg("Failed to create report:" + ex.getMessage());
         }

         return errMsg;
   }

   /**
    * Handle replet error on a DHTMLPage object.
    */
   protected static void handleRepletError(DHTMLPage page, String name,
      Throwable ex) {
      page.setErrorPage(true);

      // The error template is looked up in order: a resource relative to this class, then a file
      // path, then the bundled "repletError.html".
      String errorURL = SreeEnv.getProperty("dhtml.error.page", "repletError.html");
      InputStream in = WebService.class.getResourceAsStream(errorURL);

      // try as external source
      try {
         if(in == null) {
            in = new FileInputStream(errorURL);
         }
      }
      catch(Exception e) {
      }

      if(in == null) {
         in = WebService.class.getResourceAsStream("repletError.html");
      }

      Hashtable ptext = new Hashtable();
      // The wrapped throwable's message is preferred over the exception's own. A null message
      // falls back to toString().
      String errorMsg = ex.getMessage();

      if(ex instanceof RepletException) {
         RepletException rex = (RepletException) ex;

         errorMsg = rex.getThrowable() == null ?
            errorMsg : rex.getThrowable().getMessage();
      }
      
      // replace known errors with readable messages
      if(errorMsg == null) {
         errorMsg = ex.toString();
      }
      else if(errorMsg.indexOf("java.lang.ClassNotFoundException") > -1) {
         errorMsg = "The report class was not found";
      }
      else if(errorMsg.indexOf("Replet not found") > -1) {
         errorMsg = "The report was not found and may have been deleted";
      }
      else if(errorMsg.indexOf("Template not found") > -1) {
         errorMsg = "The report template was not found";
      }
      else if(errorMsg.indexOf("Query not found") > -1) {
         // "Query not found" deliberately gets the same text as a missing template.
         errorMsg = "The report template was not found";
      }

      // The name is XML-encoded before being placed into the catalog message, and the error text
      // is encoded as well.
      name = Tool.encodeXML(name);
      ptext.put("replet.name", Catalog.getCatalog().getString(
                   "viewer.replet.errorMsg1", name));
      // first to encode any reserved xml characters
      ptext.put("replet.error", Tool.encodeXML(errorMsg));
      String systemAdd = SreeEnv.getProperty("system.admin.address", "");
      ptext.put("check.message",  Catalog.getCatalog().getString(
                   "viewer.replet.errorMsg2", systemAdd));
      ptext.put("html.character.encode",
                SreeEnv.getProperty("html.character.encode", "UTF-8"));
      // "replet.repository.url" is used only when "replet.repository.servlet" is unset. "SERVLET"
      // is left out of the template values when neither is set.
      String servlet = SreeEnv.getProperty("replet.repository.servlet");

      if(servlet == null) {
         servlet = SreeEnv.getProperty("replet.repository.url");
      }

      if(servlet != null) {
         ptext.put("SERVLET", servlet);
      }

      try {
         PrintWriter out = page.getBodyWriter();
         HTMLUtil.copyTemplate(in, out, ptext);
         out.flush();
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
      }
   }

   /**
    * Get error message.
    */
   protected static String getErrorMsg(String message) {
      // Only the message is HTML-encoded. The catalog's "Error" label is inserted as is.
      return "<center><b><font size='+1'>"
	+ Catalog.getCatalog().getString("Error")+":"
	+ "</font></b> "+Tool.encodeHTML(message)+"</center>";
   }
   
   /**
    * check whether support login in the execute methods of WebService Class.
    */
   public boolean supportsLoginIn(Principal principal, String name,
                                  String submitURL, ServiceResponse res) throws IOException {
      // The method returns true only for a missing or "anonymous" principal with a non-empty name,
      // and a submitURL other than resource, restart or frameeditor.
      if((principal != null && !principal.getName().equals("anonymous"))
            || name.equals(""))
         return false;
      
      if(submitURL.equalsIgnoreCase("resource") ||
	 submitURL.equalsIgnoreCase("restart"))
	 return false;

      // if session is timeout, tell the user before login
      if(submitURL.equalsIgnoreCase("frameeditor")) {
	 // For frameeditor, a timeout alert is written and the response writer is closed before
	 // returning false.
	 PrintWriter pwriter = getWriter(res);
	 pwriter.println("<script>");
	 pwriter.println("alert('" + Catalog.getCatalog().getString(
		 "viewer.adhocQueryHandler.sessionTimeout") + "');");
	 pwriter.println("</script>");
	 pwriter.flush();
	 pwriter.close();
	 return false;
      }

      return true;
   }

   /**
    * Create properties object from request.
    */
   protected static Properties createProperties(ServiceRequest req) {
      Properties props = new Properties();
      String agent = req.getUserAgent();

      if(agent != null) {
	 props.setProperty("User-Agent", agent);
      }

      if(req.getReportPrefix() != null) {
         props.setProperty("report.prefix", req.getReportPrefix());
      }

      props.setProperty("sessionid", HTMLUtil.getSessionID(req));

      String reportZoom = (String) req.getAttribute("reportZoom");

      if(reportZoom != null) {
         props.setProperty("reportZoom", reportZoom);
      }
      
      // A "zoom" request parameter overrides the "reportZoom" attribute. It is also stored back as
      // that attribute so later requests in the same flow see it.
      reportZoom = req.getParameter("zoom");
      if(reportZoom != null) {
         props.setProperty("reportZoom", reportZoom);
         req.setAttribute("reportZoom", reportZoom);
      }

      return props;
   }

   /**
    * Copy source to destination.
    */
   protected static void copyResource(String file, PrintWriter p)
      throws IOException
   {
      InputStream in = WebService.class.getResourceAsStream(file);

      if(in == null) {
         SreeLog.print("Resource missing: " + file, SreeLog.ERROR);
         throw new IOException("Resource not found: "  + file);
      }

      InputStreamReader reader = new InputStreamReader(in);
      char[] buf = new char[4096];
      int cnt;

      // Characters are decoded with the platform default charset, in 4096-char chunks until end of
      // stream.
      while((cnt = reader.read(buf)) >= 0) {
	 p.write(buf, 0, cnt);
      }
      
      p.flush();
      reader.close();
      in.close();
   }
   
   /**
    * Get the unique node id.
    */
   protected static String getTreeNodeID(String[] names, int idx) {
      // Joins names[0] through names[idx] with "_". For example, {"a","b","c"} with idx 1 gives
      // "a_b". idx must be less than names.length.
      StringBuffer nameVal = new StringBuffer();
      
      for(int i = 0; i <= idx; i++) {
	 if(i > 0)  {
	    nameVal.append("_");
	 }
	 
	 nameVal.append(names[i]);
      }
      
      return nameVal.toString();
   }

   protected PrintWriter getWriter(ServiceResponse res) throws IOException {
      return HTMLUtil.getWriter(res);
   }

   /**
    * Check if a web extension is enabled.
    * @param repository the specified repository.
    * @param user the specified principal.
    * @param name the name of the web extension.
    * @return <tt>true</tt> if enabled, <tt>false</tt> otherwise.
    */
   public static boolean isWebExtEnabled(RepletRepository repository, 
      Principal user, String name)
   {
      // An unavailable component is never enabled, whatever its permissions.
      if(!Tool.isComponentAvailable(name)) {
	 return false;
      }

      // check permission, no permission required if not in the table
      String perm = (String) permissionMap.get(name);

      // A name with no entry, or an empty entry, needs no permission.
      if(perm == null || perm.length() == 0) {
	 return true;
      }

      try {
	 String[] perms = Tool.split(perm, ",");

         for(int i = 0; i < perms.length; i++) {
	    // Read permission on any one of the listed resources is enough.
	    if(repository.checkPermission(user, perms[i], 'r')) {
	       return true;
	    }
	 }
      }
      catch(Exception ex) {
         // A permission check that throws is logged and counts as not enabled.
         SreeLog.print(ex, SreeLog.ERROR);
      }

      return false;
   }

   /**
    * Allow Service to clear session states.
    */
   public void clearSessionState(Principal user) throws Exception {

   }

    /**
     * Create Xml Container from service request.
     */
    protected XMLContainer createContainer(ServiceRequest req) {
        try {
            Document tree = Tool.parseXML(req.getInputStream());

            return XMLContainer.createXMLContainer(tree.getDocumentElement());
        }
        catch(Exception ex) {
            // Any read or parse failure yields null rather than an exception.
            return null;
        }
    }

   /**
    * Maps web extension names to comma-separated permission resource names checked by
    * isWebExtEnabled.
    */
   private static Hashtable permissionMap = new Hashtable();

   static {
      permissionMap.put("Adhoc", "__fendato_composer");
      permissionMap.put("Olap", "__fendato_composer");
      permissionMap.put("Alert", "__fendato_schedule");
      permissionMap.put("Dashboard", "__fendato_dashboard");
      permissionMap.put("DataWorksheet", "__fendato_worksheet,__fendato_viewsheet");
   }
}
