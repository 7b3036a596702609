package fendato.sree.schedule;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.sree.RepletRegistry;
import fendato.sree.RepletRequest;
import fendato.sree.SreeEnv;
import fendato.sree.internal.SUtil;
import fendato.sree.web.ServletRepositoryTest;
import fendato.util.KeyRing;

import java.nio.file.Path;
import java.security.Principal;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import printer.PrintedText;

class SchedulerTest {
   @TempDir
   static Path home;

   static final CountDownLatch ran = new CountDownLatch(1);
   static volatile Principal runAs;

   /**
    * The action of the task: it notes that it ran and for whom.
    */
   public static class NoteAction implements UserAction {
      @Override
      public void run(Principal user) {
         runAs = user;
         ran.countDown();
      }

      @Override
      public String getLabel() {
         return "note";
      }

      @Override
      public RepletRequest getRepletRequest() {
         return request;
      }

      @Override
      public void setRepletRequest(RepletRequest request) {
         this.request = request;
      }

      private RepletRequest request;
   }

   /**
    * A task saved in the schedule file is loaded by the scheduler, which
    * runs its action as the task's owner when its time comes, also after the
    * console asked whether it runs.
    */
   @Test
   void savedTaskRunsItsActionWhenDue() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());

      ScheduleTask task = new ScheduleTask("nightly");
      task.setOwner("admin");
      task.addCondition(TimeCondition.at(new Date(System.currentTimeMillis() + 2000)));
      task.addAction(new NoteAction());
      Vector tasks = new Vector();
      tasks.add(task);
      ScheduleManager.getScheduleManager().save(tasks.elements());

      // the console asks whether the scheduler runs before it starts it
      assertFalse(ScheduleClient.getScheduleClient().isRunning());
      Scheduler.start("test");

      try {
         assertTrue(ran.await(60, TimeUnit.SECONDS), "the task did not run");
         assertEquals("admin", runAs.getName());
      }
      finally {
         Scheduler.stop();
      }
   }

   /**
    * A task whose action prints a report on a printer of the server, here the
    * stand-in printer: when the task is due, the printer's file holds the
    * report's text.
    */
   @Test
   void printActionPrintsTheReport() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      RepletRegistry.clear();
      SUtil.clearRepletRepository();
      RepletRegistry reg = RepletRegistry.getRegistry();
      reg.register("Regions", ServletRepositoryTest.RegionReplet.class.getName(),
                   null, null, null, null, null);
      reg.save();

      ScheduleTask task = new ScheduleTask("print regions");
      task.setOwner("admin");
      task.addCondition(TimeCondition.at(new Date(System.currentTimeMillis() + 2000)));
      RepletAction action = new RepletAction("Regions", null);
      action.setPrinters(new String[] {"Postscript output"});
      task.addAction(action);
      Vector tasks = new Vector();
      tasks.add(task);
      ScheduleManager.getScheduleManager().save(tasks.elements());

      Path paper = home.resolve("task.ps");
      System.setProperty("printer.file", paper.toString());
      Scheduler.start("test");

      try {
         String text = PrintedText.read(paper);
         assertTrue(text.contains("Regional totals") && text.contains("South") &&
                    text.contains("800"), text);
      }
      finally {
         Scheduler.stop();
         System.clearProperty("printer.file");
      }
   }
}
