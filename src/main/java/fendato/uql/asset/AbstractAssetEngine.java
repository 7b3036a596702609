package fendato.uql.asset;

import fendato.uql.VariableTable;
import fendato.uql.XFactory;
import fendato.uql.XNode;
import fendato.uql.XQueryRepository;
import fendato.uql.asset.internal.AssetFolder;
import fendato.uql.jdbc.JDBCDataSource;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Catalog;
import fendato.util.IndexedStorage;
import fendato.util.Tool;

import java.lang.reflect.Method;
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
    * Release the indexed storage of the engine.
    */
   @Override
   public void dispose() {
      istore = null;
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

      AbstractSheet sheet = (AbstractSheet) storage.getXMLSerializable(key, transform);

      // a viewsheet is read with the worksheet it is based on
      if(sheet instanceof Viewsheet && ((Viewsheet) sheet).getBaseEntry() != null &&
         ((Viewsheet) sheet).getBaseWorksheet() == null)
      {
         AbstractSheet ws = getSheet(((Viewsheet) sheet).getBaseEntry(), user, false, transform);

         if(ws instanceof Worksheet) {
            ((Viewsheet) sheet).setBaseWorksheet((Worksheet) ws);
         }
      }

      return sheet;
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
      addToFolder(storage, entry);
   }

   /**
    * Get the entries of a folder that are of the selected types; an
    * asset of user scope is listed to its owner alone.
    */
   @Override
   public AssetEntry[] getEntries(AssetEntry folder, Principal user, String permission,
                                  int selector) throws Exception
   {
      if(folder.getType() == DATA_SOURCE || folder.getType() == PHYSICAL_TABLE) {
         return getPhysicalEntries(folder);
      }

      IndexedStorage storage = getCheckedStorage(folder, user, permission != null);
      Object obj = storage == null ? null :
         storage.getXMLSerializable(folder.toIdentifier(), false);

      if(!(obj instanceof AssetFolder)) {
         return new AssetEntry[0];
      }

      AssetEntry[] entries = ((AssetFolder) obj).getEntries();
      Vector list = new Vector();

      for(int i = 0; i < entries.length; i++) {
         if((entries[i].getType() & selector) != 0) {
            list.add(entries[i]);
         }
      }

      return (AssetEntry[]) list.toArray(new AssetEntry[0]);
   }

   /**
    * Get the physical tables of a data source folder, or the columns of a
    * physical table, from the meta data of the data source the folder names
    * (its "prefix"). Each carries the source a dragged column binds its
    * table to.
    */
   private AssetEntry[] getPhysicalEntries(AssetEntry folder) throws Exception {
      String dname = folder.getProperty("prefix");
      Object ds = XFactory.getRepository().getDataSource(dname);
      Vector list = new Vector();

      if(!(ds instanceof JDBCDataSource)) {
         return new AssetEntry[0];
      }

      XNode meta = XFactory.getRepository().getHandler(
         null, (JDBCDataSource) ds, new VariableTable()).getMetaData(null);
      boolean tables = folder.getType() == DATA_SOURCE;

      for(int i = 0; i < meta.getChildCount(); i++) {
         XNode table = meta.getChild(i);
         String schema = (String) table.getAttribute("schema");

         if(!tables && (!table.getName().equals(folder.getProperty("source")) ||
            !Tool.equals(schema, folder.getProperty("__schema__"))))
         {
            continue;
         }

         for(int j = tables ? -1 : 0; j < (tables ? 0 : table.getChildCount()); j++) {
            XNode node = j < 0 ? table : table.getChild(j);
            AssetEntry entry = new AssetEntry(folder.getScope(),
               j < 0 ? PHYSICAL_TABLE : DATA_COLUMN, folder.getPath() + "/" + node.getName(),
               folder.getUser());
            entry.setProperty("prefix", dname);
            entry.setProperty("source", table.getName());
            entry.setProperty("type", "8");
            entry.setProperty("__schema__", schema);
            entry.setProperty("__table_type__", (String) table.getAttribute("type"));

            if(j >= 0) {
               entry.setProperty("entity", table.getName());
               entry.setProperty("attribute", node.getName());
               entry.setProperty("dtype", (String) node.getAttribute("dtype"));
            }

            list.add(entry);
         }
      }

      return (AssetEntry[]) list.toArray(new AssetEntry[0]);
   }

   /**
    * Add a folder, and the folders above it that are missing.
    */
   @Override
   public void addFolder(AssetEntry folder, Principal user) throws Exception {
      IndexedStorage storage = getCheckedStorage(folder, user, true);

      if(storage == null) {
         throw new Exception("No storage for the folder: " + folder);
      }

      String key = folder.toIdentifier();

      if(!(storage.getXMLSerializable(key, false) instanceof AssetFolder)) {
         storage.putXMLSerializable(key, new AssetFolder());
      }

      addToFolder(storage, folder);
   }

   /**
    * Remove a folder, the assets and folders it holds first.
    */
   @Override
   public void removeFolder(AssetEntry folder, Principal user, boolean force)
      throws Exception
   {
      IndexedStorage storage = getCheckedStorage(folder, user, !force);
      String key = folder.toIdentifier();
      Object obj = storage == null ? null : storage.getXMLSerializable(key, false);

      if(obj instanceof AssetFolder) {
         AssetEntry[] entries = ((AssetFolder) obj).getEntries();

         for(int i = 0; i < entries.length; i++) {
            if(entries[i].isFolder()) {
               removeFolder(entries[i], user, force);
            }
            else {
               removeSheet(entries[i], user, force);
            }
         }
      }

      if(storage != null) {
         storage.remove(key);
         removeFromFolder(storage, folder);
      }
   }

   /**
    * Remove the assets of a user: the root folder of the user's scope.
    */
   @Override
   public void removeUser(String user) throws Exception {
      if(supportsScope(USER_SCOPE)) {
         removeFolder(new AssetEntry(USER_SCOPE, ROOT_FOLDER, "/", user), null, true);
      }
   }

   /**
    * Move the assets of a user to the user's new name, keeping their paths.
    */
   @Override
   public void renameUser(String oname, String nname) throws Exception {
      if(supportsScope(USER_SCOPE)) {
         moveUser(new AssetEntry(USER_SCOPE, ROOT_FOLDER, "/", oname), nname);
      }
   }

   private void moveUser(AssetEntry folder, String nname) throws Exception {
      AssetEntry[] entries = getEntries(folder, null, null, -1);

      for(int i = 0; i < entries.length; i++) {
         AssetEntry nentry = new AssetEntry(USER_SCOPE, entries[i].getType(),
            entries[i].getPath(), nname);
         nentry.copyProperties(entries[i]);

         if(entries[i].isFolder()) {
            moveUser(entries[i], nname);
         }
         else {
            changeSheet(entries[i], nentry, null, true);
         }
      }

      if(!folder.isRoot()) {
         removeFolder(folder, null, true);
      }
      else {
         getStorage(folder).remove(folder.toIdentifier());
      }
   }

   /**
    * Record an entry in the folder that holds it, and that folder in its
    * own, up to the root.
    */
   private void addToFolder(IndexedStorage storage, AssetEntry entry) throws Exception {
      AssetEntry parent = entry.getParent();

      if(parent == null) {
         return;
      }

      String key = parent.toIdentifier();
      Object obj = storage.getXMLSerializable(key, false);
      AssetFolder folder = obj instanceof AssetFolder ? (AssetFolder) obj : new AssetFolder();

      if(!folder.containsEntry(entry) || obj == null) {
         folder.addEntry(entry);
         storage.putXMLSerializable(key, folder);
         addToFolder(storage, parent);
      }
   }

   /**
    * Remove an entry from the folder that holds it.
    */
   private void removeFromFolder(IndexedStorage storage, AssetEntry entry) throws Exception {
      AssetEntry parent = entry.getParent();
      Object obj = parent == null ? null :
         storage.getXMLSerializable(parent.toIdentifier(), false);

      if(obj instanceof AssetFolder) {
         ((AssetFolder) obj).removeEntry(entry);
         storage.putXMLSerializable(parent.toIdentifier(), (AssetFolder) obj);
      }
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
         removeFromFolder(storage, entry);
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
         IndexedStorage storage = getCheckedStorage(oentry, user, !force);
         storage.remove(oentry.toIdentifier());
         removeFromFolder(storage, oentry);
      }

      fireAssetChanged(new AssetChangeEvent(this, 2, nentry, oentry.toIdentifier()));
   }

   /**
    * Move a folder: a new folder is made, each sheet and folder it holds is
    * moved into it, and the old folder is removed.
    */
   @Override
   public void changeFolder(AssetEntry oentry, AssetEntry nentry, Principal user,
                            boolean force) throws Exception
   {
      getCheckedStorage(oentry, user, !force);
      AssetEntry[] entries = getEntries(oentry, user, null, -1);
      addFolder(nentry, user);

      for(int i = 0; i < entries.length; i++) {
         AssetEntry child = new AssetEntry(nentry.getScope(), entries[i].getType(),
            nentry.getPath() + "/" + entries[i].getName(), nentry.getUser());
         child.copyProperties(entries[i]);

         if(entries[i].isFolder()) {
            changeFolder(entries[i], child, user, force);
         }
         else {
            changeSheet(entries[i], child, user, force);
         }
      }

      removeFolder(oentry, user, force);
   }

   /**
    * Get the data session the repository reads data sources with, opened
    * for the user running the server when first asked for.
    */
   @Override
   public synchronized Object getSession() throws Exception {
      if(session == null) {
         session = XFactory.getRepository().bind(System.getProperty("user.name"));
      }

      return session;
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
    * Check a permission with the security engine of the server
    * (fendato.sree.security.SecurityEngine, named here because the asset
    * layer is built below the server). The resource is the name in its
    * folder; each letter of the action must be granted.
    */
   @Override
   public boolean checkPermission(Principal user, String folder, String name,
                                  String action) throws Exception
   {
      String resource = folder == null || folder.length() == 0 ? name :
         folder + "/" + name;
      Class cls = Class.forName("fendato.sree.security.SecurityEngine");
      Object security = cls.getMethod("getSecurity").invoke(null);
      Method check = cls.getMethod("checkPermission", Principal.class,
                                   String.class, char.class);

      for(int i = 0; i < action.length(); i++) {
         if(!((Boolean) check.invoke(security, user, resource, action.charAt(i)))) {
            return false;
         }
      }

      return true;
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
   private static final int ROOT_FOLDER = 4097;
   /**
    * The entry types of a data source folder, of a physical table (a folder
    * of columns) and of a column of data.
    */
   private static final int DATA_SOURCE = 5;
   private static final int PHYSICAL_TABLE = 1281;
   private static final int DATA_COLUMN = 12;
   private final Vector listeners = new Vector();
   private Object session;
}
