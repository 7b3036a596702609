package fendato.report.filter;

import fendato.uql.Condition;
import fendato.util.Comparer;
import fendato.util.Tool;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The order of the values of a group column: ascending, descending or as
 * they come. Values may first be put in ranges (a numeric interval, or a
 * date period given by the option) and in named groups, each defined by
 * conditions; named groups sort first, in the order they were added, then
 * the other values, which stand together as one group unless the others
 * option keeps them apart.
 */
public class SortOrder implements Comparer {
   /**
    * Ascending order.
    */
   public static final int SORT_ASC = 1;
   /**
    * Descending order.
    */
   public static final int SORT_DESC = 2;
   /**
    * Keep the order of the data.
    */
   public static final int SORT_ORIGINAL = 4;
   /**
    * The values in no named group stand together as one group.
    */
   public static final int GROUP_OTHERS = 0;
   /**
    * The values in no named group keep their own places.
    */
   public static final int LEAVE_OTHERS = 1;

   /**
    * Create a sort order.
    * @param order SORT_ASC, SORT_DESC or SORT_ORIGINAL.
    */
   public SortOrder(int order) {
      this.order = order;
   }

   /**
    * Get the sort order.
    */
   public int getOrder() {
      return order;
   }

   /**
    * Set the sort order.
    */
   public void setOrder(int order) {
      this.order = order;
   }

   /**
    * Set the range of values that fall in one group: a numeric width, or the
    * number of date periods when the option names a period (1 day, 2 week,
    * 3 month, 4 quarter, 5 year; 513 quarter of year, 514 month of year,
    * 515 week of year, 519 day of week).
    */
   public void setInterval(double interval, int option) {
      this.interval = interval;
      this.option = option;
   }

   /**
    * Get the interval.
    */
   public double getInterval() {
      return interval;
   }

   /**
    * Get the interval option (date period).
    */
   public int getOption() {
      return option;
   }

   /**
    * Get how values in no named group are placed.
    */
   public int getOthers() {
      return others;
   }

   /**
    * Set how values in no named group are placed: GROUP_OTHERS or
    * LEAVE_OTHERS.
    */
   public void setOthers(int others) {
      this.others = others;
   }

   /**
    * Get the names of the named groups, in order.
    */
   public Vector getGroupNames() {
      return names;
   }

   /**
    * Add a named group.
    */
   public void addGroupName(String name) {
      if(!names.contains(name)) {
         names.addElement(name);
      }
   }

   /**
    * Remove all named groups.
    */
   public void removeAllGroupNames() {
      names.removeAllElements();
   }

   /**
    * Add a condition to a named group; a value meeting any of the
    * conditions of a group belongs to it.
    * @param name the group name.
    * @param col the column the condition was defined on.
    * @param cond the condition.
    */
   public void addGroupCondition(String name, String col, Condition cond) {
      getList(columns, name).addElement(col);
      getList(conditions, name).addElement(cond);
   }

   /**
    * Get the columns of the conditions of a named group.
    */
   public Vector getGroupColumns(String name) {
      return getList(columns, name);
   }

   /**
    * Get the conditions of a named group.
    */
   public Vector getGroupConditions(String name) {
      return getList(conditions, name);
   }

   /**
    * Remove the conditions of all named groups.
    */
   public void removeAllGroupConditions() {
      columns.clear();
      conditions.clear();
   }

   /**
    * Compare two values of the column.
    */
   @Override
   public int compare(Object v1, Object v2) {
      if(order == SORT_ORIGINAL) {
         return 0;
      }

      int rc;
      int g1 = findGroup(v1);
      int g2 = findGroup(v2);

      if(g1 >= 0 || g2 >= 0) {
         // named groups first, in their order, then the other values
         g1 = g1 < 0 ? Integer.MAX_VALUE : g1;
         g2 = g2 < 0 ? Integer.MAX_VALUE : g2;
         return Integer.compare(g1, g2);
      }
      else if(!names.isEmpty() && others == GROUP_OTHERS) {
         rc = 0;
      }
      else {
         rc = Tool.compare(getGroupValue(v1), getGroupValue(v2));
      }

      return order == SORT_DESC ? -rc : rc;
   }

   /**
    * Get the name of the group a value is shown under: its named group, or
    * "Others" for a value in no named group when the other values stand
    * together; null when the value stands for itself.
    */
   public String getGroupName(Object val) {
      int idx = findGroup(val);

      if(idx >= 0) {
         return (String) names.elementAt(idx);
      }

      return !names.isEmpty() && others == GROUP_OTHERS ? "Others" : null;
   }

   /**
    * Find the named group of a value, -1 if none.
    */
   private int findGroup(Object val) {
      for(int i = 0; i < names.size(); i++) {
         Vector conds = getList(conditions, (String) names.elementAt(i));

         for(int j = 0; j < conds.size(); j++) {
            if(((Condition) conds.elementAt(j)).evaluate(val)) {
               return i;
            }
         }
      }

      return -1;
   }

   /**
    * Get the value that stands for the range of a value.
    */
   private Object getGroupValue(Object val) {
      if(val instanceof Date && option != 0) {
         Calendar cal = Calendar.getInstance();
         cal.setTime((Date) val);
         int n = interval >= 1 ? (int) interval : 1;

         switch(option) {
         case 1:
            return Long.valueOf(Math.floorDiv(getDay(cal), (long) n));
         case 2:
            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
            return Long.valueOf(Math.floorDiv(getDay(cal), 7L * n));
         case 3:
            return Integer.valueOf((cal.get(Calendar.YEAR) * 12 +
               cal.get(Calendar.MONTH)) / n);
         case 4:
            return Integer.valueOf((cal.get(Calendar.YEAR) * 4 +
               cal.get(Calendar.MONTH) / 3) / n);
         case 5:
            return Integer.valueOf(cal.get(Calendar.YEAR) / n);
         case 513:
            return Integer.valueOf(cal.get(Calendar.MONTH) / 3);
         case 514:
            return Integer.valueOf(cal.get(Calendar.MONTH));
         case 515:
            return Integer.valueOf(cal.get(Calendar.WEEK_OF_YEAR));
         case 519:
            return Integer.valueOf(cal.get(Calendar.DAY_OF_WEEK));
         default:
            return val;
         }
      }

      if(val instanceof Number && option == 0 && interval > 0) {
         return Double.valueOf(Math.floor(((Number) val).doubleValue() / interval));
      }

      return val;
   }

   /**
    * Get the number of the local day of a time.
    */
   private static long getDay(Calendar cal) {
      long time = cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET) +
         cal.get(Calendar.DST_OFFSET);
      return Math.floorDiv(time, DAY);
   }

   private static Vector getList(Hashtable map, String name) {
      Vector list = (Vector) map.get(name);

      if(list == null) {
         list = new Vector();
         map.put(name, list);
      }

      return list;
   }

   private static final long DAY = 24L * 60 * 60 * 1000;
   private int order;
   private double interval;
   private int option;
   private int others = GROUP_OTHERS;
   private Vector names = new Vector();
   private Hashtable columns = new Hashtable();
   private Hashtable conditions = new Hashtable();
}
