package fendato.sree.schedule;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.sree.RepletRegistry;
import fendato.sree.RepletRequest;
import fendato.sree.SreeEnv;
import fendato.sree.internal.SUtil;
import fendato.sree.web.ServletRepositoryTest;
import fendato.util.KeyRing;

import java.io.File;
import java.nio.file.Files;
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

   static final CountDownLatch started = new CountDownLatch(1);

   /**
    * The action of a long task: it runs until it is interrupted.
    */
   public static class WaitAction extends NoteAction {
      @Override
      public void run(Principal user) {
         started.countDown();

         try {
            Thread.sleep(60000);
         }
         catch(InterruptedException ex) {
            // the scheduler stops
         }
      }
   }

   /**
    * The activity file the scheduler keeps holds its tasks while it runs,
    * after it stops (while a task runs) and after it starts again.
    */
   @Test
   void activityFileKeepsItsTasksAcrossARestart() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      Vector tasks = new Vector();

      for(String name : new String[] {"weekly", "monthly"}) {
         ScheduleTask task = new ScheduleTask(name);
         task.setOwner("admin");
         task.addCondition(TimeCondition.at(new Date(System.currentTimeMillis() + 3600000)));
         task.addAction(new NoteAction());
         tasks.add(task);
      }

      ScheduleTask task = new ScheduleTask("long");
      task.setOwner("admin");
      task.addCondition(TimeCondition.at(new Date(System.currentTimeMillis() + 1000)));
      task.addAction(new WaitAction());
      tasks.add(task);
      ScheduleManager.getScheduleManager().save(tasks.elements());
      File file = home.resolve("schedule-activity.xml").toFile();

      for(int run = 0; run < 2; run++) {
         Scheduler.start("test");

         try {
            assertTrue(ScheduleClient.getScheduleClient().isRunning(30000));

            for(int i = 0; i < 300 && !holdsTasks(file); i++) {
               Thread.sleep(100);
            }

            assertTrue(holdsTasks(file), "running");
            assertTrue(run > 0 || started.await(30, TimeUnit.SECONDS));
         }
         finally {
            Scheduler.stop();
         }

         // the activity writer has written the statuses of the stopped scheduler
         assertFalse(Thread.getAllStackTraces().keySet().stream()
            .anyMatch(t -> t.getName().equals("logWriter")), "writer left running");
         assertTrue(holdsTasks(file), "stopped");
      }
   }

   /**
    * The client of a scheduler server elsewhere (scheduler.rmi.host) stops
    * and starts it, and answers the state the server has.
    */
   @Test
   void remoteClientAnswersTheServersState() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());

      try(java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
         SreeEnv.setProperty("scheduler.rmi.port", "" + socket.getLocalPort());
      }

      ScheduleServer.main(new String[0]);
      SreeEnv.setProperty("scheduler.rmi.host", "localhost");

      try {
         ScheduleClient client = new ScheduleClient();
         assertTrue(client.isRunning(30000));
         client.stopServer();
         assertFalse(client.isRunning());
         client.startServer();
         assertTrue(client.isRunning(30000));
      }
      finally {
         SreeEnv.setProperty("scheduler.rmi.host", "");
         System.clearProperty("ScheduleServer");
         Scheduler.stop();
      }
   }

   private static boolean holdsTasks(File file) throws Exception {
      String text = file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
      return text.contains("name=\"weekly\"") && text.contains("name=\"monthly\"");
   }
}
