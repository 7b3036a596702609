/*
 * Renders one page of a report as DHTML. The constructor reads the servlet's query parameter
 * names, report properties, margin offset and zoom. generate() then writes meta tags, imports,
 * scripts, toolbar, body, form-validation script and styles into the separate writers of a
 * DHTMLPage. Before the body is written, processHyperlinks and processClientEvents fill lookup
 * tables keyed by element location. These are elemmap, imgmapmap, linkmap, entermap, exitmap,
 * menumap and reqmap, and writePaintable and writeA read them to attach anchors, image maps and
 * menus. RepletCommand objects become JavaScript text through getCommand and getCommand0, and
 * several helpers escape values before they are embedded in attributes or script strings.
 */
package fendato.sree.web;

import fendato.report.DateComboElement;
import fendato.report.FieldElement;
import fendato.report.Hyperlink;
import fendato.report.LinkedShapePainter;
import fendato.report.Paintable;
import fendato.report.Painter;
import fendato.report.RadioButtonElement;
import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.StylePage;
import fendato.report.TableElement;
import fendato.report.TableLens;
import fendato.report.event.ReportEvent;
import fendato.report.event.SectionSelectionEvent;
import fendato.report.event.SelectionEvent;
import fendato.report.internal.BaseElement;
import fendato.report.internal.BasePaintable;
import fendato.report.internal.BindingInfo;
import fendato.report.internal.ChartPainterPaintable;
import fendato.report.internal.ChoicePainter;
import fendato.report.internal.DateComboPainter;
import fendato.report.internal.FieldElementDef;
import fendato.report.internal.FieldPainter;
import fendato.report.internal.FieldPainterPaintable;
import fendato.report.internal.GridPaintable;
import fendato.report.internal.HTMLWriter;
import fendato.report.internal.ImagePainterPaintable;
import fendato.report.internal.LinkedShapePainterPaintable;
import fendato.report.internal.MapElementDef;
import fendato.report.internal.MapPainterPaintable;
import fendato.report.internal.OptionalElement;
import fendato.report.internal.PainterPaintable;
import fendato.report.internal.RadioButtonPainter;
import fendato.report.internal.SectionPaintable;
import fendato.report.internal.SeparatorPaintable;
import fendato.report.internal.TabPaintable;
import fendato.report.internal.TableElementDef;
import fendato.report.internal.TablePaintable;
import fendato.report.internal.TextBased;
import fendato.report.internal.TextPaintable;
import fendato.report.internal.TextPainter;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.ColumnSelectionAttr;
import fendato.report.internal.binding.CrosstabAttr;
import fendato.report.internal.binding.Field;
import fendato.report.internal.binding.PostBindingAttr;
import fendato.report.internal.info.ElementInfo;
import fendato.report.internal.info.GroupableInfo;
import fendato.report.io.Builder;
import fendato.report.io.ExportType;
import fendato.report.lens.AttributeTableLens;
import fendato.sree.AnalyticRepository;
import fendato.sree.EventHandler;
import fendato.sree.HeadingTarget;
import fendato.sree.PageLocation;
import fendato.sree.RepletCommand;
import fendato.sree.RepletContext;
import fendato.sree.RepletParameters;
import fendato.sree.RepletRepository;
import fendato.sree.RepletRequest;
import fendato.sree.RepositoryEntry;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.UserEnv;
import fendato.sree.ViewerAction;
import fendato.sree.event.MouseClickEvent;
import fendato.sree.event.MouseEntryEvent;
import fendato.sree.event.RepletMenuEvent;
import fendato.sree.event.RequestEvent;
import fendato.sree.internal.ElementIdentity;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.SearchInfo;
import fendato.sree.portal.PortalThemesManager;
import fendato.sree.security.SRPrincipal;
import fendato.sree.security.SecurityEngine;
import fendato.util.Catalog;
import fendato.util.GroupedThread;
import fendato.util.OrderedMap;
import fendato.util.Tool;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.security.Principal;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * Generates the HTML content of a report page.
 */
public class PageGenerator extends HTMLWriter {
	/**
	 * Light constructor that sets only servlet and an empty uPageID. The page, engine, inserts,
	 * catalogs and id stay null, so any method that reads them needs the full constructor.
	 */
	public PageGenerator(String servlet) {
		this.servlet = servlet;
		uPageID = "";
	}

	/**
	 * Create a page generator.
	 */
	public PageGenerator(Object id, StylePage page, int pn, RepletRepository engine,
						 String servlet, String prepath, Properties inserts, String uPageID,
						 String alias, Principal principal, int mode, SearchInfo lastSearch) {
		// The base class receives the page and its zero-based index pn. generate() later reports
		// pn + 1 as the visible page number.
		super(page, pn);

		this.servlet = servlet;
		// Collects the names of query parameters already in the servlet URL, and
		// getParameterString skips those names when it builds link parameters. Example: for
		// servlet 'x?a=1&b', qindex is 1, the parts are 'a=1' and 'b', and only 'a' is kept
		// because 'b' has no '='.
		servletParams.clear();

		if (servlet != null) {
			int qindex = servlet.indexOf('?');

			// A '?' as the very last character leaves no query text, so nothing is split and
			// servletParams stays empty.
			if (qindex >= 0 && qindex < servlet.length() - 1) {
				String[] params = Tool.split(servlet.substring(qindex + 1), '&');

				for (int i = 0; params != null && i < params.length; i++) {
					int eindex = params[i].indexOf('=');

					if (eindex >= 0) {
						servletParams.add(params[i].substring(0, eindex));
					}
				}
			}
		}

		this.prepath = prepath;
		this.id = id;
		this.engine = engine;
		this.servlet = servlet;
		this.inserts = inserts;
		this.uPageID = uPageID;
		this.alias = alias;
		this.principal = principal;
		this.mode = mode;
		this.lastSearch = lastSearch;
		// There are two catalogs. catalog localizes viewer labels and toolbar text, and
		// userCatalog localizes report strings. localize() chooses between them when the report
		// title is set.
		catalog = Catalog.getCatalog(principal);
		userCatalog = Catalog.getCatalog(principal, Catalog.REPORT);
		// concatOp is the separator that SUtil chooses for this servlet, placed before the op=...
		// parameters of most generated URLs. Some methods call SUtil.getConcat directly instead,
		// with the same effect for servlet URLs.
		concatOp = SUtil.getConcat(servlet);
		// formatStrs is index-aligned with formatTypes and formatOpts: entry i is the localized
		// label of export type i, which writeExportMailJS puts into the export and mail option
		// lists.
		formatStrs = new String[formatTypes.length];

		for (int i = 0; i < formatTypes.length; i++) {
			formatStrs[i] = catalog.getString(Builder.getFormatString(formatTypes[i]));
		}

		// Every lookup below needs the engine to be an AnalyticRepository. Any exception,
		// including a failed cast, is logged and leaves the flags not yet assigned at their field
		// defaults: layoutOk true, the other flags false, elemtypes and rtype null.
		try {
			AnalyticRepository areng = (AnalyticRepository) engine;

			bursting = "true".equals(areng.getReportProperty(id, "Bursting"));
			subreport = "true".equals(areng.getReportProperty(id, "subReport"));

			RepletContext cxt = areng.getRepletContext(id);
			isSystem = cxt.isSystem();
			paramOnly = cxt.isParamOnly();

			// elemtypes is loaded only when the analytic bar can show. writeToolBarEnd and
			// getElementIdentity loop over it, and in this class they are reached only under the
			// same isAnalyticBarAvailable test.
			if (isAnalyticBarAvailable()) {
				elemtypes = areng.getElementList(id, true);
			}

			Serializable isMetaTemp = ((AnalyticRepository) engine)
					.getObject("isFromMetaTemplate", id, "");
			// A null or non-Boolean answer from the repository counts as false, so only an
			// explicit Boolean true marks a meta-template report.
			fromMetaTemplate = isMetaTemp instanceof Boolean && (Boolean) isMetaTemp;

			// form layout is only supported for reports not built from a meta template
			Serializable retObj = ((AnalyticRepository) engine)
					.getObject("isLayoutSupported", id.toString(), null);
			layoutOk = retObj instanceof Boolean && (Boolean) retObj && !fromMetaTemplate;
			// rtype is handed to showPopupMenu by the divSheet overlay in writePageStart as the
			// sheet's popup type.
			rtype = fromMetaTemplate ? "tabularFromMeta" : "tabular";
		} catch(java.lang.Exception ex) {
			SreeLog.print(ex, SreeLog.ERROR);
		}

		// dialogCss depends on getResourceURI, which reads uri, so setURI recomputes it whenever
		// the resource base changes.
		dialogCss = getResourceURI(SreeEnv.getProperty("html.tool.dialog.css",
														 "/fendato/sree/internal/markup/default.css"));

		// ignore the margin left on the generated page
		if ("true".equals(SreeEnv.getProperty("html.margin.ignore", "true"))) {
			// Worked example: with a smallest paintable x of 90, xadj = min(72, 90) = 72 and then
			// max(72 - 21, -max) = 51, so getX shifts content left by 51 before scaling. With a
			// paintable at x = 0, compose mode gives max(-21, -21) = -21, a shift right, while
			// other modes floor at 0. An empty page keeps minx at Integer.MAX_VALUE and ends with
			// 51.
			int minx = Integer.MAX_VALUE;

			// find mininum upper-left x position
			for (int i = 0; i < page.getPaintableCount(); i++) {
				minx = Math.min(page.getPaintable(i).getLocation().x, minx);
			}

			int max = isComposeTime() ? 21 : 0;
			xadj = Math.min(72, minx);
			xadj = Math.max(xadj - 21, -max);
			// pwadj copies xadj and is subtracted from the page width when the helper box width is
			// computed in writePageStyles.
			pwadj = xadj;
		}

		// The unscaled ratios are kept so that setZoom always multiplies the originals, and
		// repeated zoom changes never compound.
		o_xratio = xratio;
		o_yratio = yratio;
		o_tableratio = tableratio;

		// A reportZoom insert applies a zoom at once. A non-numeric value is logged at INFO and
		// the page keeps zoom 1. inserts must not be null here.
		String zstr = inserts.getProperty("reportZoom");

		if (zstr != null) {
			try {
				setZoom(Double.parseDouble(zstr));
			} catch(Exception ex) {
				SreeLog.print(ex, SreeLog.INFO);
			}
		}
	}

	/**
	 * Set the zoom ratio.
	 */
	public void setZoom(double zoom) {
		// Example: with an original xratio of 1.0, setZoom(1.5) gives 1.5, and a later
		// setZoom(0.5) gives 0.5, not 0.75. getFontSize and isIdentityTransform also read zoom, so
		// text scaling and transform decisions follow the same value.
		this.zoom = zoom;
		xratio = o_xratio * zoom;
		yratio = o_yratio * zoom;
		tableratio = o_tableratio * zoom;
	}

	/**
	 * Get zoom ratio.
	 */
	public double getZoom() {
		return zoom;
	}

	/**
	 * Process the paintable.
	 */
	protected void processPaintable(Paintable obj){
		// Groups the processed paintables by element ID in paintablemap, so an element split over
		// several paintables gets one Vector with all of them in processing order.
		// processClientEvents reads these lists to find bound rows when a registered selection has
		// no item point.
		super.processPaintable(obj);

		// register Paintable by element id
		if(paintablemap == null) {
			paintablemap = new Hashtable();
		}

		ReportElement elem = obj.getElement();
		String eid = (elem == null) ? null : elem.getID();

		// Paintables without an element or without an ID are not registered.
		if (eid != null) {
			Vector plist = null;

			if ((plist = (Vector)paintablemap.get(eid)) == null) {
				plist = new Vector();
			}

			plist.add(obj);
			// Putting back a Vector that is already stored changes nothing, but the put is needed
			// the first time a new Vector is created.
			paintablemap.put(eid, plist);
		}
	}

	/**
	 * Get scaled font size.
	 */
	protected float getFontSize(double size) {
		// Applies zoom before the base conversion, so text grows with the page. Example: a 10 pt
		// font at zoom 1.5 is passed on as 15.
		return super.getFontSize(size * zoom);
	}

	/**
	 * Test if in preview mode.
	 */
	public boolean isPreviewMode() {
		// mode is the viewer mode given to the constructor and compared with the NORMAL, EDIT,
		// PREVIEW and HTML constants. rmode, below, is a separate report mode.
		return mode == PREVIEW_MODE;
	}

	/**
	 * Test if wizard authoring is active.
	 */
	public boolean isComposeTime() {
		// EDIT_MODE counts as compose time. It widens the margin adjustment, suppresses
		// submit-on-change and calendars on date fields, and adds the divSheet overlay in
		// writePageStart.
		return mode == EDIT_MODE;
	}

	/**
	 * Get the report mode.
	 */
	public int getReportMode() {
		// rmode defaults to PREVIEW_MODE (2). The adhoc toolbar treats 1 and 2 as two data views
		// and links to whichever one is not current.
		return rmode;
	}

	/**
	 * Set the report mode.
	 */
	public void setReportMode(int mode) {
		rmode = mode;
	}

	/**
	 * Set whether section borders and backgrounds are drawn with table
	 * styles rather than with images.
	 */
	public void setTableCSS(boolean tableCSS) {
		this.tableCSS = tableCSS;
	}

	/**
	 * Check whether section borders and backgrounds are drawn with table
	 * styles.
	 */
	public boolean isTableCSS() {
		return tableCSS;
	}

	private boolean tableCSS = false;

	/**
	 * Set the runtime id.
	 */
	public void setRepletId(Object id) {
		// id is the runtime key passed to every engine call and byte-encoded into URLs. reportid
		// is a separate string used only by getComposeHref.
		this.id = id;
	}

	/**
	 * Set the report id.
	 */
	public void setReportID(String id) {
		this.reportid = id;
	}

	/**
	 * Get the report id.
	 */
	public String getReportID() {
		return reportid;
	}

	/**
	 * Set if frame is supported by the browser.
	 */
	public void setFrameSupported(boolean frameSupported) {
		this.frameSupported = frameSupported;
	}

	/**
	 * Check if frame is supported by the browser.
	 */
	public boolean isFrameSupported() {
		return frameSupported;
	}

	/**
	 * Set if float toolbar is supported by the browser.
	 */
	public void setFloatToolbarSupported(boolean val) {
		this.floatToolbarSupported = val;
	}

	/**
	 * Check if float toolbar is supported by the browser.
	 */
	public boolean isFloatToolbarSupported() {
		return floatToolbarSupported;
	}

	/**
	 * Force report in pdf popup window.
	 */
	public void setForcePDFPopup(boolean b) {
		// When set, the PDF button opens its export in a window named pdf_export_win instead of in
		// place.
		forcePDFPopup = b;
	}

	/**
	 * Is report forced in pdf popup window.
	 */
	public boolean isForcePDFPopup() {
		return forcePDFPopup;
	}

	/**
	 * Is in archive mode.
	 */
	@Override()
	public boolean isArchived() {
		return archived;
	}

	/**
	 * Set in archive mode.
	 */
	public void setArchived(boolean v) {
		// Archived mode hides refresh, save-as, zoom and viewer actions, and limits editable
		// elements in getElementIdentity.
		archived = v;
	}

	/**
	 * Test if it's a new report.
	 */
	public boolean isNewReport() {
		return newReport;
	}

	/**
	 * Set if it's a new report.
	 */
	public void setNewReport(boolean newReport) {
		this.newReport = newReport;
	}

	/**
	 * Set the previous action.
	 */
	public void setOldAction(String action) {
		this.oldAction = action;
	}

	/**
	 * Set the viewer actions.
	 */
	public void setViewerActions(ViewerAction[] actions) {
		this.actions = actions;
	}

	/**
	 * Get the viewer actions.
	 */
	public ViewerAction[] getViewerActions() {
		return this.actions;
	}

	/**
	 * Generate content for the dhtml page.
	 */
	public void generate(DHTMLPage page) throws IOException {
		// Order matters here. processHyperlinks and processClientEvents must run before
		// writeToolBar and writeContent, because they fill elemmap, imgmapmap, linkmap and menumap
		// and set pagemenu, which the toolbar and paintables read. writeStyles runs last so that
		// the cell styles registered by getCellStyle while the body was written are included.
		this.dhtml = page;

		if (uri != null) {
			// When setURI was called, the DHTML page takes the same resource base as this
			// generator.
			page.setResourceURI(uri);
		}

		// With no StylePage, for example after a session expired, the page gets only a plain error
		// body naming pn and id, and nothing else is written.
		if (this.page == null) {
			page.writeBodyTag("<body bgcolor=white>");
			page.writeBody(
					"<center><b><br><font face=\"verdana,arial\" size=1>");
			page.writeBody("Page " + pn + " not found: " + id + "<br>");
			page.writeBody("<br>Session timed out or report generation error. " +
						   "Please contact the administrator.");
			page.writeBody("</font></b></center>");
			return;
		}

		// The per-page lookup tables are emptied before they are rebuilt, so commands from an
		// earlier generate call on this object do not leak into this page.
		menumap.clear();
		linkmap.clear();
		entermap.clear();
		exitmap.clear();
		reqmap.clear();

		// The report name is set from alias before alias is replaced by report.title. The name
		// stays the caller's alias while the shown title prefers report.title.
		page.setReportName(alias);

		if (this.page.getProperty("report.title") != null) {
			alias = (String) this.page.getProperty("report.title");
		}

		if (alias != null) {
			// The title is localized part by part; see localize.
			page.setReportTitle(localize(alias, catalog, userCatalog));
		}

		PrintWriter writer = page.getHeaderWriter();

		// meta tags
		writeMETA(writer, "Subject");
		writeMETA(writer, "Author");
		writeMETA(writer, "keywords");
		writeMETA(writer, "Comments");
		writeMETA(writer, "Created");
		writeMETA(writer, "Modified");

		// css stylesheet
		ReportSheet sp = null;

		// The first BaseElement found supplies the ReportSheet whose CSS location is linked.
		// Paintables without a report-backed element are passed over.
		for (int i = 0; i < this.page.getPaintableCount(); i++) {
			ReportElement elem = this.page.getPaintable(i).getElement();

			if (elem != null && elem instanceof BaseElement) {
				sp = ((BaseElement) elem).getReport();
			}

			if (sp != null) {
				break;
			}
		}

		if (sp != null && sp.getCSSLocation() != null) {
			writer.println("<link rel='stylesheet' type='text/css' href='" +
						   getResourceURI(sp.getCSSLocation()) + "'></link>");
		}

		writer.print("<script language='JavaScript'>");
		writer.println("");
		// The page menu toggle hides itself after three seconds. Its function and object names
		// include getPrefix so that several reports on one HTML page stay apart.
		writer.println("function show" + getPrefix() + "PageMenu(event) {");
		writer.println("   " + getPrefix() + "pagemenu.toggle(event);");
		writer.println("   setTimeout(\"" + getPrefix() + "pagemenu.hide()\", 3000);");
		writer.println("}");
		writer.println("</script>");
		writer.flush();

		// Script files are written to their own writer, separate from the inline script that
		// follows.
		writer = page.getImportsWriter();
		writeImports(writer);
		writer.flush();

		writer = page.getScriptWriter();
		writeScript(writer);
		writer.flush();

		// These calls prepare links, image maps and menus. They write menu objects and the
		// menuAction function through dhtml, which is why dhtml was assigned at the top.
		processHyperlinks();
		processClientEvents();

		writer = page.getOnLoadScriptWriter();
		writeOnLoadScript(writer);
		writer.flush();

		// The body tag wires initReportPage and unLoadPage, and the toolbar after it depends on
		// pagemenu set just above.
		writeBodyTag(page);

		writeToolBar(page, pagemenu);

		writer = page.getBodyWriter();
		writePageStart(writer);
		writer.flush();

		writeContentStart(writer);
		writeContent(writer, pagemenu);
		writeContentEnd(writer);
		writer.flush();

		// writeFormJS must follow writeContent, because writePainter sets hasDateField while it
		// writes date combos, and verifyAllElements calls verifyDateFormat0 only when that flag is
		// set.
		writeFormJS();

		writePageEnd(writer);
		writer.flush();

		// The hidden last-search form is written after the page end so it sits outside the report
		// forms.
		writeLastSearchCondition(writer);
		writer.flush();

		writer = page.getStylesWriter();
		writeStyles(writer);
		writePageStyles(writer);
		writer.flush();

		// Page numbers shown to users are one-based while pn is zero-based. The dimension is
		// scaled by the current ratios. Example: 612 x 792 at xratio = yratio = 1.5 becomes 918 x
		// 1188.
		page.setPageNumber(pn + 1);
		page.setPageCount(engine.getPageCount(id));
		Dimension dim = this.page.getPageDimension();
		page.setPageDimension(new Dimension(
				(int)Math.round(dim.width * xratio),
				(int)Math.round(dim.height * yratio)));
	}

	/**
	 * Prepare linked shape command.
	 */
	protected void prepareLinkedShapeCommand(LinkedShapePainterPaintable lpp,
											 ElemLoc el, RepletCommand cmd) {
		// Attaches a click command to every shape of one data point of a linked-shape chart. el.y
		// selects the dataset and el.x the item, matching the Point(j, i) locations built in
		// writePaintable. Shapes come from the scaled painter so their coordinates fit the zoomed
		// image. An existing LinkedShapeCommand keeps its other fields and only cmd is replaced.
		String fieldName = lpp.getElement().getFullName();
		LinkedShapePainter pntr =
				(LinkedShapePainter) lpp.getPainter();
		LinkedShapePainter npntr =
				(LinkedShapePainter) getScaledPainterPaintable(lpp).getPainter();
		// The imgmapmap entry for an element is created on first use, as an OrderedMap so that
		// shapes keep insertion order in the written MAP.
		Map cmdMap = (Map) imgmapmap.get(fieldName);
		if (cmdMap == null) {
			imgmapmap.put(fieldName, cmdMap = new OrderedMap());
		}
		Shape[] shapes = npntr.getShapes(el.y, el.x);
		for (int i=0; i<shapes.length; i++) {
			LinkedShapeCommand lsc = (LinkedShapeCommand)cmdMap.get(shapes[i]);
			if (lsc == null) lsc = new LinkedShapeCommand();
			lsc.cmd = getCommand(cmd);
			cmdMap.put(shapes[i], lsc);
		}
	}

	/**
	 * Generate the content of the page shown on load.
	 */
	public void generateOnLoadPage(DHTMLPage page) throws IOException {
		// Produces the same output as generate(); subclasses can override it to change the first
		// page shown.
		generate(page);
	}

	/**
	 * fetch OnSubmit scripts contained in Field Painters
	 */
	protected Map fetchOnSubmitScripts() {
		// Maps each field painter's name to its onSubmit script. writeFormJS turns every entry
		// into a verifyN function. Two fields with the same name keep only the later script,
		// because put replaces the earlier value.
		String ename;
		Map scripts = new HashMap();
		// With no page an empty map is returned, so writeFormJS then writes a verifyAllElements
		// that only returns true.
		if (this.page == null) return scripts;
		for (int i=0; i<this.page.getPaintableCount(); i++) {
			if (this.page.getPaintable(i) instanceof PainterPaintable) {
				Painter item =
					((PainterPaintable)this.page.getPaintable(i)).getPainter();
				if (item instanceof FieldPainter) {
					FieldPainter fp = (FieldPainter)item;
					String script = fp.getOnSubmit();
					if (script != null) {
						ename = fp.getName();
						scripts.put(ename, script);
					}
				}
			}
		}
		return scripts;
	}

	/**
	 * fetch mouse-down scripts contained in Field Painters
	 */
	protected Map fetchOnClickHTMLScripts() {
		// Same scan as fetchOnSubmitScripts but for onMouseDown scripts. Each entry becomes a
		// click<name>() function, and getOnClickHTML emits calls under the same fp.getName(), so
		// both must keep using that name.
		String ename;
		Map scripts = new HashMap();

		if (page == null) {
			return scripts;
		}

		for (int i = 0; i < page.getPaintableCount(); i++) {
			if (page.getPaintable(i) instanceof PainterPaintable) {
				Painter item =
						((PainterPaintable) page.getPaintable(i)).getPainter();

				if (item instanceof FieldPainter) {
					FieldPainter fp = (FieldPainter) item;
					String script = fp.getOnMouseDown();

					if (script != null) {
						ename = fp.getName();
						scripts.put(ename, script);
					}
				}
			}
		}

		return scripts;
	}

	// write the last search condition as hidden form fields
	protected void writeLastSearchCondition(PrintWriter out) {
		// Writes the previous search as a hidden form named with the prefix plus '_find'. The Find
		// button passes that form name to prefind only when lastSearch is set. Each condition i
		// writes logi i (1 for 'or', 0 otherwise), column i, oper i and value i. Without a last
		// search only the flush happens.
		if (lastSearch != null) {
			out.print("<form name=\"" + getPrefix() + "_find\">");

			out.print("<input type=hidden name=numfields value='" + lastSearch.getNumfields()
					  + "'>\n");
			out.print("<input type=hidden name=matchcase value='"
					  + encodeAttribute(lastSearch.getMatchcase()) + "'>\n");
			out.print("<input type=hidden name=wholeword value='"
					  + encodeAttribute(lastSearch.getWholeword()) + "'>\n");
			out.print("<input type=hidden name=target value='"
					  + encodeAttribute(lastSearch.getTarget()) + "'>\n");

			for (int i = 0; i < lastSearch.getNumfields(); i++) {
				int logi = (lastSearch.getLogi(i).equals("or")) ? 1 : 0;
				out.print("<input type=hidden name=logi" + i + " value='" + logi + "'>\n");
				out.print("<input type=hidden name=column" + i + " value='"
						  + encodeAttribute(lastSearch.getCol(i)) + "'>\n");
				out.print("<input type=hidden name=oper" + i + " value='"
						  + encodeAttribute(lastSearch.getOper(i)) + "'>\n");
				out.print("<input type=hidden name=value" + i + " value='"
						  + encodeAttribute(lastSearch.getValue(i)) + "'>\n");
			}

			out.print("</form>");
		}

		out.flush();
	}

	// encode a value for use inside an HTML attribute
	private static String encodeAttribute(Object value) {
		// String.valueOf turns null into the text 'null', unlike the String overload further down,
		// which returns null. Java picks that String overload for arguments whose static type is
		// String, so this version serves the other argument types.
		String str = String.valueOf(value);
		StringBuilder sb = new StringBuilder(str.length());

		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);

			switch (c) {
			// Each character is replaced once in a single pass. Example: O'Neil & <b> becomes
			// O&#39;Neil &amp; &lt;b&gt;.
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}

		return sb.toString();
	}

	protected void writeToolBarStart(PrintWriter out) {
		writeToolBarStart(out, false);
	}

	/**
	 * Opens the span that holds the default toolbar, and writeToolBarEnd closes it with its first
	 * print. The bottom copy uses the _b id so that two toolbars on one page get distinct ids.
	 */
	protected void writeToolBarStart(PrintWriter out, boolean bottom) {
		if (isAnalyticBarAvailable()) {
			out.print("<a name=\"analytic_toolbar\"/>");

			if (bottom) {
				out.print("<span id=\"defaultToolbarSpan_b\">");
			} else {
				out.print("<span id=\"defaultToolbarSpan\">");
			}
		}
	}

	protected void writeToolBarEnd(PrintWriter out) {
		writeToolBarEnd(out, false);
	}

	protected String prepath;
	protected String servlet;
	protected Object id;
	protected String alias;
	protected Principal principal;
	protected String uPageID;
	protected RepletRepository engine;
	protected SearchInfo lastSearch;
	protected String reportid;
	/**
	 * menumap maps an ElemLoc to an Integer menu number n, filled by processClientEvents. writeA
	 * and writePaintable turn n into mt<n>.showAt(event, menu<n>) and mt<n>.exited() handlers.
	 */
	protected Hashtable menumap = new Hashtable();
	/**
	 * linkmap, entermap and exitmap map an ElemLoc to JavaScript command text for click, mouse
	 * enter and mouse exit. A -1 coordinate in a stored key acts as a wildcard on lookup.
	 */
	protected CommandMap linkmap = new CommandMap();
	protected CommandMap entermap = new CommandMap();
	protected CommandMap exitmap = new CommandMap();
	/**
	 * reqmap maps a request name to a replet name, filled from RequestEvent handlers.
	 * writeFormStart uses it to build a Replet form instead of a Generate form.
	 */
	protected Hashtable reqmap = new Hashtable();
	/**
	 * imgmapmap maps an element full name to an OrderedMap of Shape to LinkedShapeCommand, and it
	 * is read when image maps are written.
	 */
	protected Hashtable imgmapmap = new Hashtable();
	protected DHTMLPage dhtml;
	protected ElementIdentity[] elemtypes;
	protected Catalog catalog = null;
	protected Catalog userCatalog = null;
	protected String concatOp = "?";
	protected int pwadj;
	protected boolean fromMetaTemplate = false;
	protected String rtype;

	private int xadj;
	private boolean frameSupported = true; // frame supported by the browser
	private boolean floatToolbarSupported = true; // float toolbar supported by the browser
	private boolean forcePDFPopup = false; // pdf report in popup window
	private boolean bursting = false;
	private boolean subreport = false; // subreport support
	private boolean isSystem = false; // system report check
	private boolean paramOnly = false; // parameter only check
	private boolean archived = false; // display archived content
	private int mode = NORMAL_MODE; // report mode
	private boolean layoutOk = true;
	private ViewerAction[] actions; // viewer actions
	private String dialogCss = "default.css";
	private String[] formatStrs;
	private boolean newReport = false;
	private String uri = null;
	private HashSet servletParams = new HashSet(); // original servlet parameters
	/**
	 * pagemenu is set by processClientEvents only when a page-level menu exists. writeToolBar
	 * passes it on, so the Menu button appears only in that case.
	 */
	private String pagemenu = null; // page menu id
	private int rmode = PREVIEW_MODE; // preview mode
	private double zoom = 1;

	private double o_xratio = xratio;
	private double o_yratio = yratio;
	private double o_tableratio = tableratio;

	private String oldAction; // previous action
	private Hashtable paintablemap; // Paintable map

	public static final int NORMAL_MODE = 0;
	public static final int EDIT_MODE = 1;
	public static final int PREVIEW_MODE = 2;
	public static final int HTML_MODE = 3;

	// output format types
	static final int[] formatTypes = Builder.getSupportedExportTypes();

	/**
	 * The class used to hold the necessary information for building
	 * linked shape commands.
	 */
	protected static class LinkedShapeCommand {
		/**
		 * One record per shape, written as one AREA by writeMap. cmd is the click script, altcmd
		 * the tooltip, and entercmd and exitcmd the mouse handlers. Any field may be null.
		 */
		public String cmd;
		public String altcmd;
		public String entercmd;
		public String exitcmd;

		@Override
		public String toString() {
			return "LinkedShapeCommand[url:" + cmd + ", enter: " +
				   entercmd + ", exit:" + exitcmd + ", alt:" + altcmd + "]";
		}
	}

	/**
	 * highlighted is set by highlight(loc, true). writeOnLoadScript scrolls to it, writePaintable
	 * places the findTarget anchor and dotted border there, and writeTable uses its row for the
	 * selected-row border.
	 */
	protected PageLocation highlighted;

/** 
 * write end of tool bar
 */
protected void writeToolBarEnd(PrintWriter out, boolean isBottom) {
   if(isAnalyticBarAvailable()) {
      StringBuffer sb = new StringBuffer();
      sb.append("var aElements = [");
      StringBuffer sb2 = new StringBuffer();
      sb2.append("var aTypes = [");
      StringBuffer sb3 = new StringBuffer();
      sb3.append("var aTabs = [");
      StringBuffer dataviews = new StringBuffer();
      dataviews.append("var dataviews = [");

      try {
         AnalyticRepository aengine = (AnalyticRepository) engine;
         ElementIdentity[] elemtypes = this.elemtypes;
         // count drives the commas for aElements, aTypes and aTabs together, so index i in all
         // three describes the same element. dataviews uses its own separator test.
         int count = 0;
         // Any exception, including one from a missing elemtypes array, ends the loop and is
         // logged. The arrays are still closed and written with whatever was collected.
         for(int i = 0; i < elemtypes.length; i++) {
            ElementInfo info = aengine.getElementInfo(
                  elemtypes[i].getFullName(), id, principal);

            if(info == null) {
               continue;
            }

            if(info instanceof GroupableInfo &&
               !((GroupableInfo) info).isAdhocEnabled() || info == null)
            {
               continue;
            }

            if(!info.isEditable()) {
               continue;
            }
               
            String parentTypeTmp = this.elemtypes[i].getParentType();
            String parentType = parentTypeTmp == null ? "" : parentTypeTmp.toLowerCase();
            
            if(parentType.equals("subreport") ||
               parentType.equals("bean") || parentType.equals("toc"))
            {
               continue;
            }
            
            // A cube table or cube chart counts as an OLAP element only when the Olap extension is
            // on.
            boolean isOlapCube = WebService.isWebExtEnabled(engine, principal, "Olap") && 
               (elemtypes[i].getType().equalsIgnoreCase("cube_table") ||
               elemtypes[i].getType().equalsIgnoreCase("cube_chart"));

            // OLAP element will appear in the toolbar even when the Adhoc feature is not enabled.
            if(WebService.isWebExtEnabled(engine, principal, "Adhoc") ||
               !WebService.isWebExtEnabled(engine, principal, "Adhoc") && isOlapCube)
            {
               // Because && binds tighter than ||, the Adhoc test applies to chart only, while
               // section, table, table_crosstab and OLAP cubes pass regardless. Inside the outer
               // branch Adhoc is already on unless the element is a cube, so charts show only with
               // Adhoc.
               if(WebService.isWebExtEnabled(engine, principal, "Adhoc") && elemtypes[i].getType().equalsIgnoreCase(
                  "chart") || elemtypes[i].getType().equalsIgnoreCase("section") ||
                  elemtypes[i].getType().equalsIgnoreCase("table") ||
                  elemtypes[i].getType().equalsIgnoreCase("table_crosstab") || isOlapCube)
               {
                  if(elemtypes[i].isDataView()) {
                     if(!dataviews.toString().endsWith("[")) {
                        dataviews.append(',');
                     }

                     dataviews.append("'" + elemtypes[i].getID() +"'");
                  }

                  if(count > 0) {
                     sb.append(',');
                     sb2.append(',');
                     sb3.append(',');
                  }

                  sb.append('"');
                  sb2.append('"');
                  sb3.append('"');
                  sb.append(elemtypes[i].getFullName());

                  // Example: a table with a data view attribute gives the aTypes entry
                  // custom/table and the aTabs entry customTab. Without one it gives table and
                  // tableTab, and a crosstab gives crosstab and crosstabTab.
                  if(!elemtypes[i].getType().equalsIgnoreCase("cube_table") &&
                     !elemtypes[i].getType().equalsIgnoreCase("cube_chart") &&
                     ((GroupableInfo) info).getDataViewAttr() != null) {
                     sb2.append("custom");
                     sb2.append("/");
                     sb2.append(elemtypes[i].getType().toLowerCase());
                     sb3.append("customTab");
                  }
                  else if(elemtypes[i].getType().equalsIgnoreCase("chart") ||
                          elemtypes[i].getType().equalsIgnoreCase("section"))
                  {
                     sb2.append(elemtypes[i].getType().toLowerCase());
                     sb3.append(elemtypes[i].getType().toLowerCase());
                     sb3.append("Tab");
                  }
                  else if(elemtypes[i].getType().equalsIgnoreCase("cube_table")) {
                     sb2.append(elemtypes[i].getType().toLowerCase());
                     sb3.append("cubeTab");
                  }
                  else if(elemtypes[i].getType().equalsIgnoreCase("cube_chart")) {
                     sb2.append(elemtypes[i].getType().toLowerCase());
                     sb3.append("cubeChartTab");
                  }
                  else if(elemtypes[i].getType().equalsIgnoreCase("table_crosstab")) {
                     sb2.append("crosstab");
                     sb3.append("crosstabTab");
                  }
                  else {
                     sb2.append("table");
                     sb3.append("tableTab");
                  }

                  sb.append('"');
                  sb2.append('"');
                  sb3.append('"');
                  ++count;
               }
            }
         }
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }
      
      sb.append(']');
      sb2.append(']');
      sb3.append(']');
      dataviews.append(']');
      // id2 is the byte-encoded runtime id, embedded in the script calls and URLs below.
      String id2 = Tool.byteEncode(id.toString());
      // The local uri falls back to servlet when setURI was never called, and it is passed to the
      // dialog openers as their base URL.
      String uri = this.uri == null ? servlet : this.uri;
      String pgwidthObj = ((8 & 0x87) != 0) ?
      "100%" : getW((int)(page.getPageDimension().getWidth()) - pwadj);
      String backgroundObj = SreeEnv.getProperty("html.toolbar.background", "F3F3EE");
      RepletContext context = null;
      try {
         context = engine.getRepletContext(id);
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }
         
      String name = context == null ? "" : context.getName();
      // The background may be configured with or without '#', and both F3F3EE and #F3F3EE yield
      // #F3F3EE.
      String background = "#" + backgroundObj;

      if(backgroundObj != null && backgroundObj.startsWith("#")) {
         background = backgroundObj;
      }

      // close the comment at the end of tool bar
      out.print("</span>");
      out.println("<script language=\"JavaScript\">");
      // The principal travels to the client as byte-encoded XML text inside a double-quoted
      // literal.
      out.println("var principal = \"" +
         Tool.byteEncode(SUtil.getPrincipalXML(principal), true) + "\";");
      out.println("var currentAElement = 0;");
      out.println("var selectedElemId = null;");
      out.println("var delWarning = '" +
         catalog.getString("viewer.common.elemSel") + "'");
      out.println(sb.toString());
      out.println(sb2.toString());
      out.println(sb3.toString());
      out.println(dataviews.toString());
      out.println("");
      out.println("function elementLocation(targetDocument, theId) {");
      out.println("   if(targetDocument.all && !targetDocument.getElementById) {");
      out.println("      return targetDocument.all[theId];");
      out.println("   }");
      out.println("   else {");
      out.println("      var candidate = targetDocument.getElementById(theId);");
      out.println("");
      out.println("      if(!candidate) {");
      out.println("         candidate = (targetDocument.getElementsByName(theId))[0];");
      out.println("      }");
      out.println("      return candidate;");
      out.println("   }");
      out.println("}");
      out.println("");
      out.println("function getReportMode() {");
      out.println("   return " + getReportMode() + ";");
      out.println("}");
      out.println("");
      // The generated refreshPage(rmode) reloads with rmode=2 when asked for 2, and otherwise with
      // the server-side report mode. A fresh timestamp makes each reload URL unique.
      out.println("function refreshPage(rmode) {");
      out.println("   if(rmode == 2) {");
      out.println("      window.location.replace(\"" + servlet + concatOp + 
                  "op=Refresh" + uPageID + "&ID=" + id2 + "&pn=" + pn + 
                  "&mode=" + mode + "&rmode=" + 2 +
                  "&timestamp=" + System.currentTimeMillis() + "&adhoc=true\");");
      out.println("   }");
      out.println("   else {");
      out.println("      window.location.replace(\"" + servlet + concatOp + 
                  "op=Refresh" + uPageID + "&ID=" + id2 + "&pn=" + pn + 
                  "&mode=" + mode + "&rmode=" + getReportMode() +
                  "&timestamp=" + System.currentTimeMillis() + 
                  "&adhoc=true\");");
      out.println("   }");
      out.println("}");
      out.println("");
      // The generated setCurrentElement first hides every tab div named in aTabs, then shows the
      // one at index idx. Names that have no matching element are skipped.
      out.println("function setCurrentElement(idx) {");
      out.println("   currentAElement = idx;");
      out.println("   for(var i = 0; i < aTabs.length; i++) {");
      out.println("      if(elementLocation(document, aTabs[i])) {");
      out.println("         elementLocation(document, aTabs[i]).style.display = " +
                  "'none';");
      out.println("      }");
      out.println("   }");
      out.println("");
      out.println("   for(var i = 0; i < aTabs.length; i++) {");
      out.println("      if(i == currentAElement) {");
      out.println("      if(elementLocation(document, aTabs[i])) {");
      out.println("         elementLocation(document, aTabs[i]).style.display = " +
                  "'block';");
      out.println("         break;");
      out.println("      }");
      out.println("      }");
      out.println("   }");
      out.println("}");
      out.println("</script>");
      // html.toolbar.location picks the placement. top_and_bottom with isBottom uses the _b ids
      // and anchors at the bottom. An exact 'bottom' anchors at the bottom, and anything else,
      // including null, anchors at the top. Both spans start hidden.
      String toolbarLoc = SreeEnv.getProperty("html.toolbar.location");

      if(toolbarLoc != null && toolbarLoc.equalsIgnoreCase("top_and_bottom") && isBottom) 
      {
         out.println("<span id=\"analyticToolbarSpan_b\" style=\"display: none\">");
         out.println("<div id=\"analyticToolbarDivBottom\" style=\"position: absolute; " +
                     "left: 0px; bottom: 0px; z-index: 2;\">");
      }
      else {
         out.println("<span id=\"analyticToolbarSpan\" style=\"display: none\">");
      
         if(toolbarLoc != null && toolbarLoc.equals("bottom")) {
            out.println("<div id=\"analyticToolbarDivBottom\" style=\"position: absolute; " +
                        "left: 0px; bottom: 0px; z-index: 2; \">");
         }
         else {
            out.println("<div id=\"analyticToolbarDivTop\" style=\"position: absolute; " +
                        "left: 0px; top: 0px; z-index: 2;\">");
         }
      }

      out.println("<table border=\"0\" cellspacing=\"0\" " + 
                  "cellpadding=\"0\" width=\"100%\" " +
                  "bgcolor=\"" + background + "\">");
      out.println("<tr>");
      out.println("<td valign=\"middle\">");

      if(toolbarLoc != null && toolbarLoc.equalsIgnoreCase("top_and_bottom") && isBottom)
      {
         out.println("<table id=analyticToolbarTbl_b border=\"0\" cellspacing=\"0\" " +
                     "cellpadding=\"2\">");
      }
      else {
         out.println("<table id=analyticToolbarTbl border=\"0\" cellspacing=\"0\" " +
                     "cellpadding=\"2\">");
      }

      out.println("<tr>");      
      out.println("<td class=\"toolbar\" valign=middle>&nbsp;</td>");
      // The return button calls parent.setmode(false, ...) to switch back to the default toolbar
      // for this id, page and base URL.
      out.println("<td class=\"toolbar\" nowrap valign=\"middle\">" + getToolbarButton(
         "javascript:parent.setmode(false, '" + id2 + "', '" + pn + 
         "','', '" + uri + "')", 
         "Show Default Toolbar", "return.gif") + "&nbsp;&nbsp;&nbsp;</td>");

      // An IOException from the navigation buttons is ignored, so the toolbar markup is still
      // completed.
      try {
         writeNavigateButtons(out);
      }
      catch(IOException ex) {
      }

      out.println("<td class=\"toolbar\" nowrap valign=\"middle\" >");
      out.println("<span>");

      // delete
      out.println(getToolbarButton(
         "javascript:void(removeElement(selectedElemId, '" + id2 + "'))",
         "Delete", "delete.gif") + "&nbsp;&nbsp;");

      // parameter
      PortalThemesManager manager = PortalThemesManager.getManager();
      String scheme = manager.getColorScheme();
      String font = manager.getFontFamily();

      out.println(getToolbarButton(
         "javascript:void(openAdhocWindowInFrame('editParameterSheetLayout', '', '', '"
         + id2 + "', '" + uri + "', '" + scheme + "', '" + font + "'))",
         "Parameter", "parameter.gif") + "&nbsp;&nbsp;");

      // data worksheet
      if(WebService.isWebExtEnabled(engine, principal, "DataWorksheet")) {
         // hasReport tells the worksheet whether a report can be created from it, which requires
         // the Report component and the Adhoc extension.
         boolean hasReport = false;

         if(Tool.isComponentAvailable("Report") && 
            WebService.isWebExtEnabled(engine, principal, "Adhoc"))
         {
            hasReport = true;
         }   

         out.println(getToolbarButton(
            "javascript:void(showExploratoryAnalyzer('" + id2 +"', '" + 
            uri + "', '', '" + scheme + "', '" + font + "', '', '" + hasReport + "'))", 
            "Data Worksheet", "data-composition.gif") + "&nbsp;&nbsp;");
      }

      // page setup
      if(!fromMetaTemplate){
      out.println(getToolbarButton(
         "javascript:void(openAdhocWindowInFrame('editPageSetup', '', '', '" + id2 +
         "', '" + uri + "', '" + scheme + "', '" + font + "'))", 
         "Page Setup", "page-setup.gif") + "&nbsp;&nbsp;");
   }

      if(layoutOk) {
         out.println(getToolbarButton(
            "javascript:void(parent.editTabularSheetLayout('" + uri + "', '" + 
            id2 + "', '" + scheme + "', '" + font +"'))", "Report Layout", 
            "page-layout.gif") + "&nbsp;&nbsp;");
      }

      out.println("</span>");
      out.println("</td>");
      out.println("<td class=\"toolbar\" nowrap valign=\"middle\">");
      out.println("<span>");      

      // save
      if(context != null && context.getTemplate() != null &&
         SUtil.isSaveEnabled(engine, principal, name))
      {
         String saveImg = (context != null && context.isChanged()) ?
            "save-changed.gif" : "save.gif";
         out.println(getToolbarButton(
            "javascript: void(save('" + id2 + "', '" + uri + "'))", 
            "Save Report", saveImg) + "&nbsp;&nbsp;");
      }
      
      // save as
      String saveasImg = (context != null && context.isChanged()) ?
          "save-as-changed.gif" : "save-as.gif";
      out.println(getToolbarButton(
         "javascript: void(saveas('" + id2 + "', '" + uri + "', '" + 
         Tool.byteEncode2(name) + "'))", 
         "Save Report As...", saveasImg) + "&nbsp;&nbsp;");

      out.println("</span>");

      // zoom
      if(!isArchived()) {
         // The zoom combo is omitted for archived content, the same rule as in the default
         // toolbar.
         out.println("<td class=toolbar nowrap valign=middle>" +
            genZoomCombo(true) + "</td>");      
      } 

      out.println("</td>");
      out.println("<td class=\"toolbarR\" width=100% nowrap>");

      // rmode 1 and 2 are the two data views. In rmode 1 'live data' is a link to rmode=2 and 'no
      // data' is shown in italics as current. In rmode 2 this is reversed, and every switch also
      // sends dataMode=NoChange.
      if(rmode == 1) {
         out.print("<a href=\"javascript: void(self.location='" + servlet +
            concatOp + "op=Refresh" + uPageID +
            "&ID=" + id2 + "&pn=" + pn + "&mode=" + mode +
            "&adhoc=true&rmode=2&dataMode=NoChange')\">");

         out.print(catalog.getString("live data"));
         out.print("</a>");
      }
      else {
         out.print("<i>" + catalog.getString("live data") + "</i>");
      }

      out.print("<span class=divider>&nbsp;|&nbsp;</span>");

      if(rmode == 2) {
      out.print("<a href=\"javascript: void(self.location='" + servlet +
         concatOp + "op=Refresh" + uPageID +
         "&ID=" + id2 + "&pn=" + pn + "&mode=" + mode +
         "&adhoc=true&rmode=1&dataMode=NoChange')\">");

         out.print(catalog.getString("no data"));
         out.print("</a>");
      }
      else {
         out.print("<i>" + catalog.getString("no data") + "</i>");
      }

      out.println("</td>");
      out.print("<td height=\"12\"></td>");
   
      out.println("</tr>");
      out.println("</table>");
      out.println("</td>");
      out.println("</tr>");
      out.println("</table>");
      out.println("</div>");
      out.println("</span>");
   }
}

protected void writeOnLoadScript(PrintWriter out) {
   // When a find result is highlighted, the page scrolls to it. With frames the parent's
   // gotoFindTarget is called, otherwise the page jumps to the #findTarget anchor unless it is
   // inside a dashboard.
   if(highlighted != null) {
      if(isFrameSupported()) {
         out.println("window.parent.gotoFindTarget();");
      }
      else {
         out.println("if(!window.inDashboard) {location = '#findTarget';}");
      }
   }

   writeContextMenuInit(out);
}

/**
 * Written into the onload script. It initialises menus and installs a body click handler that
 * clears the element selection unless the click came from a menu (menuClick), then resets the flag
 * and hides any popup.
 */
protected void writeContextMenuInit(PrintWriter out) {
   if(isAnalyticBarAvailable()) {
      out.println("initMenus();");
      out.println("function clearSelection(event) {");
      out.println("  event = event ? event : (window.event ? window.event : null);");
      out.println("  if(!menuClick) {");
      out.println("     selectElement(null, null, null, event);");
      out.println("  }");
      out.println("  menuClick = false;");
      out.println("  hidePopupMenu();");
      out.println("}");
      out.println("document.body.onclick=clearSelection;");
   }
}

/**
 * Write script.
 */
protected void writeScript(PrintWriter out) {
   // Defines page globals for the client scripts. The onLoad and script inserts are copied in
   // unchanged, and heartbeat receives the runtime id escaped by escapeJSString.
   String uri = this.uri == null ? servlet : this.uri;

   out.println("var pn = " + pn + ";");
   out.println("var resourceURI = '" + uri + "';");
   out.println("document.linkColor = '#000000';");
   out.println("document.vlinkColor = '#000000';");
   out.println("servlet = '" + servlet + "';");
   out.println("reportId = '" + Tool.byteEncode2(id.toString()) + "';");
   out.println(inserts.getProperty("onLoad", ""));
   out.println(inserts.getProperty("script", ""));
   if(isAnalyticBarAvailable()) writeContextMenuScript(out);
   out.println("heartbeat('" + escapeJSString(String.valueOf(id)) + "');");
}

/**
 * Escape a value for use inside a quoted JavaScript string literal.
 */
private static String escapeJSString(String s) {
   StringBuilder sb = new StringBuilder(s.length());

   for(int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);

      if(c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' ||
         c == '&' || c < 0x20 || c == 0x2028 || c == 0x2029)
      {
         sb.append(String.format("\\u%04x", (int) c));
      }
      else {
         sb.append(c);
      }
   }

   return sb.toString();
}

/**
 * Write context menu's script.
 */
protected void writeContextMenuScript(PrintWriter out)
{
}

/**
 * Write import.
 */
protected void writeImports(PrintWriter out) {
   // User agents that SUtil recognises as IE get menu.js, and others get menu_ns.js. The remaining
   // scripts and the two theme stylesheets are the same for all browsers.
   if(SUtil.isIE(inserts.getProperty("User-Agent"))) {
      out.print("<script language='JavaScript' src='" +
                           getResourceURI("web/menu.js") +
                           "'></script>\n");
   }
   else {
      out.print("<script language='JavaScript' src='" +
                           getResourceURI("web/menu_ns.js") +
                           "'></script>\n");
   }

   out.print("<script language='JavaScript' src='" +
                        getResourceURI("internal/markup/browserCheck.js") +
                        "'></script>\n");
   out.print("<script language='JavaScript' src='" +
                        getResourceURI("internal/markup/tool.js") +
                        "'></script>\n");
   out.print("<script language='JavaScript' src='" +
                        getResourceURI("internal/markup/encodeUtil.js") +
                        "'></script>\n");
   out.print("<script language='JavaScript' src='" +
                        getResourceURI("internal/markup/util.js") +
                        "'></script>\n");
   out.print(
      "<script language='JavaScript' src='" +
                        getResourceURI("internal/markup/jscomponent.js") +
                        "'></script>\n");
   out.print("<script language='JavaScript' src='" +
                        getResourceURI("web/markup/explorer.js") + "'></script>\n");
   out.print("<script language='JavaScript' src='" +
                        getResourceURI("web/commands.js") + "'></script>\n");
   out.print("<script language='JavaScript' src='" +
                        getResourceURI("web/report.js") + "'></script>\n");
   out.print("<script language='JavaScript' src='" +
                        getResourceURI("web/find.js") + "'></script>\n");
   out.print("<script language='JavaScript' src='" + 
                        getResourceURI("internal/markup/menu.js") + 
                        "'></script>\n");

   // getResourceURI encodes the file name into an op=Resource request, so the extra type, style
   // and theme parameters are appended after it as further query parameters.
   out.print("<LINK rel='stylesheet' href='" +
                        getResourceURI("theme.css") + "&type=portal'>\n");
   out.print("<LINK rel='stylesheet' href='" +
                        getResourceURI("theme.css") + "&type=portal&style=true" +
                        "&theme=true'>\n");

   out.print("<script type=\"text/javascript\" src=\"" +
                        getResourceURI("internal/markup/map_view.js") +
                        "\"></script>\n");

   // The context-menu scripts are loaded last, after the general libraries.
   writeContextMenuImports(out);
}

/**
 * Write contextmenu's import.
 */
protected void writeContextMenuImports(PrintWriter out) {
   // Also runs when only the Alert extension is enabled. The globals written first (subMenuImg,
   // blankImg, pn, rmode, servlet) are defined before the two menu scripts are loaded.
   if(isAnalyticBarAvailable() || WebService.isWebExtEnabled(engine, principal, "Alert"))
   {
      if(principal != null) {
         out.println("<script language=\"JavaScript\">");
         // The principal name is escaped with escapeJSString before it is placed in a
         // single-quoted literal.
         out.println("var principal = '" +
            escapeJSString(String.valueOf(principal.getName())) + "'");
         out.println("</script>");
      }

      out.print("<script language='JavaScript'>\n");
      out.print("   var subMenuImg = '" +
                           servlet + concatOp + "op=Resource&name=" +
                           "web%2fimages%2f" + "subMenu.gif';\n");
      out.print("var blankImg = '" +
                           servlet + concatOp + "op=Resource&name=" +
                           "web%2fimages%2f" + "blank.gif';\n");

      out.print("   var pn = '" + pn + "';\n");
      out.print("   var rmode = '" + rmode + "';\n");
      out.print("   var servlet = '" + servlet + "';\n");
      out.print("</script>");

      out.print("<script language='JavaScript' src='" +
                           getResourceURI("web/liveEditorMenu.js") +
                           "'></script>\n");
      out.print("<script language='JavaScript' src='" +
                           getResourceURI(
                           "/fendato/analytic/web/toolbar.js") +
                           "'></script>\n");
   }
}

/**
 * Empty here. generate calls this and writeContentEnd around writeContent, so subclasses can wrap
 * the content.
 */
protected void writeContentStart(PrintWriter out) {
}

protected void writeContentEnd(PrintWriter out) {
}

protected void writeContent(PrintWriter out, String cookieAttr) throws IOException {
   // With no highlighted find result the findTarget anchor sits at the page top. With one,
   // writePaintable writes the anchor beside the matching paintable.
   if(highlighted == null) {
      out.println("<a name='findTarget'></a>");
   }

   // editing hints for a new report, hidden on mouse down
   if(isNewReport() && !isPreviewMode()) {
      String note = "&raquo; " +
         catalog.getString("viewer.pageGenerator.editElementNote1") + "<br>" +
         "&raquo; " + catalog.getString("viewer.pageGenerator.editElementNote2");

      out.println("<script>function hideHelper() {");
      out.println(" document.getElementById('divHelper').style.display=   'none';");
      out.println("}");
      out.println("parent.mode=" + mode + ";");
      out.println("</script>");
      out.println("<div id=\"divHelper\" onmousedown='hideHelper()'>" +
                  "<font face=\"Verdana, Arial, Helvetica, sans-serif\">" +
                  "<table border=0 style=\"{font-size:10pt}\"><tr><td width=8><td>" +
                  note + "</td></tr></table></font></div>");
   }

   writePage(out);
   // The footer is the html.page.footer property, inserted as raw HTML, and the empty divshapes
   // container follows it.
   writeFooter(out, SreeEnv.getProperty("html.page.footer", "")); 
}
	/**
	 * Write the normal toolbar.
	 */
	protected void writeToolBar(DHTMLPage page, String name) throws IOException {
		// location records html.toolbar.location: 8 for top (the default), 32 for bottom and 40
		// for top_and_bottom. Only 40 combined with a page whose toolbar location name is Bottom
		// gets the _b table id.
		int location = 8;
		String tbloc = SreeEnv.getProperty("html.toolbar.location");

		if(tbloc != null) {
			if(tbloc.equalsIgnoreCase("bottom")) {
				location = 32;
			}
			else if(tbloc.equalsIgnoreCase("top_and_bottom")) {
				location = 40;
			}
		}

		page.writeToolbarStart("<TABLE BORDER=0 ");
		page.writeToolbarStart("CELLSPACING=0 CELLPADDING=0 width=100%");

		// A leading '#' in the background is stripped and then written back once, so both
		// configured forms give one '#'.
		String bcolor = SreeEnv.getProperty("html.toolbar.background", "F3F3EE");
		if(bcolor.startsWith("#"))
			bcolor = bcolor.substring(1);
		page.writeToolbarStart(" bgcolor=\"#" + bcolor + "\"");
		page.writeToolbarStart("><TR><TD valign=middle>");
		if((location == 40) && page.getToolbarLocationName().equalsIgnoreCase("Bottom")) {
			page.writeToolbarStart("<TABLE id=toolbarTbl_b BORDER=0 CELLSPACING=2 CELLPADDING=0"
									+ "><TR>"
									+ "<TD class=toolbar valign=middle>&nbsp;</TD>");
		}
		else { // location 8,32
			page.writeToolbarStart("<TABLE id=toolbarTbl BORDER=0 CELLSPACING=2 CELLPADDING=0"
									 + "><TR>"
									 + "<TD class=toolbar valign=middle>&nbsp;</TD>");
		}

		// navigate buttons
		writeNavigateButtons(page);

		// other buttons
		writeOptionalButtons(page, name);

		// zoom combo box
		if(!isArchived()) {
			// The zoom combo is not offered for archived content.
			page.setZoomCombo(genZoomCombo(false));
		}

		page.writeToolbarEnd("<TD height=12 width=100%></TD></TR></TABLE></TD></TR></TABLE>");
	}

	protected void writePageStyles(PrintWriter out) {
		out.print("SPAN.left { text-align: left }\n");
		out.print("SPAN.center { text-align: center }\n");
		out.print("SPAN.right { text-align: right }\n");
		out.print(".toolbar { text-align: center; " +
			"font-family: Verdana,Arial, Helvetica, sans-serif; font-size: 11px }\n");
		out.print(".toolbarR { text-align: right; " +
			"font-family: Verdana,Arial, Helvetica, sans-serif; font-size: 11px }\n");
		out.println(".divider { color: #008866; " +
					"font-family: Verdana,Arial,sans-serif; font-size: 10px; font-weight: normal; }");

		if(isNewReport()) {
			// The helper box width is the page width minus pwadj, scaled by xratio through getW.
			// Example: 612 - 51 = 561 at ratio 1 gives 561px.
			int pageWidth = page.getPageDimension().width - pwadj;
			out.println("#divHelper {background:#EEFFEE;color:#999999;font-size:10pt;" +
			"width:" + getW(pageWidth) + ";height:40;" +
			"filter:progid:DXImageTransform.Microsoft.Alpha(opacity=60)" +
			";-moz-opacity:0.60;position:absolute;top:0;left:0;z-index:1000}");
		}
	}

	protected void writePageStart(PrintWriter out) {
		// Defines showInput, which swaps a field's _display element for its _input element.
		// divEntire and the nested tables opened here are closed in writePageEnd.
		out.println("<script>");
		out.println("function showInput(name) {");
		out.println("elementLocation(document, name + \"_input\").style.display = \"block\";");
		out.println("elementLocation(document, name + \"_display\").style.display = \"none\";");
		out.println("}");
		out.println("</script>");
		out.print("<div id=\"divEntire\">");

		out.println("<TABLE><TR><TD><TABLE BACKGROUND=\"\"><TR><TD>\n");
		// In compose mode with layout support, divSheet catches mouse down and right click on the
		// page background. It selects with an empty id and opens a popup of type rtype at [-1,-1].
		if(isComposeTime()) {
			if(layoutOk) {
				out.println("<div id=\"divSheet\" onmousedown=\"selectElement('', 'divSheet');\"" +
					" oncontextmenu=\" try {showPopupMenu('[-1,-1]', '" + rtype + "', '', true, " +
					"event, true); } catch(ex) {}\" onMouseOver=\"try" +
					" {showStatus('', '', '[ TabularSheet ]>>  Right" +
					" click on the report to edit');} catch(ex){}\"" +
					" onMouseOut=\"try {showStatus('', '', '');}" +
					" catch(ex){}\"></div>");
			}
		}
	}

	protected void writePageEnd(PrintWriter out) {
		out.println("</TD></TR></TABLE></TD></TR></TABLE>\n");
		out.println("</div>");

		// The menu CSS and DIVs are written only under the same analytic-bar test that loads the
		// context menu scripts.
		if(isAnalyticBarAvailable()) writeContextMenuDIV(out);
	}

	protected void writeContextMenuDIV(PrintWriter out) {
		out.print("<script language=\"JavaScript\">\n");
		out.print("   writeMenusCSS();\n");
		out.print("   writeMenusDIV();\n");
		out.print("</script>\n");
	}

	protected void writeFooter(PrintWriter out, String footer) {
		out.println("<div id=\"divFooter\">" + footer + "</div>");
		out.println("<div id=\"divshapes\"></div>");
	}

	@Override
	protected void writeFormStart(PrintWriter out, int idx) {
		// Opens a new HTML form when the field at idx names a different form from the one
		// currently open, so consecutive fields of one form share a single FORM. Paintables that
		// are not field painters leave the current form as it is.
		Paintable paintable = page.getPaintable(idx);
		if (!(paintable instanceof FieldPainterPaintable)) {
                    return;
                }
		String form = ((FieldPainter)((PainterPaintable) paintable).getPainter()).getForm();

		// A field without a form name is only logged.
		if(form == null) {
			SreeLog.print(
				"Form name missing in form element: " + paintable.getElement().getID(),
				SreeLog.ERROR);
		}
		else if(!form.equals(this.form)) {
			// The previous form is closed first. writeFormEnd writes nothing when no form is open
			// (form is the empty string).
			writeFormEnd(out);
			String name = (String) reqmap.get(form);
			String fm = getPrefix() + form;
			// With no request mapped in reqmap, the form posts op=Generate with the ID, user page
			// id, mode, page, request name, previous action and the optional-element and
			// staged-flow lists. A mapped request instead posts op=Replet with the replet name.
			if(name == null) {
				// onSubmit returns false, so the browser never submits the form by itself. The
				// generated submitRequest functions call submit() after checkRequestSubmit passes.
				out.println("<FORM name=\"" + fm + "\" action=\"" + escapeAttribute(servlet) +
							"\" method=\"post\" " +
							"onSubmit=\"return false;\">");
				out.println("<INPUT type=hidden name=ID value=\"" +
							Tool.byteEncode(id.toString()) + "\">");
				out.println("<INPUT type=hidden name=uPageID value=\"" +
							getUserID(uPageID) + "\">");
				out.println("<INPUT type=hidden name=mode value=\"" + mode + "\">");
				out.println("<INPUT type=hidden name=pn value=\"" + pn + "\">");
				out.println("<INPUT type=hidden name=req value=\"" + form + "\">");
				out.println("<INPUT type=hidden name=op value=Generate>");

				if (oldAction != null) {
                    out.println("<INPUT type=hidden name=__action__ value=\"" + escapeAttribute(oldAction) + "\">");
                }
				out.println("<INPUT type=hidden name=__submitOnChange__ value=\"\">");
				out.println("<INPUT type=hidden name=__eventSource__ value=\"\">");
				out.println("<INPUT type=hidden name=__eventSourceValue__ value=\"\">");
				out.println("<INPUT type=hidden name=__FENDATO_OPTIONAL_ELEMENTS__" +
						  " value=\"" + getOptionalName(false) + "\">");
				out.println("<INPUT type=hidden name=__FENDATO_FIELD_ELEMENT_FLOW_LEVEL__" +
						  " value=\"" + getFiledElementStage(false) + "\">");
				// for sree_jsp_id
				if (servlet.indexOf("sree_jsp_id=") >= 0) {
					int sreeJspStartIndex = servlet.indexOf("sree_jsp_id=") + 12;
					int sreeJspEndIndex = servlet.indexOf("&", sreeJspStartIndex);
					String jspId = sreeJspEndIndex < 0 ? servlet.substring(sreeJspStartIndex)
														: servlet.substring(sreeJspStartIndex, sreeJspEndIndex);

					out.println("<input type=\"hidden\" name=\"sree_jsp_id\" value=\"" + escapeAttribute(jspId)  + "\">");
				}
			}
			else {
				out.print("<FORM name=\"" + fm + "\" action=\"" +
					escapeAttribute(servlet) + "\" method='post' " +
					"onSubmit=\"return false;\">");
				out.println("<INPUT type=hidden name=name value=\""
						  + name + "\">");
				out.println("<INPUT type=hidden name=req value=\""
						  + form + "\">");
				out.println("<INPUT type=hidden name=op value=Replet>");
				out.println("<INPUT type=hidden name=uPageID value=\""
						  + getUserID(uPageID) + "\">");
				// for sree_jsp_id
				if (servlet.indexOf("sree_jsp_id=") >= 0) {
					int sreeJspStartIndex = servlet.indexOf("sree_jsp_id=") + 12;
					int sreeJspEndIndex = servlet.indexOf("&", sreeJspStartIndex);
					String jspId = sreeJspEndIndex < 0 ? servlet.substring(sreeJspStartIndex)
														: servlet.substring(sreeJspStartIndex, sreeJspEndIndex);

					out.println("<input type=\"hidden\" name=\"sree_jsp_id\" value=\"" + escapeAttribute(jspId)  + "\">");
				}
			}

			// resource[form + '_optional'] and resource[form + '_stage'] hold the same lists as
			// the hidden fields but quoted. isOptionalElement and getStagedNumber in writeFormJS
			// read them.
			out.println("<script>");
			//resource
			out.println("///// resource defined");
			out.println("var resource;");
			out.println("resource = resource ? resource : {};");
			out.println("resource[\"" + fm + "_optional\"] = " + "["
						+ getOptionalName(true) + "];");
			out.println("resource[\"" + fm + "_stage\"] = " + "["
						+ getFiledElementStage(true) + "];");
			out.println("///// resource defined end");
			out.println("</script>");
		}

		// Remembering the form name lets the next field of the same form skip opening a new one.
		this.form = form;
	}

	@Override
    protected void writeFormEnd(PrintWriter out) {
		// Before closing, writes script that sets selectedIndex to -1 for choice lists without an
		// entry in sidxmap. The form name then resets to the empty string, which marks that no
		// form is open.
		if(!"".equals(form)) {
			out.println("<script language=\"JavaScript\">");
			out.println(getDeselectChoiceScript());
			out.println("</script>");
			out.print("</FORM>");
			form = "";
		}
	}

	@Override
    protected String encodeParameter(Object obj) {
		return Tool.encodeParameter(obj);
	}

	/**
	 * Each character is handled once, so an existing "&amp;" becomes "&amp;amp;" rather than being
	 * left alone; a"b&c gives a&quot;b&amp;c. Null input returns null.
	 */
	private static String escapeAttribute(String str) {
		// Null input returns null rather than the text 'null', so callers passing a missing value
		// get the text null when the result is concatenated.
		if(str == null) {
			return null;
		}

		StringBuilder buf = new StringBuilder(str.length());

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
	} // report type

	/**
	 * Name of the form currently open; the empty string means none is open.
	 */
	private String form = "";
   protected ArrayList highlights = new ArrayList();
   /**
    * Numbers the image maps on the page so each MAP name (prefix + 'map' + n) is unique. It is
    * incremented after each linked-shape MAP is written.
    */
   private int currmap = 1; // number for the next image map
   /**
    * Only the first field painter written gets the focus script; afterwards this flag is false.
    */
   private boolean needSetFocus = true; // indicates need to set focus to first form field.
   
   /**
    * Output begins inside an open tag. Attributes such as align, font or a border style come
    * first, then '>' closes the tag, followed by an optional anchor, the content, and the matching
    * closing tags.
    */
   protected void writePaintable(PrintWriter writer, int idx)
   {
      // Paintables that are not BasePaintables, and paintables without an element, only close the
      // tag. Element-less grids still draw their grid.
      if(!(page.getPaintable(idx) instanceof BasePaintable)) {
         writer.println(">");
         return;
      }

      BasePaintable p = (BasePaintable) page.getPaintable(idx);
      ReportElement elem = p.getElement();

      if(elem == null) {
         writer.println(">");

         if(p instanceof GridPaintable) {
            writeGrid(writer, (GridPaintable) p);
         }

         return;
      }

      String name = elem.getFullName();
      // loc stands for the whole element. loc2 adds x = paintable index and y = bound row for
      // paintables that are neither tables nor linked shapes. Because CommandMap treats -1 in
      // stored keys as a wildcard, a command registered for the element at any row still matches
      // loc2.
      ElemLoc loc = new ElemLoc(name);
      ElemLoc loc2 = new ElemLoc(name);

      // set index for text/painter. row/index for table body cell

      if(!(p instanceof TablePaintable) && !(p instanceof LinkedShapePainterPaintable)) {
         loc2.x = idx;

         if(p.getUserObject() instanceof BindingInfo) {
            loc2.y = ((BindingInfo) p.getUserObject()).getRow();
         }
      }

      String llink = getLink(p, loc2);
      String ttip = getToolTip(p, loc2);
      String enter = entermap.get(loc2);
      String exit = exitmap.get(loc2);
      Map imgmap = (Map) imgmapmap.get(name);
      // A map is used when processHyperlinks stored shapes for this element or the paintable is a
      // linked-shape chart. Its name uses currmap, which is advanced only after a linked-shape MAP
      // is written.
      String usemap = (imgmap == null && !(p instanceof LinkedShapePainterPaintable)) ?
            null : ("#" + getPrefix() + "map" + currmap);
      boolean textbox = false;

      if(p instanceof TextPaintable) {
         TextPaintable tobj = (TextPaintable) p;
         int align = tobj.getAlignment();

         // Alignment bits as read here: 2 centres, 4 or 0x80 aligns right, and any other value
         // leaves the default left alignment.
         if((align & 2) != 0) {
            writer.print(" align=center");
         }
         else if((align & 4) != 0 ||
                 (align & 0x80) != 0)
         {
            writer.print(" align=right");
         }

         writer.print(" " + getCellFontSpec(tobj.getFont(), null));
      }
      else if(p instanceof PainterPaintable) {
         PainterPaintable pp = (PainterPaintable) p;
         Painter painter = pp.getPainter();

         // An unrotated text painter of shape 1 is written as an HTML text box instead of an
         // image.
         if(painter instanceof TextPainter &&
            ((TextPainter) painter).getShape() == 1 &&
            pp.getRotation() == 0)
         {
            textbox = true;
         }
      }

      // high means this paintable is the pointer-selected find result on this page, and highall
      // means it appears in highlights. binarySearch with pageLocationComp requires highlights
      // sorted by page and then paintable index, and highlight() appends in call order, so callers
      // must add locations in that order.
      boolean high = highlighted != null && highlighted.getPageIndex() == pn &&
         highlighted.getPaintableIndex() == idx;
      boolean highall = highlighted != null && Collections.binarySearch(highlights,
         new PageLocation(pn, idx), pageLocationComp) >= 0;
      boolean reslink = false;
      boolean extraTD = false;

      // Tables only close the tag, because writeTable draws their highlights as row and column
      // borders.
      if(p instanceof TablePaintable) {
         writer.print(">");
      }
      else {
         // The pointer-selected result gets a 2px border plus the findTarget anchor, and other
         // search hits get a 1px border.
         if(high) {
            writer.print(" style=\"border: 2px dotted #cc3333;\">");
            writer.println("<a name='findTarget'></a>");
         }
         else if(highall) {
            writer.print(" style=\"border: 1px dotted #cc3333;\">");
         }
         else {
            writer.print(">");
         }

         if(p instanceof TextPaintable) {
            TextPaintable tobj = (TextPaintable) p;
            // Vertical bits (mask 0x78): 64 gives baseline, 32 bottom, 16 middle, and anything
            // else top. Only text inside a section that has a vertical bit gets the inner table,
            // which is closed after the content when extraTD is set.
            int align = tobj.getAlignment() & 0x78;
            extraTD = align != 0 && tobj.getElement() instanceof BaseElement &&
               ((BaseElement) tobj.getElement()).isInSection();

            // need to set up extra TD to handle vertical alignment correctly

            if(extraTD) {
               writer.print("<table width=\"100%\" height=\"100%\" cellpadding=\"0\" " +
                  "cellspacing=\"0\" border=\"0\"><tr><td " +
                  getCellFontSpec(tobj.getFont(), null) + " style=\"vertical-align: ");

               if(align == 64) {
                  writer.print("baseline;");
               }
               else if(align == 32) {
                  writer.print("bottom;");
               }
               else if(align == 16) {
                  writer.print("middle;");
               }
               else {
                  writer.print("top;");
               }

               // Horizontal bits (mask 0x87) choose text-align: 2 centre, 4 or 128 right, other
               // non-zero values left. Zero writes no text-align.
               align = tobj.getAlignment() & 0x87;

               if(align != 0) {
                  writer.print("  text-align: ");

                  if(align == 2) {
                     writer.print("center;");
                  }
                  else if(align == 4 ||
                     align == 128) {
                     writer.print("right;");
                  }
                  else {
                     writer.print("left;");
                  }
               }

               writer.print("\">");
            }
         }

         if(!(p instanceof LinkedShapePainterPaintable)) {
            String target = null;
            boolean writeAnchor = true;

            if(p instanceof TextPaintable) {
               String text = ((TextPaintable) p).getText();
               // Empty text or a single space gets no anchor, so blank cells are not clickable.
               writeAnchor = text != null && text.length() != 0 && !" ".equals(text);
            }

            // Grouped text or painters get the anchor name target<idx>_0. writeA opens an anchor
            // whenever a name is given, even without a link.
            if((p instanceof TextPaintable) && ((TextPaintable) p).getGroupLevel() >= 0 ||
               (p instanceof PainterPaintable) && ((PainterPaintable) p).getGroupLevel() >= 0)
            {
               target = "target" + idx + "_0";
            }

            if(writeAnchor) {
               StringBuffer sb = new StringBuffer();
               // reslink records whether an <a> was opened, so that the closing </a> at the end is
               // written only then.
               reslink = writeA(sb, loc2, llink, enter, exit, target, ttip, usemap);
               writer.print(sb.toString());
            }
         }
      }

      if(p instanceof PainterPaintable) {
         Painter painter = ((PainterPaintable) p).getPainter();

         // set page to focus to first form field
         if(painter instanceof FieldPainter && needSetFocus) {
            try {
               String iname = ((FieldPainter) painter).getName();
               String form = getPrefix() + ((FieldPainter) painter).getForm();
               String value;

               if(painter instanceof RadioButtonPainter) {
                  RadioButtonElement radio = (RadioButtonElement) elem;
                  value = "if(!window.inDashboard){try {document." + form + ".elements['" + radio.getGroup() +
                     "'][0].focus(); } catch(ex) {}}\n";
               }
               else {
                  value = "if(!window.inDashboard){try {document." + form + ".elements['" +
                          iname + "'].focus(); } catch(ex) {}}\n";
               }

               dhtml.writeScript("\n");
               dhtml.writeScript(value);
            }
            catch(Exception ex) {
               SreeLog.print(ex, SreeLog.ERROR);
            }

            needSetFocus = false;
         }

         // Text boxes carry their own link markup. The link goes into a single-quoted href, and
         // backslashes are removed from the tooltip.
         if(textbox) {
            String link = null;

            if(llink != null) {
               link = "<a href='javascript: " + llink + "' ";

               if(ttip != null) {
                  link += "title=\"" + Tool.replaceAll(ttip, "\\", "") + "\" ";
               }

               link += ">";
            }

            TextPainter spainter = (TextPainter) painter;
            Color fg = ((PainterPaintable) p).getForeground();
            Color bg = ((PainterPaintable) p).getBackground();

            writeTextBox(writer, (PainterPaintable) p, spainter, elem, link, fg, bg);
         }
         else if((p instanceof LinkedShapePainterPaintable) &&
            usemap != null && (xratio != 1 || yratio != 1))
         {
            LinkedShapePainterPaintable pp =
               (LinkedShapePainterPaintable) getScaledPainterPaintable(p);
            pp.getHyperlink();

            // Without links the single-reference pass runs, using getHyperlink per shape. With
            // links every area records all of its references: tooltips are joined by getToolTip
            // and several links become a drill menu through getCommand(Hyperlink.Ref[]).
            if(!hasLinks(pp)) {
               Enumeration iter = pp.getHyperlinkAreas();

               if(iter.hasMoreElements()) {
                  imgmap = new OrderedMap();

                  while(iter.hasMoreElements()) {
                     Shape shape = (Shape) iter.nextElement();
                     Hyperlink.Ref rlink = pp.getHyperlink(shape);

                     if(rlink == null) {
                        continue;
                     }

                     LinkedShapeCommand cmds = (LinkedShapeCommand)
                        imgmap.get(shape);

                     if(cmds == null) {
                        cmds = new LinkedShapeCommand();
                     }

                     cmds.cmd = getCommand(rlink);
                     imgmap.put(shape, cmds);
                  }
               }
            }
            else {
               Enumeration iter = pp.getHyperlinkAreas();

               if(iter.hasMoreElements()) {
                  imgmap = new OrderedMap();
                  ArrayList areas = new ArrayList();

                  while(iter.hasMoreElements()) {
                     areas.add(iter.nextElement());
                  }

                  // Ellipse areas are sorted by ascending width x height, so smaller circles are
                  // written first. Browsers use the first AREA that contains the click, so small
                  // circles nested in large ones stay clickable. The comparator returns the sign
                  // of the difference: areas 12 and 20 give -8 / 8 = -1.
                  if(areas.size() > 0 && areas.get(0) instanceof Ellipse2D) {
                     Collections.sort(areas, new Comparator() {
                        public int compare(Object p1, Object p2) {
                           if(p1 instanceof Ellipse2D && p2 instanceof Ellipse2D) {
                              Ellipse2D ep1 = (Ellipse2D) p1;
                              Ellipse2D ep2 = (Ellipse2D) p2;
                              double v = ep1.getHeight() * ep1.getWidth();
                              v -= ep2.getHeight() * ep2.getWidth();
                              return (v == 0) ? 0 : (int)(v / Math.abs(v));
                           }

                           return 0;
                        }
                     });
                  }

                  for(int i = 0; i < areas.size(); i++) {
                     Shape shape = (Shape) areas.get(i);
                     Hyperlink.Ref[] rlinks = pp.getHyperlinks(shape);
                     LinkedShapeCommand cmds = (LinkedShapeCommand) imgmap.get(shape);

                     if(cmds == null) {
                        cmds = new LinkedShapeCommand();
                     }

                     String tt = getToolTip(rlinks);

                     if(tt != null) {
                        cmds.altcmd = tt;
                     }

                     cmds.cmd = getCommand(rlinks);
                     imgmap.put(shape, cmds);
                  }
               }
            }

            writePainter(writer, (PainterPaintable) p, idx, usemap);
         }
         else {
            writePainter(writer, (PainterPaintable) p, idx, usemap);
         }

         // For each dataset i and item j, the point's shapes get click, tooltip and menu handlers
         // from the maps keyed by ElemLoc(name, Point(j, i)). eloc is exact, so menus registered
         // with -1 wildcards do not match single points here.
         if(p instanceof LinkedShapePainterPaintable) {
            // get paintable to use for coordinates. the scaled paintable if scaled
            Paintable np = p;

            if(xratio != 1 || yratio != 1) {
               np = getScaledPainterPaintable(p);
            }

            LinkedShapePainter lsp = (LinkedShapePainter)
               ((PainterPaintable) np).getPainter();
            int items = 0;

            for(int i = 0; i < lsp.getDatasetCount(); i++) {
               for(int j = 0; j < lsp.getDatasetSize(); j++) {
                  Object data = lsp.getData(i, j);
                  Shape[] shapes = lsp.getShapes(i, j);

                  if(imgmap == null) {
                     imgmap = new OrderedMap();
                  }

                  if(shapes != null) {
                     ElemLoc iloc = new ElemLoc(p.getElement().getFullName(), new Point(j, i));
                     ElemLoc eloc = new ElemLoc(p.getElement().getFullName(), new Point(j, i), true);
                     String cmd = linkmap.get(iloc);

                     // The &loc= value in the click command, up to the next double quote, is
                     // rewritten to this point, so a registration with wildcards reports the item
                     // clicked. Example: ...&loc=chart/-1/-1" becomes ...&loc=chart/3/0" for item
                     // 3 of dataset 0.
                     if(cmd != null) {
                        // replace the location in the link command with the right one
                        int index = cmd.indexOf("&loc=");

                        if(index > 0) {
                           int index2 = cmd.indexOf("\"", index);

                           if(index2 > index) {
                              cmd = cmd.substring(0, index) + "&loc=" +
                                 iloc + cmd.substring(index2);
                           }
                        }

                        for(int k = 0; k < shapes.length; k++) {
                           LinkedShapeCommand cmds = (LinkedShapeCommand)
                              imgmap.get(shapes[k]);

                           if(cmds == null) {
                              cmds = new LinkedShapeCommand();
                           }

                           cmds.cmd = cmd;
                           imgmap.put(shapes[k], cmds);
                        }
                     }

                     String tip = getToolTip(np, iloc);
                     enter = entermap.get(iloc);
                     exit = exitmap.get(iloc);

                     // Without an explicit tooltip, the text of the data value becomes the AREA's
                     // alt text.
                     if(tip == null && data != null) {
                        tip = data.toString();
                     }

                     // A point menu applies only when the painter has no element-level hyperlink.
                     // items counts these menus so that the element-wide menu added below is
                     // skipped when any point already has one.
                     if(menumap.get(eloc) != null &&
                        ((PainterPaintable) np).getHyperlink() == null)
                     {
                        int menu = ((Integer) menumap.get(eloc)).intValue();
                        items++;

                        String mouseover = "mt" + menu + ".showAt(event, menu" +
                           menu + ");";
                        String mouseout = "mt" + menu + ".exited();";

                        for(int k = 0; k < shapes.length; k++) {
                           LinkedShapeCommand cmds = (LinkedShapeCommand)
                              imgmap.get(shapes[k]);

                           if(cmds == null) {
                              cmds = new LinkedShapeCommand();
                           }

                           cmds.altcmd = tip;
                           cmds.entercmd = mouseover;
                           cmds.exitcmd = mouseout;
                           imgmap.put(shapes[k], cmds);
                        }
                     }
                     else if(tip != null && menumap.get(eloc) == null) {
                        for(int k = 0; k < shapes.length; k++) {
                           LinkedShapeCommand cmds = (LinkedShapeCommand)
                              imgmap.get(shapes[k]);

                           if(cmds == null) {
                              cmds = new LinkedShapeCommand();
                           }

                           cmds.altcmd = tip;
                           cmds.entercmd = enter;
                           cmds.exitcmd = exit;
                           imgmap.put(shapes[k], cmds);
                        }
                     }
                  }
               }
            }

            writer.flush();
            writer.println("<MAP name=\"" + getPrefix() + "map" +
                           currmap + "\">");

            // An element with no links still gets an empty map, so the fallback area below has
            // somewhere to go.
            if(imgmap == null) {
               imgmap = new OrderedMap();
            }

            // shape areas are not written for map painters
            for(Iterator it = imgmap.keySet().iterator();
               it.hasNext() && !(p instanceof MapPainterPaintable);)
            {
               Shape shape = (Shape) it.next();
               LinkedShapeCommand cmds = (LinkedShapeCommand) imgmap.get(shape);
               String cmd = cmds.cmd;
               enter = cmds.entercmd;
               exit = cmds.exitcmd;
               String alt = cmds.altcmd;

               if(cmd != null) {
                  cmd = "javascript: " + cmd;
               }

               // Rectangles are moved into the image's own origin by subtracting the painter
               // offsets and are clipped at 0. Example: x = 5, width 20 with xoffset 10 gives x =
               // 0 and width 15. A rectangle lying wholly outside ends with width <= 0 and is
               // skipped. The Rectangle stored in imgmap is changed in place.
               if(shape instanceof Rectangle) {
                  int xoffset = ((PainterPaintable) p).getXOffset();
                  int yoffset = ((PainterPaintable) p).getYOffset();
                  Rectangle rect = (Rectangle) shape;

                  if(rect.x < xoffset) {
                     rect.width -= xoffset - rect.x;
                     rect.x = 0;
                  }
                  else {
                     rect.x -= xoffset;
                  }

                  if(rect.y < yoffset) {
                     rect.height -= yoffset - rect.y;
                     rect.y = 0;
                  }
                  else {
                     rect.y -= yoffset;
                  }

                  // out of bounds
                  if(rect.x < 0 || rect.y < 0 ||
                     rect.width <= 0 || rect.height <= 0)
                  {
                     shape = null;
                  }
                  else {
                     shape = rect;
                  }
               }

               if(shape != null) {
                  writeMap(writer, shape, cmd, enter, exit, alt, false);
               }
            }

            // Adds one AREA covering the whole paintable when there are no shapes or an
            // element-level menu exists. Its menu handlers apply only if no per-point menu was
            // added.
            if(imgmap.size() == 0 || menumap.get(loc) != null) {
               Rectangle bounds = np.getBounds();
               String mouseover = null;
               String mouseout = null;
               String cmd = llink;

               if(cmd != null) {
                  cmd = "javascript: " + cmd;
               }

               if(menumap.get(loc) != null && items == 0) {
                  int menu2 = ((Integer) menumap.get(loc)).intValue();

                  mouseover = "mt" + menu2 + ".showAt(event, menu" + menu2 + ");";
                  mouseout = "mt" + menu2 + ".exited();";
               }

               writeMap(writer, new Rectangle(0, 0, bounds.width, bounds.height),
                        cmd, mouseover, mouseout, ttip, false);
            }

            writer.println("</MAP>");
            // Advancing the counter keeps the next map name distinct from this one.
            currmap++;
         }
      }
      else if(p instanceof SeparatorPaintable) {
         writeSeparator(writer, (SeparatorPaintable) p);
      }
      else if(p instanceof SectionPaintable) {
         writeSection(writer, (SectionPaintable) p);
      }
      else if(p instanceof TablePaintable) {
         // A highlighted find result passes its row so that writeTable draws the selection border;
         // -1 means no selected row.
         TableLens table = ((TablePaintable) p).getTable();

         if(high) {
            writeTable(writer, (TablePaintable) p, table, idx, highlighted.getRow());
         }
         else {
            writeTable(writer, (TablePaintable) p, table, idx, -1);
         }
      }
      else if(p instanceof TabPaintable) {
         writeTab(writer, (TabPaintable) p);
      }
      else if(p instanceof TextPaintable) {
         TextPaintable tobj = (TextPaintable) p;
         String text = tobj.getClippedText();

         // Font style bit 0x400 makes the clipped text upper-case before it is written.
         if((tobj.getFont().getStyle() & 0x400) != 0) {
            text = text.toUpperCase();
         }

         writeText(writer, tobj, text, tobj.getFont(), tobj.getForeground());

         writer.println("<table border=0 width=100% cellpadding=0 cellspacing=0>" +
                        "<tr><td></td></tr></table>");
      }

      // Anchors and the extra alignment table are closed in the reverse order of opening.
      if(reslink) {
         writer.println("</a>");
      }

      if(extraTD) {
         writer.print("</td></tr></table>");
      }
   }

   /**
    * Check if the painter has links.
    */
   private boolean hasLinks(LinkedShapePainterPaintable pp) {
      // True when the paintable has an element-level link or any area carries at least one link;
      // the scan stops at the first such area. rlinks starts at -1, so a paintable without areas
      // counts as having none.
      Hyperlink.Ref link = pp.getHyperlink();
      Enumeration iter = pp.getHyperlinkAreas();
      int rlinks = -1;

      while(iter.hasMoreElements()) {
         rlinks = pp.getHyperlinks((Shape) iter.nextElement()).length;

         if(rlinks > 0) {
            break;
         }
      }

      return link != null || rlinks > 0;
   }


   protected void writeTextHyperlinkBegin(PrintWriter writer,
                                          TextPaintable p)
   {
      // Uses the element-wide location (-1, -1), so a command registered for any cell or row of
      // the element matches.
      ElemLoc loc = new ElemLoc(p.getElement().getFullName());
      String llink = getLink(p, loc);
      String ttip = getToolTip(p, loc);
      String enter = entermap.get(loc);
      String exit = exitmap.get(loc);

      if(llink != null) {
         llink = "javascript: " + llink;
      }

      StringBuffer sb = new StringBuffer();
      writeA(sb, loc, llink, enter, exit, null, ttip, null);
      writer.print(sb.toString());
   }

   protected void writeTextHyperlinkEnd(PrintWriter writer, TextPaintable p) {
      writer.print("</a>");
   }
   /**
    * Colour of the find-highlight borders set in writeTable.
    */
   static final Color HICOLOR = new Color(0xCC, 0x33, 0x33);

   // keep track of the loaded style defined on a cell so duplicates are skipped
   protected ArrayList cellstyles = new ArrayList();
   /**
    * Set when any date combo is written; writeFormJS then makes verifyAllElements call
    * verifyDateFormat0 first.
    */
   private boolean hasDateField = false;
   /**
    * Numbers the MapView container divs so their ids are unique within the page.
    */
   private int mapCounter = 1;

   protected void writePainter(PrintWriter out, PainterPaintable pnt, int row,
                               String suffix)
   {
      Painter pntr = pnt.preparePainter();

      // Date combos become a hidden field holding the submitted value, a visible text field with
      // the formatted value, and a calendar icon. All other painters go to the base class after
      // their hidden fields are re-encoded.
      if(pntr instanceof DateComboPainter) {
         hasDateField = true;
         DateComboPainter comp = (DateComboPainter) pntr;
         // Submit-on-change becomes submission on the Enter key, and it is never active in compose
         // mode.
         String action = comp.isSubmitOnChange() && !isComposeTime() ?
            "onKeyPress=\"if(event.keyCode == 13) " +
            "submitRequest(this.form, '" + comp.getName() + "')\"" : "";
         // The locale comes from the 'locale' property of an SRPrincipal and falls back to the JVM
         // default when it is missing or unparsable.
         Locale locale = principal instanceof SRPrincipal ?
            Catalog.parseLocale(((SRPrincipal)
                                          principal).getProperty("locale")) : null;
         locale = (locale == null) ? Locale.getDefault() : locale;
         String fmt = comp.getFormatPattern(locale).trim();
         DateFormat dfmt;
         boolean dtime = comp.isPromptTime();
         boolean ddate = comp.isPromptDate();
         String cformat = null;
         Date v = null;
         String basefmt = "Date";
         String dispfmt = "Date";
         String baseval = "";
         String basemsk = "^DATE^";
         String calfmt;
         Format dsplfmt;
         Format hfmt;

         // The named styles FULL, LONG, MEDIUM and SHORT become DateFormat instances chosen by
         // which parts are prompted, and any other text is treated as a pattern. The result is
         // read back as a SimpleDateFormat pattern, so the display format is always a pattern
         // string.
         if(fmt.equals("FULL") || fmt.equals("LONG") ||
            fmt.equals("MEDIUM") || fmt.equals("SHORT")) {
            int fmt2 = fmt.equals("FULL") ? DateFormat.FULL :
               (fmt.equals("LONG") ? DateFormat.LONG :
                (fmt.equals("MEDIUM") ? DateFormat.MEDIUM :
                 DateFormat.SHORT));

            if(dtime && ddate) {
               dfmt = DateFormat.getDateTimeInstance(fmt2, fmt2, locale);
            }
            else if(dtime) {
               dfmt = DateFormat.getTimeInstance(fmt2, locale);
            }
            else {
               dfmt = DateFormat.getDateInstance(fmt2, locale);
            }
         }
         else {
            dfmt = Tool.createDateFormat(fmt, locale);
         }

         cformat = ((SimpleDateFormat) dfmt).toPattern().trim();
         dsplfmt = Tool.createDateFormat(cformat, locale);
         v = comp.getDate();

         // There are three cases: date and time, time only, and date only. hfmt is the fixed
         // format submitted to the server and cformat the pattern users see. Example: a date-only
         // field sends its value as yyyy-MM-dd text after the ^DATE^ marker.
         if(comp.isPromptTime() && comp.isPromptDate()) {
            hfmt = Tool.createDateFormat("yyyy-MM-dd HH:mm:ss");
            calfmt = "DateTime," + Tool.toConstantInJavaScript(cformat, "'");
            dispfmt = "DateTime";
         }
         else if(comp.isPromptTime()) {
            hfmt = Tool.createDateFormat("HH:mm:ss");
            calfmt = "Time," + Tool.toConstantInJavaScript(cformat, "'");
            dispfmt = "Time";
         }
         else {
            hfmt = Tool.createDateFormat("yyyy-MM-dd");
            calfmt = "Date," + Tool.toConstantInJavaScript(cformat, "'");
         }

         String messageFormat = ((SimpleDateFormat) hfmt).toPattern().trim();
         baseval = v == null ? "" : hfmt.format(v);
         String dispval = v == null ? "" : dsplfmt.format(v);
         Dimension dim = pnt.getDimension();
         Font f2 = pnt.getElement().getFont();
         String bg = getFontStyle(f2);
         Color bgf2 = pnt.getBackground();

         if(bgf2 != null) {
            String cstr = Tool.colorToHTMLString(bgf2);
            bg += " background-color: #" + cstr + ";";
         }

         Color fgf2 = pnt.getForeground();

         if(fgf2 != null) {
            String cstr = Tool.colorToHTMLString(fgf2);
            bg += " color: #" + cstr + ";";
         }

         // The width leaves 20 for the icon before scaling. Example: a 120 x 20 field at ratio 1.5
         // gives width:150.0 and height:29, since the product is a double while the height is cast
         // to int before subtracting 1.
         bg += " width:" + (dim.width - 20) * xratio + "; height:" +
            ((int)(dim.height * yratio) - 1);

         boolean disabled = !comp.isEnabled();
         String disabledStr = disabled ? "disabled" : "";

         out.println("<table style='border-collapse: collapse;' " +
                      "CELLSPACING=0 CELLPADDING=0>" +
                      "<tr><td>");

         // this is the parameter that will get submitted
         out.println("<INPUT type=hidden name=\"" + comp.getName() +
                      "\" value='" + basemsk + baseval + "'" +
                      disabledStr + ">");
         // this is the text control that user actually see
         out.println("<INPUT type=text name=\"" + comp.getName() +
                      "_display\" value=\"" + encodeAttribute(dispval) +
                      "\" " + action +
                      " " + disabledStr + " style=\"" + bg +
                      "\" title=\"" + encodeAttribute(cformat) + "\">");
         // These three fields go to the page body through dhtml rather than into this cell. They
         // hold the value type, the machine pattern and the display pattern for client scripts.
         dhtml.writeBody("<INPUT type=hidden name=\"" + comp.getName() +
                      "_dttype\" value=\"" + dispfmt + "\">");
         dhtml.writeBody("<INPUT type=hidden name=\"" + comp.getName() +
                      "_hformat\" value=\"" + messageFormat + "\">");
         dhtml.writeBody("<INPUT type=hidden name=\"" + comp.getName() +
                      "_tformat\" value=\"" + encodeAttribute(cformat) + "\">");
         out.println("</td><td>");

         String base_uri = uri != null ? uri : servlet;
         out.println("<script src='" + base_uri +
            SUtil.getConcat(base_uri) + "op=Resource&name=web%2fcalendar.js'>" +
         "</script>");
         out.println("<script src='" + base_uri + SUtil.getConcat(base_uri) +
                     "op=Resource&" +
                     "name=internal%2fmarkup%2fdateformatCheck.js'>" +
                      "</script>");

         // The icon is 1.25 times the field height wide, scaled by xratio. Example: height 20 at
         // ratio 1 gives 25 x 19.
         int iconWidth = (int) (dim.height * 25 * xratio / 20);
         int iconHeight = (int) (dim.height * yratio) - 1;

         out.print("<IMG style='cursor:hand' margin=0 align=top " +
                   "border=0 src='" + base_uri + SUtil.getConcat(base_uri) +
                   "op=Resource&name=web%2fimages%2fcalendar.gif' " +
                   "alt='" + encodeAttribute(cformat) + "' " + "title='" +
                   encodeAttribute(cformat) + "' " +
                   "width=" + iconWidth + " " + "height=" + iconHeight);

         // The calendar click handler is added only outside compose mode and when the field is
         // enabled. It receives the field name, base URL, format spec, submit flag and the
         // prefixed form name.
         if(!isComposeTime() && disabledStr.length() == 0) {
            String urlstr = uri != null ? uri : servlet;
            boolean submitOnChange = action.length() > 0;
            String opt = submitOnChange ? "true" : "false";
            out.print(" onclick=\"javascript:showCalendar('" + comp.getName() +
               "', '" + urlstr + "','" + calfmt + "', " + opt + ", '" +
               getPrefix() + comp.getForm() + "', true)\"");
         }

         out.println(">");
         out.println("</td></tr></table>");

         // Hidden fields of the date combo follow the table, with Tool-encoded values.
         for(Enumeration hfields = comp.getHiddenFieldNames();
             hfields.hasMoreElements();) {
            String name = (String) hfields.nextElement();
            String value = Tool.encodeParameter(comp.getHiddenField(name));
            out.println("<INPUT type=hidden name='" + name +
                         "' value='" + value + "'>");
         }
      }
      else {
         // For other fields, hidden values are stored back in encoded form before the base class
         // writes them, except database user and password fields, which keep the values they had.
         if(pntr instanceof FieldPainter) {
            FieldPainter comp = (FieldPainter) pntr;
            Enumeration fields = comp.getHiddenFieldNames();
            Map map = new HashMap();

            while(fields.hasMoreElements()) {
               String name = (String) fields.nextElement();
               String value = Tool.encodeParameter(comp.getHiddenField(name));
               map.put(name, value);
            }

            for(Iterator itr = map.keySet().iterator(); itr.hasNext();) {
               String name = (String) itr.next();

               if(name.startsWith("_Db_User") || name.startsWith("_Db_Password")) {
                  continue;
               }

               String value = (String) map.get(name);
               comp.setHiddenField(name, value);
            }
         }

         super.writePainter(out, pnt, row, suffix);
      }
   }

   /**
    * Highlighting works by wrapping the table in an AttributeTableLens and setting row and column
    * borders; the original lens is passed on when nothing changed. start and end are the first and
    * last base rows shown on this page, and last is the table's final row.
    */
   protected void writeTable(PrintWriter out, TablePaintable pnt,
                             TableLens table, int row, int selectedIndex)
   {
      if(selectedIndex >= 0 || highlights.size() > 0) {
         AttributeTableLens t2 = new AttributeTableLens(table);
         boolean changed = false;
         int start = pnt.getBaseTableRegion().y;
         int end = start + pnt.getBaseTableRegion().height - 1;
         int last = table.getRowCount() - 1;

         if(selectedIndex >= 0){ // highlight selected row
            changed = true;
            // highlighted row is mouse selected value
            t2.setRowBorderColor(highlighted.getRow(), HICOLOR);
            t2.setRowBorder(highlighted.getRow(), 4114);
            // set the top bottom border for current row
            // highlight is actually the border between top/bottom
            int row2 = highlighted.getRow() == start ?
               table.getHeaderRowCount() - 1 : highlighted.getRow() - 1;
            // make the top bottom border same as current row to make the
            // selected row look like a rectangle
            t2.setRowBorderColor(row2, HICOLOR);
            t2.setRowBorder(row2, 4114);
            // left border
            t2.setColBorderColor(highlighted.getRow(), -1, HICOLOR);
            t2.setColBorder(highlighted.getRow(), -1, 4114);
            // right border, after the last col in the table
            t2.setColBorderColor(highlighted.getRow(), t2.getColCount() - 1,
                                 HICOLOR);
            t2.setColBorder(highlighted.getRow(), t2.getColCount() - 1,
                            4114);

            // When the highlighted row is the last one on this page, the table's final row gets
            // the same border too.
            if(highlighted.getRow() == end) {
               t2.setRowBorderColor(last, HICOLOR);
               t2.setRowBorder(last, 4114);
            }
         }

         for(int i = 0; i < highlights.size(); i++) {
            PageLocation h = (PageLocation) highlights.get(i);

            // Plain highlights apply only to this paintable (index equal to row) and skip the
            // pointer-selected row. Borders shared with that row keep the selected style.
            if(h.getPaintableIndex() == row) {
               if(selectedIndex < 0 || h.getRow() != highlighted.getRow()) {
                  changed = true;

                  // avoid affecting mouse over selection
                  if(selectedIndex < 0 || h.getRow() != highlighted.getRow() - 1){
                     t2.setRowBorderColor(h.getRow(), HICOLOR);
                     t2.setRowBorder(h.getRow(), 4113);
                  }

                  t2.setColBorderColor(h.getRow(), -1, HICOLOR);
                  t2.setColBorder(h.getRow(), -1, 4113);
                  t2.setColBorderColor(h.getRow(), t2.getColCount() - 1, HICOLOR);
                  t2.setColBorder(h.getRow(), t2.getColCount() - 1, 4113);
                  int row2 = h.getRow() == start ? table.getHeaderRowCount() - 1 : h.getRow() - 1;

                  if(selectedIndex < 0 || row2 != highlighted.getRow()){
                     t2.setRowBorderColor(row2, HICOLOR);
                     t2.setRowBorder(row2, 4113);
                  }

                  if(h.getRow() == end) {
                     t2.setRowBorderColor(last, HICOLOR);
                     t2.setRowBorder(last, 4113);
                  }
               }
            }
         }

         if(changed) {
            table = t2;
         }
      }

      super.writeTable(out, pnt, table, row, selectedIndex);
   }

   /**
    * Loads a cell style and returns the statements for style assignment.
    */
   protected String getCellStyle(String style) {
      // De-duplicates style strings. The first distinct style gets tcs_0, the same style again
      // also returns tcs_0, and a new one gets tcs_1. writeStyles emits one rule per index, so it
      // must run after all cells are written.
      int idx = cellstyles.indexOf(style);

      if(idx < 0) {
         cellstyles.add(style);
         idx = cellstyles.size() - 1;
      }

      return " id=\"" + getCSSReportID() + "tcs_" + idx + "\" ";
   }

   /**
    * Write styles of the style sheet.
    */
   protected void writeStyles(PrintWriter out) {
      // Base styles come first, then one id rule per registered cell style, using the same
      // getCSSReportID prefix as the cells.
      super.writeStyles(out);

      for(int i = 0; i < cellstyles.size(); i++) {
         out.println("#" + getCSSReportID() + "tcs_" + i + " {" + cellstyles.get(i) + "}");
      }
   }

   /**
    * Highlight a table cell location.
    * @param highlight highlight table cell location.
    * @param pointer made by pointer, do not draw regular etched raised border
    * for the row
    */
   public void highlight(PageLocation highlight, boolean pointer) {
      // With pointer true, the single find result is replaced. Otherwise the location is appended
      // to highlights, which writePaintable binary-searches, so appends must follow page and then
      // paintable order.
      if(pointer) {
         this.highlighted = highlight;
      }
      else {
         this.highlights.add(highlight);
      }
   }

   /**
    * Write a map image, or a HTML canvas.
    * @param tip the tool tip for the map.
    * @param paintable the Paintable which contains the map element.
    * @param hyperlink flag to indicate whether it is a hyperlink.
    * @param elem the map element info.
    * @param bounds the rectangle of the map image.
    * @param command the command on the hyperlink.
    * @param loc the location to highlight.
    * @param output the writer to append the html code.
    */
   protected void writeMapImage(String tip, MapPainterPaintable paintable,
         boolean hyperlink, ReportElement elem, Rectangle bounds, String command,
         String loc, PrintWriter output)
   {
      // A MapElementDef becomes a client-side MapView sized by the zoom ratios and attached to a
      // fresh div; any other element is handled by the base class. The id, servlet, name, base URI
      // and command are inserted into double-quoted script literals.
      if(elem instanceof MapElementDef) {
         int width = (int) (bounds.width * xratio);
         int height = (int) (bounds.height * yratio);
         String mapid = "_map_div_" + getPrefix() + (mapCounter++);

         output.print("<div id=\"" + mapid + "\" style=\"position:absolute\">" +
                      "</div></a>");
         output.print("<script type=\"text/javascript\">{ " +
                      "var mapView = new MapView(document, " + width +  ", " +
                      height + ", \"" + id + "\", \"" + servlet + "\", " +
                      "\"" +  elem.getFullName() + "\", " +
                      "\"" + ((uri != null) ? uri : servlet) + "\"" + "," +
                      "\"" + command + "\",'" + getPrefix() + "');" +
                      "Element.append(Element.get(\"" + mapid + "\"), " +
                      "mapView.rootDiv); " +
                      "Element.append(Element.get(\"" + mapid + "\"), " +
                      "mapView.bgDiv); }</script>");
      }
      else {
         super.writeMapImage(tip, paintable, hyperlink, elem, bounds, command,
                             loc, output);
      }
   }

   protected String writeImage(Image img) {
      // Images go to the page's own cache when it has one, and otherwise to the replet service
      // cache. The returned string is whatever that cache gives as the image reference.
      ImageCache cache = dhtml.getImageCache();
      return cache != null ? cache.add(img) : RepletService.getRepletService().cacheImage(img);
   }

   protected String getRepeatItemLabel() {
      // The repeat-item label from the base class is used as a catalog key and localized.
      return catalog.getString(super.getRepeatItemLabel());
   }

   protected boolean isIdentityTransform(PainterPaintable pnt) {
      // Any zoom other than 1 forces a transform, even when the base class would draw the painter
      // unchanged.
      return zoom == 1.0 && super.isIdentityTransform(pnt);
   }

   /**
    * Write a hyperlink anchor.
    * @param buf output string buffer.
    * @param shref href string.
    * @param sname name string.
    * @param stitle title string.
    * @param loc location string.
    * @return true if hyperlink tag is written.
    */
   protected boolean writeA(StringBuffer buf, ElemLoc el, String shref,
                            String sname, String stitle, String loc)
   {
      // With no loc given, the mouse handlers come from entermap and exitmap for el; otherwise
      // none are added. sname, stitle and loc pass straight through to the name, title and last
      // argument of the full writeA.
      return writeA(buf, el, shref, loc == null ? entermap.get(el) : null,
         loc == null ? exitmap.get(el) : null, sname, stitle, loc);
   }

   /**
    * Write a hyperlink anchor.
    * @param buf output string buffer.
    * @param shref href string.
    * @param smover handler for onMouseOver.
    * @param smout handler for onMouseOut.
    * @param sname name string.
    * @param stitle title string.
    * @param loc location string.
    * @return true if hyperlink tag is written.
    */
   protected boolean writeA(StringBuffer buf, ElemLoc el, String shref,
      String smover, String smout, String sname, String stitle, String loc)
   {
      // Decides whether to open an <a>: it is needed for a link, mouse handlers, a name or a menu.
      // "void(0)" and empty hrefs count as no link.
      Integer mid = (Integer) menumap.get(el);

      shref = "void(0)".equals(shref) || "".equals(shref) ? null : shref;

      // For a located cell or point (x or y >= 0), the &loc= value in the href, up to the next
      // double quote, is replaced with this location, as writePaintable does for chart points.
      if(el.x >= 0 || el.y >= 0) {
         if(shref != null) {
            int midx = shref.indexOf("&loc=");

            if(midx > 0) {
               int midx2 = shref.indexOf("\"", midx);
               shref = shref.substring(0, midx) + "&loc=" + el +
                  shref.substring(midx2);
            }
         }
      }

      boolean hasA = mid != null || shref != null || smover != null ||
         smout != null || sname != null;

      if(hasA) {
         if(shref == null) {
            buf.append("<a ");
         }
         else {
            buf.append("<a href='javascript: " + shref + "' ");
         }

         if(sname != null) {
            buf.append("name='" + sname + "' ");
         }

         if(smover == null) {
            smover = "";
         }

         if(smout == null) {
            smout = "";
         }

         // A menu number n adds mt<n>.showAt(event, menu<n>) to mouse over and mt<n>.exited() to
         // mouse out, after any handlers already present.
         if(mid != null) {
            smover += "mt" + mid + ".showAt(event, menu" + mid + ");";
            smout += "mt" + mid + ".exited();";
         }

         if(stitle != null) {
            buf.append("title=\"");
            buf.append(Tool.replaceAll(stitle, "\\", ""));
            buf.append("\" ");
         }

         // onmouseover should return true so the status text is not replaced
         // by the image url.
         if(smover.length() > 0) {
            buf.append("onMouseOver=\"");
            // Double quotes inside handlers become single quotes so they fit inside the
            // double-quoted attribute.
            buf.append(smover.replace('"', '\''));
            buf.append("; return true;\" ");
         }

         if(smout.length() > 0) {
            buf.append("onMouseOut=\"" + smout.replace('"', '\'') + "\" ");
         }

         buf.append(">");
      }

      return hasA;
   }

   protected String getX(int x) {
      // Example: x = 100, xadj = 51, xratio 1.5 and xoffset 10 give round(49 x 1.5 + 10) =
      // round(83.5) = 84, so '84px'.
      return ((int)Math.round((x - xadj) * xratio + xoffset)) + "px";
   }

   protected String getY(int y) {
      // There is no margin adjustment vertically; only the ratio and yoffset apply.
      return ((int)Math.round(y * yratio + yoffset)) + "px";
   }

   protected String getW(int w) {
      return ((int)Math.round(w * xratio)) + "px";
   }

   protected String getH(int h) {
      return ((int)Math.round(h * yratio)) + "px";
   }

   protected int getXAdjustment() {
      return xadj;
   }

   protected String getCommand(RepletCommand cmd) {
      // Concatenates the script of each subcommand inside one block that declares var win.
      // getCommand0 returns 'win.' after commands that open a window, so the next subcommand runs
      // in that window. Example: ShowReport followed by ShowStatus gives { var win; win =
      // showReport(...);win.window.status="..."; void(0); }. A null or empty command gives
      // {void(0);}.
      if(cmd == null || cmd.getCommandCount() == 0) {
         return "{void(0);}";
      }

      StringBuffer name = new StringBuffer();
      name.append("{ var win; ");
      String refer = "";

      for(int i = 0; i < cmd.getCommandCount(); i++) {
         RepletCommand cc = cmd.getCommand(i);
         refer = getCommand0(cc, name, refer);
      }

      name.append("; void(0); }");
      return name.toString();
   }

   protected String getCommand(Hyperlink.Ref ref) {
      // Converts the reference to a command with SUtil and then renders it like any other command.
      return getCommand(SUtil.getCommand(ref));
   }

   /**
    * One link gives its command directly. Several links build a showDrillMenu call listing name,
    * command and optional tooltip for each link. The text closes the href's single quote and adds
    * an onclick attribute, so it fits only where the caller wraps it in href='javascript: ...', as
    * writeA does.
    */
   protected String getCommand(Hyperlink.Ref[] refs) {
      if(refs == null || refs.length == 0) {
         return null;
      }
      else if(refs.length == 1) {
         return getCommand(SUtil.getCommand(refs[0]));
      }
      else {
         StringBuffer name = new StringBuffer();
         name.append("{void(0);}' onclick='showDrillMenu(self, new Array(");

         for(int i = 0; i < refs.length; i++) {
            Hyperlink.Ref ref = refs[i];
            String lname = ref.getName();
            String cmd = getCommand(SUtil.getCommand(ref));
            name.append("new Array(");
            name.append("\"" + escapeScriptString(lname) + "\", ");
            // Double quotes inside each command are backslash-escaped so it fits the inner
            // double-quoted string.
            name.append("\"" + cmd.replaceAll("\"", "\\\\\"") + "\"");

            if(ref.getToolTip() != null) {
               name.append(", \"" + escapeScriptString(ref.getToolTip()) + "\"");
            }

            name.append(")");

            if(i < refs.length - 1) {
               name.append(", ");
            }
         }

         name.append("), event);");
         return name.toString();
      }
   }

   /**
    * Builds the opening of a JavaScript array of alternating names and values, such as new
    * Array("a", "1","b", new Array("x","y"), without the closing parenthesis, which callers add.
    * Database login, internal and servlet-URL parameters are skipped, and values are Tool-encoded
    * and then byte-encoded.
    */
   private String getParameterString(RepletRequest request) {
      Enumeration names = request.getParameterNames();
      String ret = "new Array(";
      int num = 0;
      boolean first = true;

      while(names.hasMoreElements()) {
         String name = (String) names.nextElement();

         // Db_User & Db_Password param is not passed automatically
         if(name.startsWith("_Db_User") || name.startsWith("_Db_Password")) {
            continue;
         }

         // cannot overwrite parent internal parameter
         if(SUtil.isInternalParameter(name) || isServletParam(name)) {
            continue;
         }

         if(!first) {
            ret += ",";
         }

         first  = false;
         Object param = request.getParameter(name);
         ret += "\"" + escapeScriptString(name) + "\", ";
         String params = "new Array(";

         if(param instanceof Object[]) {
            Object[] params2 = (Object[]) param;

            for(int j = 0; j < params2.length; j++) {
               String param2 = Tool.encodeParameter(params2[j]);
               param2 = Tool.byteEncode(param2);
               params += "\"" + param2 + "\"";

               if(j != params2.length - 1) {
                  params += ",";
               }
            }

            ret += params + ")";
         }
         else {
            String param2 = Tool.encodeParameter(param);
            param2 = Tool.byteEncode(param2);
            ret += "\"" + param2 + "\"";
         }

         num++;
      }

      return ret;
   }

   /**
    * Escape a text for use inside a quoted javascript string literal that is
    * itself placed in an html attribute.
    */
   private static String escapeScriptString(String s) {
      if(s == null) {
         return null;
      }

      StringBuilder sb = new StringBuilder(s.length());

      for(int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);

         if(c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' ||
            c == '&' || c < 0x20)
         {
            sb.append(String.format("\\u%04x", (int) c));
         }
         else {
            sb.append(c);
         }
      }

      return sb.toString();
   }

   /**
    * Encode a plain text value for use inside a quoted html attribute.
    */
   private static String encodeAttribute(String s) {
      // Same five replacements as encodeAttr, with null returned as null.
      if(s == null) {
         return null;
      }

      StringBuilder sb = new StringBuilder(s.length());

      for(int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);

         switch(c) {
         case '&': sb.append("&amp;"); break;
         case '<': sb.append("&lt;"); break;
         case '>': sb.append("&gt;"); break;
         case '"': sb.append("&quot;"); break;
         case '\'': sb.append("&#39;"); break;
         default: sb.append(c);
         }
      }

      return sb.toString();
   }
    /**
     * Get a javascript command.
     */
    String getCommand0(RepletCommand cmd, StringBuffer hrefBuf, String win) {
       // Appends the script for one command to hrefBuf and returns the prefix for the next one:
       // 'win.' after commands that assign win, otherwise the prefix it received. An empty prefix
       // calls the page's global function, and 'win.' calls the function in the window opened
       // before.
       if(cmd instanceof RepletCommand.ShowReplet) {
          RepletCommand.ShowReplet cmdo = (RepletCommand.ShowReplet) cmd;
          String reppid = cmdo.getRepletName();

          // A name starting with '#' is a target inside the report. The page scrolls to it when
          // targetmap holds its heading location, and otherwise refreshes the table of contents.
          if(!reppid.startsWith("#")) {
             RepletRequest request = cmdo.getRepletRequest();
             String bframe = getTargetFrame(cmdo.getTargetFrame());

             // Without a request, the replet opens with previousID, previousMode and previousPn
             // appended. uPageID is written quoted, or as the bare literal null when missing.
             if(request == null) {
		hrefBuf.append("win = " + win + "showReplet0(" +
			       "\"" + servlet + SUtil.getConcat(servlet)
			       + "previousID=" + Tool.byteEncode(id.toString()) + "&" +
			       "previousMode=" + mode + "&" +
			       "previousPn=" + pn + "\", " +
			       "\"" + Tool.byteEncode(reppid) + "\"," +
                   (uPageID == null ? null : ("\"" + uPageID + "\"")) + 
                   ",\"" + Tool.byteEncode(bframe) + "\");");
                return "win.";
	     }

	    String para = getParameterString(request);

	    // The server is chosen from replet.repository.servlet and then replet.repository.url. The
	    // page's own servlet is used when both are missing, when there is no target frame, or when
	    // the thread is administrative. Example: a configured URL with an empty target frame still
	    // uses servlet.
	    String serv = SreeEnv.getProperty("replet.repository.servlet");

	    // fall back to the repository url
	    if(serv == null) {
	       serv = SreeEnv.getProperty("replet.repository.url");
	    }

	    // without a target frame the servlet is used
	    if (serv == null || bframe == null || bframe.length() == 0) {
	       serv = servlet;
	    }

	    // administrative threads always go back to the servlet
	    if (serv != null && GroupedThread.isThreadAdministrative()) {
	       serv = servlet;
	    }

	    hrefBuf.append("win = " + win + "showReplet(" +
                           "\"" + serv + SUtil.getConcat(serv) + "previousID=" + Tool.byteEncode(id.toString()) + "&" +
                           "previousMode=" + mode + "&" +
                           "previousPn=" + pn + "\", " +
                           "\"" + Tool.byteEncode(reppid) + "\", " +
                           "\"" + Tool.byteEncode(request.getRequestName()) + "\", " +
                           para + ")," +
                   (uPageID == null ? null : ("\"" + uPageID + "\"")) + ",\"" + escapeJS(bframe) +
			   "\");");
	    return "win.";
          }
	  else {
	     PageLocation ploc = (PageLocation) targetmap.get(reppid);

	     if(ploc != null) {
                hrefBuf.append(win + "; servlet=\"" + servlet +
                        "\"; scroll(\"" + Tool.byteEncode2(id.toString()) + "\", " +
                        ploc.getPageIndex() + ", " + ploc.getY() + ",\"" + uPageID + "\");");
	     }
	     else {
		hrefBuf.append(
		   "refreshTOC(\"" + Tool.byteEncode2(id.toString()) + "\", \"" + uPageID + "\");");
	     }
	  }
       }
       else if(cmd instanceof RepletCommand.ShowURL) {
        RepletCommand.ShowURL cmdo = (RepletCommand.ShowURL) cmd;
        String url = cmdo.getURL();
		// The URL is HTML-encoded by HTMLUtil before quoting, while the frame name is escaped for
		// JavaScript.
		String bframe = getTargetFrame(((RepletCommand.ShowURL) cmd).getTarget());
		url = HTMLUtil.encodeURL(url);
        hrefBuf.append(win + "showURL(\"" + url + "\", \"" + escapeJS(bframe) + "\");");
       }
       else if(cmd instanceof RepletCommand.ShowReport) {
          String bframe = getTargetFrame(
	     ((RepletCommand.ShowReport) cmd).getTargetFrame());
	  String reppid = ((RepletCommand.ShowReport) cmd).getReportName();
	  String version = ((RepletCommand.ShowReport) cmd).getVersion();
	  
	  String serv = servlet;

          hrefBuf.append("win = " + win + "showReport(" +
             "\"" + serv + SUtil.getConcat(servlet) + "previousID=" + Tool.byteEncode(id.toString()) + "&" +
             "previousMode=" + mode + "&" +
             "previousPn=" + pn + "\", " +
             "\"" + Tool.byteEncode(reppid) + "\",\"" + uPageID + 
             "\",\"" + Tool.byteEncode(bframe) + "\"");
	  
	  // A version is appended as a fifth argument only when one is present.
	  if(version != null) {
	     hrefBuf.append(",\"" + Tool.byteEncode(version) + "\"");
	  }

	  hrefBuf.append(");");
	  return "win.";
       }
       else if(cmd instanceof RepletCommand.ShowDrill) {
          RepletRequest request = ((RepletCommand.ShowDrill) cmd).getRepletRequest();
          String reppid = ((RepletCommand.ShowDrill) cmd).getRepletName();
	  String bframe = getTargetFrame(
	     ((RepletCommand.ShowDrill) cmd).getTargetFrame());
          String qname = ((RepletCommand.ShowDrill) cmd).getQuery();
	  int down = ((RepletCommand.ShowDrill) cmd).getLinkType();
	    String para = getParameterString(request);

	    // Drill links use uri when it is set; ShowReplet uses servlet or the configured
	    // repository.
	    String drillLinkServlet = this.uri == null ? servlet : uri;
	    
	    hrefBuf.append("win = " + win + "showDrill(" +
                           "\"" + drillLinkServlet + SUtil.getConcat(drillLinkServlet) + "previousID=" + Tool.byteEncode(id.toString()) + "&" +
                           "previousMode=" + mode + "&" +
                           "previousPn=" + pn + "\", " +
                           "\"" + escapeJS(reppid) + "\", " +
                           "\"" + escapeJS(qname) + "\", " +
                           "\"" + escapeJS(request.getRequestName()) + "\", " +
                           para + "), \"" +
			   escapeJS(bframe) + "\", " + down + ");");

	    return "win.";
       }
       else if(cmd instanceof RepletCommand.ShowViewsheet) {
          RepletCommand.ShowViewsheet cmdo = (RepletCommand.ShowViewsheet) cmd;
	  RepletRequest request = cmdo.getRepletRequest();
	  String para = getParameterString(request);
	  String bframe = getTargetFrame(cmdo.getTargetFrame());
	  String reppid = cmdo.getViewsheetName();

          hrefBuf.append("win = " + win + "showViewsheet(" +
                         "\"" + (uri == null ? servlet : uri) + "\", " +
                         "\"" + escapeJS(reppid) + "\", " +
			 "\"" + escapeJS(cmdo.getTitle()) + "\", " +
                         para + "), \"" + uPageID + "\", \"" + escapeJS(bframe) + "\");");

	  return "win.";
       }
       else if(cmd instanceof RepletCommand.ShowMenu ||
               cmd instanceof RepletCommand.SetCursor) {
          // do nothing
       }
       else if(cmd instanceof RepletCommand.PromptParameters) {
          RepletCommand.PromptParameters cmdo =
             (RepletCommand.PromptParameters) cmd;
          String reppid = cmdo.getRequestName();
	  Dimension dim = cmdo.getSize();
	  // The size is sent as WxH text, or the string "null" when unset. Example: 400 x 300 gives
	  // "400x300".
	  String sizeStr = dim == null ? null : dim.width + "x" + dim.height;

          hrefBuf.append(
	     win + "promptParameters(\"" +
             servlet + "\", " +
             "\"" + Tool.byteEncode2(id.toString()) + "\", " +
             "\"" + escapeJS(reppid) + "\"," +
	     "\"" + uPageID + "\"," +
	     "\"" + sizeStr + "\"," +
	     pn + ", " + mode + ");");
       }
       else if(cmd instanceof RepletCommand.SendRequest) {
          // Parameters are sent as name/value pairs, and this page's mode is added unless the
          // request already has a mode parameter (compared case-insensitively). Example: a request
          // with no parameters gives new Array("mode", "0") in normal mode.
          RepletRequest request = ((RepletCommand.SendRequest) cmd).getRepletRequest();
          Enumeration params = request.getParameterNames();
          String paraStr = "new Array(";
          boolean hasMode = false;
          int param = 0;
          for (; params.hasMoreElements(); ) {
             if (param > 0) {
                paraStr += ",";
             }
             param++;
             String p = (String) params.nextElement();
             if (p.equalsIgnoreCase("mode")) {
                hasMode = true;
             }
             Object v = request.getParameter(p);
             String encoded = Tool.encodeParameter(v);
             paraStr += "\"" + escapeJS(p) + "\", \"" +
                Tool.byteEncode(encoded) + "\"";
          }
          if (!hasMode) {
             if (param > 0) {
                paraStr += ", ";
             }
             paraStr += "\"mode\", \"" + mode + "\"";
          }
          hrefBuf.append(win + "sendRequest(\"" +
             servlet + "\", " +
             "\"" + Tool.byteEncode2(id.toString()) + "\", " +
             "\"" + escapeJS(request.getRequestName()) + "\", " +
             paraStr + "),\"" + uPageID + "\");");
       }
       else if(cmd instanceof RepletCommand.DataBinding) {
          RepletCommand.DataBinding cmdo = (RepletCommand.DataBinding) cmd;
          String fkey = cmdo.getElementID();
	  
	  String funName;

          // Editing a data binding requires analytics. Tables and sections open column selection,
          // and other elements open data selection; otherwise a warning is logged and no script is
          // added.
          if (isAnalyticEnabled()) {
             String ofront = cmdo.getOPFront();

             // tables and sections select columns, other elements edit
             // the data selection
             if (ofront.equals("table") || ofront.equals("section")) {
                funName = "selectColumns";
             }
             else {
                funName = "editDataSelection";
             }

             hrefBuf.append(win + " " + funName +"(\"" + escapeJS(fkey) + "\", \"" +
                         ofront + "\", " + "\"" +
                         Tool.byteEncode2(id.toString()) + "\", \"" + servlet + "\");");
          }
	  else {
             SreeLog.print("Edit data binding is not supported!", SreeLog.WARNING);
	  }
       }
       else if(cmd instanceof RepletCommand.Refresh) {
	  hrefBuf.append(
	     win + "refresh(\"" + Tool.byteEncode2(id.toString()) + "\", " + pn + ",\"" + uPageID + "\");");
       }
       else if(cmd instanceof RepletCommand.Reprint) {
	  hrefBuf.append(
	     win + "reprint(\"" + Tool.byteEncode2(id.toString()) + "\", " + pn + ",\"" + uPageID + "\");");
       }
       else if(cmd instanceof RepletCommand.ScrollTo) {
          RepletCommand.ScrollTo cmdo = (RepletCommand.ScrollTo) cmd;
	  
	  try {
	     // A negative row targets the element itself. The engine resolves the page and y position,
	     // and failures are logged without adding any script.
	     Point p = (cmdo.getRow() >= 0) ? new Point(0, cmdo.getRow()) : null;
	     PageLocation ploc = engine.getPageLocation(id, cmdo.getElementID(), p);

	     if(ploc != null) {
                hrefBuf.append(win + "scroll(\"" +
                   Tool.byteEncode2(id.toString()) + "\", " +
                   ploc.getPageIndex() + ", " + ploc.getY() + ",\"" + uPageID + "\");");
	     }
	     else {
		SreeLog.print("Element location not found: " + id +
			      " " + cmdo.getElementID() +
			      " " + p, SreeLog.ERROR);
	     }
	  }
	  catch(Throwable ex) {
	     SreeLog.print(ex, SreeLog.ERROR);
	  }
       }
       else if(cmd instanceof RepletCommand.ShowStatus) {
          String msg = ((RepletCommand.ShowStatus) cmd).getMessage();
	  hrefBuf.append(win + "window.status=\"" + escapeJS(msg) + "\";");
       }

       // Commands that open no window return the prefix they received, so a following command
       // keeps the same target.
       return win;
    }

    /**
     * Escape a value for use inside a quoted javascript string literal.
     */
    private static String escapeJS(String str) {
       // Same escaping as escapeJSString, except that null returns null.
       if(str == null) {
          return null;
       }

       StringBuilder sb = new StringBuilder(str.length());

       for(int i = 0; i < str.length(); i++) {
          char c = str.charAt(i);

          if(c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' ||
             c == '&' || c < 0x20 || c == 0x2028 || c == 0x2029)
          {
             sb.append(String.format("\\u%04x", (int) c));
          }
          else {
             sb.append(c);
          }
       }

       return sb.toString();
    }

    /**
     * Maps a target to a window name. SELF gives '' (the current window), and a name with spaces
     * has them removed. Missing, empty or 'undefined' gives LinkWindow when html.showreplet.window
     * is true, else ''. Example: 'my report' becomes 'myreport'.
     */
    private String getTargetFrame(String bframe) {
       String forceTarget = SreeEnv.getProperty("html.showreplet.window", "false");

       if(bframe != null && bframe.equalsIgnoreCase("SELF")) {
          return "";
       }
       else if(bframe != null && !bframe.equals("") && !bframe.equalsIgnoreCase("undefined")) {
          if(bframe.indexOf(' ') >= 0) {
             SreeLog.print("IE does not support spaces in window targets " +
               "("+bframe+"). Stripping whitespace.", SreeLog.WARNING);
             StringBuffer sbuffer = new StringBuffer().append(bframe);

             for(int i = sbuffer.toString().indexOf(" "); i >= 0; i = sbuffer.toString().indexOf(" ")) {
                sbuffer.deleteCharAt(i);
             }

             return sbuffer.toString();
          }
          else {
             return bframe;
          }
       }
       // force all links in the report into the link window
       else if(forceTarget.equalsIgnoreCase("true")) {
          return "LinkWindow";
       }
       // default, open all links in the page where user clicked
       else {
          return "";
       }
    }

    /**
     * getMenuTag adds a context menu only for these kinds: tables, charts, sections, separators,
     * images, text-based elements and form fields.
     */
    protected boolean supportsEditing(Paintable paintable) {
       ReportElement obj = paintable.getElement();

       return (paintable instanceof TablePaintable) ||
               (paintable instanceof ChartPainterPaintable) ||
               (paintable instanceof SectionPaintable) ||
               (paintable instanceof SeparatorPaintable) || (paintable instanceof ImagePainterPaintable) ||
               (obj instanceof TextBased)||
               (obj instanceof FieldElementDef);
    }

    /**
     * Element location.
     */
    class ElemLoc implements Comparable, Cloneable {
        /**
         * (-1, -1) marks a location that matches any column and any row in equals, unless exact is
         * set.
         */
        ElemLoc(String eid) {
            this(eid, new Point(-1, -1));
        }

        ElemLoc(String eid, Point p) {
            this(eid, p, false);
        }

        /**
         * exact = true turns off wildcard matching for every comparison involving this location. A
         * null point leaves both coordinates at -1.
         */
        ElemLoc(String eid, Point p, boolean exact) {
            this.eid = eid;
            this.exact = exact;
            if(p != null) {
               x = p.x;
               y = p.y;
            }
        }

        /**
         * Only eid is hashed because equals can match different x and y values through wildcards,
         * and objects that are equal must hash alike.
         */
        public int hashCode() {
            return eid.hashCode();
        }

        public boolean equals(Object obj) {
            try {
                ElemLoc loc = (ElemLoc) obj;
                // exact match x, y
                boolean xy = exact || loc.exact;

                // Worked cases: stored a/-1/5 equals probe a/3/5 through the x wildcard, while
                // a/-1/5 and a/3/6 differ on y. If either side is exact, -1 only equals -1.
                return ((!xy && (x == -1 || loc.x == -1)) || x == loc.x) &&
                       ((!xy && (y == -1 || loc.y == -1)) || y == loc.y) &&
                       eid.equals(loc.eid);
            }
            catch(Exception ex) {
                return false;
            }
        }

        /**
         * Ordering ignores wildcards and exact: by eid, then x, then y, so -1 sorts before real
         * indexes. CommandMap's binary search relies on this order.
         */
        public int compareTo(Object obj) {
            ElemLoc loc = (ElemLoc) obj;
            int comp = eid.compareTo(loc.eid);

            if(comp == 0) {
               comp = x - loc.x;
            }
            if(comp == 0) {
               comp = y - loc.y;
            }

            return comp;
        }

        public String toString() {
            return eid + "/" + x + "/" + y;
        }

	 /**
	  * A shallow copy. CommandMap.get changes the copy's x and y while probing, leaving the
	  * caller's key untouched.
	  */
	 public Object clone() {
	    try {
	       return super.clone();
	    }
	    catch (Exception ex) {
	       ReportLog.print(ex, ReportLog.ERROR);
	    }

	    return null;
	 }

        String eid;
        int x = -1, y = -1;
	private boolean exact = false;
    }

    /**
     * Get the special tag to be added to a cell.
     * return generated html code
     */
    @Override
    protected String writeCellSpecialTag(PrintWriter out, TablePaintable tbls,
                                         int r, int c, Object val) {
       // Opens the wrappers for a cell, a menu layer and a link anchor, and returns the matching
       // closing markup. For a sorted header cell the returned markup also carries a sort arrow.
       TableLens table = tbls.getTable();

       // look up the visible table of a table element
       if(tbls.getElement() instanceof TableElementDef && !tbls.isInSection()) {
          TableLens table2 = ((TableElementDef) tbls.getElement()).getVisibleTable();

          if(table2.getColCount() == table.getColCount()) {
             TableLens visible = table2;
          }
       }

       // check if cell has menu
       ElemLoc cell = new ElemLoc(
	  tbls.getElement().getFullName(), new Point(c, r));
       Integer dep = (Integer) menumap.get(cell);
       String endNoBorder = "";

       // wrap a cell that has a menu in a layer
       if(dep != null) {
	  out.println("<ilayer Style=\"position: relative;\">" +
			 "<layer>");
	  endNoBorder = "</layer></ilayer>";
       }

       // check if cell has link
       Object obj = table.getObject(r, c);
       String linkEndTag = endNoBorder;

       // Empty cells get no anchor.
       if(obj != null && !obj.equals("")) {
          StringBuffer obuf = new StringBuffer();

	  boolean startLink = writeA(obuf, cell, getLink(tbls, cell),
				     null, getToolTip(tbls, cell), null);

	  out.println(obuf.toString());

	  if(startLink) {
	     linkEndTag = "</a>" + endNoBorder;
	  }
       }

       // and table header, add the sort image...
       if(r < tbls.getTable().getHeaderRowCount()) {
          String binding = getLink(tbls, cell);

	  if(binding != null) {
	     BindingAttr bcell = tbls.getBindingAttr();

	     if(bcell != null) {
		PostBindingAttr pcell = bcell.getPostBindingAttr();
		String sobj = obj == null ? "" : obj.toString();

		if(pcell != null) {
		   ColumnSelectionAttr sort = pcell.getSortingAttr();
		   boolean found = false;

		   for(int j = 0; !found && j < sort.getFieldCount(); j++) {
		      Field sortcol = sort.getField(j);

		      boolean matchsort = sortcol.getName().equalsIgnoreCase(sobj);
		      boolean matchord = sortcol.getAttribute().equalsIgnoreCase(sobj);

		      if(matchsort || matchord) {
			 found = true;

			 // order 2, draw down arrow
			 if(sortcol.getOrder() == 2) {
			    return linkEndTag +
				   "<IMG align=middle src='" +
				   getResourceURI("web/images/coldown.gif") + "'>" +
				   "</a>";
			 }
			 // order 1, draw up arrow
			 else if(sortcol.getOrder() == 1)
			 {
			    return linkEndTag +
				   "<IMG align=middle src='" +
				   getResourceURI("web/images/colup.gif") + "'>" +
				   "</a>";
			 }
		      }
		   }
		}
	     }
	  }
       }

       return linkEndTag;
    }

    /**
     * Get the href to do compose.
     * @param op  binding operation
     * @param fkey element id
     * @param msg action
     * @param disp popup tip
     */
    protected String getComposeHref(String op, String fkey, String msg, String disp) {
       // Builds an anchor start that calls editElement on the root window. id, reportID and the
       // element id are byte-encoded, op and msg are inserted as given, and disp becomes the
       // title.
       String reportID = getReportID() == null ? "" : getReportID();
       String href = "<a href=\"javascript: getRoot(self).editElement('op=" + op + "&id=" + Tool.byteEncode(id.toString()) +
	 		   "&reportID=" + Tool.byteEncode(reportID) + 
                  "&elementID=" + Tool.byteEncode(fkey) +
                   "&action=" + msg + "&pn=" + pn + "')\" " +
		      "style=\"text-decoration:none\" ";

       if(disp != null) {
	  href += "title=\"" + disp + "\"";
       }

       return href + ">";
    }

    /**
     * Resolves which element a context menu acts on, or returns null when editing is not allowed.
     * Elements inside a bean or TOC are redirected to their parent, and children of a subreport
     * are excluded.
     */
    protected ElementIdentity getElementIdentity(Paintable paintable) {
       ReportElement obj = paintable.getElement();

       try {
          ElementInfo info = null;

          // for archived report, only certain elements are editable
          if(isArchived() && paintable instanceof BasePaintable) {
             if(!((BasePaintable) paintable).isEditable()) {
                return null;
             }

             // some table_data elements are not editable
             if(paintable instanceof TablePaintable) {
                String key = "__ARCHIVED__CALCTABLE__" + obj.getID();

                if("true".equals(((AnalyticRepository) engine)
                   .getReportProperty(id, key)))
                {
                   return null;
                }
             }
          }

	  if(obj != null) {
	     info = ((AnalyticRepository) engine).getElementInfo(
		obj.getFullName(), id, principal);
	  }

	  // The element must have info, must be adhoc-enabled when groupable, and must be editable.
	  if(info == null ||
	     info instanceof GroupableInfo && !((GroupableInfo) info).isAdhocEnabled() ||
             !info.isEditable())
	  {
	     return null;
	  }

	  boolean idfound = false;
	  String type = obj.getType().toLowerCase();
	  String fullName = obj.getFullName();
	  String eid = obj.getID();

	  // Looks up the element in elemtypes by full name, and the first match decides.
	  for(int i = 0; i < elemtypes.length; i++) {
	    if(!elemtypes[i].getFullName().equals(fullName)) {
	      continue;
	    }
		
	    idfound = true;
			
	    String pType = elemtypes[i].getParentType();
	    String parentType = pType == null ? "" : pType.toLowerCase();
			
	    // if subreport, do nothing
	    if(parentType.equals("subreport")) {
	      return null;
	    }
			
	    // if bean or toc, treat it as part of parent
	    if(parentType.equals("bean") || parentType.equals("toc")) {
	      type = parentType;
	      fullName = elemtypes[i].getParentFullName();
	      eid = elemtypes[i].getParentID();
	    }
	    else {
	      type = elemtypes[i].getType();
	    }
			
	    break;
	  }

	  // id not found, only a table of contents is kept
	  if(!idfound) {
	    // Elements not listed in elemtypes are kept only when their id ends in __TOC.
	    if(!eid.endsWith("__TOC")) {
	      return null;
	    }
	  }

	   String idstr = null;
		
	   // A TOC id becomes its parent's name. Example: fullName 'report.toc' gives type toc, and
	   // both fullName and id become 'report'. A name without a dot keeps eid.
	   if(!eid.endsWith("__TOC")) {
	      idstr = eid;
	   }
	   else {
	      int idx1 = fullName.lastIndexOf('.');

              if(idx1 > 0) {
		 type = "toc";
		 fullName = fullName.substring(0, idx1);
		 idstr = fullName;
              }
              else {
		 idstr = eid;
	      }
	   }

	   return new ElementIdentity(idstr, fullName, type);
       }
       catch(Exception iex) {
          SreeLog.print(iex, SreeLog.ERROR);
       }

       return null;
    }

    /**
     * get onclick and menu attrs
     */
    protected String getOnMouseDown(Paintable paintable,
				    String href, boolean noMenu) {
       // Concatenates the context-menu attribute and the click call; noMenu drops the menu part.
       String menuTag = noMenu ? "" : getMenuTag(paintable, href);
       String onclickHTML = getOnClickHTML(paintable, href);
       String ret = "";

       if(menuTag.length()>0) {
	  ret += menuTag;
       }
       if (onclickHTML.length()>0) {
	 ret += onclickHTML;
       }

       return ret;
    }

    /**
     * Returns a call to the click<name> function that writeFormJS defines for fields with a
     * non-empty onMouseDown script.
     */
    protected String getOnClickHTML(Paintable paintable, String href) {
       if(paintable instanceof PainterPaintable) {
	  Painter painter = ((PainterPaintable) paintable).getPainter();

	  if(painter instanceof FieldPainter) {
              FieldPainter fPainter = (FieldPainter)painter ;

	      String mousedown = fPainter.getOnMouseDown();
	      if (mousedown!=null && mousedown.length()>0) {
	         return "click" + fPainter.getName() + "();";
	   }
	  }
       }
       return "";
    }

    /**
     * Get the context menu tag.
     */
    protected String getMenuTag(Paintable paintable, String href) {
       // A menu requires the analytic bar, a mode other than preview, an editable element and the
       // matching extension: Adhoc for ordinary elements and Olap for cube tables and charts.
       if(isAnalyticBarAvailable() && !isPreviewMode() &&
          supportsEditing(paintable))
       {
	  ElementIdentity ident = getElementIdentity(paintable);

	  if(ident == null) {
	     return "";
	  }
	  else if(!WebService.isWebExtEnabled(engine, principal,
                "Adhoc") && !ident.getType().toLowerCase().equals("cube_table")&&
               !ident.getType().toLowerCase().equals("cube_chart"))
          {
	     return "";
          }
          else if(!WebService.isWebExtEnabled(engine, principal,
                "Olap") &&
                  (ident.getType().toLowerCase().equals("cube_table") ||
                   ident.getType().toLowerCase().equals("cube_chart")))
          {
	     return "";
          }

          // The handler opens the popup with the element's escaped full name, its lower-case type
          // and its byte-encoded id.
          return " oncontextmenu=\"" +
                  "showPopupMenu('" + escapeJS(ident.getFullName()) + "', '" +
		  ident.getType().toLowerCase() + "', '" +
		  Tool.byteEncode(ident.getID()) + "', " +
		  "true, event, false);\"";
       }
       else {
	  return "";
       }
    }

    @Override
    protected String getResourceURI(String file) {
       // Example: with uri unset, file web/report.js gives servlet + separator + op=Resource&name=
       // + the URL-encoded file name. setURI switches the base for every resource link built
       // afterwards.
       if(uri == null) {
          return servlet + SUtil.getConcat(servlet) + "op=Resource&name=" + Tool.encodeURL(file);
       }
       else {
	    return uri + SUtil.getConcat(uri) + "op=Resource&name=" + Tool.encodeURL(file);
       }
    }

    @Override
    protected String getImageURI(String file) {
       // The image.type property sets ImageType, png by default.
       if(uri == null) {
          return servlet + SUtil.getConcat(servlet) + "op=ImageFile&name=" + Tool.encodeURL(file) +
            "&ImageType=" + SreeEnv.getProperty("image.type", "png");
       }
       else {
	  return uri + SUtil.getConcat(uri) + "op=ImageFile&name=" + Tool.encodeURL(file) +
	    "&ImageType=" + SreeEnv.getProperty("image.type", "png");
      }
    }

    /**
     * Set the URI used in resource and image retrieval.
     */
    public void setURI(String uri) {
      // dialogCss is rebuilt because its URL depends on the new base.
      this.uri = uri;
      // update the default.css
      dialogCss = getResourceURI(SreeEnv.getProperty("html.tool.dialog.css", "/fendato/sree/internal/markup/default.css"));
    }
     // visited target hashmap
    private Hashtable targetmap = new Hashtable();
	/**
	 * Maps an element full name to the Vector of its paintables on this page, filled by
	 * processHyperlinks.
	 */
	private Hashtable elemmap = new Hashtable(); // id(elem) -> paintables
	
	/**
	 * Get user id.
	 */
	protected static String getUserID(String userName) {
		// Keeps the text after the first '=', because uPageID is stored as a query fragment and
		// appended directly into URLs. Example: '&uPageID=u7' gives 'u7'. Without '=', indexOf
		// returns -1 and substring(0) returns the whole value, and null or empty gives ''.
		userName = userName == null || userName.equals("") ? ""
			: userName.substring(userName.indexOf("=") + 1);

		return userName;
	}
	
	/**
	 * Write the meta tag to the browser
	 */
	private void writeMETA(PrintWriter writer, String name) {
		// Writes a META tag when the report.<lower-case name> property exists. Example: Author
		// reads report.author; a missing property writes nothing.
		if(page == null) {
			return;
		}
		String content = (String) page.getProperty("report." + name.toLowerCase());

		if(content != null) {
			writer.println("<META NAME=\"" + name + "\" CONTENT=\"" + content + "\">");
		}
	}

	/**
	 * Get all email address of all members
	 */
	private String getEmailAddresses() {
		// Joins the addresses with ';' and ends with '|' when there are any, otherwise returns ''.
		// Example: entries A and B give 'A;B|'. A configured security.provider skips the lookup.
		StringBuffer ret = new StringBuffer();

		// external security provider? can't get to it.
		if(!SreeEnv.getProperty("security.provider", "").equals("")) {
			return "";
		}

		try {
			String[] arr = SecurityEngine.getSecurity().getIndividualEmailAddresses();

			if(arr != null && arr.length > 0) {
				for(int i = 0; i < arr.length; i++) {
					if(i > 0) {
						ret.append(';');
					}

					ret.append(arr[i]);
				}

				ret.append('|');
			}
		}
		catch(Exception ex) {
			SreeLog.print(ex, SreeLog.ERROR);
		}

		return ret.toString();
	}

	/**
	 * Handle all client side event handlers in the page.
	 */
	protected void processClientEvents() throws RemoteException {
		// Turns the report's event handlers into client data. ShowMenu actions become Menu and
		// MenuTrigger scripts plus menumap entries. Clicks and selections fill linkmap or
		// linked-shape maps, mouse entry fills entermap or exitmap, menu events feed menuAction,
		// and request events fill reqmap. Registered selections then add SelectionEvent links.
		int menuIdx = 1;
		Vector jscripts = new Vector(); // keep order of menus
		Hashtable menudata = new Hashtable(); // menuitem/loc -> command
		
		EventHandler handler = engine.getEventHandler(id);

		for(Enumeration evs = handler.getEventActions(); evs.hasMoreElements(); ) {
			EventHandler.EventAction action = (EventHandler.EventAction) evs.nextElement();
			Point pt = handler.getEventLocation(action.event);
			// A handler without a location uses (-1, -1), matching the whole element.
			pt = pt == null ? new Point(-1, -1) : pt;
			// Only the first subcommand decides whether the action is a menu.
			RepletCommand cmd = (action.command != null && action.command.getCommandCount() > 0) ?
				action.command.getCommand(0) : null;

			// show menu?
			if(cmd instanceof RepletCommand.ShowMenu) {
				if(!(action.event instanceof MouseClickEvent) &&
					!(action.event instanceof SelectionEvent)) {
					continue;
				}

				ReportEvent ev = (ReportEvent) action.event;
				RepletCommand.ShowMenu menuev = (RepletCommand.ShowMenu) cmd;
				Vector pts = new Vector();

				// table element?
				if(ev.getElementID() != null) {
					PageLocation loc = ((AnalyticRepository) engine).
						getPageLocation(id, ev.getElementID(), null);
					Paintable paintable = loc == null ? null :
						engine.getPage(id, loc.getPageIndex()).getPaintable(loc.getPaintableIndex());
					TableLens table = null;

					if(paintable != null && paintable instanceof TablePaintable) {
						table = ((TablePaintable) paintable).getTable();
					}

					// For a table row menu with no column, the menu is attached to every column of
					// that row, one point per column.
					if(table != null && pt.x == -1) {
						for(int i = 0; i < table.getColCount(); i++) {
							pts.add(new Point(i, pt.y));
						}
					}
					else {
						pts.add(pt);
					}
				}
				else {
					pts.add(pt);
				}

				for(int i = 0; i < pts.size(); i++) {
					pt = (Point) pts.elementAt(i);
					
					// page level menu?
					if(ev.getElementID() == null) {
						// A page menu has no element. pagemenu is set so that writeToolBar shows
						// the Menu button, and its location text is null/-1/-1.
						pagemenu = getPrefix() + "pagemenu";
						jscripts.addElement(pagemenu);
						dhtml.writeScript(pagemenu + " = new Menu('" + pagemenu + "', [");

						for(int j = 0; j < menuev.getItems().length; j++) {
							if(j > 0) dhtml.writeScript(",");
							dhtml.writeScript("'" + menuev.getItems()[j] + "'");
						}

						dhtml.writeScript("], 'null/-1/-1');\n");
					}
					else if(elemmap.get(ev.getElementID()) != null && menuIdx < 20) { // max menus
						ElemLoc loc = new ElemLoc(ev.getElementID(), pt);

						dhtml.writeScript("menu" + menuIdx + " = new Menu('menu" + menuIdx + "', [");

						for(int j = 0; j < menuev.getItems().length; j++) {
							if(j > 0) dhtml.writeScript(",");
							dhtml.writeScript("'" + menuev.getItems()[j] + "'");
						}

						dhtml.writeScript("],'" + loc + "');\n");
						dhtml.writeScript("mt" + menuIdx + " = new MenuTrigger('mt" + menuIdx + "', '" +
							getResourceURI("web/images/menuarrow.gif") + "');\n");
						jscripts.addElement("menu" + menuIdx);
						jscripts.addElement("mt" + menuIdx);
						// menumap links the location to n; writeA and writePaintable emit the
						// trigger handlers from it.
						menumap.put(loc, new Integer(menuIdx));
						menuIdx++;
					}
				}
			}
			else if(action.event instanceof MouseClickEvent) {
				MouseClickEvent ev = (MouseClickEvent) action.event;
				// Clicks register a command for every paintable of the element on this page.
				ElemLoc loc = new ElemLoc(ev.getElementID(), pt);
				Vector v = ev.getElementID() == null ? null :
					(Vector) elemmap.get(ev.getElementID());

				for(int i = 0; v != null && i < v.size(); i++) {
					Paintable p = (Paintable) v.get(i);

					// Table clicks outside the rows and columns shown on this page are skipped.
					// Other paintables that are not linked shapes drop the column, so only the row
					// matters.
					if(p instanceof TablePaintable) {
						// if not inside the table, not part of link
						if(pt != null && !isInPageRegion(pt, (TablePaintable) p)) {
							continue;
						}
					}
					else if(!(p instanceof PainterPaintable) ||
						!(((PainterPaintable) p).getPainter() instanceof LinkedShapePainter)) {
						// if not a table or linked shape, only the row can be used
						if(pt != null) {
							pt.x = -1;
						}

						loc = new ElemLoc(ev.getElementID(), pt);
					}

					if(p instanceof LinkedShapePainterPaintable) {
						prepareLinkedShapeCommand((LinkedShapePainterPaintable) p, loc, action.command);
					}
					else {
						linkmap.put(loc, getCommand(action.command));
					}
				}
			}
			else if(action.event instanceof MouseEntryEvent) {
				MouseEntryEvent ev = (MouseEntryEvent) action.event;
				ElemLoc loc = new ElemLoc(ev.getElementID(), pt);

				// optimization: ignore set cursor command
				if(action.command.getCommandCount() == 1 &&
					action.command.getCommand(0) instanceof RepletCommand.SetCursor) {
					continue;
				}

				// 504 is the mouse entered event id
				if(ev.getID() == MouseEntryEvent.MOUSE_ENTERED) {
					entermap.put(loc, getCommand(action.command));
				}
				else {
					exitmap.put(loc, getCommand(action.command));
				}
			}
			else if(action.event instanceof RepletMenuEvent) {
				RepletMenuEvent ev = (RepletMenuEvent) action.event;
				Object item = ev.getMenuItem();
				ElemLoc loc = new ElemLoc(ev.getElementID(), pt);

				// The key is the item text plus the location, for example Copy/t1/-1/2, and
				// menuAction matches it later with a regular expression.
				menudata.put(item + "/" + loc,
					getCommand(action.command));
			}
			else if(action.event instanceof SelectionEvent) {
				SelectionEvent ev = (SelectionEvent) action.event;

				// a section selection is located on the section row
				if(ev instanceof SectionSelectionEvent) {
					// Section selections use the section row with no column.
					SectionSelectionEvent sev = (SectionSelectionEvent) ev;
					pt = new Point(-1, sev.getRow());
				}

				ElemLoc loc = new ElemLoc(ev.getElementID(), pt);

				if(action.command != null && action.command.getCommandCount() > 0) {
					linkmap.put(loc, getCommand(action.command));

					Vector v = (Vector) elemmap.get(ev.getElementID());

					for(int i = 0; v != null && i < v.size(); i++) {
						Paintable p = (Paintable) v.get(i);

						if(p instanceof LinkedShapePainterPaintable) {
							prepareLinkedShapeCommand((LinkedShapePainterPaintable) p,
								loc, action.command);
						}
					}
				}
			}
			// request name -> replet name mapping, so request command can be handled
			else if(action.event instanceof RequestEvent && action.command.getCommandCount() == 1 &&
				action.command.getCommand(0) instanceof RepletCommand.ShowReplet) {
				String replet = ((RepletCommand.ShowReplet) action.command.getCommand(0)).getRepletName();
				RepletRequest req = ((RequestEvent) action.event).getRepletRequest();

				reqmap.put(req.getRequestName(), replet);
			}
		}

		// update selections
		SelectionEvent[] arr =
			engine.getRegisteredSelections(id);

		for(int i = 0; i < arr.length; i++) {
			String elem = arr[i].getElementID();
			PageLocation loc = ((AnalyticRepository) engine)
				.getPageLocation(id, elem, null);
			Paintable p = loc == null ? null :
				engine.getPage(id, loc.getPageIndex()).getPaintable(loc.getPaintableIndex());
			ReportElement e = p == null ? null : p.getElement();

			// freehand tables get no selection links
			if(e != null && e instanceof TableElement) {
				TableElementDef tbl = (TableElementDef) e;

				if(tbl.getFreehandLayout() != null) {
					continue;
				}

				if(tbl.getSummaryAttr() instanceof CrosstabAttr) {
				}
			}
	
			Point[] pts = null;

			if(arr[i] instanceof SectionSelectionEvent) {
				int row = ((SectionSelectionEvent) arr[i]).getRow();

				// section selection is on the row itself
				pts = new Point[] {new Point(-1, row)};
			}
			else {
				try {
					Point pt = (Point) arr[i].getItem();

					// Without an item point, one row point is made for each paintable bound to a
					// row. If none is bound, a single null point is used, which ElemLoc turns into
					// (-1, -1). An element with no paintables gets no link.
					if(pt == null) {
						Vector paintables = (Vector) paintablemap.get(elem);

						if(paintables != null) {
							Vector vec = new Vector();

							for(int j = 0; j < paintables.size(); j++) {
								Object bptObject = ((BasePaintable)paintables.get(j)).getUserObject();

								if(bptObject instanceof BindingInfo) {
									BindingInfo info = (BindingInfo) bptObject;
									vec.add(new Point(-1, info.getRow()));
								}
							}

							if(vec.size() == 0) {
								pts = new Point[]{pt};
							}
							else {
								pts = new Point[vec.size()];
								vec.copyInto(pts);
							}
						}
					}
					else {
						pts = new Point[]{pt};
					}
				}
				catch(Throwable ex) {
					// ignore errors here
				}
			}

			if(pts != null) {
				for(int j = 0; j < pts.length; j++) {
					ElemLoc l = new ElemLoc(elem, pts[j]);
					String type = "";
					ElementInfo bindingInfo = ((AnalyticRepository) engine).getElementInfo(elem, id, principal);

					if(bindingInfo != null && bindingInfo.isInSection()) {
						type = "&type=section";
					}

					// Example: element t1 at row 3 in a section gives
					// ...op=SelectionEvent<uPageID>&ID=...&pn=0&mode=0&type=section&loc=t1/-1/3.
					String cmd = "SelectionEvent" + uPageID +
							"&ID=" + Tool.byteEncode2(id.toString()) +
							"&pn=" + pn + "&mode=" + mode + type + "&loc=" + l;

					linkmap.put(l, "void(window.open(\"" + servlet + concatOp + "op=" +
						cmd + "\", self.name));");
				}
			}
		}

		// generate onload scripts to init menus. all the init scripts are
		// written first, then the menu constructors.
		for(int i = 0; i < jscripts.size(); i++) {
			dhtml.writeOnLoadScript(jscripts.elementAt(i) + ".init();\n");
		}

		for(int i = 0; i < jscripts.size(); i++) {
			// writeCSS and writeDIV follow in the same order as the init calls, then flushCSS runs
			// inside try/catch.
			dhtml.writeScript(jscripts.elementAt(i) + ".writeCSS();\n");
			dhtml.writeScript(jscripts.elementAt(i) + ".writeDIV();\n");
		}
		
		dhtml.writeScript("try {\n   flushCSS();\n} catch(ex) {}\n");
		
		dhtml.writeScript("function menuAction(item) {\n");

		dhtml.writeScript("var re = null;\n");

		// match each menu id with items to find a match
		for(Enumeration mids = menudata.keys(); mids.hasMoreElements(); ) {
			String item = (String) mids.nextElement();

			// replace -1 (any) locations with a digit pattern
			String[] parts = Tool.split(item, '/');
		  
			if(parts.length >= 3 && "-1".equals(parts[2])) {
				parts[2] = "-?[\\\\d]+";
			}

			if(parts.length >= 4 && "-1".equals(parts[3])) {
				parts[3] = "-?[\\\\d]+";
			}

			StringBuffer sb = new StringBuffer();

			for(int i = 0; i < parts.length; i++) {
				if(i > 0) {
					sb.append('/');
				}
				
				sb.append(parts[i]);
			}

			dhtml.writeScript("re = new RegExp('^" + sb.toString() + "');\n");
			dhtml.writeScript("if(re.test(item)) { " + menudata.get(item) + "; return; }\n");
		}

		// report menu event if anything else failed
		dhtml.writeScript("window.open('" + servlet + concatOp + "op=MenuEvent" + uPageID +
			"&ID=" + Tool.byteEncode(id.toString()) + "&pn=" + pn + "&mode=" + mode +
			"&item=' + escape(item), self.name);\n");

		dhtml.writeScript("};\n");
	}

	/**
	 * Generate image maps for Hyperlink.Refs.
	 */
	private void processHyperlinks() {
		// Indexes each element's paintables in elemmap. For painters without an element-level
		// hyperlink, it records the commands of each shape in imgmapmap under the element's full
		// name. Elements without hyperlink areas get no imgmapmap entry, and a later paintable of
		// the same element replaces an earlier map.
		for(int i = 0; i < page.getPaintableCount(); i++) {
			if(!(page.getPaintable(i) instanceof BasePaintable)) {
				continue;
			}

			BasePaintable bpt = (BasePaintable) page.getPaintable(i);

			if(bpt.getElement() == null) {
				continue;
			}

			String elem = bpt.getElement().getFullName();

			// remember the elements the paintables
			ElemLoc l = new ElemLoc(elem);
			Vector v = (Vector) elemmap.get(elem);

			if(v == null) {
				elemmap.put(elem, v = new Vector());
			}

			v.add(bpt);

			// x is the paintable index, y the bound row of non-table paintables
			l.x = i;

			if(!(bpt instanceof TablePaintable)
			   && !(bpt instanceof LinkedShapePainterPaintable)
			   && bpt.getUserObject() instanceof BindingInfo) {
				l.y = ((BindingInfo) bpt.getUserObject()).getRow();
			}

			if(bpt instanceof PainterPaintable) {
				PainterPaintable ppt = (PainterPaintable) bpt;

				if(ppt.getHyperlink() == null) {
					// linked shape painter?
					Map imgmap = new OrderedMap();
					Enumeration areas = ppt.getHyperlinkAreas();
					boolean valid = areas.hasMoreElements();

					while(areas.hasMoreElements()) {
						Shape shape = (Shape) areas.nextElement();
						((LinkedShapePainterPaintable) ppt).getHyperlink(shape);
						Hyperlink.Ref[] refs = ((LinkedShapePainterPaintable) ppt).getHyperlinks(shape);
						LinkedShapeCommand lscommand = (LinkedShapeCommand) imgmap.get(shape);

						// A shape seen twice keeps its first command.
						if(lscommand == null) {
							lscommand = new LinkedShapeCommand();
							lscommand.cmd = getCommand(refs);
						}

						imgmap.put(shape, lscommand);
					}

					if(valid) {
						imgmapmap.put(bpt.getElement().getFullName(), imgmap);
					}
				}
			}
		}
	}

	/**
	 * Check if the row or column in within the table.
	 */
	private boolean isInPageRegion(Point pt, TablePaintable tpaintable) {
		// Example: a region with x = 3 and width 4 accepts columns 3 to 7 inclusive, plus all
		// header columns; rows are checked the same way.
		Rectangle bound = tpaintable.getTableRegion();
		TableLens table = tpaintable.getTable();
		// header columns always count as inside
		boolean rvalid = pt.x < table.getHeaderColCount() ||
			pt.x >= bound.x && pt.x <= bound.x + bound.width;
		// header rows always count as inside
		boolean cvalid = pt.y < table.getHeaderRowCount() ||
			pt.y >= bound.y && pt.y <= bound.y + bound.height;

		return rvalid && cvalid;
	}

	// sorted map of element locations to commands, with -1 as wild card
	static class CommandMap {
		/**
		 * Keeps locs sorted by ElemLoc.compareTo with links in parallel, and an identical location
		 * replaces its command. xwild and ywild record whether any key has a -1 column or row, so
		 * get can skip probes that cannot match.
		 */
		void put(ElemLoc loc, String cmd) {
			int idx = Collections.binarySearch(locs, loc);

			if(idx >= 0) {
				links.setElementAt(cmd, idx);
				return;
			}

			idx = - (idx + 1);
			locs.insertElementAt(loc, idx);
			links.insertElementAt(cmd, idx);
			xwild = xwild ? true : loc.x < 0;
			ywild = ywild ? true : loc.y < 0;
		}

		String get(ElemLoc loc) {
			// Small maps scan every key with ElemLoc.equals and join all wildcard matches with ';
			// '. Maps with 50 or more keys instead probe up to four keys: the location, its column
			// as -1, its row as -1, and both as -1. Example: probing t/2/5 with keys t/-1/5 and
			// t/-1/-1 returns both commands joined.
			if(locs.size() < 50) {
				return get0(loc);
			}
			else {
				StringBuffer sb = new StringBuffer();
				// Probing changes x and y, so a copy is used and the caller's key stays intact.
				ElemLoc loc2 = (ElemLoc) loc.clone();
				int idx = Collections.binarySearch(locs, loc2);
				int x = 0;
				int y = 0;

				// exact match
				if(idx >= 0) {
					sb.append(links.elementAt(idx).toString());
				}

				// column wild card?
				if(loc2.x >= 0 && xwild) {
					x = loc2.x;
					loc2.x = -1;
					idx = Collections.binarySearch(locs, loc2);

					if(idx >= 0) {
						if(sb.length() > 0) {
							sb.append("; ");
						}

						sb.append(links.elementAt(idx));
					}

					loc2.x = x;
				}

				// row wild card?
				if(loc2.y >= 0 && ywild) {
					y = loc2.y;
					loc2.y = -1;
					idx = Collections.binarySearch(locs, loc2);

					if(idx >= 0) {
						if(sb.length() > 0) {
							sb.append("; ");
						}

						sb.append(links.elementAt(idx));
					}

					loc2.y = y;
				}

				// both wild cards?
				if(loc2.x >= 0 && loc2.y >= 0 && xwild && ywild) {
					loc2.y = -1;
					loc2.x = -1;
					idx = Collections.binarySearch(locs, loc2);

					if(idx >= 0) {
						if(sb.length() > 0) {
							sb.append("; ");
						}

						sb.append(links.elementAt(idx));
					}
				}

				return sb.length() > 0 ? sb.toString() : null;
			}
		}

		private String get0(ElemLoc loc) {
			StringBuffer sb = new StringBuffer();

			// linear scan for small maps
			for(int i = 0; i < locs.size(); i++) {
				if(locs.elementAt(i).equals(loc)) {
					if(sb.length() > 0) {
						sb.append("; ");
					}

					sb.append(links.elementAt(i));
				}
			}

			return sb.length() > 0 ? sb.toString() : null;
		}

		public int size() {
			return locs.size();
		}

		public void clear() {
			locs.clear();
			links.clear();
		}

		Vector locs = new Vector();
		Vector links = new Vector();
		boolean xwild = false;
		boolean ywild = false;
	}

   /**
    * Writes the client-side form library: byteEncode, optional and staged-flow checks, value
    * encoding, required-field warnings, and submitRequest and submitRequest2. It then writes one
    * verify function per field onSubmit script and one click function per onMouseDown script.
    */
   protected void writeFormJS() {
      String key = "k" + System.currentTimeMillis();
      dhtml.writeScript("\n");
      dhtml.writeScript("//write byteEncode here because checkRequestSubmit can not call this method in .js field\n");
      // ASCII characters other than '[', the single quote and '=' pass through unless isEncodeAll
      // is set, and all others become [hex]. Example: a=b becomes a[3d]b; an empty or null string
      // becomes ^null^.
      dhtml.writeScript("function byteEncode(str, isEncodeAll) {\n");
      dhtml.writeScript("if((str == null) || (str == \"\")) {\n");
      dhtml.writeScript("return \"^null^\";\n");
      dhtml.writeScript("}\n");
      dhtml.writeScript("if(isEncodeAll == null) {//default value is false.\n");
      dhtml.writeScript("isEncodeAll = false;\n");
      dhtml.writeScript("}\n");
      dhtml.writeScript("var ret = '';\n");
      dhtml.writeScript("for(var i=0; i < str.length; i++) {\n");
      dhtml.writeScript("var ch = str.charAt(i);\n");
      dhtml.writeScript("var code = str.charCodeAt(i);\n");
      dhtml.writeScript("if(code < 128 && ch != '[' && !isEncodeAll && ch != '\\'\'\n");
      dhtml.writeScript("&& ch != '=') {\n");
      dhtml.writeScript("ret += ch;\n");
      dhtml.writeScript("}\n");
      dhtml.writeScript("else {\n");
      dhtml.writeScript("ret += \"[\" + code.toString(16) + \"]\";\n");
      dhtml.writeScript("}\n");
      dhtml.writeScript("}\n");
      dhtml.writeScript("return ret;\n");
      dhtml.writeScript("}\n\n");

      // check if an element is listed as optional for the form
      dhtml.writeScript("function isOptionalElement(form0, form, elem) {\n");
      dhtml.writeScript("   var optionals = resource[form0 + '_optional'];\n");
      dhtml.writeScript("   optionals = optionals ? optionals : [];\n");
      dhtml.writeScript("\n");
      dhtml.writeScript("   for(var i = 0; i < optionals.length; i++) {\n");
      dhtml.writeScript("      var name = (form ? form : form0)");
      dhtml.writeScript(" + \".\" + elem;\n");
      dhtml.writeScript("      if(optionals[i] == name) {\n");
      dhtml.writeScript("         return true;\n");
      dhtml.writeScript("      }\n");
      dhtml.writeScript("   }\n");
      dhtml.writeScript("   return false;\n");
      dhtml.writeScript("}\n\n");

      // check if an element is within the current stage level and should be checked
      dhtml.writeScript("function isInCheckingLevel(requestForm, element) {\n");
      dhtml.writeScript("   if(!requestForm.__eventSource__) {\n");
      dhtml.writeScript("      return false;\n");
      dhtml.writeScript("   }\n\n");

      dhtml.writeScript("   var elem = element.name;");
      dhtml.writeScript("   var currentFlow = -1;\n");
      dhtml.writeScript("   var currentLevel = -1;\n");
      dhtml.writeScript("   var src = requestForm.__eventSource__.value;\n");
      dhtml.writeScript("   var flow = getStagedNumber(requestForm, src, false);\n");
      dhtml.writeScript("   var submitOnChange = requestForm.__submitOnChange__.value;\n");
      dhtml.writeScript("   if(submitOnChange != undefined && submitOnChange != \"\") {\n");
      dhtml.writeScript("      currentFlow = flow >= 0 ? flow : currentFlow;\n");
      dhtml.writeScript("      currentLevel = flow >= 0 ?" +
                        "getStagedNumber(requestForm, submitOnChange, true) : currentLevel;\n");
      dhtml.writeScript("   }\n");
      dhtml.writeScript("   else {\n");
      dhtml.writeScript("      var level = getCurrentLevel(requestForm, src);\n");
      dhtml.writeScript("      if(flow >= 0 && level <= getLevelCount(requestForm, src)) {\n");
      dhtml.writeScript("         currentFlow = flow;\n");
      dhtml.writeScript("         currentLevel = level;\n");
      dhtml.writeScript("      }\n");
      dhtml.writeScript("   }\n");
      dhtml.writeScript("   var elemFlow = getStagedNumber(requestForm, elem, false);\n");
      dhtml.writeScript("   var elemLevel = getStagedNumber(requestForm, elem, true);\n");
      dhtml.writeScript("   return currentFlow < 0 || elemFlow == currentFlow && " +
                        "elemLevel <= currentLevel && !(element.disabled);\n");
      dhtml.writeScript("}\n\n");

      // get the flow number or level number from a staged parameter
      dhtml.writeScript("function getStagedNumber(requestForm, elem, isLevel) {\n");
      dhtml.writeScript("   var stages = resource[requestForm.name + '_stage'];\n");
      dhtml.writeScript("   for(var i = 0; i < stages.length; i++) {\n");
      dhtml.writeScript("      var index = stages[i].indexOf(':');\n");
      dhtml.writeScript("      if(index >= 0) {\n");
      dhtml.writeScript("         var form = requestForm[\"req\"].value;\n");
      dhtml.writeScript("         var fullName = form + '.' + elem;\n");
      dhtml.writeScript("         var name = stages[i].substring(0, index);\n");
      dhtml.writeScript("         if(name == fullName) {\n");
      dhtml.writeScript("            var index2 = stages[i].indexOf('*');\n");
      dhtml.writeScript("            if(index2 >= 0) {\n");
      dhtml.writeScript("               try {\n");
      dhtml.writeScript("                  var number = isLevel ? stages[i].substring(index2 + 1) : " +
                        "stages[i].substring(index + 1, index2);\n");
      dhtml.writeScript("                  return parseInt(number);\n");
      dhtml.writeScript("               }\n");
      dhtml.writeScript("               catch(e) {\n");
      dhtml.writeScript("                  return -1;\n");
      dhtml.writeScript("               }\n");
      dhtml.writeScript("            }\n");
      dhtml.writeScript("         }\n");
      dhtml.writeScript("      }\n");
      dhtml.writeScript("   }\n");
      dhtml.writeScript("   return -1;\n");
      dhtml.writeScript("}\n\n");

      // get the current level number
      dhtml.writeScript("function getCurrentLevel(requestForm, elem) {\n");
      dhtml.writeScript("   var flow = getStagedNumber(requestForm, elem, false);\n");
      dhtml.writeScript("   var formElems = requestForm.elements;\n");
      dhtml.writeScript("   for(var i = 0; i < formElems.length; i++) {\n");
      dhtml.writeScript("      if(formElems[i].type == \"hidden\") {\n");
      dhtml.writeScript("         var name = \"__FENDATO_STAGE_LEVEL__\" + flow;\n");
      dhtml.writeScript("         if(formElems[i].name.indexOf(name) >= 0) {\n");
      dhtml.writeScript("            var level = formElems[i].value;\n");
      dhtml.writeScript("            try {\n");
      dhtml.writeScript("               return parseInt(level);\n");
      dhtml.writeScript("            }\n");
      dhtml.writeScript("            catch(e) {\n");
      dhtml.writeScript("               return -1;\n");
      dhtml.writeScript("            }\n");
      dhtml.writeScript("         }\n");
      dhtml.writeScript("      }\n");
      dhtml.writeScript("   }\n");
      dhtml.writeScript("   return -1;\n");
      dhtml.writeScript("}\n");

      // get the max level number
      dhtml.writeScript("function getLevelCount(requestForm, elem) {\n");
      dhtml.writeScript("   var levelCount = -1;\n");
      dhtml.writeScript("   var stages = resource[requestForm.name + '_stage'];\n");
      dhtml.writeScript("   var flow = getStagedNumber(requestForm, elem, false) + \"\";\n");
      dhtml.writeScript("   for(var i = 0; i < stages.length; i++) {\n");
      dhtml.writeScript("      var idx1 = stages[i].indexOf(':');\n");
      dhtml.writeScript("      var idx2 = stages[i].indexOf('*');\n");
      dhtml.writeScript("      if(idx1 >= 0 && idx2 >= 0 && idx1 < idx2) {\n");
      dhtml.writeScript("         if(flow == stages[i].substring(idx1 + 1, idx2)) {\n");
      dhtml.writeScript("            levelCount = Math.max(levelCount, getStagedNumber(requestForm, " +
                        "elem, true));\n");
      dhtml.writeScript("         }\n");
      dhtml.writeScript("      }\n");
      dhtml.writeScript("   }\n");
      dhtml.writeScript("   return levelCount;\n");
      dhtml.writeScript("}\n");

      // format the names and values of the form elements.
      dhtml.writeScript("function encodeElements(formElems) {\n");
      dhtml.writeScript("   for(var i = 0; i < formElems.length; i++) {\n");
      dhtml.writeScript("      if(formElems[i].type=='textarea' || formElems[i].type=='text') {\n");
      dhtml.writeScript("         formElems[i]['maxLength'] = 10000;\n");
      dhtml.writeScript("         formElems[i].value = trim(formElems[i].value);\n");
      dhtml.writeScript("         formElems[i].value = byteEncode(formElems[i].value, false);\n");
      dhtml.writeScript("         formElems[i].name = trim(formElems[i].name);\n");
      dhtml.writeScript("         formElems[i].name = byteEncode(formElems[i].name, false);\n");
      dhtml.writeScript("      }\n");
      dhtml.writeScript("      else if(formElems[i].type == 'checkbox') {\n");
      dhtml.writeScript("         if(isParameterCheckbox(formElems, ");
      dhtml.writeScript("            formElems[i])) {\n");
      dhtml.writeScript("            continue;\n");
      dhtml.writeScript("         }\n\n");
      dhtml.writeScript("        formElems[i].value = formElems[i].checked;\n");
      dhtml.writeScript("      }\n");
      dhtml.writeScript("      else if(formElems[i].type.indexOf('select') == 0) {\n");
      dhtml.writeScript("      }\n");
      dhtml.writeScript("   }\n");
      dhtml.writeScript("}\n\n");

      // Hidden fields named __PARAMETER_CHECKBOX__<name> mark parameter checkboxes, and
      // substring(22) removes that 22-character prefix.
      dhtml.writeScript("function isParameterCheckbox(Elems, formElem) {\n");
      dhtml.writeScript("   var param_checkbox = new Array();\n\n");

      dhtml.writeScript("   for(var i = 0; i < Elems.length; i++) {\n");
      dhtml.writeScript("      if(Elems[i].type == 'hidden') {\n");
      dhtml.writeScript("         var idx = Elems[i].name.indexOf(");
      dhtml.writeScript("            '__PARAMETER_CHECKBOX__');\n\n");
      dhtml.writeScript("         if(idx < 0) {\n");
      dhtml.writeScript("            continue;\n");
      dhtml.writeScript("         }\n\n");

      dhtml.writeScript("         var checkName = ");
      dhtml.writeScript("            Elems[i].name.substring(22);\n");
      dhtml.writeScript("         param_checkbox.push(checkName);\n");
      dhtml.writeScript("      }\n");
      dhtml.writeScript("   }\n\n");

      dhtml.writeScript("   for(var i = 0; i < param_checkbox.length; i++) {\n");
      dhtml.writeScript("      if(param_checkbox[i] == formElem.name) {\n");
      dhtml.writeScript("         return true;\n");
      dhtml.writeScript("      }\n");
      dhtml.writeScript("   }\n\n");

      dhtml.writeScript("   return false;\n");
      dhtml.writeScript("}\n\n");

      // Entries from getWarningMessages look like form.name^_^message. The first entry containing
      // form.name returns the text after ^_^; otherwise the generic invalid-value message is used.
      dhtml.writeScript("function getWarningMessage(formName, elemName) {\n");
      dhtml.writeScript("   var delfMsg = '" +
            catalog.getString("viewer.dhtml.invalidValue") + "' + " +
            "' ' + formName + '.' + elemName;\n");
      dhtml.writeScript("   var allMsgs = [" + getWarningMessages() + "];\n");
      dhtml.writeScript("   var fullName = formName + '.' + elemName;\n");
      dhtml.writeScript("   for(var i = 0; i < allMsgs.length; i++) {\n");
      dhtml.writeScript("      if(allMsgs[i].indexOf(fullName) >=0) {\n");
      dhtml.writeScript("         var idx = allMsgs[i].indexOf('^_^');\n");
      dhtml.writeScript("         if(idx >= 0) {\n");
      dhtml.writeScript("            return allMsgs[i].substring(idx + 3);\n");
      dhtml.writeScript("         }\n");
      dhtml.writeScript("      }\n");
      dhtml.writeScript("   }\n");
      dhtml.writeScript("   return delfMsg;\n");
      dhtml.writeScript("}\n\n");

      // Runs the onSubmit verifiers first, then date combos, then required text and select fields
      // within the checking level. Optional selects with nothing chosen get an empty selected
      // option so they still submit. Fields are encoded only after every check passes.
      dhtml.writeScript("function checkRequestSubmit(requestForm) {\n");
      dhtml.writeScript("   if(!verifyAllElements(requestForm)) {\n");
      dhtml.writeScript("      return false;\n");
      dhtml.writeScript("   }\n");
      dhtml.writeScript("\n");
      dhtml.writeScript("   var formName = requestForm[\"req\"].value;\n");
      dhtml.writeScript("   var formName0 = requestForm.name;\n");
      dhtml.writeScript("   var formElems = requestForm.elements;\n");
      dhtml.writeScript("\n");
      dhtml.writeScript("   for(var i = 0; i < formElems.length; i++) {\n");
      dhtml.writeScript("      var idx = formElems[i].name.indexOf('_input');");
      dhtml.writeScript("\n");
      dhtml.writeScript("      if(idx >= 0) {\n");
      dhtml.writeScript("         var dateComboName = formElems[i].name.substring(0, idx);\n");
      dhtml.writeScript("         if(!checkDateCombo(requestForm, dateComboName)) {\n");
      dhtml.writeScript("            alert(getWarningMessage(formName, dateComboName));\n");
      dhtml.writeScript("            return false;\n");
      dhtml.writeScript("         }\n");
      dhtml.writeScript("      }\n");
      dhtml.writeScript("\n");
      dhtml.writeScript("      if(!isInCheckingLevel(requestForm, formElems[i])) {\n");
      dhtml.writeScript("         continue;\n");
      dhtml.writeScript("      }\n");
      dhtml.writeScript("\n");
      dhtml.writeScript("      if(formElems[i].type=='textarea' || formElems[i].type=='text') {\n");
      dhtml.writeScript("         if(!isOptionalElement(formName0, formName,");
      dhtml.writeScript(" formElems[i].name) && formElems[i].value == '') {\n");
      dhtml.writeScript("            alert(getWarningMessage(formName0, formElems[i].name));\n");
      dhtml.writeScript("            return false;\n");
      dhtml.writeScript("         }\n");
      dhtml.writeScript("      }\n");
      dhtml.writeScript("      else if(formElems[i].type.indexOf('select') == 0) {\n");
      dhtml.writeScript("         var ops = formElems[i].options;\n");
      dhtml.writeScript("         var isSelected = false;\n\n");

      dhtml.writeScript("         for(var oi = 0; oi < ops.length; oi++){\n");
      dhtml.writeScript("            isSelected = isSelected || ");
      dhtml.writeScript("ops[oi].selected;\n");
      dhtml.writeScript("         }\n\n");

      dhtml.writeScript("         if(!isSelected) {\n");
      dhtml.writeScript("            if(!isOptionalElement(formName0,");
      dhtml.writeScript(" formName, formElems[i].name)) {\n");
      dhtml.writeScript("               alert(getWarningMessage(formName0,");
      dhtml.writeScript(" formElems[i].name));\n");
      dhtml.writeScript("               return false;\n");
      dhtml.writeScript("            }\n");
      dhtml.writeScript("            else {\n");
      dhtml.writeScript("            var opt = Element.create('option');");
      dhtml.writeScript("              opt.text=opt.innerText=opt.value='';\n");
      dhtml.writeScript("              opt.selected=true;\n");
      dhtml.writeScript("              Element.append(formElems[i], opt);\n");
      dhtml.writeScript("            }\n");
      dhtml.writeScript("         }\n");
      dhtml.writeScript("      }\n");
      dhtml.writeScript("   }\n");
      dhtml.writeScript("\n");
      dhtml.writeScript("   encodeElements(formElems);\n");
      dhtml.writeScript("   return true;\n");
      dhtml.writeScript("}\n");
      dhtml.writeScript("\n");

      // check if the calendar parameter is valid
      dhtml.writeScript("function checkDateCombo(form, name) {\n");
      dhtml.writeScript("   var dateCombo = form.elements[name];\n");
      dhtml.writeScript("   if(dateCombo == undefined) {\n");
      dhtml.writeScript("      return true;\n");
      dhtml.writeScript("   }\n");
      dhtml.writeScript("   if(!isInCheckingLevel(form, dateCombo)) {\n");
      dhtml.writeScript("      return true;\n");
      dhtml.writeScript("   }\n");
      dhtml.writeScript("   var formName = form[\"req\"].value;\n");
      dhtml.writeScript("   var formName0 = form.name;\n");
      dhtml.writeScript("   if(isOptionalElement(formName0, formName, name))");
      dhtml.writeScript("   {\n");
      dhtml.writeScript("      return true;\n");
      dhtml.writeScript("   }\n");
      dhtml.writeScript("   if(dateCombo.value != '') {\n");
      dhtml.writeScript("      return true;\n");
      dhtml.writeScript("   }\n");
      dhtml.writeScript("\n");
      dhtml.writeScript("   return false;\n");
      dhtml.writeScript("}\n");
      dhtml.writeScript("\n");

      // Records which field triggered the submit so isInCheckingLevel can limit checks to its
      // flow.
      dhtml.writeScript("function submitRequest(requestForm, field, name) {\n");
      dhtml.writeScript("   if(requestForm.__eventSource__) {\n");
      dhtml.writeScript("      requestForm.__submitOnChange__.value=field;\n");
      dhtml.writeScript("      requestForm.__eventSource__.value=name?name:field;\n");
      dhtml.writeScript("   }\n\n");
      dhtml.writeScript("   if(!checkRequestSubmit(requestForm)) {\n");
      dhtml.writeScript("      return;\n");
      dhtml.writeScript("   }\n");
      dhtml.writeScript("\n");
      dhtml.writeScript("   requestForm.submit();\n");
      dhtml.writeScript("}\n");
      dhtml.writeScript("\n");
      // Same as submitRequest, but the source name and value are byte-encoded into the event
      // fields.
      dhtml.writeScript("function submitRequest2(requestForm, srcfield, srcValue) {\n");
      dhtml.writeScript("   if(requestForm.__eventSource__) {\n");
      dhtml.writeScript("      requestForm.__eventSource__.value=byteEncode(srcfield);\n");
      dhtml.writeScript("      if(requestForm.__eventSourceValue__) {\n");
      dhtml.writeScript("         requestForm.__eventSourceValue__.value=byteEncode(srcValue);\n");
      dhtml.writeScript("      }\n");
      dhtml.writeScript("   }\n\n");
      dhtml.writeScript("   if(!checkRequestSubmit(requestForm)) {\n");
      dhtml.writeScript("      return;\n");
      dhtml.writeScript("   }\n");
      dhtml.writeScript("\n");
      dhtml.writeScript("   requestForm.submit();\n");
      dhtml.writeScript("}\n");

      // Each onSubmit script becomes the body of verify<i>(form). verifyAllElements calls them in
      // the same order and stops at the first false. An exception from any script is alerted and
      // blocks submission.
      int i = 0;
      Map map = fetchOnSubmitScripts();

      Iterator iterator = map.keySet().iterator();
      StringBuffer buffer = new StringBuffer();

      buffer.append("\n // verify all elements\n");
      buffer.append("function verifyAllElements(form) {\n");
      // hasDateField was set by writePainter while the body was written.
      if(hasDateField) {
         buffer.append("   if(!verifyDateFormat0(form)) {");
         buffer.append("      return false;");
         buffer.append("   }");
      }
      buffer.append("   try {\n");

      while(iterator.hasNext()) {
         String elem = (String) iterator.next();
         buffer.append("      if(!verify" + i + "(form)) {\n");
         buffer.append("         return false;\n");
         buffer.append("      }\n");

         String script = (String) map.get(elem);
         dhtml.writeScript("\n// verify element [" + elem + "]\n");
         dhtml.writeScript("function verify" + i++ + "(form) {\n");
         dhtml.writeScript(script);
         dhtml.writeScript("\n}\n");
      }

      buffer.append("   } catch(ex) {\n");
      buffer.append("      alert(ex);\n");
      buffer.append("      return false;\n");
      buffer.append("   }\n");
      buffer.append("\n");
      buffer.append("   return true;\n");
      buffer.append("}\n");

      dhtml.writeScript(buffer.toString());

      Map map1 = fetchOnClickHTMLScripts();

      // Each onMouseDown script becomes click<name>(), the name that getOnClickHTML calls.
      for (String elem : (Set<String>) map1.keySet()) {
         String script = (String) map1.get(elem);

         dhtml.writeScript("\n// onclick script for element [" + elem + "]\n");
         dhtml.writeScript("function click" + elem + "() {\n");
         dhtml.writeScript(script + "\n");
         dhtml.writeScript("}\n");
      }
   }
   private void writeExportMailJS() {
      // Chooses export and mail formats. With an empty export.menu.options, every format its
      // ExportType supports is used; otherwise the listed options in listed order, each matched
      // against formatOpts, with unknown options ignored. Each list becomes a function returning
      // option tags, the first preselected.
      String[] ss = Tool.split(SreeEnv.getProperty("export.menu.options"), ',');
      String[] formatOpts = PageGenerator.formatOpts;
      String[] formatStrs = this.formatStrs;
      ArrayList list = new ArrayList();
      ArrayList list1 = new ArrayList();

      if(ss.length == 0) {
         for(int i = 0; i < formatOpts.length; i++) {
            ExportType type = Builder.getExportType(formatTypes[i]);

            if(type.isExportSupported()) {
               list.add(new Integer(i));
            }

            if(type.isMailSupported()) {
               list1.add(new Integer(i));
            }
         }
      }
      else {
         for(int i = 0; i < ss.length; i++) {
            for(int j = 0; j < formatOpts.length; j++) {
               if(ss[i].equals(formatOpts[j])) {
                  ExportType type = Builder.getExportType(formatTypes[j]);

                  if(type.isExportSupported()) {
                     list.add(new Integer(j));
                  }

                  if(type.isMailSupported()) {
                     list1.add(new Integer(j));
                  }

                  break;
               }
            }
         }
      }

      dhtml.writeScript("function generateExportMenus() { var sel = '';\n");

      for(int i = 0; i < list.size(); i++) {
         int j = ((Integer) list.get(i)).intValue();
         String opt = formatOpts[j];
         String name = formatStrs[j];
         dhtml.writeScript("sel += \"<option value='" + opt + "'" +
                           (i == 0 ? " selected" : "") + ">" + name + "</option>\";\n");
      }

      dhtml.writeScript(" return sel; };\n");

      dhtml.writeScript("function generateMailMenus() { var sel = '';\n");

      for(int i = 0; i < list1.size(); i++) {
         int j = ((Integer) list1.get(i)).intValue();
         String opt = formatOpts[j];
         String name = formatStrs[j];
         dhtml.writeScript("sel += \"<option value='" + opt + "'" +
                           (i == 0 ? " selected" : "") + ">" + name + "</option>\";\n");
      }

      dhtml.writeScript(" return sel; };\n");
   }
   /**
    * Declared after formatTypes, so static initialization gives formatTypes its value before the
    * length is read here. The static block at the end fills the entries.
    */
   static final String[] formatOpts = new String[formatTypes.length];
   // zoom factors offered in the zoom combo box and their labels
   static final double[] zoomOpts = {0.5, 0.75, 0.85, 1, 1.5, 2};
   /**
    * Labels index-aligned with zoomOpts.
    */
   static final String[] zoomStrs = {"50%", "75%", "85%", "100%", "150%",
                                     "200%"};

   /**
	* Check if the analytic (adhoc) feature is enabled for this page.
	*/
   private boolean isAnalyticEnabled() {
	  // Requires Adhoc, enable.analytics true (the default) and a report that is not bursting, not
	  // a system report and not parameter-only. isAnalyticBarAvailable below applies the same
	  // rules but also accepts Olap.
	  return WebService.isWebExtEnabled(engine, principal, "Adhoc") &&
		 "true".equals(SreeEnv.getProperty("enable.analytics", "true")) &&
		 !bursting && !isSystem && !paramOnly;
   }

   /**
	* Check if the analytic bar (adhoc or olap) is available for this page.
	*/
   private boolean isAnalyticBarAvailable() {
	  return (WebService.isWebExtEnabled(engine, principal, "Adhoc") ||
		 WebService.isWebExtEnabled(engine, principal, "Olap")) &&
		 "true".equals(SreeEnv.getProperty("enable.analytics", "true")) &&
		 !bursting && !isSystem && !paramOnly;
   }

   /**
	* Write the navigation buttons (First, Next, Previous, Last).
	*/
   protected void writeNavigateButtons(DHTMLPage dhtml) throws IOException {
	  // Registers First, Previous, Next and Last as buttons 1 to 4, plus a page box form. A page
	  // count of 0 is treated as unknown (-1): navigation still shows, Next stays active, Last is
	  // inactive, and the total shows as 1 followed by a '*' link that reloads the current page.
	  String uPageId = getUserID(uPageID);
	  String _id = Tool.byteEncode2(id.toString());
	  int pageCount = engine.getPageCount(id);

	  String thisFormName = getPrefix() + "thisform";

	  if(pageCount == 0) {
		 pageCount = -1; // not set?
	  }

	  String buttonsetProp = SreeEnv.getProperty("repository.buttonset",
		 "/fendato/sree/web/images/buttonsets/");

	  if(!buttonsetProp.endsWith("/")) {
		 buttonsetProp = buttonsetProp + "/";
	  }

	  // Buttons appear only for reports with several pages or an unknown length. Example: pn 0 of
	  // 5 pages leaves First and Previous inactive, Next goes to pn 1 and Last to pn 4.
	  if(pageCount > 1 || pageCount < 0)
	  {
		 String cmd;

		 cmd = servlet + concatOp;

		 cmd += "op=Page" + uPageID + "&ID=" + _id +
			"&pn=" + (0) + "&mode=" + mode;

		 dhtml.setNavigateButton(1, cmd,
		    catalog.getString("First"),
			getResourceURI(buttonsetProp + "firstpage.gif"),
			pn > 0);

		 cmd = servlet + concatOp;

		 cmd += "op=Page" + uPageID + "&ID=" + _id +
			"&pn=" + (pn - 1) + "&mode=" + mode;

		 dhtml.setNavigateButton(2, cmd,
		    catalog.getString("Previous"), getResourceURI(buttonsetProp + "prevpage.gif"),
			pn > 0);

		 cmd = servlet + concatOp;

		 cmd += "op=Page" + uPageID + "&ID=" + _id +
			"&pn=" + (pn + 1) + "&mode=" + mode;

		 dhtml.setNavigateButton(3, cmd,
		    catalog.getString("Next"), getResourceURI(buttonsetProp + "nextpage.gif"),
			(pn < pageCount - 1) || pageCount < 0);

		 cmd = servlet + concatOp;

		 cmd += "op=Page" + uPageID + "&ID=" + _id + "&pn=" +
				(pageCount - 1) + "&mode=" + mode;

		 dhtml.setNavigateButton(4, cmd,
		    catalog.getString("Last"), getResourceURI(buttonsetProp + "lastpage.gif"),
			pn < pageCount - 1);

		 StringBuffer s = new StringBuffer();

		 s.append("<FORM id=\"" + thisFormName + "\" action=\"" + encodeAttr(servlet) +
				   "\" method=get onsubmit =\"" +
				   "return(checkSubmit(this));\"" + " style=\"margin-bottom: 0;\">");
		 s.append("<TD class=toolbar nowrap>");
		 s.append("<INPUT type=\"hidden\" name=ID value=\"" + _id + "\">");

		 // Same sree_jsp_id extraction as in writeFormStart, so the page box GET form carries it
		 // too.
		 if(servlet.indexOf("sree_jsp_id=") >= 0) {
			int bidx = servlet.indexOf("sree_jsp_id=");
			int idx = servlet.indexOf("&", bidx + 12);
			int idx0 = (idx < 0) ? -1 : idx;
			String id = (idx0 < 0) ? servlet.substring(bidx + 12) :
				servlet.substring(bidx + 12, idx0);
			s.append("<input type=\"hidden\" name=\"sree_jsp_id\" value=\"" + encodeAttr(id) + "\">");
		 }


		 s.append("<INPUT type=\"hidden\" name=op value=Page>");
		 s.append("<INPUT type=\"hidden\" name=uPageID value=\"" + encodeAttr(uPageId) + "\">");
		 s.append("<INPUT type=\"hidden\" name=mode value=\"" + mode + "\">");
		 String fncolor = SreeEnv.getProperty("html.toolbar.font", "000000");

		 if(fncolor.startsWith("#")) {
			fncolor = fncolor.substring(1);
		 }

		 s.append("<FONT COLOR=\"#");
		 s.append(fncolor);
		 s.append("\"><B>");
		 s.append(catalog.getString("common.pageOf.begin"));
		 s.append("</B></FONT>");

		 // When the toolbar location has any of the bits 0x87, the page box parts are stacked with
		 // line breaks; otherwise they stay on one line.
		 if((dhtml.getToolbarLocation() & 0x87) != 0) {
			s.append("<BR>");
		 }
		 else {
			s.append("&nbsp;");
		 }

		 // pn1 shows the one-based page, and totalpage holds the absolute count that checkSubmit
		 // reads.
		 s.append("<INPUT type=text name=pn1 value=" + (pn + 1) + " size=4 class=\"toolbar\">");
		 s.append("<INPUT type=\"hidden\" name=totalpage id=totalpage value=\"" + Math.abs(pageCount) + "\">");

		 if((dhtml.getToolbarLocation() & 0x87) != 0) {
			s.append("<BR>");
		 }
		 else {
			s.append("&nbsp;");
		 }

		 s.append("<FONT COLOR=\"#"); s.append(fncolor); s.append("\"><B>" +
				  catalog.getString("common.pageOf.middle") + " ");
		 String cmd2 = servlet + concatOp;
		 cmd2 += "op=Page" + uPageID + "&ID=" + _id + "&pn=" + (pn) +
			"&mode=" + mode;
		 s.append((pageCount < 0) ? ((-pageCount) + "<a href='" + encodeAttr(cmd2) +
			"'>*</a>") : (pageCount + ""));
		 s.append("&nbsp;" + catalog.getString("common.pageOf.end"));
		 s.append("</B></FONT>");
		 s.append("&nbsp;&nbsp;</TD></FORM>");

		 dhtml.setPageBox(s.toString());
		 // checkSubmit rejects non-numbers and values outside 1..totalpage, and otherwise
		 // normalises the field to an integer.
		 dhtml.writeScript("function checkSubmit(form) {\n");
		 dhtml.writeScript("   if(isNaN(parseInt(form.pn1.value)) || " +
				 "parseInt(form.pn1.value) < 1 || " +
				 "parseInt(form.pn1.value) > parseInt(form.totalpage.value)) {\n");
		 dhtml.writeScript("      alert(\"Please input page number between 1 and \" + form.totalpage.value);\n");
		 dhtml.writeScript("      return false;\n");
		 dhtml.writeScript("   }\n");
		 dhtml.writeScript("   else {\n");
		 dhtml.writeScript("      form.pn1.value= parseInt(form.pn1.value);\n");
		 dhtml.writeScript("      return true;\n");
		 dhtml.writeScript("   }\n");
		 dhtml.writeScript("}\n");
	  }
   }


   /**
	* Generate Zoom Combo Box in the toolbar
	*/
   private String genZoomCombo(boolean at_end) {
	  // at_end marks the adhoc toolbar copy (END) and otherwise the default one (START), so the
	  // two selects get different names. The option equal to zoom is preselected, and a zoom not
	  // in zoomOpts selects none.
	  String _id = Tool.byteEncode2(id.toString());

	  StringBuffer s = new StringBuffer();

	  String zoomComboName = getPrefix() + ((at_end) ? "END" : "START");

	  s.append("<form name=" + getPrefix() + "zoomForm" + mode + " style=\"margin-bottom: 0;\">");
	  // servlet, id and uPageID go through encodeJSAttr because they sit in single-quoted script
	  // strings inside a double-quoted attribute.
	  s.append("<select name=" + zoomComboName + "zoomCombo class=\"toolbar\" onChange=\"setZoom('" +
	    encodeJSAttr(servlet) + "', " + mode + ", \'" + encodeJSAttr(_id) + "\', " + pn + ", '" +
	    encodeJSAttr(uPageID) + "', '" + zoomComboName + "')\">");

	  for(int i = 0; i < zoomOpts.length; i++) {
	     // select the option matching the current zoom exactly
		 String extraStr = ((zoom == zoomOpts[i]) ? " selected" : "");
		 s.append("<option value=\"" + zoomOpts[i] + "\"" + extraStr +
			">" + zoomStrs[i] + "</option>");
	  }

	  s.append("</select></form>");

	  return s.toString();
   }

   /**
	* Encode a value for use inside an HTML attribute.
	*/
   private static String encodeAttr(String str) {
	  // Example: Tom & "Jo" becomes Tom &amp; &quot;Jo&quot;; null returns null.
	  if(str == null) {
		 return null;
	  }

	  StringBuffer buf = new StringBuffer();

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

   /**
	* Encode a value for use in a JavaScript string inside an HTML attribute.
	*/
   private static String encodeJSAttr(String str) {
	  if(str == null) {
		 return null;
	  }

	  StringBuffer buf = new StringBuffer();

	  // The JavaScript escaping must run before the HTML escaping. The browser decodes the
	  // attribute first and then parses the script. For example, O'Brien becomes O\'Brien and then
	  // O\&#39;Brien, which the browser turns back into O\'Brien. In the reverse order, &#39;
	  // would decode to a bare quote and end the string.
	  for(int i = 0; i < str.length(); i++) {
		 char c = str.charAt(i);

		 switch(c) {
		 case '\\': buf.append("\\\\"); break;
		 case '\'': buf.append("\\'"); break;
		 case '"': buf.append("\\\""); break;
		 case '\n': buf.append("\\n"); break;
		 case '\r': buf.append("\\r"); break;
		 default: buf.append(c);
		 }
	  }

	  return encodeAttr(buf.toString());
   }

   /**
	* Write the navigation buttons (First, Next, Previous, Last) and the
	* page box to the writer.
	*/
   protected void writeNavigateButtons(PrintWriter writer) throws IOException {
	  // Writes the same buttons as table cells directly into the writer for the adhoc toolbar. It
	  // uses byteEncode instead of byteEncode2 for the id and the form id thisform2, and adds no
	  // sree_jsp_id field. It reads dhtml, set by generate, for the toolbar location.
	  String uPageId = getUserID(uPageID);
	  String _id = Tool.byteEncode(id.toString());
	  int pageCount = engine.getPageCount(id);

	  if(pageCount == 0) {
		 pageCount = -1; // not set?
	  }

	  String buttonsetProp = SreeEnv.getProperty("repository.buttonset",
		 "/fendato/sree/web/images/buttonsets/");

	  if(!buttonsetProp.endsWith("/")) {
		 buttonsetProp = buttonsetProp + "/";
	  }

	  if(pageCount > 1 || pageCount < 0)
	  {
		 String cmd;

		 cmd = servlet + SUtil.getConcat(servlet);

		 cmd += "op=Page" + uPageID + "&ID=" + _id +
			"&pn=" + (0) + "&mode=" + mode;

		 writeToolBarButton(writer, cmd,
		    catalog.getString("First"),
			getResourceURI(buttonsetProp + "firstpage.gif"),
			pn > 0);

		 cmd = servlet + SUtil.getConcat(servlet);

		 cmd += "op=Page" + uPageID + "&ID=" + _id +
			"&pn=" + (pn - 1) + "&mode=" + mode;

		 writeToolBarButton(writer, cmd,
		    catalog.getString("Previous"), getResourceURI(buttonsetProp + "prevpage.gif"),
			pn > 0);

		 cmd = servlet + SUtil.getConcat(servlet);

		 cmd += "op=Page" + uPageID + "&ID=" + _id +
			"&pn=" + (pn + 1) + "&mode=" + mode;

		 writeToolBarButton(writer, cmd,
		    catalog.getString("Next"), getResourceURI(buttonsetProp + "nextpage.gif"),
			(pn < pageCount - 1) || pageCount < 0);

		 cmd = servlet + SUtil.getConcat(servlet);

		 cmd += "op=Page" + uPageID + "&ID=" + _id + "&pn=" +
				(pageCount - 1) + "&mode=" + mode;

		 writeToolBarButton(writer, cmd,
		    catalog.getString("Last"), getResourceURI(buttonsetProp + "lastpage.gif"),
			pn < pageCount - 1);

		 StringBuffer s = new StringBuffer();
		 String thisFormName = getPrefix() + "thisform2";

		 s.append("<FORM id=\"" + thisFormName + "\" action=\"" + encodeAttr(servlet) +
				   "\" method=get onsubmit =\"" +
				   "return(checkSubmit(this));\"" + " style=\"margin-bottom: 0;\">");
		 s.append("<TD class=toolbar nowrap>");
		 s.append("<INPUT type=\"hidden\" name=ID value=\"" + _id + "\">");
		 s.append("<INPUT type=\"hidden\" name=op value=Page>");
		 s.append("<INPUT type=\"hidden\" name=uPageID value=\"" + encodeAttr(uPageId) + "\">");
		 s.append("<INPUT type=\"hidden\" name=mode value=\"" + mode + "\">");
		 String fncolor = SreeEnv.getProperty("html.toolbar.font", "000000");

		 if(fncolor.startsWith("#")) {
			fncolor = fncolor.substring(1);
		 }

		 s.append("<FONT COLOR=\"#");
		 s.append(fncolor);
		 s.append("\"><B>");
		 s.append(catalog.getString("common.pageOf.begin"));
		 s.append("</B></FONT>");

		 if((dhtml.getToolbarLocation() & 0x87) != 0) {
			s.append("<BR>");
		 }
		 else {
			s.append("&nbsp;");
		 }

		 s.append("<INPUT type=text name=pn1 value=" + (pn + 1) + " size=4 class=\"toolbar\">");
		 s.append("<INPUT type=\"hidden\" name=totalpage id=totalpage value=\"" + Math.abs(pageCount) + "\">");

		 if((dhtml.getToolbarLocation() & 0x87) != 0) {
			s.append("<BR>");
		 }
		 else {
			s.append("&nbsp;");
		 }

		 s.append("<FONT COLOR=\"#"); s.append(fncolor); s.append("\"><B>" +
				  catalog.getString("common.pageOf.middle") + " ");
		 String cmd2 = servlet + SUtil.getConcat(servlet);
		 cmd2 += "op=Page" + uPageID + "&ID=" + _id + "&pn=" + (pn) +
			"&mode=" + mode;
		 s.append((pageCount < 0) ? ((-pageCount) + "<a href='" + encodeAttr(cmd2) +
			"'>*</a>") : (pageCount + ""));
		 s.append("&nbsp" + catalog.getString("common.pageOf.end"));
		 s.append("</B></FONT>");
		 s.append("&nbsp;&nbsp;</TD></FORM>");

		 writer.println(s.toString());
	  }
   }
   /**
    * When set in normal mode, a Return button links to this URL.
    */
   private String previousURL;

   /**
    * The optional buttons of this product.
    */
   protected void writeOptionalButtons(DHTMLPage page, String pageMenu)
      throws IOException
   {
      // Registers the numbered toolbar buttons: find, PDF, refresh, save as, export, mail, server
      // print, print, return, customize, TOC or explorer, menu, close, ad hoc, and user actions.
      // Which appear depends on mode, archive state, frame support and configuration.
      boolean had_toc = false;
      HeadingTarget[] targets = engine.getHeadingTargets(id);

      if(targets != null) {
         for(int i = 0; i < targets.length; i++) {
            // Heading paths starting with '#' are link targets kept in targetmap for ShowReplet
            // scrolling; any other heading means the report has a table of contents.
            if(targets[i].getPath().startsWith("#")) {
               targetmap.put(targets[i].getPath(), targets[i].getLocation());
            }
            else {
               had_toc = true;
            }
         }
      }

      String op_servlet = (uri == null) ? servlet : uri;
      String _uPageID = getUserID(uPageID);
      String pid = Tool.byteEncode(id.toString());
      RepletContext rctx = engine.getRepletContext(id);
      RepletParameters ps = rctx.getRepletParameters("customize");
      RepletParameters ps2 = rctx.getRepletParameters("create");
      RepletRequest request = rctx.getDefaultRequest();
      String saved_parameter = (request == null)
         ? "" : request.getString("__savedParameter__");
      boolean isSavedParameter = "true".equalsIgnoreCase(saved_parameter);

      // _Db_ parameters are removed from a clone. The loop runs backwards so removals do not shift
      // the indexes still to visit.
      if(ps2 != null) {
         ps2 = (RepletParameters) ps2.clone();

         for(int i = ps2.getParameterCount() - 1; i >= 0; i--) {
            RepletParameters.Parameter p = ps2.getParameter(i);

            if(p.getName().startsWith("_Db_")) {
               ps2.removeParameter(p.getName());
            }
         }
      }

      String reptName = rctx.getName();
      int count = engine.getPageCount(id);

      if(count == 0) {
         count = -1;
      }

      // count is the absolute page count, with an unknown count (0) shown as 1; export and server
      // print receive it.
      count = Math.abs(count);
      Object barBkProp = null;
      Object barForeProp = null;
      Object barHForeProp = null;
      String bwf = SreeEnv.getProperty("repository.buttonset",
         "/fendato/sree/web/images/buttonsets/");

      if(!bwf.endsWith("/")) {
         bwf += "/";
      }

      // add code for find button
      if(mode == 0 || mode == 2) {
         if(!isFrameSupported() ||
            "true".equals(SreeEnv.getProperty("sree.find.backward", "false")))
         {
            String headers[] = getTableHeaderColNames();
            StringBuffer colstr = new StringBuffer();

            for(int i=0; i<headers.length; i++) {
               colstr.append(Tool.byteEncode(headers[i], true)).append('/');
            }

            String script = "javascript: prefind('" + pid + "', '" + servlet + "', " +
               pn + ", " + mode + ", 0, '" + _uPageID + "', false,'" + dialogCss + "', '" +
               colstr.toString();

            if(lastSearch != null) {
               script += "', '" + getPrefix() + "_find";
            }

            page.setButton(6, script + "');", catalog.getString("Find"),
                  getResourceURI(bwf + "find.gif"));

            // code for find next button
            if(lastSearch != null) {
               page.setButton(7, servlet + concatOp + "op=FindNext" +
                  uPageID + "&ID=" + pid + "&pn=" + pn + "&mode=" + mode,
                  catalog.getString("Find Next"),
                  getResourceURI(bwf + "findnext.gif"));
            }
         }
         else {
            page.setButton(6, servlet + SUtil.getConcat(servlet) +
               "op=explorer_load&ID=" + pid + "&mode=" + mode + "&uPID=" +
               _uPageID + "&pn=" + pn + "&view=search",
               catalog.getString("Search"), getResourceURI(bwf + "find.gif"));
         }
      }

      String op_servlet2 = (uri == null) ? servlet : uri;
      String uri2 = op_servlet2 + SUtil.getConcat(op_servlet2) + "op=Export&format=PDF" +
         "&ID=" + pid + "&mode=" + mode;
      String label = catalog.getString("PDF");
      String icon = getResourceURI(bwf + "pdf.gif");

      // The PDF export uses uri when set and opens in its own window only when forced.
      if(forcePDFPopup) {
         page.setButton(8, uri2, label, icon, "pdf_export_win");
      }
      else {
         page.setButton(8, uri2, label, icon);
      }

      // refresh, only available if it's not archived
      if(!archived) {
         page.setButton(9, servlet + concatOp + "op=Refresh" + uPageID +
            "&ID=" + pid + "&pn=" + pn + "&mode=" + mode,
            catalog.getString("Refresh"), getResourceURI(bwf + "refresh.gif"));
      }

      // Save As needs a writable folder and a report that is neither archived nor a system report,
      // and it is hidden on the admin servlet.
      RepositoryEntry[] folders = engine.getFolders(principal, "w");
      boolean curr_folder = folders.length > 0;
      boolean show_save_as = !archived && curr_folder && !isSystem;

      if(show_save_as) {
         String sscript = "javascript: saveas('" + pid + "', '" + servlet + "', '" + Tool.byteEncode2(reptName) + "', '" + uPageID + "');";
         String clabel = catalog.getString("Save as");
         String img = (rctx != null && rctx.isChanged()) ? "save-as-changed.gif" : "save-as.gif";
         String saveAsImg = getResourceURI(bwf + img);

         if(!SUtil.isAdminServlet()) {
            page.setButton(10, sscript, clabel, saveAsImg);
         }
      }

      page.setButton(11, "javascript: exportReport('" + pid
                     + "', '" + (pn + 1) + "', '" + count + "', '"+dialogCss+"');",
                     catalog.getString("Export"),
                     getResourceURI(bwf + "export.gif"));

      // Mail defaults come from the user's environment. Subject and message are escaped for
      // JavaScript and then byte-encoded, and any CR and LF left become \r and \n so each literal
      // stays on one line.
      String toAddr = (String) UserEnv.getProperty(principal, "mail.to.address", "");
      String ccAddr = (String) UserEnv.getProperty(principal, "mail.cc.address", "");
      String bccAddr = (String) UserEnv.getProperty(principal, "mail.bcc.address", "");
      String fromAddr = (String) UserEnv.getProperty(principal, "mail.from.address", "");
      String subject = Tool.escapeJavascript((String) UserEnv.getProperty(principal, "mail.subject", ""));
      subject = Tool.byteEncode(subject);
      String msg = (String) UserEnv.getProperty(principal, "mail.message", "");
      msg = Tool.escapeJavascript(msg);
      msg = Tool.byteEncode(msg);
      msg = Tool.replaceAll(msg, "\r", "\\r");
      msg = Tool.replaceAll(msg, "\n", "\\n");

      // An empty from address falls back to the server's mail.from.address.
      if(fromAddr == null || fromAddr.equals("")) {
         fromAddr = SreeEnv.getProperty("mail.from.address", "");
      }

      page.writeScript("var toAdd = '" + Tool.escapeJavascript(toAddr) + "';\n");
      page.writeScript("var ccAdd = '" + Tool.escapeJavascript(ccAddr) + "';\n");
      page.writeScript("var bccAdd = '" + Tool.escapeJavascript(bccAddr) + "';\n");
      page.writeScript("var fromAdd = '" + Tool.escapeJavascript(fromAddr) + "';\n");
      page.writeScript("var subject = '" + subject + "';\n");
      page.writeScript("var msg = '" + msg + "';\n");
      page.writeScript("var mailzip = " + SreeEnv.getProperty("mail.zip", "false") + ";\n");
      page.setButton(12, "javascript: mailTo('" + pid + "','" +
                     servlet + "','"+dialogCss+"', fromAdd,'" + getEmailAddresses() + "', " +
                     "toAdd, ccAdd, bccAdd, subject, msg, mailzip);",
                     catalog.getString("Mail"),
                     getResourceURI(bwf + "mail.gif"));
      writeExportMailJS();

      String printScript =
         "javascript: sprint('" + pid + "', '" + (pn + 1) + "', '" + count + "', [";

      String[] printers = engine.getPrinters();

      for(int i = 0; i < printers.length; i++) {
         if(i > 0) {
            printScript += ",";
         }

         // Printer names are passed through HTMLUtil.escapeEscape before quoting.
         printScript += "'" + HTMLUtil.escapeEscape(printers[i]) + "'";
      }

      page.setButton(13, printScript + "],'"+dialogCss+"');",
                  catalog.getString("Server Print"),
                  getResourceURI(bwf + "sprinter.gif"));

      // print
      String ua = inserts.getProperty("User-Agent");

      // Print preview is left out when the user agent contains 'Mac'.
      if(ua == null || ua.indexOf("Mac") < 0) {
         page.setButton(22,
                        "javascript: previewprint('" + pid + "', '" + pn + "', '"+dialogCss+"');",
                        catalog.getString("Print"),
                        getResourceURI(bwf + "print.gif"));
      }

      if(mode == 0 && previousURL != null) {
         page.setButton(23, previousURL, catalog.getString("Return"), getResourceURI(bwf + "return.gif"));
      }

      // customize
      if(mode == 0 && !isSavedParameter) {
         if(ps != null && ps.getVisibleParameterCount() > 0) {
            page.setButton(14,
               "javascript: showParameters('" + pid + "', '" + "customize" +
               "', '" + uPageID + "',null,null,null,'" + servlet + "');",
               catalog.getString("Customize"),
               getResourceURI(bwf + "customize.gif"));
         }
         // map parameter sheets
         else if(engine.containsParameterSheet(id)) {
            page.setButton(14,
                           "javascript: showParameterSheets('" + pid + "', '" + uPageID + "', '" + servlet +"');",
                           catalog.getString("Customize"),
                           getResourceURI(bwf + "customize.gif"));
         }
      }

      // without frames, the TOC button is shown only when the report has headings
      if(!isFrameSupported()) {
         // Without frames, the TOC button needs headings; with frames, the explorer browser is
         // offered instead.
         if(had_toc) {
            page.setButton(15, "javascript: showToc('" + pid + "', '" +
                           uPageID + "', " + mode + ");",
                           catalog.getString("TOC"),
                           getResourceURI(bwf + "toc.gif"));
         }
      }
      // show explorer browser
      else {
         page.setButton(15, servlet + SUtil.getConcat(servlet) +
                        "op=explorer_load&ID=" + pid + "&mode=" + mode + "&uPID=" + _uPageID +
                        "&pn="+pn+"&view=browse",
                        catalog.getString("viewer.explorerService.title"),
                        getResourceURI(bwf + "explorer.gif"));
      }

      if(pageMenu != null) {
         page.setButton(16,
                        "javascript: show" + getPrefix() + "PageMenu(event);",
                        catalog.getString("Menu"),
                        getResourceURI(bwf + "menuarrow.gif"), true);
      }

      String onclick;

      // In preview of live content, Close closes the root window. Otherwise closeReplet gets an
      // op=Destroy URL for this report.
      if(isPreviewMode() && !isArchived()) {
         onclick = "javascript: getRoot(self).close()";
      }
      else {
         onclick = "javascript: void(closeReplet('" + pid + "', '" + servlet + "', '" +
            uPageID + "', '" + servlet + concatOp + "op=Destroy" + uPageID +
            "&ID=" + pid + "'))";
      }

      page.setButton(18, onclick,
                     catalog.getString("Close"),
                     getResourceURI(bwf + "close.gif"));

      // Ad Hoc button, only available if analytic is enabled
      try {
         if(!isPreviewMode() && isAnalyticEnabled()) {
            String aicon = getResourceURI(bwf + "composer.gif");
            String alabel = catalog.getString("Ad Hoc");
            String isSubreport = null;

            // a subreport of an archived report passes its label to the editor
            if(isArchived() && subreport) {
               isSubreport = "'" + catalog.getString("common.archive.subreport") + "'";
            }

            String func = "editReport('" + pid + "', '" + uPageID + "'," + pn + "," +
               "'" + op_servlet + "', " + isSubreport + ")";
            func = "javascript: void(" + func + ")";

            if(!SUtil.isAdminServlet()) {
               page.setButton(17, func, alabel, aicon);
            }
         }
      }
      catch(Exception ex) {
         SreeLog.print(ex.toString(), SreeLog.ERROR);
      }

      // Classes named in replet.viewer.actions come first, then the configured ViewerAction array,
      // and a class that fails to load is logged and skipped. Visible actions with parameters
      // prompt for them; others send a request named __user_action__ plus the action id.
      if(!archived) {
         // actions
         String acts = SreeEnv.getProperty("replet.viewer.actions", "");
         String[] classes = "".equals(acts) ? new String[0] : acts.split(",");

         for(int i = 0; i < actions.length + classes.length; i++) {
            ViewerAction action = null;

            if(i < classes.length) {
               String cls = classes[i];

               try {
                  action = (ViewerAction) Class.forName(cls).newInstance();
               }
               catch(Exception e) {
                  SreeLog.print(e, SreeLog.ERROR);
               }
            }
            else {
               action = actions[i - classes.length];
            }

            if(action != null) {
               if(action.isVisible(id, principal, engine)) {
                  RepletParameters arps = action.getParameters();
                  String label1 = Tool.byteEncode2(SUtil.getViewerActionID(action));
                  String script;

                  if(arps != null) {
                     script = "javascript: promptParameters('" + servlet + "', '" + pid +
                        "', '" + "__user_action__" + label1 + "', '" + uPageID + "');";
                  }
                  else {
                     script = "javascript: sendRequest('" + servlet + "', '" + pid +
                        "', '" + "__user_action__" + label1 + "', [],'" +
                        uPageID + "');";
                  }

                  String label2 = action.getLabel();
                  String icon1 = getResourceURI(action.getIconResource());
                  page.setUserButton(action.getClass().getName(), script,
                                     label2, icon1);
               }
            }
         }
      }
   }

   /**
    * Write the body tag.
    */
   protected void writeBodyTag(DHTMLPage page) {
      String bgcolor = "";

      // The page background is used only when it is a Color. The body wires initReportPage, an
      // optional resize callback and unLoadPage.
      if(pagebg instanceof Color) {
         bgcolor = "bgcolor=\"#" +
                  Tool.colorToHTMLString((Color) pagebg) + "\"";
      }

      page.writeBodyTag("<BODY " + bgcolor + " leftmargin=\"0\" topmargin=\"0\" " +
                        "marginwidth=\"0\" marginheight=\"0\" " +
                        "oncontextmenu=\"return " + isContextMenuEnabled() + ";\" " +
                        "onload=\"initReportPage()\" " +
                        "onResize=\"if(this.resizeCallback) resizeCallback();\" " +
                        "onUnLoad=\"unLoadPage();\">");
   }

   /**
    * By default no context menu (right button popup).
    */
   protected boolean isContextMenuEnabled() {
      // The right-click menu is suppressed unless html.context.menu is exactly "true".
      return SreeEnv.getProperty("html.context.menu", "false").equals("true");
   }

   /**
    * Write a toolbar button, as text or as an image.
    */
   protected void writeToolBarButton(PrintWriter writer, String script,
      String label, String url, boolean active)
   {
      // Inactive buttons get no link. As images they use the _d variant of the icon, found before
      // .gif or its encoded form %2egif; for example .../next.gif becomes .../next_d.gif. In text
      // mode an inactive label is drawn in the background colour.
      writer.print("<td class=\"toolbar\" nowrap valign=\"middle\">");
      boolean text = SreeEnv.getProperty("html.toolbar.text", "false").equalsIgnoreCase("true");

      if(active) {
         writer.print("<a href=\"" + script + "\" >");
      }

      if(text) {
         String fcolor = SreeEnv.getProperty("html.toolbar.font", "000000");
         String bcolor = SreeEnv.getProperty("html.toolbar.background", "F3F3EE");

         if(fcolor.startsWith("#")) {
            fcolor = fcolor.substring(1);
         }

         if(bcolor.startsWith("#")) {
            bcolor = bcolor.substring(1);
         }

         if(active) {
            writer.print("<font color=\"#" + fcolor + "\">" +
                         "<b>" + label + "</b>" + "</font>");
         }
         else {
            writer.print("<font color=\"#" + bcolor + "\">" +
                         "<b>" + label + "</b>" + "</font>");
         }
      }
      else {
         if(!active) {
            int idx = url.indexOf(".gif");

            if(idx < 0) {
               idx = url.indexOf("%2egif");
            }

            if(idx > 0) {
               url = url.substring(0, idx) + "_d" + url.substring(idx);
            }
         }

         writer.print("<img src=\"" + url + "\" border=\"0\" " +
                      "alt=\"" + catalog.getString(label) + "\" " +
                      "title=\"" + catalog.getString(label) + "\">");
      }

      if(active) {
         writer.print("</a>");
      }

      writer.println("&nbsp;&nbsp;\n</td>");
      writer.flush();
   }

   /**
    * Get the prefix.
    */
   @Override
   protected String getPrefix() {
      // report.prefix is prepended to form, menu, map and zoom names, and is empty by default.
      return inserts.getProperty("report.prefix", "");
   }

   /**
    * Get the script that will deselect the choice for optional form elements.
    */
   private String getDeselectChoiceScript() {
      // For each choice list without a stored selection in sidxmap, keyed form.name, emits a
      // guarded statement setting selectedIndex to -1 on the prefixed form.
      StringBuffer script = new StringBuffer();

      for(int i = 0; i < page.getPaintableCount(); i++) {
         BasePaintable bp = (BasePaintable) page.getPaintable(i);

         if(!(bp instanceof PainterPaintable)) {
            continue;
         }

         Painter painter = ((PainterPaintable) bp).getPainter();

         if(!(painter instanceof ChoicePainter)) {
            continue;
         }

         ChoicePainter choice = (ChoicePainter) painter;

         String key = choice.getForm() + "." + choice.getName();
         Integer val = (Integer) sidxmap.get(key);

         if(val == null) {
            script.append("\n");
            script.append("try {");
            script.append("document.forms[\"");
            script.append(getPrefix());
            script.append(choice.getForm());
            script.append("\"].");
            script.append(choice.getName());
            script.append(".selectedIndex = -1;");
            script.append("}");
            script.append("catch(e) {}");
         }
      }

      return script.toString();
   }

   /**
    * Get a comma separated string listing the names of the optional form
    * elements in this page.
    * @param quot true to quote, false to byte encode.
    */
   private String getOptionalName(boolean quot) {
      // quot=true gives 'f.a','f.b' for the script resource, and false gives byte-encoded names
      // for the hidden field. Date combos list three names. Example: an optional date field f.d
      // gives f.d, f.d_display and f.d_input. The trailing comma is removed at the end.
      StringBuffer list = new StringBuffer();

      for(int i = 0; i < page.getPaintableCount(); i++) {
         BasePaintable bp = (BasePaintable) page.getPaintable(i);
         ReportElement elem = bp.getElement();
         boolean opt = false;

         if(elem instanceof FieldElement) {
            ((PainterPaintable) bp).getPainter();

            if(elem instanceof OptionalElement) {
               opt = ((OptionalElement) elem).isOptional();
            }
         }

         if(opt) {
            FieldElement fe = (FieldElement) elem;
            String name = fe.getForm() + "." + fe.getName();
            String[] postfix = {""};

            if(elem instanceof DateComboElement) {
               postfix = new String[] {"", "_display", "_input"};
            }

            for(int j = 0; j < postfix.length; j++) {
               String name2 = name + postfix[j];

               if(quot) {
                  list.append("'" + name2 + "'");
               }
               else {
                  list.append(Tool.byteEncode2(name2));
               }

               list.append(",");
            }
         }
      }

      if(list.length() > 0) {
         list.deleteCharAt(list.length() - 1);
      }

      return list.toString();
   }

   /**
    * Get a comma separated string listing the form field names with their
    * stage flow level.
    * @param quot true to quote, false to byte encode.
    */
   private String getFiledElementStage(boolean quot) {
      // Radio buttons are named by their group, so the whole group shares one entry. Only fields
      // with a __FENDATO_STAGE_FLOW_LEVEL__ hidden value are listed, as form.name:value.
      StringBuffer list = new StringBuffer();

      for(int i = 0; i < page.getPaintableCount(); i++) {
         BasePaintable bp = (BasePaintable) page.getPaintable(i);
         ReportElement elem = bp.getElement();

         if(elem instanceof FieldElement) {
            FieldPainter painter = (FieldPainter)
               ((FieldElement) elem).getPainter();
            String name = painter instanceof RadioButtonPainter ?
               ((RadioButtonPainter) painter).getGroup() : painter.getName();
            name = painter.getForm() + "." + name;

            Object obj = painter.getHiddenField("__FENDATO_STAGE_FLOW_LEVEL__");

            String flowLevel = obj == null ? null : (String) obj;

            if(flowLevel != null) {
               if(quot) {
                  list.append("'" + name + ":" + flowLevel + "'");
               }
               else {
                  list.append(Tool.byteEncode2(name + ":" + flowLevel));
               }

               list.append(",");
            }
         }
      }

      if(list.length() > 0) {
         list.deleteCharAt(list.length() - 1);
      }

      return list.toString();
   }

   /**
    * Get a comma separated string listing the warning messages of the
    * required form elements in this page.
    */
   private String getWarningMessages() {
      // Lists elements that are neither optional nor on the default warning, each as
      // 'form.name^_^message'. Date combos add _display and _input variants.
      StringBuffer msg = new StringBuffer();

      for(int i = 0; i < page.getPaintableCount(); i++) {
         BasePaintable bp = (BasePaintable) page.getPaintable(i);
         ReportElement elem = bp.getElement();

         if(!(elem instanceof OptionalElement)) {
            continue;
         }

         OptionalElement input = (OptionalElement) elem;
         boolean def = input.isOptional() || input.isWarningDefault();

         if(!def) {
            String name;
            String[] postfix = {""};

            if(elem instanceof DateComboElement) {
               postfix = new String[] {"", "_display", "_input"};
            }

            for(int j = 0; j < postfix.length; j++) {
               name = input.getForm() + "." + input.getName() + postfix[j];
               msg.append("'" + name + "^_^" + input.getWarningMessage() +
                     "'" + ",");
            }
         }
      }

      if(msg.length() > 0) {
         msg.deleteCharAt(msg.length() - 1);
      }

      return msg.toString();
   }

   /**
    * Get the link command.
    */
   private String getLink(Paintable obj, ElemLoc loc) {
      // An explicit hyperlink wins. Otherwise a command registered by event handlers in linkmap is
      // used, falling back to the hyperlink arrays. Tables look up the cell at (loc.y, loc.x).
      Hyperlink.Ref ref = null;
      Hyperlink.Ref[] refs = new Hyperlink.Ref[0];

      if(obj instanceof TablePaintable) {
         ref = ((TablePaintable) obj).getHyperlink(loc.y, loc.x);
         refs = ((TablePaintable) obj).getHyperlinks(loc.y, loc.x);
      }
      else if(obj instanceof PainterPaintable) {
         ref = ((PainterPaintable) obj).getHyperlink();
         refs = ((PainterPaintable) obj).getHyperlinks();
      }
      else if(obj instanceof TextPaintable) {
         ref = ((TextPaintable) obj).getHyperlink();
         refs = ((TextPaintable) obj).getHyperlinks();
      }

      String link;

      if(ref != null) {
         link = getCommand(refs);
      }
      else {
         link = linkmap.get(loc);

         if(link == null || link.length() == 0) {
            link = getCommand(refs);
         }
      }

      return link;
   }

   /**
    * Get the tool tip from the links.
    */
   private String getToolTip(Hyperlink.Ref[] refs) {
      // Joins non-null tooltips with '/', then trims one leading and one trailing '/'. Example:
      // tips 'A', null and 'B' give 'A/B', and a single tip '/x/' gives 'x'.
      String tip = null;

      if(refs == null || refs.length == 0) {
         return tip;
      }

      for(int i = 0; i < refs.length; i++) {
         String tips = refs[i].getToolTip();

         tip = tip == null ? tips : tips == null ? tip : tip + "/" + tips;
      }

      if(tip != null && tip.length() > 0) {
         if(tip.charAt(tip.length() - 1) == '/') {
            tip = tip.substring(0, tip.length() - 1);
         }
      }

      if(tip != null && tip.length() > 0) {
         if(tip.charAt(0) == '/') {
            tip = tip.substring(1, tip.length());
         }
      }

      return tip;
   }
  /**
   * Get the tooltip for the paintable components.
   */
  private String getToolTip(Paintable paintable, ElemLoc loc) {
    // Falls back to the text of a window.status="..." assignment in the mouse-enter command, the
    // form ShowStatus produces. Example: an entermap value window.status="Sales"; gives the
    // tooltip Sales.
    String tip2 = null;
    Hyperlink.Ref[] hyperlinks = null;
    Object obj = null;

    if(paintable instanceof TablePaintable) {
      TablePaintable p = (TablePaintable) paintable;
      hyperlinks = p.getHyperlinks(loc.y, loc.x);
    }
    else if(paintable instanceof PainterPaintable) {
      hyperlinks = ((PainterPaintable)paintable).getHyperlinks();
    }
    else if(paintable instanceof TextPaintable) {
      hyperlinks = ((TextPaintable)paintable).getHyperlinks();
    }

    tip2 = getToolTip(hyperlinks);

    if(tip2 == null) {
      String tip = entermap.get(loc);
      int tipIndex = tip == null ? -1 : tip.indexOf("window.status=");

      if(tipIndex >= 0) {
	int tipIndex2 = tip.indexOf('"', tipIndex + 12);
	int tipIndex3 = tip.indexOf('"', tipIndex2 + 1);

	if(tipIndex2 > 0 && tipIndex3 > tipIndex2) {
	  tip2 = tip.substring(tipIndex2 + 1, tipIndex3);
	}
      }
    }

    return tip2;
  }

  private boolean isServletParam(String name) {
    // Names already in the servlet URL's query are reserved; getParameterString leaves them out of
    // link parameters.
    return servletParams.contains(name);
  }

  /**
   * Labels are localized, and a trailing '...' is removed before the lookup and added back. Text
   * mode writes a coloured link, and image mode points at the button-set resource with the given
   * file name.
   */
  private String getToolbarButton(String link, String name, String filename) {
    String img = "";
    boolean textOption = SreeEnv.getProperty("html.toolbar.text", "false")
	                        .equalsIgnoreCase("true");
    String label = name;

    if(name.endsWith("...")) {
      label = name.substring(0, name.lastIndexOf("..."));
      label = catalog.getString(label);
      label += "...";
    }
    else {
      label = catalog.getString(label);
    }

    if(textOption) {
      String clr = SreeEnv.getProperty("html.toolbar.font",
	                              "000000");

      // It's the CSS string
      if(clr.startsWith("#")) {
	 clr = clr.substring(1);
      }

      img += "<A HREF=\"" + link + "\">";
      img += "<font color=\"#" + clr + "\"><b>" + label + "</b></font>";
      img += "</A>";
    }
    else {
      String prev = uri == null ? servlet : uri;
      String imgsrc = prev + SUtil.getConcat(prev);
      String buttonset = SreeEnv.getProperty("repository.buttonset",
				       "/fendato/sree/web/images/buttonsets/");

      imgsrc += "op=Resource&name=" + buttonset + filename;
      img += "<a href=\"" + link + ";\">";
      img += "<img src=\"" + imgsrc + "\" border=\"0\" alt=\"" + label +
             "\" title=\"" + label + "\">";
      img += "</a>";
    }

    return img;
  }

  /**
   * Walks every paintable of every page and collects first-row text from the header columns and
   * visible columns of tables that have headers. Properties removes duplicates, and the result is
   * sorted. The empty key always adds an empty entry, and with an unknown (negative) page count
   * the walk stops at the first missing page.
   */
  private String[] getTableHeaderColNames() throws IOException {
    int pcount = engine.getPageCount(id);
    PageLocation loc = new PageLocation();
    StylePage page = null;
    Properties props = new Properties();
    props.setProperty("", "");

    while(loc.getPageIndex() < pcount || pcount < 0) {
      if(loc.getPageIndex() != -1) {
	page = engine.getPage(id, loc.getPageIndex());

	if(page == null) {
	  break;
	}
      }

      if(loc.getPaintableIndex() >= 0) {
	Paintable paintable = page.getPaintable(loc.getPaintableIndex());

	if(paintable instanceof TablePaintable) {
	  TableLens table = ((TablePaintable)paintable).getTable();

	  if(table.getHeaderRowCount() > 0) {
	    Rectangle bounds = ((TablePaintable)paintable).getTableRegion();
	    int[][] intervals = {{0, table.getHeaderColCount()},
				 {bounds.x, bounds.x + bounds.width}};

	    for(int i = 0; i < intervals.length; i++) {
	      for(int j = intervals[i][0]; j < intervals[i][1]; j++) {
		Object obj = table.getObject(0, j);

		if(obj != null) {
		  props.setProperty(obj.toString(), obj.toString());
		}
	      }
	    }
	  }
	}
      }

      // Advances to the next paintable, and past the last one to paintable 0 of the next page.
      loc.setPaintableIndex(loc.getPaintableIndex() + 1);

      if(loc.getPaintableIndex() >= page.getPaintableCount()) {
	loc.setPageIndex(loc.getPageIndex() + 1);
	loc.setPaintableIndex(0);
      }
    }

    String[] arr = new String[props.size()];
    arr = props.values().toArray(arr);
    Tool.qsort(arr, true);

    return arr;
  }

  /**
   * Localizes each '/'-separated part. My-report paths use srv, the viewer catalog, and others use
   * html, the report catalog. Example: 'Sales/Q1' gives the two translated parts joined by '/';
   * '/' and '' are returned unchanged.
   */
  private String localize(String str, Catalog srv, Catalog html) {
    if("/".equals(str) || "".equals(str)) {
      return str;
    }

    String[] arr = Tool.split(str, "/");
    String result = "";

    for(int i = 0; i < arr.length; i++) {
      if(SUtil.isMyReport(str)) {
	result += srv.getString(arr[i]);
      }
      else {
	result += html.getString(arr[i]);
      }

      if(i < arr.length - 1) {
	result += "/";
      }
   }

   return result;
  }

  // compare the page location
  protected Comparator pageLocationComp = new Comparator() {
      // Orders by page index and then paintable index and ignores the row, so two highlights in
      // one table compare equal and binarySearch can find either.
      public int compare(Object o1, Object o2) {
         PageLocation l1 = (PageLocation) o1;
         PageLocation l2 = (PageLocation) o2;

         if(l1.getPageIndex() < l2.getPageIndex()) {
            return -1;
         }
         else if(l1.getPageIndex() > l2.getPageIndex()) {
            return 1;
         }

         if(l1.getPaintableIndex() < l2.getPaintableIndex()) {
            return -1;
         }
         else if(l1.getPaintableIndex() > l2.getPaintableIndex()) {
            return 1;
         }

         return 0;
      }
  };

  /**
   * Generated once per generator from the current time and then reused, so every tcs_ id written
   * on cells matches the rules written by writeStyles.
   */
  protected String getCSSReportID() {
    if(cssReportID == null) {
      cssReportID = "rcss" + System.currentTimeMillis();
    }

    return cssReportID;
  }

  public void setPreviousURL(String previousURL) {
    this.previousURL = previousURL;
  }
  static Image newlineMarker = null;

  static {
      // Fills formatOpts in step with formatTypes, giving the option value of each export type.
      for(int i = 0; i < formatTypes.length; i++) {
          formatOpts[i] = Builder.getFormatOption(formatTypes[i]);
      }
  }
  static int winidx = 1;
  private String cssReportID = null; // previous page link
}
