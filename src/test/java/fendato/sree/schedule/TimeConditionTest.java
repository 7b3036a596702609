/*
 * Checks how TimeCondition and ScheduleTask compute the next run time and decide when a task is
 * due, using fixed UTC instants so that results do not depend on the machine's zone.
 */
package fendato.sree.schedule;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

public class TimeConditionTest {
   private static long time(int y, int m, int d, int h, int min) {
      Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      // clear zeroes every field, milliseconds included, so equal arguments always give equal
      // instants.
      cal.clear();
      cal.set(y, m, d, h, min, 0);
      return cal.getTimeInMillis();
   }

   private static TimeCondition utc(TimeCondition cond) {
      cond.setTimeZone(TimeZone.getTimeZone("UTC"));
      return cond;
   }

   @Test
   public void nextRunOfDailyWeeklyMonthly() {
      // 2026-12-17 is a Thursday
      long now = time(2026, Calendar.DECEMBER, 17, 10, 0);
      TimeCondition daily = utc(TimeCondition.at(9, 30, 0));
      // Now is 10:00, past 9:30, so the next run falls on the following day, the 18th.
      assertEquals(time(2026, Calendar.DECEMBER, 18, 9, 30), daily.getRetryTime(now));
      daily.setWeekdayOnly(true);
      // From Friday the 18th at 10:00, weekday-only skips the 19th and 20th and lands on Monday
      // the 21st.
      assertEquals(time(2026, Calendar.DECEMBER, 21, 9, 30),
                   daily.getRetryTime(time(2026, Calendar.DECEMBER, 18, 10, 0)));

      TimeCondition weekly = utc(TimeCondition.atDayOfWeek(Calendar.MONDAY, 8, 0, 0));
      assertEquals(time(2026, Calendar.DECEMBER, 21, 8, 0), weekly.getRetryTime(now));

      TimeCondition monthly = utc(TimeCondition.atDayOfMonth(31, 1, 0, 0));
      monthly.setMonthsOfYear(new int[] {Calendar.FEBRUARY});
      // February 2027 has only 28 days, so a run set for day 31 falls on the 28th.
      assertEquals(time(2027, Calendar.FEBRUARY, 28, 1, 0), monthly.getRetryTime(now));

      TimeCondition once = TimeCondition.at(new java.util.Date(now - 1000));
      // A one-time date that has already passed has no next run, reported as -1.
      assertEquals(-1, once.getRetryTime(now));
   }

   @Test
   public void checkIsMetJustAfterTheRunTime() {
      TimeCondition daily = utc(TimeCondition.at(9, 30, 0));
      assertTrue(daily.check(time(2026, Calendar.DECEMBER, 17, 9, 30) + 500));
      // Half a second after 9:30 counts as met; ten minutes after does not.
      assertFalse(daily.check(time(2026, Calendar.DECEMBER, 17, 9, 40)));
   }

   @Test
   public void taskRunsOnCompletionOfItsDependency() {
      ScheduleTask task = new ScheduleTask("b");
      task.addCondition(new CompletionCondition("a"));
      assertEquals("a", task.getDependency().nextElement());
      assertEquals(-1, task.getRetryTime(1000));
      task.setComplete("a", true);
      // Once a is marked complete the task is due at once, so the retry time equals the time
      // passed in, and check is true on the first call only.
      assertEquals(1000, task.getRetryTime(1000));
      assertTrue(task.check(1000));
      assertFalse(task.check(1000));
   }

   @Test
   public void taskTellsItIsRunningOnlyDuringItsActions() throws Throwable {
      ScheduleTask task = new ScheduleTask("t");
      boolean[] seen = new boolean[1];
      // The action records isRunning from inside run, so seen[0] shows the state during the
      // action.
      task.addAction(user -> seen[0] = task.isRunning());
      assertFalse(task.isRunning());
      task.run(null);
      assertTrue(seen[0]);
      assertFalse(task.isRunning());
   }
}
