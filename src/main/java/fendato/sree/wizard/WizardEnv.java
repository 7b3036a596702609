/*
 * Keeps one set of properties, read from the file .sreetool in the home directory, in memory and
 * writes it back on request. Each getter and setter calls init first, so the file is read once, on
 * first use; setProperty changes only memory until save is called.
 */
package fendato.sree.wizard;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

class WizardEnv
{

    WizardEnv()
    {
    }

    public static String getProperty(String s)
    {
        init();
        return prop.getProperty(s);
    }

    public static String getProperty(String s, String s1)
    {
        init();
        return prop.getProperty(s, s1);
    }

    public static void setProperty(String s, String s1)
    {
        init();
        prop.put(s, s1);
    }

    public static Properties getProperties()
    {
        init();
        return prop;
    }

    static String getHome()
    {
        // The system property "home" is tried before user.home, so a launch setting can move the
        // file.
        String s = System.getProperty("home");
        if(s == null)
            s = System.getProperty("user.home");
        return s;
    }

    static void init()
    {
        // Once prop exists, later calls reuse it and never reread the file.
        if(prop != null)
            return;
        prop = new Properties();
        // A missing or unreadable file is ignored, leaving prop empty.
        try
        {
            FileInputStream fileinputstream = new FileInputStream(getHome() + "/.sreetool");
            if(fileinputstream != null)
            {
                try
                {
                    prop.load(fileinputstream);
                }
                finally
                {
                    fileinputstream.close();
                }
            }
        }
        catch(Exception exception) { }
    }

    static void save()
    {
        try
        {
            FileOutputStream fileoutputstream = new FileOutputStream(getHome() + "/.sreetool");
            try
            {
                // Expects prop to have been loaded by an earlier getter, setter or init call.
                prop.store(fileoutputstream, null);
            }
            finally
            {
                fileoutputstream.close();
            }
        }
        catch(Exception exception)
        {
            System.err.println("Directory: " + getHome());
            exception.printStackTrace();
        }
    }

    static Properties prop = null;

}
