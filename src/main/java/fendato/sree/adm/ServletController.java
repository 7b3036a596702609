/*
 * Handles the admin requests for the server pages. It dispatches on the op parameter either to the
 * main server page or to the server-type selection dialog. The main-page branch then dispatches on
 * action: it renders the HTML page, or answers AJAX calls that read or store the repository
 * servlet URL, maintain the comma-separated license.key property, or restart the servlet and
 * report whether it is running. The server-type branch either renders the selection page with the
 * saved type checked, or stores the chosen type together with its matching repository protocol.
 * Each property change made here is followed by SreeEnv.save().
 */
package fendato.sree.adm;

import fendato.report.ReportSheet;
import fendato.report.internal.KeyUtil;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.XMLContainer;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.util.Arrays;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Builds one template dictionary per request and passes it to the main-page branch; the
 * server-type branch builds its own.
 */
class ServletController extends AdmController {
   /** process the post/get to servlet.adm
    */
   public void process(HttpServletRequest req, HttpServletResponse response) {
      try {
	 String op = req.getParameter("op");
	 String action = req.getParameter("action");

	 Hashtable dict = new Hashtable(53);

	 // When replet.adm.servlet is unset, SERVLET falls back to the URI of the current request.
	 dict.put("SERVLET", SreeEnv.getProperty("replet.adm.servlet",
		  req.getRequestURI()));
	 dict.put("sessionID", HTMLUtil.getSessionID(req));

	 // Only these two op values are handled; any other op writes no output.
	 if(op.equals("server_")) { // server page
	    processMainPage(req, response, dict);
	 }
	 else if(op.equals("server_serverType")) { // server type page
	    processServerType(req, response);
	 }
      }
      catch(Exception e) {
	 // Exceptions thrown by processServerType end here and are shown as an HTML error page, while
	 // processMainPage reports its own errors as AJAX results.
	 SreeLog.print(e, SreeLog.ERROR);
	 HTMLUtil.showError(e.getMessage(), response);
      }
   }

   /**
    *  process the repletRepositoryServlet main page
    * @param request
    * @param response
    * @param dict
    */
   private void processMainPage(HttpServletRequest request,
      HttpServletResponse response, Hashtable dict) {
      try {
	 SreeEnv.getProperty("server.type", "");
	 String action = request.getParameter("action");
	 String data = null;
	 Catalog catalog = Catalog.getCatalog();

	 // A missing or empty action renders the full HTML page; every other action answers an AJAX
	 // call through writeAJAXResult and returns.
	 if(action == null || action.equals("")) { // show main page
	    loadMainPage(request, response, dict);
	    return;
	 } else if("getInfo".equals(action)) {
	    // <Reprository Location> tab ajax info
	    XMLContainer result = new XMLContainer();
	    result.put("replet.repository.url", SreeEnv.getProperty("replet.repository.servlet"));
	    writeAJAXResult(result, response);
	    return;
	 } else if("setInfo".equals(action)) {
	    XMLContainer con = createContainer(request);
	    SreeEnv.setProperty("replet.repository.servlet",
	       (String)con.get("replet.repository.url")); // save url
	    SreeEnv.save();

	    writeAJAXResult(Catalog.getCatalog().getString("em.archive.incorrect"), response);
	    return;
	 } else if("getKey".equals(action)) {
	    // <License Key> ajax tab
	    String licenseKey = SreeEnv.getProperty("license.key", "");

	    // Keys are kept as one comma-separated string and sorted for display, so "b,a" yields a
	    // header row followed by rows for a and b, each paired with
	    // ServerController.getLicenseDesc.
	    if(licenseKey.length() > 0) {
	       String[] vals = licenseKey.split(",");
	       Arrays.sort(vals);
	       // Row 0 holds the localized column headers, so the grid needs one row more than there
	       // are keys.
	       String[][] data2 = new String[vals.length + 1][2];

	       data2[0][0] = catalog.getString("License Key");
	       data2[0][1] = catalog.getString("License Key Type");

	       for(int i = 0; i < vals.length; i++) {
		  data2[i + 1][0] = vals[i];
		  data2[i + 1][1] = ServerController.getLicenseDesc(vals[i]);
	       }

	       writeAJAXResult(getGridModel(data2), response);
	       return;
	    } else {
	       // With no stored keys the grid still carries its header row, so the client receives the
	       // same shape.
	       String[][] data2 = new String[1][2];
	       data2[0][0] = catalog.getString("License Key");
	       data2[0][1] = catalog.getString("License Key Type");

	       writeAJAXResult(getGridModel(data2), response);
	       return;
	    }
	 } else if("addKey".equals(action) || "editKey".equals(action) ||
		 "deleteKey".equals(action)) {
	    // <License Key> tab ajax info
	    String licenseKey = SreeEnv.getProperty("license.key", "");
	    XMLContainer con = createContainer(request);
	    String oldKey = (String)con.get("oldKey");
	    String newKey = (String)con.get("newKey");
	    // A key is accepted only when KeyUtil.verify2 with 'E' returns nonzero; a delete is also
	    // accepted when no newKey is sent.
	    boolean flag = KeyUtil.verify2(newKey, 'E') != 0;

	    if(flag || (newKey == null && "deleteKey".equals(action))) {
	       if("addKey".equals(action)) {
		  if(licenseKey.length() > 0) {
		     licenseKey += ",";
		  }

		  // The comma is added only when keys already exist, so adding b to "a" gives "a,b" and
		  // adding b to "" gives "b".
		  licenseKey += newKey;
	       }
	       else if("editKey".equals(action)) {
		  // String.replace swaps every literal occurrence of oldKey within the whole
		  // comma-separated string.
		  licenseKey = licenseKey.replace(oldKey, newKey);
	       }
	       else if("deleteKey".equals(action)) {
		  // Removing the text leaves a stray comma, which the next steps strip: deleting b from
		  // "a,b,c" gives "a,,c" and then "a,c", and deleting a gives ",b,c" and then "b,c".
		  licenseKey = licenseKey.replace(oldKey, "");

		  if(licenseKey.startsWith(",")) {
		     licenseKey = licenseKey.substring(1);
		  }
		  else if(licenseKey.endsWith(",")) {
		     licenseKey = licenseKey.substring(0, licenseKey.length() - 1);
		  }

		  licenseKey = licenseKey.replaceAll(",,", ",");
	       }

	       SreeEnv.setProperty("license.key", licenseKey);
	       SreeEnv.save();

	       // A null result tells the client that the change succeeded.
	       writeAJAXResult(null, response);
	       return;
	    }
	    else {
	       writeAJAXResult(catalog.getString("config.dialog.invalidKey"), response);
	       return;
	    }
	 } else if(action.equals("restart")) { // Stop/Start is clicked
	    XMLContainer result = new XMLContainer();

	    // The message returned by actionRestartServlet is sent as alertMsg, and the running state
	    // is checked again after the restart so the status reflects it.
	    data = actionRestartServlet(request, response, dict);
	    result.put("alertMsg", data);

	    String sstatus = "Stopped";

	    if(isServletRunning(SreeEnv.getProperty("replet.repository.servlet"),
	       request)) {
	       sstatus = "Running";
	    }

	    result.put("server.status", catalog.getString(sstatus));
	    writeAJAXResult(result, response);

	    return;
	 }
	 else {
	    // This exception is caught below and written back as an AJAX error.
	    throw new Exception("Undefined action: " + action);
	 }
      }
      catch(Exception e) {
	 SreeLog.print(e, SreeLog.ERROR);
	 writeAJAXResult(e, response);
      }
   }

   /**
    *  process the selection dialog for the server type
    * @param request
    * @param response
    */
   private void processServerType(HttpServletRequest request,
       HttpServletResponse response) throws Exception {
      String action = request.getParameter("action");
      Hashtable dict = new Hashtable();

      // With no action the page is shown with the radio button for the stored type checked; an
      // empty or unrecognized type checks the servlet button.
      if(action == null) { // show server type page
	 // check the radio button selection
	 String type = SreeEnv.getProperty("server.type", "");

	 if(type.equals("server_cluster")) {
	    dict.put("servercluster.type.checked", "CHECKED");
	 }
	 else if(type.equals("rmi")) {
	    dict.put("rmi.type.checked", "CHECKED");
	 }
	 else if(type.equals("corba")) {
	    dict.put("corba.type.checked", "CHECKED");
	 }
	 else {
	    dict.put("servlet.type.checked", "CHECKED");
	 }

	 showPage("/fendato/sree/adm/markup/server_type.html", response, dict);
      }
      else if("set".equals(action)) {
	 String type = request.getParameter("serverType");
	 // Servlet, server_cluster and any unrecognized type keep LOCAL; only rmi and corba get their
	 // own protocol.
	 String protocol = "LOCAL";

	 if(type.equals("servlet")) {
	    protocol = "LOCAL";
	 }
	 else if(type.equals("server_cluster")) {
	    protocol = "LOCAL";
	 }
	 else if(type.equals("rmi")) {
	    protocol = "RMI";
	 }
	 else if(type.equals("corba")) {
	    protocol = "CORBA";
	 }

	 // fire property change event
	 firePropertyChange(this, "server.type",
			    SreeEnv.getProperty("server.type"), type);
	 // save properties
	 SreeEnv.setProperty("server.type", type);
	 // The old server.type is read for the change event before it is overwritten, and the protocol
	 // is stored with it so both are saved together.
	 SreeEnv.setProperty("replet.repository.protocol", protocol);
	 SreeEnv.save();

	 writeAJAXResult(null, response); // no error
      }
   }

   /**
    *  show the repletRepositoryServlet main page
    * @param request
    * @param response
    */
   private void loadMainPage(HttpServletRequest request,
			      HttpServletResponse response, Hashtable dict)
			      throws Exception {
      Catalog catalog = Catalog.getCatalog();

      // The main page always reports the embedded engine type and "servlet" as the saved type,
      // whatever server.type holds.
      dict.put("server.type", catalog.getString("em.serverType.embedEngine"));
      dict.put("server.type.saved", "servlet");

      dict.put("sree.home", SreeEnv.getProperty("sree.home", "."));
      String status = "Stopped";

      if(isServletRunning(SreeEnv.getProperty("replet.repository.servlet"),
			 request)) {
	 status = "Running";
      }

      dict.put("server.status", catalog.getString(status));
      dict.put("server.version", ReportSheet.getVersion());
      dict.put("server.build", Tool.getBuildNumber());
      // These display values hide the start and stop buttons and the server section of the
      // template.
      dict.put("startBtnDisp", "none");
      dict.put("stopBtnDisp", "none");
      dict.put("serverDisp", "none");

      showPage("/fendato/sree/adm/markup/main.html", response, dict);
   }
}
