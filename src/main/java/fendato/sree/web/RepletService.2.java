package fendato.sree.web;
import fendato.sree.AnalyticRepository;
import fendato.sree.RepletContext;
import fendato.sree.RepletException;
import fendato.sree.RepletParameters;
import fendato.sree.RepletRequest;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.ViewerAction;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.XMLContainer;
import fendato.sree.security.SRSecurityException;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.awt.Dimension;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class RepletService extends WebService {
   private AnalyticRepository engine;
   private Hashtable previousURLMap = new Hashtable<>();

   /**
    * Process a replet request.
    */
   private int processReplet(RepletRequest rrequest, ServiceRequest request,
			     ServiceResponse response, String op,
			     boolean pregen)
      throws IOException, RepletException, SRSecurityException {
      String link = request.getLinkURI();
      getResourceURI(link);
      DHTMLPage page = new DHTMLPage(link, request);
      String repletName = getRepletName(request, rrequest);
      repletName = Tool.byteDecode(repletName);
      Catalog catalog = Catalog.getCatalog(request.getPrincipal());
      Hashtable formParameters = createSubQueryParameters(request);
      Enumeration keys = formParameters.keys();

      if(request.getParameter("url") != null) {
         showWebPage(request, response, page, formParameters);
         return 1;
      }

      // Form parameters are copied into the request so later getParameter calls see them.
      while(keys.hasMoreElements()) {
	 String key = (String) keys.nextElement();
	 request.setParameter(key, (String) formParameters.get(key));
      }

      response.setContentType("text/html");

      if(repletName != null) {
	 try {
	    String outType = rrequest.getString("outtype");
	    // The pregen flag changes only the low bit of the options, and scorecard or dashboard
	    // requests also OR in 0x2000.
	    int options = pregen ? 2001 : 2000;

	    if("true".equals(
		rrequest.getParameter("_FENDATO_SCORECARD_")) ||
	         "true".equals(rrequest.getParameter(
			   "isdashboard")))
	       options |= 0x2000;

            // The leading slash is stripped before the replet is created.
            if(repletName.startsWith("/")) {
               repletName = repletName.substring(1);
            }

	    Object id = null;
	    
	    try {
	       id = engine.createReplet(repletName, request.getPrincipal(), options);
	    }
	    catch(Exception ex) {
	       // AJAX callers get the error written to the response, but the exception is still
	       // rethrown to the outer handler.
	       if(HTMLUtil.isAJAXRequest(request)) {
		  HTMLUtil.writeAJAXResult(ex, response);
	       }
	       
	       throw ex;
	    }

	    response.setRepletId(id);

	    boolean isReset = false;
	    String reset = request.getParameter("resetReplet");
	    boolean disableParameterSheet = false;

	    if("true".equals(request.getParameter("resetReplet"))) {
	       engine.resetReplet(id);
	       request.setParameter("resetReplet", "reset");
	       rrequest.setParameter("resetReplet", "reset");
	       isReset = true;
	    }

	    int rmode = 2;

	    // A missing or non-numeric rmode keeps the default of 2. An rmode of 1 disables the
	    // parameter sheet below.
	    try {
	       rmode = Integer.parseInt(request.getParameter("rmode"));
	    }
	    catch(Exception ex) {
	    }

	    if("true".equals(request.getParameter("disableParameterSheet")) ||
	       rmode == 1) {
	       engine.disableParameterSheet(id);
               disableParameterSheet = true;
            }

	    boolean pregenerated =
	       "true".equals(engine.getReportProperty(
		  id, "Pregenerated"));
            boolean bursting =
               "true".equals(engine.getReportProperty(
                  id, "Bursting"));
	    // Pregenerated and bursting reports skip the parameter lookup, so params stays null and
	    // generation runs directly.
	    RepletParameters params = (pregenerated || bursting) ? null :
	       engine.getRepletParameters(id, "create");

	    if("getRepletParameters".equals(request.getParameter("action"))) {
	       boolean containsSheet = engine.containsParameterSheet(id);
	       StringBuffer paramsTip = new StringBuffer();

	       // The list is empty when a sheet exists. Hidden parameters appear in gray italics,
	       // separated by commas.
	       if(!containsSheet && params != null) {
		  for(int i = 0; i < params.getParameterCount(); i++) {
		     RepletParameters.Parameter tmpParam = params.getParameter(i);
		  
		     if(!tmpParam.isVisible()) {
			paramsTip.append("<i style='color:gray'>" +
			   tmpParam.getName() + "</i>");
		     }
		     else {
			paramsTip.append(tmpParam.getName());
		     }
		  
		     if(i < params.getParameterCount() - 1) {
			paramsTip.append(", ");
		     }
		  }
	       }
	       
	       XMLContainer result = new XMLContainer();
	       
	       result.put("name", repletName);
	       result.put("containsSheet", "" + containsSheet);
	       result.put("paramsTip", paramsTip.toString());
	       HTMLUtil.writeAJAXResult(result, response);
	       // A replet created only to read its parameter info is destroyed before returning.
	       engine.destroy(id, 2000);
	       return 1;
	    }

	    // get the last use replet parameters
	    RepletContext rctx = engine.getRepletContext(id);
	    RepletRequest defaultRequest = 
		rctx == null ? null : rctx.getDefaultRequest();
	    String saveParameters = 
		defaultRequest == null ? "" : 
		defaultRequest.getString("__savedParameter__");

	    // Saved parameters from the last use suppress the sheet unless this request resets the
	    // replet, either now or through an earlier "reset" mark.
	    if("true".equalsIgnoreCase(saveParameters) && !isReset &&
	       !"reset".equals(reset)) {
	       engine.disableParameterSheet(id);
	    }
	    
	    params = checkParameters(params, request);
	    // add the replet to cached replet set
	    addReplet(id, request, new Date());

            String previousURL = request.getParameter("previousURL");

            if(previousURL != null) {
               previousURLMap.put(id, Tool.byteDecode(previousURL));
            }

	    setPending(id, true);

	    // The dialog is skipped when the sheet is disabled, there are no parameters, or none are
	    // visible and either a request name is given or no custom dialog HTML exists.
	    if(disableParameterSheet || params == null ||
	       (params.getVisibleParameterCount() <= 0 &&
		(!rrequest.getString("req").equals(
		    "") || params.getRequestDialogHTML() == null))) {
	       return generate(id, rrequest, request, response, outType,
			       op, pregen ? 1 : 0, pregen);
	    }

	    Dimension dim = params.getRequestDialogHTMLSize();

	    if(dim == null) {
	       dim = new Dimension(550, 400);
	    }

	    Hashtable values = getParameterValues(params, request);
	    StringBuffer parameters = new StringBuffer();
	    keys = values.keys();
	    
	    while(keys.hasMoreElements()) {
	       Object key = keys.nextElement();
	       Object value = values.get(key);
	       parameters.append("&" + key + "=" + 
				 Tool.encodeURL(value.toString()));
	    }

	    String frame = SreeEnv.getProperty("html.param.targetframe");
	    // A configured frame is quoted as a script string literal. Otherwise the script uses
	    // self.name.
	    frame = (frame != null && frame.length() != 0) ?
	       ("'"+frame+"'") : "self.name";
          String oldTarget = request.getParameter("target");
          
          if(oldTarget == null) {
             // An unnamed window gets a timestamp name so the popup can point back to it through
             // the target parameter.
             page.writeScript(
                "if(window.name == '') " +
                "window.name='w" + System.currentTimeMillis() + "';");
             page.writeScript("var target = window.name;");
          }
          else {
             // escape the request value for use in a script string
             String safeTarget = oldTarget.replace("\\", "\\\\")
                .replace("'", "\\'").replace("<", "\\x3c");
             page.writeScript("var target = '" + safeTarget + "';");
          }

	    // Only the base URL part is escaped. The '+target+' piece joins the script variable at run
	    // time, and the parameters were already URL-encoded above.
	    page.writeScript(
	       "var win = window.open('" +
	       escapeScriptString(link + SUtil.getConcat(link) +
	       "op=Request" + op + "&outtype=" + outType) +
	       "&ID=" + Tool.byteEncode(id.toString()) + "&req=create&target='" +
	       "+target+'" + parameters + "', " + frame + ", '" +
	       "width=" + dim.getWidth() + ",height=" + dim.getHeight() +
	       ",screenX=100," + "screenY=50,toolbar=no,menubar=no," +
	       "scrollbars=yes,resizable=yes');\n");
	    page.setParamRedirect(true);
	 }
	 catch(SRSecurityException e) {
	    throw e;
	 }
	 catch(Throwable exc) {
	    SreeLog.print(exc, 4);
	    String excMsg = exc.getMessage();

	    // Session-limit errors are recognized by their localized message text and shown on the
	    // page instead of being thrown.
	    if(excMsg != null && excMsg.equals(catalog.getString("common.sessionsExceed"))) {
	       handleExceedSessions(page, exc);
	       response.setDHTMLPage(page);
               return 1;
	    }

	    if(exc instanceof RepletException) {
	       throw (RepletException) exc;
	    }
	    else {
	       throw new RepletException(exc);
	    }
	 }
      }
      else {
	 String msg = catalog.getString(
	    "viewer.repletService.repletNameMissing");

	 page.writeBody(getErrorMsg(msg));
      }

      response.setDHTMLPage(page);
      return 1;
   }

   /**
    * Process a replet request.
    */
   private int processRepletRequest(RepletRequest rrequest,
				    ServiceRequest request,
				    ServiceResponse response, String op)
      throws IOException, RepletException, SRSecurityException {
      String outType = rrequest.getString("outtype");
      String id = getRepletID(request);
      String reqName = rrequest.getString("req");
      RepletParameters params = null;
      String s = request.getParameter("mode");
      int mode, rmode = 2;

      try {
	 mode = Integer.parseInt(s);
      }
      catch(Exception ex) {
	 mode = 0;
      }

      try {
	 rmode = Integer.parseInt(request.getParameter("rmode"));
      }
      catch(Exception ex) {
      }

      if(reqName.startsWith("__user_action__")) {
	 String name = reqName.substring(
	    "__user_action__".length());
	 // get the viewer action params
	 ViewerAction[] actions = getViewerActions(id);

	 // params is cleared after each non-matching action, so only a matching action with parameters
	 // leaves it set.
	 for(int i = 0; i < actions.length; i++) {
	    RepletParameters tparams = actions[i].getParameters();
            String aid = SUtil.getViewerActionID(actions[i]);

	    if(tparams != null && name.equals(aid)) {
	       params = (RepletParameters) tparams.clone();
	       params.setRequestName(
		  "__user_action__" + Tool.byteEncode(name));
	       break;
	    }

	    params = null;
	 }
      }
      else if("create".equals(reqName)) {
         RepletContext ctx = engine.getRepletContext(id);
         params = ctx.getRepletParameters("create");
      }
      else {
	 params = engine.getRepletParameters(id, reqName);
      }

      params = checkParameters(params, request);

      if(params == null || (params.getVisibleParameterCount() <= 0 &&
          params.getRequestDialogHTML() == null)) {
         return processReplet(rrequest, request, response, op);
      }

      // The default rmode of 2 shows the dialog. Any other value generates directly.
      if(rmode == 2) {
	 return showRequestDialog(id, params, request, response, outType, op,
	                          mode);
      }
      else {
	 return processGenerate(rrequest, request, response, op);
      }
   }

   /**
    * Show the request dialog.
    */
   private int showRequestDialog(Object id, RepletParameters params,
				 ServiceRequest request,
				 ServiceResponse response, String outType,
				 String op, int mode) {
      return showRequestDialog(id, params, request, response, outType, op,
	 mode, "Generate");
   }

   /**
    * Show the request dialog.
    */
   public int showRequestDialog(Object id, RepletParameters params,
				 ServiceRequest request,
				 ServiceResponse response,
				 String outType,
				 String op,
				 int mode, 
				 String action) {
      return showRequestDialog(
         id, params, request, response, outType, op, mode, action, 
         new Properties());
   }

   /**
    * Escape a value for use inside a single-quoted script string.
    */
   private static String escapeScriptString(String value) {
      // Null passes through unchanged.
      if(value == null) {
         return null;
      }

      // Backslashes are doubled first so the backslashes added for quotes are not doubled again;
      // "<" becomes \x3c so the value cannot close a script element. For example, a'b becomes
      // a\'b.
      return value.replace("\\", "\\\\").replace("'", "\\'")
         .replace("\"", "\\\"").replace("<", "\\x3c")
         .replace("\n", "\\n").replace("\r", "\\r");
   }
}
