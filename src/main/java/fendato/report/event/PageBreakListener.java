package fendato.report.event;

import java.util.EventListener;

/**
 * Listens to page breaks.
 */
public interface PageBreakListener extends EventListener {
   /**
    * Called at each page break.
    */
   public void valueChanged(PageBreakEvent event);
}
