/*
 * Loads every page of a stored report into memory when it is constructed. The archive is checked
 * out from storage, at version ver when the storage is versioned, while a lock is held on its
 * absolute path. Each non-directory zip entry is read as one serialized page, so the page index
 * follows entry order. Errors are logged, and the pages read before the failure are kept.
 */
package fendato.sree.store;

import fendato.report.Common;
import fendato.report.StylePage;
import fendato.sree.SreeLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipPageData implements PageReportData {
   public ZipPageData(DataStorage storage, String path, String ver) {
      this.storage = storage;
      this.path = path;
      this.ver = ver;
      init();
   }

   public StylePage getPage(int index) {
      return (StylePage)vec.elementAt(index);
   }

   public int getPageCount() {
      return vec.size();
   }

   private void init() {
      File file = null;

      try {
	 // The lock is released in the finally below, including after the early return for a missing
	 // file.
	 Common.lock(new File(path).getAbsolutePath());

	 if(storage instanceof VersionedStorage) {
	    file = (File) ((VersionedStorage) storage).checkout(path, ver);
	 }
	 else {
	    file = (File) storage.checkout(path);
	 }

	 if(file == null) {
	    // A null checkout leaves zero pages.
	    return;
	 }

	 ZipInputStream zin = new ZipInputStream(new FileInputStream(file));
	 ZipEntry entry;

	 try {
	    synchronized(vec) {
	       vec.removeAllElements();

	       while((entry = zin.getNextEntry()) != null) {
		  if(entry.isDirectory()) {
		     continue;
		  }

		  // A fresh ObjectInputStream is made for each entry, because zin only yields the current
		  // entry's bytes.
		  ObjectInputStream stream = new ObjectInputStream(zin);
		  vec.addElement(stream.readObject());
	       }
	    }
	 }
	 finally {
	    zin.close();
	 }
      }
      catch(Exception ex) {
	 SreeLog.print(ex);
      }
      finally {
	 Common.unlock(new File(path).getAbsolutePath());
      }
   }

   public String getType() {
      return "xgm";
   }

   private DataStorage storage;
   private String path;
   private String ver;
   private Vector vec = new Vector();
}
