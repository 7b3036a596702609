package fendato.sree.store.impl;

import fendato.sree.store.DataStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The archive storage of the local file system: each report is a file under
 * the root directory, at its path. It keeps no version history: a file has
 * one version, "1.1", replaced when it is saved again.
 */
public class FileSystemStorage implements DataStorage {
   /**
    * Constructor.
    */
   public FileSystemStorage() {
   }

   /**
    * Initialize the storage at a root directory, created if missing.
    */
   @Override
   public void init(String root) throws Exception {
      this.root = new File(root);
      this.root.mkdirs();
   }

   /**
    * Open a file of the storage for writing, replacing its content.
    */
   @Override
   public OutputStream add(String id) throws IOException {
      File file = getFile(id);

      if(file.isDirectory()) {
         throw new IOException("Can not add file, it is a directory: " + id);
      }

      file.getParentFile().mkdirs();
      return new FileOutputStream(file, false);
   }

   /**
    * Get a file of the storage.
    * @return the file.
    */
   @Override
   public Object checkout(String id) throws IOException {
      File file = getFile(id);

      if(!file.isFile()) {
         throw new IOException("File does not exist: " + id);
      }

      return file;
   }

   /**
    * Commit a file written through add.
    * @return the version of the file, or null if it does not exist.
    */
   @Override
   public String commit(String id) throws IOException {
      return getFile(id).isFile() ? VERSION : null;
   }

   /**
    * Remove a file of the storage.
    * @return true if the file is gone.
    */
   @Override
   public boolean remove(String id) throws IOException {
      File file = getFile(id);
      return !file.exists() || file.delete();
   }

   /**
    * List the names in a folder of the storage.
    * @param folders true to list the folders, false to list the files.
    */
   @Override
   public String[] list(String id, boolean folders) throws IOException {
      File[] files = getFile(id).listFiles();
      Vector names = new Vector();

      for(int i = 0; files != null && i < files.length; i++) {
         if(folders ? files[i].isDirectory() : files[i].isFile()) {
            names.add(files[i].getName());
         }
      }

      return (String[]) names.toArray(new String[names.size()]);
   }

   /**
    * Bring a file up to date; a local file always is.
    */
   @Override
   public boolean update(String id) throws IOException {
      return getFile(id).exists();
   }

   /**
    * Rename (move) a file of the storage.
    */
   @Override
   public boolean rename(String oldName, String newName) throws IOException {
      File ofile = getFile(oldName);
      File nfile = getFile(newName);

      if(!ofile.exists() || nfile.exists()) {
         return false;
      }

      nfile.getParentFile().mkdirs();
      return ofile.renameTo(nfile);
   }

   /**
    * Get the versions of a file: one, or none if it does not exist.
    */
   @Override
   public String[] log(String id) throws IOException {
      return getFile(id).isFile() ? new String[] {VERSION} : new String[0];
   }

   /**
    * Remove a folder of the storage with all it holds.
    */
   public boolean removeFolder(String id) {
      return delete(getFile(id));
   }

   private static boolean delete(File file) {
      File[] files = file.listFiles();

      for(int i = 0; files != null && i < files.length; i++) {
         delete(files[i]);
      }

      return !file.exists() || file.delete();
   }

   /**
    * Get the file of a storage path.
    */
   private File getFile(String id) {
      if(id == null) {
         throw new IllegalArgumentException("Storage path is null");
      }

      return id.equals("/") ? root : new File(root, id);
   }

   private static final String VERSION = "1.1";
   private File root = new File(".");
}
