package fendato.util;

import fendato.report.ReportEnv;

import java.security.Principal;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * A catalog gives the text of a message id in a locale, read from message
 * bundles. The default catalog (program messages) reads
 * fendato/util/srinter; the report catalog (text ids of the reports) reads
 * the bundle named by the sree.bundle property, SreeBundle by default. A
 * program sets a CatalogGetter (for a thread group or for all threads) that
 * picks the catalog of a user.
 */
public class Catalog {
   /**
    * The catalog type of the program messages.
    */
   public static final String DEFAULT = "default";
   /**
    * The catalog type of the report text ids.
    */
   public static final String REPORT = "report";

   /**
    * Gives the catalog of a user.
    */
   public static interface CatalogGetter {
      /**
       * Get the catalog of a user.
       * @param user the user, or null.
       * @param type DEFAULT or REPORT.
       */
      public Catalog getCatalog(Principal user, String type);
   }

   /**
    * Create a catalog over message bundles, looked up in order.
    */
   protected Catalog(ResourceBundle[] bundles, Locale locale) {
      this.bundles = bundles;
      this.locale = locale;
   }

   /**
    * Get the default catalog of the current thread.
    */
   public static Catalog getCatalog() {
      return getCatalog(null, DEFAULT);
   }

   /**
    * Get the default catalog of a user.
    */
   public static Catalog getCatalog(Principal user) {
      return getCatalog(user, DEFAULT);
   }

   /**
    * Get a catalog of a user.
    * @param type DEFAULT or REPORT.
    */
   public static Catalog getCatalog(Principal user, String type) {
      CatalogGetter getter = findGetter();
      Catalog catalog = null;

      if(getter != null) {
         catalog = getter.getCatalog(user, type);
      }

      if(catalog == null) {
         Locale locale = Locale.getDefault();
         catalog = REPORT.equals(type) ?
            getResCatalog(ReportEnv.getProperty("sree.bundle", "SreeBundle"), locale) :
            getResCatalog(DEFAULT_BUNDLE, locale);
      }

      return catalog;
   }

   private static CatalogGetter findGetter() {
      ThreadGroup group = KeyRing.getThreadGroup(Thread.currentThread());

      for(; group != null; group = group.getParent()) {
         CatalogGetter getter = (CatalogGetter) getters.get(group);

         if(getter != null) {
            return getter;
         }
      }

      return defaultGetter;
   }

   /**
    * Get the text of a message in the default catalog.
    */
   public static String getString(String id) {
      return getCatalog().getString(id, NO_ARGS);
   }

   /**
    * Set the catalog getter of the threads that have none of their group.
    */
   public static void setCatalogGetter(CatalogGetter getter) {
      defaultGetter = getter;
   }

   /**
    * Set the catalog getter of the threads of a group (and its sub-groups).
    */
   public static void setCatalogGetter(ThreadGroup group, CatalogGetter getter) {
      if(getter == null) {
         getters.remove(group);
      }
      else {
         getters.put(group, getter);
      }
   }

   /**
    * Parse a locale (language[_country[_variant]]). Null or empty gives
    * back null.
    * @throws IllegalArgumentException if the string is not a locale.
    */
   public static Locale parseLocale(String str) {
      if(str == null || str.trim().length() == 0) {
         return null;
      }

      String[] parts = Tool.split(str.trim().replace('-', '_'), '_');

      if(parts.length > 3 || parts[0].length() == 0 ||
         !Tool.isValidIdentifier(parts[0], null, false))
      {
         throw new IllegalArgumentException("Invalid locale: " + str);
      }

      return parts.length == 1 ? new Locale(parts[0]) :
         (parts.length == 2 ? new Locale(parts[0], parts[1]) :
          new Locale(parts[0], parts[1], parts[2]));
   }

   /**
    * Get the catalog of a message bundle in a locale.
    * @param bundle the bundle name, with '/' or '.' separators.
    */
   public static Catalog getResCatalog(String bundle, Locale locale) {
      return getResCatalog(bundle, null, locale);
   }

   /**
    * Get the catalog of a message bundle in a locale, falling back to a
    * second bundle for the ids the first does not hold.
    */
   public static Catalog getResCatalog(String bundle, String bundle2,
                                       Locale locale)
   {
      locale = locale == null ? Locale.getDefault() : locale;
      String key = bundle + "|" + bundle2 + "|" + locale;
      Catalog catalog = (Catalog) catalogs.get(key);

      if(catalog == null) {
         Vector list = new Vector();
         addBundle(list, bundle, locale);

         if(bundle2 != null && !bundle2.equals(bundle)) {
            addBundle(list, bundle2, locale);
         }

         ResourceBundle[] arr = new ResourceBundle[list.size()];
         list.copyInto(arr);
         catalog = new Catalog(arr, locale);
         catalogs.put(key, catalog);
      }

      return catalog;
   }

   private static void addBundle(Vector list, String name, Locale locale) {
      if(name == null || name.length() == 0) {
         return;
      }

      try {
         list.addElement(ResourceBundle.getBundle(name.replace('/', '.'),
            locale, Catalog.class.getClassLoader()));
      }
      catch(MissingResourceException ex) {
         // no such bundle: its ids give back the ids
      }
   }

   /**
    * Get the text of a message id, formatted with arguments ({0}, {1} ...).
    * An id the catalog does not hold gives back the id (formatted with the
    * arguments).
    */
   public String getString(String id, Object... args) {
      if(id == null) {
         return null;
      }

      String text = getIDString(id);
      text = text == null ? id : text;

      if(args == null || args.length == 0) {
         return text;
      }

      try {
         return MessageFormat.format(text, args);
      }
      catch(IllegalArgumentException ex) {
         return text;
      }
   }

   /**
    * Get the text of a message id, or null if the catalog does not hold it.
    */
   public String getIDString(String id) {
      if(id == null || id.length() == 0) {
         return null;
      }

      for(int i = 0; i < bundles.length; i++) {
         try {
            return bundles[i].getString(id);
         }
         catch(MissingResourceException ex) {
            // look in the next bundle
         }
      }

      return null;
   }

   /**
    * Get the ids and texts of the messages whose ids match a pattern: an id,
    * or a prefix followed by "*" (such as "chart.*").
    * @return the ids and texts, in pairs: id, text, id, text ...
    */
   public String[] getStrings(String pattern) {
      Vector pairs = new Vector();
      boolean prefix = pattern.endsWith("*");
      String start = prefix ? pattern.substring(0, pattern.length() - 1) : pattern;
      Hashtable seen = new Hashtable();

      for(int i = 0; i < bundles.length; i++) {
         for(Enumeration keys = bundles[i].getKeys(); keys.hasMoreElements();) {
            String id = (String) keys.nextElement();

            if((prefix ? id.startsWith(start) : id.equals(start)) &&
               !seen.containsKey(id))
            {
               seen.put(id, id);
               pairs.addElement(id);
               pairs.addElement(getIDString(id));
            }
         }
      }

      String[] arr = new String[pairs.size()];
      pairs.copyInto(arr);
      return arr;
   }

   /**
    * Get the locale of this catalog.
    */
   public Locale getLocale() {
      return locale;
   }

   private static final String DEFAULT_BUNDLE = "fendato/util/srinter";
   private static final Object[] NO_ARGS = {};
   private static final Hashtable getters = new Hashtable();
   private static final Hashtable catalogs = new Hashtable();
   private static CatalogGetter defaultGetter = null;
   private ResourceBundle[] bundles;
   private Locale locale;
}
