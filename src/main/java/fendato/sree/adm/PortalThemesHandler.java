/*
 * Serves the portal themes administration pages, choosing the work from the "op" and "action"
 * request parameters. Without an action, each op renders an HTML template filled from a property
 * table. The other actions read request values into an XMLContainer, change the shared
 * PortalThemesManager, save it and send back an AJAX XML result, or the exception when they fail.
 * Settings cover look and feel (including an uploaded logo written to the DataSpace), which header
 * buttons are visible, the ordered list of portal tabs, and the welcome page. Exceptions from the
 * HTML paths reach process, which shows an error page.
 */
package fendato.sree.adm;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.FileUpload;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.HttpServletRequestWrapper;
import fendato.sree.internal.XMLContainer;
import fendato.sree.portal.PortalTab;
import fendato.sree.portal.PortalThemesManager;
import fendato.sree.portal.PortalWelcomePage;
import fendato.util.Catalog;
import fendato.util.DataSpace;
import fendato.util.Tool;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * PortalThemesHandler, handles all the requests from portal themes
 * administration.
 */
public class PortalThemesHandler extends AdmHandler {
   public PortalThemesHandler() {
   }

   /**
    * Handle the request.
    * @param req the servlet request.
    * @param res the servlet response.
    */
   public void process(HttpServletRequest req, HttpServletResponse res) {
      // Every template gets SERVLET and sessionID; the show methods add their own keys to this
      // table.
      Hashtable prop = new Hashtable();
      prop.put("SERVLET", req.getRequestURI());
      prop.put("sessionID", HTMLUtil.getSessionID(req));

      try {
	 // A missing op makes the first equals call throw, and process reports that as an error. A
	 // known op with an unknown action writes nothing.
	 String op = req.getParameter("op");
	 String action = req.getParameter("action");

	 if(op.equals("portal_lookAndFeel")) {
	    if(action == null) {
	       showLookAndFeel(req, res, prop);
	    }
	    else if(action.equals("setLookAndFeel")) {
	       setLookAndFeel(req, res, prop);
	    }
	 }
	 else if(op.equals("portal_integration")) {
	    if(action == null) {
	       showIntegration(req, res, prop);
	    }
	    else if(action.equals("getIntegration")) {
	       getIntegration(req, res);
	    }
	    else if(action.equals("setIntegration")) {
	       setIntegration(req, res);
	    }
	    else if(action.equals("getPortalTabs")) {
	       getPortalTabs(req, res);
	    }
	    else if(action.equals("addPortalTab")) {
	       addPortalTab(req, res);
	    }
	    else if(action.equals("editPortalTab")) {
	       editPortalTab(req, res);
	    }
	    else if(action.equals("removePortalTab")) {
	       removePortalTab(req, res);
	    }
	    else if(action.equals("arrangePortalTab")) {
	       arrangePortalTab(req, res);
	    }
	 }
	 else if(op.equals("portal_welcomePage")) {
	    if(action == null) {
	       showWelcomePage(req, res, prop);
	    }
	    else if(action.equals("getWelcomePage")) {
	       getWelcomePage(req, res);
	    }
	    else if(action.equals("setWelcomePage")) {
	       setWelcomePage(req, res);
	    }
	 }
	 else if(!op.equals("portal_themes")) {
	    throw new Exception("Invalid op: " + op);
	 }
      }
      catch(Exception exc) {
	 SreeLog.print(exc, SreeLog.ERROR);

	 // When the request carries a redirectFlag attribute, a localized generic message is shown
	 // instead of the exception text.
	 if(req.getAttribute("redirectFlag") != null) {
	    HTMLUtil.showError(
	       Catalog.getCatalog().getString("em.common.invalidReuqest"), res);
	 }
	 else {
	    HTMLUtil.showError(exc.toString(), res);
	 }
      }
   }

   private void showLookAndFeel(final HttpServletRequest req,
				HttpServletResponse res, Hashtable prop)
      throws Exception
   {
      res.setContentType("text/html");
      PortalThemesManager pman = getManager();
      String colorScheme = pman.getColorScheme();
      String tabStyle = pman.getTabStyle();
      // The tree sort order is kept as a server property, not in the manager, and defaults to
      // Ascending.
      String sort = SreeEnv.getProperty("repository.tree.sort", "Ascending");
      String fontFamily = pman.getFontFamily();
      String logo = pman.getLogo();
      String logoStyle = pman.getLogoStyle();
      int reportListType = pman.getReportListType();
      boolean autoExpand = pman.isAutoExpand();
      String copyright = pman.getCopyright();

      // The font list comes from the fonts installed on the server JVM and is passed both as an
      // array and as one joined string.
      String[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().
	 getAvailableFontFamilyNames();

      // Values that are null are left out, so the template finds no key for them.
      if(colorScheme != null) {
	 prop.put("colorScheme", colorScheme);
      }

      if(tabStyle != null) {
	 prop.put("tabStyle", tabStyle);
      }

      if(sort != null) {
	 prop.put("sort", sort);
      }

      if(fontFamily != null) {
	 // Free-text values are byte-encoded before they go into the page.
	 prop.put("fontFamily", Tool.byteEncode(fontFamily));
      }

      if(logo != null) {
	 prop.put("logo", Tool.byteEncode(logo));
      }

      if(logoStyle != null) {
	 prop.put("logoStyle", Tool.byteEncode(logoStyle));
      }

      // Numbers and booleans are stored as strings because the template reads text values.
      prop.put("reportListType", reportListType + "");
      prop.put("autoExpand", autoExpand + "");

      if(copyright != null) {
	 prop.put("copyright",Tool.byteEncode(copyright));
      }

      prop.put("fonts", fonts);
      prop.put("fonts.text", Tool.getInterString(fonts));

      showPage("/fendato/sree/adm/markup/portal_look_and_feel.html", res,
	       prop);
   }

   private void setLookAndFeel(HttpServletRequest request,
			       HttpServletResponse res, Hashtable prop)
      throws Exception
   {
      Catalog.getCatalog(getPrincipal(request));
      PortalThemesManager pman = getManager();
      String colorScheme;
      String tabStyle;
      String sort;
      String fontFamily;
      String reportListType;
      String autoExpand;
      String copyright;
      String logoStyle;
      // The form is posted as multipart, so the normal request parameters are empty; the wrapper
      // answers getParameter from the parsed upload.
      final FileUpload fup = new FileUpload(request);
      // parameters come from the multipart upload instead of the request
      HttpServletRequest req = new HttpServletRequestWrapper(request) {
	       public String getParameter(String name) {
		  return fup.getParameter(name);
	       }
	    };

      colorScheme = req.getParameter("colorScheme");
      tabStyle = req.getParameter("tabStyle");
      sort = req.getParameter("sort");
      fontFamily = Tool.byteDecode(req.getParameter("fontFamilyI"));
      reportListType = req.getParameter("reportListType");
      autoExpand = req.getParameter("autoExpand");
      copyright = Tool.byteDecode(req.getParameter("copyright"));
      logoStyle = Tool.byteDecode(req.getParameter("logoStyle"));

      pman.setColorScheme(colorScheme);
      pman.setTabStyle(tabStyle);
      SreeEnv.setProperty("repository.tree.sort", sort);
      pman.setFontFamily(fontFamily);
      // A missing or non-numeric reportListType throws here, after the earlier setters have run
      // but before save, and the error reaches process.
      pman.setReportListType(Integer.parseInt(reportListType));
      // Auto expand is on only for the exact value "true"; a missing checkbox turns it off.
      pman.setAutoExpand("true".equals(autoExpand));
      pman.setCopyright(copyright);
      pman.setLogoStyle(logoStyle);

      byte[] data = fup.getFileData("logo");

      // The logo changes only when a file was uploaded; otherwise the stored logo stays.
      if(data != null) {
	 String dir = "portal";
	 String fname = fup.getFilesystemName("logo");
	 // The uploaded name keeps its extension: "brand.png" is stored as logo.png, and a name with
	 // no dot as logo.gif.
	 int index1 = fname.lastIndexOf(".");
	 String ext = (index1 >= 0) ? fname.substring(index1) : ".gif";
	 String file = "logo" + ext;
	 DataSpace space = DataSpace.getDataSpace();
	 InputStream bais = new ByteArrayInputStream(data);
	 OutputStream sos = null;

	 try {
	     sos = space.getOutputStream(dir, file);
	     Tool.copyTo(bais, sos);
	 }
	 finally {
	     // The output stream goes back to the DataSpace even when the copy fails.
	     if(space != null) {
		 space.releaseOutputStream(sos);
	     }

	     bais.close();
	 }

	 // The manager keeps the relative DataSpace path, for example portal/logo.png.
	 pman.setLogo(dir + "/" + file);
      }

      // Saving comes after every setter and the logo write, so a failure at any earlier step
      // leaves the saved settings unchanged.
      pman.save();
      // The logo name (none without a logo) is set before showLookAndFeel, which adds the
      // remaining values to the same prop table.
      if(pman.getLogo() != null) {
	 prop.put("logo.name", Tool.byteEncode2(pman.getLogo()));
      }

      // The page is rendered from the saved manager values, so it shows the settings that were
      // just applied.
      showLookAndFeel(req, res, prop);
   }

   private void showIntegration(HttpServletRequest req, HttpServletResponse res,
				Hashtable prop) throws Exception
   {
      res.setContentType("text/html");
      showPage("/fendato/sree/adm/markup/portal_integration.html", res, prop);
   }

   private void getIntegration(HttpServletRequest req,
			       HttpServletResponse res)
   {
      res.setContentType("text/xml");
      XMLContainer cnt = new XMLContainer();

      try {
	 PortalThemesManager pman = getManager();

	 // Each button has a fixed number: 1 help, 2 preferences, 4 logout, 8 search. Only visible
	 // buttons are added; a missing key means hidden.
	 if(pman.isButtonVisible(1)) {
	    cnt.put("HELP_BUTTON", "true");
	 }

	 if(pman.isButtonVisible(2)) {
	    cnt.put("PREFERENCES_BUTTON", "true");
	 }

	 if(pman.isButtonVisible(4)) {
	    cnt.put("LOGOUT_BUTTON", "true");
	 }

	 if(pman.isButtonVisible(8)) {
	    cnt.put("SEARCH_BUTTON", "true");
	 }

	 writeAJAXResult(cnt, res);
      }
      catch(Exception exc) {
	 SreeLog.print(exc, SreeLog.ERROR);
	 writeAJAXResult(exc, res);
      }
   }

   private void setIntegration(HttpServletRequest req,
			       HttpServletResponse res)
   {
      res.setContentType("text/xml");
      XMLContainer cnt = createContainer(req);

      try {
	 PortalThemesManager pman = getManager();
	 // A button whose key is absent or not exactly "true" is hidden, so the client must send every
	 // visible button.
	 pman.setButtonVisible(1,
			       "true".equals((String) cnt.get("HELP_BUTTON")));
	 pman.setButtonVisible(2,
			       "true".equals((String) cnt.get("PREFERENCES_BUTTON")));
	 pman.setButtonVisible(4,
			       "true".equals((String) cnt.get("LOGOUT_BUTTON")));
	 pman.setButtonVisible(8,
			       "true".equals((String) cnt.get("SEARCH_BUTTON")));
	 pman.save();

	 writeAJAXResult(null, res);
      }
      catch(Exception exc) {
	 SreeLog.print(exc, SreeLog.ERROR);
	 writeAJAXResult(exc, res);
      }
   }

   private void getPortalTabs(HttpServletRequest req,
			      HttpServletResponse res)
   {
      res.setContentType("text/xml");

      try {
	 Catalog catalog = Catalog.getCatalog(getPrincipal(req));
	 PortalThemesManager pman = getManager();
	 int len = pman.getPortalTabsCount();
	 // Row 0 holds the localized column headers, so tab i is written to row i + 1 and the grid has
	 // len + 1 rows.
	 String[][] data = new String[len + 1][3];
	 data[0][0] = catalog.getString("Tab");
	 data[0][1] = catalog.getString("Visible");
	 data[0][2] = catalog.getString("Arrange");

	 for(int i = 0; i < len; i++) {
	    PortalTab ptab = pman.getPortalTab(i);
	    String name = "";

	    // Editable tabs show their stored name; the built-in Report tab shows as Viewer when the
	    // Report component is unavailable; other built-in names are localized.
	    if(ptab.isEditable()) {
	       name = ptab.getName();
	    }
	    else if("Report".equals(ptab.getName()) && !Tool.isComponentAvailable("Report")) {
	       name = catalog.getString("Viewer");
	    }
	    else {
	       name = catalog.getString(ptab.getName());
	    }

	    data[i + 1][0] = name;
	    data[i + 1][1] = ptab.isVisible() ? "true" : "false";
	    // The third column is the editable flag, followed by "^" and the URI when one is set, for
	    // example "true^/reports/x".
	    data[i + 1][2] = ptab.isEditable() ? "true" : "false";

	    if(ptab.getURI() != null) {
	       data[i + 1][2] += "^" + ptab.getURI();
	    }
	 }

	 writeAJAXResult(getGridModel(data), res);
      }
      catch(Exception exc) {
	 SreeLog.print(exc, SreeLog.ERROR);
	 writeAJAXResult(exc, res);
      }
   }

   private void addPortalTab(HttpServletRequest req,
			     HttpServletResponse res)
   {
      res.setContentType("text/xml");
      XMLContainer cnt = createContainer(req);

      try {
	 PortalThemesManager pman = getManager();
	 String name = (String) cnt.get("name");
	 String uri = (String) cnt.get("uri");

	 // New tabs always go after the last existing tab.
	 pman.addPortalTab(new PortalTab(name, uri), pman.getPortalTabsCount());
	 pman.save();

	 writeAJAXResult(null, res);
      }
      catch(Exception exc) {
	 SreeLog.print(exc, SreeLog.ERROR);
	 writeAJAXResult(exc, res);
      }
   }

   private void editPortalTab(HttpServletRequest req,
			      HttpServletResponse res)
   {
      res.setContentType("text/xml");
      XMLContainer cnt = createContainer(req);

      try {
	 PortalThemesManager pman = getManager();
	 int index = Integer.parseInt((String) cnt.get("index"));
	 String name = (String) cnt.get("name");
	 String uri = (String) cnt.get("uri");
	 String visible = (String) cnt.get("visible");
	 PortalTab ptab = pman.getPortalTab(index);

	 // Only editable tabs can be renamed or pointed at a new URI; visibility can be changed on any
	 // tab. A null field leaves that value unchanged.
	 if(ptab.isEditable()) {
	    if(name != null) {
	       ptab.setName(name);
	    }

	    if(uri != null) {
	       ptab.setURI(uri);
	    }
	 }

	 if(visible != null) {
	    ptab.setVisible(visible.equals("true"));
	 }

	 pman.save();

	 writeAJAXResult(null, res);
      }
      catch(Exception exc) {
	 SreeLog.print(exc, SreeLog.ERROR);
	 writeAJAXResult(exc, res);
      }
   }

   private void removePortalTab(HttpServletRequest req,
				HttpServletResponse res)
   {
      res.setContentType("text/xml");
      XMLContainer cnt = createContainer(req);

      try {
	 PortalThemesManager pman = getManager();
	 // The index is parsed from the request; a missing or non-numeric value throws before anything
	 // is removed.
	 pman.removePortalTab(Integer.parseInt((String) cnt.get("index")));
	 pman.save();

	 writeAJAXResult(null, res);
      }
      catch(Exception exc) {
	 SreeLog.print(exc, SreeLog.ERROR);
	 writeAJAXResult(exc, res);
      }
   }

   private void arrangePortalTab(HttpServletRequest req,
				 HttpServletResponse res)
   {
      res.setContentType("text/xml");
      // The catalog is built before the try block, so an exception here reaches process instead of
      // being written as an AJAX result.
      Catalog catalog = Catalog.getCatalog(getPrincipal(req));
      XMLContainer cnt = createContainer(req);

      try {
	 PortalThemesManager pman = getManager();
	 int index = Integer.parseInt((String) cnt.get("index"));
	 boolean moveUp = "true".equals((String) cnt.get("moveUp"));
	 String message = null;

	 if(moveUp) {
	    if(index < 1) {
	       throw new Exception(
		  catalog.getString("em.portal.integration.tabUpError", index + ""));
	    }

	    // Moving up takes out the tab above and puts it back at index: with [A, B, C], index 2
	    // becomes [A, C, B].
	    pman.addPortalTab(pman.removePortalTab(index - 1), index);
	 }
	 else {
	    // Moving down needs a tab below: with three tabs, index 2 is rejected.
	    if(index >= pman.getPortalTabsCount() - 1) {
	       throw new Exception(
		  catalog.getString("em.portal.integration.tabDownError", index + ""));
	    }

	    // Moving down takes out the tab itself and inserts it one place lower: with [A, B, C],
	    // index 0 becomes [B, A, C].
	    pman.addPortalTab(pman.removePortalTab(index), index + 1);
	 }

	 pman.save();
	 writeAJAXResult(null, res);
      }
      catch(Exception exc) {
	 SreeLog.print(exc, SreeLog.ERROR);
	 writeAJAXResult(exc, res);
      }
   }

   private void showWelcomePage(HttpServletRequest req, HttpServletResponse res,
				Hashtable prop) throws Exception
   {
      res.setContentType("text/html");
      showPage("/fendato/sree/adm/markup/portal_welcome_page.html", res, prop);
   }

   private void getWelcomePage(HttpServletRequest req,
			       HttpServletResponse res)
   {
      res.setContentType("text/xml");
      XMLContainer cnt = new XMLContainer();

      try {
	 PortalWelcomePage wpage = getManager().getWelcomePage();
	 // With no welcome page yet, the reply has type 0 and no data key.
	 String data = (wpage == null) ? null : wpage.getData();
	 int type = (wpage == null) ? 0 : wpage.getType();

	 cnt.put("type", type + "");

	 if(data != null) {
	    cnt.put("data", data);
	 }

	 writeAJAXResult(cnt, res);
      }
      catch(Exception exc) {
	 SreeLog.print(exc, SreeLog.ERROR);
	 writeAJAXResult(exc, res);
      }
   }

   private void setWelcomePage(HttpServletRequest req,
			       HttpServletResponse res)
   {
      res.setContentType("text/xml");
      XMLContainer cnt = createContainer(req);

      try {
	 PortalThemesManager pman = getManager();

	 // The first save creates the welcome page, so later reads always find one.
	 if(pman.getWelcomePage() == null) {
	    pman.setWelcomePage(new PortalWelcomePage());
	 }

	 PortalWelcomePage wpage = pman.getWelcomePage();
	 // A missing or non-numeric type throws before the data or save is touched.
	 wpage.setType(Integer.parseInt((String) cnt.get("type")));
	 wpage.setData((String) cnt.get("data"));
	 pman.save();

	 writeAJAXResult(null, res);
      }
      catch(Exception exc) {
	 SreeLog.print(exc, SreeLog.ERROR);
	 writeAJAXResult(exc, res);
      }
   }

   // get portal themes manager
   private PortalThemesManager getManager() {
      // The manager is looked up on every call rather than kept in a field.
      return PortalThemesManager.getManager();
   }
}
