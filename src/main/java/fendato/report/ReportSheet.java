package fendato.report;

import fendato.report.chart.ChartDescriptor;
import fendato.report.event.ExecuteEvent;
import fendato.report.event.ExecuteListener;
import fendato.report.event.PageBreakEvent;
import fendato.report.event.PageBreakListener;
import fendato.report.internal.BaseElement;
import fendato.report.internal.BasePaintable;
import fendato.report.internal.Common;
import fendato.report.internal.CompositeElementDef;
import fendato.report.internal.CondPageBreakElementDef;
import fendato.report.internal.CustomGraphics;
import fendato.report.internal.EditRegionElementDef;
import fendato.report.internal.GridPaintable;
import fendato.report.internal.HFTextFormatter;
import fendato.report.internal.NewlineElementDef;
import fendato.report.internal.PainterElementDef;
import fendato.report.internal.PaperSize;
import fendato.report.internal.ReportGenerator;
import fendato.report.internal.ReportScriptEnv;
import fendato.report.internal.SectionElementDef;
import fendato.report.internal.SeparatorElementDef;
import fendato.report.internal.ShapePaintable;
import fendato.report.internal.SpaceElementDef;
import fendato.report.internal.StyleCore;
import fendato.report.internal.TabElementDef;
import fendato.report.internal.TabSupport;
import fendato.report.internal.TableElementDef;
import fendato.report.internal.TablePaintable;
import fendato.report.internal.TextBased;
import fendato.report.internal.TextBoxElementDef;
import fendato.report.internal.TextElementDef;
import fendato.report.internal.TextPaintable;
import fendato.report.internal.Util;
import fendato.report.lens.DefaultTextLens;
import fendato.report.painter.ImagePainter;
import fendato.report.painter.PresenterPainter;
import fendato.report.parameter.ParameterSheetFlow;
import fendato.report.style.TableStyle;
import fendato.uql.XQuery;
import fendato.uql.XQueryRepository;
import fendato.uql.schema.UserVariable;
import fendato.util.Catalog;
import fendato.util.Tool;
import fendato.util.script.ScriptException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.net.URL;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.Format;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

/**
 * The report sheet holds all the information needed to produce a report.
 */
public abstract class ReportSheet extends StyleCore implements XQueryRepository {
    /**
     * Table layout option.
     */
    public final static int TABLE_FIT_CONTENT       = 0;
    public final static int TABLE_FIT_PAGE          = 1;
    public final static int TABLE_EQUAL_WIDTH       = 2;
    /**
     * printNextLine ends the area after each printed part of a table with this layout.
     */
    public final static int TABLE_FIT_CONTENT_1PP   = 3;
    public final static int TABLE_FIT_CONTENT_PAGE  = 4;

    /**
     * Element layout option.
     */
    public final static int PAINTER_NON_BREAK = 0;
    public final static int PAINTER_BREAKABLE = 1;

    /**
     * Header/footer type.
     */
    public final static int DEFAULT_HEADER    = 0x100;
    public final static int FIRST_PAGE_HEADER = 0x101;
    public final static int EVEN_PAGE_HEADER  = 0x102;
    public final static int ODD_PAGE_HEADER   = 0x103;
    public final static int DEFAULT_FOOTER    = 0x200;
    public final static int FIRST_PAGE_FOOTER = 0x201;
    public final static int EVEN_PAGE_FOOTER  = 0x202;
    public final static int ODD_PAGE_FOOTER   = 0x203;
    /**
     * Header types are 0x100 to 0x103 and footer types 0x200 to 0x203. getElements returns the
     * body for BODY and for any other value.
     */
    public final static int BODY              = 0x0;

    public final static int WRAP_NONE   = 0;
    public final static int WRAP_LEFT   = 1;
    public final static int WRAP_RIGHT  = 2;
    public final static int WRAP_BOTH   = 3;
    /**
     * WRAP_TOP_BOTTOM is a separate bit above the side values.
     */
    public final static int WRAP_TOP_BOTTOM = 0x100;

    /**
     * moveHeaderFooterElement treats every value other than UP as down.
     */
    public static final int UP = 1;
    public static final int DOWN = 16;

    /**
     * Get the locale of the report.
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Set the locale of the report.
     */
    public void setLocale(Locale locale) {
        // Formats are rebuilt so date formats follow the new locale.
        this.locale = locale;
        refreshFormats();
    }

    /**
     * Get the background layout type.
     */
    public int getBackgroundLayout() {
        return bglayout;
    }

    /**
     * Set the background layout type.
     */
    public void setBackgroundLayout(int bglayout) {
        this.bglayout = bglayout;
    }

    /**
     * Get the background image size.
     */
    public Dimension getBackgroundSize() {
        return bgsize;
    }

    /**
     * Set the background image size.
     */
    public void setBackgroundSize(Dimension bgsize) {
        this.bgsize = bgsize;
    }

    /**
     * Set the background image size.
     */
    public void setBackgroundSize(int width, int height) {
        setBackgroundSize(new Dimension(width, height));
    }

    /**
     * Get the number of report parameters.
     */
    public int getParameterCount() {
        return parameters.size();
    }

    /**
     * Get the parameter at specified index.
     */
    public UserVariable getParameter(int index) {
        return (UserVariable) parameters.elementAt(index);
    }

    /**
     * Add a report parameter.
     */
    public void addParameter(UserVariable param) {
        // A parameter whose name already exists replaces it in place and keeps its position. Names
        // compare case-sensitively.
        for(int i = 0; i < getParameterCount(); i++) {
            if(getParameter(i).getName().equals(param.getName())) {
                parameters.setElementAt(param, i);
                return;
            }
        }

        parameters.addElement(param);
    }

    /**
     * Add a report parameter.
     */
    public void addParameter(int index, UserVariable param) {
        // index is ignored when the name already exists.
        for(int i = 0; i < getParameterCount(); i++) {
            if(getParameter(i).getName().equals(param.getName())) {
                parameters.setElementAt(param, i);
                return;
            }
        }

        parameters.add(index, param);
    }

    /**
     * Remove all parameters.
     */
    public void removeAllParameters() {
        parameters.clear();
    }

    /**
     * Remove a parameter.
     */
    public void removeParameter(int index) {
        parameters.removeElementAt(index);
    }

    /**
     * Set force parameter prompting.
     */
    public void setParameterPrompting(boolean prompting) {
        this.prompting = prompting;
    }

    /**
     * Is parameter prompting forced.
     */
    public boolean isParameterPrompting() {
        return prompting;
    }

    /**
     * Set the parameter sheet flow.
     */
    public void setParameterSheetFlow(ParameterSheetFlow pflow) {
        this.pflow = pflow;
    }

    /**
     * Get the parameter sheet flow.
     */
    public ParameterSheetFlow getParameterSheetFlow() {
        return pflow;
    }

    /**
     * Set the parameter sheets.
     */
    public void setParameterSheets(String[] sheets) {
        setParameterSheetFlow(sheets == null ? null : new ParameterSheetFlow(sheets));
    }

    /**
     * Get the parameter sheets.
     */
    public String[] getParameterSheets() {
        return pflow == null ? null : pflow.getParameterSheets(true);
    }

    /**
     * Get a parameter sheet of the report by name: the sheet embedded in the report under
     * "__EMBED_PARAMETER_SHEET__", else a copy of the library's sheet of that name.
     * @return the sheet, null if none.
     */
    public ParameterSheet getParameterSheet(String name) {
        if(EMBED_PARAMETER_SHEET.equals(name)) {
            return embedPSheet;
        }

        return name == null ? null : LibManager.getManager().getParameterSheet(name);
    }

    /**
     * Set the parameter sheet embedded in the report, null to remove it.
     */
    public void setParameterSheet(ParameterSheet sheet) {
        this.embedPSheet = sheet;
    }

    /**
     * Add a data view (a named view of the report's data for ad hoc analysis).
     */
    public void addDataView(fendato.report.internal.dataview.DataView view) {
        dataviews.add(view);
    }

    /**
     * Get the number of data views of the report.
     */
    public int getDataViewCount() {
        return dataviews.size();
    }

    /**
     * Get a data view of the report.
     */
    public fendato.report.internal.dataview.DataView getDataView(int idx) {
        return (fendato.report.internal.dataview.DataView) dataviews.get(idx);
    }

    /**
     * Get how the report is burst into a report per value of its partition columns, or null.
     */
    public fendato.report.internal.BurstInfo getBurstInfo() {
        return burstInfo;
    }

    /**
     * Set how the report is burst, null for no bursting.
     */
    public void setBurstInfo(fendato.report.internal.BurstInfo info) {
        this.burstInfo = info;
    }

    /**
     * Get the query repository type.
     */
    public int getQueryType() {
        return 2;
    }

    /**
     * Get the names of all queries.
     * @return an Enumeration of query name strings.
     */
    public Enumeration getQueryNames() {
        return queries.keys();
    }

    /**
     * Get a query by name.
     */
    public XQuery getQuery(String name) {
        return (XQuery) queries.get(name);
    }

    /**
     * Get all the queries defined in this data source.
     * @return an Enumeration of Xquery objects.
     */
    public Enumeration getQueries() {
        return queries.elements();
    }

    /**
     * Set a query by name.
     */
    public void setQuery(String name, XQuery query) {
        // A null query removes the name.
        if(query == null) {
            queries.remove(name);
        }
        else {
            queries.put(name, query);
        }
    }

    /**
     * Update a query. The old query is replaced with the new query, then
     * references to the old query name are renamed to the new name.
     * @param query the Xquery at hand.
     * @param oldName previous name of the query to be renamed.
     */
    public void updateQuery(XQuery query, String oldName) throws Exception {
        // The old entry is removed before the new one is stored, so a rename leaves a single
        // entry. References are then renamed, passing "localQuery".
        if(oldName != null) {
            queries.remove(oldName);
        }

        setQuery(query.getName(), query);

        if(oldName != null) {
            renameQuery(oldName, query.getName(), "localQuery");
        }
    }

    /**
     * Remove a query by name.
     */
    public void removeQuery(String name) {
        queries.remove(name);
    }
    /**
     * Get the running total count.
     */
    public int getRunningTotalCount() {
        return runningTotals.size();
    }

    /**
     * Get the running total at specified index.
     */
    public RunningTotal getRunningTotal(int index) {
        return (RunningTotal) runningTotals.elementAt(index);
    }

    /**
     * Add a running total.
     */
    public void addRunningTotal(RunningTotal rtotal) {
        // A running total whose name already exists replaces it in place.
        for(int i=0; i < getRunningTotalCount(); i++) {
            if(getRunningTotal(i).getName().equals(rtotal.getName())) {
                runningTotals.setElementAt(rtotal, i);
                return;
            }
        }

        runningTotals.addElement(rtotal);
    }

    /**
     * Remove a running total at specified index.
     */
    public void removeRunningTotal(int index) {
        runningTotals.removeElementAt(index);
    }

    /**
     * Set the report margin (in inches).
     */
    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    /**
     * Get the report margin (in inches).
     */
    public Margin getMargin() {
        return margin;
    }

    /**
     * Get the report background. The background can be an image or a color.
     */
    public Object getBackground() {
        return bg;
    }

    /**
     * Set the report background. The background can be an image or a color.
     */
    public void setBackground(Object bg) {
        this.bg = bg;
    }

    /**
     * Set the header distance from the outer edge (in inches) of page.
     */
    public void setHeaderFromEdge(double headerFromEdge) {
        this.headerFromEdge = headerFromEdge;
    }

    /**
     * Get the header distance from the outer edge (in inches) of page.
     */
    public double getHeaderFromEdge() {
        return headerFromEdge;
    }

    /**
     * Set the footer distance from the outer edge (in inches) of page.
     */
    public void setFooterFromEdge(double footerFromEdge) {
        this.footerFromEdge = footerFromEdge;
    }

    /**
     * Get the footer distance from the outer edge (in inches) of page.
     */
    public double getFooterFromEdge() {
        return footerFromEdge;
    }

    /**
     * Get the header bounds.
     * @param page the dimension of the page.
     * @return rectangle of the header bounds.
     */
    public Rectangle getHeaderBounds(Dimension page) {
        // Margins are inches, converted at 72 points per inch, and come from getTopReport. x is
        // offset by the printer margin: cmargin.left 1 and pmargin.left 0.25 give 54. The header
        // runs from headerFromEdge down to the top margin: headerFromEdge 0.5 and cmargin.top 1
        // give height 36.
        Margin cmargin = getTopReport().cmargin;
        Margin pmargin = getTopReport().pmargin;
        double headerFromEdge = getTopReport().headerFromEdge;

        return new Rectangle(
            (int) ((cmargin.left - pmargin.left) * 72),
            (int) ((headerFromEdge - pmargin.top) * 72),
            page.width -
                (int) ((cmargin.left + cmargin.right) * 72),
            (int) ((cmargin.top - headerFromEdge) * 72)
        );
    }

    /**
     * Get the footer bounds.
     * @param page the dimension of the page.
     * @return rectangle of the footer bounds.
     */
    public Rectangle getFooterBounds(Dimension page) {
        // y sits footerFromEdge above the page bottom: 792 - 0.5 * 72 = 756.
        Margin cmargin = getTopReport().cmargin;
        Margin pmargin = getTopReport().pmargin;
        double footerFromEdge = getTopReport().footerFromEdge;

        return new Rectangle(
            (int) ((cmargin.left - pmargin.left) * 72),
            page.height - (int) (footerFromEdge * 72),
            page.width -
            (int) ((cmargin.left + cmargin.right) * 72),
            (int) (footerFromEdge * 72)
        );
    }

    /**
     * Get the current page margin.
     */
    public Margin getCurrentMargin() {
        return cmargin;
    }

    /**
     * Set the printing start page number.
     * @param pgStart number of pages to ignore in page numbering.
     */
    public void setPageNumberingStart(int pgStart) {
        this.pgStart = pgStart;
        // pgTotal starts at minus pgStart: a start of 2 gives -2.
        this.pgTotal = -pgStart;

        if(hfFmt != null) {
            hfFmt.setPageNumberingStart(pgStart);
        }
    }

    /**
      * Get the printing start page number.
      */
    public int getPageNumberingStart() {
        return pgStart;
    }

    /**
     * Set use horizontal wrapping.
     */
    public void setHorizontalWrap(boolean horFlow) {
        this.horFlow = horFlow;
    }

    /**
     * Is horizontal wrapping.
     */
    public boolean isHorizontalWrap() {
        return horFlow;
    }

    /**
     * Save current context into a temporary location.
     */
    public void saveContext(String key) {
        // Saving under an existing key replaces it.
        contexts.put(key, new Context(this));
    }

    /**
     * Select an existing context.
     */
    public void selectContext(String key) {
        Context ctx = (Context) contexts.get(key);

        // Unknown keys are ignored.
        if(ctx != null) {
            ctx.restore();
        }
    }

    /**
     * Remove a saved context.
     */
    public void removeContext(String key) {
        contexts.remove(key);
    }

    /**
     * Set current text alignment.
     */
    public void setCurrentAlignment(int alignment) {
        this.alignment = alignment;
    }

    /**
     * Get current text alignment.
     */
    public int getCurrentAlignment() {
        return alignment;
    }

    /**
     * Set current text indent.
     */
    public void setCurrentIndent(double indent) {
        this.indent = indent;
    }

    /**
     * Get current text indent.
     */
    public double getCurrentIndent() {
        return indent;
    }

    /**
     * Set current tab stops.
     */
    public void setCurrentTabStops(double[] tabStops) {
        this.tabStops = tabStops;
    }

    /**
     * Get current tab stops.
     */
    public double[] getCurrentTabStops() {
        return tabStops;
    }

    /**
     * Set current text wrapping mode.
     * @param wrapping text wrapping mode, one of WRAP_NONE, WRAP_LEFT,
     * WRAP_RIGHT, WRAP_BOTH, WRAP_TOP_BOTTOM.
     */
    public void setCurrentWrapping(int wrapping) {
        this.wrapping = wrapping;
    }

    /**
     * Get current text wrapping mode.
     */
    public int getCurrentWrapping() {
        return wrapping;
    }

    /**
     * Replace the page fields of a header or footer text: {P} the page number, {N} the number
     * of pages, {D} and {T} the date and time (a pattern may follow a comma: {D,yyyy-MM-dd}).
     * @param text the text.
     * @param pgNum the page number.
     * @param pgTotal the number of pages.
     * @param date the date of the {D} and {T} fields.
     * @param locale the locale of the report; the fields use the default format locale.
     */
    public static String format(String text, int pgNum, int pgTotal, Date date, Locale locale) {
        return new HFTextFormatter(date, pgNum, pgTotal).format(text);
    }

    /**
     * Move current anchor position.
     */
    public void moveAnchor(Position anchor) {
        this.anchor = anchor;
    }

    /**
     * Set current line spacing.
     */
    public void setCurrentLineSpacing(int spacing) {
        this.spacing = spacing;
    }

    /**
     * Get current line spacing.
     */
    public int getCurrentLineSpacing() {
        return spacing;
    }

    /**
     * Set current text font.
     */
    public void setCurrentFont(Font font) {
        this.font = font;
    }

    /**
     * Get current text font.
     */
    public Font getCurrentFont() {
        return this.font;
    }

    /**
     * Set current text foreground color.
     */
    public void setCurrentForeground(Color foreground) {
        this.foreground = foreground;
    }

    /**
     * Get current text foreground color.
     */
    public Color getCurrentForeground() {
        return foreground;
    }

    /**
     * Set current text background color.
     */
    public void setCurrentBackground(Color background) {
        this.background = background;
    }

    /**
     * Get current text background color.
     */
    public Color getCurrentBackground() {
        return background;
    }

    /**
     * Set table layout, one of TABLE_FIT_CONTENT, TABLE_FIT_PAGE,
     * TABLE_EQUAL_WIDTH, TABLE_FIT_CONTENT_1PP, TABLE_FIT_CONTENT_PAGE.
     */
    public void setCurrentTableLayout(int autosize) {
        this.autosize = autosize;
    }

    /**
     * Get table layout, one of TABLE_FIT_CONTENT, TABLE_FIT_PAGE,
     * TABLE_EQUAL_WIDTH, TABLE_FIT_CONTENT_1PP, TABLE_FIT_CONTENT_PAGE.
     */
    public int getCurrentTableLayout() {
        return autosize;
    }

    /**
     * Set painter layout, one of PAINTER_NON_BREAK, PAINTER_BREAKABLE.
     */
    public void setCurrentPainterLayout(int painterLayout) {
        this.painterLayout = painterLayout;
    }

    /**
     * Get painter layout, one of PAINTER_NON_BREAK, PAINTER_BREAKABLE.
     */
    public int getCurrentPainterLayout() {
        return painterLayout;
    }

    /**
     * Set painter insets.
     */
    public void setCurrentPainterMargin(Insets painterMargin) {
        this.painterMargin = painterMargin;
    }

    /**
     * Get painter insets.
     */
    public Insets getCurrentPainterMargin() {
        return painterMargin;
    }

    /**
     * Set current chart descriptor.
     */
    public void setCurrentChartDescriptor(ChartDescriptor chartinfo) {
        this.chartinfo = chartinfo;
    }

    /**
     * Get current chart descriptor.
     */
    public ChartDescriptor getCurrentChartDescriptor() {
        return chartinfo;
    }

    /**
     * Set current table cell paddings.
     */
    public void setCurrentCellPadding(Insets padding) {
        this.padding = padding;
    }

    /**
     * Get current table cell paddings.
     */
    public Insets getCurrentCellPadding() {
        return padding;
    }

    /**
     * Set current table width.
     */
    public void setCurrentTableWidth(double tableW) {
        this.tableW = tableW;
    }

    /**
     * Get current table width.
     */
    public double getCurrentTableWidth() {
        return tableW;
    }

    /**
     * Set justify mode on/off.
     */
    public void setCurrentJustify(boolean justify) {
        this.justify = justify;
    }

    /**
     * Is justify mode.
     */
    public boolean isCurrentJustify() {
        return justify;
    }

    /**
     * Set text advance option.
     */
    public void setCurrentTextAdvance(int textadv) {
        this.textadv = textadv;
    }

    /**
     * Get text advance option.
     */
    public int getCurrentTextAdvance() {
        return textadv;
    }

    /**
     * Set separator advance option.
     */
    public void setCurrentSeparatorAdvance(int sepadv) {
        this.sepadv = sepadv;
    }

    /**
     * Get separator advance option.
     */
    public int getCurrentSeparatorAdvance() {
        return sepadv;
    }

    /**
     * Set table advance option.
     */
    public void setCurrentTableAdvance(int tableadv) {
        this.tableadv = tableadv;
    }

    /**
     * Get table advance option.
     */
    public int getCurrentTableAdvance() {
        return tableadv;
    }

    /**
     * Set table orphan control option.
     */
    public void setCurrentTableOrphanControl(boolean tableorphan) {
        this.tableorphan = tableorphan;
    }

    /**
     * Get table orphan control option.
     */
    public boolean isCurrentTableOrphanControl() {
        return tableorphan;
    }

    /**
     * Set orphan control option.
     */
    public void setCurrentOrphanControl(boolean orphan) {
        this.orphan = orphan;
    }

    /**
     * Get orphan control option.
     */
    public boolean isCurrentOrphanControl() {
        return orphan;
    }

    /**
     * Add a presenter for a specific object type.
     */
    public void addPresenter(Class clazz, Presenter presenter) {
        presentermap.put(clazz, presenter);
    }

    /**
     * Find a presenter for a specific object type.
     */
    public Presenter getPresenter(Class clazz) {
        return getPresenter(presentermap, clazz);
    }

    /**
     * Remove a presenter for a specific object type.
     */
    public void removePresenter(Class clazz) {
        presentermap.remove(clazz);
    }

    /**
     * Clear all presenters.
     */
    public void clearPresenter() {
        presentermap.clear();
    }

    /**
     * Add a format for a specific object type.
     */
    public void addFormat(Class clazz, Format format) {
        formatmap.put(clazz, format);
    }

    /**
     * Find a format for a specific object type.
     */
    public Format getFormat(Class clazz) {
        return super.getFormat(clazz);
    }

    /**
     * Remove a format for a specific object type.
     */
    public void removeFormat(Class clazz) {
        formatmap.remove(clazz);
    }

    /**
     * Clear all formats.
     */
    public void clearFormat() {
        formatmap.clear();
    }

    /**
     * Set the target header region.
     * @param type one of DEFAULT_HEADER, FIRST_PAGE_HEADER, EVEN_PAGE_HEADER,
     * ODD_PAGE_HEADER.
     */
    public void setCurrentHeader(int type) {
        // First, even and odd lists are created on first selection. Any other type leaves the
        // current header unchanged.
        switch(type) {
            case DEFAULT_HEADER:
                currHeader = headerElements;

                break;
            case FIRST_PAGE_HEADER:
                Vector v;

                if(firstHeader == null) {
                    v = firstHeader = new Vector();
                }
                else {
                    v = firstHeader;
                }

                currHeader = v;

                break;
            case EVEN_PAGE_HEADER:
                if(evenHeader == null) {
                    v = evenHeader = new Vector();
                }
                else {
                    v = evenHeader;
                }

                currHeader = v;

                break;
            case ODD_PAGE_HEADER:
                if(oddHeader == null) {
                    v = oddHeader = new Vector();
                }
                else {
                    v = oddHeader;
                }

                currHeader = v;

                break;
        }
    }

    /**
     * Set the target header region.
     */
    public void setCurrentHeader(String name) {
        // A named list is created on first use and kept in elemHeader under that name.
        currHeader = (Vector) elemHeader.get(name);

        if(currHeader == null) {
            elemHeader.put(name, currHeader = new Vector());
        }
    }

    /**
     * Set the target footer region.
     * @param type one of DEFAULT_FOOTER, FIRST_PAGE_FOOTER, EVEN_PAGE_FOOTER,
     * ODD_PAGE_FOOTER.
     */
    public void setCurrentFooter(int type) {
        // First, even and odd lists are created on first selection. Any other type leaves the
        // current footer unchanged.
        switch(type) {
            case DEFAULT_FOOTER:
                currFooter = footerElements;

                break;
            case FIRST_PAGE_FOOTER:
                Vector v;

                if(firstFooter == null) {
                    v = firstFooter = new Vector();
                }
                else {
                    v = firstFooter;
                }

                currFooter = v;

                break;
            case EVEN_PAGE_FOOTER:
                if(evenFooter == null) {
                    v = evenFooter = new Vector();
                }
                else {
                    v = evenFooter;
                }

                currFooter = v;

                break;
            case ODD_PAGE_FOOTER:
                if(oddFooter == null) {
                    v = oddFooter = new Vector();
                }
                else {
                    v = oddFooter;
                }

                currFooter = v;

                break;
        }
    }

    /**
     * Set the target footer region.
     */
    public void setCurrentFooter(String name) {
        currFooter = (Vector) elemFooter.get(name);

        if(currFooter == null) {
            elemFooter.put(name, currFooter = new Vector());
        }
    }

    /**
     * Add a object to header region.
     * @param object the specified object.
     * @return ID of element.
     */
    public String addHeaderObject(Object object) {
        // The presenter is looked up for the object's exact class. Without one the object is added
        // as text.
        Presenter presenter = (Presenter) presentermap.get(object.getClass());

        return (presenter != null) ?
            addHeaderElement(new PainterElementDef(this, new PresenterPainter(object, presenter))) :
            addHeaderText(toString(object));
    }

    /**
     * Add a text object to header region.
     * @param text content to be displayed.
     * @return ID of element.
     */
    public String addHeaderText(String text) {
        return addHeaderText(new DefaultTextLens(text));
    }

    /**
     * Add a text object to header region.
     */
    public String addHeaderText(TextLens text) {
        return addHeaderElement(new TextElementDef(this, text));
    }

    /**
     * Add a text box object to header region.
     * @param text content to be displayed.
     * @return ID of element.
     */
    public String addHeaderTextBox(TextLens text) {
        return addHeaderElement(new TextBoxElementDef(this, text));
    }

    /**
     * Add a text box object to header region.
     * @return ID of element.
     */
    public String addHeaderTextBox(TextLens text, int border,
        double x, double y, int textAlignment)
    {
        TextBoxElement tbox = new TextBoxElementDef(this, text, x, y);
        tbox.setBorder(border);
        tbox.setTextAlignment(textAlignment);
        return addHeaderElement(tbox);
    }

    /**
     * Add a painter object to header region.
     * @param painter painter to be displayed.
     * @return ID of element.
     */
    public String addHeaderPainter(Painter painter) {
        // A ScaledPainter is added at its own size.
        if(painter instanceof ScaledPainter) {
            Size size = ((ScaledPainter) painter).getSize();
            return addHeaderPainter(painter, size.width, size.height);
        }
        else {
            return addHeaderElement(new PainterElementDef(this, painter));
        }
    }

    /**
     * Add a painter object to header region.
     * @param painter painter to be displayed.
     * @param w width of painter.
     * @param h height of painter.
     * @return ID of element.
     */
    public String addHeaderPainter(Painter painter, double w, double h) {
        return addHeaderElement(new PainterElementDef(this, painter, w, h));
    }

    /**
     * Add an image to header region.
     * @param image image to be displayed.
     * @return ID of element.
     */
    public String addHeaderImage(Image image) {
        return addHeaderPainter(new ImagePainter(image));
    }

    /**
     * Add an image to header region.
     * @param image image to be displayed.
     * @param w width of image.
     * @param h height of image.
     * @return ID of element.
     */
    public String addHeaderImage(Image image, double w, double h) {
        return addHeaderPainter(new ImagePainter(image), w, h);
    }

    /**
     * Add an image to header region.
     * @param url the image URL.
     * @return ID of element.
     */
    public String addHeaderImage(URL url) {
        try {
            return addHeaderImage(Tool.getImage(url.openStream()));
        }
        catch(Exception ex) {
            // A failure is logged and gives null instead of an element ID.
            ReportLog.print(ex, ReportLog.ERROR);
        }

        return null;
    }

    /**
     * Add space to header region.
     * @param width width of space.
     * @return ID of element.
     */
    public String addHeaderSpace(int width) {
        return addHeaderElement(new SpaceElementDef(this, width));
    }

    /**
     * Add newline to header region.
     * @param h height of newline.
     * @return ID of element.
     */
    public String addHeaderNewline(int h) {
        return addHeaderElement(new NewlineElementDef(this, h, false));
    }

    /**
     * Add break to header region.
     * @return ID of element.
     */
    public String addHeaderBreak() {
        return addHeaderElement(new NewlineElementDef(this, 1, true));
    }

    /**
     * Add separator to header region.
     * @param h height of separator.
     * @return ID of element.
     */
    public String addHeaderSeparator(int h) {
        return addHeaderElement(new SeparatorElementDef(this, h));
    }

    /**
     * Add tab to header region.
     * @param x x position of tab.
     * @return ID of element.
     */
    public String addHeaderTab(int x) {
        return addHeaderElement(new TabElementDef(this, x));
    }

    /**
     * Add tab aligned to right margin to header region.
     * @return ID of element.
     */
    public String addHeaderRightTab() {
        return addHeaderElement(new TabElementDef(this, true));
    }

    /**
     * Add a table object to header region.
     * @param table table to be displayed.
     * @return ID of element.
     */
    public String addHeaderTable(TableLens table) {
        return addHeaderElement(new TableElementDef(this, table));
    }

    /**
     * Add a section to header region.
     * @param section content section.
     * @return ID of element.
     */
    public String addHeaderSection(SectionLens section) {
        return addHeaderElement(new SectionElementDef(this, section, null));
    }

    /**
     * Add a section to header region.
     * @param section content section.
     * @return ID of element.
     */
    public String addHeaderSection(SectionLens section, TableLens table) {
        return addHeaderElement(new SectionElementDef(this, section, table));
    }

    /**
     * Add a object to footer region.
     * @param object the specified object.
     * @return ID of element.
     */
    public String addFooterObject(Object object) {
        // The presenter is looked up for the object's exact class. Without one the object is added
        // as text.
        Presenter presenter = (Presenter) presentermap.get(object.getClass());

        return (presenter != null) ?
            addFooterElement(new PainterElementDef(this, new PresenterPainter(object, presenter))) :
            addFooterText(toString(object));
    }

    /**
     * Add text to footer region.
     * @param text content to be displayed.
     * @return ID of element.
     */
    public String addFooterText(String text) {
        return addFooterText(new DefaultTextLens(text));
    }

    /**
     * Add text to footer region.
     * @param text content to be displayed.
     * @return ID of element.
     */
    public String addFooterText(TextLens text) {
        return addFooterElement(new TextElementDef(this, text));
    }

    /**
     * Add a text box object to footer region.
     * @param text content to be displayed.
     * @return ID of element.
     */
    public String addFooterTextBox(TextLens text) {
        return addFooterElement(new TextBoxElementDef(this, text));
    }

    /**
     * Add a text box object to footer region.
     * @return ID of element.
     */
    public String addFooterTextBox(TextLens text, int border,
        double x, double y, int textAlignment)
    {
        TextBoxElement tbox = new TextBoxElementDef(this, text, x, y);
        tbox.setBorder(border);
        tbox.setTextAlignment(textAlignment);
        return addFooterElement(tbox);
    }


    /**
     * Add a painter object to footer region.
     * @param painter painter to be displayed.
     * @return ID of element.
     */
    public String addFooterPainter(Painter painter) {
        if(painter instanceof ScaledPainter) {
            Size size = ((ScaledPainter) painter).getSize();
            return addFooterPainter(painter, size.width, size.height);
        }
        else {
            return addFooterElement(new PainterElementDef(this, painter));
        }
    }

    /**
     * Add a painter object to footer region.
     * @param painter painter to be displayed.
     * @param w width of painter.
     * @param h height of painter.
     * @return ID of element.
     */
    public String addFooterPainter(Painter painter, double w, double h) {
        return addFooterElement(new PainterElementDef(this, painter, w, h));
    }

    /**
     * Add an image to footer region.
     * @param image image to be displayed.
     * @return ID of element.
     */
    public String addFooterImage(Image image) {
        return addFooterPainter(new ImagePainter(image));
    }

    /**
     * Add an image to footer region.
     * @param image image to be displayed.
     * @param w width of image.
     * @param h height of image.
     * @return ID of element.
     */
    public String addFooterImage(Image image, double w, double h) {
        return addFooterPainter(new ImagePainter(image), w, h);
    }

    /**
     * Add an image to footer region.
     * @param url the image URL.
     * @return ID of element.
     */
    public String addFooterImage(URL url) {
        try {
            return addFooterImage(Tool.getImage(url.openStream()));
        }
        catch(Exception ex) {
            // A failure is logged and gives null instead of an element ID.
            ReportLog.print(ex, ReportLog.ERROR);
        }

        return null;
    }

    /**
     * Add space to footer region.
     * @param width width of space.
     * @return ID of element.
     */
    public String addFooterSpace(int width) {
        return addFooterElement(new SpaceElementDef(this, width));
    }

    /**
     * Add newline to footer region.
     * @param h height of newline.
     * @return ID of element.
     */
    public String addFooterNewline(int h) {
        return addFooterElement(new NewlineElementDef(this, h, false));
    }

    /**
     * Add break to footer region.
     * @return ID of element.
     */
    public String addFooterBreak() {
        return addFooterElement(new NewlineElementDef(this, 1, true));
    }

    /**
     * Add separator to footer region.
     * @param h height of separator.
     * @return ID of element.
     */
    public String addFooterSeparator(int h) {
        return addFooterElement(new SeparatorElementDef(this, h));
    }

    /**
     * Add tab to footer region.
     * @param x x position of tab.
     * @return ID of element.
     */
    public String addFooterTab(int x) {
        return addFooterElement(new TabElementDef(this, x));
    }

    /**
     * Add tab aligned to right margin to footer region.
     * @return ID of element.
     */
    public String addFooterRightTab() {
        return addFooterElement(new TabElementDef(this, true));
    }

    /**
     * Add a table object to footer region.
     * @param table table to be displayed.
     * @return ID of element.
     */
    public String addFooterTable(TableLens table) {
        return addFooterElement(new TableElementDef(this, table));
    }

    /**
     * Add a section to footer region.
     * @param section content section.
     * @return ID of element.
     */
    public String addFooterSection(SectionLens section) {
        return addFooterElement(new SectionElementDef(this, section, null));
    }

    /**
     * Add a section to footer region.
     * @param section content section.
     * @return ID of element.
     */
    public String addFooterSection(SectionLens section, TableLens table) {
        return addFooterElement(new SectionElementDef(this, section, table));
    }

    /**
     * Get an element by its ID.
     */
    public ReportElement getElement(String id) {
        Vector vector = getAllElements();
        // Search order: body, then default, first, even and odd headers and footers, then named
        // ones, then elements in page layout areas, then dotted ids into subreports and beans. The
        // first match wins. Lists never selected are null and skipped.
        Vector[] lists = {vector, headerElements, footerElements,
            firstHeader, firstFooter, evenHeader, evenFooter,
            oddHeader, oddFooter};

        for(int i = 0; i < lists.length; i++) {
            if(lists[i] != null) {
                for(int j = 0; j < lists[i].size(); j++) {
                    ReportElement elem = (ReportElement) lists[i].elementAt(j);

                    if(elem.getID() != null &&
                       elem.getID().equals(id)) {
                        return elem;
                    }

                    // find section elements
                    if(elem instanceof SectionElement) {
                        ReportElement el = Util.getElement(
                            (SectionElement) elem, id);

                        if(el != null) {
                            return el;
                        }
                    }

                    // find edit region elements
                    if(elem instanceof EditRegionElement) {
                        // Edit regions are searched one level deep, plus sections inside them.
                        ReportElement[] regionElems =
                            ((EditRegionElement) elem).getAllElements();

                        for(int k = 0; k < regionElems.length; k++) {
                            if(regionElems[k].getID().equals(id)) {
                                return regionElems[k];
                            }

                            // find section elements
                            if(regionElems[k] instanceof SectionElement) {
                                ReportElement el = Util.getElement(
                                    (SectionElement) regionElems[k], id);

                                if(el != null) {
                                    return el;
                                }
                            }
                        }
                    }
                }
            }
        }

        // search header/footer
        Enumeration[] enums = {elemHeader.elements(), elemFooter.elements()};

        for(int i = 0; i < enums.length; i++) {
            while(enums[i].hasMoreElements()) {
                Vector hfvector = (Vector) enums[i].nextElement();

                for(int j = 0; j < hfvector.size(); j++) {
                    ReportElement elem = (ReportElement) hfvector.elementAt(j);

                    if(elem.getID() != null &&
                       elem.getID().equals(id)) {
                        return elem;
                    }

                    // find section elements
                    if(elem instanceof SectionElement) {
                        ReportElement el = Util.getElement(
                            (SectionElement) elem, id);

                        if(el != null) {
                            return el;
                        }
                    }

                    // find edit region elements
                    if(elem instanceof EditRegionElement) {
                        ReportElement el = ((EditRegionElement) elem).getElement(id);

                        if(el != null) {
                            return el;
                        }
                    }
                }
            }
        }

        // search floating elements
        for(int i = 0; i < vector.size(); i++) {
            // Page layout areas are reached only through body elements.
            if(vector.elementAt(i) instanceof PageLayoutElement) {
                PageLayoutElement elem = (PageLayoutElement) vector.elementAt(i);
                PageArea[] areas = elem.getPageLayout().getPageAreas();
                if(areas != null) {
                    for(int m = 0; m < areas.length; m++) {
                        FixedContainer elements = areas[m].getElements();
                        if(elements != null) {
                            for(int n = 0; n < elements.getElementCount(); n++) {
                                if(elements.getElement(n).getID().equals(id)) {
                                    return elements.getElement(n);
                                }
                            }
                        }
                    }
                }
            }
        }

        // search sub-reports and beans
        return getSubElement(id);
    }

    /**
     * Get a sub-report element.
     */
    private ReportElement getSubElement(String id) {
        // An id like "sub1.Text2" finds element sub1, then asks its subreport or bean for "Text2";
        // more dots recurse. An id without a dot gives null.
        int idx = (id == null) ? -1 : id.indexOf('.');

        if(idx < 0) {
            return null;
        }

        ReportElement elem = getElement(id.substring(0, idx));
        ReportSheet sub = null;

        if(elem instanceof BeanElement) {
            sub = ((BeanElement) elem).getBean();
        }
        else if(elem instanceof SubreportElement) {
            sub = ((SubreportElement) elem).getSubreport();
        }

        if(sub != null) {
            return sub.getElement(id.substring(idx + 1));
        }

        return null;
    }

    /**
     * Add an element to the current header.
     * @param element the specified report element.
     * @return ID of element.
     */
    public String addHeaderElement(ReportElement element) {
        ((BaseElement) element).setReport(this);
        // The element is bound to this report, then appended to whichever header list
        // setCurrentHeader last selected.
        currHeader.addElement(element);
        return element.getID();
    }

    /**
     * Get the number of elements in the current header.
     */
    public int getHeaderElementCount () {
        return currHeader.size();
    }

    /**
     * Get the element at specified index from the current header.
     */
    public ReportElement getHeaderElement(int index) {
        return (ReportElement) currHeader.elementAt(index);
    }

    /**
     * Get the index of specified element in the current header.
     */
    public int getHeaderElementIndex(ReportElement elem){
        return currHeader.indexOf(elem, 0);
    }

    /**
     * Remove element at specified index.
     */
    public void removeHeaderElement(int index) {
        synchronized(currHeader) {
            // Out-of-range indexes are ignored.
            if(index >= 0 && index < currHeader.size()){
                currHeader.removeElementAt(index);
            }
        }
    }

    /**
     * Replace element at specified index.
     */
    public void replaceHeaderElement(int index, ReportElement elem) {
        synchronized(currHeader) {
            if(index >= 0 && index < currHeader.size()) {
                currHeader.setElementAt(elem, index);
            }
        }
    }

    /**
     * Insert element at specified index.
     */
    public void insertHeaderElement(int index, ReportElement elem) {
        synchronized(currHeader) {
            // index may equal the size, which appends.
            if(index >= 0 && index <= currHeader.size()) {
                currHeader.insertElementAt(elem, index);
            }
        }
    }

    /**
     * Add an element to the current footer.
     * @param element Report element to be added.
     * @return ID of element.
     */
    public String addFooterElement(ReportElement element) {
        ((BaseElement) element).setReport(this);
        // Appended to whichever footer list setCurrentFooter last selected.
        currFooter.addElement(element);
        return element.getID();
    }

    /**
     * Get the number of elements in the current footer.
     */
    public int getFooterElementCount () {
        return currFooter.size();
    }

    /**
     * Get the element at specified index from the current footer.
     */
    public ReportElement getFooterElement(int index) {
        return (ReportElement) currFooter.elementAt(index);
    }

    /**
     * Get the index of specified element in the current footer.
     */
    public int getFooterElementIndex(ReportElement elem){
        return currFooter.indexOf(elem, 0);
    }

    /**
     * Remove element at specified index.
     */
    public void removeFooterElement(int index) {
        synchronized(currFooter){
            if(index >= 0 && index < currFooter.size()){
                currFooter.removeElementAt(index);
            }
        }
    }

    /**
     * Replace element at specified index.
     */
    public void replaceFooterElement(int index, ReportElement element) {
        synchronized(currFooter) {
            if(index >= 0 && index < currFooter.size()) {
                currFooter.setElementAt(element, index);
            }
        }
    }

    /**
     * Insert element at specified index.
     */
    public void insertFooterElement(int index, ReportElement element) {
        synchronized(currFooter) {
            if(index >= 0 && index <= currFooter.size()) {
                currFooter.insertElementAt(element, index);
            }
        }
    }

    /**
     * Move specified element up or down in the header or footer.
     * @param elem element to be moved.
     * @param direction which direction to move.
     */
    protected synchronized void moveHeaderFooterElement(ReportElement elem,
        int direction)
    {
        // Only the currently selected header and footer lists are searched; elements in other
        // lists stay put.
        if(getHeaderElementIndex(elem) >= 0) {
            moveHeaderFooterElement(elem, true, direction);
        }
        else if(getFooterElementIndex(elem) >= 0) {
            moveHeaderFooterElement(elem, false, direction);
        }
    }

    /**
     * Move specified element up or down in the header or footer, skipping
     * flow control elements.
     * @param elem element to be moved.
     * @param isHeader if the element at specified index is header elements
     * @param direction which direction to move.
     */
    private synchronized void moveHeaderFooterElement(ReportElement elem,
        boolean isHeader, int direction)
    {
        // UP scans toward index 0 and DOWN toward the end; any direction other than UP moves down.
        // Flow control elements between the element and its target are stepped over.
        int originIdx = isHeader ? getHeaderElementIndex(elem)
            : getFooterElementIndex(elem);
        int index = originIdx;
        // total is 0 going up and the element count going down, so total + index * step > 0 reads
        // as index > 0 for UP and index < count for DOWN.
        int total = (direction == 1) ? 0 : (isHeader ? getHeaderElementCount()
            : getFooterElementCount());
        int step = direction == UP ? 1 : -1;
        int stepBackward = direction == UP ? 1 : 0;
        index -= step;
        BaseElement elem0;

        // Going up, index 0 is never tested; the element lands there even if that slot holds flow
        // control.
        while(total + index * step > 0) {
            elem0 = isHeader ? (BaseElement) getHeaderElement(index)
                : (BaseElement) getFooterElement(index);

            if(!elem0.isFlowControl()) {
                break;
            }

            index -= step;
        }

        // Up needs index >= 0 and down needs index < count. Example up: [A, tab, B] moving B takes
        // index from 1 to 0, giving [B, A, tab]. The first element moving up does nothing. Moving
        // down does nothing when every following element is flow control.
        if(total + index * step + stepBackward > 0) {
            if(isHeader) {
                // Removing first is safe here because index is below originIdx.
                if(direction == UP) {
                    removeHeaderElement(originIdx);
                    insertHeaderElement(index, elem);
                }
                else {
                    // Inserting first is safe because index + 1 lies after originIdx, which still
                    // points at the element: [A, B, C] moving A becomes [A, B, A, C], then [B, A,
                    // C].
                    insertHeaderElement(index + 1, elem);
                    removeHeaderElement(originIdx);
                }
            }
            else {
                if(direction == UP) {
                    removeFooterElement(originIdx);
                    insertFooterElement(index, elem);
                }
                else {
                    insertFooterElement(index + 1, elem);
                    removeFooterElement(originIdx);
                }
            }
        }
    }

    /**
     * Remove specified element from report.
     * @param elem Specified element to be removed.
     */
    protected synchronized void removeHeaderFooterElement(ReportElement elem){
        int headerIdx = getHeaderElementIndex(elem);

        if(headerIdx >= 0) {
            removeHeaderElement(headerIdx);
        }
        else {
            int footerIdx = getFooterElementIndex(elem);

            if(footerIdx >= 0) {
                removeFooterElement(footerIdx);
            }
        }
    }

    /**
     * Remove specified element id from element headers/footers table.
     * @param id element id to be removed.
     */
    protected synchronized void removeElementHeaderFooter(String id) {
        getElementFooters().remove(id);
        getElementHeaders().remove(id);
    }

    /**
     * Replace specified element with the new element.
     * @param oldEl The old element.
     * @param newEl The new element.
     */
    protected synchronized void replaceHeaderFooterElement(
        ReportElement oldEl, ReportElement newEl)
    {
        int headerIdx = getHeaderElementIndex(oldEl);

        if(headerIdx >= 0) {
            replaceHeaderElement(headerIdx, newEl);
        }
        else {
            int footerIdx = getFooterElementIndex(oldEl);

            if(footerIdx >= 0) {
                replaceFooterElement(footerIdx, newEl);
            }
        }
    }

    /**
     * Get elements from specified part.
     * @param part the target element part.
     */
    public Vector getElements(int part) {
        switch(part) {
            case DEFAULT_HEADER:
                return headerElements;
            case FIRST_PAGE_HEADER:
                return firstHeader;
            case EVEN_PAGE_HEADER:
                return evenHeader;
            case ODD_PAGE_HEADER:
                return oddHeader;
            case DEFAULT_FOOTER:
                return footerElements;
            case FIRST_PAGE_FOOTER:
                return firstFooter;
            case EVEN_PAGE_FOOTER:
                return evenFooter;
            case ODD_PAGE_FOOTER:
                return oddFooter;
            // BODY and any unknown part return all body elements. First, even and odd lists are
            // null until selected once.
            default:
                return getAllElements();
        }
    }

    /**
     * Get the max number of pages to be generated.
     */
    public int getMaxPages() {
        String value = getProperty("max.pages");
        // Missing or blank means 0, unlimited. Other non-numeric text makes Integer.parseInt throw
        // NumberFormatException.
        return (value == null || value.trim().length() == 0) ?
            0 : Integer.parseInt(value);
    }

    /**
     * Set the max number of pages to be generated.
     * @param pages the maximum number of pages, 0 for unlimited.
     */
    public void setMaxPages(int pages) {
         setProperty("max.pages", pages + "");
    }


    /**
     * Print report on printer specified by user settings.
     */
    public void print() throws Exception {
        Size size = getPageSize();
        Dimension paper = null;

        if(size != null) {
            // landscape
            if (getOrientation() == 0) {
                // Orientation 0 swaps width and height, in points: 8.5 by 11 inches gives 792 by
                // 612 landscape and 612 by 792 portrait. A null size leaves paper null.
                paper = new Dimension(
                    (int) (size.height * 72), (int) (size.width * 72));
            }
            else {
                paper = new Dimension(
                    (int) (size.width * 72), (int) (size.height * 72));
            }
        }

        Common.print(this, null, paper, null);
    }


    /**
     * Print each page of report on specified printjob.
     */
    public synchronized void print(PrintJob pjob) {
        boolean more = true;
        Vector pages = new Vector();
        Dimension paperDim = pjob.getPageDimension();

        int orient = getOrientation();
        // Every page is laid out before any is sent to the printer.
        reset();

        while(more) {
            // When the next orientation differs, width and height swap for that page and later
            // ones until it changes again.
            if(nextOrient != null && nextOrient.intValue() != orient) {
                paperDim = new Dimension(paperDim.height, paperDim.width);
                orient = nextOrient;
            }

            StylePage page = new StylePage(paperDim);
            page.setOrientation(orient);
            more = printNext(page);
            pages.addElement(page);
        }

        for(int i = 0; i < pages.size(); i++) {
            StylePage page = (StylePage) pages.elementAt(i);
            Graphics g = pjob.getGraphics();

            // pass the page orientation (0: landscape, 1: portrait)
            if(g instanceof CustomGraphics) {
                Dimension pdim = page.getPageDimension();
                // Graphics that accept it get 0 when the page is wider than tall, else 1.
                int orient0 = (pdim.width > pdim.height) ? 0 : 1;
                ((CustomGraphics) g).setOrientation(orient0);
            }

            page.print(g);
            g.dispose();
        }
    }

    /**
     * Set a report element value.
     * @param id element ID.
     * @param value value to be set into the element. If value is an instance of
     * ReportElement, it will be used to substitute the current element with
     * same id.
     * @see #replaceElement
     */
    public void setElement(String id, Object value)
        throws NoSuchElementException, IllegalArgumentException
    {
        if(value instanceof ReportElement) {
            replaceElement(id, (ReportElement) value);
        }
        else {
            ReportElement elem = getElement(id);

            if(elem == null) {
                throw new NoSuchElementException(id);
            }

            setValue(elem, value);
        }
    }

    /**
     * Replace the report element with the same id with the specified one.
     */
    protected abstract void replaceElement(String id, ReportElement nelem);

    /**
     * Merge into a table.
     * @param id table ID.
     * @param table table to be merged into the target table.
     */
    public void mergeInto(String id, TableLens table)
        throws NoSuchElementException, IllegalArgumentException
    {
        ReportElement elem = getElement(id);

        if(elem == null) {
            throw new NoSuchElementException(id);
        }

        if(elem instanceof TableElement) {
            TableLens table2 = ((TableElement) elem).getTable();
            ((TableElement) elem).setTable(Util.merge(table2, table));
        }
        else {
            throw new IllegalArgumentException(elem + ":" + table);
        }
    }

    /**
     * Get the table style of the specified table.
     * @return table style, null if table does not have a style.
     */
    public TableStyle getTableStyle(String id) {
        ReportElement elem = getElement(id);

        // Non-table ids throw; null only means a table without a style.
        if(elem == null || !(elem instanceof TableElement)) {
            throw new NoSuchElementException(id);
        }

        if(elem instanceof TableElementDef) {
            return ((TableElementDef) elem).getStyle();
        }
        else if(elem instanceof TableElement) {
            TableLens table = ((TableElement) elem).getTable();

            if(table instanceof TableStyle) {
                return (TableStyle) table;
            }
        }

        return null;
    }

    /**
     * Set the table style of the specified table.
     */
    public void setTableStyle(String id, TableStyle style) {
        ReportElement elem = getElement(id);

        if(elem == null || !(elem instanceof TableElement)) {
            throw new NoSuchElementException(id);
        }

        if(elem instanceof TableElementDef) {
            ((TableElementDef) elem).setStyle(style);
        }

        TableLens table = ((TableElement) elem).getTable();

        // The new style wraps the table beneath any existing style, so styles never nest: a table
        // styled A becomes style(base), not style(A(base)).
        if(table instanceof TableStyle) {
            style.setTable(((TableStyle) table).getTable());
            ((TableElement) elem).setTable(style);
        }
        else {
            style.setTable(table);
            ((TableElement) elem).setTable(style);
        }
    }

    /**
     * Get a table by an element ID.
     */
    public TableLens getTable(String id) {
        ReportElement elem = getElement(id);

        if(elem == null || !(elem instanceof TableElement)) {
            throw new NoSuchElementException(id);
        }

        return ((TableElementDef) elem).getFilterBaseTable();
    }

    /**
     * Get a chart by an element ID.
     */
    public ChartLens getChart(String id) {
        ReportElement elem = getElement(id);

        if(elem == null || !(elem instanceof ChartElement)) {
            throw new NoSuchElementException(id);
        }

        return ((ChartElement) elem).getChart();
    }

    /**
     * Get a form by an element ID.
     */
    public FormLens getForm(String id) {
        ReportElement elem = getElement(id);

        if(elem == null || !(elem instanceof FormElement)) {
            throw new NoSuchElementException(id);
        }

        return ((FormElement) elem).getForm();
    }

    /**
     * Get a text by an element ID.
     */
    public String getText(String id) {
        ReportElement elem = getElement(id);

        if(elem == null || !(elem instanceof TextBased)) {
            throw new NoSuchElementException(id);
        }

        return ((TextBased) elem).getText();
    }

    /**
     * Add a presenter for an element with specified ID.
     */
    public void addPresenter(String id, Class clazz, Presenter presenter) {
        ReportElement elem = getElement(id);

        if(elem == null || !(elem instanceof TableElement)) {
            throw new NoSuchElementException(id);
        }

        ((TableElement) elem).addPresenter(clazz, presenter);
    }

    /**
     * Add a format for an element with specified ID.
     */
    public void addFormat(String id, Class clazz, Format format) {
        ReportElement elem = getElement(id);

        if(elem == null || !(elem instanceof TableElement)) {
            throw new NoSuchElementException(id);
        }

        ((TableElement) elem).addFormat(clazz, format);
    }

    /**
     * Set the top directory for relative drill down link location.
     * @param dir location.
     */
    public void setDirectory(String dir) {
        this.topdir = dir;

        // windows drive paths are stored in lower case
        if(dir != null && dir.indexOf(":\\") > 0) {
            // A colon-backslash after at least one character marks a drive path: C:\Reports is
            // stored as c:\reports.
            this.topdir = dir.toLowerCase();
        }
    }

    /**
     * Get the top directory for relative drill down link location.
     * @return location.
   */
    public String getDirectory() {
        return topdir;
    }

    /**
     * Print next page.
     * @param page current page to be printed to.
     * @return true if there are more pages, otherwise false.
     */
    public abstract boolean printNext(StylePage page);

    /**
     * Print next pages and forward to offset.
     * @param page current page to be printed to.
     */
    public abstract boolean printNextPage(StylePage page);

    /**
     * Get the orientation of next page.
     */
    public Integer getNextOrientation() {
        return nextOrient;
    }

    /**
     * Print contents on the current page area.
     * @param page current page to be printed to.
     * @return true if there are more contents to print, false otherwise.
     */
    public synchronized boolean printNextArea(StylePage page,
        Vector contents, boolean regionPrint)
    {
        // Prints lines until contents run out, the head reaches the area bottom, or a line reports
        // the area full. Outside design time an area break at current is processed even in a full
        // area, so it is consumed here.
        while(current < contents.size() && (printHead.y < printBox.height
            || !isDesignTime() && (contents.get(current) instanceof AreaBreakElement)) &&
            !printNextLine(page, contents, regionPrint));

        // At design time a trailing area break still reports more content after everything
        // printed.
        return current < contents.size() ||
            isDesignTime() && contents.size() > 0 &&
            (contents.get(contents.size() - 1) instanceof AreaBreakElement);
    }

    /**
     * Print next "line" of content.
     * @return true if the current area is full.
     */
    protected synchronized boolean printNextLine(StylePage page,
        Vector contents, boolean regionPrint)
    {
        // any elements left?
        if(current >= contents.size()) {
            return false;
        }

        // elements inside a section skip line alignment
        boolean section = ((BaseElement) contents.elementAt(0)).isInSection();

        int current0 = current;

        // count how many elements to be printed on current line
        int index;

        // Returns true when the current area is full. On return, current points at the next
        // element to print, or at the element to resume when it did not finish here.
        int lastAnchorIdx = -1;

        // index stops at the first block element, or at a newline after the first element.
        // Example: [a, b, newline, c] with no block gives index 2. When the element at current is
        // itself a block, index stays at current and the single-element path near the end of the
        // method prints it.
        for(index = current; index < contents.size(); index++) {
            BaseElement elem = (BaseElement) contents.elementAt(index);

            // layout may need to be updated
            if(elem instanceof PainterElement) {
                // Painters are evaluated here, before the loops below read their preferred size.
                elem.evaluate();
            }

            // a block or a newline ends the line
            if(elem.isBlock() ||
               elem.isNewline() && index > current)
            {
                break;
            }
        }

        BaseElement elem0 = (BaseElement) contents.elementAt(current);

        // floating painter, may take one whole line
        if(elem0 instanceof PainterElement) {
            PainterElementDef painter = (PainterElementDef) elem0;

            // An anchored painter whose offset (anchor y minus depth, in inches) is still positive
            // pushes the head down first.
            if(painter.getAnchor() != null &&
                painter.getAnchor().y - painter.getAnchorDepth() > 0)
            {
                if(current > 0) {
                    painter.setAnchorElement(
                        (ReportElement) contents.elementAt(current - 1));
                }

                float y0 = printHead.y;
                printHead.y += (painter.getAnchor().y - painter.getAnchorDepth()) * 72;

                // In region printing, the offset may reach the bottom, or a non-breakable painter
                // may no longer fit below it. Then the space used here is added to the anchor
                // depth and the area is reported full. Example: anchor y 3, depth 0, head 500 in a
                // 600-point area gives head 716, depth about 1.39, and 1.61 inches of offset left
                // for the next area.
                if(regionPrint && (printHead.y >= printBox.height ||
                    !painter.isBreakable() &&
                    printHead.y + painter.getPreferredSize().height >= printBox.height))
                {
                    painter.setAnchorDepth(painter.getAnchorDepth() +
                        (printBox.height - y0) / 72);

                    return true;
                }
                else if(regionPrint) {
                    painter.setAnchorDepth(painter.getAnchorDepth() +
                        (printBox.height - y0) / 72);
                }
            }
        }

        lineH = 0;

        if(index != current) {
            float h = 0;

            // fit floating painters
            for(int i = current; i < index; i++) {
                ReportElement elem = (ReportElement) contents.elementAt(i);

                if(elem instanceof PainterElement) {
                    PainterElementDef painter = (PainterElementDef) elem;

                    if(painter.getAnchor() != null) {
                        // Non-wrapping anchored painters print at their anchor right away, and
                        // printHead is restored afterwards, so they take no room in the flow. A
                        // negative anchor y is an offset below the line: -0.5 moves 36 points
                        // down.
                        if(painter.getWrapping() == WRAP_NONE) {
                            Position p0 = printHead;
                            float y = printHead.y;

                            if(painter.getAnchor().y < 0) {
                                y += -painter.getAnchor().y * 72;
                            }

                            printHead = new Position(painter.getAnchorX(), y);

                            painter.print(page, this);
                            printHead = p0;
                        }
                        else {
                            // Only wrapping painters anchored at or above the line (y <= 0) and
                            // not yet finished switch this line to the floating layout below.
                            if(painter.getAnchor().y <= 0 && !painter.isFinished()) {
                                lastAnchorIdx = i;
                            }

                            // too wide, end the line after this painter
                            if(painter.getAnchorX() + painter.getPreferredSize().width >
                                printBox.width)
                            {
                                index = i + 1;
                                break;
                            }
                        }
                    }
                }
            }


            // left align all previous floating paint
            if(lastAnchorIdx >= 0) {
                // check if all floating elements fits
                for(int i = current; i < index; i++) {
                    BaseElement elem = (BaseElement) contents.elementAt(i);

                    // painter and not finished?
                    if(elem instanceof PainterElement) {
                        PainterElementDef painter = (PainterElementDef) elem;

                        Size size = elem.getPreferredSize();

                        // Painters anchored below the line count their offset in their height:
                        // height 100 with anchor y -0.5 counts as 136 points.
                        float addH = painter.getAnchor() == null ? 0 :
                            (painter.getAnchor().y < 0 ?
                                -painter.getAnchor().y * 72 : 0);

                        size.height += addH;

                        // Both checks run only once the area already holds something (printHead.y
                        // > 0). At the top of an area they are skipped and the line is laid out
                        // anyway.
                        if(regionPrint && printHead.y + addH >= printBox.height &&
                            printHead.y > 0)
                        {
                            return true;
                        }
                        else if(regionPrint && printHead.y + size.height >
                            printBox.height + 1 && printHead.y > 0)
                        {
                            // The space already used in this area is added to the anchor depth
                            // before deferring.
                            painter.setAnchorDepth(painter.getAnchorDepth() +
                                printHead.y / 72);

                            return true;
                        }

                        if(painter.getAnchor() != null) {
                            // h becomes the height of the floating line, the tallest anchored
                            // painter.
                            h = Math.max(h, size.height);
                        }
                    }
                }

                // start keeps the line origin; printHead moves across the painters and is rebuilt
                // below the line at the end.
                Position start = new Position(printHead);
                Vector boxes = new Vector();
                Vector cells = new Vector();
                Vector painters = new Vector();
                // With horizontal flow every flow element goes straight into cells and left stays
                // null. Otherwise left gathers the flow elements seen since the last painter.
                Vector left = (horFlow ? null : new Vector());

                for(int i = current; i < index; i++) {
                    BaseElement elem = (BaseElement) contents.elementAt(i);

                    if(elem instanceof PainterElement &&
                        ((PainterElement) elem).getAnchor() != null)
                    {
                        PainterElementDef painter = (PainterElementDef) elem;
                        float x1 = painter.getAnchorX();

                        if(i > current) {
                            // Painters after the first on the line are anchored to the line's
                            // first element.
                            painter.setAnchorElement(
                                (ReportElement) contents.elementAt(current));
                        }

                        Size size = painter.getPreferredSize();
                        // x2 is the painter's right edge, clipped to the area: x1 480 and width
                        // 100 in a 540-point area give 540.
                        float x2 = x1 + Math.min(printBox.width - x1, size.width);

                        if(horFlow) {
                            // Later painters sit relative to their anchor y; the first one sits at
                            // the line top.
                            float y0 = i > current ?
                                printHead.y + printBox.y - painter.getAnchor().y * 72
                                : printHead.y + printBox.y;

                            Rectangle box = new Rectangle(
                                (int) (x1 + printBox.x), (int) y0,
                                (int) size.width,
                                (int) size.height);

                            if(painter.getWrapping() == WRAP_RIGHT) {
                                // everybody wraps right?
                                if(boxes.size() == 0) {
                                    // The first right-wrapping painter widens its box to the
                                    // area's left edge. A later one stretches the previous box to
                                    // its own right edge and adds no box of its own.
                                    int right = box.x + box.width;
                                    box.x = printBox.x;
                                    box.width = right - box.x;
                                }
                                else {
                                    Rectangle pbox = (Rectangle)
                                        boxes.get(boxes.size() - 1);

                                    pbox.width = (box.x + box.width) - pbox.x;
                                    box = null;
                                }
                            }
                            // wrap all way to the right
                            else if(painter.getWrapping() == WRAP_LEFT) {
                                // A left-wrapping painter's box runs to the right edge of the
                                // area. Setting i to index ends the scan, so elements after it on
                                // this line are not gathered into cells.
                                box.width = (printBox.x +
                                    printBox.width) - box.x;

                                i = index;
                            }

                            if(box != null) {
                                boxes.addElement(box);
                            }
                        }
                        else {
                            // Without horizontal flow, each box is the gap between the head and
                            // the painter's left edge, as tall as the line: head 0 and painter at
                            // 200 give a 200-point box. Gaps of zero or negative width are
                            // dropped, and their flow elements stay in left for the next box.
                            Rectangle box = new Rectangle(
                                (int) (printHead.x + printBox.x),
                                (int) (printHead.y + printBox.y),
                                (int) (x1 - printHead.x), (int) h);

                            if(box.width > 0) {
                                boxes.addElement(box);
                                cells.addElement(left);
                                left = new Vector();
                            }
                        }

                        painters.addElement(elem);

                        if(painter.getWrapping() != WRAP_NONE) {
                            // Wrapping painters push the head past their right edge, so the next
                            // gap starts there.
                            printHead.x = x2;
                        }
                    }
                    // paint flow elements later
                    else {
                        (horFlow ? cells : left).addElement(elem);
                    }
                }

                // The last box spans from the head to the right edge and takes the remaining flow
                // elements.
                if(!horFlow) {
                    boxes.addElement(new Rectangle(
                        (int) (printHead.x + printBox.x),
                        (int) (printHead.y + printBox.y),
                        (int) (printBox.width - printHead.x), (int) h));

                    cells.addElement(left);
                }

                // The nested printing below changes index, the contents list and printBox; these
                // copies are used to restore and resume.
                int index0 = index;
                Vector elements0 = contents;
                Rectangle printBox0 = printBox;

                for(int i = 0; i < painters.size(); i++) {
                    PainterElementDef painter = (PainterElementDef)
                        painters.elementAt(i);

                    Position p0 = printHead;
                    Rectangle pb = printBox;
                    float y0 = start.y;

                    // A painter anchored below the line is kept inside the area: a 600-point area,
                    // a 100-point painter and y0 550 give y0 500.
                    if(painter.getAnchor().y < 0) {
                        y0 += -painter.getAnchor().y * 72;
                        Size size = painter.getPreferredSize();

                        if(y0 > printBox0.height - size.height) {
                            y0 = printBox0.height - size.height;
                        }
                    }

                    // Each painter prints against the original area, and head and area are
                    // restored after it.
                    printBox = printBox0;
                    printHead = new Position(painter.getAnchorX(), y0);

                    painter.print(page, this);
                    printHead = p0;
                    printBox = pb;
                }

                // left align
                boolean again = false;

                if(horFlow) {
                    float startX = start.x + printBox0.x;
                    // For the first element of contents the grid starts at the area top, otherwise
                    // at the line start.
                    float startY = printBox0.y + (current == 0 ? 0 : start.y);

                    Rectangle[][] grid = calcGrid(startX, startY, printBox0.width,
                        h, boxes);

                    elements0 = cells;
                    // From here current indexes cells, which the nested printNextLine calls
                    // consume.
                    current = 0;

                    for(int row = 0; row < grid.length; row++) {
                        if(grid[row].length == 0) {
                            continue;
                        }

                        int maxH = 0;

                        // test fit
                        for(int col = 0; col < grid[row].length; col++) {
                            // Each grid cell is tried with a fresh head. The tallest result is the
                            // row's used height, which is then cut from every cell in the row.
                            printHead = new Position(0, 0);
                            printBox = grid[row][col];
                            printNextLine(page, elements0, true);

                            maxH = Math.max(maxH, (int) printHead.y);
                        }

                        for(int col = 0; col < grid[row].length; col++) {
                            grid[row][col].y += maxH;
                            grid[row][col].height -= maxH;
                        }

                        // printed something and the row still has room,
                        // fill the same row again
                        if(maxH > 0 && grid[row].length > 0 &&
                            grid[row][0].height > 0)
                        {
                            // The row is filled again while a pass prints something and height
                            // remains.
                            row--;
                        }
                    }

                    again = current < elements0.size();
                }
                // print cells column by column
                else {
                    int column = 0;

                    for(int i = 0; i < cells.size(); i++) {
                        Vector cell = (Vector) cells.elementAt(i);

                        if(cell.size() > 0) {
                            int column0 = column;
                            // cells and boxes share indexes. column only moves forward, so after a
                            // cell overflows into later boxes the next cell continues there
                            // instead of going back.
                            column = Math.max(column, i);

                            if(column == 0 || column0 != column) {
                                printHead.y = printHead.x = 0;
                                printBox = (Rectangle) boxes.elementAt(column);
                            }

                            elements0 = cell;
                            current = 0;

                            // A cell that doesn't fit continues in the next box with a fresh head
                            // until the boxes run out. again stays true if content is left after
                            // the last box.
                            while((again = printNextArea(page, elements0, true)) &&
                                column < boxes.size() - 1)
                            {
                                printHead.y = printHead.x = 0;

                                printBox = (Rectangle)
                                    boxes.elementAt(++column);
                            }
                        }
                    }
                }

                printBox = printBox0;

                // set position below
                printHead = new Position(0, start.y + h);

                // When everything fit, current skips past the whole line.
                if(!again) {
                    current = index0;
                }
                // still has left, print it
                else {
                    // Leftovers print once more in the original area. If content still remains,
                    // current resumes at the element that was cut; otherwise it goes just past the
                    // last leftover element. An element not found in contents keeps index0.
                    if(printNextArea(page, elements0, true)) {
                        // for resume
                        int tmp = contents.indexOf(elements0.elementAt(current));
                        index0 = (tmp >= 0) ? tmp : index0;
                    }
                    // if left has elements and all printed,
                    // include the last printed element in current array
                    else if(elements0.size() > 0) {
                        int tmp = contents.indexOf(
                            elements0.elementAt(elements0.size() - 1));
                        index0 = (tmp >= 0) ? tmp + 1 : index0;
                    }

                    current = index0;
                }

                // The floating path never reports the area as full.
                return false;
            }

            // lay out the flow elements line by line
            int end = current;

            while(end < index) {
                int lastAlign = 0;

                // find the end of the line
                for(; end < index; end++) {
                    BaseElement elem = (BaseElement) contents.elementAt(end);
                    // horizontal alignment bits
                    int align = elem.getAlignment() & 0x87;

                    // A line ends when the alignment value drops, for example a right (4) element
                    // followed by a left (1) one, or at a newline after the first element. Flow
                    // control elements don't break lines and take the last alignment. The 0x87
                    // mask keeps bits 1, 2, 4 and 0x80: 0x91 becomes 0x81.
                    if(align < lastAlign && !elem.isFlowControl() ||
                       elem.isNewline() && end > current)
                    {
                        break;
                    }

                    // An element marked last-on-line stays on the line and ends it.
                    if(elem.isLastOnLine()) {
                        end++;
                        break;
                    }

                    if(!elem.isFlowControl()) {
                        lastAlign = align;
                    }
                    else {
                        elem.setAlignment(lastAlign);
                    }
                }

                // Each pass lays out one line: first measure which elements fit, then print them
                // at their aligned positions.
                printHead.x = 0;
                float y = printHead.y;
                float lastX = 0;
                float lineW = 0;
                float centerW = 0;
                float rightW = 0;
                lineH = 0;

                // check how many elements fit on the line
                for(int i = current; i < end; i++) {
                    BaseElement elem = (BaseElement) contents.elementAt(i);
                    Size size = elem.getPreferredSize();

                    if(regionPrint && !elem.isBreakable() &&
                       printHead.y + size.height > printBox.height)
                    {
                        // more is true when the area already holds content, so the element is
                        // tried in the next area.
                        boolean more = printHead.y > 0;

                        // An element that overflows in both height and width ends the line before
                        // itself and is retried on the next pass.
                        if(more && lineW > 0 && lineW + size.width > printBox.width) {
                            end = i;
                            break;
                        }

                        // at the top of the area, only move on if another
                        // area is tall enough for the element
                        if(!more) {
                            // At the top of an area the element is deferred only when some frame
                            // or next-page frame is taller than it; otherwise it is printed here.
                            for(int k = 0; k < frames.length; k++) {
                                if(frames[k].height > size.height) {
                                    more = true;
                                    break;
                                }
                            }

                            if(!more && npframes != null) {
                                for(int k = 0; k < npframes.length; k++) {
                                    if(npframes[k].height > size.height) {
                                        more = true;
                                        break;
                                    }
                                }
                            }
                        }

                        if(more) {
                            return true;
                        }
                    }

                    if(elem instanceof PainterElement &&
                       ((PainterElement) elem).getAnchor() != null)
                    {
                        PainterElementDef painter = (PainterElementDef) elem;

                        // A wrapping anchored painter restarts the line width at its own right
                        // edge and becomes the last anchor. It and everything before it are exempt
                        // from the overflow check below.
                        if(painter.getWrapping() != WRAP_NONE) {
                            float x1 = painter.getAnchorX();
                            lastAnchorIdx = i;
                            lineW = x1 + size.width;
                        }
                    }
                    else {
                        lineW += size.width;
                    }

                    if(i > lastAnchorIdx && lineW > printBox.width) {
                        // On overflow, breakable TabSupport elements and spaces wrap their width
                        // instead of ending the line: 500 in a 468-point area becomes 32. Anything
                        // else ends the line. A breakable non-painter stays on the line; a painter
                        // or non-breakable element moves to the next. At least one element always
                        // stays: overflow by a non-breakable at current 3 gives end 4.
                        if(elem instanceof TabSupport && elem.isBreakable() ||
                           elem instanceof SpaceElement)
                        {
                            lineW -= (float) printBox.width;
                        }
                        else {
                            end = Math.max(
                                !(elem instanceof PainterElement) && elem.isBreakable() ?
                                i + 1 : i, current + 1);
                        }
                    }

                    end = Math.min(end, contents.size());

                    // Only elements that stay on the line count toward the center and right widths
                    // and the line height.
                    if(i < end) {
                        int align = elem.getAlignment();

                        // center: 2, right: 4 or 0x80
                        if((align & 2) != 0) {
                            centerW += size.width;
                        }
                        else if((align & 4) != 0 || (align & 0x80) != 0) {
                            rightW += size.width;
                        }

                        if(elem instanceof PainterElement) {
                            PainterElementDef painter = (PainterElementDef) elem;

                            if(painter.getAnchor() != null && painter.getAnchor().y < 0) {
                                size.height += -painter.getAnchor().y * 72;
                            }
                        }

                        h = Math.max(h, size.height);
                    }
                }

                float leftX = printHead.x;
                // Centered elements start at half the free width and right-aligned ones at the
                // free width, both floored at 0. Example: area 468, centerW 100, rightW 120 give
                // centerX 184 and rightX 348.
                float centerX = Math.max((printBox.width - centerW) / 2, 0);
                float rightX = Math.max(printBox.width - rightW, 0);
                // lineStart is the first paintable of the line, passed to alignLine.
                int lineStart = page.getPaintableCount();
                lastHead = new Position(printHead);

                for(int i = current; i < end; i++) {
                    BaseElement elem = (BaseElement) contents.elementAt(i);
                    // 0: left, 1: center, 2: right
                    int alignType = 0;
                    printHead.y = y;

                    // An element moves to its alignment zone only if that doesn't move the head
                    // backward; otherwise it follows the previous element.
                    if((elem.getAlignment() & 1) != 0 && leftX >= printHead.x) {
                        printHead.x = leftX;
                        alignType = 0;
                    }
                    else if((elem.getAlignment() & 2) != 0 && centerX >= printHead.x) {
                        printHead.x = centerX;
                        alignType = 1;
                    }
                    else if(((elem.getAlignment() & 4) != 0 ||
                             (elem.getAlignment() & 0x80) != 0) &&
                            rightX >= printHead.x)
                    {
                        printHead.x = rightX;
                        alignType = 2;
                    }

                    // The last wrapping anchor prints at its anchor x whatever its alignment.
                    if(i == lastAnchorIdx) {
                        printHead.x = ((PainterElementDef) elem).getAnchorX();
                    }

                    // no room left on the line, move to the next line
                    if(printHead.x >= printBox.width) {
                        // A head past the right edge closes the line, advances by its height and
                        // restarts every zone at 0.
                        if(!section) {
                            alignLine(lineStart, page.getPaintableCount(), page,
                                y + printBox.y, lineH);
                        }

                        advance(0, lineH);
                        y = printHead.y;
                        lineH = 0;
                        rightX = 0;
                        centerX = 0;
                        leftX = 0;
                        lineStart = page.getPaintableCount();
                    }

                    int pcnt = page.getPaintableCount();

                    // element not finished in this area
                    if(elem.print(page, this)) {
                        // An unfinished element closes the line and leaves current on itself, so
                        // it resumes in the next area. The area counts as full when the head is
                        // within the painter's minimum height of the bottom, or when this print
                        // added no paintable.
                        if(!section) {
                            lineH = Math.max(lineH, printHead.y - y);
                            alignLine(lineStart, page.getPaintableCount(), page,
                                y + printBox.y, lineH);
                        }

                        float minH = 0;

                        if(elem instanceof PainterElementDef) {
                            minH = ((PainterElementDef) elem).getMinimumHeight();
                        }

                        current = i;
                        printHead.y = Math.max(printHead.y, y + lineH);

                        return regionPrint && printHead.y >= printBox.height - minH ||
                            pcnt == page.getPaintableCount();
                    }

                    completeElement(elem, page);

                    if(elem instanceof PainterElement) {
                        lastHead = new Position(printHead);
                    }

                    lastX = printHead.x;

                    // The zone start moves to where this element ended, so the next element in the
                    // same zone follows it.
                    switch(alignType) {
                        case 0:
                            leftX = printHead.x;
                            break;
                        case 1:
                            centerX = printHead.x;
                            break;
                        case 2:
                            rightX = printHead.x;
                            break;
                    }

                    // A positive advanceLine sets y to printHead.y minus advanceLine. Paintables
                    // up to and including this element's first one are aligned as a finished line,
                    // and the new line starts at the page's last paintable.
                    if(advanceLine > 0) {
                        float y0 = y;
                        y = printHead.y - advanceLine;
                        // lineH spans from the new y to the old line bottom, at least advanceLine.
                        // Example: y 100, lineH 14, head 140, advanceLine 14 give y 126 and lineH
                        // 14.
                        lineH = Math.max(y0 + lineH - y, advanceLine);

                        if(!section) {
                            alignLine(lineStart, pcnt + 1, page, y + printBox.y, lineH);
                        }

                        lineStart = page.getPaintableCount() - 1;
                    }
                    else {
                        lineH = Math.max(lineH, printHead.y - y);
                    }
                }

                if(!section) {
                    alignLine(lineStart, page.getPaintableCount(), page,
                        y + printBox.y, lineH);
                }

                // The head returns to the line top and the last x; advance below adds lineH.
                printHead.y = y;
                printHead.x = lastX;
                current = end;

                // a newline following the line is printed inside the line
                if(lineH > 0 && current < contents.size() &&
                   !(contents.elementAt(current - 1) instanceof NewlineElement) &&
                   contents.elementAt(current) instanceof NewlineElement)
                {
                    NewlineElementDef newline =
                        (NewlineElementDef) contents.elementAt(current);
                    // skip() is called first. The newline is drawn and consumed only once
                    // getRemain() is 0 or less, placed at the line bottom: lineH 20 and newline
                    // height 12 put it 7 points below the line top.
                    newline.skip();

                    if(newline.getRemain() <= 0) {
                        Size size = newline.getPreferredSize();
                        printHead.y += lineH - size.height - 1;
                        newline.print(page, this);
                        printHead.y = y;
                        // Steps past the newline and any invisible elements after it.
                        moveToNext(contents);
                    }
                }

                advance(0, lineH);
            }

            return false;
        }

        BaseElement elem = (BaseElement) contents.elementAt(current);

        // invisible element, just skip
        if(!elem.checkVisible()) {
            moveToNext(contents);
            return false;
        }

        Common.getFontMetrics(elem.getFont());
        printHead.x = 0;

        // conditional page break: check if enough space is left for the
        // minimum height
        if(elem instanceof CondPageBreakElement) {
            // The minimum height is read before the element is consumed. moveToNext runs first, so
            // the break is passed even when it ends the area.
            int height = ((CondPageBreakElementDef) elem).getMinimumHeight();
            moveToNext(contents);

            elem.print(page, this);

            // True ends the area when the minimum height doesn't fit: height 100 at head 550 in a
            // 600-point area.
            boolean ret = (height + printHead.y > printBox.height);

            // for better look in design
            if(isDesignTime()) {
                printHead.y += 10;
            }

            return ret;
        }

        if(elem instanceof AreaBreakElement) {
            elem.print(page, this);
            moveToNext(contents);

            // An invisible area break is consumed without ending the area.
            return elem.checkVisible();
        }

        // A cube with display type 1 prints through its table element.
        if(elem instanceof TableElement ||
           (elem instanceof CubeElement &&
           ((CubeElement) elem).getDisplayType() == 1))
        {
            boolean result = true;
            TableElementDef tableEl =
                elem instanceof TableElement ? (TableElementDef) elem :
                    (TableElementDef) ((CubeElement) elem).getTableElement();
            tableEl.validate(page, this, null);

            while(true) {
                // validate runs once. fitNext is then asked how much of the table fits in the
                // height left.
                int fit = tableEl.fitNext(printBox.height - printHead.y);

                // inside composite
                if(fit < 0 && elem.getParent() instanceof FixedContainer) {
                    return true;
                }

                // result is true on every pass, since a false result leaves the loop. A negative
                // fit defers the table inside a subreport, when the area has content, or when a
                // taller area follows. Otherwise a table with a next region above 0 is logged and
                // skipped while the area stays open. Failing that, it is printed anyway.
                if(fit < 0) {
                    if(result) {
                        if(isSubreport() || printHead.y > 0) {
                            return true;
                        }
                        else if(isNextAreaLarger()) {
                            return true;
                        }
                    }

                    if(tableEl.getNextRegion() > 0) {
                        ReportLog.print("Table [" + tableEl.getID() + "] truncated due " +
                            "to layout error.", ReportLog.WARNING);
                        moveToNext(contents);
                        return false;
                    }
                }

                // print returns true while rows are left, and the loop then tries to fit the next
                // part in the same area.
                if(!(result = elem.print(page, this))) {
                    completeElement(elem, page);
                }

                // one page per area for this layout
                if(result && tableEl.getLayout() == TABLE_FIT_CONTENT_1PP) {
                    // With this layout each printed part of the table ends the area.
                    return true;
                }

                if(!result) {
                    break;
                }
            }
        }
        else {
            // A non-breakable element that would cross the bottom is deferred unless it is at the
            // top of the area.
            if(!elem.isBreakable()) {
                Size size = elem.getPreferredSize();

                if(regionPrint && printHead.y + size.height > printBox.height &&
                   printHead.y > 0) {
                    return true;
                }
            }

            // position painter by its alignment (1: left, 2: center,
            // 4 or 0x80: right)
            if(elem instanceof PainterElement) {
                PainterElementDef painter = (PainterElementDef) elem;
                Size size = painter.getPreferredSize();
                float x = painter.getAnchorX();
                float centerW = 0;
                float rightW = 0;

                int align = painter.getAlignment();

                if((align & 2) != 0) {
                    // A centered painter's width includes its anchor x, so it centers with that
                    // offset: area 468, width 100 and x 20 give 174.
                    centerW += size.width + x;
                }
                else if((align & 4) != 0 || (align & 0x80) != 0) {
                    rightW += size.width;
                }

                float centerX = Math.max(((printBox.width - centerW) / 2), 0);
                float rightX = Math.max((printBox.width - rightW), 0);

                // As in line layout the head only moves right; left-aligned painters go to their
                // anchor x.
                if((align & 1) != 0 && x >= printHead.x) {
                    printHead.x = x;
                }
                else if((align & 2) != 0 && centerX >= printHead.x) {
                    printHead.x = centerX;
                }
                else if(((align & 4) != 0 || (align & 0x80) != 0) &&
                        rightX >= printHead.x) {
                    printHead.x = rightX;
                }
            }

            if(elem.print(page, this)) {
                // Only a section element can pass this point while still printing; any other
                // unfinished element ends the area.
                if(!(elem instanceof SectionElementDef)) {
                    return true;
                }

                // a section printed over as the last element is done
                if(!((SectionElementDef) elem).isPrintedOver() ||
                   !isLastElementInReport(current, contents))
                {
                    return true;
                }
            }
            else {
                completeElement(elem, page);
            }
        }

        // The element is done; current moves to the next visible one.
        moveToNext(contents);
        return false;
    }

    /**
     * Move to the next element. The element checkVisible() is executed on
     * the next elements.
     */
    private void moveToNext(Vector contents) {
        // Always advances at least once, then past invisible elements; current may end at
        // contents.size().
        do {
            current++;
        }
        while(current < contents.size() &&
            !((BaseElement) contents.get(current)).checkVisible());
    }

    /**
     * Check if next area is larger than current area.
     */
    private boolean isNextAreaLarger() {
        // True when any frame or next-page frame is taller than the current area, so deferring an
        // element can gain room.
        for(int i = 0; frames != null && i < frames.length; i++) {
            if(frames[i].height > printBox.height) {
                return true;
            }
        }

        for(int i = 0; npframes != null && i < npframes.length; i++) {
            if(npframes[i].height > printBox.height) {
                return true;
            }
        }

        return false;
    }

    /**
     * Print header and footer. Override elements are used instead
     * if set or if current page is first, odd or even page when the
     * specific header or footer is defined.
     * @param page the page to be printed to.
     */
    protected synchronized void printHeaderFooter(StylePage page) {
        // The formatter is built on the first header/footer after reset or resetPageNumbering
        // cleared it, stamped with the current date.
        if(hfFmt == null) {
            hfFmt = new HFTextFormatter(new Date(), pgStart, pgTotal);
        }

        // Header and footer printing reuse the body's layout fields; these copies are put back at
        // the end.
        int current0 = current;
        Rectangle bounds0 = printBox;
        int currFrame0 = currFrame;
        Rectangle[] frames0 = frames;
        Rectangle[] nframes0 = npframes;
        Position printHead0 = printHead;
        int pg = hfFmt.getPageNumber();
        Dimension pageSize = page.getPageDimension();

        Vector headerVec;
        Vector footerVec;
        boolean clear = false;

        for(int i = 0; i < page.getPaintableCount(); i++) {
            BaseElement elem = (BaseElement) page.getPaintable(i).getElement();

            if(elem != null) {
                // One element on the page asking for clearOverrideHeaderFooter is enough to drop
                // the override header and footer after this page, outside design time.
                clear = clear ||
                    "true".equals(elem.getProperty("clearOverrideHeaderFooter"));

                // record the page number of headings
                if(elem instanceof HeadingElement) {
                    Paintable paintable = page.getPaintable(i);

                    if(paintable instanceof TextPaintable &&
                        ((TextPaintable) paintable).isFirstPaintable())
                    {
                        if(elem.isInSection()) {
                            Integer cnt = (Integer) secHeadingMap.get(elem);

                            if(cnt == null) {
                                cnt = new Integer(0);
                            }

                            // A heading inside a section can print many times. Each print gets its
                            // own key from hash code and a per-element count, such as "4711&0"
                            // then "4711&1".
                            String key = elem.hashCode() + "&" + cnt.intValue();

                            // Threads waiting on headingMap are woken after each section heading
                            // is stored.
                            synchronized(headingMap) {
                                headingMap.put(key, new Integer(pg));
                                headingMap.notifyAll();
                            }

                            cnt = new Integer(cnt.intValue() + 1);
                            secHeadingMap.put(elem, cnt);
                        }
                        else {
                            synchronized(headingMap) {
                                headingMap.put(elem, new Integer(pg));
                            }
                        }
                    }
                }
            }
        }

        // get page shrinked by margin.bottom so the there is the margin of
        // the page before the header/footer.
        if(page instanceof ReportGenerator.SingleStylePage) {
            ReportGenerator.shrinkPage(page, (int) (getMargin().bottom * 72));
            pageSize = page.getPageDimension();
        }

        // Pages whose formatter number is below 1 get no header or footer except at design time.
        if(pg >= 1 || isDesignTime()) {
            // count header bound
            this.printBox = getHeaderBounds(pageSize);
            this.frames = new Rectangle[] { printBox };
            npframes = null;
            currFrame = 0;
            printHead = new Position(0, 0);

            // Choice order: override, first page, odd page, even page, default. A first, odd or
            // even list is used only when non-empty, so page 1 with an empty first-page list and a
            // non-empty odd list uses the odd one. Stored lists are cloned; the override list is
            // used as is.
            headerVec = (overrideHeader != null) ? overrideHeader
                : ((pg == 1 && firstHeader != null && firstHeader.size() > 0)
                ? (Vector) firstHeader.clone()
                : ((pg % 2 == 1 && oddHeader != null && oddHeader.size() > 0)
                ? (Vector) oddHeader.clone()
                : ((pg % 2 == 0 && evenHeader != null && evenHeader.size() > 0)
                ? (Vector) evenHeader.clone() :
                (Vector) headerElements.clone())));

            processHF(headerVec.elements());
            // current is reset because printNextArea indexes the header list with it.
            current = 0;

            printNextArea(page, headerVec, false);

            // count footer bound
            printBox = getFooterBounds(pageSize);
            // The footer gets the same single-frame setup in its own bounds.
            frames = new Rectangle[] { printBox };
            npframes = null;
            currFrame = 0;
            printHead = new Position(0, 0);

            footerVec = (overrideFooter != null) ? overrideFooter
                : ((pg == 1 && firstFooter != null && firstFooter.size() > 0)
                ? (Vector) firstFooter.clone()
                : ((pg % 2 == 1 && oddFooter != null && oddFooter.size() > 0)
                ? (Vector) oddFooter.clone()
                : ((pg % 2 == 0 && evenFooter != null && evenFooter.size() > 0)
                ? (Vector) evenFooter.clone() :
                (Vector) footerElements.clone())));

            processHF(footerVec.elements());
            current = 0;

            printNextArea(page, footerVec, false);

            // clear override heading/footer if any
            if(!isDesignTime() && clear) {
                overrideHeader = overrideFooter = null;
            }
        }

        // restore print state
        this.printBox = bounds0;
        this.printHead = printHead0;
        this.frames = frames0;
        this.npframes = nframes0;
        this.currFrame = currFrame0;
        this.current = current0;

        // reset running totals that reset on page break, re-evaluate others
        for(int i = 0; i < getRunningTotalCount(); i++) {
            RunningTotal rtotal = getRunningTotal(i);

            // Totals marked to reset on page break start over; all others are evaluated again.
            if(rtotal.getResetOnChange() != null &&
                rtotal.getResetOnChange().equals("__Reset_On_Pagebreak__")) {
                rtotal.reset();
            }
            else {
                rtotal.redoEvaluation();
            }
        }
    }

    /**
     * Print nonflow areas onto page.
     */
    protected void printNonFlowAreas(StylePage p, PageArea[] areas,
        boolean repeatAllowed)
    {
        for(int i = 0; i < areas.length; i++) {
            // draw border line
            if(areas[i].getBorder() != 0) {
                // Borders are drawn for every area that has one, flow areas included.
                Rectangle r0 = areas[i].getBounds(pageBox);

                PageLayout.Rectangle r2 = new
                    PageLayout.Rectangle(r0.x, r0.y, r0.width, r0.height);
                r2.setStyle(areas[i].getBorder());
                r2.setColor(areas[i].getBorderColor());

                p.addPaintable(new ShapePaintable(r2));
            }

            // only non-flow areas with elements are printed here
            if(areas[i].isFlow() || areas[i].getElements() == null) {
                continue;
            }

            FixedContainer elements = areas[i].getElements();
            Rectangle bounds = areas[i].getPrintArea(printBox);
            // Repeat comes from the caller or the area; the container gets the inverse flag.
            boolean repeat = repeatAllowed || areas[i].isRepeat();
            // The container is reset before each print.
            elements.reset();

            printFixedContainer(p, elements, bounds, !repeat, 0, 0, 0);
        }
    }

    /**
     * Add the specified execute listener to receive event while the report is
     * executed before printing.
     * @param listener the specified execute listener.
     */
    public void addExecuteListener(ExecuteListener listener) {
        execListeners.addElement(listener);
    }

    /**
     * Remove the specified execute listener.
     * @param listener the specified execute listener.
     */
    public void removeExecuteListener(ExecuteListener listener) {
        execListeners.removeElement(listener);
    }

    /**
     * Get execute listeners.
     * @return an Enumeration containing event listeners.
     */
    public Enumeration getExecuteListeners() {
        return execListeners.elements();
    }

    /**
     * Remove all execute listeners.
     */
    public void removeExecuteListeners() {
        execListeners.clear();
    }

    /**
     * Fire an execute event.
     */
    public void fireExecuteEvent(ExecuteEvent event) {
        // Listeners run in order of addition on the live list.
        for(int i = 0; i < execListeners.size(); i++) {
            ((ExecuteListener) execListeners.elementAt(i)).execute(event);
        }
    }

    /**
     * Add the specified page break listener to receive event when a page
     * is generated.
     * @param listener the specified page break listener.
     */
    public void addPageBreakListener(PageBreakListener listener) {
        listeners.addElement(listener);
    }

    /**
     * Remove the specified page break listener.
     * @param listener the specified page break listener.
     */
    public void removePageBreakListener(PageBreakListener listener) {
        listeners.removeElement(listener);
    }

    /**
     * Get the onPageBreak script called on page break.
     */
    public String getOnPageBreak() {
        return pagebreakCmd;
    }

    /**
     * Set the onPageBreak script called on page break.
     * @param cmd the script string.
     */
    public void setOnPageBreak(String cmd) {
        this.pagebreakCmd = cmd;
        // The cached compiled script is always dropped.
        pagebreakScript = null;
    }

    /**
     * Get the onPrint script called when report is printed.
     */
    public String getOnPrint() {
        return printCmd;
    }

    /**
     * Set the onPrint script called when report is printed.
     * @param cmd the script string.
     */
    public void setOnPrint(String cmd) {
        // The compiled script is dropped when the text changes or either side is null; setting the
        // same text keeps it.
        if(this.printCmd == null || cmd == null || !this.printCmd.equals(cmd)) {
            printScript = null;
        }

        this.printCmd = cmd;
    }

    /**
     * Get the onLoad script executed before executing report.
     */
    public String getOnLoad() {
        return loadCmd;
    }

    /**
     * Set the onLoad script executed before executing report.
     * @param cmd the script string.
     */
    public void setOnLoad(String cmd) {
        // The compiled script is dropped when the text changes or either side is null.
        if(this.loadCmd == null || cmd == null || !this.loadCmd.equals(cmd)) {
            loadScript = null;
        }

        this.loadCmd = cmd;
    }

    /**
     * Get the onInit script.
     */
    public String getOnInit() {
        return initCmd;
    }

    /**
     * Set the onInit script.
     * @param cmd the script string.
     */
    public void setOnInit(String cmd) {
        // The compiled script is dropped when the text changes or either side is null.
        if(this.initCmd == null || cmd == null || !this.initCmd.equals(cmd)) {
            initScript = null;
        }

        this.initCmd = cmd;
    }

    /**
     * Fire a page break event.
     * @param finished true if the report is finished.
     */
    public void firePageBreakEvent(StylePage page, boolean finished) {
        try {
            // startPaint is the first paintable tied to an element and endPaint the last
            // paintable. The event gets the end's id and table region first, then the start's.
            Paintable startPaint = null;

            for(int i = 0; i < page.getPaintableCount(); i++) {
                if(page.getPaintable(i).getElement() != null) {
                    startPaint = page.getPaintable(i);
                    break;
                }
            }

            // Listeners are called on a copy, newest first, so adding or removing listeners during
            // a call doesn't disturb this pass.
            @SuppressWarnings("unchecked")
            Vector ls = (Vector) listeners.clone();

            Paintable endPaint = page.getPaintableCount() > 0 ?
                page.getPaintable(page.getPaintableCount() - 1) : null;

            Rectangle bounds1 = null;
            String s1 = (endPaint == null ||
                endPaint.getElement() == null) ? "" :
                endPaint.getElement().getID();
            Rectangle bounds2 = null;
            String s2 = (startPaint == null) ? "" : startPaint.getElement().getID();

            if(endPaint instanceof TablePaintable) {
                bounds1 = ((TablePaintable) endPaint).getBaseTableRegion();
            }

            if(startPaint instanceof TablePaintable) {
                bounds2 = ((TablePaintable) startPaint).getBaseTableRegion();
            }

            PageBreakEvent event =
                new PageBreakEvent("", s1, bounds1, s2, bounds2,
                                   !finished, rewinded);

            // rewinded is reported with one event, then cleared.
            rewinded = false;

            for(int i = ls.size() - 1; i >= 0; i--) {
                PageBreakListener listener = (PageBreakListener) ls.elementAt(i);

                listener.valueChanged(event);
            }

            // run onPageBreak script
            String script = getOnPageBreak();

            // make the event available to report scripts
            addScriptObject("pageEvent", event);

            // The page break script runs only outside design time and only when a script
            // environment exists.
            if(script != null && !isDesignTime()) {
                ReportScriptEnv scriptEnv = getScriptEnv();

                if(scriptEnv != null) {
                    // The script's event variable is swapped for this event. It is put back only
                    // if it had an earlier value.
                    Object oevent = scriptEnv.get("event");

                    scriptEnv.put("event", event);

                    Object code = pagebreakScript;

                    // Compiled once and cached; setOnPageBreak clears the cache.
                    if(code == null) {
                        code = pagebreakScript = compileScript(script);
                    }

                    try {
                        scriptEnv.exec(null, code, null);
                    }
                    catch(Exception e) {
                        ReportLog.print("onPageBreak script failed:\n" + script, ReportLog.ERROR);
                        ReportLog.print(e.getMessage(), ReportLog.ERROR);
                        // A failing script is logged and rethrown as ScriptException, which the
                        // outer catch passes on. Other exceptions are only logged.
                        throw new ScriptException(Catalog.getCatalog().getString("onPageBreak script failed") +
                                                  ":" + script);
                    }

                    if(oevent != null) {
                        scriptEnv.put("event", oevent);
                    }
                }
            }

            // top-level report prints header/footer onto the page
            if(!isSubreport()) {
                int orepos = page.getPaintableCount();

                printHeaderFooter(page);

                // header/footer has no content, check if we saved previous
                // header/footer and should put them back
                if(page.getPaintableCount() == orepos) {
                    // When this page's own header/footer adds nothing, a header/footer that a
                    // subreport saved on the page is added instead, and the saved copy is removed.
                    StylePage savedpg = (StylePage)
                        page.getProperty("subreport.header.footer");

                    if(savedpg != null) {
                        for(int i = 0; i < savedpg.getPaintableCount(); i++) {
                            page.addPaintable(savedpg.getPaintable(i));
                        }

                        page.setProperty("subreport.header.footer", null);
                    }
                }
            }
            else {
                // sub-report prints header/footer onto a separate page
                // and saves it in the page
                StylePage tpage = new StylePage(page.getPageDimension());
                // A subreport draws its header/footer on a scratch page. Only the first non-empty
                // one is kept on the page.
                printHeaderFooter(tpage);

                if(tpage.getPaintableCount() > 0 &&
                    page.getProperty("subreport.header.footer") == null) {
                    page.setProperty("subreport.header.footer", tpage);
                }
            }

            String shared = getProperty("shared.page.number");

            // sub-report page numbering shared with parent
            if(isSubreport() && shared != null && shared.equals("true")) {
                // With shared numbering a subreport leaves the page count to its parent;
                // page.complete still runs in finally.
                return;
            }

            // hfFmt is set here, since printHeaderFooter created it above.
            hfFmt.nextPage(finished);
        }
        catch(ScriptException e) {
            throw e;
        }
        catch(Exception ex) {
            ReportLog.print(ex, ReportLog.ERROR);
        }
        finally {
            page.complete();
        }
    }

    /**
     * Remove all content.
     */
    protected abstract void removeContents();

    /**
     * Remove a report element.
     * @param id element ID.
     */
    public abstract void removeElement(String id);

    /**
     * Move an element up/down.
     * @param id element ID.
     * @param direction direction to move, can be UP/DOWN.
     */
    public abstract void moveElement(String id, int direction);

    /**
     * Check if no visible element follows the element at the index.
     */
    boolean isLastElementInReport(int current, Vector contents) {
        // Only later elements count; invisible ones are ignored.
        for(int i = current + 1; i < contents.size(); i++) {
            if(((ReportElement) contents.get(i)).isVisible()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Clear all content.
     */
    public void clear() {
        removeContents();
        Vector[] lists = {headerElements, footerElements, firstHeader, firstFooter,
            evenHeader, evenFooter, oddHeader, oddFooter};

        // Lists are emptied in place, so currHeader and currFooter pointing at them stay usable.
        for(int i = 0; i < lists.length; i++) {
            if(lists[i] != null) {
                lists[i].removeAllElements();
            }
        }

        elemHeader.clear();
        elemFooter.clear();
        deleteScriptEnv();
    }

    /**
     * Reset content.
     */
    protected abstract void resetContents();

    /**
     * Reset the report for re print.
     */
    public synchronized void reset() {
        super.reset();

        // onLoad, then onPrint, run before each layout
        resetOnLoad();
        runOnPrint();

        current = 0;
        nplayout = null;
        pglayout = null;
        frames = null;
        npframes = null;
        hfFmt = null;
        nextOrient = null;
        // The current margin starts over from the report margin.
        cmargin = margin;

        // Override header and footer survive a reset only in report mode 1.
        if(getReportMode() != DESIGN_MODE) {
            overrideFooter = null;
            overrideHeader = null;
        }

        resetHeadingNumberArray();
        resetContents();

        Vector[] lists = {headerElements, footerElements, firstHeader, firstFooter,
            evenHeader, evenFooter, oddHeader, oddFooter};

        for(int i = 0; i < lists.length; i++) {
            if(lists[i] != null) {
                for(int j = 0; j < lists[i].size(); j++) {
                    ((BaseElement) lists[i].elementAt(j)).reset();
                }
            }
        }

        // search header/footer
        Enumeration[] enums = {elemHeader.elements(), elemFooter.elements()};

        for(int i = 0; i < enums.length; i++) {
            while(enums[i].hasMoreElements()) {
                Vector vector = (Vector) enums[i].nextElement();

                for(int j = 0; j < vector.size(); j++) {
                    ((BaseElement) vector.elementAt(j)).reset();
                }
            }
        }

        // reset running totals
        for(int i = 0; i < getRunningTotalCount(); i++) {
            getRunningTotal(i).reset();
        }

        headingMap.clear();
        secHeadingMap.clear();
        secNumHeadingMap.clear();
    }

    /**
     * Notify the report to reset its page numbering.
     */
    public void resetPageNumbering() {
        hfFmt = null;
    }

    /**
     * Set the visible status of an element.
     */
    public void setVisible(String xpath, boolean visible) {
        ReportElement elem = getElement(xpath);

        if(elem != null) {
            elem.setVisible(visible);
        }
    }

    /**
     * Get a report property.
     */
    public String getProperty(String name) {
        if(name.equals("PageSize")) {
            return getPageSizeString();
        }
        else if(name.equals("Orientation")) {
            return getOrientationString();
        }

        // Unset names fall back to the report of the parent element.
        String val = prop.getProperty(name);

        // fall back to the property of the parent report
        if(val == null && parentElem != null && parentElem.get() != null &&
           ((BaseElement) parentElem.get()).getReport() != null)
        {
            val = ((BaseElement) parentElem.get()).
             getReport().getProperty(name);
        }

        return val;
    }

    /**
     * Get the names of the report properties set on this report (PageSize
     * and Orientation are kept as the page size and orientation).
     */
    public Enumeration getPropertyNames() {
        return prop.propertyNames();
    }

    /**
     * Set a report property.
     */
    public void setProperty(String name, String value) {
        // PageSize and Orientation are not stored; they set the page size and orientation.
        if(name.equals("PageSize")) {
            setPageSize(value);
            return;
        }
        else if(name.equals("Orientation")) {
            setOrientation(value);
            return;
        }

        if(value == null) {
            prop.remove(name);
        }
        else {
            prop.put(name, value);
        }

        // Date properties rebuild their formats at once. A null value returns early in
        // updateDateFormat, leaving the earlier format registered.
        if(name.equals("date.format") || name.equals("time.format") ||
            name.equals("date.time.format")) {
            updateDateFormat(value, name);
        }
    }

    /**
     * Refresh all the formats in the report after locale or properties
     * changed.
     */
    public void refreshFormats() {
        // Blank patterns are skipped.
        super.refreshFormats();

        String df = getProperty("date.format");

        // convert the date pattern to a formatter
        if(df != null && df.trim().length() > 0) {
            updateDateFormat(df, "date.format");
        }

        String tf = getProperty("time.format");

        // convert the time pattern to a formatter
        if(tf != null && tf.trim().length() > 0) {
            updateDateFormat(tf, "time.format");
        }

        String dtf = getProperty("date.time.format");

        if(dtf != null && dtf.trim().length() > 0) {
            updateDateFormat(dtf, "date.time.format");
        }
    }

    /**
     * Update the date or time format referenced by the date pattern.
     */
    private void updateDateFormat(String pattern, String format) {
        DateFormat df = null;

        // NONE leaves whatever format was registered before.
        if(pattern == null || pattern.equals("NONE")) {
            return;
        }
        else if(pattern.equals("FULL")) {
            // The four style names give a date-only instance for every key, time.format included.
            df = DateFormat.getDateInstance(DateFormat.FULL, locale);
        }
        else if(pattern.equals("LONG")) {
            df = DateFormat.getDateInstance(DateFormat.LONG, locale);
        }
        else if(pattern.equals("MEDIUM")) {
            df = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        }
        else if(pattern.equals("SHORT")) {
            df = DateFormat.getDateInstance(DateFormat.SHORT, locale);
        }
        else {
            df = Tool.createDateFormat(pattern, locale);
        }

        if(format.equals("date.format")) {
            addFormat(java.sql.Date.class, df);
        }
        else if(format.equals("time.format")) {
            addFormat(Time.class, df);
        }
        else if(format.equals("date.time.format")) {
            // date.time.format covers both java.util.Date and Timestamp.
            addFormat(Date.class, df);
            addFormat(Timestamp.class, df);
        }
    }

    /**
     * Return the size of the page.
     */
    public Size getPageSize() {
        // Reads the parent element's report when there is one, while setPageSize stores on this
        // sheet.
        return getTopLevelReport().size;
    }

    /**
     * Set the size of the page.
     * @param size the new Size of the page.
     */
    public void setPageSize(Size size) {
        this.size = size;
    }

   /**
     * Return the orientation.
     * @return 0 for landscape or 1 for portrait.
     */
    public int getOrientation() {
        // Reads the parent element's report when there is one, while setOrientation stores on this
        // sheet.
        return getTopLevelReport().orient;
    }

    /**
     * Set the orientation.
     * @param orientation 0 for landscape or 1 for portrait.
     */
    public void setOrientation(int orientation) {
        this.orient = orientation;
    }

    /**
     * Return true if the orientation is landscape.
     */
    public boolean isLandscape() {
        // Reads this sheet's own value, unlike getOrientation.
        return orient == LANDSCAPE;
    }

    /**
     * Get the size string.
     * @return String returned by PaperSize.getName()
     */
    private String getPageSizeString() {
        return PaperSize.getName(getPageSize());
    }


    /**
     * Set the page size.
     * @param name Any value supported by PaperSize.
     */
    private void setPageSize(String name) {
        // A null name gives DEFAULT_PAGE_SIZE.
        Size size = ReportSheet.DEFAULT_PAGE_SIZE;

        if(name != null) {
            size = PaperSize.getSize(name);
        }

        setPageSize(size);
    }

    /**
     * Get the orientation sring.
     * @return either "Landscape" or "Portrait"
     */
    private String getOrientationString() {
        return (getOrientation() == 0) ? "Landscape"
            : "Portrait";
    }

    /**
     * Set the orientation.
     * By default, it's set portrait.
     * @param name Either "Landscape" or "Portrait".
     */
    private void setOrientation(String name) {
        // A null name gives portrait (1).
        int orient = PORTRAIT;

        if(name != null) {
            orient = PaperSize.getOrientation(name);
        }

        setOrientation(orient);
    }

    /**
     * Get top level report that defines orientation and size.
     */
    private ReportSheet getTopLevelReport() {
        // Goes up one level: the report owning the parent element, else this sheet.
        if(parentElem != null && parentElem.get() != null &&
           ((BaseElement) parentElem.get()).getReport() != null)
        {
            return ((BaseElement) parentElem.get()).getReport();
        }

        return this;
    }

    /**
     * Try to keep previous paintables in the same page with the next.
     * @param page the page currently being painted.
     * @param prevIdx the index of the first element that should be printed
     * in current page.
     * @param contents the elements in this region.
     */
    public synchronized void keepWithNext(StylePage page, int prevIdx, Vector contents)
    {
        int startIdx = current;

        boolean moved;

        // Repeats until a pass removes no paintable, so a chain of keep-with-next elements is
        // pulled off the page one by one; current follows each new start.
        while(true) {
            int pc = page.getPaintableCount();
            startIdx = keepWithNext0(page, prevIdx, startIdx, contents);
            moved = pc != page.getPaintableCount();
            current = startIdx;

            if(!moved) {
                break;
            }
        }
    }

    /**
     * Try to keep previous paintables in the same page with the next.
     * @return the new start index of given elements.
     */
    private synchronized int keepWithNext0(StylePage page, int prevIdx, int startIdx, Vector contents) {
        // Nothing moves when the page holds at most one paintable and either none at all or
        // startIdx hasn't passed prevIdx.
        if(page.getPaintableCount() <= 1 &&
            (page.getPaintableCount() <= 0 || startIdx <= prevIdx)) {
            return startIdx;
        }

        // startIdx 0 has nothing before it, and one past the end has nothing to keep it with.
        if(startIdx <= 0 || startIdx >= contents.size()) {
            return startIdx;
        }

        // Walks back from the last paintable over flow control elements to the element to keep,
        // never passing index 0. Their names are gathered so they leave the page with it.
        int pidx = page.getPaintableCount() - 1;
        ReportElement prevElem = page.getPaintable(pidx).getElement();
        Set flowNames = new HashSet();

        while(prevElem != null && ((BaseElement) prevElem).isFlowControl() && pidx > 0) {
            flowNames.add(prevElem.getFullName());
            prevElem = page.getPaintable(--pidx).getElement();
        }

        // beginPara is true when nothing before prevElem in contents was printed earlier on this
        // page.
        boolean beginPara = false;
        boolean found = false;

        for(int i = 0; i < contents.size(); i++) {
            if(contents.get(i) == prevElem) {
                found = true;

                // see if already at the beginning
                if(i == 0 || i == 1 && page.getPaintable(0) instanceof GridPaintable) {
                    // First in contents, or second behind a grid paintable at the page start,
                    // counts as the beginning.
                    beginPara = true;
                    break;
                }

                BaseElement lastElem = null;
                beginPara = true;

                // find a non flow control element before it
                for(int j = i - 1; j >= 0; j--) {
                    BaseElement paramElem = (BaseElement) contents.get(j);

                    // Edit regions are searched from their last element backward for a non-flow
                    // element.
                    if(paramElem instanceof EditRegionElementDef) {
                        EditRegionElementDef pel = (EditRegionElementDef) paramElem;

                        for(int k = pel.getElementCount() - 1; k < pel.getElementCount() && k >= 0; k--) {
                            BaseElement editElem = (BaseElement) pel.getElement(k);

                            if(!editElem.isFlowControl()) {
                                lastElem = editElem;
                                break;
                            }
                        }
                    }
                    else if(!paramElem.isFlowControl()) {
                        lastElem = paramElem;
                        break;
                    }
                }

                // printed earlier on this page, not at the beginning
                if(lastElem != null) {
                    // Finding that element earlier on the page means prevElem is not at the
                    // beginning. Adding contents.size() to i ends the outer scan.
                    for(int j = pidx - 1; j >= 0; j--) {
                        if(page.getPaintable(j).getElement() == lastElem) {
                            beginPara = false;
                            i += contents.size();
                            break;
                        }
                    }
                }
            }
        }

        // prevElem is not in these contents, so nothing moves.
        if(!found) {
            return startIdx;
        }

        ReportSheet pb = ((BaseElement) prevElem).getReport();

        // In a subreport or bean, the beginning also requires prevElem to own the page's first
        // element-bearing paintable.
        if(beginPara && (pb.isSubreport() || pb instanceof BeanSheet)) {
            for(int i = 0; i < page.getPaintableCount(); i++) {
                Paintable paint = page.getPaintable(i);

                if(paint instanceof BasePaintable &&
                    ((BasePaintable) paint).getElement() != null) {
                    if(((BasePaintable) paint).getElement() != prevElem) {
                        beginPara = false;
                    }

                    break;
                }
            }
        }

        // keep the previous element with the next one
        if(prevElem != null && prevElem.isKeepWithNext() &&
            (!beginPara || pb.isNextAreaLarger()) &&
            !((BaseElement) prevElem).isInSection()) {
            // Reached only when keep-with-next is set, the element is outside a section, and
            // either something precedes it on the page or a taller area follows.
            Paintable paint1 = page.getPaintable(0);
            int pos1 = 0;
            flowNames.add(prevElem.getFullName());

            // pos1 ends at the first paintable tied to an element.
            while(paint1 != null && paint1.getElement() == null &&
                pos1 < page.getPaintableCount()) {
                pos1++;
                paint1 = page.getPaintable(pos1);
            }

            String fullName1 = prevElem.getFullName();

            // When that first paintable belongs to prevElem (or has no element) and startIdx
            // hasn't passed prevIdx, nothing moves.
            if((paint1.getElement() == null ||
                paint1.getElement().getFullName().equals(fullName1)) &&
                startIdx <= prevIdx) {
                return startIdx;
            }

            // remove the prev elements from this page
            for(int i = page.getPaintableCount() - 1; i >= pos1; i--) {
                // Paintables of prevElem and the flow control after it are removed from the end of
                // the page, stopping at the first other element.
                ReportElement pelem = page.getPaintable(i).getElement();

                if(pelem != null && flowNames.contains(pelem.getFullName())) {
                    page.removePaintable(i);
                }
                else {
                    break;
                }
            }

            Object parent = ((BaseElement) prevElem).getParent();

            // reset status so it'll be printed on next page
            ((BaseElement) prevElem).resetPrint();

            // A composite parent rewinds to prevElem. Otherwise startIdx steps back in contents to
            // prevElem, and every element from the old startIdx down to it is reset to print
            // again. Example: [H, T] with startIdx 1 and H kept gives startIdx 0 and resets T and
            // H.
            if(parent instanceof CompositeElementDef) {
                ((CompositeElementDef) parent).rewind(prevElem);
            }
            else {
                int orepos = startIdx;
                pidx = startIdx;

                while(pidx > 0 && !contents.elementAt(pidx).equals(prevElem))
                {
                    pidx--;
                }

                if(pidx >= 0) {
                    startIdx = pidx;
                }

                // reset position from prevElem till the last one
                for(int i = orepos; i >= startIdx; i--) {
                    if(i >= 0 && i < contents.size()) {
                        ((BaseElement) contents.get(i)).resetPrint();
                    }
                }
            }
        }

        return startIdx;
    }

    /**
     * Set the global printer margin.
     */
    public static synchronized void setPrinterMargin(Margin printerMargin) {
        g_pmargin = printerMargin;
    }

    /**
     * Get the global printer margin.
     */
    public static Margin getPrinterMargin() {
        return g_pmargin;
    }

    /**
     * Get the version.
     */
    public static String getVersion() {
        return version;
    }

    /**
     * Set the URL location of a cascading stylesheet to apply to this report.
     */
    public void setCSSLocation(String url) {
        this.cssLocation = url;
    }

    /**
     * Get the URL location to a cascading stylesheet being used.
     */
    public String getCSSLocation() {
        return cssLocation;
    }

    /**
     * Check if this report is saved from a template.
     */
    public boolean isFromMetaTemplate() {
        return meta != null;
    }

    /**
     * Get the original template used to created this report.
     */
    public String getMetaTemplate() {
        return meta;
    }

    /**
     * Set the original template report used to create this report.
     */
    public void setMetaTemplate(String location) {
        meta = location;
    }

    /**
     * Create a copy of this object.
     */
    public Object clone() {
       return clone(true);
    }

    /**
     * Create a copy of this object.
     */
    public Object clone(boolean all) {
       return super.clone();
    }

    /**
     * Copy reportsheet.
     */
    protected void copyReportSheet(ReportSheet rep, boolean all) {
       copyReportSheet(rep, all, true);
    }

    /**
     * Copy reportsheet.
     */
    protected void copyReportSheet(ReportSheet rep, boolean all, boolean copy) {
       copyStyleCore(rep, all, copy);

       rep.topdir = topdir;
       rep.size = size;
       rep.orient = orient;
       rep.cssLocation = cssLocation;
       rep.pgStart = pgStart;
       rep.pgTotal = pgTotal;
       rep.prompting = prompting;
       rep.meta = meta;
       // The listener lists are copied, so adding to one report doesn't change the other; the
       // listeners themselves are shared.
       rep.listeners = (Vector) listeners.clone();
       rep.execListeners = (Vector) execListeners.clone();

       if(pflow != null) {
          rep.pflow = (ParameterSheetFlow) pflow.clone();
       }

       if(embedPSheet != null) {
          rep.embedPSheet = (ParameterSheet) embedPSheet.clone();
       }

       rep.dataviews = (Vector) dataviews.clone();

       if(burstInfo != null) {
          rep.burstInfo = (fendato.report.internal.BurstInfo) burstInfo.clone();
       }

       // Each query is cloned, so edits to the copy don't reach this report.
       Enumeration en = getQueryNames();

       while(en.hasMoreElements()) {
          String key = en.nextElement().toString();
          rep.setQuery(key, (XQuery) getQuery(key).clone());
       }
    }

    private static String version = "10.0";

    private Size size = DEFAULT_PAGE_SIZE;
    private int orient = PORTRAIT;
    private String topdir = null;
    private String cssLocation = null;
    private String meta = null;
    private static final String EMBED_PARAMETER_SHEET = "__EMBED_PARAMETER_SHEET__";
    private ParameterSheetFlow pflow = null;
    private ParameterSheet embedPSheet = null;
    private fendato.report.internal.BurstInfo burstInfo = null;
    private Vector dataviews = new Vector();
    private boolean prompting = true;
    private Vector listeners = new Vector();
    private Vector execListeners = new Vector();
}
