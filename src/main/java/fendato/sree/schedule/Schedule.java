package fendato.sree.schedule;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Schedule is the interface to provide schedule interfaces for scheduler tasks.
 *
 */
public interface Schedule extends Remote, TestableRemote {
   /**
    * Start the scheduler. This starts the scheduler thread and allows scheduled tasks
    * to be executed at the scheduled time.
    */
   public void start() throws RemoteException;

   /**
    * Stop the scheduler. Calling this stops the scheduler thread preventing any tasks
    * from further execution. This does not cancel currently executing tasks.
    */
   public void stop() throws RemoteException;

   /**
    * Run the task now, on a seperate thread. This does not affect the scheduled task
    * timing, and the task will be executed immediately and the normally scheduled
    * time.
    * @param taskId the task id.
    */
   public void runNow(String taskId) throws RemoteException;

   /**
    * Stop the task immediately that is being executing out of the scheduled time.
    * @param taskId the task id.
    */
   public void stopNow(String taskId) throws RemoteException;

   /**
    * Check if the scheduler is running.
    */
   public boolean isRunning() throws RemoteException;
}
