package fendato.report.event;

import java.util.EventObject;

/**
 * The data of a table changed.
 */
public class TableChangeEvent extends EventObject {
   /**
    * Create a table change event.
    */
   public TableChangeEvent(Object source) {
      super(source);
   }
}
