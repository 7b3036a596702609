package fendato.sree;

import fendato.uql.XPrincipal;
import fendato.util.Catalog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Principal;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * User environment storage: properties kept on the server, shared ones in
 * user.properties and those of each user in users/NAME.properties under
 * sree.home.
 */
public class UserEnv {
    /**
     * Every accessor calls init first, so the file is read on first use.
     */
    public static String getProperty(String name) {
        init();
        return prop.getProperty(name);
    }

    public static String getProperty(String name, String def) {
        init();
        return prop.getProperty(name, def);
    }

    public static void setProperty(String name, String val) {
        init();

        // A null value removes the property. Every change rewrites user.properties.
        if(val == null) {
            prop.remove(name);
        }
        else {
            prop.put(name, val);
        }

        cache.remove(name);
        save();
    }

    /**
     * This is the live Properties object; changes made through it are written only on the next
     * setProperty.
     */
    public static Properties getProperties() {
        init();

        return prop;
    }

    static String getHome() {
        String home = SreeEnv.getProperty("sree.home");

        // adm.home is used when sree.home is not set.
        if(home == null) {
            home = SreeEnv.getProperty("adm.home");
        }

        return home;
    }

    static synchronized void init() {
        // The file is loaded once. If it is missing or unreadable, the properties stay empty and
        // are not read again.
        if(prop == null) {
            prop = new Properties();

            try {
                // reading from user.properties
                try(FileInputStream inp =
                        new FileInputStream(getHome() + "/user.properties")) {
                    if(inp != null) {
                        prop.load(inp);
                    }
                }
            }
            catch(Exception e) {}
        }
    }

    // save properties to the property file
    static void save() {
        if(prop == null) {
            return;
        }

        try(FileOutputStream output = new FileOutputStream(getHome() +
                    "/user.properties")) {
            prop.store(output, null);
        }
        catch(Exception e) {
            SreeLog.print("Failed to save user properties file!");
            SreeLog.print("Directory: " + getHome());
            e.printStackTrace();
        }
    }

    /**
     * Get a property of a user.
     */
    public static Object getProperty(Principal user, String name) {
        return getProperties(user).getProperty(name);
    }

    /**
     * Get a property of a user, or a default if not set.
     */
    public static Object getProperty(Principal user, String name, String def) {
        return getProperties(user).getProperty(name, def);
    }

    /**
     * Set a property of a user and save the user's properties. A null value
     * removes the property.
     */
    public static void setProperty(Principal user, String name, String val) {
        Properties props = getProperties(user);

        if(val == null) {
            props.remove(name);
        }
        else {
            props.put(name, val);
        }

        saveUser(user, props);
    }

    /**
     * Get the properties of a user. Changes to them are kept by save.
     */
    public static synchronized Properties getProperties(Principal user) {
        String name = getUserName(user);
        Properties props = (Properties) users.get(name);

        if(props == null) {
            props = new Properties();

            try {
                File file = getUserFile(name);

                if(file.exists()) {
                    try(FileInputStream inp = new FileInputStream(file)) {
                        props.load(inp);
                    }
                }
            }
            catch(Exception e) {
                SreeLog.print(e, SreeLog.ERROR);
            }

            users.put(name, props);
        }

        return props;
    }

    /**
     * Replace the properties of a user with the given ones and save them.
     */
    public static void save(Principal user, Map props) throws Exception {
        Properties nprops = new Properties();
        nprops.putAll(props);
        storeUser(user, nprops);
        users.put(getUserName(user), nprops);
    }

    /**
     * Get the catalog getter that picks the catalog in the locale of a
     * user: the locale property of the principal, else the user's locale
     * property, else em.locale.
     */
    public static Catalog.CatalogGetter getCatalogGetter() {
        return catalogGetter;
    }

    private static void saveUser(Principal user, Properties props) {
        try {
            storeUser(user, props);
        }
        catch(Exception e) {
            SreeLog.print("Failed to save user properties of " +
                          getUserName(user), SreeLog.ERROR);
            SreeLog.print(e, SreeLog.ERROR);
        }
    }

    private static void storeUser(Principal user, Properties props) throws Exception {
        File file = getUserFile(getUserName(user));
        file.getParentFile().mkdirs();

        try(FileOutputStream output = new FileOutputStream(file)) {
            props.store(output, null);
        }
    }

    private static String getUserName(Principal user) {
        return user == null ? XPrincipal.ANONYMOUS : user.getName();
    }

    private static File getUserFile(String name) {
        return new File(getHome() + "/users", name.replaceAll("[\\\\/:*?\"<>|]", "_") +
                        ".properties");
    }

    private static Locale getLocale(Principal user) {
        String loc = null;

        if(user instanceof XPrincipal) {
            loc = ((XPrincipal) user).getProperty(XPrincipal.LOCALE);
        }

        if(loc == null && user != null) {
            loc = (String) getProperty(user, "locale");
        }

        if(loc == null) {
            loc = SreeEnv.getProperty("em.locale", "");
        }

        Locale locale = Catalog.parseLocale(loc);
        return locale == null ? Locale.getDefault() : locale;
    }

    private static Catalog.CatalogGetter catalogGetter = new Catalog.CatalogGetter() {
        public Catalog getCatalog(Principal user, String type) {
            Locale locale = getLocale(user);

            if(type.equals(Catalog.DEFAULT)) {
                return Catalog.getResCatalog(
                    SreeEnv.getProperty("StyleReport.locale.resource",
                                        "fendato/util/srinter"),
                    "fendato/util/srinter", locale);
            }
            else if(type.equals(Catalog.REPORT)) {
                return Catalog.getResCatalog(
                    SreeEnv.getProperty("sree.bundle", "SreeBundle"), locale);
            }

            throw new RuntimeException("Unsupported type found: " + type);
        }
    };

    // properties of each user, by user name
    static Hashtable users = new Hashtable();

    // user properties and their cached values
    static Properties prop = null;
    static Hashtable cache = new Hashtable<>();
}
