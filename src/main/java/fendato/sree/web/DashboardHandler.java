/*
 * Serves the portal's theme customization, dashboard layout editing and the portal frames (title,
 * menu, toolbar, tree, list, welcome). process splits the op parameter at its first underscore and
 * dispatches on the part after it. Each handler either fills a Hashtable of template values, much
 * of it generated JavaScript, and renders an HTML template through showPage, or writes a redirect
 * link through HTMLUtil.transferLink. process stores the user's PortalRegistry in a field that the
 * theme and dashboard handlers read, so they rely on process running first; the portal frame
 * builders look up their own registry. getCommandList and getDashBoardList return rows of strings
 * that the toolbar, tree and menu builders turn into link script.
 */
package fendato.sree.web;

import fendato.report.BeanElement;
import fendato.report.LibManager;
import fendato.report.Margin;
import fendato.report.ReportElement;
import fendato.report.Size;
import fendato.report.StyleFont;
import fendato.report.StylePage;
import fendato.report.TabularSheet;
import fendato.sree.RepletRepository;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.composer.ComposerHandler;
import fendato.sree.internal.ArchiveReportComparer;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.security.SRPrincipal;
import fendato.sree.web.portal.PortalIcon;
import fendato.sree.web.portal.PortalList;
import fendato.sree.web.portal.PortalSkin;
import fendato.sree.web.portal.PortalStyle;
import fendato.sree.web.portal.PortalToolbar;
import fendato.sree.web.portal.PortalTree;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Class DashboardHandler processes operations related to
 * Dashboard editing and display.
 *
 */
public class DashboardHandler extends ComposerHandler {
  /**
   * Create a new instance of DashboardHandler.
   */
  public DashboardHandler(Object key) {
    // The key is passed to the superclass and also used below, and by every SreeEnv,
    // PortalRegistry, PortalSkinManager and LibManager lookup in this class, to select the
    // configuration scope.
    super(key);

    // create new window depending on property of html page
    newwindow = SreeEnv.getProperty(key, "html.page.window", "false")
      .equalsIgnoreCase("true");
  }

  /**
   * Process a user request.
   */
  public void process(HttpServletRequest req, HttpServletResponse res,
    PrintWriter writer, RepletRepository engine, String uri) throws Exception
  {
    // The registry is looked up per request for the user name from getUser, which is "anonymous"
    // when no principal is in the session. It is stored in the field that the theme and dashboard
    // handlers use instead of fetching their own.
    registry = PortalRegistry.getRegistry(key, getUser(req));

    // A null registry is only logged and processing continues; any handler that then dereferences
    // the field fails with an exception that propagates out of process.
    if(registry == null) {
      SreeLog.print("registry is null");
    }

    // The op value has the form prefix_action. Only the part after the first underscore selects
    // the handler; the prefix only has to be present and its text is never compared.
    String op = req.getParameter("op"); //e.g. customizeTheme_getCustomizeTheme
    setServletName(uri);
    // The shared template data starts with the character encoding and servlet name, so every page
    // rendered below can build links back to this servlet.
    Hashtable data = new Hashtable();
    data.put("html.character.encode", getCharacterEncode());
    data.put("SERVLET", getServletName());
    // Example: "dashboard_getDashBoardData" gives underline 9, opFront "dashboard" and opBack
    // "getDashBoardData". A value without an underscore leaves both null and reaches the error
    // branch.
    int underline = op == null ? -1 : op.indexOf('_');
    String opFront = underline < 0 ? null : op.substring(0, underline);
    String opBack = underline < 0 ? null : op.substring(underline + 1); //e.g. getCustomizeTheme

    // Matching is case-insensitive. An op with an underscore but an unrecognized action, including
    // "x_" whose action is empty, matches no branch and writes nothing to the response.
    if(opFront != null && opBack != null) {
      if(opBack.equalsIgnoreCase("getCustomizeTheme")) {
        getCustomizeTheme(req, res, data);
      }
      else if(opBack.equalsIgnoreCase("saveCustomizeTheme")) {
        saveCustomizeTheme(req, writer);
      }
      // select a theme
      else if(opBack.equalsIgnoreCase("selectATheme")) {
        selectATheme(req, res, data);
      }
      else if(opBack.equalsIgnoreCase("useThisTheme")) {
        useThisTheme(req, writer);
      }
      else if(opBack.equalsIgnoreCase("getDashBoardData")) {
        getDashBoardData(req, res, data, engine);
      }
      else if(opBack.equalsIgnoreCase("saveDashBoardData")) {
        saveDashboardData(req, writer);
      }
      else if(opBack.equalsIgnoreCase("manageDashboard")) {
        manageDashboard(req, res, data);
      }
      else if(opBack.equalsIgnoreCase("portalTitle")) {
        createPortalTitle(req, res, data);
      }
      else if(opBack.equalsIgnoreCase("portalMenu")) {
        createPortalMenu(req, res, engine, data);
      }
      else if(opBack.equalsIgnoreCase("portalToolbar")) {
        createPortalToolbar(req, res, engine, data);
      }
      else if(opBack.equalsIgnoreCase("portalTree")) {
        createPortalTree(req, res, engine, data);
      }
      else if(opBack.equalsIgnoreCase("portalList")) {
        createPortalList(req, res, engine, data);
      }
      else if(opBack.equalsIgnoreCase("portalWelcome")) {
        createPortalWelcome(req, res, engine, data);
      }
    }
    else {
      // Only ops that are missing or have no underscore reach this branch.
      showError("Action or op in the URL is wrong!!", res);
    }
  }


  //***************************

  public void getCustomizeTheme(HttpServletRequest req, HttpServletResponse res,
    Hashtable data) throws Exception
  {
    // Fills the theme customization form. Each option list goes under a key, and the current value
    // goes under the same key with ".def" appended, for the template to preselect. Colors are
    // passed as HTML color strings and fonts through StyleFont.toString.
    PortalStyle style = registry.getPortalStyle();
    PortalSkinManager manager = PortalSkinManager.getPortalSkinManager(key);
    String themeName = req.getParameter("themeName");

    // When a themeName is supplied, a clone of that skin replaces the user's current skin, so the
    // form shows the chosen theme's values. registry.save is not called here; the change is
    // written only when saveCustomizeTheme or useThisTheme saves.
    if(themeName != null) {
      style.setPortalSkin((PortalSkin) manager.getPortalSkin(themeName).clone());
    }

    PortalSkin skin = style.getPortalSkin();

    data.put("browser.title", style.getBrowserTitle());
    data.put("titile.visible", new Boolean(style.isTitleVisible()));

    data.put("icon.width", "" + skin.getIconWidth());
    data.put("icon.width.unit", new String[]{"%" , "px"});
    data.put("icon.width.unit.def", skin.getIconWidthUnit());

    // iconAligns, aligns and the other option arrays are the instance fields declared at the end
    // of the class.
    data.put("icon.align", iconAligns);
    data.put("icon.align.def", "" + style.getIconAlignString());

    // The icon choices are the manager's icon names with "default" prepended. For example, names
    // {"blue","red"} become {"default","blue","red"}.
    String[] iconImages = manager.getPortalIconNames();
    String[] newIconImages = new String[iconImages.length + 1];
    newIconImages[0] = "default";

    for(int i = 0; i < iconImages.length; i++) {
      newIconImages[i + 1] = iconImages[i];
    }

    data.put("icon.images", newIconImages);
    data.put("icon.images.def", skin.getPortalIcon().getName());

    data.put("text.data", style.getTextData());

    data.put("text.align", aligns);
    data.put("text.align.def", "" + style.getTextAlignString());

    data.put("text.font", StyleFont.toString(skin.getTitleFont()));

    data.put("text.foreground",
      HTMLUtil.colorToHTMLString(skin.getTitleForeground()));

    data.put("text.background", "" +
      HTMLUtil.colorToHTMLString(skin.getTitleBackground()));

    data.put("repletsList.isTree", new Boolean(style.isTree()));

    data.put("commandList.showType", commandListShowTypes);

    // getLayoutStyleString turns the stored numeric command list layout into the string used as
    // the preselected option.
    data.put("commandList.showType.def",
      PortalStyle.getLayoutStyleString(style.getCommandType()));

    data.put("dashBoardList.showType", dashBoardListShowTypes);

    data.put("dashBoardList.showType.def",
      PortalStyle.getLayoutStyleString(style.getDashboardType()));

    data.put("menu.foreground",
      HTMLUtil.colorToHTMLString(skin.getMenuForeground()));

    data.put("menu.background",
      HTMLUtil.colorToHTMLString(skin.getMenuBackground()));

    data.put("toolbar.style", manager.getPortalToolbarNames());
    data.put("toolbar.style.def", skin.getPortalToolbar().getName());

    data.put("toolbar.foreground",
      HTMLUtil.colorToHTMLString(skin.getToolbarForeground()));

    data.put("toolbar.selectedForeground",
      HTMLUtil.colorToHTMLString(skin.getToolbarSelectedForeground()));

    data.put("tree.style", manager.getPortalTreeNames());
    data.put("tree.style.def", skin.getPortalTree().getName());

    data.put("tree.foreground",
      HTMLUtil.colorToHTMLString(skin.getTreeForeground()));

    data.put("tree.background",
      HTMLUtil.colorToHTMLString(skin.getTreeBackground()));

    data.put("list.style", manager.getPortalListNames());
    data.put("list.style.def", skin.getPortalList().getName());

    data.put("list.foreground",
      HTMLUtil.colorToHTMLString(skin.getListForeground()));

    data.put("list.background",
      HTMLUtil.colorToHTMLString(skin.getListBackground()));

    data.put("list.columnNumber", listColumnNumbers);

    data.put("list.columnNumber.def",
      "" + style.getListColumnNumber());

    data.put("welcomePage.data", style.getWelcomePageData());
    data.put("welcomePage.background",
      HTMLUtil.colorToHTMLString(skin.getWelcomeBackground()));

    data.put("footer.visible", new Boolean(style.isFooterVisible()));

    data.put("footer.data", style.getFooterData());

    data.put("footer.align", aligns);
    data.put("footer.align.def", "" + style.getFooterAlignString());

    data.put("footer.font", StyleFont.toString(skin.getFooterFont()));

    data.put("footer.foreground",
      HTMLUtil.colorToHTMLString(skin.getFooterForeground()));

    data.put("footer.background", 
      HTMLUtil.colorToHTMLString(skin.getFooterBackground()));

    // Every value above was put into the same data table that process seeded, so the template also
    // sees the encoding and servlet name.
    showPage("/fendato/sree/web/portalCustomizeTheme.html", res, data);
  }

  /**
   * Renders the theme picker. It previews the current skin's icon, toolbar image and tree and
   * footer colors, then emits one writeStyle script call for each skin the manager knows, except
   * the one named "default".
   */
  public void selectATheme(HttpServletRequest req,
                           HttpServletResponse res,
                           Hashtable data) throws Exception {

    //get the current portalStyle infomation
    PortalSkinManager manager = PortalSkinManager.getPortalSkinManager(key);
    // Reads the registry field, so process must have set it for this user.
    PortalStyle style = registry.getPortalStyle();
    PortalSkin skin = style.getPortalSkin();
    // Image URLs go back through this servlet's resource op, with the file name URL-encoded as the
    // name parameter.
    String imgRes = getServletName() + "?op=resource&name=";
    String iconFile = skin.getPortalIcon().getIconImage();

    data.put("icon.image", imgRes + HTMLUtil.encode(iconFile));
    data.put("toolbar.image",
      imgRes +
      HTMLUtil.encode(skin.getPortalToolbar().getBackgroundImage()));
    // The leading "#" is added here because the template uses these colors directly.
    // getCustomizeTheme passes them without it, for form fields.
    data.put("tree.background", "#" +
      HTMLUtil.colorToHTMLString(skin.getTreeBackground()));
    data.put("footer.background", "#" +
      HTMLUtil.colorToHTMLString(skin.getFooterBackground()));

    StringBuffer portalSkinList = new StringBuffer();
    String[] portalSkinNames = manager.getPortalSkinNames();

    // Each generated call has the form
    // writeStyle('name','iconURL','toolbarURL','#tree','#footer'); the calls are concatenated with
    // no separator beyond the semicolons.
    for(int i = 0; i < portalSkinNames.length; i++) {
      if(!portalSkinNames[i].equals("default")) {
        PortalSkin tempSkin = manager.getPortalSkin(portalSkinNames[i]);
        portalSkinList.append("writeStyle(")
          .append("'" + portalSkinNames[i] + "',").append("'" + getServletName() +
          "?op=Resource&name=" +
          HTMLUtil.encode(tempSkin.getPortalIcon().getIconImage()) + "',")
          .append("'" + getServletName() + "?op=Resource&name=" 
          + HTMLUtil.encode(tempSkin.getPortalToolbar().getBackgroundImage())
          + "',").append("'#" +
          HTMLUtil.colorToHTMLString(tempSkin.getTreeBackground()) + "',")
          .append("'#" +
          HTMLUtil.colorToHTMLString(tempSkin.getFooterBackground()) + "');")
          .append("");
      }
    }

    // The StringBuffer itself is stored, not a String; the template renders it through its string
    // form.
    data.put("style.list", portalSkinList);

    showPage("/fendato/sree/web/portalSelectTheme.html", res, data);
  }

  /**
   * Applies the posted customization form to the user's current style and skin in place, saves the
   * registry, and redirects to the replet list. A missing action or "cancel" redirects without
   * changing anything.
   */
  public void saveCustomizeTheme(HttpServletRequest req, PrintWriter writer)
    throws Exception
  {
    String action = req.getParameter("action");

    // Any action other than "cancel", including an unexpected value, is treated as OK and saves.
    if((action == null) || (action.equals("cancel"))) {
      Hashtable paramsMap = new Hashtable();
      paramsMap.put("op", "RepletList");
      HTMLUtil.transferLink(writer, getServletName(), paramsMap);
      return;
    }
    else { //ok
      PortalStyle style = registry.getPortalStyle();
      PortalSkin skin = style.getPortalSkin();
      String val = "";

      //browser title
      if((val = req.getParameter("browser_title")) != null) {
        style.setBrowserTitle(val);
      }
      else {
        style.setBrowserTitle("");
      }

      //title visible
      style.setTitleVisible(req.getParameter("title_visible") != null);

      //icon align
      style.setIconAlign(req.getParameter("icon_align"));

      // icon_width is parsed without a null check, so a missing or non-numeric value throws
      // NumberFormatException before anything is saved. The in-memory changes made before this
      // point remain, though.
      val = req.getParameter("icon_width");
      String val2 = req.getParameter("icon_width_unit");
      skin.setIconWidth(Integer.parseInt(val), val2);

      //icon images
      skin.setPortalIcon(req.getParameter("icon_images"));

      //title data text
      val = req.getParameter("text_data");
      val = val == null ? "" : val;
      style.setTextData(val);

      //textAlign
      style.setTextAlign(req.getParameter("text_align"));

      if((val = req.getParameter("text_font")) != null) {
        // The posted font string is decoded by StyleFont.decode. When it is absent, the fallback
        // is Serif, style 0, size 10.
        skin.setTitleFont(new StyleFont(StyleFont.decode(val)));
      }
      else {
        skin.setTitleFont(new StyleFont("Serif", 0, 10));
      }

      if((val = req.getParameter("text_foreground")) != null) {
        // Colors arrive as hex RGB without a "#". For example, "ff8000" parses to 0xFF8000, which
        // is red 255, green 128, blue 0. A missing value falls back to white, and a value with a
        // "#" or other non-hex text throws.
        skin.setTitleForeground(new Color(Integer.parseInt(val, 16)));
      }
      else {
        skin.setTitleForeground(Color.white);
      }

      if((val = req.getParameter("text_background")) != null) {
        skin.setTitleBackground(new Color(Integer.parseInt(val, 16)));
      }
      else {
        skin.setTitleBackground(Color.white);
      }

      //repletsList_isTree
      if((req.getParameter("repletsList_isTree")) == null) {
        // The tree-versus-list choice is a checkbox, handled the same way as title_visible.
        style.setTree(false);
      }
      else {
        style.setTree(true);
      }

      //commandlist show type
      style.setCommandType(req.getParameter("commandList_showType"));

      //dashboard list show type
      style.setDashboardType(req.getParameter("dashBoardList_showType"));

      //menu foreground
      if((val = req.getParameter("menu_foreground")) != null) {
        skin.setMenuForeground(new Color(Integer.parseInt(val, 16)));
      }
      else {
        skin.setMenuForeground(Color.white); //default value
      }

      //menu background
      if((val = req.getParameter("menu_background")) != null) {
        skin.setMenuBackground(new Color(Integer.parseInt(val, 16)));
      }
      else {
        skin.setMenuBackground(Color.white); //default value
      }

      //tooloar style
      skin.setPortalToolbar(req.getParameter("toolbar_style"));

      //toolbar foreground
      if((val = req.getParameter("toolbar_foreground")) != null) {
        skin.setToolbarForeground(new Color(Integer.parseInt(val, 16)));
      }
      else {
        skin.setToolbarForeground(Color.white); //default value
      }

      //toolbar selectedForeground
      if((val = req.getParameter("toolbar_selectedForeground")) != null) {
        skin.setToolbarSelectedForeground(new Color(Integer.parseInt(val, 16)));
      }
      else {
        skin.setToolbarSelectedForeground(Color.white); //default value
      }

      //tree style
      skin.setPortalTree(req.getParameter("tree_style"));

      //tree foreground
      if((val = req.getParameter("tree_foreground")) != null) {
        skin.setTreeForeground(new Color(Integer.parseInt(val, 16)));
      }
      else {
        skin.setTreeForeground(Color.white); //default value
      }

      //tree background
      if((val = req.getParameter("tree_background")) != null) {
        skin.setTreeBackground(new Color(Integer.parseInt(val, 16)));
      }
      else {
        skin.setTreeBackground(Color.white); //default value
      }

      //list style
      skin.setPortalList(req.getParameter("list_style"));

      //list foreground
      if((val = req.getParameter("list_foreground")) != null) {
        skin.setListForeground(new Color(Integer.parseInt(val, 16)));
      }
      else {
        skin.setListForeground(Color.white); //default value
      }

      //list background
      if((val = req.getParameter("list_background")) != null) {
        skin.setListBackground(new Color(Integer.parseInt(val, 16)));
      }
      else {
        skin.setListBackground(Color.white); //default value
      }

      // The column number is parsed unconditionally, with the same failure behavior as icon_width
      // when the parameter is missing.
      style.setListColumnNumber(Integer.parseInt(
        req.getParameter("list_columnNumber")));

      //welcomePage data
      if((val = req.getParameter("welcomePage_data")) != null) {
        style.setWelcomePageData(val);
      }
      else {
        style.setWelcomePageData("");
      }

      //welcomePage background
      if((val = req.getParameter("welcomePage_background")) != null) {
        skin.setWelcomeBackground(new Color(Integer.parseInt(val, 16)));
      }
      else {
        skin.setWelcomeBackground(Color.white); //default value
      }

      //footer visible
      if((req.getParameter("footer_visible")) == null) {
        style.setFooterVisible(false);
      }
      else {
        style.setFooterVisible(true);
      }

      //footer data
      if((val = req.getParameter("footer_data")) != null) {
        style.setFooterData(val);
      }
      else {
        style.setFooterData("");
      }

      //align
      style.setFooterAlign(req.getParameter("footer_align"));

      //font
      if((val = req.getParameter("footer_font")) != null) {
        skin.setFooterFont(new StyleFont(StyleFont.decode(val)));
      }
      else {
        skin.setFooterFont(new StyleFont("Serif", 0, 10));
      }

      //foreground
      if((val = req.getParameter("footer_foreground")) != null) {
        skin.setFooterForeground(new Color(Integer.parseInt(val, 16)));
      }
      else {
        skin.setFooterForeground(Color.white); //default value
      }

      //background
      if((val = req.getParameter("footer_background")) != null) {
        skin.setFooterBackground(new Color(Integer.parseInt(val, 16)));
      }
      else {
        skin.setFooterBackground(Color.white); //default value
      }

      //update the profile data to registry
      registry.save();

      // The redirect after saving is the same one the cancel branch uses.
      Hashtable paramsMap = new Hashtable();
      paramsMap.put("op", "RepletList");
      HTMLUtil.transferLink(writer, getServletName(), paramsMap);
    }
  }

  /**
   *Select a new skin.
   */
  public void useThisTheme(HttpServletRequest req, PrintWriter writer)
    throws Exception
  {
    // Switches the user to a named theme and persists it. An absent or empty themeName skips
    // straight to the redirect, leaving the current skin.
    String themeName = req.getParameter("themeName");

    if(themeName != null && !themeName.equals("")) {
      PortalSkinManager manager =
        PortalSkinManager.getPortalSkinManager(key);
      // The style receives a clone of the named skin rather than the instance the manager returns,
      // so later per-user edits act on the clone.
      PortalSkin skin = (PortalSkin)manager
        .getPortalSkin(themeName).clone();
      PortalStyle portalStyle = registry.getPortalStyle();
      portalStyle.setPortalSkin(skin);

      registry.save();
    }

    Hashtable paramsMap = new Hashtable();
    paramsMap.put("op", "RepletList");
    HTMLUtil.transferLink(writer, getServletName(), paramsMap);
  }

  /**
   * Renders the dashboard editor for one dashboard. The page is laid out to compute sizes, and the
   * grid is then described as script calls: addPoint for each grid corner, addBean for each bean
   * and mergeCells for spans. The result is returned with the permitted bean list and the names of
   * all dashboards.
   */
  public void getDashBoardData(HttpServletRequest req,
    HttpServletResponse res, Hashtable data, RepletRepository repo)
    throws Exception
  {
    String dashBoardName = req.getParameter("dashboard_name");
    // A missing name becomes the empty string, and an empty name then falls back to the first
    // saved dashboard. When none exist, the empty name is passed to getDashBoardTabular as it is.
    dashBoardName = dashBoardName == null ? "" :
      Tool.getEncodeString(dashBoardName, getCharacterEncode());
    String[] dashBoardNameList = registry.getDashBoardNames();

    if(dashBoardName.equals("") && dashBoardNameList.length > 0) {
      dashBoardName = dashBoardNameList[0];
    }

    TabularSheet report = registry.getDashBoardTabular(dashBoardName);

    // properly calculate pages for tabular sheet
    Size sz = SUtil.getPageSize(report);
    // The page size from SUtil is multiplied by 72 to get points. For example, 8.5 by 11 gives 612
    // by 792 points, a portrait page, so orient starts at 1.
    Dimension pagesize = new Dimension((int) (sz.width * 72), 
      (int) (sz.height * 72));
    int orient = (pagesize.width > pagesize.height) ? 0 : 1;
    boolean more = true;

    // The sheet is printed page by page only so that it computes its layout; the pages are
    // discarded. A layout failure is logged and the grid is still built from whatever state the
    // sheet is in.
    try {
      report.reset();
      StylePage pg = null;

      while(more) {
        Integer nextO = report.getNextOrientation();

        // When the sheet asks for a different orientation for its next page, the width and height
        // are swapped before the page is created, so pages follow the orientation changes.
        if(nextO != null && nextO.intValue() != orient) {
          pagesize = new Dimension(pagesize.height, pagesize.width);
          orient = nextO.intValue();
        }

        pg = new StylePage(pagesize, 72);
        more = report.printNext(pg);
      }      
    }
    catch(Exception e) {
      SreeLog.print(e);
    }

    StringBuffer pointsData = new StringBuffer();
    StringBuffer beansData = new StringBuffer();
    int rowCount = report.getRowCount();
    int colCount = report.getColCount();

    data.put("row.count", "" + rowCount);
    data.put("col.count", "" + colCount);

    int rowHeight = 0;
    // Row heights and column widths are kept per index and summed. The sums set the editor's
    // overall size and place the right and bottom edges.
    int[] rowHeights = new int[rowCount];

    for(int i = 0; i < rowCount; i++) {
      rowHeights[i] = report.getRowHeight(i);
      rowHeight += rowHeights[i];
    }

    int colWidth = 0;
    int[] colWidths = new int[colCount];

    // A failure while reading column widths is logged. Widths not yet read stay 0 and colWidth
    // holds only the partial sum.
    try {
      for(int i = 0; i < colCount; i++) {
        colWidths[i] = (int)report.getColWidthPoints(i);
        colWidth += colWidths[i];
      }
    }
    catch(Exception e) {
      SreeLog.print(e);
    }

    pointsData.append("mainDIV.style.height = " + rowHeight + ";");
    pointsData.append("mainDIV.style.width = " + colWidth + ";");
    // The four corners use type 3. Top and bottom edge points use types 0 and 2 with true, left
    // and right edge points use types 0 and 2 with false, and interior points use type 1. The last
    // argument of an edge point is the full height or width of the grid.
    pointsData.append("addPoint(0, 0, 0, 0, 3, null, 0);");
    // Beans are collected only while visiting grid points, one cell per point, so cell (0,0) is
    // handled here with the first corner.
    addBeans(report, 0, 0, beansData);

    //the right-top point
    pointsData.append("addPoint(0," + colCount + "," + colWidth + ", 0, 3, " +
      "null, 0);");

    //the left-bottom point
    pointsData.append("addPoint(" + rowCount + ", 0, 0, " + rowHeight +
      ", 3, null, 0);");

    //the right-bottom point
    pointsData.append("addPoint(" + rowCount + "," + colCount + "," +
      colWidth + ", " + rowHeight + ", 3, null, 0);");

    //top row
    int pointx = colWidths[0];

    for(int j = 1; j < colCount; j++) {
      pointsData.append("addPoint(0, " + j + "," + pointx +
        ", 0, 0, true, " + rowHeight + ");");
      addBeans(report, 0, j, beansData);

      //bottom row
      pointsData.append("addPoint(" + rowCount + "," + j + "," + pointx +
        "," + rowHeight + " , 2, true, " + rowHeight + ");");
      pointx = pointx + colWidths[j];
    }

    // left and right columns
    int pointy = rowHeights[0];

    for(int i = 1; i < rowCount; i++) {
      pointsData.append("addPoint(" + i + ", 0, " + " 0, " + pointy +
       ", 0, false, " + colWidth + ");");
      addBeans(report, i, 0, beansData);
      pointsData.append("addPoint(" + i + "," + colCount + "," + colWidth +
        "," + pointy + ", 2, false, " + colWidth + ");");
      pointy = pointy + rowHeights[i];
    }

    // middle
    pointx = colWidths[0];
    pointy = rowHeights[0];

    for(int i = 1; i < rowCount; i++) {
      for(int j = 1; j < colCount; j++) {
        pointsData.append("addPoint(" + i + ", " + j + ", " + pointx + ", " +
          pointy + ", 1, null, 0);");
        addBeans(report, i, j, beansData);
        pointx = pointx + colWidths[j];
      }

      pointx = colWidths[0];
      pointy = pointy + rowHeights[i];
    }

    for(int i = 0; i < rowCount; i++) {
      for(int j = 0; j < colCount; j++) {
        Rectangle span = report.getCellSpan(i, j);

        // A merge is emitted only for a cell whose span origin is 0,0 and that covers more than
        // one cell, so each merged region is reported once. The arguments are row, column, row
        // count (height) and column count (width).
        if((span != null) &&
          (span.x == 0) && (span.y == 0) &&
           ((span.height != 1) || (span.width != 1))) {
          pointsData.append("mergeCells(" + i + "," + j + "," +
            span.height + "," + span.width + ");");
        }
      }
    }

    // Bean calls are appended after all points and merges, so the page defines the grid before
    // placing beans in it.
    pointsData.append(beansData);

    data.put("points.data", pointsData);

    StringBuffer beanList = new StringBuffer();
    // Only beans the principal may read are listed, checked as "_bean_" plus the bean name with
    // the 'r' permission. The names are then sorted ascending by Tool.qsort.
    Enumeration elem = (LibManager.getManager(key)).getBeans();
    Principal prin = getPrincipal(req);
    Vector vec = new Vector();

    while(elem.hasMoreElements()) {
      String bname = (String) elem.nextElement();

      if (repo.checkPermission(prin, "_bean_" + bname, 'r'))
	vec.addElement(bname);
    }

    String[] bnames = new String[vec.size()];
    vec.copyInto(bnames);
    Tool.qsort(bnames, true);

    for(int i = 0; i < bnames.length; i++) {
      beanList.append("addListBean('" + bnames[i] + "');");
    }

    data.put("bean.list", beanList);

    // The dashboard names are joined with commas and no trailing comma. An empty registry gives an
    // empty string.
    String[] dashboards = registry.getDashBoardNames();
    StringBuffer list = new StringBuffer();

    if(dashboards.length > 0) {
      list.append(dashboards[0]);
    }

    for(int i = 1; i < dashboards.length; i++) {
      list.append("," + dashboards[i]);
     }

    data.put("dashboard.list", list);

    showPage("/fendato/sree/web/DashboardEditPage.html", res, data);
  }

  /**
   * Emits one addBean call for each BeanElement in the cell, in element order, and ignores other
   * element types. For example, a Clock bean at row 1, column 2 produces addBean(1,2,new
   * Bean('Clock'));.
   */
  private void addBeans(TabularSheet report, int row, int col,
                        StringBuffer beansData)
  {
    int beanCount = report.getElementCount(row, col);

    for(int i = 0; i < beanCount; i++) {
      ReportElement elem = report.getElement(row, col, i);

      if(elem instanceof BeanElement) {
        beansData.append("addBean(" + row + "," + col + ",new Bean('" +
          ((BeanElement) elem).getBeanName() + "'));");
      }
    }
  }

  /**
   * Rebuilds a dashboard from the editor's posted grid description and stores it, then redirects
   * according to action. "cancel" and "delete" return before anything is built; other actions
   * save.
   */
  public void saveDashboardData(HttpServletRequest req, PrintWriter writer)
    throws Exception {
    String action = req.getParameter("action");
    String oldDashBoardName = req.getParameter("old_dashboard_name");
    // The old name is the name the dashboard had when the editor opened. When it is non-empty, it
    // is removed after the new sheet is built, which turns a save under a new name into a rename.
    oldDashBoardName = Tool.getEncodeString(oldDashBoardName, getCharacterEncode());

    // action is read without a null check, so it must always be posted.
    if(action.equals("cancel")) {
      Hashtable paramsMap = new Hashtable();
      HTMLUtil.transferLink(writer, getServletName(), paramsMap);
      return;
    }
    else {
      //save
      String dashBoardName = req.getParameter("dashboard_name");
      dashBoardName = Tool.getEncodeString(dashBoardName, getCharacterEncode());

      // Delete removes the dashboard named by dashboard_name, not the old name, and redirects with
      // no parameters.
      if(action.equals("delete")) {
        Hashtable paramsMap = new Hashtable();
        registry.removeDashBoard(dashBoardName);
        HTMLUtil.transferLink(writer, getServletName(), paramsMap);
        return;
      }

      TabularSheet report = new TabularSheet();
      // The rebuilt sheet always gets margins of 0.1 on every side; the previous sheet's margins
      // are not carried over.
      report.setMargin(new Margin(0.1, 0.1, 0.1, 0.1));

      int rowCount = Integer.parseInt(req.getParameter("rowCount"));
      // Rows are created first from cell 0,0. Each row is then split into colCount columns,
      // because splitCols works per row; the loop must cover every row or rows will have different
      // column counts.
      report.splitRows(0, 0, rowCount);

      String rowHeightString = (String) req.getParameter("rowHeightList");
      // Row heights are a comma list applied as minimum heights by index. Column widths are
      // applied as strings, so they reach setColWidth unparsed.
      String[] rowHeightList = Tool.split(rowHeightString, ',');

      for(int i = 0; i < rowHeightList.length; i++) {
        report.setMinRowHeight(i, Integer.parseInt(rowHeightList[i]));
      }

      int colCount = Integer.parseInt(req.getParameter("colCount"));

      for(int i = 0; i < rowCount; i++) {
        report.splitCols(i, 0, colCount);
      }

      String colWidthString = (String) req.getParameter("colWidthList");
      String[] colWidthList = Tool.split(colWidthString, ',');

      for(int j = 0; j < colWidthList.length; j++) {
        report.setColWidth(j, colWidthList[j]);
      }

      String beanString = (String) req.getParameter("beanList");
      // beanList is a flat comma list of triples: row, column, bean name. For example,
      // "0,1,Clock,1,0,Chart" places Clock at cell 0,1 and Chart at cell 1,0. A list whose length
      // is not a multiple of three throws at the last partial triple.
      String[] beanList = Tool.split(beanString, ',');

      for(int i = 0; i < beanList.length; i = i + 3) {
        report.addBean(Integer.parseInt(beanList[i]), Integer.parseInt(beanList[i + 1]),
          beanList[i + 2]);
      }

      String mergeCellString = (String) req.getParameter("mergeCellList");
      // mergeCellList is a flat list of quadruples: row, column, row count, column count. This
      // matches the order in which getDashBoardData emits its mergeCells calls.
      String[] mergeCellList = Tool.split(mergeCellString, ',');

      for(int i = 0; i < mergeCellList.length; i = i + 4) {
        report.mergeCells(Integer.parseInt(mergeCellList[i]),
          Integer.parseInt(mergeCellList[i + 1]),
          Integer.parseInt(mergeCellList[i + 2]),
          Integer.parseInt(mergeCellList[i + 3]));
      }

      //delete the old report and save the new report
      if(!oldDashBoardName.equals("")) {
        registry.removeDashBoard(oldDashBoardName);
      }

      registry.saveDashBoardTabular(dashBoardName, report);

      // "save" reopens the editor on the saved dashboard, "preview" opens it through the DashBoard
      // op, and "finish" goes to the servlet with no parameters. Any other action saves and writes
      // no redirect.
      if(action.equals("save")) {
        Hashtable paramsMap = new Hashtable();
        paramsMap.put("op", "dashboard_getDashBoardData");
        paramsMap.put("dashboard_name", dashBoardName);
        HTMLUtil.transferLink(writer, getServletName(), paramsMap);
      }
      else if(action.equals("preview")) {
        Hashtable paramsMap = new Hashtable();
        paramsMap.put("op", "DashBoard");
        paramsMap.put("name", dashBoardName);
        HTMLUtil.transferLink(writer, getServletName(), paramsMap);
      }
      else if(action.equals("finish")) {
        Hashtable paramsMap = new Hashtable();
        HTMLUtil.transferLink(writer, getServletName(), paramsMap);
      }
    }
  }

  /**
   * Renders the dashboard management page. With action "delete" it removes the named dashboard
   * first; otherwise it marks the named dashboard as current. It then lists every remaining
   * dashboard as an addPage script call.
   */
  public void manageDashboard(HttpServletRequest req, HttpServletResponse res,
    Hashtable data) throws Exception
  {
    String action = req.getParameter("action");
    String dashBoardName = req.getParameter("dashboard_name");
    // The name is passed through getEncodeString before the null checks below, so those checks see
    // whatever that call returns for a missing parameter.
    dashBoardName = Tool.getEncodeString(dashBoardName, getCharacterEncode());

    if(action == null) {
      if(dashBoardName != null) {
        data.put("current.dashBoard", dashBoardName);
      }
    }
    else {
      if(action.equals("delete")) {
        registry.removeDashBoard(dashBoardName);
      }
      else {
        if(dashBoardName != null) {
          data.put("current.dashBoard", dashBoardName);
        }
      }
    }

    // The names are read after any delete, so a deleted dashboard no longer appears in the list.
    String[] dashBoardNameList = registry.getDashBoardNames();
    StringBuffer dashBoardNames = new StringBuffer();

    for(int i = 0; i < dashBoardNameList.length; i++) {
      dashBoardNames.append("addPage('" + dashBoardNameList[i] + "');");
    }

    data.put("dashBoard.list", dashBoardNames);
    showPage("/fendato/sree/web/manageDashboard.html", res, data);
  }

  /**
   * Show the portal title page.
   * @param req the servlet request.
   * @param res the servlet response.
   * @param data the data used to create template.
   */
  public void createPortalTitle(HttpServletRequest req,
    HttpServletResponse res, Hashtable data) throws Exception
  {
    // This local registry shadows the field, so the portal frame builders work even for a request
    // whose process call set the field for a different lookup.
    PortalRegistry registry = PortalRegistry.getRegistry(key, getUser(req));
    PortalStyle style = registry.getPortalStyle();
    PortalSkin skin = style.getPortalSkin();
    PortalIcon icon = skin.getPortalIcon();

    // Title values are passed without a "#" on colors, unlike the toolbar, tree and list frames,
    // which prepend one.
    data.put("icon.align", "" + style.getIconAlignString());

    // encode the icon image so the file name does not contain those
    // reserved $ + , ?
    data.put("icon.image", HTMLUtil.encode(icon.getIconImage()));

    data.put("icon.width", "" + skin.getIconWidth());
    data.put("icon.unit", skin.getIconWidthUnit());
    data.put("icon.type", icon.getName());

    // add text align and default value
    data.put("text.align", "" + style.getTextAlignString());

    // add foreground and default value
    data.put("title.foreground", 
      HTMLUtil.colorToHTMLString(skin.getTitleForeground()));

    // add background and default value
    data.put("title.background",
      HTMLUtil.colorToHTMLString(skin.getTitleBackground()));

    // add font and default value
    data.put("title.font", StyleFont.toString(skin.getTitleFont()));

    // add hidden value and default value
    data.put("title.data", style.getTextData());

    showPage("/fendato/sree/web/portalTitle.html", res, data);
  }

  /**
   * Show the portal menu page.
   * @param req the servlet request.
   * @param res the servlet response.
   * @param data the data used to create template.
   */
  public void createPortalMenu(HttpServletRequest req,
    HttpServletResponse res, RepletRepository engine, Hashtable data)
    throws Exception
  {
    // Renders the portal menu frame. The type parameter selects one of two flags for the template,
    // and createMenuBody fills the items, their actions and the menu colors.
    PortalRegistry registry = PortalRegistry.getRegistry(key, getUser(req));
    PortalStyle style = registry.getPortalStyle();
    PortalSkin skin = style.getPortalSkin();

    String menuType = req.getParameter("type");

    // A missing type counts as "commonMenu"; any other value sets the selection-menu flag instead.
    if(menuType == null || menuType.equals("commonMenu")) {
      data.put("COMMONMENU", "true");
    }
    else {
      data.put("SELCTIONMENU", "true");
    }

    // generate menu data for client side
    createMenuBody(data, req, engine, skin);

    // output page
    showPage("/fendato/sree/web/portalMenu.html", res, data);
  }

  /**
   * Show the portal toolbar page.
   * @param req the servlet request.
   * @param res the servlet response.
   * @param data the data used to create template.
   */
  public void createPortalToolbar(HttpServletRequest req,
    HttpServletResponse res, RepletRepository engine, Hashtable data)
    throws Exception
  {
    // Renders the toolbar frame. The toolbar images come from the skin, and the links are either
    // the command list or the dashboard list, depending on the style's command type.
    PortalRegistry registry = PortalRegistry.getRegistry(key, getUser(req));
    PortalStyle style = registry.getPortalStyle();
    PortalSkin skin = style.getPortalSkin();
    String imgRes = getServletName() + "?op=resource&name=";

    // get toolbar image and add
    PortalToolbar toolbar = skin.getPortalToolbar();
    data.put("toolbar.img.start", imgRes +
      HTMLUtil.encode(toolbar.getStartImage()));
    data.put("toolbar.img.middle", imgRes +
      HTMLUtil.encode(toolbar.getMiddleImage()));
    data.put("toolbar.img.end", imgRes +
      HTMLUtil.encode(toolbar.getEndImage()));
    data.put("toolbar.img.background", imgRes +
      HTMLUtil.encode(toolbar.getBackgroundImage()));

    // add foreground, selectedForeground
    data.put("toolbar.foreground", "#" + 
      HTMLUtil.colorToHTMLString(skin.getToolbarForeground()));
    data.put("toolbar.selectedForeground", "#" + 
      HTMLUtil.colorToHTMLString(skin.getToolbarSelectedForeground()));

    String[][] toolbarListStr = null;

    // Command type 2 puts the command rows on the toolbar; any other value puts the dashboard rows
    // there, starting with the HOME entry.
    if(style.getCommandType() == 2) {
      toolbarListStr = getCommandList(req, engine);
    }
    else {
      toolbarListStr = getDashBoardList(registry);
    }

    StringBuffer toolBarContent = new StringBuffer();

    // Column 2 of each row chooses the link form. "true" gives winOpen(url,'',features), where
    // column 3 holds the window features. "HOME" and "Refresh" emit column 1 as raw script.
    // Anything else gives winLocation(url, column 4), with column 4 inserted unquoted. For
    // example, the HOME row becomes javascript:self.top.backHome();.
    for(int i = 0; i < toolbarListStr.length; i++) {
      toolBarContent.append("addLink(new " +
         "LinkObject(\"" + toolbarListStr[i][0] + "\","
         + "\"javascript:self.top.");

      if(toolbarListStr[i][2].equals("true")) {
        toolBarContent.append("winOpen('" + toolbarListStr[i][1] +
          "','','" + toolbarListStr[i][3] + "');\"));");
      }
      else if (toolbarListStr[i][2].equals("HOME")) {
        toolBarContent.append(toolbarListStr[i][1] + "\"));");
      }
      else if (toolbarListStr[i][2].equals("Refresh")) {
        toolBarContent.append(toolbarListStr[i][1] + "\"));");
      }
      else {
        toolBarContent.append("winLocation('" + toolbarListStr[i][1] + "'," +
          toolbarListStr[i][4] + ");" + "\"));");
      }
    }

    data.put("toolbar.data", toolBarContent);

    // output page
    showPage("/fendato/sree/web/portalToolbar.html", res, data);
  }

  /**
   * Show the tree list page.
   * @param req the servlet request.
   * @param res the servlet response.
   * @param data the data used to create template.
   */
  public void createPortalTree(HttpServletRequest req, HttpServletResponse res,
    RepletRepository engine, Hashtable data) throws Exception {
    // Renders the tree frame. It contains the replet and archive tree data, the tree images and
    // colors, the menu, and, when the style asks for one, an HTML table of command or dashboard
    // links shown on the left.
    PortalRegistry registry = PortalRegistry.getRegistry(key, getUser(req));
    PortalStyle style = registry.getPortalStyle();
    PortalSkin skin = style.getPortalSkin();

    // generate report data for client side
    createRepletsData(engine, getPrincipal(req), data);

    PortalTree tree = skin.getPortalTree();
    String imgRes = getServletName() + "?op=resource&" + "name=";

    // get tree images
    data.put("tree.img.globe", imgRes +
      HTMLUtil.encode(tree.getRootNodeImage()));
    data.put("tree.img.page.globe", imgRes +
      HTMLUtil.encode(tree.getLeafNodeImage()));    
    data.put("tree.img.blank", imgRes + 
      HTMLUtil.encode(tree.getBlankImage()));
    data.put("tree.img.folder.open", imgRes + 
      HTMLUtil.encode(tree.getFolderOpenImage()));
    data.put("tree.img.folder.close", imgRes +
      HTMLUtil.encode(tree.getFolderCloseImage()));
    data.put("tree.img.plus.cont", imgRes +
      HTMLUtil.encode(tree.getPlusContinueImage()));
    data.put("tree.img.plus.end", imgRes +
      HTMLUtil.encode(tree.getPlusEndImage()));
    data.put("tree.img.minus.cont", imgRes +
      HTMLUtil.encode(tree.getMinusContinueImage()));
    data.put("tree.img.minus.end", imgRes +
      HTMLUtil.encode(tree.getMinusEndImage()));
    data.put("tree.img.branch.cont", imgRes +
      HTMLUtil.encode(tree.getBranchContinueImage()));
    data.put("tree.img.branch.end", imgRes + 
      HTMLUtil.encode(tree.getBranchEndImage()));
    data.put("tree.img.vert.line", imgRes +
      HTMLUtil.encode(tree.getVerticalLineImage()));

    boolean isLeft = false;

    // The left-side link table is built unless the command type is 1 and the dashboard type is not
    // 3. Command type 3 fills it with commands; otherwise it holds dashboards.
    if(style.getCommandType() != 1 || 
      style.getDashboardType() == 3) {
      isLeft = true;
    }

    if(isLeft) {
      String[][] appendentStr = null;

      if(style.getCommandType() == 3) {
        appendentStr = getCommandList(req, engine);
      }
      else {
        appendentStr = getDashBoardList(registry);
      }

      StringBuffer appendentString = new StringBuffer();
      appendentString.append("<table border='0' cellpadding='0' cellspacing='0'>");

      for(int i = 0; i < appendentStr.length; i++) {
        // The escaped quotes put a backslash before each href quote in the generated markup. The
        // link forms follow the same column rules as the toolbar builder.
        appendentString.append("<tr><td nowrap><a href=\\\"javascript:self.top.");

        if(appendentStr[i][2].equals("true")) {
          appendentString.append("winOpen('" + appendentStr[i][1] +
            "','','" + appendentStr[i][3] + "');");
        }
        else if (appendentStr[i][2].equals("HOME")) {
          appendentString.append(appendentStr[i][1]);
        }
        else if (appendentStr[i][2].equals("Refresh")) {
          appendentString.append(appendentStr[i][1]);
        }
        else {
          appendentString.append("winLocation('" + appendentStr[i][1] + "'," +
            appendentStr[i][4] + ");");
        }

        // Each link is styled with the tree foreground color and prefixed with the tree's leaf
        // node image.
        appendentString.append("\\\" style='text-decoration:none;color:#" +
          HTMLUtil.colorToHTMLString(skin.getTreeForeground()) +
          "'><img src='" + imgRes +
          HTMLUtil.encode(tree.getLeafNodeImage()) + "' border='0'><b>")
               .append(appendentStr[i][0] + "</b></a></td></tr>");
      }

      appendentString.append("</table>");
      data.put("appendent.treeString", appendentString);
    }

    // get tree color
    data.put("tree.foreground","#" +
      HTMLUtil.colorToHTMLString(skin.getTreeForeground()));
    data.put("tree.background", "#" + 
      HTMLUtil.colorToHTMLString(skin.getTreeBackground()));

    // add isTree
    boolean isTree = style.isTree();
    data.put("isTree", new Boolean(isTree));

    // add html page window
    data.put("html.page.window", new Boolean(newwindow));

    // create menu body for client side
    createMenuBody(data, req, engine, skin);

    // output page
    showPage("/fendato/sree/web/portalTree.html", res, data);
  }

  /**
   * Show the icon list page.
   * @param req the servlet request.
   * @param res the servlet response.
   * @param data the data used to create template.
   */
  public void createPortalList(HttpServletRequest req, HttpServletResponse res,
    RepletRepository engine, Hashtable data) throws Exception
  {
    // Renders the icon list frame. It uses the same replet and archive data as the tree frame,
    // plus the list images, colors, column count and menu.
    PortalRegistry registry = PortalRegistry.getRegistry(key, getUser(req));
    PortalStyle style = registry.getPortalStyle();
    PortalSkin skin = style.getPortalSkin();

    // generate report data
    createRepletsData(engine, getPrincipal(req), data);

    // get icon list image
    PortalList list = skin.getPortalList();
    String imgRes = getServletName() + "?op=resource&name=";
    data.put("list.img.up", imgRes +
      HTMLUtil.encode(list.getUpImage()));
    data.put("list.img.folder", imgRes +
      HTMLUtil.encode(list.getFolderImage()));
    data.put("list.img.replet", imgRes +
      HTMLUtil.encode(list.getReportImage()));

    // get color
    data.put("list.foreground", "#" +
      HTMLUtil.colorToHTMLString(skin.getListForeground()));
    data.put("list.background", "#" + 
      HTMLUtil.colorToHTMLString(skin.getListBackground()));

    // get column number
    data.put("list.columnNumber", "" + style.getListColumnNumber());

    // add html page window
    data.put("html.page.window", new Boolean(newwindow));

    // create menu body for client side
    createMenuBody(data, req, engine, skin);

    // output page
    showPage("/fendato/sree/web/portalList.html", res, data);
  }

  /**
   * Builds three parallel menu outputs from the command rows: a comma list of quoted labels, one
   * if-block per label that runs the row's action and returns, and a plain label array for the
   * options.
   */
  private void createMenuBody(Hashtable data, HttpServletRequest req,
    RepletRepository engine, PortalSkin skin)
  {
    String[][] commandListStr = getCommandList(req, engine);
    StringBuffer menuItems = new StringBuffer();
    StringBuffer menuActions = new StringBuffer();

    for(int i = 0; i < commandListStr.length; i++) {
      menuItems.append("'" + commandListStr[i][0] + "',");
      // The handler compares against the label with "/null/-1/-1" appended, so the client must
      // report a selected item in that form.
      menuActions.append("if(item=='" + commandListStr[i][0] +
        "/null/-1/-1') {");

      // The "true" rows open a new window with the features in column 3. The "Refresh" rows run
      // the column 1 script in the top frame. All other rows call winLocation with column 4
      // quoted, unlike the toolbar and tree builders, which insert it unquoted.
      if(commandListStr[i][2].equals("true")) {
        menuActions.append("self.top.winOpen('" +
          commandListStr[i][1] + "','','" +
          commandListStr[i][3] + "');");
      }
      else if (commandListStr[i][2].equals("Refresh")) {
        menuActions.append("self.top." +
          commandListStr[i][1] + ";");
      }
      else {
        menuActions.append("self.top.winLocation('" +
          commandListStr[i][1] + "','" +
          commandListStr[i][4] + "');");
      }

      menuActions.append("return;}");
    }

    // Drops the trailing comma. The list is never empty, because getCommandList always adds the
    // Manage Dashboard and Select a Theme rows.
    data.put("menu.items", menuItems.substring(0, menuItems.length() - 1));
    data.put("menu.actions", menuActions);

    // get color
    data.put("menu.foreground", "#" +
      HTMLUtil.colorToHTMLString(skin.getMenuForeground()));
    data.put("menu.background", "#" +
      HTMLUtil.colorToHTMLString(skin.getMenuBackground()));

    String[] menuOptions = new String[commandListStr.length];

    for(int i = 0; i < commandListStr.length; i++) {
      menuOptions[i] = commandListStr[i][0];
    }

    data.put("menu.options", menuOptions);
  }

  /**
   * Create replets data.
   * @param engine the replet repository.
   * @param principal the user identity.
   * @param data the data used in the template.
   */
  private void createRepletsData(RepletRepository engine, Principal principal,
    Hashtable data) throws Exception {
    // sort replets
    String sortMethod = SreeEnv.getProperty(key, "repository.tree.sort",
      "Ascending");
    // The sort property defaults to "Ascending". Any value other than "Ascending" sorts
    // descending, and "none" skips sorting of replets and archive reports. Folders are always
    // sorted, so under "none" they are sorted with the flag false.
    boolean sortType = sortMethod.equalsIgnoreCase("Ascending");
    StringBuffer repletsData = new StringBuffer();
    repletsData.append("var superTreeNode, curretTreeNode;");

    // get replets
    String[] replets = engine.getRepletNames(principal);

    if(!sortMethod.equalsIgnoreCase("none")) {
      SUtil.sortReplets(replets, sortType);
    }

    // generate tree and report data for client side
    for(int i = 0; i < replets.length; i++) {
      // A replet path becomes a chain of nodes under root. For "Sales/East/Q1", Sales and East
      // become folder nodes and Q1 becomes a leaf linking to op=Replet with the encoded full name
      // and outtype=REPORT. Each addReplet result becomes the parent of the next node.
      String[] nodes = Tool.split(replets[i],"/");
      String repletStr = "superTreeNode=root;";

      for(int j = 0; j < nodes.length; j++) {
        // Empty segments, such as one from a leading slash, are skipped. A path ending in a slash
        // therefore produces only folder nodes and no leaf.
        if((nodes[j] != null) && (!nodes[j].equals(""))){
          if(j != nodes.length - 1) {
            repletStr = repletStr + "curretTreeNode = " +
              "new RepletNode(\"" + nodes[j] + "\", true);";
          }
          else {
            repletStr = repletStr + "curretTreeNode = " +
              "new RepletNode(\"" + nodes[j] + "\", false," +
              "\"" + getServletName() + "?op=Replet&name=" +
              HTMLUtil.encode(replets[i]) + "&outtype=REPORT\");";
          }

          repletStr = repletStr +
            "superTreeNode=superTreeNode.addReplet(curretTreeNode);";
        }
     }

      repletsData.append(repletStr);
    }

    // scan archive
    String[] folders = engine.getArchiveFolders(principal);
    // Folders are sorted before their reports are read, so archive entries appear grouped by
    // folder in sorted order.
    Tool.qsort(folders, sortType); //folders, always sort

    for(int i = 0; i < folders.length; i++) {
      String[][] reports = engine.getArchiveReports(folders[i], principal);

      if(!sortMethod.equalsIgnoreCase("none")){
        Tool.qsort(reports, 0, reports.length - 1, 
          sortType, new ArchiveReportComparer());
      }

       for(int j = 0; j < reports.length; j++) {
         // Archive entries are placed under an "Archive" folder by prefixing their names. Each
         // report row holds the name at index 0 and the type at index 1; the type chooses the icon
         // file.
         String name = "Archive/" + reports[j][0];
         String[] nodes = Tool.split(name,"/");
         String reportStr = "superTreeNode=root;";

         // Unlike the replet loop, empty segments are not skipped here, and every node, folder or
         // leaf, is added with the report type's icon URL.
         for(int k = 0; k < nodes.length; k++) {
           if(k != nodes.length - 1) {
             reportStr = reportStr + "curretTreeNode=" +
               "new RepletNode(\"" + nodes[k] + "\", true);";
           }
           else {
             reportStr = reportStr + "curretTreeNode=" +
               "new RepletNode(\"" + nodes[k] + "\", false," +
               "\"" + getServletName() + "?op=Report&name=" +
               HTMLUtil.encode(reports[j][0]) + "\");";
          }

          String icon = getServletName() + "?op=Resource&name=" +
            "%2finetsoft%2fsree%2fweb%2fimages%2f" +
            SUtil.getTypeIconName(reports[j][1]);

          reportStr = reportStr + "superTreeNode=" +
            "superTreeNode.addReplet(curretTreeNode, '" + icon + "');";
         }

         repletsData.append(reportStr);
       }
    }

    // All nodes are emitted as one script string that first declares the two working variables.
    data.put("replets.data", repletsData.toString());
  }

  /**
   * Show the welcome page.
   * @param req the servlet request.
   * @param res the servlet response.
   * @param data the data used to create template.
   */
  public void createPortalWelcome(HttpServletRequest req,
    HttpServletResponse res, RepletRepository engine, Hashtable data)
    throws Exception
  {
    // Renders the welcome frame. The stored welcome content is escaped for JavaScript and wrapped
    // in a document.writeln(unescape(...)) call, so the template writes it out as it stands.
    PortalRegistry registry = PortalRegistry.getRegistry(key, getUser(req));
    PortalStyle style = registry.getPortalStyle();
    PortalSkin skin = style.getPortalSkin();
    data.put("welcomePage.data", "document.writeln(unescape(\"" +
      Tool.escapeJavascript(style.getWelcomePageData()) + "\"));");
    data.put("welcomePage.background", "#" +
      HTMLUtil.colorToHTMLString(skin.getWelcomeBackground()));
    showPage("/fendato/sree/web/portalWelcome.html", res, data);
  }

  /**
   * Builds the command rows shown in the menu, toolbar and tree. Each row holds the label from
   * Catalog, the URL or script, a mode flag ("true", "false" or "Refresh"), the window features,
   * and one more argument. Rows are added only when the conditions below allow them.
   */
  private String[][] getCommandList(HttpServletRequest req,
                                    RepletRepository engine) {
    Vector commandListVec = new Vector();
    Vector commandVec = null;
    String provider = SreeEnv.getProperty(key, "security.provider");
    Principal principal = getPrincipal(req);
    boolean authorized = false;
    boolean permitToCompose = false;

    // If either permission check throws, the exception is ignored and both flags keep whatever
    // values they had before it, which are false until each check succeeds.
    try {
      authorized = engine.checkPermission(principal, "__fendato_schedule",
        'r');
      permitToCompose = engine.checkPermission(principal, "__fendato_composer",
        'r');
    }
    catch(Exception ex) {
    }

    String agent = req.getHeader("User-Agent");

    // The Create New Report row needs both the composer permission and a User-Agent header
    // containing "MSIE".
    if(permitToCompose && agent != null && agent.indexOf("MSIE") >= 0) {
      commandVec = new Vector();
      commandVec.add(Catalog.getString("Create New Report"));
      commandVec.add(getServletName() + "?op=PrototypeList");
      commandVec.add("true");
      commandVec.add("width=350,height=350,screenX=50,screenY=50,toolbar=no," +
        "menubar=no,scrollbars=yes,resizable=yes");
      commandListVec.add(commandVec);
    }

    // Archive Management is shown unless html.archive.adm is set to something other than "true".
    if(SreeEnv.getProperty(key, "html.archive.adm", "true")
       .equalsIgnoreCase("true")) {
      commandVec = new Vector();
      commandVec.add(Catalog.getString("Archive Management"));
      commandVec.add(getServletName() + "?op=ArchiveAdm");
      commandVec.add("true");
      commandVec.add("width=350,height=350,screenX=50,screenY=50,toolbar=no," +
        "menubar=no,scrollbars=yes,resizable=yes");
      commandListVec.add(commandVec);
    }

    // add scheduler
    if(authorized) {
      commandVec = new Vector();
      commandVec.add(Catalog.getString("Schedule Jobs"));
      commandVec.add(getServletName() + "?op=scheduler_tasks");
      commandVec.add("true");
      commandVec.add("width=625,height=400,screenX=50,screenY=50,toolbar=no," +
        "menubar=no,scrollbars=yes,resizable=yes");
      commandListVec.add(commandVec);
    }

    // add manage dashboard
    commandVec = new Vector();
    commandVec.add(Catalog.getString("Manage Dashboard"));
    commandVec.add(getServletName() + "?op=dashboard_getDashBoardData");
    commandVec.add("false");
    commandVec.add("");
    commandVec.add("true");
    commandListVec.add(commandVec);

    // add select a theme
    commandVec = new Vector();
    commandVec.add(Catalog.getString("Select a Theme"));
    commandVec.add(getServletName() + "?op=dashboard_selectATheme");
    commandVec.add("false");
    commandVec.add("");
    commandVec.add("true");
    commandListVec.add(commandVec);

    // add refresh button
    PortalRegistry registry = PortalRegistry.getRegistry(key, getUser(req));
    PortalStyle style = registry.getPortalStyle();

    // The Refresh row exists only for tree display. It reloads the tree frame through a location
    // script rather than a URL, which is why its flag is "Refresh".
    if(style.isTree()) {
      commandVec = new Vector();
      commandVec.add(Catalog.getString("Refresh"));
      commandVec.add("treeFrame.window.location='" + getServletName() +
        "?op=dashboard_portalTree'");
      commandVec.add("Refresh");
      commandVec.add("");
      commandVec.add("");
      commandListVec.add(commandVec);
    }

    // Change Password appears only for this named security provider. Log Out appears for any
    // configured provider.
    if(provider != null && provider.equals(
      "fendato.sree.security.FileSecurityProvider")) {
      commandVec = new Vector();
      commandVec.add(Catalog.getString("Change Password"));
      commandVec.add(getServletName() + "?op=Password");
      commandVec.add("true");
      commandVec.add("width=625,height=400,screenX=50,screenY=50,toolbar=no," +
        "menubar=no,scrollbars=yes,resizable=yes");
      commandListVec.add(commandVec);
    }

    if(provider != null) {
      commandVec = new Vector();
      commandVec.add(Catalog.getString("Log Out"));
      commandVec.add(getServletName() + "?op=Logout");
      commandVec.add("false");
      commandVec.add("");
      commandVec.add("true");
      commandListVec.add(commandVec);
    }

    // The row width is the size of the last vector built. Every path ends with a five-element row,
    // so rows that were built with four elements get a null at index 4. No builder reads that
    // column for those rows, because they are all "true" rows.
    String[][] commandListStr = new String[commandListVec.size()][commandVec.size()];

    for(int i = 0; i < commandListStr.length; i++) {
      ((Vector)commandListVec.elementAt(i)).copyInto(commandListStr[i]);
    }

    return commandListStr;
  }

  /**
   * Builds the dashboard rows: a HOME row that runs backHome(), then one row per saved dashboard
   * linking to op=DashBoard with the encoded name. Column 4 is "false" for every dashboard row.
   */
  private String[][] getDashBoardList(PortalRegistry registry)
  {
    Vector dashBoardListVec = new Vector();

    Vector dashBoardVec = new Vector(4);
    dashBoardVec.add("HOME");
    dashBoardVec.add("backHome();");
    dashBoardVec.add("HOME");
    dashBoardVec.add("");
    dashBoardListVec.add(dashBoardVec);

    String[] elem = registry.getDashBoardNames();

    for(int i = 0; i < elem.length; i++) {
      dashBoardVec = new Vector(4);
      String elemStr = elem[i];
      dashBoardVec.add(elemStr);
      dashBoardVec.add(getServletName() + "?op=DashBoard&name=" +
        HTMLUtil.encode(elemStr));
      dashBoardVec.add("false");
      dashBoardVec.add("");
      dashBoardVec.add("false");
      dashBoardListVec.add(dashBoardVec);
    }

    // As in getCommandList, the width comes from the last vector. It is 5 when any dashboard
    // exists, which leaves the four-element HOME row with a null at index 4; that column is never
    // read for HOME. With no dashboards, the width is 4.
    String[][] dashBoardListStr = new String[dashBoardListVec.size()][dashBoardVec.size()];

    for(int i = 0; i < dashBoardListVec.size(); i++) {
      ((Vector)dashBoardListVec.elementAt(i)).copyInto(dashBoardListStr[i]);
    }

    return dashBoardListStr;
  }

  /**
   * Get the authenticated principal.
   */
  protected Principal getPrincipal(HttpServletRequest req) {
    // getSession(false) does not create a session, so requests without one get the anonymous
    // principal.
    HttpSession session = req.getSession(false);
    Principal prin = null;

    if(session != null) {
      prin = (Principal)session.getValue("sree.security.principal");
    }

    // fall back to an anonymous principal
    if(prin == null) {
      // The anonymous fallback has no roles and 0 as its last argument. Permission checks and the
      // registry lookup then run for "anonymous".
      prin = new SRPrincipal("anonymous", new String[0], 0L);
    }

    return prin;
  }

  /**
   * Get the authenticated user.
   */
  protected String getUser(HttpServletRequest req) {
    // This name is the user key passed to PortalRegistry.getRegistry throughout the class.
    return getPrincipal(req).getName();
  }

  /**
   * Set by process on each request and read by the theme and dashboard handlers; the portal frame
   * builders use their own local lookups.
   */
  PortalRegistry registry = null;
  /**
   * Read once in the constructor from html.page.window, and passed to the tree and list templates.
   */
  boolean newwindow = false;
  /**
   * These option arrays feed the customization form's select lists, where getCustomizeTheme places
   * them beside the current values.
   */
  String[] iconAligns = {"left", "right"};
  String[] aligns = {"left", "center", "right"};
  String[] commandListShowTypes = 
    {"menu", "left", "toolbar"};
  String[] dashBoardListShowTypes = {"left", "toolbar"};
  /**
   * The list column choices run from 1 to 9, so the column count saved from the form is at most 9
   * when posted through this page.
   */
  String[] listColumnNumbers = {"1", "2", "3", "4", "5", "6", "7", "8", "9"};
}
