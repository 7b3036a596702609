/*
 * Writes a jar or war file from a map of source paths to entry names, and can also merge in the
 * entries of an existing war. makeJar opens the output stream held in jarOut, which every helper
 * writes to. addEntries writes the supplied files and directories, skipping filtered names.
 * copyWar then copies each entry of the old war whose name is not a value in the map. Failures are
 * logged through SreeLog, and a failure on one file or entry does not stop the others.
 */
package fendato.sree.adm.deploy;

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

class DeploymentJarHandler {
	// Constructor
	public DeploymentJarHandler() {
	}

	/**
	 * Returns true only when the output is opened and closed without an IOException. Errors that
	 * addEntries or copyWar catch and log themselves still leave the result true.
	 */
	protected boolean makeJar(String jarName, Hashtable entries, 
		Vector filterOut, File origWar) {
		try {
			jarOut = new JarOutputStream(new FileOutputStream(jarName));

			if( entries != null ) {
				// add entries
				addEntries(entries, filterOut);
			}

			// Runs after addEntries, so a name in the map takes the place of the copy in the old
			// war. A name dropped by filterOut is also left out of the copy, because isSupplied
			// checks every value in the map.
			if( origWar != null ) {
				// copy entries from original war
				copyWar(origWar, entries);
			}

			jarOut.close();

			// success in creating
			return true;
		}
		catch (IOException e) {
			SreeLog.print(e, SreeLog.ERROR);
		}

		// some thing wrong
		return false;
	}
	
	private void addEntries(Hashtable entries, Vector filterOut) {
		// main loop
		Enumeration keys = entries.keys();

		while(keys.hasMoreElements()) {
			Object obj = keys.nextElement();
			String fileName = obj.toString();
			String entry = entries.get(obj).toString();

			// Turns Windows separators into '/', so "WEB-INF\\web.xml" becomes "WEB-INF/web.xml"
			// before it is compared with the filter names.
			entry = entry.replace('\\', '/');

			if( !filterOut.contains(entry)) {
				jarFile(fileName, entry);
			}
		}
	}

	// copy entries from old war
	private void copyWar(File war, Hashtable entries) {
		JarFile jarFile = null;

		try {
			jarFile = new JarFile(war);
			Enumeration jarFiles = jarFile.entries();

			while( jarFiles.hasMoreElements() ) {
				JarEntry jarEntry = (JarEntry) jarFiles.nextElement();

				if( !isSupplied(entries, jarEntry.getName()) ) {
					try {
						JarEntry entry = new JarEntry(jarEntry);
						// A compressed size of -1 makes JarOutputStream compute it again while
						// recompressing. The size copied from the old entry may not match the new
						// data.
						entry.setCompressedSize(-1);

						jarOut.putNextEntry(entry);

						InputStream in = jarFile.getInputStream(jarEntry);
						byte[] buff = new byte[1024];
						int read;

						while( (read = in.read(buff)) >= 0 ) {
							jarOut.write(buff, 0, read);
						}

						in.close();
					}
					catch(IOException e) {
						SreeLog.print(e, SreeLog.ERROR);
					}
				}
			}
		}
		catch(IOException e) {
			SreeLog.print(e, SreeLog.ERROR);
		}
		finally {
			if( jarFile != null ) {
				try {
					jarFile.close();
				}
				catch(IOException e) {
					SreeLog.print(e, SreeLog.ERROR);
				}
			}
		}
	}

	private boolean isSupplied(Hashtable entries, String name) {
		if( entries == null ) {
			return false;
		}

		Enumeration values = entries.elements();

		while( values.hasMoreElements() ) {
			if( values.nextElement().toString().replace('\\', '/').equals(name) ) {
				return true;
			}
		}

		return false;
	}


	private void jarFile(String fileName, String entry) {
		try {
			InputStream in = null;

			try {
				in = getClass().getResourceAsStream(fileName);
				// When the class path has no such resource, the stream is null. This call then
				// throws NullPointerException, which sends the code to the file-system branch
				// below.
				in.available();
			}
			catch(Exception e) {
				File mfile = new File(fileName);

				if( mfile.isDirectory() ) {
					jarDirectory(entry);
					return;
				}

				in = new FileInputStream(fileName);
			}

			BufferedInputStream inf = new BufferedInputStream(in);
			JarEntry e = new JarEntry(entry);
			
			jarOut.putNextEntry(e);

			// write contents of file into jar file
			int length;
			byte[] buff = new byte[1024];
			
			while(0 <= (length = inf.read(buff, 0, 1024))) {
				jarOut.write(buff, 0, length);
			}
			
			inf.close();
		}
		catch(IOException e) {
			SreeLog.print(e, SreeLog.ERROR);
		}
	}


	private void jarDirectory(String dir) {
		// make sure the entry ends with "/"
		if( !dir.endsWith("/") ) {
			// The trailing '/' marks the entry as a directory, for example "WEB-INF/empty" becomes
			// "WEB-INF/empty/".
			dir += "/";
		}
		
		JarEntry e = new JarEntry(dir);

		try {
			jarOut.putNextEntry(e);
			jarOut.write(new byte[0], 0, 0);
		}
		catch( Exception ex ) {
			SreeLog.print(ex, SreeLog.ERROR);
		}
	}

	private String jarname;
	private JarOutputStream jarOut = null;
}
