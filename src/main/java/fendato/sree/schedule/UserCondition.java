package fendato.sree.schedule;

import fendato.sree.RepletRequest;

/**
 * A condition written by users, loaded by class name from the schedule
 * file. Its parameters are kept in a replet request.
 */
public interface UserCondition extends ScheduleCondition {
   /**
    * Get the label shown for the condition.
    */
   public String getLabel();

   /**
    * Get the parameters of the condition.
    */
   public RepletRequest getRepletRequest();

   /**
    * Set the parameters of the condition.
    */
   public void setRepletRequest(RepletRequest request);
}
