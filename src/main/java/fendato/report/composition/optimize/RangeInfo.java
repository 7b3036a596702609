package fendato.report.composition.optimize;

import fendato.uql.ColumnSelection;
import fendato.uql.Condition;
import fendato.uql.ConditionItem;
import fendato.uql.ConditionListWrapper;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.DateRangeRef;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.erm.DataRef;
import fendato.uql.viewsheet.SelectionVSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Tool;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * RangeInfo tells that a selection is on a date range column (such as
 * Month(OrderDate)). A materialized view keeps such a column as the number
 * of the range (the full form of the date range, year*100+month for a
 * month), so the column is rewritten to that number and the dates in the
 * conditions on it to numbers of the same form.
 */
public class RangeInfo implements Serializable {
   /**
    * Create a range info.
    * @param type the range type, a date option of <tt>DateRangeRef</tt>.
    */
   public RangeInfo(int type) {
      this.type = type;
   }

   /**
    * Get the range info of a selection assembly: the date option of the
    * first of its columns that is a date range in its worksheet table.
    * @return the range info, or null if no column is a date range.
    */
   public static RangeInfo getRangeInfo(SelectionVSAssembly assembly) {
      DataRef[] refs = assembly.getDataRefs();
      Viewsheet vs = assembly.getViewsheet();
      Worksheet ws = vs == null ? null : vs.getBaseWorksheet();
      Assembly table = ws == null || assembly.getTableName() == null ? null :
         ws.getAssembly(assembly.getTableName());
      ColumnSelection cols = table instanceof TableAssembly ?
         ((TableAssembly) table).getColumnSelection() : null;

      for(int i = 0; refs != null && i < refs.length; i++) {
         DateRangeRef range = getDateRange(refs[i]);

         if(range == null && cols != null) {
            range = getDateRange(cols.getAttribute(refs[i].getAttribute()));
         }

         if(range != null) {
            return new RangeInfo(range.getDateOption());
         }
      }

      return null;
   }

   /**
    * Get the date range a column wraps, or null.
    */
   private static DateRangeRef getDateRange(DataRef ref) {
      while(ref instanceof ColumnRef) {
         ref = ((ColumnRef) ref).getDataRef();
      }

      return ref instanceof DateRangeRef ? (DateRangeRef) ref : null;
   }

   /**
    * Get the range type, a date option of <tt>DateRangeRef</tt>.
    */
   public int getRangeType() {
      return type;
   }

   /**
    * Get the name of the number column that stands for a range column.
    */
   public String getRangeName(DataRef ref) {
      return "MV_RANGE_" + ref.getAttribute();
   }

   /**
    * Create the number column that stands for a range column of a table.
    * @param table the table assembly holding the column.
    * @param ref the range column.
    */
   public ColumnRef getExpression(TableAssembly table, DataRef ref) {
      DateRangeRef range = getDateRange(ref);
      DataRef date = range == null ? ref : range.getDataRef();
      DateRangeRef num = new DateRangeRef(getRangeName(ref), date, type);
      num.setFull(true);
      ColumnRef col = new ColumnRef(num);
      col.setDataType("integer");
      return col;
   }

   /**
    * Convert the dates compared with a column in a condition list into the
    * numbers of the range type.
    */
   public static void dateToNumber(ConditionListWrapper conds, DataRef ref, int type) {
      for(int i = 0; conds != null && i < conds.getSize(); i += 2) {
         ConditionItem item = conds.getConditionItem(i);

         if(!isColumn(item.getAttribute(), ref) ||
            !(item.getXCondition() instanceof Condition))
         {
            continue;
         }

         Condition cond = (Condition) item.getXCondition();

         for(int j = 0; j < cond.getValueCount(); j++) {
            Object val = cond.getValue(j);

            if(val instanceof Date) {
               cond.setValue(j, Integer.valueOf(toNumber((Date) val, type)));
            }
         }

         cond.setType("integer");
      }
   }

   /**
    * Get the number of a date in the full form of a date range, the inverse
    * of <tt>DateRangeRef.getDate</tt>.
    */
   static int toNumber(Date date, int type) {
      Calendar cal = Calendar.getInstance();
      cal.setTime(date);
      int year = cal.get(Calendar.YEAR);

      switch(type) {
      case DateRangeRef.QUARTER_OPTION:
         return year * 100 + cal.get(Calendar.MONTH) / 3 + 1;
      case DateRangeRef.MONTH_OPTION:
         return year * 100 + cal.get(Calendar.MONTH);
      case DateRangeRef.DAY_OF_WEEK_OPTION:
         return year * 10000 + cal.get(Calendar.WEEK_OF_YEAR) * 100 +
            cal.get(Calendar.DAY_OF_WEEK);
      case DateRangeRef.DAY_OF_MONTH_OPTION:
         return year * 10000 + cal.get(Calendar.MONTH) * 100 +
            cal.get(Calendar.DAY_OF_MONTH);
      case DateRangeRef.WEEK_OPTION:
         return year * 100 + cal.get(Calendar.WEEK_OF_YEAR);
      default:
         return year;
      }
   }

   /**
    * Point the condition items on a column of a condition list at another
    * column.
    */
   public static void renameColumn(ConditionListWrapper conds, DataRef oref, DataRef nref) {
      for(int i = 0; conds != null && i < conds.getSize(); i += 2) {
         ConditionItem item = conds.getConditionItem(i);

         if(isColumn(item.getAttribute(), oref)) {
            item.setAttribute(nref);
         }
      }
   }

   /**
    * Check if a condition's column is the column.
    */
   private static boolean isColumn(DataRef attr, DataRef ref) {
      return attr != null && ref != null && (attr.equals(ref) ||
         Tool.equals(attr.getAttribute(), ref.getAttribute()));
   }

   /**
    * Get the string form.
    */
   public String toString() {
      return "RangeInfo[" + type + "]";
   }

   private int type;
}
