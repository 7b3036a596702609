package fendato.sree.schedule;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

/**
 * The scheduler as a remote object: it runs the scheduler of this process
 * and binds itself in the RMI registry at scheduler.rmi.port (created if
 * none runs), so that a ScheduleClient elsewhere can control it.
 * <pre>java -Dsree.home=DIR fendato.sree.schedule.ScheduleServer</pre>
 */
public class ScheduleServer extends UnicastRemoteObject implements Schedule {
   /**
    * The name the server is bound under.
    */
   public static final String NAME = "ScheduleServer";

   /**
    * Constructor.
    */
   public ScheduleServer() throws RemoteException {
      super();
   }

   /**
    * Start the scheduler.
    */
   @Override
   public void start() throws RemoteException {
      try {
         Scheduler.start();
      }
      catch(Exception ex) {
         throw new RemoteException("Failed to start the scheduler", ex);
      }
   }

   /**
    * Stop the scheduler.
    */
   @Override
   public void stop() throws RemoteException {
      try {
         Scheduler.stop();
      }
      catch(Exception ex) {
         throw new RemoteException("Failed to stop the scheduler", ex);
      }
   }

   /**
    * Run a task now.
    */
   @Override
   public void runNow(String taskId) throws RemoteException {
      try {
         Scheduler.runNow(taskId);
      }
      catch(Exception ex) {
         throw new RemoteException("Failed to run " + taskId, ex);
      }
   }

   /**
    * Stop a running task.
    */
   @Override
   public void stopNow(String taskId) throws RemoteException {
      try {
         Scheduler.stopNow(taskId);
      }
      catch(Exception ex) {
         throw new RemoteException("Failed to stop " + taskId, ex);
      }
   }

   /**
    * Check if the scheduler of this process is running.
    */
   @Override
   public boolean isRunning() throws RemoteException {
      return Scheduler.scheduler != null && Scheduler.getScheduler().isRunning();
   }

   /**
    * Start the scheduler and bind it in the registry.
    */
   public static void main(String[] args) throws Exception {
      System.setProperty("ScheduleServer", "true");
      int port = Integer.parseInt(SreeEnv.getProperty("scheduler.rmi.port", "1099"));
      Registry registry;

      try {
         registry = LocateRegistry.createRegistry(port);
      }
      catch(RemoteException ex) {
         registry = LocateRegistry.getRegistry(port);
      }

      ScheduleServer server = new ScheduleServer();
      registry.rebind(NAME, server);
      server.start();
      SreeLog.print("Schedule server bound at port " + port, SreeLog.INFO);
   }
}
