package fendato.util.team;

import fendato.report.ReportLog;
import fendato.util.Catalog;
import fendato.util.Tool;
import fendato.util.gui.Common2D;
import fendato.util.gui.GuiTool;

import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.net.InetAddress;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * TeamUtil is a collection of utility methods for teamwrok.
 */
public class TeamUtil {
   /**
    * Do lock.
    * @param servant servant that executes lock.
    * @param comp its owner component.
    * @param wait flag to indicate if retry to get lock.
    * @return the pending lock request, null if the lock is obtained.
    */
   public static LockRequest doLock(LockServant servant, Component comp,
                                    boolean wait)
   {
      return doLock(servant, comp, wait, true);
   }

   /**
    * Do lock.
    * @param servant servant that executes lock.
    * @param comp its owner component.
    * @param wait flag to indicate if retry to get lock.
    * @param msg flag to indicate if need to show message when failed to get lock.
    * @return the pending lock request, null if the lock is obtained.
    */
   public static LockRequest doLock(LockServant servant, Component comp,
                                    boolean wait, boolean msg)
   {
      // A null request from the servant means the lock was obtained.
      LockRequest lreq = servant.doLock();
      boolean cancel = false;

      if(lreq != null && wait) {
         Lock lock = LockRepository.Center.
            getRepository(lreq.getType()).getLock(lreq.getType(), lreq.getPath());
         // The message names the current holder of the lock, if it is still held.
         String msg2 = Catalog.getCatalog().getString(
            "designer.team.lock.waitLock", lock == null ? "" : lock.getUser(),
            lock == null ? "" : lock.getAddr());
         Object[] options = new Object[] {"Cancel"};

         JDialog dlg = new JOptionPane(msg2, JOptionPane.PLAIN_MESSAGE,
            JOptionPane.YES_NO_CANCEL_OPTION, null, options, options[0]).createDialog(
            Common2D.findFrame(comp), Catalog.getCatalog().getString("Warning"));
         // The thread keeps retrying while the modal dialog is shown; its result and cancel flag
         // are read once the dialog returns.
         WaitLockThread thr = new WaitLockThread(servant, dlg);
         thr.setWaitFlag(true);
         thr.start();
         dlg.setSize(340, 100);
         Tool.show(dlg);
         thr.setWaitFlag(false);

         lreq = thr.getRequest();
         cancel = thr.getCancelFlag();
         thr = null;
      }

      // On failure without cancel, the servant's doUnlock always runs; the message is optional. On
      // cancel, neither happens.
      if(lreq != null && !cancel) {
         if(msg) {
            GuiTool.showMessageDialog(Common2D.findFrame(comp),
               Catalog.getCatalog().getString("designer.team.lock.notGet",
               lreq.getPath()), Catalog.getCatalog().getString("Warning"),
               2);
         }

         servant.doUnlock();
      }

      return lreq;
   }

   /**
    * Check if the current addr and user is locking the path.
    * @param type lock type.
    * @param path lock path.
    * @return true if locking, false otherwise.
    */
   public static boolean checkUser(String type, String path) {
      return checkUser(LockRepository.Center.getRepository(type).
         getLock(type, path));
   }

   /**
    * Check if the current addr and user is holding a lock.
    * @param lock a lock.
    * @return true if locking, false otherwise.
    */
   public static boolean checkUser(Lock lock) {
      // Both the host address and the OS user name of this JVM must match.
      return lock != null && lock.getAddr().equals(getAddrUser()[0]) &&
         lock.getUser().equals(getAddrUser()[1]);
   }

   /**
    * Get the green lock image.
    */
   public synchronized static Image getGreenLockImage() {
      // A virtual repository has no lock images, so callers get null.
      if(LockRepository.Center.isVirtual()) {
         return null;
      }

      // Loaded lazily once; the method is synchronized so concurrent callers share one image.
      if(greenLockImage == null) {
         try {
            URL url = TeamUtil.class.getResource(
               "/fendato/widget/images/lock_green.gif");
            greenLockImage = Toolkit.getDefaultToolkit().getImage(url);
         }
         catch(Exception exc) {
            ReportLog.print(exc, ReportLog.ERROR);
         }
      }

      return greenLockImage;
   }

   /**
    * Get the red lock image.
    */
   public synchronized static Image getRedLockImage() {
      if(LockRepository.Center.isVirtual()) {
         return null;
      }

      if(redLockImage == null) {
         try {
            URL url = TeamUtil.class.getResource(
               "/fendato/widget/images/lock_red.gif");
            redLockImage = Toolkit.getDefaultToolkit().getImage(url);
         }
         catch(Exception exc) {
            ReportLog.print(exc, ReportLog.ERROR);
         }
      }

      return redLockImage;
   }

   /**
    * Get current addr and user.
    * @return arr[0] is addr, arr[1] is user.
    */
   public synchronized static String[] getAddrUser() {
      // Computed once and cached. If getLocalHost fails, the entries stay null and are never
      // retried, so checkUser then matches no lock.
      if(addruser == null) {
         try {
            addruser = new String[2];
            InetAddress local = InetAddress.getLocalHost();
            addruser[0] = local.getHostAddress();
            // "who" is used when user.name is not set.
            addruser[1] = System.getProperty("user.name", "who");
         }
         catch(Exception exc) {
            ReportLog.print(exc, ReportLog.ERROR);
         }
      }

      return addruser;
   }

   private static String[] addruser;
   private static Image greenLockImage;
   private static Image redLockImage;
}
