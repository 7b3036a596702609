/*
 * Checks that a new calendar's labels, read in component order, begin with days 1, 2 and 3.
 */
package fendato.widget;

import org.junit.jupiter.api.Test;

import javax.swing.JLabel;

import static org.junit.jupiter.api.Assertions.*;

class SCalendarTest {
   /**
    * A new calendar shows the days of the current month.
    */
   @Test
   void newCalendarShowsDays() {
      SCalendar cal = new SCalendar();
      StringBuilder days = new StringBuilder();

      // Skips the first seven components and casts each later one to JLabel.
      for(int i = 7; i < cal.getComponentCount(); i++) {
         days.append(((JLabel) cal.getComponent(i)).getText()).append(' ');
      }

      assertTrue(days.toString().trim().startsWith("1 2 3 "), days.toString());
   }
}
