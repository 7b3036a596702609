package fendato.report.composition;

import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.uql.asset.AbstractSheet;
import fendato.uql.asset.AssetEntry;
import fendato.uql.viewsheet.Viewsheet;

import java.security.Principal;
import java.util.Hashtable;

/**
 * RuntimeViewsheet is a viewsheet opened by a user, with the runtime
 * worksheet its data comes from.
 */
public class RuntimeViewsheet extends RuntimeSheet {
   /**
    * Create a runtime viewsheet.
    * @param entry the entry the viewsheet was opened from.
    * @param vs the viewsheet.
    * @param user the user who opened the viewsheet.
    */
   public RuntimeViewsheet(AssetEntry entry, Viewsheet vs, Principal user) {
      super(entry, user);
      this.vs = vs;
   }

   /**
    * Get the viewsheet.
    */
   public Viewsheet getViewsheet() {
      return vs;
   }

   /**
    * Get the sheet.
    */
   public AbstractSheet getSheet() {
      return vs;
   }

   /**
    * Replace the viewsheet.
    */
   protected void setSheet(AbstractSheet sheet) {
      vs = (Viewsheet) sheet;
   }

   /**
    * Get the runtime worksheet the viewsheet's data comes from.
    */
   public RuntimeWorksheet getRuntimeWorksheet() {
      return rws;
   }

   /**
    * Set the runtime worksheet the viewsheet's data comes from.
    */
   public void setRuntimeWorksheet(RuntimeWorksheet rws) {
      this.rws = rws;
   }

   /**
    * Get the time the viewsheet's data was last refreshed.
    */
   public long getTouchTimestamp() {
      return touchts;
   }

   /**
    * Set the time the viewsheet's data was last refreshed.
    */
   public void setTouchTimestamp(long touchts) {
      this.touchts = touchts;
   }

   /**
    * Check if the viewsheet is opened in the viewer, where its user only
    * views and uses it.
    */
   public boolean isViewer() {
      return viewer;
   }

   /**
    * Set whether the viewsheet is opened in the viewer.
    */
   public void setViewer(boolean viewer) {
      this.viewer = viewer;
   }

   /**
    * Check if the viewsheet is a preview of a viewsheet being designed.
    */
   public boolean isPreview() {
      return preview;
   }

   /**
    * Set whether the viewsheet is a preview of a viewsheet being designed.
    */
   public void setPreview(boolean preview) {
      this.preview = preview;
   }

   /**
    * Check if the viewsheet runs as it does for its users (in the viewer or
    * a preview) rather than in the designer.
    */
   public boolean isRuntime() {
      return viewer || preview;
   }

   /**
    * Get the sandbox that runs the viewsheet, made when first asked for:
    * in the runtime mode (2) in the viewer or a preview, else in the design
    * mode (1).
    */
   public synchronized ViewsheetSandbox getViewsheetSandbox() {
      if(box == null || box.getViewsheet() != vs) {
         box = new ViewsheetSandbox(vs, isRuntime() ? 2 : 1, getUser());
      }

      return box;
   }

   /**
    * Get the viewsheet kept under a bookmark name.
    * @param name the bookmark name.
    * @return the viewsheet of the bookmark, null if there is none.
    */
   public Viewsheet getBookmark(String name) {
      return name == null ? null : (Viewsheet) bookmarks.get(name);
   }

   /**
    * Get the names of the bookmarks of the viewsheet, sorted.
    */
   public String[] getBookmarks() {
      String[] names = (String[]) bookmarks.keySet().toArray(new String[0]);
      java.util.Arrays.sort(names);
      return names;
   }

   /**
    * Go back home: the viewsheet is put back as it was opened (its first
    * check point), and its sandbox runs it afresh.
    */
   public synchronized void refresh() {
      while(isUndoable()) {
         undo(null);
      }

      resetRuntime();
   }

   /**
    * Reset the runtime state of the viewsheet: the data its sandbox keeps
    * for the assemblies is dropped and read again when next asked for.
    */
   public synchronized void resetRuntime() {
      if(box != null) {
         box.updateAssemblies();
      }
   }

   private Viewsheet vs;
   private ViewsheetSandbox box;
   private Hashtable bookmarks = new Hashtable();
   private boolean viewer;
   private boolean preview;
   private RuntimeWorksheet rws;
   private long touchts;
}
