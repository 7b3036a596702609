package fendato.report.internal;

import java.awt.event.ActionListener;

/**
 * A popup to choose how many pages are shown at a time: a grid of pages
 * where the rows and columns under the mouse are picked with a click.
 */
public interface PagesMenu {
   /**
    * Add a listener to the choice.
    */
   public void addActionListener(ActionListener listener);

   /**
    * Get the rows of pages chosen.
    */
   public int getRows();

   /**
    * Get the pages in a row chosen.
    */
   public int getCols();
}
