package fendato.sree.store;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.util.Tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

/**
 * A simple data storage implementation, all reports are just stored in
 * a local directory. It doesn't support version history and archive rule.
 *
 */
public class FileSystemStorage implements DataStorage {
    public FileSystemStorage() {
    }

    /**
     * Add a file to data storage. The name is a valid file name in local
     * file system. The reports are just stored in a local directory.
     */
    public OutputStream add(String name) throws IOException {
	// Set by add and cleared by remove. commit returns info only when the last of these two calls
	// was add.
	add = true;

	if(name==null){
	    SreeLog.print(name + " is null!");
	    throw new IOException(name + " is null");
	}

	try {
	    date = new Date();
	    // Overwrites any existing file. The creation date is taken when the stream opens.
	    return new FileOutputStream(name, false);
	}
	catch(IOException ex) {
            SreeLog.print(ex);
	    throw new IOException(ex.toString());
	}
    }

    /**
     * Get a file from data storage.
     */
    public File checkout(String name) throws IOException {
	if(name==null){
	    SreeLog.print("File is null!");
	    throw new IOException("File is null");
	}

	File file = new File(name);

	if(!file.exists()) {
	    SreeLog.print(name + " doesn't exist!");
	    throw new IOException(name + " doesn't exist!");
	}

	return file;
    }

    /**
     * Commit a file.
     */
    public VersionInfo commit(String name){
	return commit(name, null);
    }

    /**
     * Commit a file with the comment from a report.
     */
    public VersionInfo commit(String name, VersionInfo info){
	if(add) {
	    if(info != null) {
		info.setCreationDate(date);
	    }

	    return info;
	}

	return null;
    }

    /**
     * Remove a file from data storage.
     */
    public boolean remove(String name) {
	// No file is deleted. This only clears the add flag.
	add = false;

	if(name==null){
	    SreeLog.print("File is null!");
	    return false;
	}

	return true;
    }

    /**
     * Get the version comments. It is taken from the last modified comment
     * file.
     */
    public VersionInfo[] log(String path) throws IOException {
	if(path==null) {
	    SreeLog.print("file name is null!");
	    throw new IOException("File name is null!");
	}

	// A missing file gives modification time 0.
	Date date = new Date(new File(path).lastModified());
	String root = SreeEnv.getPath("report.archive.root", ".");
	String fname = root + File.separator + "report.comment";
	File comFile = new File(fname);

	if(! comFile.isFile ()) {
	    // Falls back to the backup comment file. If neither file exists, null is returned.
	    comFile = new File(fname + ".backup");

	    if(! comFile.isFile ()) {
		return null;
	    }
	}

	Properties comMap = new Properties ();

	try {
	    FileInputStream output = new FileInputStream(comFile);
	    comMap.load(output);
	    output.close();
	}
	catch(IOException ex) {
	    SreeLog.print(ex);
	    throw ex;
	}

	String com = comMap.getProperty(path);

	if(com == null) {
            throw new IOException ("Comment missing: " + path);
        }

	// Turns stored two-character "\n" sequences back into line breaks.
	com = Tool.replace(com, "\\n", "\n"); // reproduce cr/lf's

	// The text before the first ':' is the type, for example "xgm:Monthly" gives type "xgm" and
	// comment "Monthly". With no ':' or a leading ':', the type is "xsr".
	int index = com.indexOf(':');
	String suffix = "xsr";
	if(index > 0) {
	    suffix = com.substring (0, index);
	}

	VersionInfo[] info = new VersionInfo[1];
	// This storage always reports one version, "1.1".
	info[0] = new VersionInfo("1.1", date, suffix, false, com.substring(index + 1));

	return info;
    }

    private boolean add = true;
    private Date date = null;
}
