package fendato.report.composition;

import fendato.util.Tool;

/**
 * The class of events that are related with the worksheet grid editing.
 * All concrete grid editing events should inherit from this class.
 *
 */
public abstract class WorksheetEvent extends GridEvent {
   /**
    * Return if an event of this class is undoable (currently any event
    * is undoable).
    */
   @Override
   public boolean isUndoable() {
      return true;
   }

   /**
    * Check if two objects are equals.
    * @param obj the specified object to be compared.
    * @return <tt>true</tt> if the specified object is equal to this object,
    * <tt>false</tt> otherwise.
    */
   @Override
   public boolean equals(Object obj) {
      if(!super.equals(obj)) {
         return false;
      }

      // The cast relies on super.equals having already rejected objects that are not
      // WorksheetEvents; otherwise it throws ClassCastException.
      return Tool.equals(getID(), ((WorksheetEvent) obj).getID());
   }

   /**
    * Returns a hash code value for the object.
    * @return a hash code value for this object.
    */
   @Override
   public int hashCode() {
      int hash = super.hashCode();
      String name = getID();
      // A null ID contributes nothing, so hashing never throws when getID returns null.
      hash ^= name == null ? 0 : name.hashCode();

      return hash;
   }

   @Override
   public void process(RuntimeSheet sheet, AssetCommand command)
      throws Exception
   {
      // Viewsheets forward to their worksheet; any other sheet must be a RuntimeWorksheet or the
      // cast fails.
      if(sheet instanceof RuntimeViewsheet) {
         process(((RuntimeViewsheet) sheet).getRuntimeWorksheet(), command);
      }
      else {
         process((RuntimeWorksheet) sheet, command);
      }
   }

   public abstract void process(RuntimeWorksheet rws, AssetCommand command)
      throws Exception;
}
