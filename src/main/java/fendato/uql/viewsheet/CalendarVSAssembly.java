package fendato.uql.viewsheet;

import fendato.uql.Condition;
import fendato.uql.ConditionItem;
import fendato.uql.ConditionList;
import fendato.uql.JunctionOperator;
import fendato.uql.XCondition;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.AssemblyRef;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.TableAssembly;
import fendato.uql.erm.DataRef;
import fendato.uql.viewsheet.internal.CalendarVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;
import fendato.util.Tool;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * CalendarVSAssembly selects years, months or days of a date column; the
 * data of the assemblies bound to the same table is filtered to the
 * selected dates.
 */
public class CalendarVSAssembly extends AbstractVSAssembly implements SelectionVSAssembly {
   /**
    * Create a calendar, to be read from XML.
    */
   public CalendarVSAssembly() {
      super();
   }

   /**
    * Create a calendar in a viewsheet.
    */
   public CalendarVSAssembly(Viewsheet vs, String name) {
      super(vs, name);
   }

   /**
    * Create the calendar info.
    */
   @Override
   protected VSAssemblyInfo createInfo() {
      return new CalendarVSAssemblyInfo();
   }

   /**
    * Get the type of the assembly.
    */
   @Override
   public int getAssemblyType() {
      return 105;
   }

   /**
    * Get the name of the worksheet table of the date column.
    */
   @Override
   public String getTableName() {
      return getCalendarInfo().getTableName();
   }

   /**
    * Get the name of the table that holds the dates to select from.
    */
   @Override
   public String getSelectionTableName() {
      return getTableName() == null ? null : "S_" + getTableName();
   }

   /**
    * A selection reads the values to select from its selection table.
    */
   @Override
   public boolean isSelectionEnabled() {
      return true;
   }

   /**
    * Get the date column.
    */
   public DataRef getDataRef() {
      return getCalendarInfo().getDataRef();
   }

   /**
    * Get the date column.
    */
   @Override
   public DataRef[] getDataRefs() {
      DataRef ref = getDataRef();
      return ref == null ? new DataRef[0] : new DataRef[] {ref};
   }

   /**
    * Check if the calendar compares two periods.
    */
   public boolean isPeriod() {
      return getCalendarInfo().isPeriod();
   }

   /**
    * Get the selected dates.
    */
   public String[] getDates() {
      return getCalendarInfo().getDates();
   }

   /**
    * Set the selected dates.
    * @return the hints of what changed.
    */
   public int setDates(String[] dates) {
      return getCalendarInfo().setDates(dates) ? OUTPUT_DATA_CHANGED : NONE_CHANGED;
   }

   /**
    * Get the selected dates as shown to the user.
    */
   public String getDisplayValue() {
      return getCalendarInfo().getDisplayValue();
   }

   /**
    * A calendar selects ranges, not values: it adds nothing to the map of
    * selected values; its ranges are given by getConditionList.
    */
   @Override
   public boolean getSelection(Map selections, boolean apply) {
      return false;
   }

   /**
    * Get the condition that keeps the rows in the selected dates: the date
    * column between the start and the end of each selected year, month or
    * day, joined by or; null if nothing is selected.
    */
   public ConditionList getConditionList() {
      DataRef ref = getDataRef();
      String[] dates = getDates();

      if(ref == null || dates.length == 0 || !isEnabled()) {
         return null;
      }

      ConditionList conds = new ConditionList();

      for(int i = 0; i < dates.length; i++) {
         Date[] range = getRange(dates[i]);

         if(range == null) {
            continue;
         }

         if(conds.getSize() > 0) {
            conds.append(new JunctionOperator(JunctionOperator.OR, 0));
         }

         Condition cond = new Condition(ref.getDataType());
         cond.setOperation(XCondition.BETWEEN);
         cond.addValue(range[0]);
         cond.addValue(range[1]);
         conds.append(new ConditionItem(ref, cond, 0));
      }

      return conds.getSize() == 0 ? null : conds;
   }

   /**
    * Get the first and the last millisecond of a selected date.
    */
   private static Date[] getRange(String date) {
      String[] parts = Tool.split(date.substring(1), '-');
      Calendar cal = Calendar.getInstance();
      cal.clear();

      try {
         int field;

         if(date.startsWith("y") && parts.length == 1) {
            cal.set(Integer.parseInt(parts[0]), 0, 1);
            field = Calendar.YEAR;
         }
         else if(date.startsWith("m") && parts.length == 2) {
            cal.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, 1);
            field = Calendar.MONTH;
         }
         else if(date.startsWith("d") && parts.length == 3) {
            cal.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1,
                    Integer.parseInt(parts[2]));
            field = Calendar.DATE;
         }
         else {
            return null;
         }

         Date start = cal.getTime();
         cal.add(field, 1);
         cal.add(Calendar.MILLISECOND, -1);
         return new Date[] {start, cal.getTime()};
      }
      catch(NumberFormatException ex) {
         return null;
      }
   }

   /**
    * A calendar depends on no other selection.
    */
   @Override
   public String getDependence() {
      return null;
   }

   /**
    * The selected dates stay when the data changes.
    */
   @Override
   public boolean requiresReset() {
      return false;
   }

   /**
    * Clear the selected dates.
    */
   @Override
   public boolean resetSelection() {
      return getCalendarInfo().setDates(new String[0]);
   }

   /**
    * Copy the selected dates of another calendar.
    */
   @Override
   public int copyStateSelection(SelectionVSAssembly assembly) {
      if(!(assembly instanceof CalendarVSAssembly)) {
         return NONE_CHANGED;
      }

      return setDates(((CalendarVSAssembly) assembly).getDates());
   }

   /**
    * A calendar filters the assemblies of its table.
    */
   @Override
   public boolean isStandalone() {
      return false;
   }

   /**
    * Check if a date is selected.
    */
   @Override
   public boolean containsSelection() {
      return isEnabled() && getDates().length > 0;
   }

   /**
    * The calendar depends on the table that holds its dates.
    */
   @Override
   public AssemblyRef[] getDependedWSAssemblies() {
      return getTableRefs(getSelectionTableName(), 2);
   }

   /**
    * The table of the calendar depends on its selection.
    */
   @Override
   public AssemblyRef[] getDependingWSAssemblies() {
      return getTableRefs(getTableName(), 1);
   }

   private AssemblyRef[] getTableRefs(String table, int type) {
      Viewsheet vs = getViewsheet();
      Worksheet ws = vs == null ? null : vs.getBaseWorksheet();
      Assembly assembly = ws == null || table == null ? null : ws.getAssembly(table);

      if(assembly instanceof TableAssembly) {
         return new AssemblyRef[] {new AssemblyRef(type, assembly.getAssemblyEntry())};
      }

      return new AssemblyRef[0];
   }

   private CalendarVSAssemblyInfo getCalendarInfo() {
      return (CalendarVSAssemblyInfo) getInfo();
   }

   /**
    * Get the show type (1 for the calendar, 2 for the title only).
    */
   public int getShowType() {
      return getCalendarInfo().getShowType();
   }
}
