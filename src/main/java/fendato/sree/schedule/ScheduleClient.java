package fendato.sree.schedule;

import fendato.sree.SreeEnv;
import fendato.sree.internal.SUtil;

import java.rmi.Naming;

/**
 * The client of the scheduler. It controls the scheduler of this process, or,
 * when scheduler.rmi.host names another host, the ScheduleServer bound there
 * in the RMI registry at scheduler.rmi.port.
 */
public class ScheduleClient {
   /**
    * Get the schedule client.
    */
   public static synchronized ScheduleClient getScheduleClient() {
      if(client == null) {
         client = new ScheduleClient();
      }

      return client;
   }

   /**
    * Constructor.
    */
   public ScheduleClient() {
   }

   /**
    * Check if the scheduler is running.
    */
   public boolean isRunning() {
      return isRunning(0L);
   }

   /**
    * Check if the scheduler is running, waiting up to a time for it to
    * come up.
    * @param wait the milliseconds to wait.
    */
   public boolean isRunning(long wait) {
      long end = System.currentTimeMillis() + wait;

      while(true) {
         boolean running;

         try {
            Schedule remote = getRemote();
            // getScheduler() would make one with the multicast defaults for a later start()
            running = remote != null ? remote.isRunning() :
               Scheduler.scheduler != null && Scheduler.getScheduler().isRunning();
         }
         catch(Exception ex) {
            running = false;
         }

         if(running || System.currentTimeMillis() >= end) {
            return running;
         }

         try {
            Thread.sleep(50);
         }
         catch(InterruptedException ex) {
            return false;
         }
      }
   }

   /**
    * Start the scheduler.
    */
   public void startServer() throws Exception {
      Schedule remote = getRemote();

      if(remote != null) {
         remote.start();
      }
      else {
         SUtil.startScheduler();
      }
   }

   /**
    * Stop the scheduler.
    */
   public void stopServer() throws Exception {
      Schedule remote = getRemote();

      if(remote != null) {
         remote.stop();
      }
      else {
         SUtil.stopScheduler();
      }
   }

   /**
    * Run a task now.
    */
   public void runNow(String task) throws Exception {
      Schedule remote = getRemote();

      if(remote != null) {
         remote.runNow(task);
      }
      else {
         Scheduler.runNow(task);
      }
   }

   /**
    * Stop a running task.
    */
   public void stopNow(String task) throws Exception {
      Schedule remote = getRemote();

      if(remote != null) {
         remote.stopNow(task);
      }
      else {
         Scheduler.stopNow(task);
      }
   }

   /**
    * Get the remote scheduler, or null if the scheduler runs in this process.
    */
   private Schedule getRemote() throws Exception {
      String host = SreeEnv.getProperty("scheduler.rmi.host");

      if(host == null || host.length() == 0) {
         return null;
      }

      String port = SreeEnv.getProperty("scheduler.rmi.port", "1099");
      return (Schedule) Naming.lookup("//" + host + ":" + port + "/" +
                                      ScheduleServer.NAME);
   }

   private static ScheduleClient client;
}
