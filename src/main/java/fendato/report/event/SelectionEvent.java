package fendato.report.event;

import java.awt.Point;
import java.util.EventObject;

/**
 * The selection of an element or of an item of it (a table cell, a chart
 * point).
 */
public class SelectionEvent extends EventObject implements ReportEvent {
   /**
    * Create a selection event.
    * @param source the source.
    * @param eid the element ID, null matches any element.
    * @param item the selected item (a Point for a cell or chart point),
    * null for the element.
    * @param clicks the number of clicks.
    * @param data data passed with the event.
    */
   public SelectionEvent(Object source, String eid, Object item, int clicks,
                         Object data) {
      super(source);
      this.eid = eid;
      this.item = item;
      this.clicks = clicks;
      this.data = data;
   }

   /**
    * Get the element ID.
    */
   public String getElementID() {
      return eid;
   }

   /**
    * Get the selected item.
    */
   public Object getItem() {
      return item;
   }

   /**
    * Get the number of clicks.
    */
   public int getClickCount() {
      return clicks;
   }

   /**
    * Get the data passed with the event.
    */
   public Object getData() {
      return data;
   }

   /**
    * Check if this event (a registered pattern) matches another: the same
    * element unless this one has none, and the same item, where a null item
    * or a -1 index of a point matches any.
    */
   public boolean matches(SelectionEvent evt) {
      if(eid != null && !eid.equals(evt.getElementID())) {
         return false;
      }

      Object item2 = evt.getItem();

      if(item == null || item2 == null) {
         return true;
      }

      if(item instanceof Point && item2 instanceof Point) {
         Point p1 = (Point) item;
         Point p2 = (Point) item2;
         return (p1.x == -1 || p2.x == -1 || p1.x == p2.x) &&
            (p1.y == -1 || p2.y == -1 || p1.y == p2.y);
      }

      return item.equals(item2);
   }

   /**
    * String form.
    */
   @Override
   public String toString() {
      return getClass().getName() + "[" + eid + ", " + item + ", " + clicks + "]";
   }

   private String eid;
   private Object item;
   private int clicks;
   private Object data;
}
