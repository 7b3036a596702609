package fendato.sree.store.port;

import java.io.File;
import java.io.IOException;

/**
 * Storage for archive files.
 */

public interface Storage {
   /**
    * Get the latest file.
    * @param revision may be null for latest
    * @param file the archive file path
    * @return the latest version of the revision
    */
   public File checkOutFile(String file, String revision) throws IOException;

   /**
    * Add a folder to the repository.
    * @param folder the path of the folder
    */
   public void addFolder(String folder) throws IOException;

   /**
    * Add a file to the repository.
    * @param file file name
    */
   public String addFile(String file) throws IOException;
}
