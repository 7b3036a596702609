package fendato.report.event;

import java.util.EventListener;

/**
 * Executes reports (subreports) when asked to.
 */
public interface ExecuteListener extends EventListener {
   /**
    * Execute the report of the event.
    */
   public void execute(ExecuteEvent event);
}
