package fendato.sree.store.impl;

import fendato.sree.store.DataStorage;
import fendato.sree.store.FileReportData;
import fendato.sree.store.VersionedStorage;
import fendato.util.Tool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

/**
 * StorageFileData represents a single file managed by a data storage
 * implementation.
 */
public class StorageFileData implements FileReportData {
   /**
    * Constructor.
    * @param storage data storage.
    * @param path file path.
    * @param type file data type.
    */
   public StorageFileData(DataStorage storage, String path, String type, String ver, long fileSize) {
      this.storage = storage;
      this.path = path;
      this.type = type;
      this.ver = ver;
      this.fileSize = fileSize;
      // A ".zip" path is treated as compressed, and only its first entry is ever read.
      compressed = path.endsWith(".zip");
   }

   /**
    * Get the input stream for reading data.
    * @return input stream for reading data.
    */
   @Override
   public InputStream getInputStream() throws IOException {
      // The lock is held after this returns and is released only by dispose, so every call must be
      // paired with dispose.
      Tool.lock(new File(path).getAbsolutePath(), 30000L);

      InputStream in = null;
      Object data = null;

      // Versioned storage checks out the specific version given to the constructor.
      if(storage instanceof VersionedStorage) {
         data = ((VersionedStorage) storage).checkout(path, ver);
      } else {
         data = storage.checkout(path);
      }

      // Any other checkout result leaves the stream null, and null is returned.
      if(data instanceof File) {
         in = new FileInputStream((File) data);
      }
      else if(data instanceof InputStream) {
         in = (InputStream) data;
      }
      else if(data instanceof byte[]) {
         in = new ByteArrayInputStream((byte[]) data);
      }

      // The stream is positioned at the first zip entry, so callers read that entry's content
      // directly.
      if(in != null && compressed) {
         in = new ZipInputStream(in);

         try {
            ((ZipInputStream) in).getNextEntry();
         }
         catch(IOException ex) {
            in.close();
            throw ex;
         }
      }

      return in;
   }

   /**
    * Get the type of data.
    * @return the type of data.
    */
   @Override
   public String getType() {
      return type;
   }

   @Override
   public long getFileSize() {
      return fileSize;
   }

   /**
    * Release the lock held on the file.
    */
   @Override
   public void dispose() {
      Tool.unlock(new File(path).getAbsolutePath());
   }

   private DataStorage storage = null;
   private String path;
   private String ver;
   private String type;
   private boolean compressed;
   private long fileSize = 0;
}
