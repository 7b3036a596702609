package fendato.report;

import fendato.report.event.SelectionListener;
import fendato.report.internal.Common;
import fendato.report.io.Builder;
import fendato.util.Catalog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * A standalone window that previews the pages of a report, one page at a
 * time, with a print button and the page navigation of PagedPreviewPane.
 */
public class Previewer extends JFrame implements PreviewView {
   /**
    * Create a previewer window. It is not shown until setVisible(true).
    */
   public static PreviewView createPreviewer() {
      return new Previewer();
   }

   /**
    * Create a previewer window.
    */
   public Previewer() {
      super(Catalog.getCatalog().getString("Preview"));

      printB = new JButton(Catalog.getCatalog().getString("Print"));
      printB.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            printAction();
         }
      });

      toolbar.add(printB);

      JPanel north = new JPanel(new BorderLayout());

      north.add(toolbar, BorderLayout.WEST);
      north.add(pane.getToolbar(), BorderLayout.EAST);

      // room for a letter page at 72 dpi
      pane.setPreferredSize(new Dimension(660, 700));
      getContentPane().add(north, BorderLayout.NORTH);
      getContentPane().add(pane, BorderLayout.CENTER);

      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      addWindowListener(new WindowAdapter() {
         @Override
         public void windowClosed(WindowEvent evt) {
            if(exitOnClose) {
               System.exit(0);
            }
         }
      });
   }

   /**
    * Lay the pages of a report out and show them.
    * @param sheet the report.
    */
   @Override
   public void print(ReportSheet sheet) {
      this.sheet = sheet;
      pane.print(sheet);
   }

   /**
    * Print the pages shown on a printer, after a print dialog.
    */
   @Override
   public void print() {
      try {
         Common.print(sheet, getStylePages(), true);
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         JOptionPane.showMessageDialog(this, ex.toString(),
            Catalog.getCatalog().getString("Error"), JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * Write the report shown, with its data, to a stream.
    * @param output the stream to write to.
    */
   @Override
   public void writeReport(OutputStream output) {
      try {
         Builder.saveReport(sheet, output);
         output.flush();
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         JOptionPane.showMessageDialog(this, ex.toString(),
            Catalog.getCatalog().getString("Error"), JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * Get the pages shown (StylePage).
    */
   @Override
   public Enumeration getStylePages() {
      return pane.getStylePages();
   }

   /**
    * Show the given pages instead of a report's.
    * @param pages enum of StylePage objects.
    */
   @Override
   public void setStylePages(Enumeration pages) {
      sheet = null;
      pane.setPageCount(0);

      for(int i = 0; pages.hasMoreElements(); i++) {
         pane.setStylePage(i, (StylePage) pages.nextElement());
      }

      pane.setCompleted(true);
      pane.gotoPage(1);
   }

   /**
    * Set the number of pages.
    */
   @Override
   public void setPageCount(int pageCount) {
      pane.setPageCount(pageCount);
   }

   /**
    * Get the number of pages.
    */
   @Override
   public int getPageCount() {
      return pane.getPageCount();
   }

   /**
    * Get the report shown, null if pages were set without a report.
    */
   @Override
   public ReportSheet getReport() {
      return sheet;
   }

   /**
    * Set the toolbar buttons to display.
    * @param mask PRINT_BUTTON and PAGE_BUTTONS or'ed together.
    */
   @Override
   public void setToolbarButtons(int mask) {
      printB.setVisible((mask & PRINT_BUTTON) != 0);
      pane.getToolbar().setVisible((mask & PAGE_BUTTONS) != 0);
   }

   /**
    * Add a component to the toolbar.
    * @param comp component to be added.
    */
   @Override
   public void addToolbarComponent(Component comp) {
      toolbar.add(comp);
      toolbar.revalidate();
   }

   /**
    * Set the page width in inches.
    */
   @Override
   public void setPageWidth(double width) {
      pane.setPageWidth(width);
   }

   /**
    * Get the page width in inches.
    */
   @Override
   public double getPageWidth() {
      return pane.getPageWidth();
   }

   /**
    * Set the page height in inches.
    */
   @Override
   public void setPageHeight(double height) {
      pane.setPageHeight(height);
   }

   /**
    * Get the page height in inches.
    */
   @Override
   public double getPageHeight() {
      return pane.getPageHeight();
   }

   /**
    * Set the page orientation.
    */
   @Override
   public void setOrientation(int orientation) {
      pane.setOrientation(orientation);
   }

   /**
    * Get the page orientation.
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
    * Invoked when the print button is pressed: print the pages.
    */
   @Override
   public void printAction() {
      print();
   }

   /**
    * Add a listener to the clicks on the elements of the pages.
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
    * Specifies whether to call System.exit() after the window is closed.
    */
   @Override
   public void setExitOnClose(boolean flag) {
      this.exitOnClose = flag;
   }

   private PagedPreviewPane pane = new PagedPreviewPane();
   private JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
   private JButton printB;
   private ReportSheet sheet;
   private boolean exitOnClose = false;
}
