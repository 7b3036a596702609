package fendato.sree.schedule;

/**
 * RepletSupport provides the replet name for a schedule action.
 */
public interface RepletSupport extends ScheduleAction {
   /**
    * Get the replet name.
    */
   public String getRepletName();

   /**
    * Set the replet name.
    */
   public void setRepletName(String replet);
}
