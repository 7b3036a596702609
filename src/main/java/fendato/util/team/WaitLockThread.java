/*
 * Runs a loop that repeatedly calls the lock servant's doLock while the wait flag is set, keeping
 * the last returned request. When doLock returns null, it clears the cancel flag and disposes the
 * dialog. The wait flag starts false, so it must be set before starting.
 */
package fendato.util.team;

import fendato.util.GroupedThread;

import javax.swing.JDialog;

class WaitLockThread extends GroupedThread {
   void setWaitFlag(boolean waitFlag) {
      this.waitFlag = waitFlag;
   }

   boolean getCancelFlag() {
      return cancelFlag;
   }

   LockRequest getRequest() {
      return lockRequest;
   }

   WaitLockThread(LockServant lockServant, JDialog cancelDialog) {
      this.lockServant = lockServant;
      this.cancelDialog = cancelDialog;
   }

   public void run() {
      while(waitFlag) {
         lockRequest = lockServant.doLock();

         if(lockRequest == null) {
            cancelFlag = false;
            cancelDialog.dispose();
            break;
         }
      }
   }

   private volatile boolean waitFlag = false;
   /**
    * Stays true unless doLock returned null, so a wait stopped through the wait flag reads as
    * cancelled.
    */
   private volatile boolean cancelFlag = true;
   private LockServant lockServant;
   private LockRequest lockRequest;
   private JDialog cancelDialog;
}
