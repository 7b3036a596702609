package fendato.report.event;

import java.awt.Rectangle;
import java.util.EventObject;

/**
 * A page break in the layout of a report: the element (and table region)
 * that ends the page and the one that starts the next.
 */
public class PageBreakEvent extends EventObject {
   /**
    * Create a page break event.
    * @param endID the ID of the last element of the page, "" if none.
    * @param endRegion the table region that ends the page, null if no table.
    * @param startID the ID of the first element of the page, "" if none.
    * @param startRegion the table region that starts the page.
    * @param more true if more pages follow.
    * @param rewinded true if the layout started over.
    */
   public PageBreakEvent(Object source, String endID, Rectangle endRegion,
                         String startID, Rectangle startRegion, boolean more,
                         boolean rewinded) {
      super(source);
      this.endID = endID;
      this.endRegion = endRegion;
      this.startID = startID;
      this.startRegion = startRegion;
      this.more = more;
      this.rewinded = rewinded;
   }

   /**
    * Get the ID of the last element of the page.
    */
   public String getEndElementID() {
      return endID;
   }

   /**
    * Get the table region that ends the page.
    */
   public Rectangle getEndRegion() {
      return endRegion;
   }

   /**
    * Get the ID of the first element of the page.
    */
   public String getStartElementID() {
      return startID;
   }

   /**
    * Get the table region that starts the page.
    */
   public Rectangle getStartRegion() {
      return startRegion;
   }

   /**
    * Check if more pages follow.
    */
   public boolean isMore() {
      return more;
   }

   /**
    * Check if the layout started over.
    */
   public boolean isRewinded() {
      return rewinded;
   }

   private String endID;
   private Rectangle endRegion;
   private String startID;
   private Rectangle startRegion;
   private boolean more;
   private boolean rewinded;
}
