package fendato.util.gui;

import fendato.report.ReportEnv;
import fendato.report.ReportLog;
import fendato.report.StyleFont;
import fendato.util.Catalog;
import fendato.util.KeyRing;
import fendato.util.LayerProperties;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

/**
 * This class make properties avaiable to designer. A property value
 * is looked up from two places, the user current saved properties file
 * and the system properties. System properties (except the java.* ones)
 * are loaded after the saved properties file and override its values.
 */
public class DesignEnv {
   /**
    * Get the catalog getter for language support.
    */
   public static Catalog.CatalogGetter getCatalogGetter() {
      return catalogGetter;
   }

   /**
    * Set the delegate to use this API in a container window. The property
    * values returned from this class will be saved in the container window.
    */
   public static void setDelegate(Delegate del) {
      delegate = del;
   }

   /**
    * Replace keyfile to set user.
    */
   public static void replaceHome(String home) {
      Properties prop = getProperties();
      KeyRing.setDefaultKey(home);
      ReportEnv.init(prop);
   }

   /**
    * Get a property.
    */
   public static String getProperty(String key) {
      // With a delegate set, the saved file and system properties are never loaded and the
      // delegate answers alone.
      if(delegate != null) {
         return delegate.getProperty(key);
      }

      init();
      return prop.getProperty(key);
   }

   /**
    * Get a property or default if not set.
    */
   public static String getProperty(String key, String dflt) {
      String val = getProperty(key);
      return val == null ? dflt : val;
   }

   /**
    * Set the instance.
    */
   public static void setInstance(String ins) {
      instance = ins;
   }

   /**
    * Get the instance. The default is null.
    */
   public static String getInstance() {
      return instance;
   }

   /**
    * Set a property value.
    */
   public static void setProperty(String key, String value) {
      if(delegate != null) {
         delegate.setProperty(key, value);
         return;
      }

      init();
      // A null value removes the key.
      if(value == null) {
         prop.remove(key);
      }
      else {
         prop.put(key, value);
      }

      // remove the cache value since we now have a new value
      cache.remove(key);
   }

   /**
    * Get the designer locale, falling back to the default locale.
    */
   public static Locale getLocale() {
      // The locale is read from ReportEnv, not from this class's properties.
      Locale locale = Catalog.parseLocale(
         ReportEnv.getProperty("designer.locale", ""));

      if(locale == null) {
         locale = Locale.getDefault();
      }

      return locale;
   }

   /**
    * Get catalog for designer GUI elements.
    */
   public static Catalog getDesignerCatalog() {
      Locale locale = getLocale();
      return Catalog.getResCatalog(
         getProperty("StyleReport.locale.resource", "fendato/util/srinter"),
         "fendato/util/srinter", locale);
   }

   /**
    * Get catalog for report element text formatting.
    */
   public static Catalog getReportCatalog() {
      Locale locale = getLocale();
      return Catalog.getResCatalog(getProperty("sree.bundle", "SreeBundle"),
                                   locale);
   }

   /**
    * Check if is necessary to include a command in the menu
    */
   public static boolean includeAction(String action) {
      // The map is built once. Changes to designer.action.excluded or to the resource after the
      // first call have no effect.
      if(actionMap == null) {
         actionMap = new Hashtable();
   
         // empty is null and includes all actions
         // <menu>->action for menu item (recursively)
         // toolbar->action for toolbar button action
         // action for menu item action
   
         // default excludes
         actionMap.put("Toolbar->Container", "");
         actionMap.put("Insert->Special Field->Container", "");
         actionMap.put("Toolbar->Form", "");
         actionMap.put("Insert->Basic Element->Form", "");
         actionMap.put("Edit->DataView", "");
   
         String excludeFile = ReportEnv.getProperty("designer.action.excluded");

         if(excludeFile != null) {
            try {
               InputStream input = 
                  DesignEnv.class.getResourceAsStream(excludeFile);
                  
               if(input != null) {
                  BufferedReader reader = 
                     new BufferedReader(new InputStreamReader(input));
                  String line;
   
                  try {
                     // one action each line, a leading '!' includes it again
                     while((line = reader.readLine()) != null) {
                        // A line starting with "!" removes an entry, so it can bring back one of
                        // the default excludes above.
                        if(line.startsWith("!")) {
                           actionMap.remove(line.substring(1));
                        }
                        else {
                           actionMap.put(line, line);
                        }
                     }
                  }
                  finally {
                     reader.close();
                  }
               }
            }
            catch(IOException e) {
               ReportLog.print(e, ReportLog.ERROR);
            }
         }
      }

      // A listed action maps to a non-null value, so it is excluded. An empty map includes every
      // action.
      return actionMap.size() == 0 || actionMap.get(action) == null;
   }

   /**
    * Get a font property.
    */
   public static Font getFont(String key) {
      String val = getProperty(key);
      Font font = null;

      if(val != null) {
         font = (Font) cache.get(key);

         if(font == null) {
            font = StyleFont.decode(val);
            cache.put(key, font);
         }
      }

      return font;
   }

   /**
    * Get a color property in RGB format.
    */
   public static Color getColor(String key) {
      String val = getProperty(key);

      // The value is a decimal int and is not cached. For example "16711680" gives RGB 0xFF0000,
      // fully opaque. A value that is not an int throws NumberFormatException.
      return val != null ? new Color(Integer.parseInt(val)) : null;
   }

   /**
    * Get a dimension property in width x height format.
    */
   public static Dimension getDimension(String key) {
      String val = getProperty(key);
      Dimension dim = null;

      if(val != null) {
         dim = (Dimension) cache.get(key);

         if(dim == null) {
            String[] arr = Tool.split(val, 'x');

            // A value that does not give two parts returns null and is not cached, so it is parsed
            // again on every call. For example "640x480" gives width 640 and height 480.
            if(arr.length == 2) {
               dim = new Dimension(Integer.parseInt(arr[0]),
                                   Integer.parseInt(arr[1]));
               cache.put(key, dim);
            }
         }
      }

      return dim;
   }

   /**
    *  Get an inset property.
    */
   public static Insets getInsets(String key) {
      String val = getProperty(key);
      Insets ins = null;

      if(val != null) {
         ins = (Insets) cache.get(key);

         if(ins == null) {
            String[] arr = Tool.split(val, ',');

            // Parts are read as top, left, bottom, right. For example "5,10,5,10".
            if(arr.length == 4) {
               ins = new Insets(
                 Integer.parseInt(arr[0]), Integer.parseInt(arr[1]),
                 Integer.parseInt(arr[2]), Integer.parseInt(arr[3]));

               cache.put(key, ins);
            }
         }
      }

      return ins;
   }

   /**
    * Get an int property.
    */
   public static Integer getInt(String key) {
      String val = getProperty(key);
      Integer i = null;

      if(val != null) {
         i = (Integer) cache.get(key);

         if(i == null) {
            // A value that is not an int throws NumberFormatException.
            cache.put(key, i = Integer.valueOf(val));
         }
      }

      return i;
   }

   /**
    * Get a boolean property.
    */
   public static Boolean getBoolean(String key) {
      String val = getProperty(key);
      Boolean b = null;

      if(val != null) {
         b = (Boolean) cache.get(key);

         if(b == null) {
            // Any value other than "true" in any case gives false.
            cache.put(key, b = Boolean.valueOf(val));
         }
      }

      return b;
   }

   /**
    * Get an array of double property.
    */
   public static double[] getDoubles(String key) {
      String val = getProperty(key);
      double[] arr = null;

      if(val != null) {
         arr = (double[]) cache.get(key);

         if(arr == null) {
            String[] vals = Tool.split(val, ',');
            arr = new double[vals.length];

            for(int i = 0; i < arr.length; i++) {
               arr[i] = Double.valueOf(vals[i]).doubleValue();
            }

            cache.put(key, arr);
         }
      }

      // The cached array itself is returned, so changing an element changes what later calls
      // return.
      return arr;
   }

   /**
    * Get the saved user properties and system properties.
    */
   public static Properties getProperties() {
      init();
      return prop;
   }

   /**
    * Delegate interface to make this API work (as a dialog) in a
    * container window (as a panel). All properties managed thru this API
    * are serialized and saved in the container panel.
    */
   public interface Delegate {
      /**
       * Set a property.
       */
      public void setProperty(String key, String val);

      /**
       * Get a property based on the specified key.
       *
       * @param key the name of the property.
       */
      public String getProperty(String key);
   }

   /**
    * Get the folder holding the saved user properties file.
    */
   static String getHome() {
      // The "home" system property takes precedence over "user.home".
      String ufolder = System.getProperty("home");
      
      if(ufolder == null) {
         ufolder = System.getProperty("user.home");
      }
      
      return ufolder;
   }
   
   /**
    * init loads the saved user properties and the system properties. The
    * system properties (except the java.* ones) override the saved values.
    * {@link #save()} stores the properties back to the user file.
    */
   static void init() {
      if(prop != null) {
         return;
      }

      // prop is assigned before anything else runs, so the nested getProperty and replaceHome
      // calls below see a non-null prop and return without reloading. If a later step throws, the
      // partly filled prop is kept and init never retries.
      prop = new LayerProperties();

      try {
         File file = new File(getHome(), "/.stylereport");

         if(file.exists()) {
            FileInputStream s = new FileInputStream(file);

            if(s != null) {
               try {
                  prop.load(s);
               }
               finally {
                  s.close();
               }
            }
         }
         
         // The license key is taken from the saved file only, before system properties are merged
         // in.
         String key = prop.getProperty("license.key");

         if(key != null) {
            ReportEnv.setProperty("license.key", key);
         }

         Properties tmp = System.getProperties();
         Enumeration e = tmp.keys();

         while(e.hasMoreElements()) {
            // System properties are copied after the file and the license key were read, so they
            // override saved values, except keys starting with "java.", which are never copied.
            key = (String) e.nextElement();

            String val = tmp.getProperty(key);

            if(key != null && !key.startsWith("java.") && val != null) {
               prop.setProperty(key, val);
            }
         }

         // use the registry directory as home, or else the folder of the
         // datasource registry file
         String home = prop.getProperty("user.registry.directory");

         if(home == null) {
            // prop is already set here, so this reads the merged values, unless a delegate is set,
            // in which case the delegate answers. For example "/data/reg.xml" gives home "/data",
            // and "reg.xml" has no parent and gives ".".
            String jobfile = getProperty("datasource.registry.file");

            if(jobfile != null) {
               home = new File(jobfile).getParent();

               if(home == null) {
                  home = ".";
               }
            }
            else {
               home = ".";
            }
         }

         prop.setProperty("sree.home", home);
         // ReportEnv is initialized with sree.home already set, then initialized again by
         // replaceHome after the default key is set from the same home.
         ReportEnv.init(prop);
         replaceHome(home);
         // always use awt to render images
         ReportEnv.setProperty("image.antialias", "false");
         ReportEnv.setProperty("font.metrics.source", "awt");
         ReportEnv.setProperty("jdbc.connection.pool", "false");
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Save the properties.
    */
   public static void save() {
      // Nothing is written if the properties were never loaded, or if a delegate holds them.
      if(prop == null || delegate != null) {
         return;
      }

      Properties newprop = new Properties();
      Enumeration e = prop.propertyNames();

      while(e.hasMoreElements()) {
         String key = (String) e.nextElement();
         String val = prop.getProperty(key);

         // Every merged system property is written back to the file except keys starting with
         // "sun", "awt" or "lax".
         if(!key.startsWith("sun") && !key.startsWith("awt") &&
            !key.startsWith("lax"))
         {
            newprop.setProperty(key, val);
         }
      }

      try {
         FileOutputStream s =
            new FileOutputStream(getHome() + "/.stylereport");
         try {
            newprop.store(s, null);
         }
         finally {
            s.close();
         }
      }
      catch(Exception ex) {
         ReportLog.print("Failed to save designer configuration file!", ReportLog.ERROR);
         ReportLog.print("Directory: " + getHome(), ReportLog.ERROR);
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   private static Catalog.CatalogGetter catalogGetter = new Catalog.CatalogGetter() {
      public Catalog getCatalog(Principal user, String type) {
         if(type.equals(Catalog.DEFAULT)) {
            return getDesignerCatalog();
         }
         else if(type.equals(Catalog.REPORT)) {
            return getReportCatalog();
         }
         else {
            // Only the default and report catalog types are served.
            throw new RuntimeException("Unsupported type found: " + type);
         }
      }
   };

   static Properties prop = null; // user prop
   /**
    * One cache is shared by all typed getters and keyed by property name alone, so a key must
    * always be read through the same getter, or the cast in the other getter fails.
    */
   static Hashtable cache = new Hashtable(); // value cache
   static Delegate delegate = null;
   static String instance = null;
   static Hashtable actionMap = null;
}
