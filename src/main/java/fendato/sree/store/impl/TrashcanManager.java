package fendato.sree.store.impl;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.store.ArchiveIdentity;
import fendato.sree.store.ReportArchive;
import fendato.util.DataChangeEvent;
import fendato.util.DataChangeListener;
import fendato.util.DataChangeListenerManager;
import fendato.util.DataSpace;
import fendato.util.Tool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Trashcan manager manages items removed during execution.
 */
public class TrashcanManager {
   /**
    * Index file name.
    */
   public static final String TRASH_INDEX = "trashindex.xml";

   public static final String TRASH_INDEX_BACKUP = "trashindex.xml.backup";

   /**
    * Create an instance of trashcan manager.
    */
   public TrashcanManager(ReportArchive archive) {
      // The working directory comes from report.archive.root and falls back to ".".
      this(archive,
         SreeEnv.getPath("report.archive.root", "."));
   }

   /**
    * Create an instance of trashcan manager.
    */
   public TrashcanManager(ReportArchive archive, String workingDir) {
      this.archive = archive;
      this.workingDir = workingDir;
      this.indexfile = TRASH_INDEX;
      this.backupfile = TRASH_INDEX_BACKUP;

      // Load failures are only logged. The index is rewritten only when validation removed
      // entries.
      try {
         load();

         // load might broken the index file if archive is not mounted
         // if index file was broken, it can't recover too
         // the index file must be validated if it loaded success
         // and the valid index file will be never loaded more then once
         if(validate()) {
            save();
         }
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
      }
   }

   /**
    * Clear all items in this trashcan.
    */
   public synchronized void clear() {
      removed.clear();
   }

   /**
    * Add an item name to the trashcan list.
    */
   public synchronized void add(String name, String version, boolean folder) {
      ArchiveIdentity id = new ArchiveIdentity(name, version, folder);

      // Duplicates are ignored based on ArchiveIdentity equality of path, version and folder.
      if(!removed.contains(id)) {
         removed.add(id);
      }
   }

   /**
    * Remove an item name from the trashcan list.
    */
   public synchronized void remove(String name, String version, boolean folder) {
      remove(name, version, folder, false);
   }

   /**
    * Remove an item name from the trashcan list.
    */
   public synchronized void remove(String name, String version, boolean folder, boolean acceptnull) {
      // Walks backward because matching items are removed inside the loop.
      for(int i = removed.size() - 1; i >= 0; i--) {
         ArchiveIdentity fident = (ArchiveIdentity) removed.get(i);
         String fname = fident.getPath();

         if(fname.equals(name)) {
            // A null version without acceptnull removes every version of the path. Otherwise only
            // items whose version equals the given one are removed, and with acceptnull a null
            // version matches only null versions. Matching uses path and version.
            if(!(version == null && !acceptnull) && !Tool.equals(version, fident.getVersion())) {
               continue;
            }

            removed.remove(fident);
         }
      }
   }

   /**
    * Check if a trashcan list has the specified item.
    */
   public synchronized boolean contains(String name, String version, boolean folder) {
      return contains(name, version, folder, false);
   }

   /**
    * Check if a trashcan list has the specified item.
    */
   public synchronized boolean contains(String name, String version, boolean folder,
                                        boolean acceptnull) {
      ArchiveIdentity id =
         new ArchiveIdentity(name, version, folder);

      // An exact identity match is tried first.
      if(removed.contains(id)) {
         return true;
      }

      // A null version without acceptnull matches the path at any version.
      if(version == null && !acceptnull) {
         for(int i = 0; i < removed.size(); i++) {
            ArchiveIdentity fident = (ArchiveIdentity) removed.get(i);
            String fname = fident.getPath();

            // a null version matches any version of the path
            if(fname.equals(name)) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * List the items with the specified directory in the trashcan list.
    * @param dir directory to list.
    * @param folder true if folder only, false for entries only.
    * @return the list of items.
    */
   public synchronized ArchiveIdentity[] list(String dir, boolean folder) {
      // A null dir lists every item of the requested kind. Otherwise the parent is the text before
      // the last "/": "a/b/c" gives "a/b", "c" gives "/", and "/c" gives "".
      List arr = new ArrayList();
      
      for(int i = 0; i < removed.size(); i++) {
         ArchiveIdentity fident = (ArchiveIdentity) removed.get(i);

         if(fident.isFolder() == folder) {
            if(dir != null) {
               String fname = fident.getPath();
               int idx = fname.lastIndexOf("/");

               fname = (idx == -1) ? "/" : fname.substring(0, idx);

               if(!fname.equals(dir)) {
                  continue;
               }
            }

            arr.add(fident);
         }
      }
      
      ArchiveIdentity[] rarr = new ArchiveIdentity[arr.size()];
      arr.toArray(rarr);

      return rarr;
   }

   /**
    * traverse list, changing old path to new path
    * @param oldName folder of files to change
    * @param newName name of new folder
    */
   public synchronized void rename(String oldName, String newName) {
      // Only items whose path equals oldName exactly are renamed; paths beneath it keep their old
      // prefix. Renamed items move to the end of the list, which the backward walk never revisits.
      for(int i = removed.size() - 1; i >= 0; i--) {
         ArchiveIdentity fident = (ArchiveIdentity) removed.get(i);
         String fname = fident.getPath();

         if(fname.equals(oldName)) {
            // remove the current one because fname is changing
            removed.remove(i);

            ArchiveIdentity _id = new ArchiveIdentity(newName,
               fident.getVersion(), fident.isFolder());

            removed.add(_id);
         }
      }
   }

   /**
    * Save trashcan items to the physical storage.
    */
   public synchronized void save() throws IOException {
      // Saving has two phases. The current index is copied to the backup, then new content goes to
      // a .tmp file that is copied over the index.
      DataSpace dspace = null;
      InputStream in = null;
      OutputStream out = null;

      try {
         dspace = DataSpace.getDataSpace();
         in = dspace.getInputStream(workingDir, indexfile);
         out = dspace.getOutputStream(workingDir, backupfile);

         // When no index exists yet, no backup is written.
         if(in != null && out != null) {
            Tool.fileCopy(in, out);
         }
      }
      catch(Throwable e) {
         throw new IOException(e.toString());
      } finally {
         if(dspace != null) {
            if(in != null) {
               dspace.releaseInputStream(in);
            }

            if(out != null) {
               dspace.releaseOutputStream(out);
            }
         }

         in = null;
         out = null;
         dspace = null;
      }

      try {
         String tmpname = indexfile + ".tmp";
         dspace = DataSpace.getDataSpace();
   
         // The listener is detached during the write so this manager's own change does not trigger
         // a refresh.
         dmgr.removeChangeListener(dspace, workingDir, indexfile,
                                   changeListener);

         out = dspace.getOutputStream(workingDir, tmpname);
         save(out);
         dspace.releaseOutputStream(out);
         out = dspace.getOutputStream(workingDir, indexfile);
         in = dspace.getInputStream(workingDir, tmpname);

         if(in != null && out != null) {
            Tool.fileCopy(in, out);
         }
      }
      catch(Throwable e) {
         SreeLog.print(e, SreeLog.ERROR);
         throw new IOException(e.toString());
      } finally {
         if(dspace != null) {
            if(out != null) {
               dspace.releaseOutputStream(out);
            }

            if(in != null) {
               dspace.releaseInputStream(in);
            }

            // Re-registration runs even after a failure. Passing the current modification time
            // keeps this write from counting as an outside change.
            long lastMod = dspace.getLastModified(workingDir, indexfile);

            dmgr.addChangeListener(dspace, workingDir, indexfile,
               changeListener, 6, lastMod);
         }
      }
   }

   /**
    * Save trashcan items to the specified stream.
    * @param output output stream.
    * @throws IOException if write fails.
    */
   public synchronized void save(OutputStream output)
      throws IOException {
      // The given stream is closed on return.
      try {
         PrintWriter writer =
            new PrintWriter(new OutputStreamWriter(output, "UTF8"));

         writer.print("<?xml version=\"1.0\"?>\n");
         writer.print("<trashcan>\n");
         writer.println("<Version>7.0</Version>");

         // Write the index information vector to the output stream
         int count = removed.size();

         for(int i = 0; i < count; i++) {
            ArchiveIdentity fident = (ArchiveIdentity) removed.get(i);
            String fname = fident.getPath();

            writer.print("<archive path=\"" +
               Tool.escape(fname) + "\" folder=\"" + fident.isFolder());

            // The version attribute is written only when a version is set.
            if(fident.getVersion() != null) {
               writer.print("\" version=\"" + fident.getVersion());
            }

            writer.print("\">\n");
            writer.print("</archive>\n");
         }

         writer.print("</trashcan>\n");
         writer.close();
         output.close();
      }
      catch(Throwable e) {
         SreeLog.print(e, SreeLog.ERROR);
         throw new IOException(e.toString());
      }
   }

   /**
    * Validate whether trashcan entries are all valid.
    * @return true if any entries have been removed, false otherwise.
    */
   public synchronized boolean validate() {
      boolean changed = false;

      // Walks backward because invalid items are removed by index inside the loop.
      for(int i = removed.size() - 1; i >= 0; i--) {
         ArchiveIdentity fident = (ArchiveIdentity) removed.get(i);
         String fname = fident.getPath();
         String version = fident.getVersion();

         // Folders are checked as folders, and files are checked at their recorded version.
         if (fident.isFolder() && !archive.folderExists(fname)) {
            SreeLog.print("Unmount removed archive folder: " + fname + "!", SreeLog.WARNING);
            removed.remove(i);
            changed = true;
         }
         else if (!fident.isFolder() && !archive.fileExists(fname, version)) {
            SreeLog.print("Unmount removed archive file: " + fname + "!", SreeLog.WARNING);
            removed.remove(i);
            changed = true;
         }
      }

      return changed;
   }

   /**
    * Refresh trashcan list from physical storage.
    */
   private synchronized void refresh() {
      // load clears the list first, so a copy is kept to restore the old items if reading fails.
      List list = (List) Tool.deepCloneCollection(removed);

      try {
         load();
      }
      catch(Exception e) {
         removed = list;
         SreeLog.print(e, SreeLog.ERROR);
      }
   }

   /**
    * Load trashcan list from the physical storage.
    */
   private synchronized void load() throws Exception {
      Document indexdoc = null;
      DataSpace dspace = DataSpace.getDataSpace();

      clear();

      // With neither file present, an empty index is written and nothing is read.
      if(!dspace.exists(workingDir, indexfile) &&
         !dspace.exists(workingDir, backupfile)) 
      {
         save();
         return;
      }
      else if(!dspace.exists(workingDir, indexfile) &&
         dspace.exists(workingDir, backupfile))
      {
         InputStream in = null;
         OutputStream out = null;
         try {
            in = dspace.getInputStream(workingDir, backupfile);
            out = dspace.getOutputStream(workingDir, indexfile);

            Tool.fileCopy(in, out);
         }
         catch(Exception e) {
            SreeLog.print(e, SreeLog.ERROR);
            throw new IOException(backupfile + " exists, copy to" + indexfile
               + " fails...");
         }
         finally {
            if(in != null) {
               dspace.releaseInputStream(in);
            }

            if(out != null) {
               dspace.releaseOutputStream(out);
            }
         }
      }

      InputStream in = null;

      try {
         in = dspace.getInputStream(workingDir, indexfile);
         dmgr.addChangeListener(dspace, workingDir, indexfile, changeListener, 6);

         indexdoc = Tool.parseXML(in);
      }
      finally {
         dspace.releaseInputStream(in);
      }

      NodeList nlist = null;

      if(indexdoc != null) {
         nlist = indexdoc.getElementsByTagName("archive");
      }

      for(int i = 0 ; nlist != null && i < nlist.getLength(); i++) {
         Element element = (Element) nlist.item(i);
         String dir = Tool.getAttribute(element, "path");
         String folder = Tool.getAttribute(element, "folder");
         String version = Tool.getAttribute(element, "version");

         if(dir != null && dir.length() != 0) {
            // An item is a folder only when its folder attribute is exactly "true".
            add(dir, version, folder.equals("true"));
         }
         else {
            SreeLog.print("Name missing from Index", SreeLog.ERROR);
         }
      }
   }

   /**
    * Changer listener class.
    */
   public DataChangeListener changeListener = new DataChangeListener() {
      public void dataChanged(DataChangeEvent e) {
         SreeLog.print(e.toString(), SreeLog.TRACE);
         // Fired when the index file changes outside this manager, so the list is reread from
         // disk.
         refresh();
      }
   };

   private ReportArchive archive;
   private String workingDir;
   private String indexfile;
   private String backupfile;
   private DataChangeListenerManager dmgr = new DataChangeListenerManager();
   private List removed = new ArrayList();
}
