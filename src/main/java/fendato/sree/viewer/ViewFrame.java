/*
 * Shows one replet from a RepletRepository in an internal frame, with a heading tree on the left
 * of a split pane and the paged preview on the right. ViewPane caches pages, queues missing ones
 * with the ViewerPane and blocks readers on its lock until they arrive. Each ViewPage paints its
 * page, turns mouse input into click, link, form and map actions, and overlays editors on form
 * fields. Requests go through handleRepletEvent, which asks the EventHandler first and the engine
 * second, and process runs the returned commands in order. setRepletID must come first, and a page
 * count of zero or below starts a thread that polls the engine until generation ends.
 */
package fendato.sree.viewer;

import fendato.report.Hyperlink;
import fendato.report.MapElement;
import fendato.report.PagedPreviewPane;
import fendato.report.Paintable;
import fendato.report.Painter;
import fendato.report.PreviewPage;
import fendato.report.PreviewView;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.StylePage;
import fendato.report.TableLens;
import fendato.report.XSessionManager;
import fendato.report.event.SelectionEvent;
import fendato.report.event.SelectionListener;
import fendato.report.internal.BasePaintable;
import fendato.report.internal.BindingInfo;
import fendato.report.internal.Bounds;
import fendato.report.internal.ButtonPainter;
import fendato.report.internal.ChartPainterPaintable;
import fendato.report.internal.CheckBoxPainter;
import fendato.report.internal.ChoicePainter;
import fendato.report.internal.Common;
import fendato.report.internal.DateComboPainter;
import fendato.report.internal.FieldPainter;
import fendato.report.internal.ImageButtonPainter;
import fendato.report.internal.LinkedShapePainterPaintable;
import fendato.report.internal.ListPainter;
import fendato.report.internal.MapPainterPaintable;
import fendato.report.internal.PainterPaintable;
import fendato.report.internal.RadioButtonPainter;
import fendato.report.internal.SectionPaintable;
import fendato.report.internal.TablePaintable;
import fendato.report.internal.TextAreaPainter;
import fendato.report.internal.TextFieldPainter;
import fendato.report.internal.TextPaintable;
import fendato.report.internal.Util;
import fendato.report.internal.binding.MapAttr;
import fendato.report.map.MapLayer;
import fendato.report.map.MapLayerManager;
import fendato.report.map.MapPainter;
import fendato.report.map.MapTableLens;
import fendato.report.map.internal.MapControl;
import fendato.sree.EventHandler;
import fendato.sree.HeadingTarget;
import fendato.sree.PageLocation;
import fendato.sree.RepletCommand;
import fendato.sree.RepletEngine;
import fendato.sree.RepletException;
import fendato.sree.RepletParameters;
import fendato.sree.RepletRepository;
import fendato.sree.RepletRequest;
import fendato.sree.SearchCondition;
import fendato.sree.SreeLog;
import fendato.sree.event.MouseClickEvent;
import fendato.sree.event.MouseEntryEvent;
import fendato.sree.event.RepletMenuEvent;
import fendato.sree.event.RequestEvent;
import fendato.sree.internal.SUtil;
import fendato.uql.VariableTable;
import fendato.uql.XFactory;
import fendato.uql.XQuery;
import fendato.uql.schema.UserVariable;
import fendato.uql.schema.XVariable;
import fendato.util.Catalog;
import fendato.util.GroupedThread;
import fendato.util.Tool;
import fendato.util.gui.Common2D;
import fendato.util.gui.GuiTool;
import fendato.widget.ComboBase;
import fendato.widget.DateCombo;
import fendato.widget.DateTimeCombo;
import fendato.widget.STree;
import fendato.widget.TimeCombo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.border.EtchedBorder;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * A top level frame for viewing a replet.  Internal.
 */
public class ViewFrame extends JInternalFrame implements PreviewView, ItemListener {
    /**
     * Build the frame.
     */
    public ViewFrame(String title, RepletRepository engine, ViewerPane viewer) {
        super(title);
        setFrameIcon(new ImageIcon(getClass().getResource("/fendato/report/images/report.gif")));
        getContentPane().setLayout(new BorderLayout());

        this.engine = engine;
        this.viewer = viewer;
        this.pane = new ViewPane();

        ImageIcon icon = new ImageIcon(getClass().getResource("/fendato/sree/viewer/images/tocpage.gif"));
        // The local variable pane shadows the field here: pane is the scroll pane around the
        // heading tree, while this.pane is the ViewPane that holds the pages.
        JScrollPane pane = new JScrollPane(tree = new STree());

        tree.setSeparator('/');
        tree.addTreeSelectionListener(treeListener);
        tree.setIcon(icon, 1);
        tree.setIcon(icon, 2);
        tree.setIcon(icon, 3);
        // Zero minimum and preferred sizes on both sides let the divider travel to either edge,
        // which setShowTOC relies on when it moves the divider to 0 to hide the tree.
        pane.setMinimumSize(new Dimension(0, 0));
        pane.setPreferredSize(new Dimension(0, 0));
        ((JScrollPane) this.pane.getScrollPane()).setMinimumSize(new Dimension(0, 0));
        ((JScrollPane) this.pane.getScrollPane()).setPreferredSize(new Dimension(0, 0));

        // Tree on the left, pages on the right. The divider starts at 0, so the tree stays hidden
        // until setShowTOC(true) moves it.
        spliter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, false, pane, this.pane);
        spliter.setDividerLocation(0);
        // The divider width is saved because populate sets it to 0 when the report has no headings
        // and restores this value when it has some.
        defDiv = spliter.getDividerSize();

        getContentPane().add(getToolbar(), BorderLayout.NORTH);
        getContentPane().add(spliter, BorderLayout.CENTER);

        setClosable(true);
        setMaximizable(true);
        setIconifiable(true);
        setResizable(true);

        Common.registerKeyListener(this, this.pane.getScrollListener());

        // Closing the frame releases the replet on the engine. destroyed is set only when destroy
        // succeeds, and that flag is what ends the polling loop started in setPageCount.
        addInternalFrameListener(new InternalFrameListener() {
            @Override
            public void internalFrameOpened(InternalFrameEvent e) {
            }

            @Override
            public void internalFrameClosed(InternalFrameEvent e) {
                if (id != null) {
                    try {
                        ViewFrame.this.engine.destroy(id, 2000);
                        destroyed = true;
                    } catch (Throwable ex) {
                        SreeLog.print(ex, SreeLog.ERROR);
                        showMessage(ex.toString());
                    }
                }
            }

            @Override
            public void internalFrameClosing(InternalFrameEvent e) {
            }

            @Override
            public void internalFrameIconified(InternalFrameEvent e) {
            }

            @Override
            public void internalFrameDeiconified(InternalFrameEvent e) {
            }

            @Override
            public void internalFrameActivated(InternalFrameEvent e) {
            }

            @Override
            public void internalFrameDeactivated(InternalFrameEvent e) {
            }
        });
    }

    /**
     * Get the scrollable toolbar.
     */
    protected Component getToolbar() {
        // The toolbar belongs to the ViewPane. A subclass can override this to place a different
        // component above the split pane.
        return pane.getToolbar();
    }

    /**
     * Dispose the viewer.
     */
    @Override
    public void dispose() {
        // Same release step as the closed handler. Setting destroyed stops the page-count polling
        // thread if one is running.
        if (id != null) {
            try {
                engine.destroy(id, 2000);
                destroyed = true;
            } catch (Throwable ex) {
                SreeLog.print(ex, SreeLog.ERROR);
                showMessage(ex.toString());
            }
        }

        // Only one dispose listener is kept (see addDisposeListener), and it is called with a null
        // event.
        if (disposeListener != null) {
            disposeListener.actionPerformed(null);
        }

        super.dispose();
    }

    /**
     * Add a listener to the viewer dispose event.
     */
    public void addDisposeListener(ActionListener listener) {
        // Replaces any earlier listener instead of adding to a list.
        this.disposeListener = listener;
    }

    /**
     * Print report sheet.
     */
    @Override
    public void print(ReportSheet sheet) {
        pane.print(sheet);
    }

    /**
     * Print the report.
     */
    @Override
    public void print() {
        // Pages are pulled from getStylePages(), so each page that has not loaded yet is fetched
        // and waited for before it prints.
        try {
            Common.print(null, getStylePages(), true);
        } catch (Throwable ex) {
            SreeLog.print(ex, SreeLog.ERROR);
            showMessage(ex.toString());
        }
    }

    /**
     * Export the report.
     * @param output the stream to write to.
     */
    @Override
    public void writeReport(OutputStream output) {
        try {
            // The export handle is read block by block until nextBlock returns null. Each block is
            // written as it arrives, so the whole report is never gathered in memory by this
            // method.
            Object pages = engine.export(id, 2001);
            byte[] data = null;

            while ((data = engine.nextBlock(pages)) != null) {
                output.write(data);
            }

            // The caller's stream is closed after the final flush. On an exception the close is
            // skipped and an error dialog is shown instead.
            output.flush();
            output.close();
        } catch (Exception ex) {
            ReportLog.print(ex, ReportLog.ERROR);
            GuiTool.showMessageDialog(this, ex.toString(), Catalog.getCatalog().getString("Error"),
                                      JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Get the current enumerator of pages. It will block on
     * nextElement() if the next page is not loaded yet.
     */
    @Override
    public Enumeration getStylePages() {
        // hasMoreElements re-reads the page count on every call, so pages added while generation
        // is still running are returned too. nextElement blocks in getStylePageWait until the page
        // is loaded, and it returns null if loading was flagged as failed.
        return new Enumeration() {
                @Override
                public boolean hasMoreElements() {
                    return idx < ViewFrame.this.pane.getPageCount();
                }

                @Override
                public Object nextElement() {
                    return ViewFrame.this.pane.getStylePageWait(idx++);
                }

                int idx = 0;
            };
    }

    /**
     * Get the enumerator of pages given a page list.
     */
    public Enumeration getStylePages(final int[] pageList) {
        // Entries are zero-based page indexes. The enumeration stops at the first entry at or past
        // the current page count, even if later entries are in range: for {0, 5, 2} with three
        // pages, only page 0 is returned.
        return new Enumeration() {
                @Override
                public boolean hasMoreElements() {
                    return idx < pageList.length && pageList[idx] <
                            ViewFrame.this.pane.getPageCount();
                }

                @Override
                public Object nextElement() {
                    return ViewFrame.this.pane.getStylePageWait(pageList[idx++]);
                }

                int idx = 0;
            };
    }

    /**
     * Get current loaded replet id.
     * @return current loaded replet id.
     */
    public Object getRepletID() {
        return id;
    }

    /**
     * Show the specified replet in the engine.
     * @param id the id of the replet.
     */
    public void setRepletID(Object id) {
        // A new id forces initTOC to rebuild the table of contents on its next use and repaints
        // the visible pages. Page contents arrive through load, which only queues requests once an
        // id is set.
        this.id = id;
        newTree = true;
        pane.repaint();

        try {
            // The customize parameters decide whether the custom button appears in the status
            // area, so updateStatus has to run after they are fetched.
            customParam = engine.getRepletParameters(id, "customize");
            pane.updateStatus();
        } catch (Throwable ex) {
            SreeLog.print(ex, SreeLog.ERROR);
            showMessage(ex.toString());
        }
    }

    /**
     * Check if the replet can be customized.
     * @return <tt>true</tt> if can be customized, <tt>false</tt> otherwise.
     */
    public boolean isCustomizable() {
        // True only if at least one customize parameter is visible. Null parameters, or parameters
        // that are all hidden, give false, and the status area then leaves out the custom button.
        if (customParam != null) {
            for (int i = 0; i < customParam.getParameterCount(); i++) {
                if (customParam.getParameter(i).isVisible()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Customize the replet.
     */
    public void customize() {
        // The parameters are fetched again instead of reusing customParam. A cancelled dialog
        // returns null, and then nothing is sent.
        try {
            customParam = engine.getRepletParameters(id, "customize");

            if (customParam != null) {
                RepletRequest req = DefaultRequestDialog.showDialog(
                        Common2D.findWindow(this), customParam, engine, id);

                if (req != null) {
                    // The filled request goes through handleRepletEvent, which also hands it to
                    // setRepletRequest before running the resulting commands.
                    handleRepletEvent(new RequestEvent(id, req));
                }
            }
        } catch (Throwable ex) {
            SreeLog.print(ex, SreeLog.ERROR);
            showMessage(ex.toString());
        }
    }

    /**
     * Set the event mask of selection changes. Mouse click events are
     * always included.
     * @param mask the event mask of the viewer.
     */
    public void setEventMask(int mask) {
        // Bit 0x400 is always forced on, and mousePressed uses it to send click events and record
        // the clicked element and cell. The other bits tested in this class are 0x200 for entry
        // and exit events in mouseMoved and 0x100 for selection events. For example,
        // setEventMask(0x100) stores 0x500.
        this.mask = mask | 0x400;
    }

    /**
     * Set the event handler.
     * @param cmds replet commands of the viewer.
     */
    public void setEventHandler(EventHandler cmds) {
        // Without a handler, handleRepletEvent drops every event and the status area shows no menu
        // button. updateStatus asks the handler again for its menu command.
        this.cmds = cmds;
        pane.updateStatus();
    }

    /**
     * Set current total page number.
     */
    @Override
    public void setPageCount(int pageCount) {
        // The single-argument form passes progress as true, so a positive count also marks loading
        // as completed.
        setPageCount(pageCount, true);
    }

    /**
     * Set current total page number.
     */
    public void setPageCount(int pageCount, boolean progress) {
        // A count of zero or below still shows one page, and the real count arrives later through
        // the polling thread. Example: setPageCount(-4) shows one page and starts polling.
        pane.setPageCount(Math.max(pageCount, 1));
        pane.requestFocus();
        validate();

        // A count of zero or below means generation is still running on the engine. Only one
        // polling thread runs at a time: while refreshThread is set, later non-positive counts
        // fall to the else branch.
        if (pageCount <= 0 && refreshThread == null) {
            refreshThread = new GroupedThread() {
                    @Override
                    public void run() {
                        // The poll interval starts at one second and grows by one second per round
                        // up to ten seconds: 1000, 2000, and so on, then 10000 from then on.
                        int delay = 1000;
                        int minSize = 1;

                        try {
                            while (!destroyed) {
                                // A negative count is treated as pages still being produced, with
                                // its magnitude as the number ready so far. A positive count means
                                // generation is done.
                                int count = engine.getPageCount(id);

                                if (count <= 0) {
                                    // load the newly generated pages manually
                                    if (-count > ViewFrame.this.getPageCount() && -count >= minSize) {
                                        // The shown count grows only when the new count is larger
                                        // and at least minSize. Trace: with 1 page shown, a poll
                                        // of -3 loads 3 (minSize becomes 2), -4 loads 4 (minSize
                                        // 4), -5 loads 5 (minSize 8), and -7 is skipped because 7
                                        // < 8.
                                        setPageCount(-count, false);
                                        minSize *= 2; // next time load more
                                    }
                                } else if (count > 0) {
                                    // Final count. The nested call has a positive count, so it
                                    // only marks completion and clamps the current page.
                                    setPageCount(count, true);
                                    pane.setCompleted(true);

                                    if (pane.getCurrentPage() > count && count > 0) {
                                        setCurrentPage(count);
                                    }

                                    // reprint clears every cached page and reads the count from
                                    // the engine once more, so pages loaded during generation are
                                    // fetched again in their final form.
                                    reprint();
                                    break;
                                }

                                sleep(delay);
                                delay = Math.min(delay + 1000, 10000);
                            }
                        } catch (Exception ex) {
                            SreeLog.print(ex, SreeLog.ERROR);
                        }

                        // Cleared on every exit, including after an exception or after the frame
                        // is destroyed, so a later non-positive count can start a new poller.
                        refreshThread = null;
                    }
                };

            refreshThread.start();
        } else {
            if (progress) {
                pane.setCompleted(true);
            }

            // Clamps the one-based current page. At page 7 with a new count of 5, the view moves
            // to page 5.
            if (pane.getCurrentPage() > pageCount && pageCount > 0) {
                setCurrentPage(pageCount);
            }
        }
    }

    /**
     * Get total page number.
     */
    @Override
    public int getPageCount() {
        return pane.getPageCount();
    }

    /**
     * Set current zoom ratio. 1.0 is 100% (72 dpi).
     */
    public void zoom(double zoom) {
        pane.zoom(zoom);
    }

    /**
     * Get current zoom ratio. 1.0 is 100%.
     */
    public double getZoom() {
        return pane.getZoom();
    }

    /**
     * Set pages displayed across and down.
     */
    public void setPages(int across, int down) {
        pane.setPages(across, down);
    }

    /**
     * Go to page dialog.
     */
    public void gotoPage() {
        pane.gotoPage();
    }

    /**
     * Go to the specified page.
     * @param pno page number.
     */
    public void setCurrentPage(int pno) {
        pane.setCurrentPage(pno);
    }

    /**
     * Get the current page.
     * @return page number.
     */
    public int getCurrentPage() {
        return pane.getCurrentPage();
    }

    /**
     * Show table of content tree.
     */
    public void setShowTOC(boolean show) {
        // initTOC runs first so the tree is filled before it becomes visible. A location of 0.2
        // gives the tree a fifth of the width, and 0.0 collapses it.
        initTOC();
        spliter.setDividerLocation(show ? 0.2 : 0.0);
    }

    /**
     * Find a string in the pages.
     * @param condition search condition.
     */
    public void find(SearchCondition condition) {
        find(condition, null);
    }

    /**
     * Find next occurance of a string in the pages.
     * @param condition search condition.
     */
    public void findNext(SearchCondition condition) {
        // Continues from the hit stored in result. A failed search sets result to null, so the
        // findNext that follows starts over like a fresh find.
        find(condition, result);
    }

    /**
     * Find a string with the specified condition in the pages.
     * @param condition search condition.
     * @param current current location.
     */
    private void find(SearchCondition condition, PageLocation current) {
        try {
            // The engine does the search. A hit is scrolled to and highlighted through
            // showLocation, and only the hit's page is repainted.
            result = engine.find(id, condition, current);

            if (result != null) {
                showLocation(result, true);
                pane.getPage(result.getPageIndex()).repaint();
            } else {
                // No hit: the highlight box is dropped and all pages are repainted so the old
                // outline disappears.
                box = null;
                pane.repaint();
                showMessage(Catalog.getCatalog().getString(
                        "viewer.viewFrame.notFoundInReportParam", condition));
            }
        } catch (Throwable ex) {
            SreeLog.print(ex, SreeLog.ERROR);
            showMessage(ex.toString());
        }
    }

    /**
     * Scroll to the specified element.
     * @param tname element id.
     * @param row row index, negative for none.
     */
    public void scrollTo(String tname, int row) {
        try {
            // A negative row means the element itself. Otherwise the row travels as the y of a
            // point whose x is 0.
            Point pt = row < 0 ? null : new Point(0, row);
            PageLocation loc = engine.getPageLocation(id, tname, pt);

            if (loc != null) {
                showLocation(loc, false);
            }
        } catch (Throwable ex) {
            SreeLog.print(ex, SreeLog.ERROR);
            showMessage(ex.toString());
        }
    }

    /**
     * Show the specified hyperlink target.
     * @param name target name.
     */
    public void showTarget(String name) {
        try {
            // tocmap is filled by initTOC, so initTOC must run before the lookup. tocmap also
            // keeps names starting with '#', which populate leaves out of the tree.
            initTOC();

            PageLocation loc = (PageLocation) tocmap.get(name);

            if (loc != null) {
                showLocation(loc, false);
            }
        } catch (Throwable ex) {
            SreeLog.print(ex, SreeLog.ERROR);
            showMessage(ex.toString());
        }
    }

    /**
     * Handle zoom combo box item state event.
     */
    @Override
    public void itemStateChanged(ItemEvent evt) {
        // Only the combo box named Zoom is handled. Its items are expected to be Double ratios,
        // and a value equal to the current zoom is skipped.
        if (evt.getItemSelectable() instanceof JComboBox &&
            "Zoom".equals(((JComboBox) evt.getItemSelectable()).getName())) {
            Double zoom = (Double) evt.getItem();

            if (zoom.doubleValue() != getZoom()) {
                zoom(zoom);
            }
        }
    }

    /**
     * Init the table of content.
     */
    private void initTOC() {
        // Runs once per replet. newTree is cleared only after the engine returns headings, so a
        // null answer or a failure leaves it set and the next call asks again.
        if (newTree) {
            try {
                HeadingTarget[] roots = engine.getHeadingTargets(id);

                if (roots != null) {
                    newTree = false;
                    populate(tree, roots);
                    tocmap.clear();

                    // Filled from the last root to the first, so when two headings share a path
                    // the earlier one wins. With roots 1 and 3 both at a/b, root 3 is stored first
                    // and root 1 overwrites it.
                    for (int i = roots.length - 1; i >= 0; i--) {
                        tocmap.put(roots[i].getPath(), roots[i].getLocation());
                    }
                }
            } catch (Exception ex) {
                SreeLog.print(ex, SreeLog.ERROR);
                showMessage(ex.toString());
            }
        }
    }

    /**
     * Show the specified location.
     * @param loc page location.
     * @param set true to highlight the location.
     */
    public void showLocation(PageLocation loc, boolean set) {
        // getStylePageWait blocks until the target page has loaded, so this method can stall the
        // calling thread while the engine produces the page.
        final JViewport vport = ((JScrollPane) pane.getScrollPane()).getViewport();
        final Paintable p = pane.getStylePageWait(loc.getPageIndex()).
                getPaintable(loc.getPaintableIndex());

        // go to the page
        final PreviewPage cpage = pane.getPage(0);
        // The origin of the first page component is read before gotoPage and added to the target
        // rectangle below, turning page coordinates into viewport coordinates.
        final Point pt = cpage.getLocation();
        // PageLocation indexes are zero-based, while gotoPage takes a one-based number.
        pane.gotoPage(loc.getPageIndex() + 1);
        // scroll to the paintable
        Rectangle r = new Rectangle(p.getBounds());

        // scroll to the row
        if ((p instanceof TablePaintable) && loc.getRow() >= 0) {
            final TablePaintable table = (TablePaintable) p;
            // For a table hit with a row, the rectangle keeps the paintable's x and width but
            // takes y and height from that row's print bounds, so scrolling lands on the row
            // instead of the table top.
            final Bounds tpb = table.getPrintBounds(loc.getRow(), table.getTableRegion().x, false);

            r.y = (int) (tpb.y);
            r.height = (int) (tpb.height);
        }

        // The margin offset and zoom are applied before the highlight is stored, so box is in
        // zoomed page pixels and ViewPage.paint can draw it directly.
        r = adjust(r, cpage.getZoom());

        // Only search hits are highlighted. result is updated too, so findNext continues from this
        // location.
        if (set) {
            // highlight the object
            box = new Rectangle(r);
            result = loc;
        }

        r.y += pt.y;
        r.x += pt.x;
        // scrollRectToVisible moves the viewport by the smallest amount that brings the rectangle
        // into view.
        vport.scrollRectToVisible(r);
    }

    /**
     * Handle a repletevent.
     * @param evt the event to be handled.
     */
    protected void handleRepletEvent(EventObject evt) {
        // With no EventHandler installed, every event is dropped here, including form submissions
        // and requests, and the engine is not consulted either.
        if (cmds != null) {
            try {
                // try the installed event handler first
                RepletCommand cmd = cmds.getCommand(evt);

                // if not handled, pass to replet engine
                if (cmd == null || cmd.getCommandCount() == 0) {
                    cmd = engine.handleEvent(id, evt);
                }

                // A request event is passed to setRepletRequest after its command has been
                // obtained but before that command runs.
                if (evt instanceof RequestEvent) {
                    setRepletRequest(((RequestEvent) evt).getRepletRequest());
                }

                process(cmd);
            } catch (Throwable ex) {
                SreeLog.print(ex, SreeLog.ERROR);
                showMessage(ex.toString());
            }
        }
    }

    /**
     * Callback for subclass to set the request.
     * @param req the request executed.
     */
    public void setRepletRequest(RepletRequest req) {
    }

    /**
     * Process a repletcommand.
     * @param cmd the command to be processed.
     */
    public void process(RepletCommand cmd) {
        // A null command does nothing.
        if (cmd == null) {
            return;
        }

        ViewFrame vf = this;

        // Commands run in order, and each one runs on the frame the previous one returned. A
        // ShowReplet that opens another frame therefore sends the following commands there, while
        // a null return keeps the current frame.
        for (int i = 0; i < cmd.getCommandCount(); i++) {
            ViewFrame next = vf.processCommand(cmd.getCommand(i));
            vf = (next == null) ? vf : next;
        }
    }

    /**
     * Refresh the cached report sheet.
     */
    public void refresh() {
        try {
            // Passing null regenerates with no new request. The search hit and highlight are
            // cleared because they point into the old pages.
            engine.generateReplet(id, null);
            box = null;
            result = null;
            reprint();
        } catch (RepletException ex) {
            // An engine failure can carry a command as its info. That command is run on this frame
            // instead of showing the error.
            Object info = ex.getInfo();

            if (info instanceof RepletCommand) {
                processCommand((RepletCommand) info);
            } else {
                SreeLog.print(ex, SreeLog.ERROR);
                showMessage(ex.toString());
            }
        } catch (Throwable ex) {
            SreeLog.print(ex, SreeLog.ERROR);
            showMessage(ex.toString());
        }
    }

    /**
     * Reprint the report sheet without executing the query.
     */
    public void reprint() {
        // Every cached page is cleared while holding pane.lock, the monitor that getStylePageWait
        // waits on, so readers are held off while the cache is emptied and the count is reset.
        // Visible pages then reload through ViewPage.paint.
        synchronized (pane.lock) {
            try {
                for (int i = 0; i < pane.getPageCount(); i++) {
                    pane.setStylePage(i, null);
                }

                // A non-positive count from the engine starts the polling thread again.
                setPageCount(engine.getPageCount(id));
            } catch (Throwable ex) {
                SreeLog.print(ex, SreeLog.ERROR);
                showMessage(ex.toString());
            }
        }

        pane.repaint();
    }

    /**
     * Process a repletcommand.
     * @param cmd a repletcommand that represent an operation.
     */
    ViewFrame processCommand(RepletCommand cmd) {
        // Each branch handles one command type. Unknown types, and a ShowDrill with a link type
        // other than 0 or 1, fall through and return this frame.
        if (cmd instanceof RepletCommand.ShowReplet) {
            RepletCommand.ShowReplet replet = (RepletCommand.ShowReplet) cmd;

            // Names starting with '#' are targets inside this report, shown by scrolling instead
            // of by opening a replet.
            if (replet.getRepletName().startsWith("#")) {
                showTarget(replet.getRepletName());
            } else {
                // A target frame of "self", in any case, asks the viewer to reuse this frame. Any
                // other target, or none, goes to the viewer's other showReplet form. The returned
                // frame becomes the target of the following commands in process.
                if (replet.getTargetFrame() != null && replet.getTargetFrame().equalsIgnoreCase("self")) {
                    return viewer.showReplet(replet.getRepletName(),
                        replet.getRepletRequest(), this);
                } else {
                    return viewer.showReplet(replet.getRepletName(),
                        replet.getRepletRequest());
                }
            }
        } else if (cmd instanceof RepletCommand.ShowDrill) {
            RepletCommand.ShowDrill drill = (RepletCommand.ShowDrill) cmd;
            RepletRequest req = drill.getRepletRequest();

            //for sub query, need to create sub query params for drilling
            try {
                // Failures while filling sub query parameters are only logged, so the drill still
                // goes ahead with the request as given.
                createSubQueryParameters(req, drill.getQuery());
            } catch (Exception ex) {
                ReportLog.print(ex, ReportLog.ERROR);
            }

            int ltype = drill.getLinkType();
            String frame = drill.getTargetFrame();
            String name = drill.getRepletName();

            // Link type 0 becomes a ShowReplet, and 1 becomes a ShowURL built from the request.
            // Each is handled by a recursive call, so those branches apply the same target rules.
            if (ltype == 0) {
                return processCommand(new RepletCommand.ShowReplet(name, req, frame));
            } else if (ltype == 1) {
                String url = SUtil.createURL(name, req);
                return processCommand(new RepletCommand.ShowURL(url, frame));
            }
        } else if (cmd instanceof RepletCommand.ShowURL) {
            RepletCommand.ShowURL url = (RepletCommand.ShowURL) cmd;
            viewer.showURL(url.getURL(), url.getTarget());
        } else if (cmd instanceof RepletCommand.ShowMenu) {
            // Items and tooltips are parallel arrays. A null tooltip array means no hover text.
            String[] items = ((RepletCommand.ShowMenu) cmd).getItems();
            String[] tooltips = ((RepletCommand.ShowMenu) cmd).getTooltips();
            // One listener serves all items. It captures the element and cell of the last click
            // now, so later clicks don't change what a menu item reports.
            MListener ml = new MListener(currElement, currItem);
            JPopupMenu menu = new JPopupMenu();

            for (int i = 0; i < items.length; i++) {
                JMenuItem item = new JMenuItem(items[i]);

                menu.add(item);
                item.addActionListener(ml);

                if (tooltips != null) {
                    final String tip = tooltips[i];

                    item.addMouseMotionListener(new MouseMotionAdapter() {
                        @Override
                        public void mouseMoved(MouseEvent evt) {
                            // A null entry clears the status line instead of leaving the last tip
                            // on show.
                            String tt = tip == null ? "" : tip;
                            viewer.showStatus(tt);
                        }
                    });
                }
            }

            int x = ((RepletCommand.ShowMenu) cmd).getX();
            int y = ((RepletCommand.ShowMenu) cmd).getY();

            // A negative coordinate means no position was given, so the last recorded screen
            // position of the mouse is turned into pane coordinates. Example: lastMouse at (500,
            // 400) with the pane at (100, 50) on screen opens the menu at (400, 350).
            if (x < 0 || y < 0) {
                Point p = pane.getLocationOnScreen();

                x = lastMouse.x - p.x;
                y = lastMouse.y - p.y;
            }

            menu.show(pane, x, y);
        } else if (cmd instanceof RepletCommand.SetCursor) {
            // The cursor is applied to the pane and, through ViewPane.setCursor, to each nested
            // component.
            RepletCommand.SetCursor cursor = (RepletCommand.SetCursor) cmd;
            pane.setPageCursor(Cursor.getPredefinedCursor(cursor.getCursor()));
        } else if (cmd instanceof RepletCommand.PromptParameters) {
            try {
                // Works like customize, but the parameter set is chosen by the command's request
                // name.
                RepletCommand.PromptParameters param = (RepletCommand.PromptParameters) cmd;
                RepletParameters request = engine.getRepletParameters(id, param.getRequestName());
                RepletRequest req = DefaultRequestDialog.showDialog(
                        Common2D.findWindow(this), request, engine, id);

                if (req != null) {
                    handleRepletEvent(new RequestEvent(id, req));
                }
            } catch (Throwable ex) {
                SreeLog.print(ex, SreeLog.ERROR);
                showMessage(ex.toString());
            }
        } else if (cmd instanceof RepletCommand.SendRequest) {
            try {
                RepletCommand.SendRequest send = (RepletCommand.SendRequest) cmd;
                handleRepletEvent(new RequestEvent(id, send.getRepletRequest()));
            } catch (Throwable ex) {
                SreeLog.print(ex, SreeLog.ERROR);
                showMessage(ex.toString());
            }
        } else if (cmd instanceof RepletCommand.Refresh) {
            refresh();
        } else if (cmd instanceof RepletCommand.Reprint) {
            reprint();
        } else if (cmd instanceof RepletCommand.ScrollTo) {
            RepletCommand.ScrollTo scroll = (RepletCommand.ScrollTo) cmd;
            scrollTo(scroll.getElementID(), scroll.getRow());
        } else if (cmd instanceof RepletCommand.ShowStatus) {
            RepletCommand.ShowStatus status = (RepletCommand.ShowStatus) cmd;
            viewer.showStatus(status.getMessage());
        }

        // Every branch that doesn't return a frame of its own keeps this frame as the target for
        // the following commands.
        return this;
    }

    /**
     * Create sub query parameter values of a replet request.
     */
    private void createSubQueryParameters(RepletRequest req, String qname) throws Exception {
        // Looks up the query named by the drill in the repository. An unknown name leaves the
        // request unchanged.
        XQuery query = XFactory.getRepository().getQuery(qname);

        if (query != null) {
            XSessionManager manager = XSessionManager.getSessionManager();
            VariableTable vars = new VariableTable();
            String vn = null;
            // Only the first variable of the query is bound, to the request's sub_query_param
            // value. A query with no variables runs with an empty variable table.
            Enumeration vns = query.getVariableNames();

            if (vns.hasMoreElements()) {
                vn = (String) vns.nextElement();
            }

            if (vn != null) {
                Object val = req.getParameter("sub_query_param");

                XVariable var = null;

                // A string value is converted to the declared type of a user variable. Other
                // values, and other kinds of variable, pass through unchanged.
                if (val instanceof String && (var = query.getVariable(vn)) instanceof UserVariable) {
                    val = Tool.getData(((UserVariable) var).getTypeNode().getType(), val);
                }

                vars.put(vn, val);
            }

            // The query runs with these variables, and only one row is read: index headerRow, the
            // first row after the header rows. With one header row that is index 1.
            TableLens lens = manager.getXNodeTableLens(query, vars, null);
            int headerRow = lens.getHeaderRowCount();
            lens.moreRows(headerRow);

            // Parameter names are copied into a vector first because the loop below sets
            // parameters on the same request.
            Enumeration paramNames = req.getParameterNames();
            Vector names = new Vector();

            for (; paramNames.hasMoreElements(); names.add(paramNames.nextElement())) {
                ;
            }

            for (Enumeration en = names.elements(); en.hasMoreElements();) {
                String pcname = (String) en.nextElement();

                // A parameter Param_X names a column of the result, and X receives that column's
                // value from the first data row. Example: Param_region = "Region" sets region to
                // the Region cell.
                if (!pcname.startsWith("Param_")) {
                    continue;
                }

                String name = pcname.substring("Param_".length());
                // Columns not found in the lens (a negative index) are skipped. Errors while
                // reading the cell are ignored and leave X unset.
                int col = Util.findColumn(lens, (String) req.getParameter(pcname));

                if (col >= 0) {
                    try {
                        req.setParameter(name, lens.getObject(headerRow, col));
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Populate the table of content.
     */
    private void populate(STree tree, HeadingTarget[] roots) {
        // The tree is rebuilt from scratch. Paths starting with '#' are left out of the tree, but
        // initTOC still maps them so showTarget can reach them.
        tree.removeAll();

        for (int i = 0; i < roots.length; i++) {
            if (!roots[i].getPath().startsWith("#")) {
                tree.add(roots[i].getPath());
            }
        }

        // With no headings at all, the divider is hidden by giving it zero width. Otherwise the
        // width saved in the constructor comes back.
        if (roots.length == 0) {
            spliter.setDividerSize(0);
        } else {
            spliter.setDividerSize(defDiv);
        }
    }

    /**
     * Adjust the rectangle by the current zoom.
     */
    private Rectangle adjust(Rectangle r, double z) {
        // Shifts a page rectangle by the printer margin, then scales all four values by the zoom
        // and truncates them. Example: (100, 200, 50, 20) with margin (18, 18) at zoom 1.5 gives
        // (177, 327, 75, 30).
        Rectangle r2 = new Rectangle(r.x + pmargin.x,
                r.y + pmargin.y, r.width, r.height);
        r2.x = (int) (r2.x * z);
        r2.y = (int) (r2.y * z);
        r2.width = (int) (r2.width * z);
        r2.height = (int) (r2.height * z);

        return r2;
    }

    /**
     * Find the hyperlinks for a mouse event.
     */
    private Hyperlink.Ref[] findHyperlinks(Paintable p, MouseEvent evt) {
        Hyperlink.Ref[] refs = null;
        // Mouse pixels are divided by the zoom to get page points, and the printer margin is
        // subtracted below. At zoom 2 a click at x 300 becomes 150, and with an 18-point margin it
        // lands at 132 on the page.
        int x = (int) (evt.getX() / getZoom());
        int y = (int) (evt.getY() / getZoom());

        // LinkedShapePainterPaintable is tested before the general painter case, so its links are
        // looked up only by point.
        if (p instanceof LinkedShapePainterPaintable) {
            Rectangle r = p.getBounds();
            Point pt = new Point(x - pmargin.x - r.x, y - pmargin.y - r.y);

            // A map ignores the 15 by 15 square at its top-left corner, so a click there finds no
            // link.
            if (p instanceof MapPainterPaintable && pt.x < 15 && pt.y < 15) {
                return refs;
            }

            refs = ((PainterPaintable) p).getHyperlinks(pt);
        } else if (p instanceof PainterPaintable) {
            Rectangle r = p.getBounds();
            Point pt = new Point(x - pmargin.x - r.x, y - pmargin.y - r.y);
            // Links of the whole painter win. The lookup by point is tried only when there are
            // none.
            refs = ((PainterPaintable) p).getHyperlinks();

            if (refs == null || refs.length == 0) {
                refs = ((PainterPaintable) p).getHyperlinks(pt);
            }
        } else if (p instanceof TextPaintable) {
            // Text links belong to the whole paintable, wherever in it the mouse is.
            refs = ((TextPaintable) p).getHyperlinks();
        } else if (p instanceof TablePaintable) {
            // Tables locate the cell from the margin-adjusted page coordinates without subtracting
            // their own origin. The cell's y is passed as the row and its x as the column, and a
            // point that is on no cell yields no links.
            final Point pt = new Point(x - pmargin.x, y - pmargin.y);
            final Point cell = ((TablePaintable) p).locate(pt.x, pt.y);
            if (cell != null) {
                refs = ((TablePaintable) p).getHyperlinks(cell.y, cell.x);
            }
        }

        return refs;
    }

    /**
     * Get the report sheet.
     * @return the report sheet.
     */
    @Override
    public ReportSheet getReport() {
        ReportSheet r = null;

        // With a RepletEngine the sheet comes from the engine: the print report first, and the
        // analytic report if that is null. setReport only matters for other repositories.
        if (engine instanceof RepletEngine) {
            r = ((RepletEngine) engine).getPrintReport(id);
            r = r == null ? ((RepletEngine) engine).getAnalyticReport(id) : r;

            return r;
        }

        return sheet;
    }

    /**
     * Set the report sheet.
     * @param sheet the report sheet.
     */
    public void setReport(ReportSheet sheet) {
        this.sheet = sheet;
    }

    /**
     * Set the style pages.
     * @param pages enum of StylePage objects.
     */
    @Override
    public void setStylePages(Enumeration pages) {
    }

    /**
     * Set the default viewer buttons to display.
     * @param mask the mask for current buttons.
     */
    @Override
    public void setToolbarButtons(int mask) {
    }

    /**
     * Add a component to the toolbar.
     * @param comp component to be added.
     */
    @Override
    public void addToolbarComponent(Component comp) {
    }

    /**
     * Set the page width. Specifies how wide a page is in inches.
     * @param width in inches.
     */
    @Override
    public void setPageWidth(double width) {
        pane.setPageWidth(width);
    }

    /**
     * Get the page width. Gets how wide a page is in inches.
     * @return width in inches.
     */
    @Override
    public double getPageWidth() {
        return pane.getPageWidth();
    }

    /**
     * Set the page height. Specifies how high a page is in inches.
     * @param height in inches.
     */
    @Override
    public void setPageHeight(double height) {
        pane.setPageHeight(height);
    }

    /**
     * Get the page height. Gets how high a page is in inches.
     * @return height in inches.
     */
    @Override
    public double getPageHeight() {
        return pane.getPageHeight();
    }
    /**
     * Set the page orientation. Landscape, portrait or reverse_landscape.
     */
    @Override
    public void setOrientation(int orientation) {
        pane.setOrientation(orientation);
    }

    /**
     * Get the page orientation.
     * @return portrait, landscape or reverse_landscape.
     */
    @Override
    public int getOrientation() {
        return pane.getOrientation();
    }

    /**
     * Set the page resolution (dpi).
     */
    @Override
    public void setPageResolution(int resolution) {
        pane.setPageResolution(resolution);
    }

    /**
     * Get the page resolution (dpi).
     */
    @Override
    public int getPageResolution() {
        return pane.getPageResolution();
    }

    /**
     * Invoked when the print button in the viewer is pressed.
     */
    @Override
    public void printAction() {
    }

    /**
     * Add a selection listener.
     * @param listener the listener to add.
     */
    @Override
    public void addSelectionListener(SelectionListener listener) {
        pane.addSelectionListener(listener);
    }

    /**
     * Remove a selection listener.
     */
    @Override
    public void removeSelectionListener(SelectionListener listener) {
        pane.removeSelectionListener(listener);
    }

    /**
     * Specifies whether to call System.exit() after the frame is closed.
     * Ignored by this frame.
     * @param flag true to exit.
     */
    @Override
    public void setExitOnClose(boolean flag) {
    }

    /**
     * Do nothing.
     */
    @Override
    public void pack() {
    }

    /**
     * Page pane that caches one StylePage per page index, loads missing pages through the viewer's
     * queue, and lets callers block on lock until a page or a failure arrives. It also owns the
     * status-bar buttons for customizing and for the replet menu.
     */
    protected class ViewPane extends PagedPreviewPane {
        /**
         * Build the viewer pane.
         */
        public ViewPane() {
            // All waiting and notifying in getStylePageWait, setStylePage, setException and
            // ViewFrame.reprint uses this object as the monitor.
            lock = "Lock";
            addSelectionListener(ViewFrame.this.selectionListener);

            // Both status buttons are made square, with a side equal to the scroll bar's preferred
            // height.
            Dimension sbsize = scroller.getScrollBar().getPreferredSize();
            ImageIcon cusico = new ImageIcon(Tool.getImage(this, customind_gif));
            customS = new JButton(cusico);
            customS.setAlignmentY(0.5f);

            customS.setPreferredSize(new Dimension(sbsize.height, sbsize.height));
            customS.setMinimumSize(new Dimension(sbsize.height, sbsize.height));
            customS.setMaximumSize(new Dimension(sbsize.height, sbsize.height));

            ImageIcon menuico = new ImageIcon(Tool.getImage(this, menuind_gif));
            menuS = new JButton(menuico);
            menuS.setAlignmentY(0.5f);

            menuS.setPreferredSize(new Dimension(sbsize.height, sbsize.height));
            menuS.setMinimumSize(new Dimension(sbsize.height, sbsize.height));
            menuS.setMaximumSize(new Dimension(sbsize.height, sbsize.height));

            customS.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        customize();
                    }
                });

            menuS.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        // remember mouse position for the popup menu
                        Point ploc = menuS.getLocationOnScreen();
                        // The screen position is recorded before processing, so a ShowMenu command
                        // without coordinates opens at the click point.
                        lastMouse.x = ploc.x + e.getX();
                        lastMouse.y = ploc.y + e.getY();

                        process(menucmd);
                    }
                });
        }

        /**
         * Update status bar. This method should be called always when
         * changes happened.
         */
        public void updateStatus() {
            // The status area is cleared and refilled on every call.
            scroller.getScrollBar().clearStatus();

            if (isCustomizable()) {
                scroller.getScrollBar().addStatus(customS);
            }

            // The menu command comes from asking the handler about a click with no element and no
            // cell. The button shows only when the handler answers with a command, and clicking it
            // runs that stored command.
            MouseClickEvent evt = new MouseClickEvent(this, null, null, true);
            menucmd = cmds != null ? cmds.getCommand(evt) : null;

            if (menucmd != null) {
                scroller.getScrollBar().addStatus(menuS);
            }
        }

        @Override
        public void setPageCount(int pageCount) {
            super.setPageCount(pageCount);
        }

        /**
         * Go to the specified page.
         */
        public void setCurrentPage(int page) {
            gotoPage(page);
        }

        /**
         * Gets the current page in the viewer.
         * @return the one-based current page.
         */
        public int getCurrentPage() {
            return getPageNumber();
        }

        /**
         * Create a page.
         */
        @Override
        protected PreviewPage createPage(double pwidth, double pheight, int zoffset) {
            // Every page component is a ViewPage, which adds the mouse handling and the form
            // editors.
            return new ViewPage(pwidth, pheight, zoffset);
        }

        public void setPageCursor(Cursor cursor) {
            setCursor(this, cursor);
        }

        public Object getRepletID() {
            return id;
        }

        /**
         * Set the style page.
         * @param page index the page index.
         * @param spage AWT style page to be set at <code>page</code>
         * index.
         */
        @Override
        public void setStylePage(int page, StylePage spage) {
            // Storing a page, or null when reprint clears it, wakes every thread waiting in
            // getStylePageWait so each one rechecks its page.
            synchronized (lock) {
                super.setStylePage(page, spage);
                lock.notifyAll();
            }
        }

        /**
         * Wait for loading the page, get the style page if the page
         * is not loaded.
         */
        public StylePage getStylePageWait(int page) {
            // A missing page is requested first, then the caller waits on lock until the page
            // appears or setException(true) is called. While the flag is set the result is null,
            // even if the page has arrived.
            if (getStylePage(page) == null) {
                load(page, null);
            }

            synchronized (lock) {
                while (getStylePage(page) == null && !exceptionFlag) {
                    try {
                        // A wake-up can come from another page's arrival, and the loop condition
                        // rechecks for that. Interruptions are swallowed and the wait resumes.
                        lock.wait();
                    } catch (Throwable ex) {
                    }
                }
            }

            if (exceptionFlag) {
                return null;
            }

            return getStylePage(page);
        }

        /**
         * Load the page.
         * @param page index the page index.
         * @param ppage AWT preview page to be set at <code>page</code>
         * index.
         */
        public void load(int page, ViewPage ppage) {
            // When the page is already cached and a preview page is given, the cached page is
            // handed over directly. Otherwise a request is queued with the viewer, but only once a
            // replet id is set.
            if (getStylePage(page) != null && ppage != null) {
                ppage.setStylePage(getStylePage(page));
            } else {
                if (id != null) {
                    viewer.enqueue(this, page);
                }
            }
        }

        /**
         * Sets or clears the failure flag and wakes every waiter. While it is set,
         * getStylePageWait returns null for every page.
         */
        public void setException(boolean exp) {
            synchronized (lock) {
                exceptionFlag = exp;
                lock.notifyAll();
            }
        }

        /**
         * Set cursor for component and all sub components.
         * @hidden
         */
        public void setCursor(Component comp, Cursor cursor) {
            // Recursive, so each nested component of the given one gets the same cursor.
            comp.setCursor(cursor);

            if (comp instanceof Container) {
                Container pane = (Container) comp;

                for (int i = 0; i < pane.getComponentCount(); i++) {
                    setCursor(pane.getComponent(i), cursor);
                }
            }
        }

        JButton customS;
        JButton menuS;
        /**
         * The command the handler returned for a click with no element. It runs when the menu
         * button is clicked, and null hides the button.
         */
        RepletCommand menucmd;
        protected boolean exceptionFlag = false;
        /**
         * Assigned once in the constructor, to a string literal.
         */
        public final Object lock;
    }

    /**
     * One visible page. It paints the style page or a loading placeholder, groups the page's form
     * controls by form name, and places a shared Swing editor over the field being edited.
     * ViewFrame.editingPage names the single page whose editor is active. Mouse handlers turn
     * presses into click, hyperlink and form actions, and drags over a map into zoom or pan
     * requests.
     */
    private class ViewPage extends PreviewPage {
        /**
         * Build the preview page.
         */
        public ViewPage(double pwidth, double pheight, int zoffset) {
            super(pwidth, pheight, zoffset);
            // Starts empty, so the first paint requests the page from the pane.
            super.setStylePage(null);

            addMouseMotionListener(mouseMotionListener);
            addMouseListener(mouseListener);
            // The editors are added once as children of the page. The text, area, choice and list
            // editors are hidden below until a field is clicked.
            add(dateComboE0);
            add(dateTimeComboE0);
            add(timeComboE0);
            add(textFieldE);
            add(textAreaCR);
            add(choiceCR);
            add(listCR);

            textFieldE.setVisible(false);
            textAreaE.setVisible(false);
            textAreaCR.setVisible(false);
            choiceE.setVisible(false);
            choiceCR.setVisible(false);
            listE.setVisible(false);
            listCR.setVisible(false);
            textAreaE.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
            choiceCR.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            // The selection listeners commit the choice or list when the user picks a value.
            choiceE.addListSelectionListener(csellistener);
            listE.addListSelectionListener(lsellistener);
            // Enter in the text field commits it. The painter is saved first because stopEditing
            // clears textFieldP, and the form is submitted only for fields marked
            // submit-on-change.
            textFieldE.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        FieldPainter p = textFieldP;
                        stopEditing();

                        if (p != null && p.isSubmitOnChange()) {
                            submit(p, true);
                        }
                    }
                });
        }

        @Override
        public void setZoom(double zoom) {
            // A zoom change first ends any map interaction, hiding the map control without sending
            // zoom or layer changes.
            stopMap(true);
            super.setZoom(zoom);
        }

        /**
         * Paint the preview page.
         * @param g the specified graphics.
         */
        @Override
        public void paint(Graphics g) {
            // load is called on every paint while the page is missing. It hands over a cached page
            // if the pane already has one, and otherwise queues a request.
            if (super.getStylePage() == null) {
                // request the page and paint a placeholder until it arrives
                ViewFrame.this.pane.load(getPageIndex(), this);
                final Dimension d = getSize();
                g.setColor(Color.white);
                g.fillRect(0, 0, d.width, d.height);
                g.setColor(Color.black);
                g.setFont(new Font("Serif", Font.ITALIC, 10));
                // The placeholder text is drawn at 72, 78, about an inch in from the top-left
                // corner at zoom 1.
                g.drawString(Catalog.getCatalog().getString("Loading report") + "...", 72, 78);
            } else {
                // Painting errors are logged at debug level only, and they don't stop the
                // highlight and child painting below.
                try {
                    Common.paintPage(g, this);
                } catch (Exception ex) {
                    ReportLog.print(ex, ReportLog.DEBUG);
                }

                // The search highlight is drawn only on the page of the current hit, one pixel
                // outside the stored box.
                if (box != null && getPageIndex() == result.getPageIndex()) {
                    Rectangle r = new Rectangle(box);
                    g.setColor(Color.blue);
                    g.drawRect(r.x - 1, r.y - 1, r.width + 2, r.height + 2);
                }

                // Children, including any open editor or the map control, are painted over the
                // page.
                paintContainer(g);

                // During a map drag, tool types 0 and 2 draw a gray rubber band from the press
                // point to the current point, and type 1 draws the map shifted by the drag
                // distance.
                if (mapDragPt != null && mapCurrPt != null && mapPaintable != null) {
                    MapTableLens lens = ((MapPainter) mapPaintable.getPainter()).getMapTableLens();

                    if (lens == null) {
                        return;
                    }

                    MapAttr attr = (MapAttr) lens.getXMapInfo();
                    int toolType = attr.getToolType();

                    if (toolType == 2 || toolType == 0) {
                        g.setColor(Color.gray);
                        g.drawRect(mapDragPt.x, mapDragPt.y, mapCurrPt.x - mapDragPt.x,
                                   mapCurrPt.y - mapDragPt.y);
                    } else if (toolType == 1) {
                        paintMap(g, mapPaintable, mapCurrPt.x - mapDragPt.x,
                                 mapCurrPt.y - mapDragPt.y);
                    }
                }
            }
        }

        /**
         * Paint the map into cached image and drag image as needed.
         */
        private void paintMap(Graphics g, MapPainterPaintable mpp, int offx, int offy) {
            // The map is painted into a zoom-sized off-screen image over a translucent white
            // background, then drawn at the map's zoomed position. The drag offset is applied
            // before scaling, so it stays in screen pixels.
            Rectangle r = mpp.getBounds();
            double zoom = getZoom();
            BufferedImage cached = new BufferedImage((int) (r.width * zoom),
                                                     (int) (r.height * zoom),
                                                     BufferedImage.TYPE_INT_ARGB);
            Graphics2D cgraphics = (Graphics2D) cached.getGraphics();

            cgraphics.setColor(new Color(0xff, 0xff, 0xff, 0xa0));
            cgraphics.fillRect(0, 0, (int) (r.width * zoom), (int) (r.height * zoom));
            cgraphics.translate(offx, offy);
            cgraphics.scale(zoom, zoom);
            cgraphics.translate(-r.x, -r.y);
            mpp.paint(cgraphics);
            cgraphics.dispose();

            g.drawImage(cached, (int) (r.x * zoom), (int) (r.y * zoom), null);
        }

        @Override
        public void setPageIndex(int pageIndex) {
            // A page component can be reused for another page index. The map control was placed
            // for the old page, so it is hidden.
            if (getPageIndex() != pageIndex && mcontrol != null) {
                mcontrol.setVisible(false);
            }

            super.setPageIndex(pageIndex);
        }

        /**
         * Set the style page.
         */
        @Override
        public void setStylePage(StylePage page) {
            super.setStylePage(page);

            if (page != null) {
                // The page's own dimension sets this component's size, and the pane shows that
                // size in inches.
                setPageSize(page.getPageDimension());
                pane.showPageSize(getPageSizeInch());
            }

            // Any open editor writes its value back to the old painters before the form maps are
            // rebuilt for the new page.
            stopEditing();
            formmap.clear();
            groupmap.clear();

            // A cleared page, as after reprint, leaves both maps empty, so mousePressed ignores
            // form clicks until the page reloads.
            if (page == null) {
                repaint();
                return;
            }

            for (int i = 0; i < page.getPaintableCount(); i++) {
                Paintable p = page.getPaintable(i);

                if (p instanceof PainterPaintable) {
                    Painter pt = ((PainterPaintable) p).getPainter();

                    if (pt instanceof FieldPainter) {
                        // formmap maps a form name to the field painters of that form on this
                        // page. groupmap maps form and group joined by a dot, such as create.size
                        // for a control with no form, to its radio buttons so a click can deselect
                        // the others.
                        String fname = getForm((FieldPainter) pt);
                        Vector fitems = (Vector) formmap.get(fname);

                        if (fitems == null) {
                            formmap.put(fname, fitems = new Vector());
                        }

                        fitems.addElement(pt);

                        if (pt instanceof RadioButtonPainter) {
                            String group = ((RadioButtonPainter) pt).getGroup();
                            Vector bitems = (Vector) groupmap.get(fname + "." + group);

                            if (bitems == null) {
                                groupmap.put(fname + "." + group, bitems = new Vector());
                            }

                            bitems.addElement(pt);
                        }
                    }
                }
            }

            repaint();
        }

        /**
         * Get the form of a control: a control without a form belongs to the
         * form of the replet's create request, as its parameters do.
         */
        private String getForm(FieldPainter painter) {
            return painter.getForm() == null ? "create" : painter.getForm();
        }

        /**
         * Locate the object & cell index at the point.
         */
        public Paintable locatePaintable(MouseEvent e, Point cellIdx) {
            // Same conversion as findHyperlinks: divide by the zoom, then subtract the printer
            // margin.
            double zoom = getZoom();
            int x = (int) (e.getX() / zoom) - pmargin.x;
            int y = (int) (e.getY() / zoom) - pmargin.y;
            StylePage page = getStylePage();

            if (page == null) {
                return null;
            }

            // the first paintable containing the point receives the event
            for (int i = 0; i < page.getPaintableCount(); i++) {
                Paintable p = page.getPaintable(i);

                // Sections, empty entries, and paintables without an element or bounds never
                // receive events.
                if ((p instanceof SectionPaintable) || p == null ||
                    p.getElement() == null || p.getBounds() == null ||
                    !p.getBounds().contains(x, y)) {
                    continue;
                }

                // cellIdx is filled only for tables and charts. Other paintables leave it
                // unchanged, so a new Point stays (0, 0).
                if (cellIdx != null) {
                    // get cell index
                    Point cell = null;

                    if (p != null && (p instanceof TablePaintable)) {
                        cell = ((TablePaintable) p).locate(x, y);

                        if (cell != null) {
                            cellIdx.x = cell.x;
                            // The row goes through getBaseRowIndex, the same conversion mouseMoved
                            // applies for entry events, so click and entry events report the same
                            // row numbers.
                            cellIdx.y = ((TablePaintable) p).getBaseRowIndex(cell.y);
                        } else {
                            // A point inside the table but on no cell gives (-1, -1), which
                            // mousePressed turns into a null item.
                            cellIdx.y = cellIdx.x = -1;
                        }
                    }

                    // A chart overwrites the index only when it locates the point. Otherwise the
                    // earlier values stay.
                    if (p != null && (p instanceof ChartPainterPaintable)) {
                        cell = ((ChartPainterPaintable) p).locate(x, y);

                        if (cell != null) {
                            cellIdx.x = cell.x;
                            cellIdx.y = cell.y;
                        }
                    }
                }

                return p;
            }

            return null;
        }

        private MapControl getMapControl() {
            // Created on first use and added hidden to this page. mouseClicked positions it and
            // shows it.
            if (mcontrol == null) {
                mcontrol = new MapControl();
                mcontrol.setVisible(false);
                add(mcontrol);
                mcontrol.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent evt) {
                            // The page being edited is read before stopMap, which sends the
                            // control's settings as a map change. On "close", that page forgets
                            // its map, so later drags do nothing.
                            ViewPage vp = editingPage;
                            stopMap(false, true);

                            if (vp != null && evt.getActionCommand().equals("close")) {
                                vp.mapPaintable = null;
                            }
                        }
                    });
            }

            return mcontrol;
        }

        /**
         * Stop editing the paintable.
         */
        public void stopEditing() {
            // Only the page that owns the open editor commits it. Calls on other pages do nothing.
            if (editingPage != this) {
                return;
            }

            // The branches test one painter field after another, so only the first one found set
            // is committed, hidden, and cleared.
            if (dateComboP != null) {
                // dateComboE is either a DateCombo or a TimeCombo, and each has its own getDate.
                Date date = (dateComboE instanceof DateCombo) ?
                        ((DateCombo) dateComboE).getDate() :
                                ((TimeCombo) dateComboE).getDate();

                dateComboP.setDate(date);
                dateComboE.setVisible(false);
                dateComboP = null;
            } else if (textFieldP != null) {
                textFieldP.setText(textFieldE.getText());
                textFieldE.setVisible(false);
                textFieldP = null;
            } else if (textAreaP != null) {
                textAreaP.setText(textAreaE.getText());
                textAreaE.setVisible(false);
                textAreaCR.setVisible(false);
                textAreaP = null;
            } else if (choiceP != null) {
                int index = choiceE.getSelectedIndex();
                // The list shows labels from getChoices. The selected row is mapped to the
                // parallel values array, falling back to the displayed entry when the index is
                // outside it. Example: choices {"East", "West"} with values {1, 2} and row 1
                // selected gives 2.
                Object[] values = choiceP.getValues();

                // choice values may be objects other than strings
                if (values != null && index < values.length && index >= 0) {
                    choiceP.setSelectedItem(values[index]);
                } else {
                    choiceP.setSelectedItem(choiceE.getSelectedValue());
                }

                choiceE.setVisible(false);
                choiceCR.setVisible(false);
                choiceP = null;
            } else if (listP != null) {
                int[] indices = listE.getSelectedIndices();
                Object[] svals = listP.getValues();

                // No selection stores an empty array, not null.
                if (indices.length == 0) {
                    listP.setSelectedItems(new Object[0]);
                } else {
                    Object[] items = new Object[indices.length]; // not String[]

                    // Indexes map to values in the same way. If the values array is missing or too
                    // short, the remaining slots stay null.
                    for (int i = 0; i < items.length && svals != null && indices[i] < svals.length; i++) {
                        items[i] = svals[indices[i]];
                    }

                    listP.setSelectedItems(items);
                }

                listE.setVisible(false);
                listCR.setVisible(false);
                listP = null;
            } else if (mapPaintable != null) {
                // Zoom and layer changes are not sent here because change is false, but a tool
                // switch or a pending back step still is.
                stopMap(false);
            }

            // Cleared whenever this page owned the editor, whichever editor that was.
            ViewFrame.this.editingPage = null;
            repaint();
        }

        private void stopMap(boolean hide) {
            stopMap(hide, false);
        }

        /**
         * Turns the map control's state into at most one map request. With change false only a
         * tool switch or a back step matters, and with change true zoom and layer differences are
         * added. hide also hides the control.
         */
        private void stopMap(boolean hide, boolean change) {
            if (mapPaintable == null) {
                return;
            }

            MapTableLens lens = ((MapPainter) mapPaintable.getPainter()).getMapTableLens();

            if (lens != null) {
                MapPainterPaintable pp = this.mapPaintable;
                MapElement elem = (MapElement) pp.getElement();
                MapControl mc = getMapControl();
                MapAttr attr = (MapAttr) lens.getXMapInfo();
                RepletRequest req = null;

                double czoom = mc.getZoom();
                double zoom = attr.getZoomLevel();

                // A zoom change is sent when the control's zoom differs from the map's, except
                // when the control is at 300 and the map is already above 300.
                if (czoom != zoom && !(czoom == 300 && zoom > 300) && change) {
                    req = new RepletRequest("__MAP_CHANGE__");
                    req.setParameter("map", elem.getFullName());
                    req.setParameter("zoomLevel", new Double(czoom));
                    // keep point in the middle of map
                    MapPainter mapPainter = (MapPainter) pp.getPainter();
                    // The pan offset is half the size lost to the zoom, in map units. Example:
                    // width 400, zoom going from 100 to 200, and scaleX 2 give 400 × 0.5 / 2 / 2 =
                    // 50.
                    double deltaX = mapPainter.getMapBounds().getWidth() *
                            (1.0 - zoom / czoom) / 2 / mapPainter.getScaleX();

                    double deltaY = mapPainter.getMapBounds().getHeight() *
                            (1.0 - zoom / czoom) / 2 / mapPainter.getScaleY();

                    req.setParameter("panOffX", new Double(deltaX));
                    req.setParameter("panOffY", new Double(deltaY));
                }

                // The loop runs only when change is true. Each layer's id and visibility are
                // collected in parallel lists, and attr is updated for every layer whose
                // visibility differs.
                Enumeration lys = MapLayerManager.getManager().getLayers();
                boolean layerChange = false;
                ArrayList layerIds = new ArrayList();
                ArrayList layerVisible = new ArrayList();

                while (lys.hasMoreElements() && change) {
                    MapLayer l = (MapLayer) lys.nextElement();

                    layerIds.add(new Integer(l.getId()));

                    boolean visible = mc.isLayerVisible(l);

                    layerVisible.add(new Boolean(visible));

                    if (visible == attr.isLayerVisible(l)) {
                        continue;
                    }

                    layerChange = true;

                    attr.setLayerVisible(l, visible);
                }

                // Both full lists are sent, not only the layers that changed.
                if (layerChange) {
                    if (req == null) {
                        req = new RepletRequest("__MAP_CHANGE__");
                        req.setParameter("map", elem.getFullName());
                    }

                    req.setParameter("layerIds", layerIds.toArray());
                    req.setParameter("layerVisibility", layerVisible.toArray());
                }

                int toolType = attr.getToolType();
                int toolType2 = mc.getToolType();

                // A tool switch always updates attr, but it is sent only if another change has
                // already created a request.
                if (toolType != toolType2) {
                    attr.setToolType(toolType2);

                    if (req != null) {
                        req.setParameter("toolType", new Integer(toolType2));
                    }
                }

                boolean back = mc.isBack();

                // A back step builds a new request, so any zoom, layer or tool parameters prepared
                // above are not sent with it.
                if (back) {
                    req = new RepletRequest("__MAP_CHANGE__");
                    mc.setBack(false);
                    req.setParameter("map", elem.getFullName());
                    req.setParameter("zoomBack", new Boolean(true));
                }

                // The request runs as a normal request event. The "map" property change tells
                // listeners which element changed, and after back or layer changes the control is
                // refilled from the map.
                if (req != null) {
                    handleRepletEvent(new RequestEvent(id, req));
                    repaint();
                    ViewFrame.this.firePropertyChange("map", null, elem);

                    if (back || layerChange) {
                        mc.populate(pp);
                    }
                }

                if (hide) {
                    mc.setVisible(false);
                }
            }
        }

        /**
         * Submit the current form with the specified painter.
         * @param painter the painter originates the submittion event.
         */
        public void submit(FieldPainter painter) {
            submit(painter, false);
        }

        /**
         * Submit the current form with the specified painter.
         * @param painter the painter originates the submittion event.
         * @param onchange flag to only submit the request of the submitOnChange
         * property.
         */
        public void submit(FieldPainter painter, boolean onchange) {
            // Any open editor is committed first, so its latest value is part of the request.
            stopEditing();

            String bname = getForm(painter);
            int staged = -1; // the staged flow level
            int olevel = -1; // the staged flow optional level
            // st is the stage of the submitting field, or -1 when it is not in a staged flow.
            int st = getStagedNumber(painter, false);
            RepletRequest req = new RepletRequest(bname);
            Vector fitems = (Vector) formmap.get(bname);

            // The source field's value is set first. It stays in the request even if the loop
            // below skips that field, as it does for buttons.
            req.setParameter(painter.getName(), painter.getValue());

            // On change, only required fields of the same stage up to the source field's own level
            // are checked. Example: a source at stage 1, level 2 checks stage-1 fields with levels
            // 0 to 2.
            if (onchange) {
                // only check the current stage
                staged = st >= 0 ? st : staged;
                olevel = st >= 0 ? getStagedNumber(painter, true) : olevel;
                req.setParameter("__submitOnChange__", painter.getName());
            } else {
                // A full submit of a staged form checks the levels reached so far, but only when
                // the current level is not past the form's deepest level. Otherwise staged stays
                // -1 and every required field is checked.
                int clevel = getCurrentLevel(painter);

                // for a staged flow, only check the levels completed so far
                if (st >= 0 && clevel <= getLevelCount(painter)) {
                    staged = st;
                    olevel = clevel;
                }
            }

            // tell the bean which field the request is submitted from
            req.setParameter("req", bname);
            // Parameters are set by name, so a form field named req or __eventSource__ overwrites
            // these values in the loop below.
            req.setParameter("__eventSource__", painter.getName());

            for (int i = 0; i < fitems.size(); i++) {
                FieldPainter f = (FieldPainter) fitems.elementAt(i);
                String pname = f.getName();
                Object value = f.getValue();
                boolean submit = true;
                // skip forward stages
                int istg = getStagedNumber(f, false);
                // istg and ilvl place the current field in the staged flow, and the validation
                // tests below compare them with staged and olevel.
                int ilvl = getStagedNumber(f, true);

                if (f instanceof TextFieldPainter) {
                    TextFieldPainter text = (TextFieldPainter) f;
                    // Text values are trimmed. An empty value fails when the field is required and
                    // either no staged flow applies or the field is enabled, in the checked stage,
                    // and at or below the checked level. A failure shows the field's warning, or a
                    // generic message naming it, and cancels the whole submit.
                    value = ((String) value).trim();

                    if (value.equals("")) {
                        if (!text.isOptional()) {
                            if (staged < 0 || (istg == staged && ilvl <= olevel &&
                                text.isEnabled())) {
                                String msg = text.isWarningDefault() ?
                                    Catalog.getCatalog().getString("viewer.invalidValue", text.getName()) :
                                    Catalog.getCatalog().getString(text.getWarningMessage());

                                showMessage(msg);
                                return;
                            }
                        } else {
                            // An empty optional field is sent as null instead of as an empty
                            // string.
                            value = null;
                        }
                    }

                    // Disabled fields are left out of the request.
                    if (!text.isEnabled()) {
                        submit = false;
                        value = null;
                    }
                } else if (f instanceof TextAreaPainter) {
                    TextAreaPainter text = (TextAreaPainter) f;
                    value = ((String) value).trim();

                    if (value.equals("")) {
                        if (!text.isOptional()) {
                            if (staged < 0 || (istg == staged && ilvl <= olevel &&
                                text.isEnabled())) {
                                String msg = text.isWarningDefault() ?
                                    Catalog.getCatalog().getString("viewer.invalidValue", text.getName()) :
                                    Catalog.getCatalog().getString(text.getWarningMessage());

                                showMessage(msg);
                                return;
                            }
                        } else {
                            value = null;
                        }
                    }

                    if (!text.isEnabled()) {
                        submit = false;
                        value = null;
                    }
                } else if (f instanceof ChoicePainter) {
                    ChoicePainter choice = (ChoicePainter) f;
                    String valueStr = null;
                    Object[] choices = choice.getChoices();
                    Object[] values = choice.getValues();

                    // The label is found by matching the current value against the values array,
                    // with null matching null. A required choice fails only when both the value
                    // and the label are null.
                    if (choices != null) {
                        for (int j = 0; j < choices.length && j < values.length; j++) {
                            if (value == values[j] ||
                                values[j] != null && values[j].equals(value)) {
                                valueStr = choices[j] == null ? null : choices[j].toString();
                            }
                        }
                    }

                    if (value == null && valueStr == null && !choice.isOptional()) {
                        if (staged < 0 || (istg == staged && ilvl <= olevel &&
                            choice.isEnabled())) {
                            String msg = choice.isWarningDefault()
                                ? Catalog.getCatalog().getString("viewer.invalidValue",
                                choice.getName()) : Catalog.getCatalog().getString(choice.getWarningMessage());
                            showMessage(msg);
                            return;
                        }
                    }

                    if (!choice.isEnabled()) {
                        submit = false;
                        value = null;
                    }
                } else if (f instanceof ListPainter) {
                    ListPainter list = (ListPainter) f;
                    Object[] labels = (Object[]) value;

                    // A list value is an array of selected values. An empty selection fails if the
                    // list is required, and a first entry that is null or empty sends null.
                    if (labels == null || labels.length == 0) {
                        if (!list.isOptional()) {
                            if (staged < 0 || (istg == staged && ilvl <= olevel &&
                                list.isEnabled())) {
                                String msg = list.isWarningDefault() ?
                                    Catalog.getCatalog().getString("viewer.invalidValue", list.getName()) :
                                    Catalog.getCatalog().getString(list.getWarningMessage());

                                showMessage(msg);
                                return;
                            }
                        } else {
                            value = null;
                        }
                    } else if (labels[0] == null || labels[0].toString().equals("")) {
                        value = null;
                    }

                    if (!list.isEnabled()) {
                        submit = false;
                        value = null;
                    }
                } else if (f instanceof DateComboPainter) {
                    DateComboPainter date = (DateComboPainter) f;
                    if (value == null && !date.isOptional()) {
                        if (staged < 0 || (istg == staged && ilvl <= olevel &&
                            date.isEnabled())) {
                            String msg = date.isWarningDefault() ?
                                Catalog.getCatalog().getString("viewer.invalidValue", date.getName()) :
                                Catalog.getCatalog().getString(date.getWarningMessage());

                            showMessage(msg);
                            return;
                        }
                    }

                    if (!date.isEnabled()) {
                        submit = false;
                        value = null;
                    }
                } else if (f instanceof RadioButtonPainter) {
                    // Radio buttons are sent under their group name, and only the selected,
                    // enabled button of a group sets it.
                    pname = ((RadioButtonPainter) f).getGroup();
                    submit = f.isEnabled() && ((RadioButtonPainter) f).isSelected();

                    if (!submit) {
                        value = null;
                    }
                } else if (f instanceof CheckBoxPainter) {
                    // Check boxes send TRUE for any non-null value and FALSE for null.
                    value = (value == null) ? Boolean.FALSE : Boolean.TRUE;

                    if (!f.isEnabled()) {
                        submit = false;
                        value = null;
                    }
                } else if (f instanceof ButtonPainter ||
                    f instanceof ImageButtonPainter) {
                    // The loop never sends buttons. A pressed button reaches the request only
                    // through the source value set before the loop.
                    submit = false;
                }

                if (submit) {
                    req.setParameter(pname, value);
                }

                // Hidden fields are copied for every field, enabled or not, and they can overwrite
                // a visible parameter of the same name.
                Enumeration names = f.getHiddenFieldNames();

                while (names.hasMoreElements()) {
                    String name = (String) names.nextElement();

                    req.setParameter(name, f.getHiddenField(name));
                }
            }

            // The wait cursor covers the whole request. handleRepletEvent catches and reports its
            // own failures, so the default cursor is still restored.
            process(RepletCommand.setCursor(Cursor.WAIT_CURSOR));
            handleRepletEvent(new RequestEvent(id, req));
            process(RepletCommand.setCursor(Cursor.DEFAULT_CURSOR));
        }

        /**
         * Get the staged level number from a painter hidden field.
         */
        private int getStagedNumber(FieldPainter painter, boolean option) {
            // The hidden field holds the stage and the level separated by '*': "2*1" gives 2 for
            // option false and 1 for option true. A missing field, a value without '*', or a part
            // that is not a number gives -1.
            Object fval = painter.getHiddenField("__FENDATO_STAGE_FLOW_LEVEL__");
            final String val = fval == null ? "" : (String) fval;
            int idx = val.indexOf("*");

            // staged flow?
            if (idx >= 0) {
                final String snum = option ? val.substring(idx + 1) : val.substring(0, idx);

                try {
                    return Integer.parseInt(snum);
                } catch (NumberFormatException ex) {
                }
            }

            return -1;
        }

        /**
         * Get the number of levels for a form & stage item.
         */
        private int getLevelCount(FieldPainter item) {
            // Returns the deepest level among fields of the same form and stage, or -1 if none has
            // one.
            String fname = getForm(item);
            Vector items = (Vector) formmap.get(fname);
            int snum = getStagedNumber(item, false);
            int count = -1;

            // analyze # of levels
            for (int i = 0; i < items.size(); i++) {
                FieldPainter f = (FieldPainter) items.get(i);

                // for this stage?
                if (snum == getStagedNumber(f, false)) {
                    count = Math.max(count, getStagedNumber(f, true));
                }
            }

            return count;
        }

        /**
         * Get the current submit level of this form in the array.
         * @return -1 if not in a staged form or invalid, else
         * levels compeleted so far.
         */
        private int getCurrentLevel(FieldPainter item) {
            // Returns the level recorded in hidden field "__FENDATO_STAGE_LEVEL__" plus the stage
            // number on the first form item that carries it. Returns 0 if no item carries it, and
            // -1 if the item is not staged or the value is not a number.
            String fname = getForm(item);
            Vector items = (Vector) formmap.get(fname);
            int snum = getStagedNumber(item, false);

            // not staged?
            if (snum < 0) {
                return -1;
            }

            // find out if any items in the group has been submitted
            for (int i = 0; i < items.size(); i++) {
                FieldPainter f = (FieldPainter) items.get(i);
                Object val = f.getHiddenField("__FENDATO_STAGE_LEVEL__" + snum);

                // found one? last submission of this stage
                if (val != null) {
                    try {
                        return Integer.parseInt((String) val);
                    } catch (NumberFormatException ex) {
                        // invalid submission
                        return -1;
                    }
                }
            }

            // none, 0
            return 0;
        }

        /**
         * Coordinates are in page pixels. True only while the map control exists and is visible.
         */
        private boolean inMapControl(int x, int y) {
            return mcontrol != null && mcontrol.isVisible() &&
                    mcontrol.getBounds().contains(x, y);
        }

        ListSelectionListener csellistener = new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent evt) {
                    // Only events with valueIsAdjusting set are handled. The painter is saved
                    // before stopEditing clears choiceP.
                    if (evt.getValueIsAdjusting()) {
                        FieldPainter p = choiceP;
                        stopEditing();

                        // Submits only for submit-on-change choices that still have a selected
                        // row.
                        if (p != null && p.isSubmitOnChange() && choiceE.getSelectedIndex() >= 0) {
                            submit(p, true);
                        }
                    }
                }
            };

        ListSelectionListener lsellistener = new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent evt) {
                    if (evt.getValueIsAdjusting()) {
                        FieldPainter p = listP;
                        stopEditing();

                        // Same as the choice listener: the painter is kept before stopEditing, and
                        // the form is submitted only for submit-on-change lists with a selection.
                        if (p != null && p.isSubmitOnChange() && listE.getSelectedValue() != null) {
                            submit(p, true);
                        }
                    }
                }
            };
        /**
         * Handles a press in order: click events to the handler, then hyperlinks, then form
         * controls, then maps. A popup trigger skips links but still reaches form handling.
         */
        MouseListener mouseListener = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent evt) {
                    if (id == null) {
                        return;
                    }

                    // Nothing to do when click events are masked off and the page has no form
                    // controls, and links are ignored in that case too.
                    if (((mask & 0x400) == 0) && formmap.size() == 0) {
                        return;
                    }

                    Point cellIdx = new Point();
                    BasePaintable p = (BasePaintable) locatePaintable(evt, cellIdx);

                    // The screen position is kept for ShowMenu commands that carry no coordinates.
                    if ((mask & 0x400) != 0) {
                        Point ploc = getLocationOnScreen();
                        lastMouse.x = ploc.x + evt.getX();
                        lastMouse.y = ploc.y + evt.getY();

                        // p's element is not null here, because locatePaintable skips paintables
                        // without one.
                        currElement = p == null ? null : p.getElement().getFullName();

                        // Bound elements other than tables and charts report (-1, row) from their
                        // binding. Otherwise the located cell is used, and (-1, -1) becomes null.
                        if (p != null && !(p instanceof TablePaintable)
                                && !(p instanceof ChartPainterPaintable)
                                && p.getUserObject() instanceof BindingInfo) {
                            currItem = new Point(-1, ((BindingInfo) p.getUserObject()).getRow());
                        } else {
                            currItem = cellIdx.x < 0 && cellIdx.y < 0 ? null : cellIdx;
                        }

                        if (cmds != null) {
                            MouseClickEvent evt2 = new MouseClickEvent(
                                id, currElement, currItem, evt.isPopupTrigger());
                            process(cmds.getCommand(evt2));
                        }
                    }

                    // A popup trigger never follows links.
                    if ((p != null) && !evt.isPopupTrigger()) {
                        boolean lnk = !inMapControl(evt.getX(), evt.getY());

                        // map links are only followed when no map tool is active
                        if (lnk && (p instanceof MapPainterPaintable) ) {
                            // Any open editor is closed before a map's links are considered.
                            stopEditing();

                            MapTableLens lens = ((MapPainter) ((MapPainterPaintable) p)
                                                 .getPainter()).getMapTableLens();
                            lnk = (lens == null) ||
                                    (((MapAttr) lens.getXMapInfo()).getToolType() == 0);
                        }

                        if (lnk) {
                            Hyperlink.Ref[] refs = findHyperlinks(p, evt);

                            if (refs != null && refs.length > 0) {
                                // A single link runs at once. Several links become a popup menu,
                                // and each link's command is registered with the handler under the
                                // element, cell and link name, so picking an item sends a menu
                                // event the handler can answer with that command.
                                if (refs.length == 1) {
                                    process(SUtil.getCommand(refs[0]));
                                } else {
                                    String[] names = new String[refs.length];
                                    String[] tooltips = new String[refs.length];

                                    for (int i = 0; i < names.length; i++) {
                                        names[i] = refs[i].getName();
                                        tooltips[i] = refs[i].getToolTip();

                                        RepletCommand cmd = SUtil.getCommand(refs[i]);

                                        if (cmds != null) {
                                            cmds.addRepletMenuCommand(currElement, currItem,
                                                                      names[i], cmd);
                                        }
                                    }

                                    RepletCommand menu = RepletCommand.showMenu(names, tooltips);
                                    process(menu);
                                }
                            }
                        }
                    }

                    // Form handling needs the page to have form controls, and disabled fields
                    // ignore clicks.
                    if (formmap.size() > 0 && p instanceof PainterPaintable) {
                        Painter pt = ((PainterPaintable) p).getPainter();

                        if (pt instanceof FieldPainter && ((FieldPainter) pt).isEnabled()) {
                            boolean submit = false;
                            boolean submitOnChange = false;

                            if (pt instanceof ButtonPainter || pt instanceof ImageButtonPainter) {
                                submit = true;
                            } else if (pt instanceof RadioButtonPainter) {
                                RadioButtonPainter radio = (RadioButtonPainter) pt;

                                if (!radio.isSelected()) {
                                    // Selecting an unselected radio clears every button of the
                                    // same form and group, then selects this one. Clicking a radio
                                    // that is already selected changes nothing and does not
                                    // submit.
                                    Vector group = (Vector) groupmap.get(getForm(radio) +
                                                                         "." + radio.getGroup());

                                    for (int i = 0; i < group.size(); i++) {
                                        ((RadioButtonPainter) group.elementAt(i)).setSelected(
                                            false);
                                    }

                                    radio.setSelected(true);
                                    repaint();
                                    submitOnChange = submit = radio.isSubmitOnChange();
                                }

                                stopEditing();
                            } else if (pt instanceof CheckBoxPainter) {
                                CheckBoxPainter check = (CheckBoxPainter) pt;
                                // A check box toggles on every click.
                                check.setSelected(!check.isSelected());
                                repaint();

                                stopEditing();
                                submitOnChange = submit = check.isSubmitOnChange();
                            } else if (pt instanceof ChoicePainter) {
                                // A second click on the open choice closes it without committing.
                                if (editingPage == ViewPage.this && choiceP == pt) {
                                    editingPage = null;
                                    choiceP = null;
                                    choiceE.setVisible(false);
                                    choiceCR.setVisible(false);
                                } else {
                                    stopEditing();
                                    choiceP = (ChoicePainter) pt;

                                    final Object[] choices = choiceP.getChoices();
                                    // The model shows the painter's labels, and stopEditing later
                                    // maps the chosen row back to the values array.
                                    choiceE.setModel(new AbstractListModel() {
                                            @Override
                                            public int getSize() {
                                                return choices.length;
                                            }

                                            @Override
                                            public Object getElementAt(int idx) {
                                                return choices[idx];
                                            }
                                        });

                                    // we don't want to fire an event in this situation
                                    choiceE.removeListSelectionListener(ViewPage.this.csellistener);

                                    // finally re-attaches the listener even if preselecting the
                                    // current value throws.
                                    try {
                                        Object val = choiceP.getValue();

                                        if (val != null) {
                                            choiceE.setSelectedValue(val, true);
                                        }
                                    } finally {
                                        choiceE.addListSelectionListener(
                                            ViewPage.this.csellistener);
                                    }

                                    // The drop-down opens under the field, 3 wider and taller, and
                                    // its height is then limited to the list's preferred height
                                    // and the room left on the page, with 10 as a floor. Example:
                                    // a field at y 100 and height 20 on a 300-high page, with a
                                    // preferred height of 250, opens at y 120 with height 180.
                                    Rectangle r = new Rectangle(p.getBounds());
                                    r.y += r.height;
                                    r.width += 3;
                                    r.height += 3;
                                    // limit to the page height
                                    r.height = Math.min(
                                        choiceE.getPreferredSize().height,
                                        getSize().height - r.y);
                                    // in case negative
                                    r.height = Math.max(r.height, 10);
                                    choiceE.setFont(p.getElement().getFont());
                                    choiceCR.setBounds(adjust(r, ViewFrame.this.getZoom()));
                                    choiceCR.setVisible(true);
                                    choiceE.setVisible(true);
                                    choiceE.requestFocus();

                                    editingPage = ViewPage.this;
                                }
                            } else if (pt instanceof ListPainter) {
                                stopEditing();
                                listP = (ListPainter) pt;

                                // choices are the labels shown, and svals are the values used to
                                // map the painter's selection to row indexes.
                                final Object[] choices = listP.getChoices();
                                final Object[] svals = listP.getValues();
                                listE.setModel(new AbstractListModel() {
                                        @Override
                                        public int getSize() {
                                            return choices.length;
                                        }

                                        @Override
                                        public Object getElementAt(int idx) {
                                            return choices[idx];
                                        }
                                    });
                                listE.setFont(p.getElement().getFont());
                                listCR.setBounds(adjust(p.getBounds(), ViewFrame.this.getZoom()));

                                Object[] selected = listP.getSelectedItems();

                                if (selected != null && selected.length != 0) {
                                    listE.removeListSelectionListener(
                                        ViewPage.this.lsellistener);

                                    try {
                                        // Selected values are found by indexOf in the values list.
                                        List vlist = Arrays.asList(svals);
                                        int[] indices = new int[selected.length];

                                        for (int i = 0; i < indices.length; i++) {
                                            indices[i] = vlist.indexOf(selected[i]);
                                        }

                                        listE.setSelectedIndices(indices);
                                    } finally {
                                        listE.addListSelectionListener(ViewPage.this.lsellistener);
                                    }
                                }

                                // After layout, the width grows by the vertical scroll bar's width
                                // so the bar does not cover the labels.
                                listCR.doLayout();

                                Rectangle b = listCR.getBounds();
                                b.setRect(b.getX(), b.getY(), b.getWidth() +
                                          listCR.getVerticalScrollBar().getWidth(), b.getHeight());
                                listCR.setBounds(b);
                                listCR.setVisible(true);
                                listE.setVisible(true);
                                listE.requestFocus();

                                editingPage = ViewPage.this;
                            } else if (pt instanceof DateComboPainter) {
                                stopEditing();

                                // The submit listener is removed from the previous combo first, so
                                // it is attached only to the combo now in use.
                                if (dateComboE != null) {
                                    dateComboE.removeActionListener(dateComboListener);
                                }

                                dateComboP = (DateComboPainter) pt;

                                // A prompt for both date and time uses the date-time combo, time
                                // alone uses the time combo, and anything else uses the date
                                // combo.
                                if (dateComboP.isPromptTime() && dateComboP.isPromptDate()) {
                                    dateComboE = dateTimeComboE0;
                                } else if (dateComboP.isPromptTime()) {
                                    dateComboE = timeComboE0;
                                } else {
                                    dateComboE = dateComboE0;
                                }

                                if (dateComboE instanceof DateCombo) {
                                    ((DateCombo) dateComboE).setDate(dateComboP.getDate());
                                    ((DateCombo) dateComboE).setFormat(dateComboP.getFormat());
                                } else {
                                    ((TimeCombo) dateComboE).setDate(dateComboP.getDate());
                                    ((TimeCombo) dateComboE).setFormat(dateComboP.getFormat());
                                }

                                dateComboE.setFont(p.getElement().getFont());
                                dateComboE.setBounds(adjust(p.getBounds(), ViewFrame.this.getZoom()));
                                dateComboE.setVisible(true);
                                dateComboE.requestFocus();

                                editingPage = ViewPage.this;

                                // Only submit-on-change dates get the listener, which commits and
                                // submits on the combo's action.
                                if (dateComboP.isSubmitOnChange()) {
                                    dateComboE.addActionListener(dateComboListener);
                                }
                            } else if (pt instanceof TextFieldPainter) {
                                stopEditing();
                                textFieldP = (TextFieldPainter) pt;
                                // Each editor opens with the painter's current text, the element's
                                // font, and the element's zoomed bounds.
                                textFieldE.setText(textFieldP.getText());
                                textFieldE.setFont(p.getElement().getFont());
                                textFieldE.setBounds(adjust(p.getBounds(), ViewFrame.this.getZoom()));
                                textFieldE.setVisible(true);
                                textFieldE.requestFocus();

                                editingPage = ViewPage.this;
                            } else if (pt instanceof TextAreaPainter) {
                                stopEditing();
                                textAreaP = (TextAreaPainter) pt;
                                textAreaE.setText(textAreaP.getText());
                                textAreaE.setFont(p.getElement().getFont());
                                textAreaCR.setBounds(adjust(p.getBounds(), ViewFrame.this.getZoom()));
                                textAreaE.setVisible(true);
                                textAreaCR.setVisible(true);
                                textAreaE.requestFocus();

                                editingPage = ViewPage.this;
                            }

                            // Only buttons, and radios or check boxes marked submit-on-change,
                            // submit here. submitOnChange limits validation to the current stage.
                            if (submit) {
                                submit((FieldPainter) pt, submitOnChange);
                            }
                        }
                    } else if (p instanceof MapPainterPaintable) {
                        stopEditing();

                        // A press on a map that is not a form control starts a drag, and
                        // mouseDragged and mouseReleased use this point.
                        mapDragPt = new Point(evt.getX(), evt.getY());
                        mapPaintable = (MapPainterPaintable) p;
                    } else {
                        stopEditing();
                    }
                }

                @Override
                public void mouseReleased(MouseEvent evt) {
                    // Some platforms report the popup trigger on release, so the release is run as
                    // a press.
                    if (evt.isPopupTrigger()) {
                        mousePressed(evt);
                    } else if (mapPaintable != null && mapDragPt != null && mapCurrPt != null) {
                        // send zoom request
                        stopEditing();

                        MapPainterPaintable pp = mapPaintable;
                        MapPainter painter = (MapPainter) pp.getPainter();
                        MapTableLens lens = painter.getMapTableLens();

                        if (lens != null) {
                            MapAttr attr = (MapAttr) lens.getXMapInfo();
                            int toolType = attr.getToolType();
                            Point pmark = new Point(evt.getX(), evt.getY());
                            MapElement elem = (MapElement) pp.getElement();
                            MapControl mc = getMapControl();
                            double zoom = ViewFrame.this.getZoom();

                            // Rubber band, tool 0 or 2: the new zoom is the map zoom times how
                            // many times the box fits into the map. The fit is measured along the
                            // width when the box is at least twice as wide as tall, and along the
                            // height otherwise. Example: a map 400 wide at viewer zoom 1 and a box
                            // of 100 by 40 give a factor of 4.
                            if (!mapDragPt.equals(pmark) &&
                                    (toolType == 2 || toolType == 0)) {
                                Rectangle2D vb = painter.getMapBounds();
                                double scaleX = 1.0 / painter.getScaleX();
                                double scaleY = 1.0 / painter.getScaleY();
                                // The offset is the box's top-left corner relative to the map's
                                // origin, converted with the inverse painter scale and the viewer
                                // zoom.
                                double ofx = (Math.min(pmark.getX(), mapDragPt.getX()) -
                                              vb.getX()) * scaleX / zoom;
                                double ofy = (Math.min(pmark.getY(), mapDragPt.getY()) -
                                              vb.getY()) * scaleY / zoom;
                                double dw = Math.abs(pmark.getX() - mapDragPt.getX()) / zoom;
                                double dh = Math.abs(pmark.getY() - mapDragPt.getY()) / zoom;
                                double factor = 1;

                                if (dw >= 2 * dh) {
                                    factor = vb.getWidth() / zoom / dw;
                                } else {
                                    factor = vb.getHeight() / zoom / dh;
                                }

                                double zoom2 = attr.getZoomLevel() * factor;
                                RepletRequest req = new RepletRequest("__MAP_CHANGE__");
                                req.setParameter("map", pp.getElement().getFullName());
                                req.setParameter("panOffX", new Double(ofx));
                                req.setParameter("panOffY", new Double(ofy));
                                req.setParameter("zoomLevel", new Double(zoom2));
                                req.setParameter("toolType", new Integer(toolType));

                                handleRepletEvent(new RequestEvent(id, req));

                                pane.repaint();
                                ViewFrame.this.firePropertyChange("map", null, elem);
                            } else if (!mapDragPt.equals(pmark) && toolType == 1) {
                                double scaleX = 1.0 / painter.getScaleX();
                                double scaleY = 1.0 / painter.getScaleY();
                                double ofx = (mapDragPt.getX() - pmark.getX()) * scaleX / zoom;
                                double ofy = (mapDragPt.getY() - pmark.getY()) * scaleY / zoom;
                                RepletRequest req = new RepletRequest("__MAP_CHANGE__");
                                req.setParameter("map", pp.getElement().getFullName());
                                req.setParameter("panOffX", new Double(ofx));
                                req.setParameter("panOffY", new Double(ofy));
                                req.setParameter("toolType", new Integer(toolType));

                                handleRepletEvent(new RequestEvent(id, req));

                                pane.repaint();
                                ViewFrame.this.firePropertyChange("map", null, elem);
                            }

                            // The control is refilled from the map after either request, and also
                            // when the press and release points are equal.
                            mc.populate(pp);
                        }
                    }

                    // Drag state is cleared after every release, so the next press starts fresh.
                    mapDragPt = null;
                    mapCurrPt = null;
                }

                @Override
                public void mouseClicked(MouseEvent evt) {
                    // show map control
                    Point cellIdx = new Point();
                    BasePaintable p = (BasePaintable) locatePaintable(evt, cellIdx);

                    // A click on a map opens its control at the map's zoomed top-left corner, with
                    // its preferred width and the map's bounds height. A control that is already
                    // visible keeps its position. The page becomes the editing page, so
                    // stopEditing later commits the control.
                    if (p instanceof MapPainterPaintable) {
                        mapPaintable = (MapPainterPaintable) p;

                        MapTableLens lens = ((MapPainter) mapPaintable.getPainter())
                                .getMapTableLens();

                        if (lens != null) {
                            MapControl mc = getMapControl();
                            double zoom = ViewFrame.this.getZoom();
                            Rectangle r = p.getBounds();

                            if (!mc.isVisible()) {
                                Dimension ps = mc.getPreferredSize();
                                mc.setBounds((int) (r.x * zoom),
                                             (int) (r.y * zoom), ps.width, r.height);
                            }

                            mc.setVisible(true);
                            mc.requestFocus();
                            editingPage = ViewPage.this;
                            mc.populate(mapPaintable);
                        }
                    }
                }
            };
        ActionListener dateComboListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    // The painter is kept before stopEditing clears dateComboP. stopEditing writes
                    // the combo's date to it, and submit then sends the form, checking only the
                    // current stage.
                    if (dateComboP != null) {
                        DateComboPainter p = dateComboP;
                        stopEditing();
                        submit(p, true);
                    }
                }
            };
        /**
         * Tracks the paintable under the mouse to set cursors, show link tooltips on the status
         * line, and send entry and exit events. lastPt and lastItem hold what was under the mouse
         * on the previous move.
         */
        MouseMotionListener mouseMotionListener = new MouseMotionAdapter() {
                @Override
                public void mouseMoved(MouseEvent evt) {
                    if (id == null) {
                        return;
                    }

                    Paintable p = locatePaintable(evt, null);
                    Hyperlink.Ref[] refs = null;
                    String tooltip = null;

                    // lastPt is never set to a map (see below), so this runs on every move over a
                    // map and sets the cursor by tool type: move for 1, crosshair for 2, default
                    // otherwise.
                    if (p instanceof MapPainterPaintable && p != lastPt) {
                        MapTableLens lens = ((MapPainter) ((MapPainterPaintable) p).getPainter())
                                .getMapTableLens();

                        if (lens == null) {
                            // nothing to do
                        } else {
                            switch (((MapAttr) lens.getXMapInfo()).getToolType()) {
                            case 1:
                                process(RepletCommand.setCursor(Cursor.MOVE_CURSOR));
                                mapCursor = true;
                                break;
                            case 2:
                                process(RepletCommand.setCursor(Cursor.CROSSHAIR_CURSOR));
                                mapCursor = true;
                                break;
                            default:
                                process(RepletCommand.setCursor(Cursor.DEFAULT_CURSOR));
                                mapCursor = false;
                                linkHand = false;
                                break;
                            }
                        }
                    }

                    // send tooltip command
                    if (p != null && !inMapControl(evt.getX(), evt.getY())) {
                        // Links inside the map control are ignored. The first move over a link
                        // switches to the hand cursor, and linkHand keeps it from being set again.
                        refs = findHyperlinks(p, evt);

                        if (refs != null && refs.length > 0 && !linkHand) {
                            process(RepletCommand.setCursor(Cursor.HAND_CURSOR));
                            linkHand = true;
                        }

                        // The tooltips of all links are joined with line breaks, so tips A and B
                        // become A, a line break, then B.
                        if (refs != null && tooltip == null) {
                            for (int i = 0; i < refs.length; i++) {
                                tooltip = (tooltip == null) ? refs[i].getToolTip() :
                                    (tooltip + "\n" + refs[i].getToolTip());
                            }
                        }
                    }

                    // Moving off every link restores the default cursor once.
                    if (linkHand && (refs == null || refs.length == 0)) {
                        process(RepletCommand.setCursor(Cursor.DEFAULT_CURSOR));
                        linkHand = false;
                    }

                    if (tooltip != null && !"".equals(tooltip)) {
                        viewer.showStatus(tooltip);
                    }

                    // Form fields also get the hand cursor when first entered, and the default
                    // cursor when the mouse leaves one.
                    if (p instanceof PainterPaintable &&
                        (((PainterPaintable) p).getPainter()
                         instanceof FieldPainter)) {
                        if (p != lastPt) {
                            process(RepletCommand.setCursor(Cursor.HAND_CURSOR));
                        }
                    } else if (lastPt instanceof PainterPaintable &&
                        (((PainterPaintable) lastPt).getPainter()
                         instanceof FieldPainter)) {
                        process(RepletCommand.setCursor(Cursor.DEFAULT_CURSOR));
                    }

                    // Entry and exit events for components.
                    if ((mask & 0x200) != 0) {
                        // Entry and exit events need mask bit 0x200. The cell is worked out as in
                        // mousePressed: table rows through getBaseRowIndex, chart points, or (-1,
                        // row) for bound elements.
                        Point cell = null;
                        int px = (int) (evt.getX() / getZoom()) - pmargin.x;
                        int py = (int) (evt.getY() / getZoom()) - pmargin.y;

                        if (p instanceof TablePaintable) {
                            cell = ((TablePaintable) p).locate(px, py);

                            if (cell != null) {
                                cell.y = ((TablePaintable) p).getBaseRowIndex(cell.y);
                            }
                        } else if (p instanceof ChartPainterPaintable) {
                            cell = ((ChartPainterPaintable) p).locate(px, py);
                        } else if (p != null && ((BasePaintable) p).
                                   getUserObject() instanceof BindingInfo) {
                            BindingInfo info = (BindingInfo) ((BasePaintable) p).
                                getUserObject();
                            cell = new Point(-1, info.getRow());
                        }

                        // Nothing is sent while the mouse stays on the same paintable and cell.
                        if (p == lastPt && (cell == lastItem || cell != null &&
                            cell.equals(lastItem))) {
                            return;
                        }

                        // An exit for the previous paintable is sent before the entry for the new
                        // one. Both go through the handler, and their commands run at once.
                        if (cmds != null) {
                            if (lastPt != null) {
                                MouseEntryEvent evt1 =
                                    new MouseEntryEvent(id,
                                    MouseEvent.MOUSE_EXITED, lastPt.getElement().
                                    getFullName(), lastItem);
                                process(cmds.getCommand(evt1));
                            }

                            if (p != null) {
                                MouseEntryEvent evt1 =
                                    new MouseEntryEvent(id,
                                    MouseEvent.MOUSE_ENTERED, p.getElement().
                                    getFullName(), cell);
                                process(cmds.getCommand(evt1));
                            }
                        }

                        lastItem = cell;
                    }

                    // The map cursor is reset only when the mouse is over nothing and no link
                    // cursor is active.
                    if (p == null && lastPt == null && mapCursor && !linkHand) {
                        process(RepletCommand.setCursor(Cursor.DEFAULT_CURSOR));
                        mapCursor = false;
                    }

                    // Maps are not stored in lastPt, so leaving a map still compares against the
                    // paintable before it.
                    if (!(p instanceof MapPainterPaintable)) {
                        lastPt = p;
                    }
                }

                @Override
                public void mouseDragged(MouseEvent evt) {
                    if (mapDragPt != null && mapPaintable != null) {
                        MapTableLens lens = ((MapPainter) mapPaintable.getPainter())
                            .getMapTableLens();
                        // Each drag stores the current point used by paint. Tool type 0 gets the
                        // crosshair during drags.
                        mapCurrPt = new Point(evt.getX(), evt.getY());

                        if (lens != null &&
                                ((MapAttr) lens.getXMapInfo()).getToolType() == 0) {
                            process(RepletCommand.setCursor(Cursor.CROSSHAIR_CURSOR));
                            mapCursor = true;
                        }

                        // repaint(200) asks for a repaint within 200 ms, so quick drags can share
                        // one repaint.
                        ViewPage.this.repaint(200);
                    }
                }
            };
        Paintable lastPt; // last object mouse is entered
        Point lastItem; // last tl cell mouse is entered
        /**
         * Form name to a Vector of FieldPainter on this page, rebuilt by setStylePage.
         */
        Hashtable formmap = new Hashtable();
        /**
         * Form name and group joined by '.' to a Vector of RadioButtonPainter.
         */
        Hashtable groupmap = new Hashtable();
        /**
         * The painter being edited. At most one of these five is set at a time, and stopEditing
         * commits it and sets it back to null.
         */
        DateComboPainter dateComboP = null;
        TextFieldPainter textFieldP = null;
        TextAreaPainter textAreaP = null;
        ChoicePainter choiceP = null;
        ListPainter listP = null;
        JTextField textFieldE = new JTextField();
        /**
         * Points at one of the three combos below, the one that matches the painter's prompt
         * options.
         */
        ComboBase dateComboE;
        DateCombo dateComboE0 = new DateCombo();
        DateCombo dateTimeComboE0 = new DateTimeCombo();
        TimeCombo timeComboE0 = new TimeCombo();
        JTextArea textAreaE = new JTextArea("");
        JScrollPane textAreaCR = new JScrollPane(textAreaE);
        JList choiceE = new JList();
        JScrollPane choiceCR = new JScrollPane(choiceE);
        JList listE = new JList();
        JScrollPane listCR = new JScrollPane(listE);
        /**
         * Created lazily by getMapControl.
         */
        MapControl mcontrol = null;
        /**
         * The map last pressed or clicked on this page, and the target of drags and of the map
         * control.
         */
        MapPainterPaintable mapPaintable = null;
        /**
         * Press point of a map drag in page pixels, or null when no drag is running.
         */
        Point mapDragPt = null;
        /**
         * Latest drag point. paint draws the overlay only when both points are set.
         */
        Point mapCurrPt = null;
    }

    /**
     * Menu item listener that sends the picked item's action command together with the element and
     * cell captured when the menu was built.
     */
    private class MListener implements ActionListener {
        public MListener(String ename, Point item) {
            this.eid = ename;
            this.item = item;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            String cmd = e.getActionCommand();
            // A JMenuItem's action command defaults to its text, so the handler receives the menu
            // label.
            handleRepletEvent(new RepletMenuEvent(id, eid, item, cmd));
        }

        String eid;
        Point item;
    }

    /**
     * A tree selection scrolls to its heading, and deselections are ignored.
     */
    TreeSelectionListener treeListener = new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent evt) {
                if (evt.isAddedPath()) {
                    initTOC();

                    PageLocation loc = (PageLocation) tocmap.get(tree.getSelectedPath());

                    if (loc != null) {
                        showLocation(loc, false);
                    }
                }
            }
        };
    SelectionListener selectionListener = new SelectionListener() {
            @Override
            public void valueChanged(SelectionEvent evt) {
                // Selection events from the pane are passed on only when mask bit 0x100 is set.
                if ((mask & 0x100) != 0) {
                    handleRepletEvent(evt);
                }
            }
        };

    private void showMessage(String msg) {
        viewer.showMessage(msg);
    }

    /**
     * Overridden only to make the method public. It adds no behavior.
     */
    @Override
    public void firePropertyChange(String key, Object old, Object value) {
        super.firePropertyChange(key, old, value);
    }

    private static final String menuind_gif = "/fendato/sree/viewer/images/menuind.gif";
    private static final String customind_gif = "/fendato/sree/viewer/images/customind.gif";
    private ViewerPane viewer;
    private ActionListener disposeListener;
    private JSplitPane spliter;
    private STree tree;
    /**
     * True until initTOC gets headings for the current replet. setRepletID sets it again.
     */
    private boolean newTree = true;
    private ViewPane pane;
    /**
     * Replet id in the engine, null until setRepletID is called. The mouse handlers return early
     * while it is null.
     */
    private Object id = null;
    /**
     * Event mask bits, described at setEventMask.
     */
    private int mask;
    private EventHandler cmds; // current user defined replet commands
    private PageLocation result; // current search result
    private Rectangle box; // bounds of box to highlight
    private int defDiv; // default divider size
    /**
     * Heading path or target name to PageLocation, filled by initTOC.
     */
    private Hashtable tocmap = new Hashtable(); // toc target map
    /**
     * Customize parameters fetched by setRepletID, or null when the engine returns none.
     */
    private RepletParameters customParam = null;
    private RepletRepository engine;
    /**
     * Kept in screen coordinates, for ShowMenu commands that carry no position.
     */
    private Point lastMouse = new Point(); // last mouse position
    private boolean linkHand = false; // use hand cursor for link
    private boolean mapCursor = false; // use map related cursor
    private String currElement; // last mouse clicked element
    private Point currItem; //  last mouse clicked table cell
    /**
     * The page whose editor or map control is open, or null when none is. stopEditing on any other
     * page does nothing.
     */
    private ViewPage editingPage = null;
    /**
     * Used by getReport only when the engine is not a RepletEngine.
     */
    private ReportSheet sheet;
    // printer margin in points
    private Point pmargin = new Point((int) (ReportSheet.getPrinterMargin().left * 72),
                                      (int) (ReportSheet.getPrinterMargin().top * 72));

    /**
     * Polling thread started by setPageCount. It is non-null while it runs, which keeps a second
     * one from starting.
     */
    private Thread refreshThread = null;
    /**
     * Set once engine.destroy succeeds, and it ends the polling loop.
     */
    private boolean destroyed = false;
}
