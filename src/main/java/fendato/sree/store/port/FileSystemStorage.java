package fendato.sree.store.port;

import java.io.File;
import java.io.IOException;

/**
 * Plain file system storage.
 */

public class FileSystemStorage implements Storage {
   /**
    * Create a file storage.
    */
   public FileSystemStorage(String workpath) throws Exception {
      if(workpath == null) {
         throw new Exception("Error: FileSystemStorage workpath is null");
      }

      this.workpath = workpath;

      // create working path
      File path = new File(workpath);
      path.mkdirs();

      // mkdirs returns false for a directory that already exists, so the result is checked by
      // existence and type instead.
      if(!path.exists() || path.isFile()) {
         throw new Exception("Error: CVSStorage workpath ia not a direcotry!");
      }
   }

   /**
    * Get the file in the working path.
    * @param revision ignored
    * @param file the archive file path
    * @return the file under the working path
    */
   public File checkOutFile(String file, String revision) throws IOException {
      // The revision is ignored, and the file is not checked for existence.
      return new File(workpath + File.separator + file);
   }

   /**
    * Create a folder under the working path.
    * @param path the folder name.
    */
   public void addFolder(String path) throws IOException {
      new File(workpath + File.separator + path).mkdirs();
   }

   /**
    * Add a file.
    * @param path the file name.
    * @return identifier
    */
   public String addFile(String path) throws IOException {
      // always reports the initial revision
      return "1.1";
   }

   String workpath;
}
