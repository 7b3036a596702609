package fendato.widget;

import fendato.util.Catalog;
import fendato.util.gui.GuiTool;
import fendato.widget.util.EventMgr;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * DateSelector allows user to select a day of month, with a month
 * combo box and a year spinner above a calendar.
 */
public class DateSelector extends JPanel {
   /**
    * Create a date selector.
    */
   public DateSelector() {
      // Starts on the current date and time.
      this(new Date());
   }

   /**
    * Create a date selector.
    * @param date the initial display date of this selector.
    */
   public DateSelector(Date date) {
      year.setEditable(true);
      cal.setTimeZone(TimeZone.getDefault());
      month.setEditable(false);
      month.setLightWeightPopupEnabled(false);
      calendar.setTitle(3);

      JPanel panel = new JPanel();

      panel.add(month);
      panel.add(year);
      this.setLayout(new BorderLayout());
      this.add(panel, BorderLayout.NORTH);
      this.add(calendar, BorderLayout.CENTER);

      month.addItemListener(new ItemListener() {
         // months combo box changed event handler
         public void itemStateChanged(ItemEvent e) {
            setYearOrMonth(false);
         }
      });

      year.addActionListener(new ActionListener() {
         // year spin box value changed event handler
         public void actionPerformed(ActionEvent e) {
            setYearOrMonth(true);
            eventMgr.postEvent(
               new ActionEvent(DateSelector.this, ActionEvent.ACTION_FIRST, "Year"));
         }
      });
      year.addTextListener(new TextListener() {
         public void textValueChanged(TextEvent e) {
            setYearOrMonth(true);
         }
      });

      calendar.addItemListener(new ItemListener() {
         // different date has been selected
         public void itemStateChanged(ItemEvent e) {
            eventMgr.postEvent(e);
         }
      });
      calendar.addActionListener(new ActionListener() {
         // calendar fired an action on a date
         public void actionPerformed(ActionEvent e) {
            eventMgr.postEvent(
               new ActionEvent(DateSelector.this, ActionEvent.ACTION_FIRST, "Select"));
         }
      });
      // Runs after the listeners are attached, so a month change made here may also go through
      // setYearOrMonth.
      setSelectedDate(date);
   }

   /**
    * Set the selected date of date selector.
    */
   public void setSelectedDate(Date date) {
      if(date == null) {
         date = new Date();
      }

      cal.setTime(date);

      int d = cal.get(Calendar.DAY_OF_MONTH);

      year.setCurrent(cal.get(Calendar.YEAR));
      // Changing the month can trigger setYearOrMonth, which re-selects the old day range, so the
      // single-day select below must come last.
      month.setSelectedIndex(cal.get(Calendar.MONTH));
      calendar.setYear(cal.get(Calendar.YEAR));
      calendar.setMonth(cal.get(Calendar.MONTH));

      calendar.select(d, d);
   }

   /**
    * Get the selected date of date selector.
    */
   public Date getSelectedDate() {
      // The time fields are zeroed, so the result is midnight of the selected day in the default
      // zone. For example, 2024, 1, 29 gives February 29 00:00:00.000. A day past the month's end
      // rolls into the next month, because Calendar is lenient by default.
      cal.set(getYear(), getMonth(), getDay(), 0, 0, 0);
      // set(y, m, d, h, min, s) leaves milliseconds alone, so any value left from an earlier
      // setTime would remain.
      cal.set(Calendar.MILLISECOND, 0);
      return cal.getTime();
   }

   /**
    * Verify the input data.
    * @return true if input is valid, false otherwise.
    */
   public boolean verifyData() {
      // The bounds are those given to the Spinner, 1900 to 9000.
      if(year.isOutOfRange()) {
         GuiTool.showMessageDialog(this,
            Catalog.getCatalog().getString("common.widget.yearRangeParam",
                                           new Integer(year.getRangeLow()),
                                           new Integer(year.getRangeHigh())));
         return false;
      }

      year.verifyData();
      return true;
   }

   /**
    * Get the entry year.
    */
   public int getYear() {
      return year.getCurrent();
   }

   /**
    * Get the entry month.
    * 0: January
    * 1: February...
    */
   public int getMonth() {
      // The combo index doubles as the 0-based Calendar.MONTH value.
      return month.getSelectedIndex();
   }

   /**
    * Get the entry day.
    */
   public int getDay() {
      int startday = calendar.getStartDay();
      // fall back to the first day when no day is selected
      return startday > 0 ? startday : 1;
   }

   /**
    * Takes effect only for selectors created afterwards, since each combo is built from the array
    * current at construction. It needs January first and at least 12 entries, or setSelectedIndex
    * throws.
    */
   public static void setMonthNames(String[] mname) {
      DateSelector.mname = mname;
   }

   @Override
   public void setForeground(Color c) {
      super.setForeground(c);

      // These overrides can run from the JPanel constructor before the fields below are assigned,
      // so year may still be null.
      if(year != null) {
         calendar.setForeground(c);
         year.setForeground(c);
         month.setForeground(c);
      }
   }

   @Override
   public void setBackground(Color c) {
      super.setBackground(c);

      if(year != null) {
         calendar.setBackground(c);
         year.setBackground(c);
         month.setBackground(c);
      }
   }

   @Override
   public void setFont(Font f) {
      super.setFont(f);

      if(year != null) {
         calendar.setFont(f);
         year.setFont(f);
         month.setFont(f);
      }
   }

   /**
    * Add an action listener.
    */
   public void addActionListener(ActionListener l) {
      eventMgr.addActionListener(l);
   }

   /**
    * Remove an action listener.
    */
   public void removeActionListener(ActionListener l) {
      eventMgr.removeActionListener(l);
   }

   /**
    * Add an item listener.
    */
   public void addItemListener(ItemListener l) {
      eventMgr.addItemListener(l);
   }

   /**
    * Remove an item listener.
    */
   public void removeItemListener(ItemListener l) {
      eventMgr.removeItemListener(l);
   }

   private void setYearOrMonth(boolean y) {
      // The day range is captured before the switch so the same days stay selected in the new year
      // or month.
      int start = calendar.getStartDay();
      int end = calendar.getEndDay();

      if(y) {
         calendar.setYear(year.getCurrent());
      }
      else {
         calendar.setMonth(month.getSelectedIndex());
      }

      calendar.select(start, end);
      // The event's source is the calendar, not this selector.
      eventMgr.postEvent(
         new ItemEvent(calendar, ItemEvent.ITEM_STATE_CHANGED, "select",
                       ItemEvent.SELECTED));
   }

   // internal event manager
   protected EventMgr eventMgr = new EventMgr();
   protected Calendar cal = Calendar.getInstance();

   private SCalendar calendar = new SCalendar();
   private Spinner year = new Spinner(1900, 9000);
   private JComboBox month = new JComboBox(mname);
   private static String[] mname = {
      Catalog.getCatalog().getString("January"),
      Catalog.getCatalog().getString("February"),
      Catalog.getCatalog().getString("March"),
      Catalog.getCatalog().getString("April"),
      Catalog.getCatalog().getString("May"),
      Catalog.getCatalog().getString("June"),
      Catalog.getCatalog().getString("July"),
      Catalog.getCatalog().getString("August"),
      Catalog.getCatalog().getString("September"),
      Catalog.getCatalog().getString("October"),
      Catalog.getCatalog().getString("November"),
      Catalog.getCatalog().getString("December")
   };
}
