package fendato.uql;

/**
 * A holder of a condition list: the list itself, or an assembly that keeps
 * its conditions in one. The items of the list alternate between condition
 * items (even indexes) and junction operators (odd indexes).
 */
public interface ConditionListWrapper extends Cloneable {
   /**
    * Get the condition list.
    */
   public ConditionList getConditionList();

   /**
    * Get the number of items (conditions and junctions).
    */
   public int getSize();

   /**
    * Get the number of condition items.
    */
   public int getConditionSize();

   /**
    * Get the condition item at an index of the items, or null if the item
    * there is a junction.
    */
   public ConditionItem getConditionItem(int idx);

   /**
    * Check if the list holds no item.
    */
   public boolean isEmpty();

   /**
    * Copy the holder.
    */
   public Object clone();
}
