/*
 * Drives a selection list and a calendar as a user would. The test sets the selected state, reads
 * the resulting filter back, and then clears it. The list's column is typed integer, so its
 * selected string comes back as a number. The calendar's column is typed date, so selecting a
 * month yields a BETWEEN condition over that month.
 */
package fendato.uql.viewsheet;

import static org.junit.jupiter.api.Assertions.*;

import fendato.uql.ConditionList;
import fendato.uql.XCondition;
import fendato.uql.asset.ColumnRef;
import fendato.uql.erm.AttributeRef;
import fendato.uql.viewsheet.internal.CalendarVSAssemblyInfo;
import fendato.uql.viewsheet.internal.SelectionListVSAssemblyInfo;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The selections of a viewsheet filter the data of its tables: a selection
 * list hands on its selected values in the type of its column, a calendar
 * the date range of a selected month.
 */
class SelectionVSAssemblyTest {
   @Test
   void selectionsFilterByValuesAndDateRanges() throws Exception {
      Viewsheet vs = new Viewsheet();
      SelectionListVSAssembly list = new SelectionListVSAssembly(vs, "List1");
      ColumnRef qty = new ColumnRef(new AttributeRef(null, "qty"));
      // Declaring the column as integer is what turns the selected value "1" into Integer 1 below.
      qty.setDataType("integer");
      ((SelectionListVSAssemblyInfo) list.getInfo()).setDataRef(qty);
      SelectionList state = new SelectionList();
      SelectionValue v1 = new SelectionValue("1", "1");
      v1.setSelected(true);
      state.addSelectionValue(v1);
      state.addSelectionValue(new SelectionValue("2", "2"));
      // The first state put on the list changes what the list outputs.
      assertEquals(VSAssembly.OUTPUT_DATA_CHANGED, list.setStateSelectionList(state));

      Map selections = new HashMap();
      // The selections are gathered into the map under the column name, here "qty", as a set of
      // typed values.
      assertTrue(list.getSelection(selections, true));
      Set values = (Set) selections.get("qty");
      assertEquals(1, values.size());
      assertTrue(values.contains(Integer.valueOf(1)));
      // True because a value was selected, and afterwards nothing is.
      assertTrue(list.resetSelection());
      assertFalse(list.containsSelection());

      CalendarVSAssembly cal = new CalendarVSAssembly(vs, "Calendar1");
      ColumnRef date = new ColumnRef(new AttributeRef(null, "day"));
      date.setDataType("date");
      ((CalendarVSAssemblyInfo) cal.getInfo()).setDataRef(date);
      // With no dates chosen, the calendar filters nothing.
      assertNull(cal.getConditionList());
      cal.setDates(new String[] {"m2008-2"});
      // getShortMonths is zero based, so index 1 is February, which matches the month 2 given in
      // the spec above.
      assertEquals(new DateFormatSymbols().getShortMonths()[1] + " 2008", cal.getDisplayValue());
      ConditionList conds = cal.getConditionList();
      assertEquals(1, conds.getSize());
      XCondition cond = conds.getXCondition(0);
      assertEquals(XCondition.BETWEEN, cond.getOperation());
      Calendar c = Calendar.getInstance();
      // Value 1 is the upper bound of the BETWEEN range.
      c.setTime((Date) conds.getCondition(0).getValue(1));
      // 2008 is a leap year, so the range ends on 29 February.
      assertEquals(29, c.get(Calendar.DATE));
      assertEquals(Calendar.FEBRUARY, c.get(Calendar.MONTH));
   }
}
