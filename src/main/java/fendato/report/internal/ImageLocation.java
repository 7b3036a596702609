package fendato.report.internal;

import fendato.util.Tool;

import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;

/**
 * Where an image of a report comes from: a file path (absolute or relative
 * to the report's directory), a resource on the class path, or a URL. An
 * embedded image is kept in the template and has no path type (-1).
 */
public class ImageLocation implements Serializable, Cloneable {
   /**
    * An embedded image: it has no location to load from.
    */
   public static final int NONE = -1;
   /**
    * A file path, absolute or relative to the report directory.
    */
   public static final int FULL_PATH = 0;
   /**
    * A resource on the class path (or an image file of the server).
    */
   public static final int RESOURCE = 1;
   /**
    * A path relative to the report directory.
    */
   public static final int RELATIVE_PATH = 2;
   /**
    * A URL, which a browser can load itself.
    */
   public static final int IMAGE_URL = 4;

   /**
    * Create a location.
    * @param dir the directory of the report, relative paths start there.
    */
   public ImageLocation(String dir) {
      this.dir = dir;
   }

   /**
    * Get the image path.
    */
   public String getPath() {
      return path;
   }

   /**
    * Set the image path.
    */
   public void setPath(String path) {
      this.path = path;
   }

   /**
    * Get the path type: NONE, FULL_PATH, RESOURCE, RELATIVE_PATH or
    * IMAGE_URL.
    */
   public int getPathType() {
      return pathType;
   }

   /**
    * Set the path type.
    */
   public void setPathType(int pathType) {
      this.pathType = pathType;
   }

   /**
    * Check if the image is embedded in the template.
    */
   public boolean isEmbedded() {
      return embedded;
   }

   /**
    * Set if the image is embedded in the template.
    */
   public void setEmbedded(boolean embedded) {
      this.embedded = embedded;
   }

   /**
    * Check if the image can be found at this location.
    */
   public boolean isImageExisting() {
      if(path == null || path.length() == 0 || pathType == NONE) {
         return false;
      }

      switch(pathType) {
      case IMAGE_URL:
         try {
            new URL(path);
            return true;
         }
         catch(IOException ex) {
            return false;
         }
      case RESOURCE:
         try(InputStream input = MetaImage.getImageLoader().getResourceAsStream(getResource())) {
            return input != null || getFile().isFile();
         }
         catch(IOException ex) {
            return true;
         }
      default:
         return getFile().isFile();
      }
   }

   /**
    * Load the image from this location.
    * @return the image, or null if it can't be found.
    */
   public Image getImage() throws IOException {
      if(path == null || path.length() == 0 || pathType == NONE) {
         return null;
      }

      if(pathType == IMAGE_URL) {
         InputStream input = new URL(path).openStream();

         try {
            return Tool.getImage(input);
         }
         finally {
            input.close();
         }
      }

      if(pathType == RESOURCE) {
         InputStream input = MetaImage.getImageLoader().getResourceAsStream(getResource());

         if(input == null) {
            return Tool.getImage(MetaImage.class, path);
         }

         try {
            return Tool.getImage(input);
         }
         finally {
            input.close();
         }
      }

      File file = getFile();

      if(!file.isFile()) {
         return null;
      }

      InputStream input = new FileInputStream(file);

      try {
         return Tool.getImage(input);
      }
      finally {
         input.close();
      }
   }

   /**
    * Get the resource name of the path for a class loader (no leading '/').
    */
   private String getResource() {
      return path.startsWith("/") ? path.substring(1) : path;
   }

   /**
    * Get the file of a path, relative paths in the report directory.
    */
   private File getFile() {
      File file = new File(path);

      if(!file.isAbsolute() && dir != null && dir.length() > 0) {
         file = new File(dir, path);
      }

      return file;
   }

   /**
    * Make a copy of this location.
    */
   @Override
   public Object clone() {
      try {
         return super.clone();
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   @Override
   public String toString() {
      return "ImageLocation[" + path + "," + pathType + "]";
   }

   private String dir;
   private String path;
   private int pathType = FULL_PATH;
   private boolean embedded = false;
}
