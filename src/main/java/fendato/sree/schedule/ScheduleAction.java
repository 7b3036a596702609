package fendato.sree.schedule;

import java.io.Serializable;
import java.security.Principal;

/**
 * The action to perform when a schedule is fired.
 *
 */
public interface ScheduleAction extends Serializable {
   /**
    * Run schedule action.
    * @param owner the owner principal.
    * @exception Throwable if failed to run the action.
    */
   public void run(Principal owner) throws Throwable;
}
