package fendato.sree.schedule;

import java.io.Serializable;

/**
 * A condition of a scheduled task. The scheduler asks each condition for
 * the next time it may be met and checks it when that time comes.
 */
public interface ScheduleCondition extends Serializable {
   /**
    * Check if the condition is met at the given time.
    * @param now the time in milliseconds.
    */
   public boolean check(long now);

   /**
    * Get the next time, at or after the given time, to check the condition.
    * @param now the time in milliseconds.
    * @return the time, or a negative value if the condition is never met
    * again on its own.
    */
   public long getRetryTime(long now);
}
