package fendato.widget;

import fendato.widget.util.EventMgr;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JPanel;

/**
 * This class lets the user select a time.
 */
public class TimeSelector extends JPanel {

   public TimeSelector() {
      this(new Date());
   }

   public TimeSelector(Date date) {      
      // The spinner field is built by its initializer before this body runs, so it can be used
      // here.
      cal.setTimeZone(TimeZone.getDefault());

      // time spinner
      JPanel timeP = new JPanel();
      timesp.setDate(date);
      timeP.add(timesp);
      add(timeP, BorderLayout.CENTER);
      timesp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               // Keeps the calendar in step with the spinner; the equality check in
               // setSelectedDate stops the spinner from being set again.
               setSelectedDate(timesp.getDate());

               // forward time event
               eventMgr.postEvent(
                  new ActionEvent(TimeSelector.this,
                                  ActionEvent.ACTION_PERFORMED, "Time"));
            }
         });

      setSelectedDate(date);
   }

   public void setSelectedDate(Date date) {
      // A null date keeps the calendar on the current time, but null still goes to the spinner.
      cal.setTime(date == null ? new Date() : date);

      // Skips resetting the spinner when it already holds this date.
      if(timesp != null && !timesp.getDate().equals(date)) {
         timesp.setDate(date);
      }
   }
 
   public Date getSelectedDate() {
      return timesp.getDate();
   }

   /**
    * @return the year, always 1970 since only a time is selected.
    */
   public int getYear() {
      // Year, month and day are fixed at 1970-01-01, since only the time part counts.
      return 1970;
   }
 
   /**
    * @return the month, always January since only a time is selected.
    */
   public int getMonth() {
      return Calendar.JANUARY;
   }

   /**
    * @return the day of month, always 1 since only a time is selected.
    */
   public int getDay() {
      return 1;
   }

   public void addActionListener(ActionListener l) {
      eventMgr.addActionListener(l);
   }

   public void removeActionListener(ActionListener l) {
      eventMgr.removeActionListener(l);
   }

   /**
    * @return the hour within the current day, -1 if none. Zero is
    *  the first hour of the day.
    */
   public int getHour() {
      return timesp.getHour();
   }

   /**
    * @return the hour within the current day, -1 if none. Zero is
    *  the first hour of the day.
    */
   public int getHourOfDay() {
      return timesp.getHourOfDay();
   }

   /**
    * @return the minute within the current hour, -1 if none. Zero is
    * the first minute within the hour.
    */
   public int getMinute() {
      return timesp.getMinute();
   }

   /**
    * @return the second within the current minute, -1 if none. Zero is
    * the first second.
    */
   public int getSecond() {
      return timesp.getSecond();
   }

   /**
    * @return the AM/PM setting.
    */
   public int getAmPm() {
      return timesp.getAmPm();
   }

   /**
    * Added to the spinner as well, so listeners get its item events directly.
    */
   public void addItemListener(ItemListener l) {
      eventMgr.addItemListener(l);
      timesp.addItemListener(l);
   }

   public void removeItemListener(ItemListener l) {
      eventMgr.removeItemListener(l);
      timesp.removeItemListener(l);
   }

   public void itemStateChanged(ItemEvent evt) {
      // Pushes the calendar's time back into the spinner.
      timesp.setDate(cal.getTime());
   }

   protected EventMgr eventMgr = new EventMgr();
   TimeSpinner timesp = new TimeSpinner();
   Calendar cal = Calendar.getInstance();
}
