package fendato.widget;

import java.awt.BorderLayout;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JPanel;

/**
 * A combo box to enter a date and a time of day: the drop down has a time
 * spinner under the calendar.
 */
public class DateTimeCombo extends DateCombo {
   /**
    * Create a date time combo.
    */
   public DateTimeCombo() {
      this(20);
   }

   /**
    * Create a date time combo.
    * @param cols the width of the text field in columns.
    */
   public DateTimeCombo(int cols) {
      super(cols);
   }

   /**
    * Create the format of a new combo: date and time.
    */
   @Override
   protected DateFormat createDateFormat() {
      return DateFormat.getDateTimeInstance();
   }

   /**
    * Create the choosers of the drop down: the calendar and a time spinner.
    */
   @Override
   protected JPanel createSelector() {
      JPanel panel = new JPanel(new BorderLayout());

      timesp = new TimeSpinner();
      timesp.setDate(getDate());
      panel.add(super.createSelector(), BorderLayout.CENTER);
      panel.add(timesp, BorderLayout.SOUTH);

      return panel;
   }

   /**
    * Get the day chosen in the calendar at the time in the spinner.
    */
   @Override
   protected Date getSelectedDate() {
      Calendar cal = Calendar.getInstance();

      cal.setTime(super.getSelectedDate());
      cal.set(Calendar.HOUR_OF_DAY, timesp.getHourOfDay());
      cal.set(Calendar.MINUTE, timesp.getMinute());
      cal.set(Calendar.SECOND, timesp.getSecond());

      return cal.getTime();
   }

   private TimeSpinner timesp;
}
