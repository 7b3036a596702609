package fendato.report.j2d;

import fendato.report.Paintable;
import fendato.report.PreviewPage;
import fendato.report.ReportSheet;
import fendato.report.Size;
import fendato.report.StyleConstants;
import fendato.report.StylePage;
import fendato.report.event.SelectionEvent;
import fendato.report.event.SelectionListener;
import fendato.report.internal.ReportGenerator;
import fendato.report.internal.SectionPaintable;
import fendato.report.internal.TablePaintable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

/**
 * The preview of a report on the screen: its pages, laid out when the report
 * is printed into the pane, shown one after the other in a scroll pane at a
 * zoom.
 */
public class PreviewPane2D extends JPanel {
   /**
    * Create an empty preview.
    */
   public PreviewPane2D() {
      super(new BorderLayout());
      pagePanel.setBackground(Color.gray);
      scroll = new JScrollPane(pagePanel);
      scroll.getVerticalScrollBar().addAdjustmentListener(scrollListener);
      super.add(scroll, BorderLayout.CENTER);
      super.add(scroller.getScrollBar(), BorderLayout.SOUTH);
   }

   /**
    * Lay the pages of a report out and show them.
    * @param sheet the report.
    * @param empty true for a report without contents: one blank page.
    */
   public void print(ReportSheet sheet, boolean empty) {
      Dimension pd = ReportGenerator.getPageDimension(sheet);
      double w = pd.width / 72.0, h = pd.height / 72.0;

      pageWidth = w;
      pageHeight = h;
      orientation = sheet.getOrientation();
      removeAllPages();

      if(empty) {
         addPage(new StylePage(pd), w, h);
         return;
      }

      boolean more = true;

      sheet.reset();

      while(more && !isCancelled()) {
         StylePage page = new StylePage(pd);

         page.setOrientation(sheet.getOrientation());
         more = sheet.printNext(page);
         page.complete();
         addPage(page, w, h);
      }

      cancelled = false;
      showPageNumber(1);
   }

   /**
    * Lay the pages of a report out and show them.
    */
   public void print(ReportSheet sheet) {
      print(sheet, false);
   }

   /**
    * Stop laying pages out.
    */
   public void cancel() {
      cancelled = true;
   }

   /**
    * Check if laying pages out was stopped.
    */
   public boolean isCancelled() {
      return cancelled;
   }

   /**
    * Add a page to the preview.
    * @param pg the page, null for a blank page.
    * @param w the paper width in inches.
    * @param h the paper height in inches.
    */
   protected PreviewPage addPage(StylePage pg, double w, double h) {
      PreviewPage page = createPage(w, h, RES);

      page.setStylePage(pg);
      page.setPageIndex(pages.size());
      page.setZoom(zoom);
      page.addMouseListener(clickListener);
      pages.addElement(page);
      pagePanel.add(page);
      pagePanel.revalidate();
      return page;
   }

   /**
    * Create a page component.
    * @param pwidth the paper width in inches.
    * @param pheight the paper height in inches.
    * @param res the screen pixels per inch.
    */
   protected PreviewPage createPage(double pwidth, double pheight, int res) {
      return new PreviewPage(pwidth, pheight, res);
   }

   /**
    * Remove a page from the preview.
    */
   protected void removePage(PreviewPage page) {
      pages.removeElement(page);
      pagePanel.remove(page);
      pagePanel.revalidate();
   }

   /**
    * Lay the pages out in rows of a number of pages, 1 for the pages in a
    * centered flow.
    */
   protected void setPageColumns(int cols) {
      pagePanel.setLayout(cols <= 1 ? new FlowLayout(FlowLayout.CENTER, 10, 10) :
                          new GridLayout(0, cols, 10, 10));
      pagePanel.revalidate();
   }

   /**
    * Get the listener that scrolls the pages with the keys: the arrows a
    * line, page up and down a screen, home and end to the top and bottom.
    */
   public KeyListener getScrollListener() {
      return keyListener;
   }

   /**
    * Remove all pages.
    */
   protected void removeAllPages() {
      pages.removeAllElements();
      pagePanel.removeAll();
      pagePanel.revalidate();
   }

   /**
    * Get a page laid out in the preview, null if there is none yet.
    */
   public StylePage getStylePageWait(int idx) {
      return idx >= 0 && idx < pages.size() ?
         ((PreviewPage) pages.elementAt(idx)).getStylePage() : null;
   }

   /**
    * Show a page (1 based): scroll it into view.
    */
   public void showPageNumber(int page) {
      if(page >= 1 && page <= pages.size()) {
         Component comp = (Component) pages.elementAt(page - 1);
         pagePanel.scrollRectToVisible(comp.getBounds());
      }
   }

   /**
    * Called when the preview is scrolled.
    */
   protected void pagingAction(AdjustmentEvent evt) {
   }

   /**
    * Zoom the pages.
    */
   public void zoom(double zoom) {
      this.zoom = zoom;

      for(int i = 0; i < pages.size(); i++) {
         ((PreviewPage) pages.elementAt(i)).setZoom(zoom);
      }

      pagePanel.revalidate();
   }

   /**
    * Get the zoom of the pages.
    */
   public double getZoom() {
      return zoom;
   }

   /**
    * Get the scroll pane the pages are shown in.
    */
   public Component getScrollPane() {
      return scroll;
   }

   /**
    * Show the size of the page shown: it becomes the page size of the pane.
    */
   public void showPageSize(Size size) {
      setPageWidth(size.width);
      setPageHeight(size.height);
   }

   /**
    * Set the page width in inches.
    */
   public void setPageWidth(double width) {
      this.pageWidth = width;
   }

   /**
    * Get the page width in inches, the width of the report printed last
    * unless set.
    */
   public double getPageWidth() {
      return pageWidth;
   }

   /**
    * Set the page height in inches.
    */
   public void setPageHeight(double height) {
      this.pageHeight = height;
   }

   /**
    * Get the page height in inches.
    */
   public double getPageHeight() {
      return pageHeight;
   }

   /**
    * Set the page orientation, StyleConstants.PORTRAIT or LANDSCAPE.
    */
   public void setOrientation(int orientation) {
      this.orientation = orientation;
   }

   /**
    * Get the page orientation.
    */
   public int getOrientation() {
      return orientation;
   }

   /**
    * Set the page resolution (dpi).
    */
   public void setPageResolution(int resolution) {
      this.resolution = resolution;
   }

   /**
    * Get the page resolution (dpi).
    */
   public int getPageResolution() {
      return resolution;
   }

   /**
    * Add a listener to the clicks on the elements of the pages.
    */
   public void addSelectionListener(SelectionListener listener) {
      selectionListeners.addElement(listener);
   }

   /**
    * Remove a selection listener.
    */
   public void removeSelectionListener(SelectionListener listener) {
      selectionListeners.removeElement(listener);
   }

   /**
    * Tell the selection listeners which element (and table cell) of a page
    * was clicked.
    */
   private void fireSelection(MouseEvent evt) {
      PreviewPage ppage = (PreviewPage) evt.getSource();
      StylePage page = ppage.getStylePage();

      if(page == null || selectionListeners.size() == 0) {
         return;
      }

      // mouse pixels to page points
      double scale = RES * ppage.getZoom() / page.getPageResolution();
      int x = (int) (evt.getX() / scale);
      int y = (int) (evt.getY() / scale);

      for(int i = 0; i < page.getPaintableCount(); i++) {
         Paintable p = page.getPaintable(i);

         if(p == null || p instanceof SectionPaintable || p.getElement() == null ||
            p.getBounds() == null || !p.getBounds().contains(x, y))
         {
            continue;
         }

         Point item = null;

         if(p instanceof TablePaintable) {
            item = ((TablePaintable) p).locate(x, y);

            if(item != null) {
               item.y = ((TablePaintable) p).getBaseRowIndex(item.y);
            }
         }

         SelectionEvent sevt = new SelectionEvent(this, p.getElement().getID(), item,
                                                  evt.getClickCount(), null);
         Vector listeners = (Vector) selectionListeners.clone();

         for(int k = 0; k < listeners.size(); k++) {
            ((SelectionListener) listeners.elementAt(k)).valueChanged(sevt);
         }

         return;
      }
   }

   private KeyAdapter keyListener = new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent evt) {
         JScrollBar bar = scroll.getVerticalScrollBar();

         switch(evt.getKeyCode()) {
         case KeyEvent.VK_UP:
            bar.setValue(bar.getValue() - bar.getUnitIncrement(-1));
            break;
         case KeyEvent.VK_DOWN:
            bar.setValue(bar.getValue() + bar.getUnitIncrement(1));
            break;
         case KeyEvent.VK_PAGE_UP:
            bar.setValue(bar.getValue() - bar.getBlockIncrement(-1));
            break;
         case KeyEvent.VK_PAGE_DOWN:
            bar.setValue(bar.getValue() + bar.getBlockIncrement(1));
            break;
         case KeyEvent.VK_HOME:
            bar.setValue(bar.getMinimum());
            break;
         case KeyEvent.VK_END:
            bar.setValue(bar.getMaximum());
            break;
         }
      }
   };

   /**
    * The scroll pane of the pages, with a status bar under it.
    */
   public class Scroller {
      /**
       * Get the status bar under the pages.
       */
      public StatusBar getScrollBar() {
         return statusBar;
      }

      private StatusBar statusBar = new StatusBar();
   }

   /**
    * A bar of status components (small buttons) under the pages, as high as
    * a scroll bar.
    */
   public static class StatusBar extends JPanel {
      /**
       * Create an empty status bar.
       */
      public StatusBar() {
         super(new FlowLayout(FlowLayout.LEFT, 0, 0));
      }

      /**
       * Add a component to the bar.
       */
      public void addStatus(Component comp) {
         add(comp);
         revalidate();
         repaint();
      }

      /**
       * Remove all components from the bar.
       */
      public void clearStatus() {
         removeAll();
         revalidate();
         repaint();
      }

      /**
       * The height of a scroll bar.
       */
      @Override
      public Dimension getPreferredSize() {
         Dimension size = super.getPreferredSize();
         int h = UIManager.getInt("ScrollBar.width");

         return new Dimension(size.width, h > 0 ? h : 16);
      }
   }

   private MouseAdapter clickListener = new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent evt) {
         fireSelection(evt);
      }
   };

   private AdjustmentListener scrollListener = new AdjustmentListener() {
      @Override
      public void adjustmentValueChanged(AdjustmentEvent evt) {
         pagingAction(evt);
      }
   };

   /**
    * The screen pixels per inch of the pages.
    */
   private static final int RES = 72;
   private JPanel pagePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
   private JScrollPane scroll;
   /**
    * The scroll pane of the pages and its status bar.
    */
   protected Scroller scroller = new Scroller();
   private Vector pages = new Vector();
   private double zoom = 1;
   private boolean cancelled = false;
   private double pageWidth = 8.5;
   private double pageHeight = 11;
   private int orientation = StyleConstants.PORTRAIT;
   private int resolution = RES;
   private Vector selectionListeners = new Vector();
}
