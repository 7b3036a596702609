package fendato.widget;

import fendato.widget.util.EventMgr;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormatSymbols;
import java.util.Calendar;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The days of a month in a grid under the names of the week days. A click
 * selects a day (an item event), a double click picks it (an action event).
 */
public class SCalendar extends JPanel implements ItemSelectable {
   /**
    * Create a calendar of the current month.
    */
   public SCalendar() {
      super(new GridLayout(7, 7, 1, 1));

      Calendar cal = Calendar.getInstance();

      year = cal.get(Calendar.YEAR);
      month = cal.get(Calendar.MONTH);

      for(int i = 0; i < 7; i++) {
         heads[i] = new JLabel("", SwingConstants.CENTER);
         add(heads[i]);
      }

      for(int i = 0; i < days.length; i++) {
         days[i] = new JLabel("", SwingConstants.CENTER);
         days[i].setOpaque(true);
         days[i].addMouseListener(dayListener);
         add(days[i]);
      }

      setTitle(2);
      refresh();
   }

   /**
    * Set how many letters of the week day names are shown.
    */
   public void setTitle(int letters) {
      String[] names = new DateFormatSymbols().getShortWeekdays();

      for(int i = 0; i < 7; i++) {
         String name = names[Calendar.SUNDAY + i];

         heads[i].setText(name.length() > letters ? name.substring(0, letters) : name);
      }
   }

   /**
    * Set the year shown.
    */
   public void setYear(int year) {
      this.year = year;
      refresh();
   }

   /**
    * Set the month shown (0 is January).
    */
   public void setMonth(int month) {
      this.month = month;
      refresh();
   }

   /**
    * Select the days from start to end (days of month), kept within the
    * days of the month shown; 0 selects none.
    */
   public void select(int start, int end) {
      int max = getDaysInMonth();

      this.start = Math.min(start, max);
      this.end = Math.min(end, max);
      refresh();
   }

   /**
    * Get the first day selected, 0 if none.
    */
   public int getStartDay() {
      return start;
   }

   /**
    * Get the last day selected, 0 if none.
    */
   public int getEndDay() {
      return end;
   }

   /**
    * Get the days selected.
    */
   @Override
   public Object[] getSelectedObjects() {
      return start > 0 ? new Object[] {Integer.valueOf(start)} : null;
   }

   /**
    * Add a listener to the day selected.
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
    * Add a listener to the day picked with a double click.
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

   private int getDaysInMonth() {
      Calendar cal = Calendar.getInstance();

      cal.clear();
      cal.set(year, month, 1);
      return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
   }

   /**
    * Lay the days of the month out in the grid.
    */
   private void refresh() {
      Calendar cal = Calendar.getInstance();

      cal.clear();
      cal.set(year, month, 1);

      int first = cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
      int count = getDaysInMonth();

      for(int i = 0; i < days.length; i++) {
         int day = i - first + 1;
         boolean in = day >= 1 && day <= count;
         boolean sel = in && day >= start && day <= end;

         days[i].setText(in ? Integer.toString(day) : "");
         days[i].setBackground(sel ? Color.blue : getBackground());
         days[i].setForeground(sel ? Color.white : getForeground());
      }
   }

   private MouseAdapter dayListener = new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent evt) {
         String text = ((JLabel) evt.getSource()).getText();

         if(text.length() == 0) {
            return;
         }

         int day = Integer.parseInt(text);

         select(day, day);
         eventMgr.postEvent(new ItemEvent(SCalendar.this, ItemEvent.ITEM_STATE_CHANGED,
                                          Integer.valueOf(day), ItemEvent.SELECTED));

         if(evt.getClickCount() > 1) {
            eventMgr.postEvent(new ActionEvent(SCalendar.this,
                                               ActionEvent.ACTION_PERFORMED, text));
         }
      }
   };

   private JLabel[] heads = new JLabel[7];
   private JLabel[] days = new JLabel[42];
   private EventMgr eventMgr = new EventMgr();
   private int year, month;
   private int start = 0, end = 0;
}
