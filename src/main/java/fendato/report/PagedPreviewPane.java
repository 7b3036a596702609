package fendato.report;

import fendato.report.j2d.PreviewPane2D;
import fendato.util.Catalog;
import fendato.util.gui.Common2D;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * When report is printed in preview mode, a PagedPreviewPane is
 * used to show the pages of generated report. This class provide the basic
 * features to be shown in the preview mode.
 * It shows one page at a time and has a toolbar to move between pages.
 */
public class PagedPreviewPane extends PreviewPane2D {
   /**
    * Constructor.
    */
   public PagedPreviewPane() {
      // The page buttons, the page field and the total label are laid out right to left in this
      // order.
      firstpageB = Common2D.createToolButton(this, "/fendato/report/images/firstpage.gif");
      prevpageB = Common2D.createToolButton(this, "/fendato/report/images/prevpage.gif");
      nextpageB = Common2D.createToolButton(this, "/fendato/report/images/nextpage.gif");
      lastpageB = Common2D.createToolButton(this, "/fendato/report/images/lastpage.gif");

      firstpageB.setBorder(null);
      prevpageB.setBorder(null);
      nextpageB.setBorder(null);
      lastpageB.setBorder(null);

      toolbar.setLayout(new FlowLayout(FlowLayout.RIGHT, 2, 0));
      toolbar.add(firstpageB);
      toolbar.add(prevpageB);
      toolbar.add(new JLabel("   "));
      JLabel pageLb;
      toolbar.add(pageLb = new JLabel(Catalog.getCatalog().getString("Page")));
      pageLb.setFont(SMALL_FONT);
      toolbar.add(new JLabel(" "));
      toolbar.add(pageTF);
      toolbar.add(new JLabel(" "));
      JLabel ofLb;
      toolbar.add(ofLb = new JLabel(Catalog.getCatalog().getString("of")));
      ofLb.setFont(SMALL_FONT);
      toolbar.add(new JLabel(" "));
      toolbar.add(totalpageLB);
      totalpageLB.setFont(SMALL_FONT);
      toolbar.add(new JLabel("   "));
      toolbar.add(nextpageB);
      toolbar.add(lastpageB);


      pageTF.setFont(SMALL_FONT);
      pageTF.addActionListener(pageListener);
      firstpageB.addActionListener(firstpageListener);
      prevpageB.addActionListener(prevpageListener);
      nextpageB.addActionListener(nextpageListener);
      lastpageB.addActionListener(lastpageListener);

      // No pages exist yet, so every navigation button starts disabled.
      setEnabled();
   }

   /**
    * Get the toobar of this pane. Each paged preview pane can have
    * a toolbar for controlling the preview.
    */
   public Component getToolbar() {
      return toolbar;
   }

   /**
    * Print the report into this pane.
    * @param sheet report sheet.
    * @param empty indicates if this is an empty report.
    */
   public void print(ReportSheet sheet, boolean empty) {
      // Cancellation is checked again after the reset, because the pane can be cancelled in
      // between.
      if(!isCancelled()) {
         if(preview == null) {
            // One preview page of 8.5 by 11 is created lazily and reused for every report page.
            preview = super.addPage(null, 8.5, 11.0);
         }

         removeAllStylePages();

         // Page numbers held in currpage are 1-based; the preview index is 0-based.
         currpage = 1;
         preview.setPageIndex(currpage - 1);
         setCompleted(false);
      }

      if(!isCancelled()) {
         super.print(sheet, empty);
         // The count label loses its "*" marker once printing finishes.
         setCompleted(true);
      }
   }

   /**
    * Remove all styles pages.
    */
   protected void removeAllStylePages() {
      pages.removeAllElements();
   }

   /**
    * Get number of pages.
    * @return number of pages.
    */
   public int getPageCount() {
      return pages.size();
   }

   /**
    * Set the number of pages to allow random page access.
    */
   protected void setPageCount(int page) {
      // Vector.setSize pads the list with nulls or cuts it short. Unfilled slots read back as null
      // from getStylePage.
      pages.setSize(page);

      if(preview == null) {
         preview = super.addPage(null, 8.5, 11.0);
      }

      for(int i = 0; i < others.size(); i++) {
         showOther(currpage + i);
      }

      showPageNumber(currpage);
   }

   /**
    * Set the idx (0-based) style page in the pages vector.
    */
   public void setStylePage(int idx, StylePage page) {
      // The list grows with null slots so any index can be filled, in any order.
      if(idx >= pages.size()) {
         pages.setSize(idx + 1);
      }

      pages.setElementAt(page, idx);

      // page is to be shown?
      if(currpage - 1 == idx && preview != null) {
         preview.setStylePage(page);
         preview.repaint();
      }
      else {
         showOther(idx);
      }
   }

   /**
    * Validate the user input page number.
    */
   protected int validatePageNum(String str) {
      int page;

      try {
         page = Integer.parseInt(str);

         // Zero, negative and non-numeric input all give -1. Numbers past the page count pass
         // through and are clamped in gotoPage.
         if(page <= 0) {
            page = -1;
         }
      }
      catch(NumberFormatException exc) {
         page = -1;
      }

      return page;
   }

   /**
    * Go to the specified page.
    */
   public void gotoPage(int page) {
      // invalid page number
      if(page <= 0) {
         return;
      }

      // Requests past the end show the last page. For example, page 12 with 9 pages shows page 9.
      // With no pages, currpage becomes 0.
      currpage = Math.min(page, getPageCount());
      preview.setStylePage(getStylePage(currpage - 1));
      preview.setPageIndex(currpage - 1); // set base 0 index

      for(int i = 0; i < others.size(); i++) {
         showOther(currpage + i);
      }

      showPageNumber(currpage);
      setEnabled();
      preview.repaint();
   }

   /**
    * Ask for a page number and go to the page.
    */
   public void gotoPage() {
      String str = JOptionPane.showInputDialog(this,
         Catalog.getCatalog().getString("Go To Page"), Integer.toString(currpage));

      if(str != null) {
         gotoPage(validatePageNum(str.trim()));
      }
   }

   /**
    * Show a number of pages at a time, from the current page on.
    * @param across the pages in a row.
    * @param down the rows of pages.
    */
   public void setPages(int across, int down) {
      int n = Math.max(1, across) * Math.max(1, down) - 1;

      if(preview == null) {
         preview = super.addPage(null, 8.5, 11.0);
      }

      while(others.size() < n) {
         others.addElement(super.addPage(null, 8.5, 11.0));
      }

      while(others.size() > n) {
         removePage((PreviewPage) others.remove(others.size() - 1));
      }

      setPageColumns(across);
      gotoPage(Math.max(1, currpage));
   }

   /**
    * Show a (0 based) page in the other preview pages if it is one of the
    * pages shown after the current one; past the last page the place is
    * hidden.
    */
   private void showOther(int idx) {
      int k = idx - currpage;

      if(k >= 0 && k < others.size()) {
         PreviewPage page = (PreviewPage) others.elementAt(k);

         // a place after the last page stays empty
         page.setVisible(idx < getPageCount());
         page.setStylePage(getStylePage(idx));
         page.setPageIndex(idx);
         page.repaint();
      }
   }

   /**
    * Get all the style pages.
    * @return all style pages.
    */
   public Enumeration getStylePages() {
      return pages.elements();
   }

   /**
    * Get the (0 based) specified report page.
    */
   public StylePage getStylePage(int pageno) {
      if(pageno < 0 || pageno >= pages.size()) {
         return null;
      }

      return (StylePage) pages.elementAt(pageno);
   }

   /**
    * Get the selected page number.
    * @return selected page.
    */
   public int getPageNumber() {
      return currpage;
   }

   /**
    * Show the current page number and the total page count.
    * @param page current tracking page number.
    */
   public void showPageNumber(int page) {
      super.showPageNumber(page);
      // A trailing "*" marks a count that is still growing, for example "20*".
      totalpageLB.setText(getPageCount() + (completed ? "" : "*"));
      pageTF.setText(Integer.toString(page));
      setEnabled();
   }

   /**
    * No page range tracking support in this viewer.
    */
   protected void pagingAction(AdjustmentEvent  evt) {
   }

   /**
    * Remove all child components and styles page.
    */
   public void removeAll() {
      super.removeAll();

      pages.removeAllElements();
   }

   /**
    * Set if this pane has already contain all generated pages.
    */
   public void setCompleted(boolean completed) {
      this.completed = completed;
      showPageNumber(currpage);
   }

   /**
    * Test if this pane has already contain all generated pages.
    * @return true if completed, false otherwise.
    */
   public boolean isCompleted() {
      return completed;
   }

   /**
    * Enable and disable the buttons.
    */
   private void setEnabled() {
      firstpageB.setEnabled(currpage > 1);
      prevpageB.setEnabled(currpage > 1);
      nextpageB.setEnabled(currpage < getPageCount());
      lastpageB.setEnabled(currpage < getPageCount());
   }

   /**
    * Add one style page to the pages.
    */
   protected void addStylePage(StylePage pg) {
      pages.addElement(pg);
   }

   /**
    * Add a new page. The single preview page is reused for all pages.
    */
   protected PreviewPage addPage(StylePage pg, double w, double h) {
      addStylePage(pg);

      if(preview == null) {
         preview = super.addPage(null, 8.5, 11.0);
      }

      // if current showing
      if(getPageCount() == currpage) {
         preview.setStylePage(pg);
         repaint();
      }
      else {
         showOther(getPageCount() - 1);
      }

      // change the reported page count every 10 pages
      if(getPageCount() % 10 == 0) {
         showPageNumber(currpage);
      }

      return preview;
   }

   /**
    * Does nothing; the single preview page is kept.
    */
   protected void removeAllPages() {
   }

   /**
    * Get the specified PreviewPage.
    */
   public PreviewPage getPage(int i) {
      // A new page is built on every call, separate from the one shown in the pane. An
      // out-of-range index leaves it without a style page.
      PreviewPage page = createPage(8.5, 11.0, 72);

      if(getStylePage(i) != null) {
         page.setStylePage(getStylePage(i));
      }

      return page;
   }

   /**
    * After entering a new page No in the text field, press "ENTER", invoke
    * this action.
    */
   ActionListener pageListener = new ActionListener() {
	  /**
	   * One action performed.
	   * @param evt the action event.
	   */
      public void actionPerformed(ActionEvent evt) {
         try {
            int p = validatePageNum(pageTF.getText());

            if(p > 0) {
               gotoPage(p);
            }
            else {
               // Bad input is selected so the user can type over it.
               pageTF.selectAll();
            }
         }
         catch(NumberFormatException ex) {
            //ignore
         }
      }
   };

   /**
    * Go to first page.
    */
   ActionListener firstpageListener = new ActionListener() {
	  /**
	   * One action performed.
	   * @param evt the action event.
	   */
      public void actionPerformed(ActionEvent evt) {
         gotoPage(1);
      }
   };

   /**
    * Go to previous page.
    */
   ActionListener prevpageListener = new ActionListener() {
	  /**
	   * One action performed.
	   * @param evt the action event.
	   */
      public void actionPerformed(ActionEvent evt) {
         if(currpage > 1) {
            gotoPage(currpage - 1);
         }
      }
   };

   /**
    * Go to next page.
    */
   ActionListener nextpageListener = new ActionListener() {
	  /**
	   * One action performed.
	   * @param evt the action event.
	   */
      public void actionPerformed(ActionEvent evt) {
         if(currpage < getPageCount()) {
            gotoPage(currpage + 1);
         }
      }
   };

   /**
    * Go to last page.
    */
   ActionListener lastpageListener = new ActionListener() {
	  /**
	   * One action performed.
	   * @param evt the action event.
	   */
      public void actionPerformed(ActionEvent evt) {
         if(currpage < getPageCount()) {
            gotoPage(getPageCount());
         }
      }
   };

   private static final Font SMALL_FONT = new Font("Dialog", Font.PLAIN, 10);
   /**
    * Holds StylePage entries, and may contain null slots after setPageCount or setStylePage.
    */
   private Vector pages = new Vector();
   private PreviewPage preview;
   /**
    * The preview pages after the first when more pages are shown at a time.
    */
   private Vector others = new Vector();
   private int currpage = 1;
   private boolean completed = false;
   private JButton firstpageB;        // first page button
   private JButton prevpageB;         // previous page button
   private JButton nextpageB;         // next page button
   private JButton lastpageB;         // last page button
   private JLabel  totalpageLB = new JLabel("1"); // total page number text
   private JTextField pageTF = new JTextField(5);
   private JPanel toolbar = new JPanel();
}
