package fendato.report.composition;

import fendato.uql.asset.AbstractSheet;
import fendato.uql.asset.AssetEntry;

import java.security.Principal;
import java.util.Vector;

/**
 * RuntimeSheet is a sheet opened by a user in a worksheet or viewsheet
 * service. It keeps the sheet, its entry and user, and the check points of
 * its changes for undo and redo.
 */
public abstract class RuntimeSheet {
   /**
    * Create a runtime sheet.
    * @param entry the entry the sheet was opened from.
    * @param user the user who opened the sheet.
    */
   protected RuntimeSheet(AssetEntry entry, Principal user) {
      this.entry = entry;
      this.user = user;
      access();
   }

   /**
    * Get the sheet.
    */
   public abstract AbstractSheet getSheet();

   /**
    * Replace the sheet, as undo and redo do.
    * @param sheet the new sheet.
    */
   protected abstract void setSheet(AbstractSheet sheet);

   /**
    * Get the id the service gave the sheet.
    */
   public String getID() {
      return id;
   }

   /**
    * Set the id the service gave the sheet.
    */
   public void setID(String id) {
      this.id = id;
   }

   /**
    * Get the entry the sheet was opened from.
    */
   public AssetEntry getEntry() {
      return entry;
   }

   /**
    * Set the entry of the sheet, as saving it under another name does.
    */
   public void setEntry(AssetEntry entry) {
      this.entry = entry;
   }

   /**
    * Get the user who opened the sheet.
    */
   public Principal getUser() {
      return user;
   }

   /**
    * Mark the sheet as used now.
    */
   public void access() {
      accessed = System.currentTimeMillis();
   }

   /**
    * Get the time the sheet was last used.
    */
   public long getLastAccessed() {
      return accessed;
   }

   /**
    * Keep a copy of the sheet as it is now, for undo. The check points after
    * the current one, kept for redo, are dropped.
    */
   public synchronized void addCheckpoint() {
      AbstractSheet sheet = getSheet();

      if(sheet == null) {
         return;
      }

      while(points.size() > point + 1) {
         points.remove(points.size() - 1);
      }

      points.add(sheet.clone());

      while(points.size() > MAX_POINTS) {
         points.remove(0);
      }

      point = points.size() - 1;
   }

   /**
    * Check if there is a change to undo.
    */
   public synchronized boolean isUndoable() {
      return point > 0;
   }

   /**
    * Check if there is an undone change to redo.
    */
   public synchronized boolean isRedoable() {
      return point >= 0 && point < points.size() - 1;
   }

   /**
    * Go back to the check point before the current one.
    * @param clist the list receiving the changed assemblies, or null.
    * @return <tt>true</tt> if a change was undone.
    */
   public synchronized boolean undo(ChangedAssemblyList clist) {
      if(!isUndoable()) {
         return false;
      }

      point--;
      restore(clist);
      return true;
   }

   /**
    * Go forward to the check point after the current one.
    * @param clist the list receiving the changed assemblies, or null.
    * @return <tt>true</tt> if a change was redone.
    */
   public synchronized boolean redo(ChangedAssemblyList clist) {
      if(!isRedoable()) {
         return false;
      }

      point++;
      restore(clist);
      return true;
   }

   /**
    * Put a copy of the current check point in place of the sheet.
    */
   private void restore(ChangedAssemblyList clist) {
      AbstractSheet sheet = (AbstractSheet) ((AbstractSheet) points.get(point)).clone();
      setSheet(sheet);

      if(clist != null) {
         for(int i = 0; i < sheet.getAssemblies().length; i++) {
            clist.addViewAssembly(sheet.getAssemblies()[i].getName());
         }
      }
   }

   private static final int MAX_POINTS = 50;
   private String id;
   private AssetEntry entry;
   private Principal user;
   private long accessed;
   private Vector points = new Vector(); // sheet copies, oldest first
   private int point = -1; // index of the current check point
}
