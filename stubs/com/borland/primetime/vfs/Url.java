/*
 * Stand-in for the Borland JBuilder OpenTools API (com.borland.*), which no
 * registry serves. Only the members the JBuilder add-in (fendato.sree.jbuilder,
 * fendato.report.jbuilder) calls, doing the plainest form of their work.
 */
package com.borland.primetime.vfs;

import java.io.File;

/**
 * The location of a file in the IDE's file system.
 */
public class Url {
   /**
    * Create the url of a local file.
    */
   public Url(File file) {
      this.file = file.getAbsoluteFile();
   }

   /**
    * Get the path of the file, with / separators.
    */
   public String getFile() {
      return file.getPath().replace(File.separatorChar, '/');
   }

   /**
    * Get the full name of the file (its path).
    */
   public String getFullName() {
      return getFile();
   }

   /**
    * Get the file.
    */
   public File getFileObject() {
      return file;
   }

   public boolean equals(Object obj) {
      return obj instanceof Url && ((Url) obj).file.equals(file);
   }

   public int hashCode() {
      return file.hashCode();
   }

   public String toString() {
      return "file://" + getFile();
   }

   private File file;
}
