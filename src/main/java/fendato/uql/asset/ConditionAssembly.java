package fendato.uql.asset;

import fendato.uql.ConditionList;

/**
 * ConditionAssembly is a named condition of a worksheet, attached to a
 * source; the tables bound to that source may take it as a condition.
 */
public interface ConditionAssembly extends AttachedAssembly {
   /**
    * Get the condition list.
    */
   public ConditionList getConditionList();

   /**
    * Set the condition list.
    */
   public void setConditionList(ConditionList conds);
}
