package fendato.report.internal;

import fendato.report.ReportLog;
import fendato.uql.XQueryRepository;
import fendato.uql.asset.AbstractAssetEngine;
import fendato.uql.asset.AbstractSheet;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.util.AbstractIndexedStorage;
import fendato.util.IndexedStorage;

import java.security.Principal;

/**
 * RuntimeAssetEngine is the asset engine a report uses when it runs. It
 * reads the assets of a parent repository, and the queries of the report
 * it runs for. Without a parent it keeps the assets of global and user
 * scope in the indexed storage of the current key (the asset storage of the
 * server).
 */
public class RuntimeAssetEngine extends AbstractAssetEngine {
   /**
    * Create a runtime asset engine.
    * @param parent the repository the assets are read from, or null to use
    * the indexed storage.
    * @param local the query repository of the running report, or null.
    */
   public RuntimeAssetEngine(AssetRepository parent, XQueryRepository local) {
      this.parent = parent;
      this.local = local;
   }

   /**
    * Get a sheet.
    * @param entry the asset entry of the sheet.
    * @param user the user who reads the sheet.
    * @param permission true to check that the user may read the sheet.
    * @param transform true to let the storage's transform listeners upgrade
    * the stored document before it is read.
    * @return the sheet, or null if the repository holds none at the entry.
    */
   @Override
   public AbstractSheet getSheet(AssetEntry entry, Principal user,
                                 boolean permission, boolean transform)
      throws Exception
   {
      if(parent != null) {
         return parent.getSheet(entry, user, permission, transform);
      }

      return super.getSheet(entry, user, permission, transform);
   }

   /**
    * Check if the repository holds an asset.
    * @param entry the asset entry.
    */
   @Override
   public boolean containsEntry(AssetEntry entry) throws Exception {
      return parent != null ? parent.containsEntry(entry) : super.containsEntry(entry);
   }

   /**
    * Save a sheet.
    * @param entry the asset entry of the sheet.
    * @param sheet the sheet.
    * @param user the user who saves the sheet.
    * @param force true to save without checking the user's permission.
    */
   @Override
   public void setSheet(AssetEntry entry, AbstractSheet sheet, Principal user,
                        boolean force) throws Exception
   {
      if(parent != null) {
         parent.setSheet(entry, sheet, user, force);
      }
      else {
         super.setSheet(entry, sheet, user, force);
      }
   }

   /**
    * Get the indexed storage of the current key, opened on first use.
    */
   /**
    * Get the entries of a folder, from the parent repository if the engine
    * has one.
    */
   @Override
   public AssetEntry[] getEntries(AssetEntry folder, Principal user, String permission,
                                  int selector) throws Exception
   {
      return parent != null ? parent.getEntries(folder, user, permission, selector) :
         super.getEntries(folder, user, permission, selector);
   }

   /**
    * Remove a folder, from the parent repository if the engine has one.
    */
   @Override
   public void removeFolder(AssetEntry folder, Principal user, boolean force)
      throws Exception
   {
      if(parent != null) {
         parent.removeFolder(folder, user, force);
      }
      else {
         super.removeFolder(folder, user, force);
      }
   }

   /**
    * Remove the assets of a user, from the parent repository if the engine
    * has one.
    */
   @Override
   public void removeUser(String user) throws Exception {
      if(parent != null) {
         parent.removeUser(user);
      }
      else {
         super.removeUser(user);
      }
   }

   /**
    * Give the assets of a user to the new name, in the parent repository if
    * the engine has one.
    */
   @Override
   public void renameUser(String oname, String nname) throws Exception {
      if(parent != null) {
         parent.renameUser(oname, nname);
      }
      else {
         super.renameUser(oname, nname);
      }
   }

   /**
    * Remove a sheet, from the parent repository if the engine has one.
    */
   @Override
   public void removeSheet(AssetEntry entry, Principal user, boolean force)
      throws Exception
   {
      if(parent != null) {
         parent.removeSheet(entry, user, force);
      }
      else {
         super.removeSheet(entry, user, force);
      }
   }

   /**
    * Move a sheet to another entry, in the parent repository if the engine
    * has one.
    */
   @Override
   public void changeSheet(AssetEntry oentry, AssetEntry nentry, Principal user,
                           boolean force) throws Exception
   {
      if(parent != null) {
         parent.changeSheet(oentry, nentry, user, force);
      }
      else {
         super.changeSheet(oentry, nentry, user, force);
      }
   }

   @Override
   protected synchronized IndexedStorage getStorage(AssetEntry entry) throws Exception {
      if(istore == null) {
         istore = AbstractIndexedStorage.getIndexedStorage();
         ReportLog.print("Load asset from " + istore, ReportLog.INFO);
      }

      return istore;
   }

   /**
    * Get the query repository of the running report.
    */
   @Override
   public XQueryRepository getLocalQueryRepository(String path) {
      return local;
   }

   private AssetRepository parent;
   private XQueryRepository local;
}
