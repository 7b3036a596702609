package fendato.report.internal;

import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.XSessionManager;
import fendato.report.composition.WorksheetService;
import fendato.report.design.DesignView;
import fendato.uql.builder.XBuildView;
import fendato.uql.util.XUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeModel;

/**
 * Performer interface for design-time.
 *
 */
public abstract class DesignRuntime implements XUtil.RepletFinder {
   public static final String DATA_CHANGED = "__data_changed__";
   public static final String REPOSITORY_CHANGED = "__repository_changed__";

   /**
    * Get the design runtime of the system.
    */
   public static DesignRuntime getRuntime() {
      return runtime;
   }

   /**
    * Set the design runtime of the system.
    */
   public static void setRuntime(DesignRuntime runtime0) {
      // Only one runtime exists at a time. Passing null clears it but leaves the previous runtime
      // registered as the XUtil replet finder.
      runtime = runtime0;

      // let the replet finder find the replets through this runtime
      if(runtime != null) {
         XUtil.setRepletFinder(runtime);
      }
   }

   /**
    * Restart the reportmanager.
    */
   public abstract void restart();

   /**
    * Restart the index registry.
    */
   public void restartRegistry() {
   }

   /**
    * Get xsession manager.
    */
   public abstract XSessionManager getSessionManager();

   /**
    * Get query builder.
    */
   public abstract XBuildView getBuilder();

   /**
    * set a message in the status bar of the Designer.
    * @param message the message to be set
    */
   public abstract void setStatus(String message);

   /**
    * Set selected status.
    */
   public abstract void setSelected(Object obj, boolean selected);

   /**
    * Test if an object is selected.
    */
   public abstract boolean isSelected(Object obj);

   /**
    * Enable the components of the report it must be invoked after the report
    * is created and before it will be assigned to any ReportOutputModel
    */
   public abstract void setEnabled();

   public abstract Principal getPrincipal();

   /**
    * Get the design time report.
    */
   public abstract ReportSheet getCurrentReport();

   /**
    * Get the current file name.
    */
   public abstract String getFileName();

   /**
    * Get the worksheet service.
    */
   public abstract WorksheetService getWorksheetService();

   /**
    * Get design view.
    */
   public abstract DesignView getDesignView();

   /**
    * Open a report.
    * @return true if the report is opened.
    * @exception FileNotFoundException when file not found.
    */
   public abstract boolean open(Object report) throws FileNotFoundException;

   /**
    * Get link tree model.
    */
   public TreeModel getLinkModel() {
      return getLinkModel(null);
   }

   /**
    * Get link tree model.
    */
   public TreeModel getLinkModel(ReportSheet report) {
      // Returns null by default, so callers must handle a missing link model.
      return null;
   }

   /**
    * Get replet repository folders. Note that the dependent replets for the
    * replet should be returned prior to the replet. Otherwise the replet
    * that relies on the dependent replets will be deployed before the dependent
    * replets.
    */
   public String[] getRepletFolders() {
      // Returns an empty array rather than null when there are no folders.
      return new String[0];
   }

   /**
    * Listeners are held weakly, so registering one does not keep it alive. A listener equal to one
    * already registered is ignored.
    */
   public synchronized void addActionListener(ActionListener l) {
      for(int i = 0; i < listeners.size(); i++) {
         if(l.equals(((WeakReference) listeners.get(i)).get())) {
            return;
         }
      }

      WeakReference ref = new WeakReference(l);
      listeners.add(ref);
   }

   /**
    * Removes only the first entry whose listener equals l. Entries whose listener has been
    * collected stay in the list until the next fireEvent.
    */
   public synchronized void removeActionListener(ActionListener l) {
      for(int i = 0; i < listeners.size(); i++) {
         if(l.equals(((WeakReference) listeners.get(i)).get())) {
            listeners.remove(i);
            return;
         }
      }
   }

   public void fireEvent(String cmd) {
      ActionEvent e = new ActionEvent(this, 0, cmd);

      Object[] refs;

      synchronized(this) {
         refs = listeners.toArray();
      }

      // Iterates backwards over a copy of the entries, removing collected entries from the list.
      // Listeners are therefore notified in reverse order of registration.
      for(int i = refs.length - 1; i >= 0; i--) {
         WeakReference ref = (WeakReference) refs[i];
         ActionListener l = (ActionListener) ref.get();

         if(l == null) {
            synchronized(this) {
               listeners.remove(ref);
            }

            continue;
         }

         // An exception from one listener is logged and does not stop the remaining listeners from
         // being notified.
         try {
            l.actionPerformed(e);
         }
         catch(Exception ex) {
            ReportLog.print(ex, ReportLog.ERROR);
         }
      }
   }

   private static DesignRuntime runtime = null;
   private List listeners = new ArrayList();
}
