package fendato.report.event;

import java.util.EventListener;

/**
 * Listens to table changes.
 */
public interface TableChangeListener extends EventListener {
   /**
    * Called when the data of a table changed.
    */
   public void tableChanged(TableChangeEvent event);
}
