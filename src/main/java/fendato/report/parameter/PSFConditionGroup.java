package fendato.report.parameter;

import fendato.report.filter.ConditionGroup;
import fendato.report.lens.DefaultTableLens;
import fendato.uql.ConditionList;
import fendato.uql.XCondition;
import fendato.uql.XPrincipal;

import java.util.Iterator;
import java.util.Map;

/**
 * The condition of a link of a parameter sheet flow, evaluated on the
 * parameter values entered so far. A condition names a parameter by its
 * attribute; _USER_, _ROLES_ and _GROUPS_ stand for the user's name, roles
 * and groups (a condition on the roles or groups is met by any of them).
 */
public class PSFConditionGroup extends ConditionGroup {
   /**
    * Create the condition of a flow link.
    * @param conds the conditions.
    * @param values the parameter values by name.
    * @param user the user, null if not known.
    */
   public PSFConditionGroup(ConditionList conds, Map values, XPrincipal user) {
      this(conds, createTable(values, user));
   }

   private PSFConditionGroup(ConditionList conds, DefaultTableLens table) {
      super(table, conds);
      this.table = table;
   }

   /**
    * Check if the parameter values meet the conditions.
    */
   public boolean evaluate() {
      return evaluate(table, 1);
   }

   /**
    * A list value (roles, groups, a multi-valued parameter) meets a
    * condition when one of its items does.
    */
   @Override
   protected boolean test(XCondition cond, Object val) {
      if(val instanceof Object[]) {
         Object[] arr = (Object[]) val;

         for(int i = 0; i < arr.length; i++) {
            if(cond.evaluate(arr[i])) {
               return true;
            }
         }

         return false;
      }

      return cond.evaluate(val);
   }

   /**
    * Make a table of one row of the values, headed by their names.
    */
   private static DefaultTableLens createTable(Map values, XPrincipal user) {
      int n = values.size() + (user != null ? 3 : 0);
      Object[][] data = new Object[2][n];
      int c = 0;

      for(Iterator keys = values.keySet().iterator(); keys.hasNext(); c++) {
         Object key = keys.next();
         data[0][c] = key;
         data[1][c] = values.get(key);
      }

      if(user != null) {
         data[0][c] = "_USER_";
         data[1][c++] = user.getName();
         data[0][c] = "_ROLES_";
         data[1][c++] = user.getRoles() == null ? new Object[0] : user.getRoles();
         data[0][c] = "_GROUPS_";
         data[1][c] = user.getGroups() == null ? new Object[0] : user.getGroups();
      }

      DefaultTableLens table = new DefaultTableLens(data);
      table.setHeaderRowCount(1);
      return table;
   }

   private DefaultTableLens table;
}
