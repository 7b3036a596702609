/*
 * Checks which conditions a cube binding passes on when asked for its run attributes. A measure
 * condition, an AND junction and a dimension condition go into its condition attribute, and the
 * ConditionAttr yielded by getAttrs(true) is read back.
 */
package fendato.report.internal.binding;

import static org.junit.jupiter.api.Assertions.*;

import fendato.uql.Condition;
import fendato.uql.ConditionItem;
import fendato.uql.ConditionList;
import fendato.uql.JunctionOperator;
import fendato.uql.XCondition;

import java.util.Enumeration;

import org.junit.jupiter.api.Test;

class CubeBindingAttrTest {
   /**
    * A run of a cube binding filters on its measure conditions alone:
    * Sales > 5 AND Region = East leaves Sales > 5, and no junction after it.
    */
   @Test
   void runKeepsMeasureConditionsOnly() {
      MeasureRef sales = new MeasureRef();
      sales.setName("Sales");
      DimensionRef region = new DimensionRef();
      region.setName("Region");
      ConditionList conds = new ConditionList();
      conds.append(new ConditionItem(sales, cond("integer", XCondition.GREATER_THAN, 5), 0));
      conds.append(new JunctionOperator(JunctionOperator.AND, 0));
      conds.append(new ConditionItem(region, cond("string", XCondition.EQUAL_TO, "East"), 0));
      CubeBindingAttr model = new CubeBindingAttr();
      model.setConditionAttr(new ConditionAttr(conds));

      ConditionList run = null;

      // The loop keeps the last ConditionAttr the enumeration yields; if none comes, run stays
      // null and the assertion below throws.
      for(Enumeration e = model.getAttrs(true); e.hasMoreElements();) {
         Object attr = e.nextElement();

         if(attr instanceof ConditionAttr) {
            run = ((ConditionAttr) attr).getConditionList();
         }
      }

      // Size 1 means the Region item and the AND junction in front of it are gone, leaving Sales >
      // 5 alone.
      assertEquals(1, run.getSize());
      // assertSame checks that the very MeasureRef built above is kept, not an equal copy.
      assertSame(sales, run.getConditionItem(0).getAttribute());
   }

   /**
    * Builds a condition of the given data type with one operator and one value, as Sales > 5 or
    * Region = East above.
    */
   private static Condition cond(String type, int op, Object val) {
      Condition cond = new Condition(type);
      cond.setOperation(op);
      cond.addValue(val);
      return cond;
   }
}
