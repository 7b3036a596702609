package fendato.sree.schedule;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.sree.SreeEnv;
import fendato.sree.internal.SUtil;
import fendato.util.KeyRing;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Principal;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScheduleTaskListTest {
   @TempDir
   static Path home;

   static String[] names(Vector tasks) {
      String[] names = new String[tasks.size()];

      for(int i = 0; i < names.length; i++) {
         names[i] = ((ScheduleTask) tasks.get(i)).getName();
      }

      return names;
   }

   /**
    * A task with a time condition saved by the scheduler is listed by the
    * repository for the console's task list (ScheduleManager asks the
    * server's engine), and a task the console adds through the engine joins
    * it in the scheduler's file.
    */
   @Test
   void timedTaskIsListedAndKeptWhenAnotherIsAdded() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      SUtil.clearRepletRepository();
      Principal admin = () -> "admin";

      ScheduleTask task = new ScheduleTask("daily");
      task.setOwner("admin");
      task.addCondition(TimeCondition.at(6, 30, 0));
      Vector tasks = new Vector();
      tasks.add(task);
      ScheduleManager manager = ScheduleManager.getScheduleManager();
      manager.save(tasks.elements());

      assertArrayEquals(new String[] {"daily"}, names(manager.getScheduleTasks(admin)));

      ScheduleTask task2 = new ScheduleTask("weekly");
      task2.setOwner("admin");
      task2.addCondition(TimeCondition.atDayOfWeek(2, 7, 0, 0));
      manager.setScheduleTask("weekly", task2, admin);

      assertArrayEquals(new String[] {"daily", "weekly"},
                        names(manager.getScheduleTasks(admin)));
   }

   /**
    * A task with a user condition and a user action is read back from the
    * schedule file with both.
    */
   @Test
   void userConditionAndActionAreReadBack(@TempDir Path dir) throws Exception {
      KeyRing.setDefaultKey(dir.toString());
      ReportEnv.setProperty("sree.home", dir.toString());
      SreeEnv.setProperty("sree.home", dir.toString());
      ScheduleTask task = new ScheduleTask("custom");
      task.setOwner("admin");
      task.addCondition(new DefaultUserCondition());
      task.addAction(new DefaultUserAction());
      Vector tasks = new Vector();
      tasks.add(task);
      ScheduleManager.getScheduleManager().save(tasks.elements());

      Path copy = Files.createDirectory(dir.resolve("copy"));
      Files.copy(dir.resolve("schedule.xml"), copy.resolve("schedule.xml"));
      KeyRing.setDefaultKey(copy.toString());
      ReportEnv.setProperty("sree.home", copy.toString());
      SreeEnv.setProperty("sree.home", copy.toString());
      task = ScheduleManager.getScheduleManager().getScheduleTask("custom");

      assertTrue(task.getCondition(0) instanceof DefaultUserCondition);
      assertTrue(task.getAction(0) instanceof DefaultUserAction);
   }
}
