package fendato.sree.store.impl;

import fendato.sree.store.DataStorage;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * The index manager keeps the file index of each archive folder: the index of
 * folder "a/b" is the fileindex.xml in the directory a/b under the working
 * directory, that of the root ("/") the one in the working directory.
 */
public class IndexManager {
   /**
    * Constructor.
    * @param storage the storage of the archive.
    * @param workingDir the directory the archive folders are in.
    * @param user the user the archive belongs to, or null.
    */
   public IndexManager(DataStorage storage, String workingDir, String user) {
      this.workingDir = workingDir;
   }

   /**
    * Get the index of a folder, read from its file when first asked for.
    * @param folder the folder path, "/" for the root.
    */
   public synchronized FileIndex get(String folder) {
      FileIndex index = (FileIndex) indexes.get(folder);

      if(index == null) {
         File dir = folder.equals("/") ? new File(workingDir) :
            new File(workingDir, folder);
         index = new FileIndex(dir);
         // read from its file as the archive takes the root's index as it is
         index.isReady();
         indexes.put(folder, index);
      }

      return index;
   }

   /**
    * Drop the index of a folder and its sub folders.
    */
   public synchronized void remove(String folder) {
      Iterator keys = indexes.keySet().iterator();

      while(keys.hasNext()) {
         String key = (String) keys.next();

         if(key.equals(folder) || key.startsWith(folder + "/")) {
            keys.remove();
         }
      }
   }

   private String workingDir;
   private Hashtable indexes = new Hashtable(); // folder -> FileIndex
}
