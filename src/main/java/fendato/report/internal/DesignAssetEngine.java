/*
 * Asset engine for the designer that chooses a database-backed local storage or a remote storage
 * and, in design time, queues a recurring heartbeat on it. It adds scope 2, whose storage comes
 * from the report currently open in the runtime; that storage is wrapped so any change marks the
 * design view as changed. Dependencies on an entry are found by serializing the open report to
 * template bytes and checking whether it contains the entry. dispose removes the heartbeat task
 * from the timed queue.
 */
package fendato.report.internal;

import fendato.report.ReportEnv;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.design.DesignView;
import fendato.report.io.TemplateFormatter;
import fendato.uql.XQueryRepository;
import fendato.uql.asset.AbstractAssetEngine;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.ReportEntry;
import fendato.uql.asset.ReportManager;
import fendato.uql.schema.XTypeNode;
import fendato.util.DBIndexedStorage;
import fendato.util.IndexedStorage;
import fendato.util.IndexedStorageWrapper;
import fendato.util.RemoteIndexedStorage;
import fendato.util.TimedQueue;
import fendato.util.Tool;
import fendato.util.gui.DesignEnv;

import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.security.Principal;
import java.util.Arrays;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * DesignAssetEngine provides utility methods to load/save entries from
 * storage.
 */
public class DesignAssetEngine extends AbstractAssetEngine {
   /**
    * Constructor.
    */
   public DesignAssetEngine(DesignRuntime runtime) {
      this.runtime = runtime;
      scopes = new int[] {1, 2};
      Arrays.sort(scopes);

      try {
         // Local storage is used outside design time, or in design time when team.resource.local
         // is "true", which is also its default; any other value selects the remote storage.
         boolean b = !ReportEnv.isDesignTime() ||
            "true".equals(DesignEnv.getProperty("team.resource.local", "true"));

         if(b) {
            istore = DBIndexedStorage.getIndexedStorage();
            ReportLog.print("Load asset from " + istore, ReportLog.INFO);
         }
         else {
            String url = DesignEnv.getProperty("team.remote.url", "http://localhost:8080/sree/team");
            String user = DesignEnv.getProperty("team.remote.user", "admin");
            String pwd = DesignEnv.getProperty("team.remote.pass", Tool.hashPassword("admin"));
            istore = new RemoteIndexedStorage(url, user, pwd);
         }

         // Outside design time the constructor returns here, so no heartbeat task is queued.
         if(!ReportEnv.isDesignTime()) {
            return;
         }

         // A non-numeric period makes parseInt throw; the catch below logs it and no heartbeat is
         // queued.
         int period = Integer.parseInt(DesignEnv.getProperty("team.heartbeat.period", "" + (8 * 1000)));

         runnable = new TimedQueue.TimedRunnable(period) {
               public void run() {
                  istore.heartbeat();
               }

               public boolean isRecurring() {
                  return true;
               }
         };

         // Kept in a field so dispose can take the same task off the queue.
         TimedQueue.add(runnable);
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }

      // Called by the scope 2 wrapper on every change; it marks the current design view as changed
      // and does nothing when there is no runtime or no view.
      listener = new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            DesignView view = (DesignAssetEngine.this.runtime == null) ? null :
               DesignAssetEngine.this.runtime.getDesignView();

            if(view != null) {
               view.setChanged(true);
            }
         }
      };
   }

   /**
    * Check if the specified scope is supported.
    */
   public boolean supportsScope(int scope) throws Exception {
      // Scope 2 lives inside the open report, so it is only offered while the runtime has a
      // current report.
      if(scope == 2 &&
         (runtime == null || runtime.getCurrentReport() == null))
      {
         return false;
      }

      return super.supportsScope(scope);
   }

   /**
    * Get the indexed storage for the specified asset entry.
    */
   @Override
   protected IndexedStorage getStorage(AssetEntry entry) throws Exception {
      ReportSheet report = runtime == null ? null : runtime.getCurrentReport();

      // Dropping the cache when no report is open makes the next report get a fresh wrapper.
      if(report == null) {
         lreport = null;
         lwrapper = null;
      }

      if(entry.getScope() == 2) {
         if(report == null) {
            return null;
         }

         // Identity comparison: one wrapper is built per report object and reused; opening another
         // report builds a new wrapper and registers the change listener on it.
         if(lreport != report) {
            lreport = report;

            IndexedStorage storage = getStorage(report);
            lwrapper = new IndexedStorageWrapper(storage);
            lwrapper.addChangeListener(listener);
         }

         return lwrapper;
      }

      return super.getStorage(entry);
   }

   /**
    * Create a finder for the dependencies of the currently editing report.
    */
   @Override
   protected ReportSheetDependencyFinder createFinder() {
      // Report-scope dependencies are looked up in the report being edited, not in stored reports.
      return new ReportSheetDependencyFinder() {
         @Override
         protected ReportEntry[] getReportScopeDependencies(AssetEntry entry) throws Exception {
            ReportSheet report = runtime == null ? null : runtime.getCurrentReport();

            if(report == null) {
               return new ReportEntry[0];
            }

            // In-memory entry named "editing" whose type is always 1.
            ReportEntry entry2 = new ReportEntry("editing", null) {
               @Override
               public int getType() {
                  return 1;
               }
            };
            // The open report is serialized again on every call, so unsaved edits count as
            // dependencies.
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            new TemplateFormatter(output).write(report);
            output.flush();
            entry2.setReport(output.toByteArray());

            // Gives at most one entry, the editing report, when its bytes contain the asset entry.
            return entry2.containsAssetEntry(entry) ? new ReportEntry[] {entry2} : new ReportEntry[0];
         }
      };
   }

   /**
    * Get the report manager.
    */
   protected synchronized ReportManager getReportManager(String path) {
      // Synchronized lazy creation: one manager is shared for all paths, and the path is ignored.
      if(rmanager == null) {
         rmanager = new DesignReportManager();
      }

      return rmanager;
   }

   /**
    * Get the dependency file name.
    */
   protected String getDependencyFileName() {
      return "designer_dependency";
   }

   /**
    * Get the output type of a data source or query.
    */
   protected XTypeNode getOutputType(String id, XQueryRepository xrep,
                                     boolean all, Principal user)
      throws Exception
   {
      // Output types come from the design session rather than from this engine.
      return DesignSession.getDesignSession().getOutputType(id, xrep, all, user);
   }

   /**
    * Check if a query is accessible.
    */
   protected boolean checkQueryPermission(String dname, Principal user) {
      // Every query name is allowed for every user.
      return true;
   }

   /**
    * Check if a data source is accessible.
    */
   protected boolean checkDataSourcePermission(String dname, Principal user) {
      // Every data source name is allowed for every user.
      return true;
   }

   /**
    * Get the query repository is in use.
    */
   public XQueryRepository getLocalQueryRepository(String path) {
      // The open report serves as the query repository for any path; null when there is no runtime
      // or no open report.
      return runtime == null ? null : runtime.getCurrentReport();
   }

   /**
    * Dispose this engine.
    */
   @Override
   public void dispose() {
      super.dispose();

      // The task is null when the constructor returned early or failed before queuing it.
      if(runnable != null) {
         TimedQueue.remove(runnable);
      }
   }

   /**
    * Add a property listener. The event of the listener is executed when the
    * storage is refreshed after the storage is changed by another client.
    * @param lner the listener.
    */
   public void addRefreshedListener(PropertyChangeListener lner) {
      // istore stays null if creating the storage threw, so this does nothing then.
      if(istore != null) {
         istore.addRefreshedListener(lner);
      }
   }

   /**
    * Remove a property listener.
    * @param lner the listener.
    */
   public void removeRefreshedListener(PropertyChangeListener lner) {
      if(istore != null) {
         istore.removeRefreshedListener(lner);
      }
   }

   private DesignRuntime runtime;
   private ReportManager rmanager;
   private ChangeListener listener;
   /**
    * Report whose scope 2 wrapper is cached in lwrapper; both are cleared together when no report
    * is open.
    */
   private ReportSheet lreport;
   private IndexedStorageWrapper lwrapper;
   private TimedQueue.TimedRunnable runnable;
}
