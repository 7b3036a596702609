package fendato.util;

import java.util.EventListener;

/**
 * A listener told when a watched file or data entry changes.
 */
public interface DataChangeListener extends EventListener {
   /**
    * Called when the data changed.
    */
   public void dataChanged(DataChangeEvent event);
}
