package fendato.sree.store;

import fendato.report.Common;
import fendato.sree.SreeLog;

import java.io.File;
import java.io.IOException;

/**
 * Use this classe to get data from internal report storage.
 *
 */
public class StorageFileData implements FileReportData {
    /**
     * Create an instance of this class specified the underly storage and 
     * the location of data.
     *
     * @param store the underly data storage.
     * @param path the location path of data in data storage.
     * @param version the specified version of the stored report.
     * @param type the report type of stored report.
     */
    public StorageFileData(DataStorage store, String path, String version, String type) {
	this.storage = store;
	this.path = path;
	this.ver = version;
	this.type = type;
    }
    
    /**
     * Get the data file.
     * @return the file object contains the report data.
     */
    public File getFile() {
	File file = null;
	
	try {
            // Locking the absolute path lets relative and absolute forms of one path share a lock.
            // The lock covers only the checkout, not later reads of the file.
            Common.lock (new File(path).getAbsolutePath());
	    
	    // check out the requested version if the storage is versioned
	    if(storage instanceof VersionedStorage) {
		// Only versioned storage uses ver. Other storage returns its single copy.
		file = ((VersionedStorage)storage).checkout(path, ver);
	    }
	    else {
		file = storage.checkout(path);
	    }	
	}
	catch(IOException ex) {
	    SreeLog.print(ex);
	    // Checkout failures reach callers as unchecked RuntimeException carrying the message text.
	    throw new RuntimeException(ex.toString());
	}
	finally {
	    Common.unlock (new File(path).getAbsolutePath());
	}

	return file;
    }

    /**
     * Get the type of data file.
     * @return the string of the type of this report.
     */
    public String getType(){
	return type;
    }

    private DataStorage storage = null;
    private String path;
    private String ver;
    private String type;
}
