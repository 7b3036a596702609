package fendato.widget;

import fendato.util.Catalog;

import java.awt.BorderLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

/**
 * This is a ComboBox widget that allows the user to select
 * a time via a spinner. The time is represented as a Date object and is
 * displayed using a time format.
 */
public class TimeCombo extends ComboBase {
   /**
    * Constructor.
    */
   public TimeCombo() {
      // The default field is 11 columns wide.
      this(11);
   }

   /**
    * Constructor.
    * @param cols number of column wide to make the text field
    */
   public TimeCombo(int cols) {
      super(cols);
      // The text is only ever set from a chosen date in this class, so typing into the field is
      // turned off.
      setEditable(false);
   }

   /**
    * Constructor.
    * @param text initial text to display
    */
   public TimeCombo(String text) {
      super(text);
      setEditable(false);
   }

   /**
    * Constructor.
    * @param text initial text to display
    * @param cols number of columns to make the text field
    */
   public TimeCombo(String text, int cols) {
      super(text, cols);
      setEditable(false);
   }

   /**
    * Set the format for parsing and printing the date.
    * @param fmt to use for parsing and printing the date
    * @see java.text.DateFormat
    */
   public void setFormat(DateFormat fmt) {
      // The text is redrawn only when a date is set; with no date it stays empty.
      this.fmt = fmt;

      if(date != null) {
         // The formatted time is padded with one space on each side, as in every other place text
         // is set.
         setText(" " + fmt.format(getDate()) + " ");
      }
   }

   /**
    * Return the date format used for printing and parsing.
    */
   public DateFormat getFormat() {
      return fmt;
   }

   /**
    * Set the date of this control. This is a convenience method
    * for setText().
    */
   public void setDate(Date date) {
      this.date = date;
      // The selector follows this date even when it is null, so the popup opens on the committed
      // value.
      selector.setSelectedDate(date);

      if(date != null) {
         setText(" " + fmt.format(date) + " ");
      }
      else {
         setText("");
      }
   }

   /**
    * Get the date of this control. If no date is set, null is returned.
    */
   public Date getDate() {
      return date;
   }

   /**
    * @return the year of the current selection.
    */
   public int getYear() {
      return selector.getYear();
   }
 
   /**
    * @return the month of the current selection.
    */
   public int getMonth() {
      return selector.getMonth();
   }

   /**
    * @return the day of month of the current selection.
    */
   public int getDay() {
      return selector.getDay();
   }

   /**
    * @return the hour within the current day, -1 if none. Zero is
    *  the first hour of the day.
    */
   public int getHour() {
      return selector.getHour();
   }
   
   /**
    * @return the hour within the current day, -1 if none. Zero is
    *  the first hour of the day.
    */
   public int getHourOfDay() {
      return selector.getHourOfDay();
   }

   /**
    * @return the minute within the current hour, -1 if none. Zero is
    * the first minute within the hour.
    */
   public int getMinute() {
      return selector.getMinute();
   }

   /**
    * @return the second within the current minute, -1 if none. Zero is
    * the first second.
    */
   public int getSecond() {
      return selector.getSecond();
   }

   /**
    * @return the AM/PM setting.
    */
   public int getAmPm() {
      return selector.getAmPm();
   }

   // Initialize the component.
   protected void init() {
      super.init();

      final Catalog catalog = Catalog.getCatalog();

      // Shared by the selector and the OK button, so any action from the selector commits its time
      // and closes the popup at once.
      ActionListener ok = new ActionListener() {
         public void actionPerformed(ActionEvent ev) {
            date = selector.getSelectedDate();
            setText(" " + fmt.format(date) + " ");
            popdown();

            // The action command is the padded display text.
            eventMgr.postEvent(new ActionEvent(TimeCombo.this,
                               ActionEvent.ACTION_PERFORMED, getText()));
         }
      };

      ActionListener clear = new ActionListener() {
         public void actionPerformed(ActionEvent ev) {
            date = null;
            setText("");
            popdown();

            // After a clear, the action command is the empty text, which lets listeners tell a
            // clear from a chosen time.
            eventMgr.postEvent(new ActionEvent(TimeCombo.this,
                               ActionEvent.ACTION_PERFORMED, getText()));
         }
      };

      // The format and the selector are built here, before any listener or popup can use them.
      fmt = createDateFormat();
      selector = createSelector();
      selector.addActionListener(ok);
      okB = new JButton(catalog.getString("OK"));
      okB.addActionListener(ok);

      cancelB = new JButton(catalog.getString("Cancel"));
      cancelB.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent ev) {
            // Puts the selector back to the last committed date, possibly null, so the changes are
            // dropped and no event is sent.
            selector.setSelectedDate(date);
            popdown();
         }
      });

      clearB = new JButton(catalog.getString("Clear"));
      clearB.addActionListener(clear);
   }

   /**
    * Create a pop-down menu. This method must be implemented to return
    * a custom popup menu for the combo box.
    * @return a custom pop-down menu
    */
   protected JPanel createMenu() {
      // The panel uses the selector and buttons, so it must be built after init().
      return new DateWin();
   }

   /**
    * Create a time selector.
    */
   protected TimeSelector createSelector() {
      // A subclass may return its own selector; it must post actions, since the OK listener relies
      // on them.
      return new TimeSelector();
   }

   /**
    * Create a date formatter.
    */
   protected DateFormat createDateFormat() {
      // A time-only format in the default locale, shown in the default time zone.
      DateFormat fmt = DateFormat.getTimeInstance();
      fmt.setTimeZone(TimeZone.getDefault());

      return fmt;
   }

   /* Pop-down panel holding the time selector and the buttons. */
   private class DateWin extends JPanel {
      public DateWin() {
	 setLayout(new BorderLayout());

	 JPanel mainP = new JPanel();
	 mainP.setBorder(new CompoundBorder(new EtchedBorder(),
					    new EmptyBorder(5, 9, 5, 9)));
	 mainP.setLayout(new BorderLayout());
	 add(mainP, BorderLayout.CENTER);

	 mainP.add(selector, BorderLayout.CENTER);

	 Panel buttonP = new Panel();
	 buttonP.add(clearB);
	 buttonP.add(okB);
	 buttonP.add(cancelB);
	 mainP.add(buttonP, BorderLayout.SOUTH);
      }
   }

   private TimeSelector selector;
   private JButton okB, cancelB, clearB;
   private Date date;
   private DateFormat fmt;
}
