package fendato.sree.store.impl;

import fendato.sree.store.FileReportData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Report data backed by a file. Removal on dispose defaults to true, so the file is deleted unless
 * setRemoveOnDispose(false) is called.
 */
public class DefaultFileData implements FileReportData {
   public DefaultFileData(File file, String type) {
      this.file = file;
      this.type = type;
   }

   /**
    * Get the input stream of the data.
    */
   @Override
   public InputStream getInputStream() throws IOException {
      return new FileInputStream(file);
   }

   /**
    * Get the type of the data.
    */
   @Override
   public String getType() {
      return type;
   }

   /**
    * Get file size.
    */
   @Override
   public long getFileSize() {
      return file.length();
   }

   /**
    * Set if the file should be removed on dispose.
    */
   public void setRemoveOnDispose(boolean deleteFile) {
     this.deleteFile = deleteFile;
   }

   /**
    * Check if the file should be removed on dispose.
    */
   public boolean isRemoveOnDispose() {
      return deleteFile;
   }

   /**
    * Release the resources if necessary.
    */
   @Override
   public void dispose() {
      if(file != null && deleteFile) {
         file.delete();
      }
   }

   /**
    * An instance that is never disposed still deletes its file when garbage collected, if removal
    * is enabled.
    */
   @Override
   protected void finalize() throws Throwable {
      dispose();
   }

   private File file;
   private String type;
   private boolean deleteFile = true;
}
