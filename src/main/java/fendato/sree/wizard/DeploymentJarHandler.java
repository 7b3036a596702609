/*
 * Writes a new jar (a WAR) whose entries come from two sources: a map from source path or
 * classpath resource to entry name, and the entries of an existing WAR. Map entries are written
 * first, skipping names listed in existingEntries. Each entry of the old WAR whose name is not a
 * map value is then copied across unchanged, so mapped files replace their counterparts. The
 * shared jarOut stream and the failed flag carry state between makeJar and its helpers, and an
 * entry that fails with an IOException makes makeJar return false.
 */
package fendato.sree.wizard;

import fendato.sree.SreeLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

class DeploymentJarHandler
{
    private String jarname;

    /**
     * Create a new jar file with the given output name from the mapped
     * entries and the entries of the given war file.
     */
    protected boolean makeJar(String name, Hashtable map,
                              Vector existingEntries, File war)
    {
	try {
	    String outName = name;

	    // failed is reset so that an earlier call on this handler does not taint this result.
	    failed = false;
	    FileOutputStream newWar = new FileOutputStream(outName);
	    jarOut = new JarOutputStream(newWar);

	    if(map != null)
	        addEntries(map, existingEntries);

	    if(war != null)
	        copyWar(war, map);

	    jarOut.close();

	    // an entry that could not be written leaves the war incomplete
	    if(failed)
	        return false;
	}
	catch (IOException ex) {
	    SreeLog.print(ex);
	    return false;
	}
	return true;
    }


    /**
     * Keys say where to read from and values give the entry name; backslashes in names become '/',
     * so images\logo.gif is written as images/logo.gif, and that converted name is what is checked
     * against same.
     */
    private void addEntries(Hashtable map, Vector same) {
        Enumeration en = map.keys();

        while(en.hasMoreElements()) {
            Object obj = en.nextElement();
            String key = obj.toString();
            String value = map.get(obj).toString();
            value = value.replace('\\', '/');

            if(!same.contains(value))
                jarFile(key, value);
        }
    }

    private void copyWar(File sourceWar, Hashtable map) {
       JarFile war = null;

       try {
            // Copy the WAR file to the JAR file
            war = new JarFile(sourceWar);
            Enumeration en = war.entries();

            while(en.hasMoreElements()) {
                JarEntry ent = (JarEntry)en.nextElement();
                String name = ent.getName();

                if(!isMapped(map, name)) {
                    // The copy keeps the old entry's name, time and other header fields.
                    JarEntry copy = new JarEntry(ent);
                    // the size deflated here may differ from the old war's
                    copy.setCompressedSize(-1);
                    jarOut.putNextEntry(copy);
                    InputStream tmpIn = war.getInputStream(ent);

                    byte[] buffer = new byte[1024];
                    int reads;

                    while((reads = tmpIn.read(buffer)) >= 0) {
                       jarOut.write(buffer, 0, reads);
                    }

                    tmpIn.close();
                }
            }
        }catch(IOException ex) {
            SreeLog.print(ex);
            failed = true;
        }
        finally {
            try {
                if(war != null)
                    war.close();
            }
            catch(IOException ex) {
                SreeLog.print(ex);
            }
        }
    }

    // Map values are written with '/' by addEntries, so they are compared the same way.
    private boolean isMapped(Hashtable map, String name) {
        if(map == null)
            return false;

        Enumeration en = map.elements();

        while(en.hasMoreElements()) {
            if(en.nextElement().toString().replace('\\', '/').equals(name))
                return true;
        }

        return false;
    }

    private void jarFile(String key, String filename) {
        try {
	    int reads;
	    InputStream classIn = null;

	    try {
	        // The key is tried as a classpath resource first; getResourceAsStream gives null when
	        // there is none, so available() then throws and the catch falls back to the file
	        // system.
	        classIn = getClass().getResourceAsStream(key);
	        classIn.available();
        }
	    catch (Exception ex) {
            // Try as a file
            if (new File(key).isDirectory()) {
	            // A directory key becomes a single directory entry named by filename; its contents
	            // are not copied.
	            jarDirectory(filename);
                return;
		    }
            classIn = new FileInputStream(key);
	    }

	    BufferedInputStream in = new BufferedInputStream(classIn);

	    try {
	        JarEntry entry = new JarEntry(filename);
	        jarOut.putNextEntry(entry);
	        byte[] buffer = new byte[1024];

	        while ((reads =
	                in.read(buffer, 0, buffer.length)) > -1) {
	            jarOut.write(buffer, 0, reads);
	        }
	    }
	    finally {
	        in.close();
	    }
	}
	catch (IOException ex) {
	    SreeLog.print(ex);
	    failed = true;
        }
    }

    private void jarDirectory(String dirname) {
        // Jar directory entries end in '/', so images becomes images/; errors here are only logged
        // and leave failed as it was.
        if (!dirname.endsWith("/")) dirname += "/";
        JarEntry dirEntry = new JarEntry(dirname);
	    try {
	        jarOut.putNextEntry(dirEntry);
		byte[] empty = new byte[0];
	        jarOut.write(empty, 0, 0);
	    } catch (Exception ex) {
	        SreeLog.print(ex);
	    }
    }

    private JarOutputStream jarOut = null;
    private boolean failed = false;
}
