package fendato.uql.asset;

import fendato.uql.XQueryRepository;
import fendato.util.Catalog;
import fendato.util.IndexedStorage;

import java.security.Principal;
import java.util.Arrays;
import java.util.Vector;

/**
 * AbstractAssetEngine keeps sheets in an indexed storage, each sheet as an
 * XML document under the identifier of its asset entry. A subclass chooses
 * the storage and the scopes it supports.
 */
public abstract class AbstractAssetEngine implements AssetRepository {
   /**
    * Check if the specified scope is supported.
    * @param scope the scope, one of the scopes of AssetRepository.
    */
   public boolean supportsScope(int scope) throws Exception {
      return Arrays.binarySearch(scopes, scope) >= 0;
   }

   /**
    * Get the indexed storage that holds an asset entry.
    * @param entry the asset entry.
    * @return the storage, or null if the engine has none.
    */
   protected IndexedStorage getStorage(AssetEntry entry) throws Exception {
      return istore;
   }

   /**
    * Get the query repository the assets of a report scope path may use.
    * @param path the path of the report.
    * @return the query repository, or null if there is none.
    */
   public XQueryRepository getLocalQueryRepository(String path) {
      return null;
   }

   /**
    * Get a sheet from the storage of its entry.
    * @param entry the asset entry of the sheet.
    * @param user the user who reads the sheet.
    * @param permission true to check that the user may read the sheet.
    * @param transform true to let the storage's transform listeners upgrade
    * the stored document before it is read.
    * @return the sheet, or null if the storage holds none at the entry.
    */
   @Override
   public AbstractSheet getSheet(AssetEntry entry, Principal user,
                                 boolean permission, boolean transform)
      throws Exception
   {
      IndexedStorage storage = getCheckedStorage(entry, user, permission);
      String key = entry.toIdentifier();

      if(storage == null || !storage.contains(key)) {
         return null;
      }

      return (AbstractSheet) storage.getXMLSerializable(key, transform);
   }

   /**
    * Check if the storage of an entry holds it.
    * @param entry the asset entry.
    */
   @Override
   public boolean containsEntry(AssetEntry entry) throws Exception {
      IndexedStorage storage = supportsScope(entry.getScope()) ? getStorage(entry) : null;
      return storage != null && storage.contains(entry.toIdentifier());
   }

   /**
    * Save a sheet in the storage of its entry.
    * @param entry the asset entry of the sheet.
    * @param sheet the sheet.
    * @param user the user who saves the sheet.
    * @param force true to save without checking the user's permission.
    */
   @Override
   public void setSheet(AssetEntry entry, AbstractSheet sheet, Principal user,
                        boolean force) throws Exception
   {
      IndexedStorage storage = getCheckedStorage(entry, user, !force);

      if(storage == null) {
         throw new Exception("No storage for the asset: " + entry);
      }

      storage.putXMLSerializable(entry.toIdentifier(), sheet);
   }

   /**
    * Remove a sheet from the storage of its entry; the listeners are told
    * (change type 3).
    */
   @Override
   public void removeSheet(AssetEntry entry, Principal user, boolean force)
      throws Exception
   {
      IndexedStorage storage = getCheckedStorage(entry, user, !force);
      String key = entry.toIdentifier();

      if(storage != null && storage.contains(key)) {
         storage.remove(key);
         fireAssetChanged(new AssetChangeEvent(this, 3, entry, key));
      }
   }

   /**
    * Move a sheet to another entry; the listeners are told (change type 2).
    * A sheet the new entry holds is replaced only when forced.
    */
   @Override
   public void changeSheet(AssetEntry oentry, AssetEntry nentry, Principal user,
                           boolean force) throws Exception
   {
      AbstractSheet sheet = getSheet(oentry, user, !force, false);

      if(sheet == null) {
         throw new Exception("Asset not found: " + oentry);
      }

      if(!force && !oentry.equals(nentry) && containsEntry(nentry)) {
         throw new ConfirmException(Catalog.getCatalog().getString(
            "common.composition.duplicateName"));
      }

      setSheet(nentry, sheet, user, force);

      if(!oentry.equals(nentry)) {
         getCheckedStorage(oentry, user, !force).remove(oentry.toIdentifier());
      }

      fireAssetChanged(new AssetChangeEvent(this, 2, nentry, oentry.toIdentifier()));
   }

   /**
    * Add a listener told when an asset is renamed or removed.
    */
   public void addAssetChangeListener(AssetChangeListener listener) {
      listeners.add(listener);
   }

   /**
    * Remove a listener.
    */
   public void removeAssetChangeListener(AssetChangeListener listener) {
      listeners.remove(listener);
   }

   private void fireAssetChanged(AssetChangeEvent event) {
      Object[] arr = listeners.toArray();

      for(int i = 0; i < arr.length; i++) {
         ((AssetChangeListener) arr[i]).assetChanged(event);
      }
   }

   /**
    * Get the storage of an entry after checking its scope and, if asked,
    * that the user may access it: an asset of user scope belongs to its
    * owner alone.
    */
   private IndexedStorage getCheckedStorage(AssetEntry entry, Principal user,
                                            boolean permission)
      throws Exception
   {
      if(!supportsScope(entry.getScope())) {
         throw new Exception("Scope " + entry.getScope() +
            " is not supported: " + entry);
      }

      if(permission && entry.getScope() == USER_SCOPE &&
         (user == null || !user.getName().equals(entry.getUser())))
      {
         throw new SecurityException("Permission denied to " +
            (user == null ? null : user.getName()) + ": " + entry);
      }

      return getStorage(entry);
   }

   /**
    * The supported scopes, sorted.
    */
   protected int[] scopes = {GLOBAL_SCOPE, USER_SCOPE};
   /**
    * The storage of the assets.
    */
   protected IndexedStorage istore;
   private final Vector listeners = new Vector();
}
