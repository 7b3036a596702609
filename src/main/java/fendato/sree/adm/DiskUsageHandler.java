/*
 * Reports how many bytes each user takes on disk, as an HTML table rendered into the disk usage
 * page. For every user from the security engine, the handler first adds up the stored files behind
 * that user's "My Reports" entries, then adds every version of every report in the user's archive,
 * walking its folders recursively. Both passes add into one sizes array indexed like the user
 * list. The security engine is fetched in the constructor, and process tries again if that first
 * attempt failed.
 */
package fendato.sree.adm;

import fendato.sree.RepletRegistry;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.security.SecurityEngine;
import fendato.sree.store.ArchiveEngine;
import fendato.sree.store.FileReportData;
import fendato.sree.store.PageReportData;
import fendato.sree.store.ReportArchive;
import fendato.sree.store.ReportData;
import fendato.sree.store.VersionInfo;
import fendato.sree.store.impl.XMLPageData;
import fendato.util.DataSpace;
import fendato.util.Tool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * DiskUsageHandler, handles requests related to server disk usage.
 */
public class DiskUsageHandler extends AdmHandler {
   /**
    * Create a DiskUsageHandler instance.
    */
   public DiskUsageHandler() {
      try {
	 security = SecurityEngine.getSecurity();
      }
      catch(Exception exc) {
	 SreeLog.print(exc, SreeLog.WARNING);
      }
   }

   /**
    * Handle the request.
    * @param req the servlet request.
    * @param res the servlet response.
    */
   public void process(HttpServletRequest req, HttpServletResponse res) {
      Hashtable prop = new Hashtable();
      prop.put("SERVLET", req.getRequestURI());

      // A failed lookup in the constructor only logged a warning, so the engine is requested again
      // here; if it still fails, the request ends with an error page.
      if(security == null) {
	 try {
	    security = SecurityEngine.getSecurity();
	 }
	 catch(Exception exc) {
	    SreeLog.print(exc, SreeLog.ERROR);
	    HTMLUtil.showError(exc.toString(), res);
	    return;
	 }
      }

      // 1: calculate the size for each user's My Report
      // all users are taken from the security provider
      String[] users = security.getUsers();
      // tbl and sizes share the index of users, so row i always belongs to users[i].
      String[][] tbl = new String[users.length][];
      long[] sizes = new long[users.length];

      // Both passes add to the same slots, so order does not matter, but each slot starts at 0
      // only because the array is new.
      calcMyReportsSize(users, sizes);

      // 2: calculate the size for each user's Report Archive
      calcArchiveSize(users, sizes);

      for(int i=0; i<users.length; i++) {
	 tbl[i] = new String[] {
	    users[i], Long.toString(sizes[i]), "bytes"
	 };
      }

      try {
	 StringBuffer buf = new StringBuffer();

	 for(int i=0; i<tbl.length; i++) {
	    // Rows alternate by index: rows 0, 2, 4 are greenrow and rows 1, 3, 5 are whiterow.
	    if(i % 2 != 0) {
	       buf.append("<tr class=\"whiterow\"><td>");
	    }
	    else {
	       buf.append("<tr class=\"greenrow\"><td>");
	    }

	    buf.append(tbl[i][0]);
	    buf.append("</td><td>");
	    buf.append(tbl[i][1]);
	    buf.append(" bytes </td></tr>");
	 }

	 // The finished rows go to the template under the key table.table001 rather than as a full
	 // table.
	 prop.put("table.table001", buf);

	showPage("/fendato/sree/adm/markup/disk_usage.html", res, prop);
      }
      catch(Exception exc) {
	 SreeLog.print(exc, SreeLog.ERROR);
	 HTMLUtil.showError(exc.toString(), res);
      }
   }

   private void calcMyReportsSize(String[] users, long[] result) {
      // An exception for one user is logged and skips that user's remaining aliases; the loop then
      // moves on to the next user.
      for(int i=0; i<result.length; i++) {
	 try {
	    RepletRegistry rreg = RepletRegistry.getRegistry(users[i]);
	    String[] aliases = rreg.getReplets("My Reports");

	    for(int j=0; j<aliases.length; j++) {
			// Each alias resolves to a template name, which is used as a path relative to the
			// user's myreport folder.
			String name = rreg.getTemplate(aliases[j]);
			result[i] += getRepletSize(name, users[i]);
	    }
	 }
	 catch(Exception exc) {
	    SreeLog.print(exc, SreeLog.ERROR);
	 }
      }
   }

   private long getRepletSize(String name, String username) {
		// The leading slash is dropped so it is not doubled after the separator: "/a/b.srt" for
		// user u1 becomes sree.home/portal/u1/myreport/a/b.srt.
		if(name.startsWith("/")) {
			name = name.substring(1);
		}

    	String path = SreeEnv.getProperty("sree.home", ".")
    		+ File.separator + "portal" + File.separator + username
    		+ File.separator + "myreport" + File.separator + name;
		DataSpace space = null;
		InputStream input = null;
    	int size = 0;

    	try {
			space = DataSpace.getDataSpace();
    		input = space.getInputStream(null, path);

    		if(input != null) {
    			// available() is taken as the size; if it reports 0, the whole stream is read into
    			// memory and the bytes are counted. Any exception leaves size at 0 or at the value
    			// already read.
    			size = input.available();

    			if(size == 0) {
    				ByteArrayOutputStream output = new ByteArrayOutputStream();
    				Tool.copyTo(input, output);
    				size = output.size();
    			}

				input.close();
    		}
    	}
    	catch(Exception ex) {
    	}
    	finally {
			// The stream goes back to the DataSpace even when it is null or reading failed.
			if (space != null) {
				space.releaseInputStream(input);
			}
		}

    	SreeLog.print(path, SreeLog.DEBUG);

    	return size;
    }

   private void calcArchiveSize(String[] users, long[] result) {
       // A failure for one user is logged and the loop goes on with the next user.
       for(int i=0; i<users.length; i++) {
	  try {
	     ReportArchive arch = ArchiveEngine.getReportArchive(users[i]);
	     result[i] += getArchiveFolderSize(arch, "/");
	  }
	  catch(Exception exc) {
	     SreeLog.print(exc, SreeLog.ERROR);
	  }
       }
   }

   /**
    * Sums a folder recursively: its files first, then each subfolder through the same method. A
    * null archive counts as 0.
    */
   private long getArchiveFolderSize(ReportArchive arch, String folder) {
      if(arch == null) {
	 return 0L;
      }

      String[] files = arch.getFiles(folder, true);
      long result = 0L;

      for(int i=0; i<files.length; i++) {
	  result += getArchiveReportSize(arch, files[i]);
      }

      String[] folders = arch.getFolders(folder, true);

      for(int i=0; i<folders.length; i++) {
	 result += getArchiveFolderSize(arch, folders[i]);
      }

      return result;
   }

   private long getArchiveReportSize(ReportArchive arch, String name) {
      long result = 0L;
      // Every version counts, so a report kept in three versions adds all three lengths.
      VersionInfo[] versions = arch.getVersions(name, true);

      for(int i=0; i<versions.length; i++) {
	 result += getLength(arch.get(name, versions[i].getVersion()));
      }

      return result;
   }

   private long getLength(ReportData data) {
      // Only file and page report data are measured; any other type, and null, counts as 0.
      if(data instanceof FileReportData) {
	 return getFileReportDataLength((FileReportData) data);
      }
      else if(data instanceof PageReportData) {
	 return getPageReportDataLength((PageReportData) data);
      }

      return 0L;
   }

   /**
    * Get file report data length.
    * @param report
    * @return the length of the file.
    */
   private long getFileReportDataLength(FileReportData report) {
      return report.getFileSize();
   }

   /**
    * Get page report data length.
    * @param report
    * @return the length of this report.
    */
   private long getPageReportDataLength(PageReportData report) {
      // Only XMLPageData reports a length; other page data counts as 0.
      if(report instanceof XMLPageData) {
	  return ((XMLPageData) report).length();
      }

      return 0L;
   }

   /**
    * Set in the constructor, or on a later request if that attempt failed.
    */
   private SecurityEngine security;
}
