/*
 * Checks that a condition group built from a condition list, a map of parameter values and a
 * principal evaluates two items joined by AND: one on a parameter and one on the user's roles. The
 * same list and values map are reused. The map is changed in place between groups rather than
 * rebuilt.
 */
package fendato.report.parameter;

import fendato.uql.Condition;
import fendato.uql.ConditionItem;
import fendato.uql.ConditionList;
import fendato.uql.JunctionOperator;
import fendato.uql.XCondition;
import fendato.uql.XPrincipal;
import fendato.uql.erm.AttributeRef;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class PSFConditionGroupTest {
   /**
    * Builds a condition holding one value, with op being one of the XCondition operation codes
    * such as EQUAL_TO.
    */
   static Condition cond(String type, int op, Object val) {
      Condition cond = new Condition(type);
      cond.setOperation(op);
      cond.addValue(val);
      return cond;
   }

   /**
    * A flow link taken when region is East and one of the user's roles is
    * manager.
    */
   @Test
   void linkConditionOnParametersAndRoles() {
      ConditionList list = new ConditionList();
      list.append(new ConditionItem(new AttributeRef(null, "region"),
                                    cond("string", XCondition.EQUAL_TO, "East"), 0));
      // The AND junction means evaluate is true only when both items on either side of it hold.
      list.append(new JunctionOperator(JunctionOperator.AND, 0));
      // _ROLES_ is not a key of the values map, so the test expects this item to be met from the
      // principal's roles.
      list.append(new ConditionItem(new AttributeRef(null, "_ROLES_"),
                                    cond("string", XCondition.EQUAL_TO, "manager"), 0));
      Map values = new HashMap();
      values.put("region", "East");
      XPrincipal manager = new XPrincipal("ann", new String[] {"staff", "manager"},
                                          new String[0]);
      XPrincipal staff = new XPrincipal("bob", new String[] {"staff"}, new String[0]);

      // ann has the roles staff and manager, so with region East both items hold.
      assertTrue(new PSFConditionGroup(list, values, manager).evaluate());
      // bob's only role is staff, so the role item fails.
      assertFalse(new PSFConditionGroup(list, values, staff).evaluate());
      values.put("region", "West");
      // The role item holds for ann here, but the region item fails for West.
      assertFalse(new PSFConditionGroup(list, values, manager).evaluate());
      // without a user the role condition has no value to meet
      values.put("region", "East");
      assertFalse(new PSFConditionGroup(list, values, null).evaluate());
   }
}
