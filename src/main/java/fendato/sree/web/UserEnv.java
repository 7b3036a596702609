package fendato.sree.web;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Properties;

/**
 * User environment storage.
 */
class UserEnv {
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

    static void init() {
        // The file is loaded once. If it is missing or unreadable, the properties stay empty and
        // are not read again.
        if(prop == null) {
            prop = new Properties();

            try {
                // reading from user.properties
                FileInputStream inp =
                        new FileInputStream(getHome() + "/user.properties");

                if(inp != null) {
                    prop.load(inp);
                    inp.close();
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

        try {
            FileOutputStream output = new FileOutputStream(getHome() +
                    "/user.properties");
            prop.save(output, null);
            output.close();
        }
        catch(Exception e) {
            SreeLog.print("Failed to save user properties file!");
            SreeLog.print("Directory: " + getHome());
            e.printStackTrace();
        }
    }

    // user properties and their cached values
    static Properties prop = null;
    static Hashtable cache = new Hashtable<>();
}
