package fendato.widget;

import fendato.widget.util.EventMgr;

import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A spinner to enter a time of day (hours, minutes, seconds). Its date is
 * the time on January 1, 1970.
 */
public class TimeSpinner extends JPanel implements ItemSelectable {
   /**
    * Create a time spinner showing the current time.
    */
   public TimeSpinner() {
      spinner = new JSpinner(new SpinnerDateModel());
      spinner.setEditor(new JSpinner.DateEditor(spinner, "HH:mm:ss"));
      add(spinner);
      setDate(null);

      spinner.addChangeListener(new ChangeListener() {
         @Override
         public void stateChanged(ChangeEvent evt) {
            eventMgr.postEvent(new ItemEvent(
               TimeSpinner.this, ItemEvent.ITEM_STATE_CHANGED, getDate(), ItemEvent.SELECTED));
            eventMgr.postEvent(new ActionEvent(TimeSpinner.this,
               ActionEvent.ACTION_PERFORMED, "Time"));
         }
      });
   }

   /**
    * Set the time shown, the time of a date; null for the current time.
    */
   public void setDate(Date date) {
      Calendar cal = Calendar.getInstance();
      Calendar day = Calendar.getInstance();

      cal.setTime(date == null ? new Date() : date);
      day.clear();
      day.set(1970, Calendar.JANUARY, 1, cal.get(Calendar.HOUR_OF_DAY),
              cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
      spinner.setValue(day.getTime());
   }

   /**
    * Get the time shown, on January 1, 1970.
    */
   public Date getDate() {
      return (Date) spinner.getValue();
   }

   /**
    * Get the time of day, on January 1, 1970.
    */
   public Date getTimeOfDay() {
      return getDate();
   }

   /**
    * Get the time as shown.
    */
   public String getText() {
      return ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().getText();
   }

   /**
    * Set the width of the time field in columns.
    */
   public void setColumns(int cols) {
      ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setColumns(cols);
   }

   /**
    * @return the hour (0-11) within the half day.
    */
   public int getHour() {
      return get(Calendar.HOUR);
   }

   /**
    * @return the hour (0-23) within the day.
    */
   public int getHourOfDay() {
      return get(Calendar.HOUR_OF_DAY);
   }

   /**
    * @return the minute within the hour.
    */
   public int getMinute() {
      return get(Calendar.MINUTE);
   }

   /**
    * @return the second within the minute.
    */
   public int getSecond() {
      return get(Calendar.SECOND);
   }

   /**
    * @return Calendar.AM or Calendar.PM.
    */
   public int getAmPm() {
      return get(Calendar.AM_PM);
   }

   /**
    * Add a listener to the changes of the time.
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
    * Add a listener to the changes of the time.
    */
   @Override
   public void addItemListener(ItemListener l) {
      eventMgr.addItemListener(l);
   }

   /**
    * Remove an item listener.
    */
   @Override
   public void removeItemListener(ItemListener l) {
      eventMgr.removeItemListener(l);
   }

   /**
    * Get the time shown.
    */
   @Override
   public Object[] getSelectedObjects() {
      return new Object[] {getDate()};
   }

   private int get(int field) {
      Calendar cal = Calendar.getInstance();

      cal.setTime(getDate());
      return cal.get(field);
   }

   private JSpinner spinner;
   private EventMgr eventMgr = new EventMgr();
}
