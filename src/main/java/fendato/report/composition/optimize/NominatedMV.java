package fendato.report.composition.optimize;

import java.io.Serializable;
import java.util.List;

/**
 * NominatedMV describes a recommended materialized view.
 */
public class NominatedMV implements Serializable {
   public NominatedMV(List cols) {
      super();

      // The list is kept by reference. Equality and hash follow its current contents, ignoring sub
      // and ratio, and a null list makes equals and hashCode throw.
      this.columns = cols;
   }

   /**
    * Check if the table is the subset a left dependency.
    */
   public boolean isSub() {
      return sub;
   }

   /**
    * Set the subset value.
    */
   public void setSub(boolean sub) {
      this.sub = sub;
   }

   /**
    * Get the spaceRatio.
    */
   public float getSpaceRatio() {
      return ratio;
   }

   /**
    * Set the spaceRatio.
    */
   public void setSpaceRatio(float ratio) {
      this.ratio = ratio;
   }

   /**
    * Get the columns of this recommended mv.
    */
   public List getColumns() {
      return columns;
   }

   /**
    * Check if equals.
    */
   public boolean equals(Object obj) {
      if(!(obj instanceof NominatedMV)) {
	 return false;
      }

      NominatedMV mv2 = (NominatedMV) obj;

      // sub and ratio take no part in equality.
      return columns.equals(mv2.columns);
   }

   /**
    * Get the hashCode.
    */
   public int hashCode() {
      return columns.hashCode();
   }

   /**
    * Return the string form for debugging.
    */
   public String toString() {
      return "NominatedMV[" + columns + ", " + sub + ", " + ratio + "]";
   }

   private List columns;
   private boolean sub;
   private float ratio;
}
