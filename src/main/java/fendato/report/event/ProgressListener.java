package fendato.report.event;

import java.util.EventListener;

/**
 * Listens to progress.
 */
public interface ProgressListener extends EventListener {
   /**
    * Called when the progress changes.
    */
   public void valueChanged(ProgressEvent event);
}
