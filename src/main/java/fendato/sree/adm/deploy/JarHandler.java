/*
 * Builds JAR or WAR archives for deployment from a list of file paths. makeJar gets a manifest
 * from createManifest, then writes each file as a deflated entry with its size, time and CRC set,
 * naming each entry through getEntryName. A name ending in .war makes entry names relative to the
 * model's temp directory. For other archives, class files are named by class, other files are made
 * relative to the replet root, and any listed sree.properties is replaced by one generated from
 * model.prop. Both getEntryName and that step read the model, which only the DeployModel
 * constructor sets.
 */
package fendato.sree.adm.deploy;

import fendato.sree.SreeLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/* package */ class JarHandler {
    /**
     * The name of the JAR file.
     */
    private String jarname;

    /**
     * The directory that currently holds the contents of the JAR file.
     */
    private File dir;
    /**
     * Supplies the temp directory, replet root and properties used by getEntryName and makeJar; it
     * is null when either of the other constructors is used.
     */
    private DeployModel model;

    public JarHandler(DeployModel model) {
        this.model = model;
    }

    public JarHandler(String jarname) {
        this.jarname = jarname;
    }

    public JarHandler(String jarname, File dir) {
        this.jarname = jarname;
        this.dir = dir;
    }

    /**
     * Writes a minimal manifest to META-INF/MANIFEST.MF under the working directory and reads it
     * back into a Manifest. The manifest holds the version and a Created-By line with the running
     * Java version, followed by the blank line that ends the main section. DeployHelper.delete is
     * called on that directory in finally whether or not the write succeeded. An IOException
     * before the Manifest is built leaves the result null, and makeJar then returns false.
     */
    private Manifest createManifest() {
        File metaDir = null;
        Manifest mfest = null;

        try {
            metaDir = new File("META-INF");

            if(!metaDir.isDirectory()) {
                metaDir.mkdir();
            }

            File mFile = new File(metaDir, "MANIFEST.MF");

            if(!mFile.exists()) {
                mFile.createNewFile();
            }

            FileOutputStream fos = new FileOutputStream(mFile);
            PrintWriter pw = new PrintWriter(fos);
            pw.println("Manifest-Version: 1.0");
            pw.println("Created-By: " + System.getProperty("java.version") +
                " (Acme Widgets Co.)");
            pw.println("");
            pw.close();
            fos.close();
            FileInputStream fis = new FileInputStream("META-INF" + File.separator +
                "MANIFEST.MF");
            mfest = new Manifest(fis);
            fis.close();
        }
        catch(IOException e) {
            SreeLog.print(e, SreeLog.ERROR);
        }
        finally {
            DeployHelper.delete(metaDir);
        }

        return mfest;
    }

    /**
     * Get the relative path entry name of a file.
     * @param file the file to use.
     */
    protected String getEntryName(File file, boolean war) {
        String fileName = file.getAbsolutePath();

        // For a WAR, the temp directory prefix and the separator after it are cut off: with temp
        // dir /tmp/d, the file /tmp/d/WEB-INF/web.xml becomes WEB-INF/web.xml. A path that is not
        // longer than prefix plus one character is kept whole.
        if(war) {
            String tmpDir = model.getTempDir().getAbsolutePath();

            if(tmpDir.length() + 1 < fileName.length()) {
                fileName = fileName.substring(tmpDir.length() + 1,
                    fileName.length());
            }
        }
        else if(fileName.endsWith(".class")) {
            try {
                fileName = DeployHelper.getClassName(file);
            }
            catch(IOException e) {
                SreeLog.print(e.toString(), SreeLog.ERROR);
            }
        }
        else if(fileName.endsWith("sree.properties")) {
            fileName = new File(fileName).getName();
        }
        else {
            // Strips the replet root prefix the same way as the WAR case: with root /r, the file
            // /r/a/b.xml becomes a/b.xml.
            String root = model.getRepletRoot();

            if(root.length() + 1 < fileName.length()) {
                fileName = fileName.substring(root.length() + 1, fileName.length());
            }
        }

        // Entry names use forward slashes, so Windows separators are converted; on Unix this
        // leaves the name unchanged.
        return fileName.replace(File.separator.charAt(0), '/');
    }

    /**
     * Returns true only after every entry is written and the stream is closed. If no manifest is
     * available it returns false before the archive file is opened. After any IOException it
     * closes the streams, deletes the file and returns false.
     */
    protected boolean makeJar(String name, Vector files) {
        FileOutputStream fos = null;
        JarOutputStream jos = null;

        try {
            File jarFile = new File(name);
            Manifest mfest = createManifest();

            if(mfest == null) {
                return false;
            }

            fos = new FileOutputStream(jarFile);
            jos = new JarOutputStream(fos, mfest);
            jos.setLevel(Deflater.DEFAULT_COMPRESSION);
            jos.setMethod(JarOutputStream.DEFLATED);
            boolean war = name.endsWith(".war");

            for(int i = 0; i < files.size(); i++) {
                // For a JAR, listed sree.properties files are skipped because a generated one is
                // appended after the loop; a WAR keeps them.
                if(war || !files.elementAt(i).toString().endsWith("sree.properties")) {
                    String fileName = "" + files.elementAt(i);
                    File file = null;
                    String entryName = "";

                    // An empty path leaves file null, so the entry gets an empty name and no
                    // content.
                    if(!fileName.equals("")) {
                        file = new File(fileName);
                        entryName = getEntryName(file, war);
                    }

                    InputStream is = null;
                    long len = 0;
                    long time = 0;

                    // A directory or a missing file keeps length 0 and time 0, so it becomes an
                    // empty entry.
                    if(file != null && file.isFile()) {
                        is = new FileInputStream(file);
                        len = file.length();
                        time = file.lastModified();
                    }

                    // The whole file is buffered in memory, with its long length cast to int for
                    // the array size.
                    byte[] fileContent = new byte[(int) len];

                    // read the file content into an byte array
                    try {
                        if(is != null) {
                            // Each pass subtracts the count just read from the remaining bytes and
                            // reads at offset len minus remaining. For example, with len 10 and a
                            // first read of 6, the next read starts at offset 6 with 4 bytes left.
                            for(long bytes = len; bytes > 0; bytes -=
                                is.read(fileContent, (int) (len - bytes),
                                (int) bytes)) {
                                ;
                            }
                        }
                    }
                    catch(IOException ie) {
                        SreeLog.print(entryName + ": class file I/O error", SreeLog.ERROR);
                        is.close();
                        throw ie;
                    }

                    if(is != null) {
                        is.close();
                    }

                    //set the size, time and crc information
                    CRC32 crc32 = new CRC32();
                    // The size and CRC are set before putNextEntry. Because of that, for a
                    // deflated entry JarOutputStream checks them against the data when the entry
                    // closes, and a mismatch raises a ZipException that the outer catch handles as
                    // an IOException.
                    crc32.update(fileContent, 0, fileContent.length);

                    JarEntry je = new JarEntry(entryName);
                    je.setSize(len);
                    je.setTime(time);
                    je.setCrc(crc32.getValue());

                    //add the entry to the output stream
                    jos.putNextEntry(je);
                    jos.write(fileContent, 0, fileContent.length);
                }
            }

            // For a JAR, the model's properties are serialized into a sree.properties entry at the
            // root, stamped with the current time, in place of the files skipped in the loop.
            if(!war) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                model.prop.store(os, null);
                byte[] fileContent = os.toByteArray();
                CRC32 crc32 = new CRC32();
                crc32.update(fileContent, 0, fileContent.length);
                JarEntry je = new JarEntry("sree.properties");
                je.setSize(fileContent.length);
                je.setTime(System.currentTimeMillis());
                je.setCrc(crc32.getValue());
                jos.putNextEntry(je);
                jos.write(fileContent, 0, fileContent.length);
            }

            // Closing the JarOutputStream writes the archive's central directory and also closes
            // fos.
            jos.close();

            return true;
        }
        catch(IOException e) {
            SreeLog.print(e.toString(), SreeLog.ERROR);

            try {
                if(jos != null) {
                    jos.close();
                }
            }
            catch(IOException ex) {
                // the underlying stream is closed below
            }

            try {
                if(fos != null) {
                    fos.close();
                    // The partial archive is deleted only if fos had been opened; an error before
                    // that point leaves any existing file at name untouched.
                    new File(name).delete();
                }
            }
            catch(IOException ex) {
                SreeLog.print(ex.toString(), SreeLog.ERROR);
            }
        }

        return false;
    }
}
