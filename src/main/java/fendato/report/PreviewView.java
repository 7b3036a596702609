package fendato.report;

import fendato.report.event.SelectionListener;

import java.awt.Component;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * A window that shows the pages of a report on the screen. A report is
 * printed into the view with print(ReportSheet); the view can then print
 * its pages on a printer or write the report out. Previewer.createPreviewer()
 * creates the standalone view; the desktop viewer's frames are views too.
 */
public interface PreviewView {
   /**
    * Toolbar button mask: the print button.
    */
   public static final int PRINT_BUTTON = 1;
   /**
    * Toolbar button mask: the page navigation buttons.
    */
   public static final int PAGE_BUTTONS = 2;

   /**
    * Lay the pages of a report out and show them.
    * @param sheet the report.
    */
   public void print(ReportSheet sheet);

   /**
    * Print the pages shown on a printer.
    */
   public void print();

   /**
    * Write the report shown to a stream.
    * @param output the stream to write to.
    */
   public void writeReport(OutputStream output);

   /**
    * Get the pages shown (StylePage).
    */
   public Enumeration getStylePages();

   /**
    * Show the given pages instead of a report's.
    * @param pages enum of StylePage objects.
    */
   public void setStylePages(Enumeration pages);

   /**
    * Set the number of pages.
    */
   public void setPageCount(int pageCount);

   /**
    * Get the number of pages.
    */
   public int getPageCount();

   /**
    * Get the report shown, null if pages were set without a report.
    */
   public ReportSheet getReport();

   /**
    * Set the toolbar buttons to display.
    * @param mask PRINT_BUTTON and PAGE_BUTTONS or'ed together.
    */
   public void setToolbarButtons(int mask);

   /**
    * Add a component to the toolbar.
    * @param comp component to be added.
    */
   public void addToolbarComponent(Component comp);

   /**
    * Set the page width in inches.
    */
   public void setPageWidth(double width);

   /**
    * Get the page width in inches.
    */
   public double getPageWidth();

   /**
    * Set the page height in inches.
    */
   public void setPageHeight(double height);

   /**
    * Get the page height in inches.
    */
   public double getPageHeight();

   /**
    * Set the page orientation, StyleConstants.PORTRAIT or LANDSCAPE.
    */
   public void setOrientation(int orientation);

   /**
    * Get the page orientation.
    */
   public int getOrientation();

   /**
    * Set the page resolution (dpi).
    */
   public void setPageResolution(int resolution);

   /**
    * Get the page resolution (dpi).
    */
   public int getPageResolution();

   /**
    * Invoked when the print button of the view is pressed.
    */
   public void printAction();

   /**
    * Add a listener to the clicks on the elements of the pages.
    */
   public void addSelectionListener(SelectionListener listener);

   /**
    * Remove a selection listener.
    */
   public void removeSelectionListener(SelectionListener listener);

   /**
    * Specifies whether to call System.exit() after the view is closed.
    */
   public void setExitOnClose(boolean flag);

   /**
    * Size the view to its contents.
    */
   public void pack();

   /**
    * Show or hide the view.
    */
   public void setVisible(boolean visible);
}
