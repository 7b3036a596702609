package fendato.sree.web;
import fendato.report.LinkedShapePainter;
import fendato.report.Paintable;
import fendato.report.Painter;
import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.StylePage;
import fendato.report.internal.BaseElement;
import fendato.report.internal.FieldPainter;
import fendato.report.internal.HTMLWriter;
import fendato.report.internal.LinkedShapePainterPaintable;
import fendato.report.internal.PainterPaintable;
import fendato.report.io.Builder;
import fendato.sree.AnalyticRepository;
import fendato.sree.RepletCommand;
import fendato.sree.RepletContext;
import fendato.sree.RepletRepository;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.ViewerAction;
import fendato.sree.internal.ElementIdentity;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.SearchInfo;
import fendato.util.Catalog;
import fendato.util.OrderedMap;
import fendato.util.Tool;
import java.awt.Dimension;
import java.awt.Shape;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.security.Principal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Generates the HTML content of a report page.
 */
public class PageGenerator extends HTMLWriter {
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
		super(page, pn);

		this.servlet = servlet;
		servletParams.clear();

		if (servlet != null) {
			// Records only the names of query parameters that have an '='. A trailing '?' with
			// nothing after it is skipped.
			int qindex = servlet.indexOf('?');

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
		catalog = Catalog.getCatalog(principal);
		userCatalog = Catalog.getCatalog(principal, Catalog.REPORT);
		concatOp = SUtil.getConcat(servlet);
		// Localized labels, one per entry and in the same order as formatTypes.
		formatStrs = new String[formatTypes.length];

		for (int i = 0; i < formatTypes.length; i++) {
			formatStrs[i] = catalog.getString(Builder.getFormatString(formatTypes[i]));
		}

		// Any failure here, including an engine that is not an AnalyticRepository, is only logged.
		// Fields not yet assigned keep their defaults, so layoutOk stays true and rtype stays
		// null.
		try {
			AnalyticRepository areng = (AnalyticRepository) engine;

			bursting = "true".equals(areng.getReportProperty(id, "Bursting"));
			subreport = "true".equals(areng.getReportProperty(id, "subReport"));

			RepletContext cxt = areng.getRepletContext(id);
			isSystem = cxt.isSystem();
			paramOnly = cxt.isParamOnly();

			if (isAnalyticBarAvailable()) {
				elemtypes = areng.getElementList(id, true);
			}

			Serializable isMetaTemp = ((AnalyticRepository) engine)
					.getObject("isFromMetaTemplate", id, "");
			// Anything other than a Boolean true counts as not built from a meta template.
			fromMetaTemplate = isMetaTemp instanceof Boolean && (Boolean) isMetaTemp;

			// form layout is only supported for reports not built from a meta template
			Serializable retObj = ((AnalyticRepository) engine)
					.getObject("isLayoutSupported", id.toString(), null);
			layoutOk = retObj instanceof Boolean && (Boolean) retObj && !fromMetaTemplate;
			rtype = fromMetaTemplate ? "tabularFromMeta" : "tabular";
		} catch(java.lang.Exception ex) {
			SreeLog.print(ex, 4);
		}

		dialogCss = getResourceURI(SreeEnv.getProperty("html.tool.dialog.css",
														 "/fendato/sree/internal/markup/default.css"));

		// ignore the margin left on the generated page
		if ("true".equals(SreeEnv.getProperty("html.margin.ignore", "true"))) {
			// Moves content left by the smallest paintable x, capped at 72 and less 21. For
			// example, minx 90 gives 72 - 21 = 51. Minx 10 gives -11, which becomes 0 in normal
			// mode but stays -11 in edit mode, where the floor is -21. An empty page leaves minx
			// at Integer.MAX_VALUE, so the shift is 51.
			int minx = Integer.MAX_VALUE;

			// find mininum upper-left x position
			for (int i = 0; i < page.getPaintableCount(); i++) {
				minx = Math.min(page.getPaintable(i).getLocation().x, minx);
			}

			int max = isComposeTime() ? 21 : 0;
			xadj = Math.min(72, minx);
			xadj = Math.max(xadj - 21, -max);
			pwadj = xadj;
		}

		// Keeps the unzoomed ratios so setZoom always scales from these bases. Repeated calls do
		// not compound: zoom 1.5 then 2 gives twice the base, not three times.
		o_xratio = xratio;
		o_yratio = yratio;
		o_tableratio = tableratio;

		// A zoom value that cannot be parsed is logged and the zoom stays 1.
		String zstr = inserts.getProperty("reportZoom");

		if (zstr != null) {
			try {
				setZoom(Double.parseDouble(zstr));
			} catch(Exception ex) {
				SreeLog.print(ex, 2);
			}
		}
	}

	/**
	 * Set the zoom ratio.
	 */
	public void setZoom(double zoom) {
		// Replaces the previous zoom rather than multiplying it. Font sizes and the page dimension
		// reported by generate both follow these ratios.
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
		super.processPaintable(obj);

		// register Paintable by element id
		if(paintablemap == null) {
			paintablemap = new Hashtable();
		}

		ReportElement elem = obj.getElement();
		String eid = (elem == null) ? null : elem.getID();

		if (eid != null) {
			Vector plist = null;

			if ((plist = (Vector)paintablemap.get(eid)) == null) {
				plist = new Vector();
			}

			plist.add(obj);
			paintablemap.put(eid, plist);
		}
	}

	/**
	 * Get scaled font size.
	 */
	protected float getFontSize(double size) {
		return super.getFontSize(size * zoom);
	}

	/**
	 * Test if in preview mode.
	 */
	public boolean isPreviewMode() {
		return mode == PREVIEW_MODE;
	}

	/**
	 * Test if wizard authoring is active.
	 */
	public boolean isComposeTime() {
		return mode == EDIT_MODE;
	}

	/**
	 * Get the report mode.
	 */
	public int getReportMode() {
		return rmode;
	}

	/**
	 * Set the report mode.
	 */
	public void setReportMode(int mode) {
		rmode = mode;
	}

	/**
	 * Set the runtime id.
	 */
	public void setRepletId(Object id) {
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
		this.dhtml = page;

		// Without this guard the DHTML page keeps whatever resource URI it already had.
		if (uri != null) {
			page.setResourceURI(uri);
		}

		// A missing page produces only a not-found notice; no header, script, style or page-count
		// output is written.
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

		// Cleared so that generating again with the same generator does not reuse commands from an
		// earlier run.
		menumap.clear();
		linkmap.clear();
		entermap.clear();
		exitmap.clear();
		reqmap.clear();

		// The report name is set from the alias before report.title may replace it, so only the
		// title can differ from it.
		page.setReportName(alias);

		if (this.page.getProperty("report.title") != null) {
			alias = (String) this.page.getProperty("report.title");
		}

		if (alias != null) {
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

		// Uses the report of the first paintable whose element is a BaseElement with a non-null
		// report.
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
		writer.println("function show" + getPrefix() + "PageMenu(event) {");
		writer.println("   " + getPrefix() + "pagemenu.toggle(event);");
		writer.println("   setTimeout(\"" + getPrefix() + "pagemenu.hide()\", 3000);");
		writer.println("}");
		writer.println("</script>");
		writer.flush();

		writer = page.getImportsWriter();
		writeImports(writer);
		writer.flush();

		writer = page.getScriptWriter();
		writeScript(writer);
		writer.flush();

		// Runs after the maps were cleared and before the on-load script, toolbar and content are
		// written.
		processHyperlinks();
		processClientEvents();

		writer = page.getOnLoadScriptWriter();
		writeOnLoadScript(writer);
		writer.flush();

		writeBodyTag(page);

		writeToolBar(page, pagemenu);

		writer = page.getBodyWriter();
		writePageStart(writer);
		writer.flush();

		writeContentStart(writer);
		writeContent(writer, pagemenu);
		writeContentEnd(writer);
		writer.flush();

		writeFormJS();

		writePageEnd(writer);
		writer.flush();

		writeLastSearchCondition(writer);
		writer.flush();

		writer = page.getStylesWriter();
		writeStyles(writer);
		writePageStyles(writer);
		writer.flush();

		// pn is zero-based; the page shows it one-based.
		page.setPageNumber(pn + 1);
		page.setPageCount(engine.getPageCount(id));
		Dimension dim = this.page.getPageDimension();
		// Scaled by the current ratios, so the reported size includes the zoom.
		page.setPageDimension(new Dimension(
				(int)Math.round(dim.width * xratio),
				(int)Math.round(dim.height * yratio)));
	}

	/**
	 * Prepare linked shape command.
	 */
	protected void prepareLinkedShapeCommand(LinkedShapePainterPaintable lpp,
											 ElemLoc el, RepletCommand cmd) {
		String fieldName = lpp.getElement().getFullName();
		LinkedShapePainter pntr =
				(LinkedShapePainter) lpp.getPainter();
		LinkedShapePainter npntr =
				(LinkedShapePainter) getScaledPainterPaintable(lpp).getPainter();
		// Shape commands are grouped per field full name. The OrderedMap keeps shapes in the order
		// they were first added.
		Map cmdMap = (Map) imgmapmap.get(fieldName);
		if (cmdMap == null) {
			imgmapmap.put(fieldName, cmdMap = new OrderedMap());
		}
		// Shapes come from the scaled painter, so they match the zoomed output.
		Shape[] shapes = npntr.getShapes(el.y, el.x);
		for (int i=0; i<shapes.length; i++) {
			LinkedShapeCommand lsc = (LinkedShapeCommand)cmdMap.get(shapes[i]);
			// An existing entry is reused, so only cmd is replaced and the alt, enter and exit
			// commands stay.
			if (lsc == null) lsc = new LinkedShapeCommand();
			lsc.cmd = getCommand(cmd);
			cmdMap.put(shapes[i], lsc);
		}
	}

	/**
	 * Generate the content of the page shown on load.
	 */
	public void generateOnLoadPage(DHTMLPage page) throws IOException {
		generate(page);
	}

	/**
	 * fetch OnSubmit scripts contained in Field Painters
	 */
	protected Map fetchOnSubmitScripts() {
		String ename;
		// Keyed by field name; when two fields share a name, the one later in paint order wins.
		Map scripts = new HashMap();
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
		String ename;
		// Same as fetchOnSubmitScripts, but collects mouse-down scripts.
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
				// Any connector other than "or" is written as 0.
				int logi = (lastSearch.getLogi(i).equals("or")) ? 1 : 0;
				// The index i and logi are integers and are written without encoding; the string
				// values are encoded.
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
		String str = String.valueOf(value);
		StringBuilder sb = new StringBuilder(str.length());

		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);

			switch (c) {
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
	 * The bottom toolbar uses a "_b" suffix so both spans can appear on one page with distinct
	 * ids.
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
	protected Hashtable menumap = new Hashtable();
	protected CommandMap linkmap = new CommandMap();
	protected CommandMap entermap = new CommandMap();
	protected CommandMap exitmap = new CommandMap();
	protected Hashtable reqmap = new Hashtable();
	protected Hashtable imgmapmap = new Hashtable();
	protected DHTMLPage dhtml;
	protected ElementIdentity[] elemtypes;
	protected Catalog catalog = null;
	protected Catalog userCatalog = null;
	protected String concatOp = "?";
	protected int pwadj;
	protected boolean fromMetaTemplate = false;
	protected String rtype;

	/**
	 * Left offset from the margin adjustment in the constructor; pwadj starts with the same value.
	 */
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
	/**
	 * Parameter names already present in the servlet query string.
	 */
	private HashSet servletParams = new HashSet(); // original servlet parameters
	private String pagemenu = null; // page menu id
	private int rmode = PREVIEW_MODE; // preview mode
	private double zoom = 1;

	/**
	 * Base ratios captured for zoom scaling; the constructor sets them again before any zoom is
	 * applied.
	 */
	private double o_xratio = xratio;
	private double o_yratio = yratio;
	private double o_tableratio = tableratio;

	private String oldAction; // previous action
	private Hashtable paintablemap; // Paintable map

	/**
	 * Values for the constructor's mode argument and for the report mode. isComposeTime tests
	 * EDIT_MODE and isPreviewMode tests PREVIEW_MODE.
	 */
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
}
