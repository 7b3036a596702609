package fendato.uql.util;

import fendato.uql.ConditionList;
import javax.swing.AbstractListModel;

/**
 * HierarchyListModel shows the items of a condition list, conditions and the
 * junctions between them, as a list, and keeps the list well formed when a
 * condition is removed.
 */
public class HierarchyListModel extends AbstractListModel {
   /**
    * Create a model of a condition list.
    */
   public HierarchyListModel(ConditionList list) {
      this.list = list;
   }

   /**
    * Get the number of items.
    */
   @Override
   public int getSize() {
      return list.getSize();
   }

   /**
    * Get an item, a ConditionItem or a JunctionOperator.
    */
   @Override
   public Object getElementAt(int idx) {
      return list.getItem(idx);
   }

   /**
    * Remove a condition with the junction that joins it to the condition
    * before it, or, for the first condition, to the one after it.
    */
   public void removeConditionItem(int idx) {
      int from = idx;
      int to = idx;

      if(idx > 0 && list.isJunctionOperator(idx - 1)) {
         from = idx - 1;
      }
      else if(idx + 1 < list.getSize() && list.isJunctionOperator(idx + 1)) {
         to = idx + 1;
      }

      for(int i = to; i >= from; i--) {
         list.remove(i);
      }

      fireIntervalRemoved(this, from, to);
   }

   private ConditionList list;
}
