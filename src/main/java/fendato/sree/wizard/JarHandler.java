/*
 * Reads and writes jar and war archives for the wizard. readJar sorts the entries of the model's
 * war into the model's jar, class and other-file lists. makeJar writes a new archive from a list
 * of file paths, names each entry through getEntryName, and puts a manifest from createManifest at
 * the front. For war output, entry names are relative to the model's temp directory. For plain
 * jars, a sree.properties built from the model's properties is appended at the end.
 */
package fendato.sree.wizard;

import fendato.sree.SreeLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JProgressBar;

/**
 * FendaTo Sree Deployment Wizard
 * This class defines all operations that are related with jar file,
 * such as creating, listing.
 *
 *
 */

class JarHandler {
    private String jarname;
    private File dir;
    /**
     * Set only by the WizardModel constructor; the other two constructors leave it null, while
     * getEntryName and makeJar read it.
     */
    private WizardModel model;

    public JarHandler(WizardModel model) {
	this.model = model;
    }

    public JarHandler(String name) {
	jarname = name;
    }

    public JarHandler(String name, File dir) {
	jarname = name;
	this.dir = dir;
    }


    /**
     * Sorts the non-directory entries of the model's war into jar, class and other lists. I/O
     * errors are logged, and the lists keep whatever was added before the failure.
     */
    protected void readJar(WizardModel model, File file) {
	InputStream input = null;

	try {
	    ZipEntry entry = null;
	    input = new FileInputStream(model.getWarName());
	    JarInputStream stream = new JarInputStream(input);

	    // Directories are skipped, and names are sorted by suffix: lib/a.jar goes to the jar list,
	    // x/B.class to the class list, and web.xml to the other list.
	    while((entry = stream.getNextEntry()) != null) {
		if(!entry.isDirectory()) {
		    String temp = entry.getName();

		    if(temp.endsWith(".jar")) {
			model.addJarFile(temp);
		    }
		    else if(temp.endsWith(".class")) {
			model.addClassFile(temp);
		    }
		    else {
			model.addServFile(temp);
		    }
		}

		stream.closeEntry();
	    }

	    stream.close();
	}
	catch (IOException exp) {
	    SreeLog.print(exp.toString());
	}
	finally {
	    try {
		if(input != null) {
		    input.close();
		}
	    }
	    catch(IOException ex) {
	    }
	}
    }

    /**
     * Writes a two-header manifest to META-INF/MANIFEST.MF under the working directory, parses it
     * back into a Manifest, and passes the directory to WUtil.delete in finally. Returns null if
     * any I/O step fails, and makeJar treats that as failure.
     */
    private Manifest createManifest() {
	File dir = null;
	Manifest mani = null;

	try {
	    dir = new File("META-INF");

	    if(!dir.isDirectory()) {
		dir.mkdir();
	    }

	    File mfest = new File(dir, "MANIFEST.MF");

	    if(!mfest.exists()) {
		mfest.createNewFile();
	    }

	    FileOutputStream file = new FileOutputStream(mfest);
	    PrintWriter print = new PrintWriter(file);

	    print.println("Manifest-Version: 1.0");
	    print.println("Created-By: " + System.getProperty("java.version") +
		    " (FendaTo Technology Corp.)");

	    print.println("");
	    print.close();
	    file.close();

	    FileInputStream cin = new FileInputStream("META-INF" +
		    File.separator + "MANIFEST.MF");

	    mani = new Manifest(cin);
	    cin.close();
	}
	catch(IOException any) {
	    SreeLog.print(any);
	}
	finally {
	    WUtil.delete(dir);
	}

	return mani;
    }

    /**
     * Turns a file into an archive entry name with forward slashes. War entries are made relative
     * to the temp directory, so temp /t and file /t/WEB-INF/web.xml give WEB-INF/web.xml. Class
     * files are named by WUtil.getClassName, sree.properties keeps only its file name, and other
     * files are made relative to the replet root. A path no longer than the root plus one
     * separator keeps its absolute form.
     */
    protected String getEntryName(File file, boolean isWar) {
	String s = file.getAbsolutePath();

	if(isWar) {
	    String wroot = model.getTempDir().getAbsolutePath();

	    if(wroot.length() + 1 < s.length()) {
		s = s.substring(wroot.length() + 1, s.length());
	    }
	}
	else if(s.endsWith(".class")) {
	    try {
		s = WUtil.getClassName(file);
	    }
	    catch(IOException any) {
		SreeLog.print(any.toString());
	    }
	}
	else if (s.endsWith("sree.properties")) {
	    s = new File(s).getName();
	}
	else {
	    String root = model.getRepletRoot();

	    if(root.length() + 1 < s.length()) {
		s = s.substring(root.length() + 1, s.length());
	    }
	}

	// Replaces the platform separator, so on Windows a\b becomes a/b.
	return s.replace(File.separator.charAt(0), '/');
    }

    /**
     * Writes each listed path as an entry of the archive named jar and returns true on success. On
     * an I/O error it logs the error, closes the output, deletes the partial file and returns
     * false.
     */
    protected boolean makeJar(String jar, Vector names, JProgressBar bar) {
	OutputStream out = null;

	try {
	    String entry = "";
	    File jfile = new File(jar);
	    Manifest manifest = createManifest();

	    if(manifest == null) {
		return false;
	    }

	    out = new FileOutputStream(jfile);
	    ZipOutputStream zip = new JarOutputStream(out, manifest);
	    boolean isWar;
	    byte[] buf;

	    zip.setLevel(Deflater.DEFAULT_COMPRESSION);
	    zip.setMethod(Deflater.DEFLATED);

	    if (bar != null) {
		bar.setValue(65);
	    }

	    // A .war suffix selects war naming and keeps any listed sree.properties. Otherwise listed
	    // copies of sree.properties are skipped, and the model's properties are written as one
	    // entry in their place.
	    isWar = (jar.endsWith(".war"));

	    for(int i = 0; i < names.size(); i++) {
		if(!isWar && names.elementAt(i).toString().endsWith(
					  "sree.properties")) {
		    continue;
		}

		if (bar != null) {
		    // Progress runs from 65 up to below 95. For example, with 10 names, item 5 sets 65 +
		    // 150/10 = 80.
		    bar.setValue(65 + 30 * i / names.size());
		}

		entry = "" + names.elementAt(i);

		File file = null;
		InputStream input = null;
		String zipname = "";
		long length = 0;
		long time = 0;

		// An empty path, or one that is not a regular file, still produces an entry, but with zero
		// bytes and time 0.
		if(!entry.equals("")) {
		    file = new File(entry);
		    zipname = getEntryName(file, isWar);
		}

		if(file != null && file.isFile()) {
		    input = new FileInputStream(file);
		    length = file.length();
		    time = file.lastModified();
		}

		// The whole file is held in memory, in a buffer sized by its length cast to int.
		buf = new byte[(int)length];

		try {
		    long n = length;
		    int s = 0;
		    int size;

		    if(input != null) {
			while(n > 0) {
			    size = input.read(buf, s, (int)n);
			    n -= size;
			    s += size;
			}
		    }
		}
		catch(IOException any)  {
		    SreeLog.print(zipname + ": class file I/O error");
		    input.close();
		    throw any;
		}

		if(input != null) {
		    input.close();
		}

		// Size, time and CRC are set on the entry before putNextEntry, and the CRC covers the full
		// buffer.
		CRC32 crc = new CRC32();
		crc.update(buf, 0, buf.length);
		JarEntry e = new JarEntry(zipname);
		e.setSize(length);
		e.setTime(time);
		e.setCrc(crc.getValue());
		zip.putNextEntry(e);

		zip.write(buf, 0, buf.length);
	    }

	    if(!isWar) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		model.prop.store(data, null);
		buf = data.toByteArray();
		CRC32 crc = new CRC32();
		crc.update(buf, 0, buf.length);
		ZipEntry entry0 = new JarEntry("sree.properties");
		entry0.setSize(buf.length);
		entry0.setTime(System.currentTimeMillis());
		entry0.setCrc(crc.getValue());
		zip.putNextEntry(entry0);
		zip.write(buf, 0, buf.length);
	    }

	    zip.close();
	    return true;
	}
	catch(IOException any) {
	    SreeLog.print(any.toString());

	    try {
		// The file is closed before it is deleted, and this happens only if the output stream was
		// opened.
		if(out != null) {
		    out.close();
		    new File(jar).delete();
		}
	    }
	    catch(IOException ex) {
		SreeLog.print(ex.toString());
	    }
	}

	return false;
    }
}
