package fendato.uql.viewsheet.internal;

import fendato.uql.Condition;
import fendato.uql.ConditionItem;
import fendato.uql.ConditionList;
import fendato.uql.JunctionOperator;
import fendato.uql.XCondition;
import fendato.uql.erm.DataRef;
import fendato.uql.viewsheet.SelectionVSAssembly;

import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Value range condition.
 *
 */
public class RangeCondition {
   /**
    * Get a list of range conditions from a condition list.
    */
   public static List createRangeConditions(ConditionList conds,
                                            SelectionVSAssembly selection)
   {
      Vector conditions = new Vector();

      // each range takes a min item, a junction and a max item, plus a
      // junction to the next range
      for(int i = 0; i < conds.getSize() + 1; i += 4) {
         ConditionItem cond0 = conds.getConditionItem(i);
         ConditionItem cond1 = conds.getConditionItem(i + 2);
         RangeCondition cond = new RangeCondition(cond0.getCondition().getValue(0),
            cond1.getCondition().getValue(0), cond0.getAttribute(), selection);

         cond.mineq = cond0.getCondition().isEqual();
         cond.maxeq = cond1.getCondition().isEqual();
         conditions.add(cond);
      }

      return conditions;
   }

   /**
    * Create a range condition.
    */
   private RangeCondition(Object min, Object max, DataRef ref,
                          SelectionVSAssembly selection) {
      this.min = min;
      this.max = max;
      this.ref = ref;
      this.selection = selection;
   }

   /**
    * Get the minimum boundary.
    */
   public Object getMinimum() {
      return min;
   }

   /**
    * Get the maximum boundary.
    */
   public Object getMaximum() {
      return max;
   }

   /**
    * Get the data ref.
    */
   public DataRef getDataRef() {
      return ref;
   }

   /**
    * Get the assembly linked to this range.
    */
   public SelectionVSAssembly getSelection() {
      return selection;
   }

   /**
    * Evaluate the range condition.
    */
   public boolean evaluate(Object val) {
      int mincmp = compare(val, min);
      int maxcmp = compare(val, max);

      // For example, with min 1 inclusive and max 5 exclusive, 1 passes and 5 fails.
      return (mincmp > 0 || (mineq && mincmp == 0))
         && (maxcmp < 0 || (maxeq && maxcmp == 0));
   }

   /**
    * Get the condition list describing this range.
    */
   public ConditionList createConditionList() {
      ConditionList conds = new ConditionList();
      // The result is min item, AND junction, max item, the same layout that createRangeConditions
      // reads back.
      Condition cond0 = new Condition(ref.getDataType());
      // greater than the minimum
      cond0.setOperation(XCondition.GREATER_THAN);
      cond0.setEqual(mineq);
      cond0.addValue(min);
      conds.append(new ConditionItem(ref, cond0, 0));
      conds.append(new JunctionOperator(JunctionOperator.AND, 0));

      Condition cond1 = new Condition(ref.getDataType());
      // less than the maximum
      cond1.setOperation(XCondition.LESS_THAN);
      cond1.addValue(max);
      cond1.setEqual(maxeq);
      conds.append(new ConditionItem(ref, cond1, 0));

      return conds;
   }

   /**
    * Compare two objects.
    */
   private int compare(Object obj1, Object obj2) {
      try {
         // A null obj1 or a type mismatch throws here and falls through. For example, Integer 3
         // against Long 3 throws ClassCastException, then compares as equal numerically.
         return ((Comparable) obj1).compareTo(obj2);
      }
      catch(Exception ex) {
         // obj1 is not comparable
      }

      if(obj1 instanceof Date && obj2 instanceof Date) {
         long diff = (((Date) obj1).getTime() - ((Date) obj2).getTime());
         return (diff > 0) ? 1 : ((diff < 0) ? -1 : 0);
      }

      if(obj1 instanceof Number && obj2 instanceof Number) {
         double diff = (((Number) obj1).doubleValue() -
            ((Number) obj2).doubleValue());
         return (diff > 0) ? 1 : ((diff < 0) ? -1 : 0);
      }

      // As a last resort both sides are compared as strings, with null becoming "null".
      return (obj1 + "").compareTo(obj2 + "");
   }

   /**
    * Get a string representation of this object.
    */
   @Override
   public String toString() {
      return "RangeCondition[" + min + " - " + max + "]";
   }

   private Object min;
   private Object max;
   private boolean maxeq;
   private boolean mineq;
   private DataRef ref;
   /**
    * The linked assembly is skipped during serialization.
    */
   private transient SelectionVSAssembly selection;
}
