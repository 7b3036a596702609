package fendato.sree.schedule;

import fendato.sree.RepletRequest;

/**
 * An action written by users, loaded by class name from the schedule file.
 * Its parameters are kept in a replet request.
 */
public interface UserAction extends ScheduleAction {
   /**
    * Get the label shown for the action.
    */
   public String getLabel();

   /**
    * Get the parameters of the action.
    */
   public RepletRequest getRepletRequest();

   /**
    * Set the parameters of the action.
    */
   public void setRepletRequest(RepletRequest request);
}
