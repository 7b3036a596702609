package fendato.sree.store.impl;

import fendato.report.Hyperlink;
import fendato.report.Paintable;
import fendato.report.StylePage;
import fendato.report.internal.BasePaintable;
import fendato.report.internal.MultiHyperlinksPaintable;
import fendato.sree.RepletRequest;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.AnalyticEngine;
import fendato.sree.internal.QuotaManager;
import fendato.sree.internal.SUtil;
import fendato.sree.store.ArchiveIdentity;
import fendato.sree.store.ArchiveRule;
import fendato.sree.store.DataStorage;
import fendato.sree.store.FileReportData;
import fendato.sree.store.PageReportData;
import fendato.sree.store.ReportArchive;
import fendato.sree.store.ReportData;
import fendato.sree.store.VersionInfo;
import fendato.sree.store.VersionedStorage;
import fendato.sree.web.dashboard.DashboardFactory;
import fendato.util.KeyRing;
import fendato.util.Tool;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * DefaultReportArchive, default implemention of report archive
 */
public class DefaultReportArchive implements ReportArchive {
   /**
    * Constructor
    */
   public DefaultReportArchive() throws Exception {
      this(SreeEnv.getProperty("report.archive.root", "."), null);
   }

   /**
    * Constructor
    *
    * @param root root directory of archive
    * @param storage storage to store file data
    */
   public DefaultReportArchive(String root, DataStorage storage)
      throws Exception
   {
      this(root, storage, null);
   }

   /**
    * Constructor
    *
    * @param root root directory of archive
    * @param storage storage to store file data
    * @param user user assigned to work on specific paths
    */
   public DefaultReportArchive(String root, DataStorage storage, String user)
      throws Exception
   {
      this.user = user;
      // Each user gets a "<user>_archive_" directory under the root, which matches the prefix used
      // by getStoragePath.
      workingDir = (user == null) ? root : root + File.separator + user +
         "_archive_";
      // A null storage is created by reflection from getStorageClass, which subclasses may
      // override. That class needs a public no-argument constructor.
      this.storage = (storage == null) ?
         (DataStorage) Class.forName(getStorageClass()).newInstance() :
         storage;

      // Storage must be initialised before the managers are built, because they read from it.
      this.storage.init(root);
      indexMgr = new IndexManager(this.storage, workingDir, user);
      ruleMgr = new RuleManager(this, workingDir);
      trashcanMgr = new TrashcanManager(this, workingDir);
   }

   /**
    * Get the DataStorage class name
    */
   protected String getStorageClass()
   {
      return "fendato.sree.store.impl.FileSystemStorage";
   }

   /**
    * Get the DataStorage instance
    */
   public DataStorage getStorage() {
      return storage;
   }

   /**
    * Add a property change listener.
    */
   public void addPropertyChangeListener(PropertyChangeListener listener) {
      // Listeners are held weakly, and adding the same listener twice has no effect.
      for(int i = 0; i < listeners.size(); i++) {
         if(listener.equals((PropertyChangeListener) 
            ((WeakReference) listeners.get(i)).get())) 
         {
            return;
         }
      }

      WeakReference ref = new WeakReference(listener);
      listeners.add(ref);
   }

   /**
    * Remove a property change listener.
    */
   public void removePropertyChangeListener(PropertyChangeListener listener) {
      for(int i = listeners.size() - 1; i >= 0; i--) {
         if(listener.equals((PropertyChangeListener) 
            ((WeakReference) listeners.get(i)).get())) 
         {
            listeners.remove(i);
            return;
         }
      }
   }

   /**
    * Fire a property change event to all registered listeners.
    * @param source the object which caused the event
    * @param prop the property name
    * @param oval the old property value
    * @param nval the new property value
    */
   protected void fireEvent(Object source, String prop, Object oval, 
      Object nval) 
   {
      PropertyChangeEvent event = new PropertyChangeEvent(source, prop, oval, 
         nval);
      
      // Iterates backwards so that cleared references can be removed without skipping entries. A
      // listener that throws is logged and does not stop the others.
      for(int i = listeners.size() - 1; i >= 0; i--) {
         PropertyChangeListener listener = 
            (PropertyChangeListener) ((WeakReference) listeners.get(i)).get();

         if(listener == null) {
            listeners.remove(i);
         }
         else {
            try {
               listener.propertyChange(event);
            }
            catch(Exception ex) {
               SreeLog.print(ex, SreeLog.ERROR);
            }
         }
      }
   }

   /**
    * This archive is not versioned implementation since it does not version 
    * files when publish.
    */
   public boolean isVersioned() {
      return false;
   }

   /**
    * Set archive rule
    *
    * @param path archive path
    * @param rule archive rule
    */
   public void setArchiveRule(String path, ArchiveRule rule) {
      // Rules are only recorded for an existing file or folder. Any other path is ignored
      // silently.
      if(!fileExists(path, null) && !folderExists(path)) {
         return;
      }

      try {
         ruleMgr.add(path, rule);
         ruleMgr.save();
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }
   }

   /**
    * Get archive rule of a specific path, null if no rule available
    *
    * @param path archive path
    */
   public ArchiveRule getArchiveRule(String path) {
      return ruleMgr.get(path);
   }

   /**
    * Get all paths which have archive rule defined
    */
   public String[] getRulePaths() {
      return ruleMgr.getPaths();
   }

   /**
    * Get file names under a folder
    *
    * @param path folder path
    * @param trash true to include removed files
    * @return array of file path
    */
   public String[] getFiles(String path, boolean trash) {
      FileIndex index = getFileIndex(path, false);

      if(index == null) {
         return new String[0];
      }

      String files[] = index.getFiles();
      List list = new ArrayList();

      for(int i = 0; i < files.length; i++) {
         String file = files[i];
         // Children of the root carry no folder prefix.
         String newfile = isRoot(path) ? file : path + "/" + file;

         // for non versioned storage, always show the latest version of
         // removed reports.
         boolean versioned = isVersioned();

         if(trash ||
            (versioned && !trashcanMgr.contains(newfile, null, false, true)) ||
            (!versioned && !trashcanMgr.contains(newfile, "1.1", false, true)))
         {
            list.add(newfile);
         }
      }

      String[] array = new String[list.size()];
      list.toArray(array);

      return array;
   }

   /**
    * Get folder names under a folder
    *
    * @param path folder path
    * @param trash true to include removed folders
    * @return array of folder path
    */
   public String[] getFolders(String path, boolean trash) {
      FileIndex index = getFileIndex(path, false);

      if(index == null) {
         return new String[0];
      }

      String folders[] = index.getFolders();
      List list = new ArrayList();

      for(int i = 0; i < folders.length; i++) {
         String folder = folders[i];

         // ignore *_rlinks folders
         if(folder.endsWith("_rlinks")) {
            continue;
         }

         String newfolder = isRoot(path) ? folder : path + "/" + folder;

         if(trash || !trashcanMgr.contains(newfolder, null, true)) {
            list.add(newfolder);
         }
      }

      String[] array = new String[list.size()];
      list.toArray(array);

      return array;
   }

   /**
    * Remove a reportlet from portal.
    */
   private void removePortlet(String path, String version) {
      // Portlets are unregistered only when the Dashboard component is available and enabled. A
      // non-versioned archive passes no version.
      if(Tool.isComponentAvailable("Dashboard") && 
         "true".equals(SreeEnv.getProperty("dashboard.enabled", "false"))) 
      {
         try {
            DashboardFactory.getPortletRegistry().unregisterReportlet(path, 
               user, "ReportPortlet", 
               isVersioned() ? version : null);
         }
         catch(Exception e) {
            SreeLog.print(e, SreeLog.ERROR);
         }
      }
   }

   /**
    * Remove a file under a folder
    *
    * @param path file path
    * @param version delete to a specific version
    * @param permanent true to remove file permanently
    * @return true if succeeded, false otherwise
    */
   public boolean removeFile(String path, String version, boolean permanent) {
      String filename = getName(path);
      // The name must contain a dot. Otherwise this throws before the try block is entered.
      String basename = filename.substring(0, filename.lastIndexOf("."));
      String parentPath = getParentPath(path);

      try {
         FileIndex parent = getParentFileIndex(path, false);

         if(parent == null) {
            SreeLog.print("Index file not found for " + parentPath, SreeLog.ERROR);

            return false;
         }

         if(!parent.isFile(filename)) {
            SreeLog.print("Removed file " + path + " does not exist!", SreeLog.ERROR);

            return false;
         }

         if(permanent) {
            String rlinkPath = isRoot(parentPath) ? basename + "_rlinks" :
               parentPath + "/" + basename + "_rlinks";
            FileIndex index1 = getFileIndex(rlinkPath, false);

            if(index1 != null) {
               String files1[] = index1.getFiles();

               for(int i=0; i<files1.length; i++) {
                  String file = files1[i];
                  // Linked pages are removed with the same version and permanence as the report
                  // that owns them.
                  removeFile(rlinkPath + "/" + file, version, permanent);
               }

               // The _rlinks folder entry is dropped only once every linked file in it is gone.
               if(index1.isEmpty()) {
                  parent.remove(basename + "_rlinks", (VersionInfo) null);
               }
            }

            // Versions, the compression flag and the old size are captured before the index entry
            // is removed. After removal they can no longer be read.
            VersionInfo[] versions = parent.getVersionInfo(filename);
            boolean compressed = parent.isCompressed(filename);
            VersionInfo info = parent.getVersionInfo(filename, version);
            long oldfsize = info == null ? 0 : info.getFileSize();

            if(!parent.remove(filename, version)) {
               return false;
            }

            parent.save();
            // True when no version of the file is left in the index. In that case all storage,
            // rules, trashcan entries and portlets of the file are removed.
            boolean all = !parent.isFile(filename);

            if(all) {
               // remove the rules
               if(ruleMgr.contains(path)) {
                  ruleMgr.remove(path);
                  ruleMgr.save();
               }

               // remove all elements from trashcan
               if(trashcanMgr.contains(path, null, false)) {
                  trashcanMgr.remove(path, null, false);
                  trashcanMgr.save();
               }

               // remove report portlet
               for(int i = 0; i < versions.length; i++) {
                  removePortlet(path, versions[i].getVersion());
               }

               if(!storage.remove(getStoragePath(path, compressed))) {
                  return false;
               }
            }
            else {
               // remove corresponding element from trashcan
               if(trashcanMgr.contains(path, version, false)) {
                  trashcanMgr.remove(path, version, false);
                  trashcanMgr.save();
               }

               removePortlet(path, version);

               // Only the given version is dropped from storage. This branch casts to
               // VersionedStorage.
               if(!((VersionedStorage) storage).remove(
                  getStoragePath(path, compressed), version))
               {
                  return false;
               }
            }

            // decrease folder usage size
            if(user != null) {
               // Reduces the usage by the size of the removed version, or by 0 when the index had
               // no info for it.
               QuotaManager.getManager().decreaseUsage(KeyRing.
                  getContextPrincipal(), oldfsize);
            }

            if(!all) {
               boolean changed = false;

               // remove trashcan entries up to the specified version
               for(int i = 0; i < versions.length; i++) {
                  String ver = versions[i].getVersion();

                  if(trashcanMgr.contains(path, ver, false)) {
                     changed = true;
                     trashcanMgr.remove(path, ver, false);
                  }

                  fireEvent(this, "remove_archive", path + "^" + ver,
                     path + "^" + ver);

                  if(ver.equals(version)) {
                     break;
                  }
               }

               if(changed) {
                  trashcanMgr.save();
               }
            }
            else {
               fireEvent(this, "remove_archive", path, path);
            }

            return true;
         }
         else {
            // Removal that is not permanent only marks the file in the trashcan. The index and
            // storage stay untouched, so unremoveFile can undo it.
            trashcanMgr.add(path, version, false);
            trashcanMgr.save();
            removePortlet(path, version);
            return true;
         }
      }
      catch (Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
         return false;
      }
   }

   /**
    * Unremove a removed file under a folder
    *
    * @param path removed file path
    * @param version removed to a specific version
    * @return true if succeeded, false otherwise
    */
   public boolean unremoveFile(String path, String version) {
      try {
         if(!trashcanMgr.contains(path, version, false, true)) {
            return false;
         }

         trashcanMgr.remove(path, version, false, true);
         trashcanMgr.save();

         return true;
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
         return false;
      }
   }

   /**
    * Get all removed files
    */
   public ArchiveIdentity[] getRemovedFiles() {
      return trashcanMgr.list(null, false);
   }

   /**
    * Remove a folder under a folder
    *
    * @param path path of the removed folder
    * @param permanent true to remove permanently, false to put in trashcan
    * @return true if succeeded, false otherwise
    */
   public boolean removeFolder(String path, boolean permanent) {
      if(isRoot(path)) {
         SreeLog.print("Can not remove root!", SreeLog.ERROR);
         return false;
      }

      String itemname = getName(path);

      try {
         FileIndex parent = getParentFileIndex(path, false);
         FileIndex index = getFileIndex(path, false);

         if(parent == null) {
            SreeLog.print("Index file not found for " + getParentPath(path),
               SreeLog.ERROR);

            return false;
         }

         if(!parent.isFolder(itemname)) {
            if(index != null) {
               SreeLog.print("The removed folder " + path +
                  " does not exist!", SreeLog.ERROR);
            }

            return false;
         }

         if(permanent) {
            // remove content under current folder
            if(index == null) {
               SreeLog.print("Index file not found for " + path, SreeLog.ERROR);

               return false;
            }

            // Holds the folder index while its children are removed one by one, recursing into
            // subfolders.
            synchronized(index) {
               String files[] = index.getFiles();

               for(int i=0; i<files.length; i++) {
                  String file = files[i];

                  // Stops at the first child that fails, which can leave the folder partly
                  // emptied.
                  if(!removeFile(path + "/" + file, null, permanent)) {
                     return false;
                  }
               }

               String folders[] = index.getFolders();

               for(int i=0; i<folders.length; i++) {
                  String folder = folders[i];

                  if(!removeFolder(path + "/" + folder, permanent)) {
                     return false;
                  }
               }

               index.save();
            }

            // remove folder element from parent
            if(!parent.remove(itemname, (VersionInfo) null)) {
               return false;
            }

            parent.save();

            // remove path from index manager
            indexMgr.remove(path);

            // remove path from trashcan
            if(trashcanMgr.contains(path, null, true)) {
               trashcanMgr.remove(path, null, true);
               trashcanMgr.save();
            }

            if(ruleMgr.contains(path)) {
               ruleMgr.remove(path);
               ruleMgr.save();
            }

            // remove empty folder from storage
            if(storage instanceof FileSystemStorage) {
               String fsPath = getStoragePath(path, false);
               ((FileSystemStorage)storage).removeFolder(fsPath);
            }
         }
         else {
            trashcanMgr.add(path, null, true);
            trashcanMgr.save();
         }

         return true;
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
         return false;
      }
   }

   /**
    * Unremove a removed folder under a folder
    *
    * @param path removed folder path
    * @return true if succeeded, false otherwise
    */
   public boolean unremoveFolder(String path) {
      try {
         if(!trashcanMgr.contains(path, null, true)) {
            return false;
         }

         trashcanMgr.remove(path, null, true);
         trashcanMgr.save();

         fireEvent(this, "unremove_folder", path, path);

         return true;
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
         return false;
      }
   }

   /**
    * Get all removed folders
    */
   public ArchiveIdentity[] getRemovedFolders() {
      return trashcanMgr.list(null, true);
   }

   /**
    * Change file path
    *
    * @param oldpath old file path
    * @param newpath new file path
    * @return true if succeeded, false otherwise
    */
   public boolean changeFile(String oldpath, String newpath) {
      if(oldpath.equals(newpath)) {
         SreeLog.print("Old file and new file path are the same: " + oldpath,
            SreeLog.WARNING);

         return false;
      }

      String oldfilename = getName(oldpath);
      String newfilename = getName(newpath);

      FileIndex oldindex = getParentFileIndex(oldpath, false);
      FileIndex newindex = getParentFileIndex(newpath, true);

      // The lock id comes from the storage path with '/' replaced by '_'. For example, "a/b.pdf"
      // gives "a_b.pdf" when there is no user.
      String id = getStoragePath(oldpath, false).replace('/', '_');

      Tool.lock(id, 60000); // 1 minute

      try {
         if(oldindex == null) {
            SreeLog.print("Index file not found for " +
               getParentPath(oldpath), SreeLog.ERROR);

            return false;
         }

         if(newindex == null) {
            SreeLog.print("Index file not found for " +
               getParentPath(newpath), SreeLog.ERROR);

            return false;
         }

         VersionInfo[] versions = oldindex.getVersionInfo(oldfilename);
         boolean compressed = oldindex.isCompressed(oldfilename);

         if(!oldindex.isFile(oldfilename)) {
            SreeLog.print("File " + oldpath + " does not exist!", SreeLog.ERROR);
            return false;
         }

         if(newindex.isFile(newfilename)) {
            SreeLog.print("File " + newpath + " already exists!", SreeLog.ERROR);
            return false;
         }

         if(!storage.rename(getStoragePath(oldpath, compressed),
            getStoragePath(newpath, compressed))) 
         {
            return false;
         }

         // Storage may assign new version ids on rename. The ids are matched to the old ones by
         // position, so both lists must have the same length.
         String[] newVers = storage.log(getStoragePath(newpath, compressed));

         if(versions.length != newVers.length) {
            SreeLog.print("Version count is changed after rename " + oldpath +
               " to " + newpath + "!", SreeLog.ERROR);
            return false;
         }

         VersionInfo[] newinfos = new VersionInfo[versions.length];

         for(int i=0; i<versions.length; i++) {
            newinfos[i] = (VersionInfo) versions[i].clone();
            newinfos[i].setVersion(newVers[i]);
         }

         // The new entry is saved before the old one is removed. If a save fails in between, the
         // file is listed under both paths rather than under neither.
         newindex.addFile(newfilename);
         newindex.setVersionInfo(newfilename, newinfos);
         newindex.save();

         oldindex.remove(oldfilename, (VersionInfo) null);
         oldindex.save();

         // update trashcan information
         if(trashcanMgr.contains(oldpath, null, false)) {
            // Moves the trashcan entries to the new path, then swaps each renamed version id for
            // its new id.
            trashcanMgr.rename(oldpath, newpath);

            for(int i=0; i<versions.length; i++) {
               if(trashcanMgr.contains(newpath, versions[i].getVersion(),
                  false))
               {
                  trashcanMgr.remove(newpath, versions[i].getVersion(),
                     false);
                  trashcanMgr.add(newpath, newinfos[i].getVersion(), false);
               }
            }

            trashcanMgr.save();
         }

         // update rule information
         if(ruleMgr.contains(oldpath)) {
            ruleMgr.rename(oldpath, newpath);
            ruleMgr.save();
         }

         for(int i=0; i<newinfos.length; i++) {
            // Each event carries "path^version" for the old and new names, pairing versions by
            // position.
            fireEvent(this, "rename_archive", 
               oldpath + "^" + versions[i].getVersion(), 
               newpath + "^" + newVers[i]);
         }

         return true;
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
         return false;
      }
      finally {
         Tool.unlock(id);
      }
   }

   /**
    * Change folder path
    *
    * @param oldpath old folder path
    * @param newpath new folder path
    * @return true if succeeded, false otherwise
    */
   public boolean changeFolder(String oldpath, String newpath) {
      if(isRoot(oldpath) || isRoot(newpath)) {
         SreeLog.print("Can not change folder for root!", SreeLog.ERROR);
         return false;
      }

      if(oldpath.equals(newpath)) {
         SreeLog.print("Old folder and new folder path are the same: " +
            oldpath, SreeLog.WARNING);

         return false;
      }

      String oldfoldername = getName(oldpath);
      String newfoldername = getName(newpath);

      String id = getStoragePath(oldpath, false).replace('/', '_');

      // This lock allows twice the time of changeFile because it renames a whole subtree. Each
      // file inside takes its own lock on its own path.
      Tool.lock(id, 120000); // 2 minutes

      try {
         FileIndex oldindex = getParentFileIndex(oldpath, false);
         FileIndex newindex = getParentFileIndex(newpath, true);

         if(oldindex == null) {
            return false;
         }

         if(newindex == null) {
            SreeLog.print("Index file not found for " +
               getParentPath(newpath), SreeLog.ERROR);

            return false;
         }

         boolean exists = oldindex.isFolder(oldfoldername);

         if(!exists) {
            return false;
         }

         exists = newindex.isFolder(newfoldername);

         if(exists) {
            SreeLog.print("Folder " + newpath + " already exists!", SreeLog.ERROR);

            return false;
         }

         FileIndex oldindex1 = getFileIndex(oldpath, false);
         // Creating the index for newpath also adds the folder entry under the new parent.
         FileIndex newindex1 = getFileIndex(newpath, true);

         if(oldindex1 == null) {
            SreeLog.print("Index file not found for " + oldpath, SreeLog.ERROR);

            return false;
         }
         else if(newindex1 == null) {
            SreeLog.print("Index file not found for " + newpath, SreeLog.ERROR);

            return false;
         }

         synchronized(oldindex1) {
            String files[] = oldindex1.getFiles();

            for(int i=0; i<files.length; i++) {
               String file = files[i];
               String oldpath1 = isRoot(oldpath) ? file : oldpath + "/" + file;
               String newpath1 = isRoot(newpath) ? file : newpath + "/" + file;

               if(!changeFile(oldpath1, newpath1)) {
                  return false;
               }
            }

            String folders[] = oldindex1.getFolders();

            for(int i=0; i<folders.length; i++) {
               String folder = folders[i];
               String oldpath1 = isRoot(oldpath) ? folder : oldpath + "/" +
                  folder;
               String newpath1 = isRoot(newpath) ? folder : newpath + "/" +
                  folder;

               if(!changeFolder(oldpath1, newpath1)) {
                  return false;
               }
            }

            // The folder entry is dropped from the old parent only after every child has been
            // moved.
            oldindex.remove(oldfoldername, (VersionInfo) null);
            oldindex.save();
         }

         // update trashcan information
         if(trashcanMgr.contains(oldpath, null, true)) {
            trashcanMgr.rename(oldpath, newpath);
            trashcanMgr.save();
         }

         // update rule information
         if(ruleMgr.contains(oldpath)) {
            ruleMgr.rename(oldpath, newpath);
            ruleMgr.save();
         }

         // remove empty folder from storage
         if(storage instanceof FileSystemStorage) {
            String fsPath = getStoragePath(oldpath, false);
            ((FileSystemStorage)storage).removeFolder(fsPath);
         }

         return true;
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
         return false;
      }
      finally {
         Tool.unlock(id);
      }
   }

   /**
    * Save data into this archive
    *
    * @param path archive path
    * @param dt data to archive
    * @param comment report defect comment
    * @param principal the specified job user
    * @return true if save completed successfully and false otherwise
    */
   public boolean save(String path, ReportData dt, String comment,
      Principal principal) throws Exception
   {
      int traverse = new Integer(SreeEnv.getProperty(
         "report.archive.traverse", "0")).intValue();
      // Clamps the configured link depth to the range 0 to 8: "5" stays 5, "12" becomes 8, and
      // "-3" or "0" becomes 0. A value that is not a number makes the Integer constructor throw
      // NumberFormatException.
      return save(path, dt, comment, principal, (traverse < 9) ?
         ((traverse > 0) ? traverse : 0) : 8);
   }

   /**
    * Save data into this archive
    *
    * @param path archive path
    * @param dt data to archive
    * @param comment report defect comment
    * @param principal the specified job user
    * @param traverse save depth
    */
   protected boolean save(String path, ReportData dt, String comment,
      Principal principal, int traverse) throws Exception
   {
      if(!(dt instanceof PageReportData) &&
         !(dt instanceof FileReportData))
      {
         SreeLog.print("Report data is invalid!", SreeLog.ERROR);
         return false;
      }

      FileIndex index = getParentFileIndex(path, true);

      if(index == null) {
         SreeLog.print("Index file not found for " + getParentPath(path), SreeLog.ERROR);

         return false;
      }

      String filename = getName(path);
      int dot = filename.lastIndexOf(".");
      // The file name must contain a dot. Without one, substring(0, -1) throws
      // StringIndexOutOfBoundsException.
      String basename = filename.substring(0, dot);
      String type = filename.substring(dot+1);
      String parentPath = getParentPath(path);
      // True whenever the name is not a folder in the parent, including when no file of that name
      // exists yet.
      boolean fileExisted = !index.isFolder(filename);

      if(!fileExisted) {
         SreeLog.print("Save path " + path + " is a folder!", SreeLog.ERROR);
         return false;
      }

      boolean newfile = !index.isFile(filename);
      // The version "1.1" is overwritten by the value returned from commit before it is stored in
      // the index.
      VersionInfo vinfo = new VersionInfo("1.1", null, dt.getType(), comment);

      long hfsize = 0;
      long fsize = 0;

      QuotaManager manager = QuotaManager.getManager();

      boolean compress = "true".equals(SreeEnv.getProperty(
         "report.archive.compress", "false"));
      String folder = SUtil.getFolder(path);
      // Quota checks apply only to a known principal saving into "My Reports".
      boolean backUpAccess = (principal != null) &&
         folder.equals("My Reports");

      if(backUpAccess) {
         if(!(storage instanceof VersionedStorage) && !newfile) {
            VersionInfo[] oldinfos = index.getVersionInfo(filename);
            hfsize = oldinfos[0].getFileSize();
         }

         // if space is not enough, throw an exception
         if(!manager.canIncreaseUsage(principal, 10240L))
         {
            throw new Exception("No free disk space for: " +
               principal.getName());
         }
      }

      synchronized(index) {
         if(dt instanceof RepletPageData) {
            if(traverse > 0) {
               AnalyticEngine repository =
                  (AnalyticEngine) SUtil.getRepletRepository();
               RepletPageData data1 = (RepletPageData) dt;
               Enumeration pages = data1.getPages();
               int count = 0;

               while(pages.hasMoreElements()) {
                  StylePage page = (StylePage) pages.nextElement();
                  int pcount = page.getPaintableCount();

                  for(int i=0; i<pcount; i++) {
                     Paintable paintable = page.getPaintable(i);

                     if(!(paintable instanceof BasePaintable)) {
                        continue;
                     }

                     Enumeration hyperlinks;

                     if(paintable instanceof MultiHyperlinksPaintable) {
                        hyperlinks = ((MultiHyperlinksPaintable) paintable).
                           getHyperlinkEnumeration();
                     }
                     else {
                        Hyperlink.Ref hlink =
                           ((BasePaintable) paintable).getHyperlink();
                        hyperlinks = hlink == null ?
                           Tool.emptyEnumeration() :
                           Tool.enumerate(new Object[] {hlink});
                     }

                     while(hyperlinks.hasMoreElements()) {
                        Hyperlink.Ref link = 
                           (Hyperlink.Ref) hyperlinks.nextElement();
                        // The counter goes up before the skip test, so every hyperlink in the
                        // whole report gets its own number. Stored link files can therefore have
                        // gaps, such as link_1 and link_3.
                        count++;

                        // Only links of type 0 whose target does not start with "#" are followed.
                        // Links rewritten below get type 2, so a later save does not follow them
                        // again.
                        if(link.getLinkType() != 0 ||
                           (link.getLink().startsWith("#")))
                        {
                           continue;
                        }

                        // parse replet first if it's parameterized
                        Object rep = repository.createReplet(link.getLink(),
                           principal, 2000);

                        try {
                           RepletRequest req = new RepletRequest("link_" + count);

                           for(Enumeration names=link.getParameterNames();
                              names.hasMoreElements();) 
                           {
                              String name = (String) names.nextElement();
                              Object value = link.getParameter(name);
                              req.setParameter(name, value);
                           }

                           repository.generateReplet(rep, req);

                           // create directory to save replet pages
                           String itemPath = isRoot(parentPath) ?
                              basename + "_rlinks" :
                              parentPath + "/" + basename + "_rlinks";
                           String filepath = "link_" + count + "." + type;

                           // add page data
                           if(!save(itemPath + "/" + filepath,
                              new RepletPageData(repository, rep), comment,
                              principal, traverse - 1))
                           {
                              return false;
                           }

                           String[] versions = storage.log(
                              getStoragePath(itemPath + "/" + filepath, false));
                           // The last entry of the storage log is used as the version just
                           // committed for the linked copy.
                           String version = versions[versions.length - 1];

                           // set replet link in the paintable
                           link.setLink(itemPath + "/" + filepath);
                           link.setParameter("version", version);
                           link.setLinkType(2);

                           data1.setPage(page);
                        }
                        finally {
                           // close replet immediately
                           repository.destroy(rep, 2000);
                        }
                     }
                  }
               }
            }

            // Page data is always stored uncompressed. The flag is reset here so that storage.add,
            // storage.commit and the index all use the same path without ".zip".
            compress = false;
            CounterOutputStream out = new CounterOutputStream(storage.add(
               getStoragePath(path, compress)));

            try {
               ((RepletPageData) dt).write(out);
               fsize = out.getBytesWritten(); // get size after all changed
               vinfo.setFileSize(fsize);
               out.flush();
            }
            finally {
               out.close();
            }
         }
         else if(dt instanceof FileReportData) {
            CounterOutputStream out = new CounterOutputStream(storage.add(
               getStoragePath(path, compress)));
            OutputStream out1 = out;
            InputStream in = null;

            try {
               if(compress) {
                  out1 = new ZipOutputStream(out);

                  int idx = path.lastIndexOf("/");
                  ZipEntry zipEntry = null;

                  if(idx < 0) {
                     zipEntry = new ZipEntry(path);
                  }
                  else {
                     zipEntry = new ZipEntry(path.substring(idx + 1));
                  }

                  ((ZipOutputStream)out1).putNextEntry(zipEntry);
                  vinfo.setCompressed(true);
               }

               in = ((FileReportData) dt).getInputStream();
               byte[] buf = new byte[4096];
               int read;

               // Copies until read returns 0 or -1.
               while((read = in.read(buf, 0, buf.length)) > 0) {
                  out1.write(buf, 0, read);
               }

               out1.flush();
            }
            finally {
               out1.close();

               if(in != null) {
                  in.close();
               }
            }

            // The counter sits under the zip stream, so this is the compressed size. It is read
            // after out1.close so the bytes written while finishing the zip are included.
            fsize = out.getBytesWritten();
            vinfo.setFileSize(fsize);
         }

         String version = storage.commit(getStoragePath(path, compress));
         SreeLog.print("Commit " + path + " with " + version + " to " +
            getStoragePath(path, compress), SreeLog.INFO);

         // When commit returns no version, the method returns true without touching the index, the
         // quota or the trashcan.
         if(version == null) {
            return true;
         }

         vinfo.setVersion(version);

         if(newfile) {
            index.addFile(filename);
         }

         // In this class addVersionInfo drops the earlier versions, so after a save the index
         // lists exactly one version for the file. The oldinfos[0] read in the quota step depends
         // on this.
         VersionInfo[] infos = addVersionInfo(
            index.getVersionInfo(filename), vinfo);
         index.setVersionInfo(filename, infos);
         index.save();

         if(folder.equals("My Reports")) {
            // Charges only the growth. For example, replacing a 3000-byte report with a 5000-byte
            // one adds 2000. hfsize stays 0 unless backUpAccess was true, the storage is not
            // versioned, and the file already existed.
            manager.increaseUsage(principal, fsize - hfsize);
         }

         boolean changed = false;

         // restore removed parent folders of the save path
         while(!isRoot(parentPath)) {
            if(trashcanMgr.contains(parentPath, null, true)) {
               trashcanMgr.remove(parentPath, null, true);
               changed = true;
            }

            parentPath = getParentPath(parentPath);
         }

         if(isVersioned()) {
            if(trashcanMgr.contains(path, null, false, true)) {
               trashcanMgr.remove(path, null, false, true);
               changed = true;
            }
         }
         else {
            // for non versioned storage, remove removed reports.
            if(trashcanMgr.contains(path, "1.1", false, true)) {
               trashcanMgr.remove(path, "1.1", false, true);
               changed = true;
            }
         }

         if(changed) {
            trashcanMgr.save();
         }

         return true;
      }
   }

   /**
    * Get report data size
    */
   private long getReportDataSize(FileReportData data, boolean compress) {
      if(!compress) {
         return data.getFileSize();
      }

      ByteArrayOutputStream out0 = new ByteArrayOutputStream();
      ZipOutputStream out = new ZipOutputStream(out0);
      ZipEntry zipEntry = new ZipEntry("tmp");

      try {
         out.putNextEntry(zipEntry);

         InputStream in = data.getInputStream();
         byte[] buf = new byte[4096];
         int read;

         while((read = in.read(buf, 0, buf.length)) > 0) {
            out.write(buf, 0, read);
         }

         out.flush();
         out.close();
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
      }

      return out0.size();
   }

   /**
    * Get versions of a specific file
    *
    * @param path file path
    * @param all trashcan and rule manager, true to indicate all regardless of
    * trashcan manager
    * @return version info of the specified file
    */
   public VersionInfo[] getVersions(String path, boolean all) {
      String filename = getName(path);

      try {
         FileIndex index = getParentFileIndex(path, false);

         if(index == null) {
            SreeLog.print("Index file not found for " + getParentPath(path),
               SreeLog.ERROR);

            return new VersionInfo[0];
         }

         if(!index.isFile(filename)) {
            SreeLog.print("File " + path + " does not exist!", SreeLog.ERROR);
            return new VersionInfo[0];
         }

         VersionInfo[] infos = index.getVersionInfo(filename);
         List list = new ArrayList();

         for(int i = 0; i < infos.length; i++) {
            String version = infos[i].getVersion();

            // When all is true, versions that are in the trashcan are included as well.
            if(all || !trashcanMgr.contains(path, version, false)) {
               list.add(infos[i]);
            }
         }

         infos = new VersionInfo[list.size()];
         list.toArray(infos);

         return infos;
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
         return new VersionInfo[0];
      }
   }

   /**
    * Check file existence
    *
    * @param path file path
    * @param version check specific version if version is not null
    * @return true if the specified file exists, false otherwise
    */
   public boolean fileExists(String path, String version) {
      String filename = getName(path);
      FileIndex index = getParentFileIndex(path, false);

      if(index == null) {
         return false;
      }

      return index.isFile(filename) && index.exists(filename, version);
   }

   /**
    * Check folder existence
    *
    * @param path folder path
    * @return true if the specified folder exists, false otherwise
    */
   public boolean folderExists(String path) {
      if(isRoot(path)) {
         return true;
      }

      String foldername = getName(path);
      FileIndex index = getParentFileIndex(path, false);

      if(index == null) {
         return false;
      }

      return index.isFolder(foldername);
   }

   /**
    * Get the specified file data, return null if it does not exist
    *
    * @param path file path
    * @param version file version
    * @return report data object of the specifid file
    */
   public ReportData get(String path, String version) {
      try {
         String filename = getName(path);
         FileIndex index = getParentFileIndex(path, false);

         if(index == null) {
            SreeLog.print("Index file not found for " + getParentPath(path),
               SreeLog.ERROR);

            return null;
         }

         if(!index.isFile(filename)) {
            SreeLog.print("File " + path + " does not exist!", SreeLog.ERROR);
            return null;
         }

         if(trashcanMgr.contains(path, version, false, true)) {
            SreeLog.print("File " + path + " is removed!", SreeLog.ERROR);
            return null;
         }

         VersionInfo[] infos = getVersions(path, false);

         if(infos == null || infos.length == 0) {
            SreeLog.print("Version information missing: " + path, SreeLog.ERROR);

            return null;
         }

         int idx = -1;

         for(int i=0; i<infos.length; i++) {
            if(infos[i].getVersion().equals(version)) {
               idx = i;
               break;
            }
         }

         // If the requested version is not found and the file has exactly one version, that
         // version is used. With several versions and no match, idx stays -1, and the read below
         // throws into the catch, which returns null.
         if(idx == -1 && infos.length == 1) {
            version = infos[0].getVersion();
            idx = 0;
         }

         String ftype = infos[idx].getType();
         boolean compressed = infos[idx].isCompressed();
         long fileSize = infos[idx].getFileSize();

         // Files of type "xgm" are read back as page data. Every other type is returned as plain
         // file data.
         if(ftype.equals("xgm")) {
            return new XMLPageData(storage,
               getStoragePath(path, compressed), version);
         }
         else {
            return new StorageFileData(storage,
               getStoragePath(path, compressed), ftype, version, fileSize);
         }
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
         return null;
      }
   }

   /**
    * Mount file object onto the specified path
    *
    * @param path existed data in storage
    * @return true on success, false otherwise
    */
   public boolean mountFile(String path) {
      boolean compressed = false;

      // A ".zip" suffix is stripped and all versions are marked compressed. getStoragePath adds
      // the suffix back when the data is read.
      if(path != null && path.endsWith(".zip")) {
         compressed = true;
         path = path.substring(0, path.length()-4);
      }

      String filename = getName(path);
      FileIndex index = getParentFileIndex(path, false);

      if(index == null) {
         SreeLog.print("Index file not found for " + getParentPath(path), SreeLog.ERROR);

         return false;
      }

      try {
         String[] versions = storage.log(getStoragePath(path, compressed));

         if(versions.length == 0) {
            SreeLog.print("No version for " + path + " available", SreeLog.ERROR);

            return false;
         }

         // Every version found in storage is registered. Type comes from the extension, and size
         // stays unset.
         index.addFile(filename);

         String ftype = filename.substring(filename.lastIndexOf(".") + 1);
         VersionInfo[] infos = new VersionInfo[versions.length];

         for(int i = 0; i < versions.length; i++) {
            infos[i] = new VersionInfo(versions[i]);
            infos[i].setType(ftype);
            infos[i].setCompressed(compressed);
         }

         index.setVersionInfo(filename, infos);

         index.save();
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         return false;
      }

      return true;
   }

   /**
    * Unmount file object from the specified path
    *
    * @param path existed data in storage
    * @return true on success, false otherwise
    */
   public boolean unmountFile(String path) {
      String filename = getName(path);
      FileIndex index = getParentFileIndex(path, false);

      if(index == null) {
         SreeLog.print("Index file not found for " + getParentPath(path), SreeLog.ERROR);

         return false;
      }

      // Unmounting only drops the index entry. The stored data is left in place, so mountFile can
      // register it again.
      if(!index.remove(filename, (VersionInfo) null)) {
         return false;
      }

      try {
         index.save();

         // remove path from trashcan
         if(trashcanMgr.contains(path, null, false)) {
            trashcanMgr.remove(path, null, false);
            trashcanMgr.save();
         }

         if(ruleMgr.contains(path)) {
            ruleMgr.remove(path);
            ruleMgr.save();
         }
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
         return false;
      }

      return true;
   }

   /**
    * Mount folder object onto the specified path
    *
    * @param path folder path
    * @return true on success, false otherwise
    */
   public boolean mountFolder(String path) {
      if(isRoot(path)) {
         SreeLog.print("Can not mount root!", SreeLog.ERROR);
         return false;
      }

      FileIndex index = getParentFileIndex(path, false);

      if(index == null) {
         SreeLog.print("Index file not found for " + getParentPath(path), SreeLog.ERROR);

         return false;
      }

      // Creates any missing index files along the path. Mounting succeeds when the final folder
      // index is available.
      FileIndex index1 = getFileIndex(path, true);
      return (index1 != null);
   }

   /**
    * Unmount folder object from the specified path
    *
    * @param path folder path
    * @return true on success, false otherwise
    */
   public boolean unmountFolder(String path) {
      if(isRoot(path)) {
         SreeLog.print("Can not unmount root!", SreeLog.ERROR);
         return false;
      }

      String foldername = getName(path);
      FileIndex index = getParentFileIndex(path, false);

      if(index == null) {
         SreeLog.print("Index file not found for " + getParentPath(path), SreeLog.ERROR);

         return false;
      }

      if(!index.remove(foldername, (VersionInfo) null)) {
         return false;
      }

      try {
         index.save();

         // validate returning true means entries changed, so the manager is saved.
         if(trashcanMgr.validate()) {
            trashcanMgr.save();
         }

         if(ruleMgr.validate()) {
            ruleMgr.save();
         }
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
         return false;
      }

      return true;
   }

   /**
    * Set the owner
    */
   public void setUser(String user) {
      if(this.user != null && !Tool.equals(this.user, user)) {
         throw new RuntimeException("Can not change user!");
      }

      this.user = user;
   }

   /**
    * Get the owner
    */
   public String getUser() {
      return user;
   }

   //
   // protected services for sub class
   //

   /**
    * Check the version information is updated
    * @param infos array of version information
    * @param info version information need to be added
    * @return the version array after updated
    */
   protected VersionInfo[] addVersionInfo(VersionInfo[] infos,
                                         VersionInfo info)
   {
      // there should be no older versions
      VersionInfo[] newInfos = new VersionInfo[1];
      // The existing versions are ignored, so only the new version remains.
      newInfos[0] = info;
      return newInfos;
   }

   /**
    * Check if the specified path is root
    * 
    * @param path specified path string
    * @return true if the specified path is root, false otherwise
    */
   protected boolean isRoot(String path) {
      return path.equals("/");
   }

   /**
    * Get parent path of given path
    * 
    * @return parent path of given path, null for root
    */
   protected String getParentPath(String path) {
      if(isRoot(path)) {
         return null;
      }

      int last = path.lastIndexOf('/');

      // Paths are relative, with "/" reserved for the root. "a/b.pdf" gives "a", and "b.pdf" gives
      // "/".
      return (last == -1) ? "/" : path.substring(0, last);
   }

   /**
    * Get the file or folder name of given path
    *
    * @param path specified path string
    * @return file or folder name
    */
   protected String getName(String path) {
      int index = path.lastIndexOf('/');

      // For example, "a/b.pdf" gives "b.pdf", and a name with no slash is returned as is.
      return (index==-1) ? path : path.substring(index + 1);
   }

   /**
    * Get the index file for given folder path
    * 
    * @param folder specified parent folder
    * @param create true to create the respective index file if not exists
    * @return file index object for the given folder path
    */
   protected FileIndex getFileIndex(String folder, boolean create) {
      if(isRoot(folder)) {
         return indexMgr.get("/");
      }

      // Walks the path one segment at a time from the root index. For "a/b", it checks "a" in the
      // root index, then "b" in the index of "a". Missing folders are added and saved only when
      // create is true.
      FileIndex index = indexMgr.get("/");
      int next = -1;
      int prev = 0;

      do {
         next = folder.indexOf("/", prev);
         String target = next >= 0 ? folder.substring(0, next) : folder;
         String folderName = (next >= 0) ? 
            folder.substring(prev, next) : folder.substring(prev);

         // An index that is not ready can only be initialised when creating. Plain lookups return
         // null instead.
         if(!index.isReady() && (!create || !index.init())) {
            return null;
         }

         try {
            if(!index.isFolder(folderName)) {
               if(!create) {
                  return null;
               }

               // A folder cannot be created over a file of the same name.
               if(index.isFile(folderName)) {
                  SreeLog.print("Target folder is a file: " + target, SreeLog.WARNING);
                  return null;
               }

               index.addFolder(folderName);
               index.save();
            }
         }
         catch(IOException e) {
            SreeLog.print(e, SreeLog.ERROR);
            return null;
         }

         index = indexMgr.get(target);
         prev = next + 1;
      }
      while(next >= 0);

      if(!index.isReady() && (!create || !index.init())) {
         return null;
      }

      return index;
   }

   /**
    * Get the index file for given file path
    * 
    * @param file specified file or folder
    * @param create true to create the respective index file if not exists
    * @return file index object for the given file path
    */
   protected FileIndex getParentFileIndex(String file, boolean create) {
      String parent = getParentPath(file);

      return (parent==null) ? null : getFileIndex(parent, create);
   }

   /**
    * Get the corresponding path in storage
    *
    * @param path given path
    * @param compressed true if file is compressed, false otherwise
    * @return the path in corresponding storage
    */
   protected String getStoragePath(String path, boolean compressed) {
      if(compressed) {
         path = path + ".zip";
      }

      if(user == null) {
         return path;
      }

      // With user "u", "a/b.pdf" compressed maps to "u_archive_/a/b.pdf.zip". The root maps to
      // "u_archive_". This prefix matches the workingDir built in the constructor.
      return path.equals("/") ? user + "_archive_" :
         user + "_archive_" + "/" + path;
   }

   /**
    * Class CounterOutputStream, output stream with reported bytes written.
    */
   private static class CounterOutputStream extends OutputStream {
      /**
       * Counts every byte handed to the wrapped stream. flush and close add nothing to the count.
       */
      public CounterOutputStream(OutputStream out) {
         this.out = out;
      }

      /**
       * Writes bytes and count it.
       */
      public void write(int buf) throws IOException {
         out.write(buf);
         bytesWritten += 1;
      }

      /**
       * Writes bytes and count it.
       */
      public void write(byte[] buf) throws IOException {
         out.write(buf);
         bytesWritten += buf.length;
      }

      /**
       * Writes bytes and count it.
       */
      public void write(byte[] buf, int off, int len) throws IOException {
         out.write(buf, off, len);
         bytesWritten += len;
      }

      /**
       * Flushes the underlying stream.
       */
      public void flush() throws IOException {
         out.flush();
      }

      /**
       * Closes the underlying stream.
       */
      public void close() throws IOException {
         out.close();
      }

      /**
       * Get the number of bytes written.
       */
      public long getBytesWritten() {
         return bytesWritten;
      }

      private OutputStream out = null;
      private long bytesWritten = 0;
   }

   private Vector listeners = new Vector();
   private IndexManager indexMgr; // index manager
   private RuleManager ruleMgr; // archive rule manager
   private TrashcanManager trashcanMgr; // trashcan manager
   private String workingDir; // working directory
   private String user;
   protected DataStorage storage;
}
