package fendato.sree.schedule;

import fendato.report.composition.optimize.EmbeddedMV;
import fendato.sree.SreeLog;

import java.security.Principal;

/**
 * EmbeddedMVAction recomputes an embedded materialized view.
 *
 */
public class EmbeddedMVAction implements ScheduleAction, Cloneable {
   /**
    * Constructor.
    */
   public EmbeddedMVAction() {
   }

   /**
    * Constructor.
    */
   public EmbeddedMVAction(EmbeddedMV mv) {
      this();
      setEmbeddedMV(mv);
   }

   /**
    * Clone this object.
    */
   public Object clone() {
      try {
         // A field-by-field copy, so the clone shares the same EmbeddedMV instance. A failure is
         // logged and null is returned.
         return super.clone();
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }

      return null;
   }

   /**
    * Get a string representation of this object.
    */
   public String toString() {
      return "EmbeddedMVAction: " + mv;
   }

   /**
    * Get the embedded MV that is recomputed by this action.
    */
   public EmbeddedMV getEmbeddedMV() {
      return mv;
   }

   /**
    * Set the embedded MV that is recomputed by this action.
    */
   public void setEmbeddedMV(EmbeddedMV mv) {
      this.mv = mv;
   }

   /**
    * Run schedule action.
    * @param owner the owner principal which creates the scheduler.
    * @exception Throwable if failed to run the action.
    */
   public void run(Principal owner) throws Throwable {
      // Without an MV set, running does nothing and does not fail.
      if(mv != null) {
         mv.run();
      }
   }

   private EmbeddedMV mv;
}
