package fendato.sree.viewer;

import fendato.sree.SreeLog;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Properties;

/**
 * This class provides a method to get environment setting values of the viewer.
 */
public class ViewerEnv {
   /**
    * Get an environment property value.
    * @param key key of the property.
    */
   public static String getProperty(String key) {
      init();
      return prop.getProperty(key);
   }

   /**
    * Get an environment property value.
    * @param key key of the property.
    * @param def default value.
    */
   public static String getProperty(String key, String def) {
      init();
      return prop.getProperty(key, def);
   }

   /**
    * Set an environment property value.
    * @param key key of the property.
    * @param value property value.
    */
   public static void setProperty(String key, String value) {
      init();

      // A null value removes the key, since Properties, being a Hashtable, does not accept null
      // values.
      if(value == null) {
         prop.remove(key);
      }
      else {
         prop.put(key, value);
      }

      cache.remove(key);
   }

   /**
    * Get the property object that contains all the properties.
    */
   public static Properties getProperties() {
      init();
      return prop;
   }

   /**
    * Save the properties to the configuration file.
    */
   protected static void save() {
      // Nothing is written if no property was ever read or set, which avoids creating an empty
      // file.
      if(prop == null) {
         return;
      }

      try {
         FileOutputStream out = new FileOutputStream(getHome() + "/.sreeviewer");
         prop.store(out, null);
         out.close();
      }
      catch(Exception ex) {
         SreeLog.print("Failed to save designer configuration file!", SreeLog.ERROR);
         SreeLog.print("Directory: " + getHome(), SreeLog.ERROR);
         SreeLog.print(ex, SreeLog.ERROR);
      }
   }

   private static String getHome() {
      // The "home" system property, when set, takes precedence over user.home.
      String home = System.getProperty("home");
      home = home != null ? home : System.getProperty("user.home");
      return home;
   }

   /**
    * Loads the properties on first use from ".sreeviewer" in the home directory. Any failure, such
    * as a missing file, leaves an empty set. Because prop is assigned before loading, a failed
    * load is not retried.
    */
   private static void init() {
      if(prop == null) {
         prop = new Properties();

         try {
            FileInputStream in = new FileInputStream(getHome() + "/.sreeviewer");

            if(in == null) {
               return;
            }

            try {
               prop.load(in);
            }
            finally {
               in.close();
            }
         }
         catch(Exception ex) {
         }
      }
   }

   private static Properties prop = null;
   private static Hashtable cache = new Hashtable();
}
