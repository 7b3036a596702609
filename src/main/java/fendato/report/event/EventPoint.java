package fendato.report.event;

import java.awt.Point;

/**
 * The cell or item of an event: x the column (or label) index, y the row
 * (or dataset) index; -1 matches any index.
 */
public class EventPoint extends Point {
   /**
    * Create an event point.
    */
   public EventPoint(int x, int y) {
      super(x, y);
   }

   /**
    * Get the event point of a point, null for null.
    */
   public static EventPoint at(Point pt) {
      if(pt == null) {
         return null;
      }

      return pt instanceof EventPoint ? (EventPoint) pt : new EventPoint(pt.x, pt.y);
   }
}
