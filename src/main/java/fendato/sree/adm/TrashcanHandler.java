/*
 * Serves the archive trash-can admin page, which lists reports and folders removed from the
 * current user's report archive and lets the admin restore or permanently delete selected entries.
 * process loads the archive for the request's user.name, rebuilds the sorted list of removed
 * entries, resets the page dictionary and error text, then dispatches on the ddelete parameter.
 * Checkbox indices posted by the page are scanned up to the size of that list, and after each
 * successful change the list is reloaded before the table is rebuilt. Each branch that completes
 * renders archive_can.html.
 */
package fendato.sree.adm;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.security.SecurityEngine;
import fendato.sree.store.ArchiveEngine;
import fendato.sree.store.ArchiveIdentity;
import fendato.sree.store.ReportArchive;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TrashcanHandler extends AdmHandler {

   public TrashcanHandler() {
      super();

      try {
	 this.storage = SreeEnv.getProperty("report.archive.storage",
	    "No Archive").trim();
	 this.security = SecurityEngine.getSecurity();
      }
      catch(Exception e) {
	 SreeLog.print(e, SreeLog.ERROR);
      }
   }

   public void process(HttpServletRequest request, HttpServletResponse response) {
      try {
	 String uname = (String)request.getAttribute("user.name");
	 ReportArchive archive = ArchiveEngine.getReportArchive(uname);

	 // A missing archive is reported through the catch below as a localized error page.
	 if(archive == null) {
	    throw new Exception("Archive not set up correctly.");
	 }

	 isVersioned = archive.isVersioned();

	 // The list must be loaded before undelete or delete runs, because their loops are bounded by
	 // archives.length.
	 refreshArchives(archive);
	 dict = new Hashtable();
	 errorMsg = "";

	 String action = request.getParameter("ddelete");

	 if(action != null && action.equals("Undelete")) {
	    undelete(request, response);
	 }
	 else if(action != null && action.equals("Delete")) {
	    delete(request, response);
	 }
	 else {
	    createTable();
	    showPage("/fendato/sree/adm/markup/archive_can.html", response, dict);
	 }
      }
      catch(Exception e) {
	 SreeLog.print(e, SreeLog.ERROR);
	 HTMLUtil.showError(Catalog.getCatalog().getString("em.archive.trasherror"),
	    response, true);
      }
   }

   private void refreshArchives(ReportArchive archive) {
      Vector list = new Vector();

      ArchiveIdentity[] files0 = archive.getRemovedFiles();
      // A null result from the archive counts as no removed entries.
      ArchiveIdentity[] files = files0 == null ? new ArchiveIdentity[0] : files0;

      for(int i = 0; i < files.length; i++) {
	 list.add(files[i]);
      }

      ArchiveIdentity[] folders0 = archive.getRemovedFolders();
      ArchiveIdentity[] folders = folders0 == null ? new ArchiveIdentity[0] : folders0;

      for(int i = 0; i < folders.length; i++) {
	 list.add(folders[i]);
      }

      this.archives = new ArchiveIdentity[list.size()];
      list.copyInto(archives);
      // Files and folders are merged and sorted together, and createTable builds table row i from
      // archives[i].
      Arrays.sort(archives);
   }

   private void undelete(HttpServletRequest request,
      				 HttpServletResponse response) throws Exception {
      // The length is taken before the loop, so every posted checkbox index is still checked even
      // when a refresh shrinks archives along the way.
      int arcLength = archives.length;
      boolean folderUndelete = false;
      int failures = 0;

      String uname = (String)request.getAttribute("user.name");
      ReportArchive archive = ArchiveEngine.getReportArchive(uname);

      for(int i = 0; i < arcLength; i++) {
	 // The checkbox value is the URL written by writeURL; parseURL recovers the path, version and
	 // folder flag, and the path is byte-decoded before it reaches the archive.
	 String path = request.getParameter("checkbox" + i);

	 if(path != null) {
	    ArchiveIdentity arcIden = new ArchiveIdentity();
	    arcIden.parseURL(path);
	    boolean success;
	    path = arcIden.getPath();
	    String version = arcIden.getVersion();
	    boolean isFolder = arcIden.isFolder();
	    path = Tool.byteDecode(path);

	    if(isFolder) {
	       success = archive.unremoveFolder(path);
	       folderUndelete = true;
	    }
	    else {
	       success = archive.unremoveFile(path, version);
	    }

	    if(success) {
	       refreshArchives(archive);
	    }
	    else {
	       errorMsg += "\nFailed to undelete report: " + path;
	    }
	 }
      }

      createTable();
      // The folder warning is set first, so collected failure messages are appended after it
      // rather than replacing it.
      showFolderUndeletedWarning(dict, folderUndelete);

      if(errorMsg.length() > 0) {
	 Object warn = dict.get("ERROR");
	 // Failure messages are HTML-encoded and their newlines turned into <br> before they join any
	 // existing ERROR text.
	 dict.put("ERROR", (warn == null ? "" : warn) + Tool.replaceAll(Tool.encodeHTML(errorMsg), "\n", "<br>"));
      }

      showPage("/fendato/sree/adm/markup/archive_can.html", response, dict);
   }

   private void delete(HttpServletRequest request,
      				 HttpServletResponse response) throws Exception {
      int arcLength = archives.length;
      String uname = (String)request.getAttribute("user.name");
      ReportArchive arch1 = ArchiveEngine.getReportArchive(uname);

      for(int i = 0; i < arcLength; i++) {
	 String path = request.getParameter("checkbox" + i);

	 if(path != null) {
	    ArchiveIdentity arcIden = new ArchiveIdentity();
	    arcIden.parseURL(path);
	    boolean success;
	    path = arcIden.getPath();
	    String version = arcIden.getVersion();
	    boolean isFolder = arcIden.isFolder();
	    path = Tool.byteDecode(path);

	    if(isFolder) {
	       success = arch1.removeFolder(path, true);
	    }
	    else {
	       success = arch1.removeFile(path, version, true);
	    }

	    if(success) {
	       refreshArchives(arch1);
	    }
	    else {
	       errorMsg += "\nFailed to undelete report: " + path;
	    }
	 }
      }

      createTable();
      showPage("/fendato/sree/adm/markup/archive_can.html", response, dict);
   }

   private void showFolderUndeletedWarning(Hashtable dict, boolean folderUndeleted) {
      // The warning appears only when a folder was restored and security.provider is non-empty.
      if(folderUndeleted &&
         !SreeEnv.getProperty("security.provider", "").equals("")) {
         dict.put("ERROR", UNDELETE_WARNING);
      }
   }

   private void createTable() {
      try {
	 // Four columns per entry: the URL used as the checkbox value, the path, the version (blank
	 // when the archive is not versioned), and a localized Folder or Report label.
	 String[][] data = new String[archives.length][4];

	 for(int i = 0; i < archives.length; i++) {
	    data[i][0] = archives[i].writeURL();
	    data[i][1] = archives[i].getPath();


	    if(isVersioned) {
	       data[i][2] = archives[i].getVersion();
	    }
	    else {
	       data[i][2] = "";
	    }

	    data[i][3] = archives[i].isFolder() ? Catalog.getCatalog().getString("Folder") :
	       Catalog.getCatalog().getString("Report");;
	 }

	 dict.put("dreport.list", data);
	 dict.put("dreport.list.excluded", "true");
      }
      catch(Exception e) {
	 // A failure is recorded in errorMsg instead of being thrown, so the page still renders.
	 SreeLog.print(e, SreeLog.ERROR);
	 errorMsg = e.toString();
      }
   }

   /**
    * Returns a new array without the first entry whose path equals file, or the same array when no
    * entry matches; removing b from [a, b, c] gives [a, c].
    */
   private ArchiveIdentity[] remove(ArchiveIdentity[] alist, String file) {
      for(int i = 0; i < alist.length; i++) {
	 if(alist[i].getPath().equals(file)) {
	    ArchiveIdentity[] tmp = new ArchiveIdentity[alist.length - 1];

	    System.arraycopy(alist, 0, tmp, 0, i);
	    System.arraycopy(alist, i + 1, tmp, i, tmp.length - i);

	    return tmp;
	 }
      }

      return alist;
   }

   private ArchiveIdentity[] archives = null;
   private boolean allDeleteflag = false;
   private String[] dnames = null;
   private String[] fnames = null;
   private String storage = null;
   private String errorMsg = "";
   private Hashtable dict = null;
   private ReportArchive archive = null;
   private SecurityEngine security = null;
   private boolean isVersioned = true;
   /**
    * A script alert carrying the localized permission text, placed in ERROR by
    * showFolderUndeletedWarning.
    */
   private final String UNDELETE_WARNING = "<script> alert(\"" +
      Catalog.getCatalog().getString("em.archiveSecurity.permissionClear") + "\") </script>";
}
