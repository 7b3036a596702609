package fendato.report.event;

import java.util.EventObject;

/**
 * Progress of a long task (export of a report): the index of the item
 * being processed.
 */
public class ProgressEvent extends EventObject {
   /**
    * Create a progress event.
    */
   public ProgressEvent(Object source, int index) {
      super(source);
      this.index = index;
   }

   /**
    * Get the index of the item being processed.
    */
   public int getIndex() {
      return index;
   }

   private int index;
}
