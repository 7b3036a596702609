package fendato.report.event;

import java.util.EventListener;

/**
 * Listens to selections.
 */
public interface SelectionListener extends EventListener {
   /**
    * Called when an element or item is selected.
    */
   public void valueChanged(SelectionEvent event);
}
