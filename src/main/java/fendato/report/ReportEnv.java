package fendato.report;

import fendato.util.KeyRing;
import fendato.util.LayerProperties;
import fendato.util.ReportKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

/**
 * ReportEnv maintains environment properties used by the style report
 * libraries.
 *
 */

public class ReportEnv {
   /**
    * Get the specified style report property. A property is looked up in
    * the loaded configuration properties, which are layered over the
    * system properties.
    * @param name of the property.
    * @return value of the property value, null if the property is not found.
    */
   public static String getProperty(String name) {
      init();

      Properties props2 = propmap.get(KeyRing.getKey());
      String value = props2.getProperty(name);

      if(value != null) {
	 // $(name) references in the value are expanded from the same property set.
	 value = substitute(value, props2);
      }

      return value;
   }

   /**
    * Get the specified style report property. A property is looked up in
    * the loaded configuration properties, which are layered over the
    * system properties.
    * @param name of the property.
    * @param def default value when the property is not found.
    * @return value of the property value.
    */
   public static String getProperty(String name, String def) {
      init();

      Properties props2 = propmap.get(KeyRing.getKey());
      String value2 = props2.getProperty(name, def);

      if(value2 != null) {
	 // The default goes through the same substitution as a stored value.
	 value2 = substitute(value2, props2);
      }

      return value2;
   }

   /**
    * Set a property and make it the current value.
    */
   public static void setProperty(String name, String value) {
      init();

      Properties props2 = propmap.get(KeyRing.getKey());

      // A null value removes the property. Values are stored unexpanded and substituted when read.
      if(value != null) {
	 props2.put(name, value);
      }
      else {
	 props2.remove(name);
      }
   }

   /**
    * Get the specified style report properties.
    * @return properties list.
    */
   public static Properties getProperties() {
      init();

      // This is the live set for the current key, so changes to it affect later lookups.
      return propmap.get(KeyRing.getKey());
   }

   /**
    * Get a path property. If the property is not an absolute path and does
    * not start with a separator, it is appended to sree.home or uql.home.
    */
   public static String getPath(String key, String def) {
      String path = getProperty(key, def);

      // An empty property falls back to the default.
      if(path == null || (path != null && path.length() == 0)) {
	 path = def;
      }

      String path0 = path;
      // sree.home takes precedence over uql.home. For example, "lib/a.xml" with sree.home
      // "/opt/sree" becomes "/opt/sree" + separator + "lib/a.xml".
      String uqlhome = getProperty("sree.home");

      if(uqlhome == null) {
	 uqlhome = getProperty("uql.home");
      }

      if(uqlhome != null && !new File(path0).isAbsolute() &&
	 path0.charAt(0) != '/' && path0.charAt(0) != '\\')
      {
	 path0 = uqlhome + File.separator + path0;
      }

      // If the prefixed path does not exist, the unprefixed path is used again.
      if(!new File(path0).exists()) {
	 path0 = path;
      }

      ReportKey skey = KeyRing.getKey();

      // if the relative path is not found, resolve it against the key's home
      if(!new File(path0).exists() && skey instanceof ReportKey && 
         !new File(path0).isAbsolute() && path0.charAt(0) != '/' &&
         path0.charAt(0) != '\\' &&
         !skey.getHome().equals("")) 
      {
         path0 = skey.getHome() + File.separator + path0;
      }

      return path0;
   }

   /**
    * Set default configuration home.
    */
   public static void setConfigurationHome(String home) {
      KeyRing.setDefaultKey(home);
   }

   /**
    * Substitute properties values in the input string.
    */
   public static String substitute(String val, Properties props2) {
      int start = 0;

      // For example, "$(home)/lib" with home=/opt gives "/opt/lib". Names are trimmed before
      // lookup.
      while((start = val.indexOf("$(", start)) >= 0) {
	 // A backslash before $( leaves the reference unexpanded, and the backslash itself stays in
	 // the result.
	 if(start != 0 && val.charAt(start - 1) == '\\') {
	    start += 2;
	    continue;
	 }
	 
	 int end = val.indexOf(')', start);

	 // An unterminated reference stops expansion and the rest is returned as is.
	 if(end <= start) {
	    break;
	 }

	 String name = val.substring(start + 2, end).trim();
	 String nval = props2.getProperty(name);

	 // An undefined name stops expansion, keeping the substitutions already made.
	 if(nval == null) {
	    return val;
	 }

	 val = val.substring(0, start) + nval + val.substring(end + 1);
	 // Scanning resumes past the inserted text, so it is not expanded again and a self-referencing
	 // value cannot loop.
	 start += nval.length();
      }

      return val;
   }

   /**
    * Load the environment properties from the given file.
    */
   public static void init(String fname) throws IOException {
      // No system properties are passed in here, unlike init(). A loaded file replaces any set
      // already stored for the current key.
      Properties props2 = new LayerProperties();
      
      if(new File(fname).isFile()) {
         try(FileInputStream in = new FileInputStream(fname)) {
            props2.load(in);
         }
         putProperties(KeyRing.getKey(), props2);
      }
      else {
         // A missing file only warns, and the properties already loaded are kept.
         System.err.println("Warning: file does not exist: "+ fname);
      }
   }

   /**
    * Initialize the environment properties.
    */
   public static void init(Properties props2) {
      putProperties(KeyRing.getKey(), new LayerProperties(props2));
   }

   /**
    * Set design time flag. Design time is as opposed to run time
    * which is when the library is running as part of an application.
    */
   public static void setDesignTime(boolean designtime2) {
      designtime = designtime2;
   }

   /**
    * Get design time flag.
    * @see #setDesignTime
    */
   public static boolean isDesignTime() {
      return designtime;
   }

   /**
    * Initialize the environment properties.
    */
   static synchronized void init() {
      ReportKey skey = KeyRing.getKey();

      // Properties load once per key. clear() forces a reload on the next access.
      if(propmap.get(skey) != null) {
	 return;
      }

      Properties props2 = null;
      InputStream input = null;

      try{
	 props2 = new LayerProperties(System.getProperties());
      }
      catch(Exception ex) {
	 props2 = new LayerProperties();
      }

      try {
	 // default to Xerces when no SAX driver is configured
	 if(props2.getProperty("org.xml.sax.driver") == null) {
	    // props2 is layered over the system properties, so a driver already set there is
	    // respected.
	    System.setProperty("org.xml.sax.driver",
			       "org.apache.xerces.parsers.SAXParser");
	    System.setProperty("javax.xml.parsers.DocumentBuilderFactory",
                               "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");
	 }
      }
      catch(Exception ex) {
	 // Failures here, such as a refused System.setProperty, are ignored.
	 ;
      }

      // Lookup order is stylereport.properties, then sree.properties under the key's home, then
      // the classpath.
      try {
	 input = new FileInputStream(
	    (skey instanceof ReportKey ? skey.getHome() : "") +
            "/stylereport.properties");
      }
      catch(IOException ex) {
      }
      catch(SecurityException ex) {
      }

      if(input == null) {
	 try {
	    input = new FileInputStream(
	       (skey instanceof ReportKey ? skey.getHome() : "") +
               "/sree.properties");
	 }
	 catch(IOException ex) {
	 }
	 catch(SecurityException ex) {
	    // When file access is forbidden, the classpath copy of sree.properties is tried.
	    input = ReportEnv.class.getResourceAsStream("/sree.properties");
	 }
      }

      try {
	 if(input == null) {
	    input = ReportEnv.class.getResourceAsStream("/stylereport.properties");
	 }

	 if(input != null) {
	    try {
	       props2.load(input);
	    }
	    finally {
	       input.close();
	    }
         }

         // License key should be read from $user.home/.stylereport if not
         // specified.
	 if(props2.getProperty("license.key") == null) {
            final String userHome = System.getProperty("user.home");
            final Properties defaultctx = new Properties(); 

	    input = null;

	    try{
	       // Any failure reading this file is ignored and license.key stays unset.
	       input = new FileInputStream(userHome + "/.stylereport");

	       if(input != null) {
		  defaultctx.load(input);
		  input.close();
                  String lkey = defaultctx.getProperty("license.key");
                  if (lkey != null) props2.put("license.key", lkey);
	       }
	    }
	    catch(Exception ex) {
	    }
         }

         try {
            // StyleReport.locale.resource refers to the properties file to localize text.
            if (props2.getProperty("StyleReport.locale.resource") == null)
               props2.put("StyleReport.locale.resource", "fendato/util/srinter");

            // sree.bundle - refers to the base name for localize UI text.
            if(props2.getProperty("sree.bundle") == null) {
               props2.put("sree.bundle", "SreeBundle");
            }
         }
         catch(Exception ex) {
         }
      }
      catch(Exception ex) {
	 ReportLog.print(ex, ReportLog.WARNING);
      }

      // The set is stored even after a load failure, so later calls do not retry until clear().
      putProperties(skey, props2);
   }

   /**
    * Clear the properties from the context map.
    */
   public static synchronized void clear() {
      ReportKey skey = KeyRing.getKey();

      propmap.remove(skey);
   }

   /**
    * Put property values to the context map.
    */
   private static void putProperties(Object skey, Properties props) {
      propmap.put(skey, props);
   }

   static Hashtable<Object, Properties> propmap = new Hashtable<>();
   static boolean designtime = false;
}
