package fendato.report.internal;

import fendato.report.LibManager;
import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.SectionBand;
import fendato.report.Size;
import fendato.report.StylePage;
import fendato.report.SubreportElement;
import fendato.report.XSessionManager;
import fendato.report.event.ExecuteEvent;
import fendato.report.event.ExecuteListener;
import fendato.report.io.Builder;
import fendato.uql.VariableTable;
import fendato.util.Catalog;
import fendato.util.DataSpace;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An element that embeds another report as a subreport.
 */
public class SubreportElementDef extends BaseElement
	implements SubreportElement {
    /**
     * Create a subreport element with empty subreport.
     */
    public SubreportElementDef(ReportSheet report) {
	// No template is set, so getSubreport returns null until setSubreport or setResource is
	// called.
	super(report, true);
    }

    /**
     * Get the report sheet object for this subreport element.
     */
    public ReportSheet getSubreport() {
        return getSubreport(false);
    }

    /**
     * Get the report sheet object for this subreport element.
     * @param noexec true to return the executed report instance if one
     * is available.
     */
    public ReportSheet getSubreport(boolean noexec) {
        // The executed copy exists only after execute has run since the last resetPrint; otherwise
        // the template instance is returned.
        if(noexec && rreport != null) {
            return rreport;
        }

        // lastFile is recorded only at design time, so this applies only there: a template file
        // changed on disk after the last read is read again.
        if(lastFile != null && lastFile.lastModified() > lastModified) {
            try {
                readTemplate(template);
            }
            catch(Exception e) {
                ReportLog.print(e, ReportLog.TRACE);
            }
        }

	// Loads on first access when a template path is set but no read has succeeded; warn is true
	// here, so a missing bean is logged.
	if(subreport == null && !loaded && template != null) {
	    try {
		setResource(template, frombean, true);
	    }
	    catch(Exception e) {
		ReportLog.print(e, ReportLog.ERROR);
	    }
	}

	return subreport;
    }

    /**
     * Set the report sheet object for this subreport element.
     */
    public void setSubreport(ReportSheet subreport) {
	// Assigned before initElements, which reads it back through getSubreport; the argument must
	// not be null. The parent's autoWidth setting is copied into the embedded report.
	this.subreport = subreport;
	subreport.setProperty("autoWidth",
			      getReport().getProperty("autoWidth"));
	subreport.setParentScope(this);
        subreport.setSubreport(true);
        initElements();
    }

    /**
     * Set the ID of this element.
     */
    @Override
    public void setID(String id) {
        String oid = getID();
        super.setID(id);

        // Child full names are built from this element's name, so they are requalified only on a
        // real change; id must not be null.
        if(!id.equals(oid)) {
            initElements();
        }
    }

    /**
     * Set full name of this element.
     */
    @Override
    public void setFullName(String name) {
        String oname = getFullName();
        super.setFullName(name);

        // name must not be null; children are requalified only when the name changes.
        if(!name.equals(oname)) {
            initElements();
        }
    }

    /**
     * Initialize child elements.
     */
    private void initElements() {
        // May load the template, and that load calls back here through setSubreport.
        ReportSheet report = getSubreport();

        if(report != null) {
            // qualify the child element names with this element's full name
            Enumeration<?> elems = ElementIterator.elements(report, false, 8);

            while(elems.hasMoreElements()) {
                ReportElement elem = (ReportElement) elems.nextElement();
                // With full name "sub1", a child with ID "Text1" becomes "sub1.Text1".
                elem.setFullName(getFullName() + "." + elem.getID());

                if(elem instanceof BaseElement) {
                    ((BaseElement) elem).getElementInfo().setInSubreport(true);
                }
            }
        }
    }

    /**
     * Get all the parameter variables from this subreport. These
     * will usually be set by the enclosing section band.
     */
    public String[] getParameters() {
	// Order follows the Hashtable's enumeration, which is unspecified and not insertion order.
	String[] params = new String[linkmap.size()];
	Enumeration<String> e = linkmap.keys();

	for(int i = 0; e.hasMoreElements(); i++) {
	    params[i] = e.nextElement();
	}

	return params;
    }

    /**
     * Get the binding from a parameter variable in subreport to a column
     * or an object in the parent scope.
     * @param param the name of the variable on the subreport.
     * @return the column name or object on the parent scope.
     */
    public String getParameterLink(String param) {
	return linkmap.get(param);
    }

    /**
     * Set the binding from a parameter variable to a column or an object
     * in the parent scope.
     * @param param the name of the variable on the subreport.
     * @param link the column name or object on the parent scope.
     */
    public void setParameterLink(String param, String link) {
	// A null link removes the parameter, so it no longer appears in getParameters.
	if(link == null) {
	    linkmap.remove(param);
	}
	else {
	    linkmap.put(param, link);
	}
    }

    /**
     * Remove all parameter links.
     */
    public void removeAllParameterLinks() {
	linkmap.clear();
    }

    /**
     * Set if the page numbering is shared between parent and this subreport.
     */
    public void setSharedPageNumber(boolean shared) {
        this.sharedPageNumber = shared;
    }

    /**
     * Check if page numbers are shared between parent and this subreport.
     */
    public boolean isSharedPageNumber() {
        return sharedPageNumber;
    }

    /**
     * Reset element for new print job.
     */
    @Override
    public void resetPrint() {
        // Makes the next print execute a fresh copy of the subreport.
        first = true;
        finished = false;
        rreport = null;
    }

    /**
     * Check if this element supports flow layout.
     */
    @Override
    public boolean isFlowControl() {
	return false;
    }

    /**
     * Check if this element is the last one on its line.
     */
    @Override
    public boolean isLastOnLine() {
	return true;
    }

    /**
     * Return true if this element is continued on the next page.
     * This is called after calling the print method and returning the
     * next page is needed flag.
     */
    @Override
    public boolean isContinuation() {
	// True only after the subreport has been executed and before the page on which it reports no
	// more content.
	return !first && !finished;
    }

    /**
     * Get the preferred size of this element.
     */
    @Override
    public Size getPreferredSize() {
	// 400 wide and DEF_H (5) high; the real height comes from the subreport's own pages.
	return new Size(400.0F, (float) DEF_H);
    }

    /**
     * Print the subreport, or a placeholder at design time.
     */
    @Override
    public boolean print(final StylePage page, ReportSheet fr) {
	super.print(page, fr);

	if(!checkVisible()) {
	    return false;
	}

	// At design time only a placeholder is drawn, and the subreport is never executed.
	if(fr.isDesignTime()) {
	    Rectangle box = fr.printBox;
	    // The placeholder is 5 high, matching the 5 the print head is advanced below.
	    final Rectangle bounds = new Rectangle(box.x, box.y, box.width, 5);

	    page.addPaintable(new BasePaintable(this) {
		    public void paint(Graphics g) {
			// Color and font are restored after drawing, so later paintables on the same graphics
			// are unaffected.
			Color scolor = g.getColor();
			Font sfont = g.getFont();

			// Created once and reused for every later paint.
			if(titleFont == null) {
			    titleFont = new Font("Dialog", Font.BOLD, 10);
			}

			g.setFont(titleFont);
			g.setColor(Color.darkGray);
			g.drawString(Catalog.getCatalog().getString("<<Subreport>>"),
			     bounds.x + 2, bounds.y + 10);
			g.setColor(scolor);
			g.setFont(sfont);
		    }

		    public Rectangle getBounds() {
			return bounds;
		    }

		    public void setLocation(Point pt) {
			bounds.x = pt.x;
			bounds.y = pt.y;
		    }

		    public Point getLocation() {
			return new Point(bounds.x, bounds.y);
		    }

		    @Override
		    public ReportElement getElement() {
			return SubreportElementDef.this;
		    }
		});

	    fr.printHead.y+=5;
	    // The placeholder always fits, so no further page is requested.
	    return false;
	}

	if(getSubreport() == null) {
	    return false;
	}
        else {
            // Runs only on the first print after resetPrint; later pages continue the same
            // rreport.
            execute(fr);
        }

	// The subreport prints into the parent's current area and frames, starting where the parent's
	// print head stands.
	rreport.printBox = fr.printBox;
	rreport.printHead = fr.printHead;
        rreport.frames = fr.frames;
	rreport.npframes = fr.npframes;

	// When npframes is set, its first entry is the page box; otherwise the current print box is.
	if(fr.npframes != null) {
	    rreport.pageBox = fr.npframes[0];
	}
	else {
	    rreport.pageBox = fr.printBox;
	}

        // Uses the parent's header/footer formatter so page numbers continue across parent and
        // subreport.
        if(sharedPageNumber) {
            rreport.setHFTextFormatter(((StyleCore)fr).getHFTextFormatter(true));
            rreport.setProperty("shared.page.number", "true");
        }

	boolean hasNext = rreport.printNextPage(page);
	// The position is copied back so the parent resumes below the subreport's output, even if the
	// subreport replaced its head object.
	fr.printHead.x = rreport.printHead.x;
	fr.printHead.y = rreport.printHead.y;
	// Once there are no more pages, isContinuation turns false; returning true asks the parent for
	// another page.
	finished = !hasNext;
	return hasNext;
    }

    /**
     * Set variables for sub-report.
     */
    public void setVariable(VariableTable vars) {
	this.vars = vars;
    }

    /**
     * Get variables for sub-report.
     */
    public VariableTable getVariable() {
	// With no table set, a new empty one is returned on each call, so values put into it are not
	// kept on this element.
	return (vars == null) ? new VariableTable() : vars;
    }

    /**
     * Set principal for sub-report.
     */
    public void setPrincipal(java.security.Principal user) {
	this.user = user;
    }

    /**
     * Get principal for sub-report.
     */
    public java.security.Principal getPrincipal() {
	return user;
    }

    /**
     * Change the reference to its new parent report.
     */
    @Override
    public void setReport(ReportSheet report) {
	super.setReport(report);
	ReportSheet rs = getSubreport();

	if(rs != null) {
	    // The subreport resolves names through this element, so its scope follows the element to
	    // the new report.
	    rs.setParentScope(this);
	}
    }

    /**
     * Execute the sub-report.
     */
    public void execute() {
        execute(null);
    }

    /**
     * Execute the sub-report.
     * @param fr the parent report, or null.
     */
    public void execute(ReportSheet fr) {
	ReportSheet rs = getSubreport();

	// fr is null when called without a parent report; then design mode does not block execution.
	if(rs != null && (fr == null || !fr.isDesignTime())) {
	    // Executes once per print job. A clone is run so the loaded template stays unexecuted and
	    // can be reused.
	    if(first) {
		rreport = (ReportSheet) rs.clone();
		rreport.reset();
		rreport.setParentScope(this);
		rreport.setPrintMode(getReport().isPrintMode());
		rreport.setReportMode(getReport().getReportMode());

		try {
		    XSessionManager xsessions =
			XSessionManager.getSessionManager();
		    // When a table was set through setVariable, the parameter values below are written
		    // into that same table.
		    VariableTable vars = getVariable();
		    // The parent must be a SectionBand; parameter links are looked up in it.
		    SectionBand band = (SectionBand) getParent();
		    String[] params = getParameters();

		    for(int i = 0; i < params.length; i++) {
			// Each link is resolved against the band: its value first, then the text of a text
			// element with that name, else null.
			String param = getParameterLink(params[i]);

			if(param != null) {
			    Object vobj = band.getValue(param);

			    if(vobj != null) {
				vars.put(params[i], vobj);
			    }
			    else {
				ReportElement elem = band.getElement(param);

				if(elem instanceof TextBased) {
				    vars.put(params[i],
					     ((TextBased) elem).getText());
				}
				else {
				    vars.put(params[i], null);
				}
			    }
			}
		    }

		    // already listened? avoid re-execute
		    boolean logged = false;

		    for(Enumeration<?> e = rreport.getExecuteListeners();
			e.hasMoreElements();) {
			if(e.nextElement() instanceof SubreportListener) {
			    logged = true;
			    break;
			}
		    }

		    if(logged) {
		        // add logging events
		        rreport.setVariableTable(vars);
		        Util.replaceVariables(rreport, vars);
		        rreport.fireExecuteEvent(new ExecuteEvent(this, rreport, vars));
		    }
		    else {
			xsessions.execute(rreport, vars, user);
		    }
		}
		catch(Exception e) {
		    if(rreport.getExecuteListeners().hasMoreElements()) {
			// already logged if listener added
			ReportLog.print(e, ReportLog.TRACE);
		    }
		    else {
			ReportLog.print(e, ReportLog.ERROR);
		    }
		}

		rreport.getNextOrientation();
		// Cleared even when execution failed, so a failed run is not retried until resetPrint.
		first = false;
	    }
	}
    }

    /**
     * Check if the report is in bean.
     */
    public boolean isFromBean() {
	return frombean;
    }

    /**
     * Get the subreport from resource.
     * @return the subreport template path.
     */
    public String getResource() {
	return template;
    }

    /**
     * Set the subreport from resource.
     * @param path template path.
     */
    public void setResource(String path) throws Exception {
	setResource(path, false);
    }

    /**
     * Set the subreport from resource or bean repository.
     * @param path template path or bean name.
     * @param bean true to load from the bean repository.
     */
    public void setResource(String path, boolean bean) throws Exception {
	setResource(path, bean, false);
    }

    /**
     * Set the subreport from resource or bean repository.
     * @param path template path or bean name.
     * @param bean true to load from the bean repository.
     * @param warn true to log a missing bean.
     */
    private void setResource(String path, boolean bean, boolean warn)
	throws Exception {
	template = path;
	frombean = bean;
	// Cleared before reading so it reflects only this path; a null path leaves the current
	// subreport in place.
	loaded = false;

	if(path != null) {
	    if(bean) {
		readBean(path, warn);
	    }
	    else {
		readTemplate(path);
	    }
	}
    }

    /**
     * Read the template from the classpath, file system or data space.
     */
    private void readTemplate(String path) {
	try {
	    // Lookup order is classpath, then file system, then data space.
	    InputStream input = getClass().getResourceAsStream(path);
	    boolean design = getReport().isDesignTime();

	    if(input == null) {
		File file = new File(path);

		if(file.exists()) {
		    input = new FileInputStream(file);

		    // Only design mode tracks the file, which enables the reload check in getSubreport.
		    if(design) {
			lastFile = file;
		    }
		}
	    }
	    else if(design) {
		// in design mode, remember the classpath file so the
		// subreport is reloaded when it is modified
		String fname = Tool.findFileInClasspath(path);

		if(fname != null) {
		    lastFile = new File(fname);
		}
		else {
		    lastFile = null;
		}
	    }

	    DataSpace space = null;

	    // fall back to the data space
	    try {
		if(input == null) {
		    space = DataSpace.getDataSpace();
		    input = space.getInputStream(null, path);
		}

		// Recorded before setSubreport, whose initElements calls getSubreport; an older stamp
		// would make that call read the template again.
		if(lastFile != null) {
		    lastModified = lastFile.lastModified();
		}

		if(input != null) {
		    Builder builder = Builder.getBuilder(1, input);
		    setSubreport(builder.read("."));
		    loaded = true;
		}
		else {
		    ReportLog.print("Subreport not found: " + path, ReportLog.ERROR);
		}
	    }
	    finally {
		if(space != null) {
		    // Only a stream obtained from the data space is released here.
		    space.releaseInputStream(input);
		}
		else if(input != null) {
		    input.close();
		}
	    }
	}
	catch(Exception e) {
	    // Read failures are logged, not thrown, so setResource does not fail on a bad template.
	    ReportLog.print(e, ReportLog.TRACE);
	}
    }

    /**
     * Read the template from bean repository.
     */
    private void readBean(String name, boolean warn) {
	ReportSheet bean = LibManager.getManager().getBean(name);

	if(bean != null) {
	    // Cloned so this element does not hold the library manager's own instance.
	    setSubreport((ReportSheet) bean.clone());
	    loaded = true;
	}
	else if(warn) {
	    ReportLog.print("Subreport not found: " + name, ReportLog.ERROR);
	}
    }

    /**
     * Get a string representation of the element.
     * @return the element ID with its template path or type.
     */
    @Override
    public String toString() {
	return template != null ? getID() + " [" + template + "]" :
	    getID() + " [" + Catalog.getCatalog().getString(getType()) + "]";
    }

    /**
     * Get element type id name.
     */
    @Override
    public String getType() {
	return "Subreport";
    }

    /**
     * Clone this element.
     */
    @Override
    public Object clone() {
	SubreportElementDef elem = (SubreportElementDef) super.clone();

	if(template != null) {
	    try {
		// Reading the resource again gives the clone its own subreport instance.
		elem.setResource(template, frombean);
	    }
	    catch(Exception e) {
		ReportLog.print(e, ReportLog.ERROR);
	    }
	}

	ReportSheet report = elem.getSubreport();

	// Listeners are carried over only when the clone got a different subreport instance.
	if(report != null && report != subreport) {
	    if(subreport != null) {
		for(Enumeration<?> e = subreport.getExecuteListeners();
		    e.hasMoreElements();) {
		    report.addExecuteListener((ExecuteListener) e.nextElement());
		}
	    }

	    report.setParentScope(elem);
	}

	// The link map is copied so parameter links can change independently on each element.
	elem.linkmap = (Hashtable<String, String>) linkmap.clone();
	// The clone starts a fresh print job and executes its own copy.
	elem.resetPrint();
	return elem;
    }

    private static final int DEF_H = 5;

    private Hashtable<String, String> linkmap = new Hashtable<>(); // param -> column
    private ReportSheet subreport;
    private String template;
    private Font titleFont;
    private boolean frombean = false;
    private boolean sharedPageNumber = true;
    private boolean first = true;
    private boolean finished = false;
    private transient boolean loaded = false;

    private transient VariableTable vars = null;
    private transient Principal user = null;
    /**
     * Executed clone of subreport for the current print job; null before the first execute.
     */
    private transient ReportSheet rreport; // report instance
    private transient long lastModified = 0L;
    private transient File lastFile = null; // sub report resource file
}
