/*
 * Serves the archive administration pages. process reads the "op" request parameter and reloads
 * the archive settings from SreeEnv. It then either renders a markup page through showPage with
 * the shared dict table or hands the request to an inner handler for folders, reports or the trash
 * can, or to archiveRuleHandler for archive rules. The inner handlers are non-static, so they read
 * and write the outer instance's dict, storage, uri, errorMsg, admin and security fields; process
 * must create dict and call init before delegating. Errors collected in errorMsg are shown at the
 * start of the next process call.
 */
package fendato.sree.adm;

import fendato.report.filter.DefaultComparer;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.security.Permission;
import fendato.sree.security.SecurityEngine;
import fendato.sree.store.ArchiveException;
import fendato.sree.store.ArchiveRule;
import fendato.sree.store.FileIndex;
import fendato.sree.store.VersionInfo;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * ArchiveHandler handles archive administration operations.
 */
class ArchiveHandler extends AdmHandler {

    /**
     * Constructor, DefaultStore administration is applied.
     */
    public ArchiveHandler() {
	// Property listening is wired up in the constructor after the field initializers have already
	// created admin and the four handlers.
	super();
	// A failed security lookup is only logged, which leaves security null for the folder and trash
	// handlers that read it.
	try {
	    security = SecurityEngine.getSecurity();
	}
	catch(Exception e) {
	    SreeLog.print(e);
	}

	// Registers this handler as its own listener, so propertyChange runs for changes fired through
	// it; only a sree.home change has an effect there.
	this.addPropertyChangeListener(this);	
    }

    /**
     * Reloads interval, storage and root from SreeEnv, defaulting to Daily, No Archive and a
     * "store" folder under user.home. Interval and storage are trimmed, root is not. It runs at
     * the start of each process call and again after settings are saved, so the main page shows
     * the new values.
     */
    private void init() {
	interval = SreeEnv.getProperty("report.archive.interval", 
				       "Daily").trim();
	storage = SreeEnv.getProperty("report.archive.storage", 
				      "No Archive").trim();
	root = SreeEnv.getProperty("report.archive.root", 
				   System.getProperty("user.home") + 
				   File.separator + 
				   "store");
    }

    /**
     * Dispatches on the op parameter. For example, op "archive_reports" with storage "No Archive"
     * renders archive_error.html, while any other storage hands the request to reportHandler.
     */
    public void process(HttpServletRequest req, HttpServletResponse res) {
	// A fresh table is made for each request; the inner handlers put their page values into this
	// same outer field.
	dict = new Hashtable();
	init();
	
	String op = req.getParameter("op");
	// Cleanup interval, folders, reports, trash can and backup need SUtil.checkJVM(storage) to
	// pass. startsWith also catches sub-operations such as "archive_folders_Edit". The storage
	// page, archive_config and archive_rules are not gated.
	if((op.startsWith(map[1][1]) || op.startsWith(map[2][1]) || 
	    op.startsWith(map[3][1]) || op.startsWith(map[4][1]) ||
	    op.startsWith(map[5][1]))
	   && !SUtil.checkJVM(storage)) {
	   // The return stops dispatch once the JVM error page has been written.
	   try {
	      showPage("/fendato/sree/adm/markup/archive_jvm_error.html", 
		       res, dict); 
	      return;
	   }
	   catch(IOException e) {
	      SreeLog.print(e);
	      HTMLUtil.showError(e.toString(), res);
	   }	     
	}
	
	// The replet.adm.servlet property, when set, overrides the request URI as the base for every
	// link built here, such as uri + "?op=archive_storage".
	uri = SreeEnv.getProperty("replet.adm.servlet", req.getRequestURI());
	dict.put("SERVLET", uri);
	dict.put("sessionID", HTMLUtil.getSessionID(req));
	// Shows a message left from an earlier request (from processProperty or an inner handler)
	// once, then clears it so it is not repeated.
	if(errorMsg.length() != 0) {
	    this.showErrorMsg(dict, errorMsg);
	    errorMsg = "";
	}

	try {
	    // The configuration page is chosen from the storage posted in __report_archive_storage,
	    // not the saved setting. "CVS"/"cvs" gives the CVS form, "File System"/"file" gives the
	    // file form, and anything else gives an error page.
	    if(op.equals("archive_config")) {
		String archived_storage = req.getParameter(
					     "__report_archive_storage");
		
		dict.put("report.archive.storage", archived_storage);
		// The root is put through getRelativePath, with the same user.home "store" default that
		// init uses.
		dict.put("report.archive.root", 
			 SreeEnv.getRelativePath("report.archive.root", 
					 System.getProperty("user.home") + 
				         File.separator + "store"));
		
		if(archived_storage.equals("CVS") ||
		   archived_storage.equals("cvs")) {
		    // The CVS form is shown only when SUtil.checkJVM accepts the CVS storage; otherwise an
		    // error page is written instead.
		    if(SUtil.checkJVM(archived_storage)) {
		       dict.put("report.archive.CVSRepository",
				SreeEnv.getRelativePath("report.archive.CVSRepository", 
				      System.getProperty("user.home") + 
				      File.separator + "cvsroot"));
		       dict.put("report.archive.CVSPath", 
				SreeEnv.getProperty("report.archive.CVSPath", ""));						    
		       showPage("/fendato/sree/adm/markup/archive_cvs.html", res, 
		                dict); 
		    }
		    else {
			HTMLUtil.showError("CVS Archive not compatible with " + 
		                           "JDK. Use JDK 1.3 or later", res);
		    }
		}
		else if(archived_storage.equals("File System") ||
			archived_storage.equals("file")) {
		    showPage("/fendato/sree/adm/markup/archive_file.html", res, 
		             dict);
		}
		else {
		    HTMLUtil.showError("No archive configuration required", 
			               res); 
		}
	    }
	    else if(op.startsWith("archive_rules")) 
		archiveRuleHandler.process(req, res);
	    else if(op.equals(map[0][1])) {
		// The storage page offers storageOpts with the current setting preselected.
		dict.put("storage.list", storageOpts);
		dict.put("storage.list.def", storage);
		showPage("/fendato/sree/adm/markup/archive_storage.html", res, 
		         dict); 
	    }
	    else if(op.equals(map[1][1])) {
		// The interval page offers intervalOpts with the current interval preselected.
		dict.put("archive.interval.list", intervalOpts);
		dict.put("archive.interval.list.def", interval);
		showPage("/fendato/sree/adm/markup/archive_interval.html", 
			 res, dict);		
	    }
	    else if(op.startsWith(map[2][1])) {
		// Here the property defaults to "CVS", unlike init's "No Archive". When the property is
		// unset, storage is still "No Archive", so the error page wins before the CVS flag
		// matters.
		String arcs = SreeEnv.getProperty("report.archive.storage",
						  "CVS");
		boolean iscvs = false;
		    
		iscvs = (arcs.equals("CVS") || arcs.equals("cvs"))
		    ? true : false;
		    
		// Folders open only when storage is set and verifyConfig accepts the current
		// configuration; verifyConfig gets null for both root and repository.
		if(!storage.equals("No Archive") && 
		   admin.verifyConfig(null, iscvs, 
				      null)) 
		    folderHandler.process(req, res);	
		else
		    showPage("/fendato/sree/adm/markup/archive_error.html", 
			     res, dict);
	    }
	    else if(op.equals(map[3][1])) {
		// Reports need a storage other than "No Archive".
		if(storage.equals("No Archive"))
		    showPage("/fendato/sree/adm/markup/archive_error.html", 
			     res, dict);
		else
		    reportHandler.process(req, res);
	    }
	    else if(op.equals(map[4][1])) {
		// The trash can needs a storage other than "No Archive".
		if(storage.equals("No Archive"))
		    showPage("/fendato/sree/adm/markup/archive_error.html", 
			     res, dict);
		else
		    trashHandler.process(req, res);
	    }
	    else if(op.equals(map[5][1])) {
		// Backup is refused for CVS storage ("CVS" or "cvs") with its own page. It is refused for
		// "No Archive" with the shared error page. Any other storage gets the backup form.
		String arcs = SreeEnv.getProperty("report.archive.storage",
						  "CVS");
		boolean iscvs = (arcs.equals("CVS") || arcs.equals("cvs"))
		                 ? true : false;
		if(iscvs) { 
		    showPage("/fendato/sree/adm/markup/archive_backup_cvs_error.html", 
			res, dict);
		}
		else if(storage.equals("No Archive")) { 
		    showPage("/fendato/sree/adm/markup/archive_error.html", 
		             res, dict);
		}
		else { 
		    showPage("/fendato/sree/adm/markup/archive_backup.html", res, 
		             dict);
		}    
	    }
	    else if(op.equals("archive_")) {
		// The main page first applies any settings posted with it, then runs an optional zip
		// backup, then redraws the summary table.
		this.processProperty(req);

                // A backup is made only when __zip is non-empty. ".zip" is appended if missing,
                // and a relative name is resolved against sree.home. For example, "bk1" becomes
                // sree.home/bk1.zip.
                String name = req.getParameter("__zip");
                if(name != null && !name.equals("")) {
                    if(!name.endsWith(".zip")) {
                        name = name + ".zip";
                    }

                    // The zipped folder is the archive root as stored in the property, read after
                    // processProperty may have changed it.
                    String srcfolder = SreeEnv.getProperty("report.archive.root");
                    File f = new File(name);
                    if(!f.isAbsolute()) {
                        name = new File(SreeEnv.getProperty("sree.home"), name)
                            .getAbsolutePath();
                    }

                    // Both the success and the failure message go through showErrorMsg, so they
                    // appear in the same page slot.
                    if(Tool.zipDirectory(srcfolder, name)) {
                        showErrorMsg(dict, ZIP_SUCCESSFUL);
                    }
                    else {
                        showErrorMsg(dict, ZIP_FAILED);
                    }
                }

		// Settings are reread because processProperty may have just saved new ones.
		init();	
		dict.put("table.list", this.getTable());
		// Each row links to uri?op=<op name> in map order.
		String[] tables = new String[map.length];
		for(int i = 0; i < tables.length; i++)
		    tables[i] = uri + "?op=" + map[i][1];
		dict.put("table.list.url", tables);
		// Targets line up with map rows. Storage, interval and backup open in named windows, while
		// folders, reports and the trash can get an empty target.
		String[] targets = {
				       "archive_win1", 
				       "archive_win2", "", "", "", 
				       "archive_win5"
		};

		dict.put("table.list.target", targets);
		showPage("/fendato/sree/adm/markup/archive.html", res, dict);
	    } 
	}
	catch(Exception e) {
	    SreeLog.print(e);
	    HTMLUtil.showError(e.toString(), res);
	}
    }


    /**
     * Builds label/value rows in map order. Only storage and interval carry real values; the other
     * four rows get a single blank. A row added to map but not filled in here gets null.
     */
    private String[][] getTable() {
	init();	
	String[] values = new String[map.length];
	values[0] = storage;
	values[1] = interval;
	values[5] = " ";
	values[4] = " ";
	values[3] = " ";
	values[2] = " ";
	
	String[][] table = new String[map.length][2];
	for(int i = 0; i < map.length; i++) {
	    table[i][0] = map[i][0];
	    table[i][1] = values[i];
	}
	
	return table;
    }
    
    /**
     * Process properties.
     */
    private void processProperty(HttpServletRequest req) {
	// autoConfigB holds the pressed button ("Auto Config" or "Save"), or null when the page was
	// submitted another way.
	String str = req.getParameter("autoConfigB");
	String archived_storage = req.getParameter(
				     "__report_archive_storage");
	// If the requested storage fails the JVM check, only a message is shown, and nothing is
	// configured or saved.
	if (!SUtil.checkJVM(archived_storage)) {
	    showErrorMsg(dict, "CVS Archive not compatible with " + 
		     "JDK. Please use JDK 1.3 or later");
		return;
	}

	String msg = "";
	boolean iscvs = true;
	
	// The CVS flag is true when the storage parameter is null or exactly "CVS". For example, "cvs"
	// and "File System" both give false here.
	if(archived_storage != null &&
	   !archived_storage.equals("CVS")) 
	    iscvs = false;
	else
	    iscvs = true;
	String root = req.getParameter("__report_archive_root");
	String cvsRepository = req.getParameter(
			          "__report_archive_CVSRepository");
	
	String sree_home = SreeEnv.getProperty("sree.home");
	// Expands the $(sree.home) placeholder in both posted paths before they are used.
	cvsRepository = Tool.replace(cvsRepository, "$(sree.home)", sree_home);
	root = Tool.replace(root, "$(sree.home)", sree_home);

	try {
	    // Auto Config sets up the storage at the posted root, plus the repository for CVS. It
	    // needs a non-null storage parameter.
	    if(archived_storage != null && 
	       (str != null && str.equals("Auto Config"))) {
		if(iscvs)
		    admin.configCVSStorage(root, cvsRepository);
		else
		    admin.configFileSystemStorage(root);
		msg = "The archive is configured successfully!";
	    }
	    else {
		// On Save, any storage other than "No Archive" must pass verifyConfig with the posted
		// paths. Otherwise the user is told to auto-configure, and nothing is saved.
		if(str != null && str.equals("Save") && 
		   !archived_storage.equals("No Archive") && 
		   !admin.verifyConfig(root, iscvs, 
				       cvsRepository)) {
		    showErrorMsg(dict, "Sorry, the archive is not " + 
			     "correctly configured, please select " + 
			     "Auto Cofigure ...");
		    return;
		}
		
		// The old values are read before super.processProperties writes the posted ones, so the
		// interval change event carries both the old and the new value.
		String archived_interval = req.getParameter(
				           "__report_archive_interval");
		
		String interval0 = SreeEnv.getProperty(
		                   "report.archive.interval", "Daily")
		                   .trim();
		
		String storage0 = SreeEnv.getProperty(
		                  "report.archive.storage", 
				  "No Archive").trim();
		
		String root0 = SreeEnv.getProperty("report.archive.root", 
				 System.getProperty("user.home") + 
				 File.separator + "store");
		
		this.firePropertyChange(this, "report.archive.interval", 
				        interval0, archived_interval);

		// The empty branch means nothing needs rebuilding. That is the case when storage is
		// absent, cleared or unchanged and the root is absent or unchanged. For example, switching
		// from File System to CVS at the same root builds a new file index and a new admin.
		if((archived_storage == null || 
		   archived_storage.equals("No Archive") ||
		   archived_storage.equals(storage0)) && 
		   (root == null || root.equals(root0)));
		else {
		    FileIndex.getNewFileIndex(iscvs);
		    admin = new DefaultStoreAdmin();
		}
	    }

	    // The posted properties are stored only when neither early return above was taken.
	    super.processProperties(req);
	}
	catch(Exception e) {
	    SreeLog.print(e);
	    // The failure text is kept in errorMsg and shown at the start of the next process call.
	    errorMsg = e.toString();
	}

	// Any button press adds the restart notice. After Save, msg is still empty, so the notice
	// stands alone.
	if(str != null) { // auto config or save config
	    msg += " Please restart your application server and create some " +
		"folders to make your archive work correctly.";
	    this.showErrorMsg(dict, msg);
	}

    }

    /**
     * Property change listener callback method.
     */
    public void propertyChange(PropertyChangeEvent event) {
	// if sree.home changed, recreate the store admin
	if(event.getPropertyName().equals("sree.home")) {
	    // The inner handlers read the outer admin and archiveRuleHandler fields on every use, so
	    // they pick up these new instances.
	    admin = new DefaultStoreAdmin();
	    archiveRuleHandler = new ArchiveRuleHandler(); // per sree.home
	}
    }

    /**
     * Lists the archived reports and deletes the checked ones. For File System storage, whole
     * reports are removed at once. For any other storage, it goes through version selection, where
     * the chosen report is remembered in dreport between requests.
     */
    class ReportHandler extends AdmHandler {

	public ReportHandler() {
	}

	public void process(HttpServletRequest req, HttpServletResponse res) {
	    try {
		// rnames is rebuilt and sorted on every request; its length bounds the checkbox indexes
		// read by the delete steps.
		Vector names = admin.getReportNames();
		rnames = new String[names.size()];
		names.copyInto(rnames);
		Tool.qsort(rnames, 0, rnames.length - 1, true,
                           new DefaultComparer());
		
		String flag = req.getParameter("flag");
		// Without a flag, only the list is shown. With a flag, the exact value "File System" takes
		// the direct removal path, and every other storage takes the version path.
		if(flag == null)
		    this.showMainPage(res);
		else if(storage.equals("File System"))
		    this.processFileSystem(req, res);
		else // CVS repository
		    this.processCVS(req, res);
	    }
	    catch(Exception e) {
		SreeLog.print(e);
		HTMLUtil.showError(e.toString(), res);
	    }
	}

	/**
	 * The iscvs marker is set only for storage exactly "CVS" that also passes the JVM check.
	 */
	void showMainPage(HttpServletResponse res) throws Exception {
	    createReportTable();
	    if(storage.equals("CVS") && SUtil.checkJVM(storage))
		dict.put("iscvs", "CVS");
	    showPage("/fendato/sree/adm/markup/archive_reports.html", res, dict); 
	}

	/**
	 * Each checkbox value holds a report name. A successful removeReport(name, null) drops the
	 * name from rnames, and failures are added to errorMsg. The loop bound is taken before any
	 * removal, so shrinking rnames does not cut the scan short.
	 */
	void processFileSystem(HttpServletRequest req, HttpServletResponse res) 
	    throws Exception {
	    try {
		int length = rnames.length;
		for(int i = 0; i < length; i++) {
		    String name = "checkbox" + i;
		    String rname = req.getParameter(name);
                    rname = Tool.byteDecode(rname);

		    if(rname != null) {
			if(!admin.removeReport(rname, null)) 
			    errorMsg += "\nFailed to remove report: " + rname;
			else
			    rnames = (String[])remove(rnames, rname);
		    }
		}
	    }
	    catch(Exception e) {
		// On an exception, the pending messages are shown on this page and cleared, and the list
		// is still redrawn.
		SreeLog.print(e);
		errorMsg += " " + e.toString();
		showErrorMsg(dict, errorMsg);
		errorMsg = "";
	    }
	    
	    showMainPage(res);
	}

	/**
	 * A three-request flow. "init" picks the report and shows its versions. "Delete" removes the
	 * checked versions of dreport. Any other flag removes every version and then the report
	 * itself.
	 */
	void processCVS(HttpServletRequest req, HttpServletResponse res) 
	    throws Exception {
	    String flag = req.getParameter("flag");
	    if(flag.equals("init")) {
		// Only the first checked report is kept in dreport; the later requests of the flow act on
		// it.
		String[] rnames = this.rnames;
		for(int i = 0; i < rnames.length; i++) {
		    String name = "checkbox" + i;
		    dreport = req.getParameter(name);
                    dreport = Tool.byteDecode(dreport);
		    if(dreport != null)
			break;
		}
	    }

	    // If no box was checked, dreport keeps its earlier value and no version table is added to
	    // the page.
	    if(flag.equals("init")) { // show the versions of the selected report
		if(dreport != null) 
		    createVersionTable(dreport);
		showPage("/fendato/sree/adm/markup/archive_version.html", 
			 res, dict); 
	    }
	    else if(flag.equals("Delete")) {
		// size comes from the version page and counts the header row, so index size-1 is the last
		// version. A missing or non-numeric size throws, and process shows the error page.
		Vector vs = new Vector();
		int size = Integer.parseInt(req.getParameter("size"));
		for(int i = 0; i < size; i++) {
		    String name = "checkbox" + i;
		    String version = req.getParameter(name);
                    version = Tool.byteDecode(version);
		    if(version != null)
			vs.addElement(version);
		}
		
		try {
		    for(int i = 0; i < vs.size(); i++) {
			String version = (String)vs.elementAt(i);
			// Each checked version of dreport is removed in turn; a failure is recorded and the
			// loop goes on.
			if(!admin.removeReport(dreport, version)) {
			    errorMsg += "\n Failed to delete verion: " + version;
			}
		    }
		}
		catch(Exception e) {
		    SreeLog.print(e);
		    errorMsg += " " + e.toString();
		    showErrorMsg(dict, errorMsg);
		    errorMsg = "";
		}
		
		showMainPage(res);
	    }
	    else { // delete all versions, then the report
		try {
		    // Every version returned by getVersions is removed, deleted ones included, before the
		    // report itself.
		    VersionInfo[] vis = admin.getVersions(dreport);
		    for(int i = 0; i < vis.length; i++) {
			String version = vis[i].getVersion();
			if(!admin.removeReport(dreport, version)) 
			    errorMsg = "Failed to remove the selected " + 
				"version: " + version;
		    }
		}
		catch(Exception e) {
		    SreeLog.print(e);
		    errorMsg += " " + e.toString();
		    showErrorMsg(dict, errorMsg);
		    errorMsg = "";
		}

		// The report entry is removed after all its versions.
		if(!admin.removeReport(dreport, null)) {
		    errorMsg += "\n Failed to delete report: " + dreport;
		}

		// The name is dropped from the list even when removal failed; it comes back when rnames is
		// rebuilt on the next request.
		rnames = (String[]) remove(rnames, dreport);
		showMainPage(res);
	    }
	}

	/**
	 * Wraps each name in a one-column row for the report list template.
	 */
	void createReportTable() throws Exception {
	    try {
		String[][] showrnames = new String[rnames.length][1];
		for(int i = 0; i < rnames.length; i++) {
		    showrnames[i][0] = rnames[i];
		}
		dict.put("report.list", showrnames);
	    }
	    catch(Exception e) {
		SreeLog.print(e);
		throw e;
	    }
	}

	/**
	 * Builds a header row plus one row per version that is not marked deleted. i is the write
	 * index, j the read index and len the row count; a skipped version undoes its i and len
	 * increments. For example, versions 1.1 live, 1.2 deleted, 1.3 live give the rows header, 1.1,
	 * 1.3, and len 3.
	 */
	void createVersionTable(String rname) throws Exception {
	    try {
		VersionInfo[] vinfos = admin.getVersions(rname);
		String[][] v = new String[vinfos.length + 1][4];
		v[0][0] = "Version #";
		v[0][1] = "Creation Date";
		v[0][2] = "Report Type";
		v[0][3] = "Comment";
		
		int len = 1;
                int i = 0, j = 0;
		for(i = 0, j = 0; j < vinfos.length;
		    i++, j++, len++) {
		    if(vinfos[j].getDeletedVersion()) {
				i--;
				len--;
				continue;	
		    }

		    v[i+1][0] = vinfos[j].getVersion();
		    v[i+1][1] = vinfos[j].getCreationDate().toString();
		    v[i+1][2] = vinfos[j].getType().toUpperCase();
		    v[i+1][3] = vinfos[j].getComment();
		}

		String[][] rs = new String[len][4];
		// Copies only the filled rows, dropping the spare rows left by skipped versions.
		System.arraycopy(v, 0 , rs, 0, len);   
		// size counts the header too, and the Delete step scans checkboxes 0 to size-1.
		dict.put("size", "" + len); 
		dict.put("rname", rname);
		dict.put("version.list", rs);
		dict.put("iscvs", "CVS");
	    }
	    catch(Exception e) {
		SreeLog.print(e);
		throw e;
	    }
	}
        
	/**
	 * With a specific version other than "All", only that version is removed. Otherwise the whole
	 * report is removed, and on success the permission stored under "_archive_" plus dreport is
	 * cleared.
	 */
	void deleteReport(String rname, String version) throws Exception {
	    try {
		if(version != null && !version.equals("All")) {
		    if(!admin.removeReport(rname, version))
			    errorMsg = "Failed to remove report: " + 
				rname + " : " + version;
		}
		else if(!admin.removeReport(rname, null)) {
		    errorMsg = "Failed to remove report: " + rname;
		}
		else if(security.getPermission("_archive_" + dreport) != null)
		    security.setPermission("_archive_" + dreport, null);
	    }
	    catch(Exception e) {
		SreeLog.print(e);
		throw e;
	    }
	}

	/**
	 * Sorted report names from the latest process call.
	 */
	String[] rnames = null;
	/**
	 * The report chosen on the "init" request; it stays set for the follow-up delete requests.
	 */
	String dreport = null;
    }

    /**
     * Adds, edits, renames and deletes archive folders. Each folder carries an archive rule, and
     * its permission is stored under "_archive_" plus the folder name.
     */
    class FolderHandler extends AdmHandler {
	
	public FolderHandler() {
	    super();
	    // Registers this handler as its own property change listener.
	    this.addPropertyChangeListener(this);
	}
	
	public void process(HttpServletRequest req, HttpServletResponse res) {
	    // The request is kept in a field because createPropTable, init and deleteFolder read
	    // parameters from it.
	    this.req = req;
	    request = req.getParameter("folderB");
	    // "xx" marks a request with no folder button, which means the list is only shown, with no
	    // add, edit or delete.
	    request = (request != null)? request : "xx";
	    
	    try {
		String str = req.getParameter("fname");
		String fname = (str != null)? Tool.byteDecode(str) : "";
		dict.put("fname", fname);

		str = req.getParameter("oldfname");
		// oldfname defaults to fname, so an edit without a rename targets the same folder.
		String oldfname = (str != null)? Tool.byteDecode(str) : fname;
		dict.put("oldfname", oldfname);

		String op = req.getParameter("op");
		// Add and Edit ops show the property form with the resolved rule and permissions.
		if (op.equals("archive_folders_Add") ||
		    op.equals("archive_folders_Edit")) {
		    createPropTable();
		    init();
		    showPage("/fendato/sree/adm/markup/archive_folders_prop.html", 
			     res, dict);
		}
		else if(op.equals("archive_folders_name")) {
		    init();
		    SecurityController.setSecurityParameters(req, dict, null);
		    // Splits the path at its last slash. For example, "a/b/c" gives name "c" and parent
		    // "a/b", "/x" gives name "x" and an empty parent, and "x" gives name "x" and parent
		    // "/".
		    int last = fname.lastIndexOf('/');
		    if(last >= 0 && last < fname.length()) {
			String str0 = fname.substring(last + 1, 
				                      fname.length());
			dict.put("folder_name", str0);
			str0 = fname.substring(0, last);
			dict.put("folders_list.def", str0);
		    }
		    else {
			dict.put("folder_name", fname);
			dict.put("folders_list.def", "/");
		    }
    
		    // The parent choices are "/" followed by every live folder. fname.list joins the live
		    // and deleted folder names with commas.
		    Vector folders = admin.getFolderNames();
		    Vector dfolders = admin.getDeletedFolderNames();
		    String fn = "";
		    String[] list = new String[folders.size() + 1];
		    list[0] = "/";
			for(int i = 0; i < folders.size(); i++) {
			    String folder = (String)folders.elementAt(i);
			    if(fn.length() > 0) 
				fn += ",";
			    fn += folder;
			list[i+1] = folder;
		    }
		    
		    for(int i = 0; i < dfolders.size(); i++) {
			String f = (String)dfolders.elementAt(i);
			if(fn.length() > 0) 
			    fn += ",";
			fn += f;
		    }
		    
		    dict.put("folders_list", list);
		    dict.put("fname.list", fn);
    
		    showPage("/fendato/sree/adm/markup/archive_folder_name.html", 
			     res, dict);
		}
		else {
		    // Only the Add and Edit buttons commit a folder; they use the rule set by
		    // createPropTable on the earlier form request.
		    if(request.equals("Add") || request.equals("Edit")) {
			String folderName = fname.trim(); // trim leading/trailing blanks
			boolean success = false;
		    
			// A name that is empty after trimming is rejected before admin is called.
			if(folderName.length() <= 0) { // no folder name specified
			    errorMsg = "Failed to add folder: folder name is not " + 
				"specified!";
			}
			else {
			    if(request.equals("Add")) {
				try {
				    // On failure, newFolder's false result and an ArchiveException both end up as
				    // a message in errorMsg.
				    if(!admin.newFolder(folderName, rule)) 
					errorMsg = "Add folder: " + folderName + 
					    " failed...";
				    else success = true;
				}
				catch(ArchiveException e) {
				    errorMsg = "Add folder: " + folderName + 
					" failed: " + e.toString();
				}
			    }
			    else {
				try {
				    // The old name locates the folder, and the new name and rule replace its
				    // settings.
				    if(!admin.editFolder(oldfname, folderName, 
					    rule))
					errorMsg = "Edit folder: " + folderName + 
					    " failed...";
				    else success = true;
				}
				catch(ArchiveException e) {
				    errorMsg = "Edit folder: " + folderName + 
					" failed: " + e.toString();
				}
			    }

			    if(success) {
				// The permission is stored only after a successful add or edit, keyed by the new
				// name and taken from the request's security fields.
				security.setPermission("_archive_" + folderName,
						     SecurityController.getPermission(
								req));
			    }
			}
		    }
		
		    // The rule is cleared whenever the folder list is shown, so a later form resolves it
		    // again.
		    rule = null; // reset rule
		    // The sorted names are rebuilt before deleteFolder, which matches checked values
		    // against them.
		    Vector names = admin.getFolderNames();
		    fnames = new String[names.size()];
		    names.copyInto(fnames);
		    Tool.qsort(fnames, true); 

		    // remove folder
		    if(!request.equals("Add") && !request.equals("Edit") &&
		       !request.equals("xx"))
			deleteFolder();
		
		    // The table is built after any deletion, so removed folders are no longer listed.
		    createFolderTable();
		    init();
		    showPage("/fendato/sree/adm/markup/archive_folders.html", res, 
			 dict); 
		}
	    }
	    catch(Exception e) {
		SreeLog.print(e);
		HTMLUtil.showError(e.toString(), res);
	    }
	}


	/**
	 * Each row links to the Edit form for that folder, with its name byteEncoded in the URL. Empty
	 * folders are joined with commas and the trailing comma is cut, so "a,b," becomes "a,b".
	 */
	void createFolderTable() {
	    String[][] folders = new String[fnames.length][1];
	    String[] fl = new String[folders.length];
	    
	    String emptylistf = "";
	    for(int i = 0; i < folders.length; i++)
	    {
		folders[i][0] = fnames[i];
		fl[i] = uri + "?op=" + map[2][1] + "_Edit" + 
		    "&fname=" + Tool.byteEncode(folders[i][0]) + 
		    "&folderB=Edit&first=yes";
		
		if(admin.isFolderEmpty(fnames[i])){
		    emptylistf += fnames[i];
		    emptylistf += ",";
		}
	    }
	    if(emptylistf.lastIndexOf(",") > 0)
		emptylistf = emptylistf.substring(0, emptylistf.lastIndexOf(","));
	    dict.put("emptyfolder",emptylistf);
	    dict.put("folder.list", folders);
	    dict.put("folder.list.url", fl);
	    dict.put("folder.list.target", "folder_win");
	}

	/**
	 * Every folder equal to a checked name, or under it, is removed. For example, checking "a" in
	 * [a, a/b, ab] removes a and a/b but not ab. After a removal the array shifts left, so i is
	 * decremented to re-read the same index. The outer bound uses the original length.
	 */
	void deleteFolder() 
	    throws Exception{
	    String[] fs = fnames;
	    for(int j = 0; j < fs.length; j++) {
		String fname = "checkbox" + j;
		String value = req.getParameter(fname);
                value = Tool.byteDecode(value);
		if(value != null) {
		    for(int i = 0; i < fnames.length; i++) {
			if(fnames[i].startsWith(value + "/") || 
			   fnames[i].equals(value)) {
			    String f = fnames[i];
			    // delete folder
			    if(admin.removeFolder(f)) {
				fnames =  (String[])remove(fnames, f);
				i--;
				if(security.getPermission("_archive_" + f) != null)
				    security.setPermission("_archive_" + f, null);
			    }
			    else
				errorMsg = "ERROR: " + f + " is not removed.";
			}
		    }
		}
	    }
	}

	/**
	 * The rule comes from the posted arule name when one is given. Otherwise the rule already held
	 * is kept, or it is looked up by fname and then by oldfname. The page shows its string form,
	 * or "Disabled" when none is found.
	 */
	void createPropTable() {
	    String str = req.getParameter("fname");
	    String fname = (str != null)? Tool.byteDecode(str) : "";
	    String str0 = req.getParameter("oldfname");
	    String oldfname = (str0 != null)? Tool.byteDecode(str0) : fname;
	    String str1 = req.getParameter("folderB");
	    String folderB = (str1 != null)? str1 : "Add";
	    dict.put("fname",fname);
	    dict.put("folderB", folderB);
	    dict.put("oldfname", oldfname);

	    String str2 = req.getParameter("arule");
	    String rname = (str2 != null)? str2.trim() : "";
	    
	    if(rname != null && rname.length() > 0)
		rule = archiveRuleHandler.getArchiveRule(rname, req);
	    else {
		if(rule == null && fname.length() > 0)
			rule = admin.getArchiveRule(fname);
	    
		if(rule == null && oldfname != null && oldfname.length() > 0)
		    rule = admin.getArchiveRule(oldfname);
	    }
	    
	    if(rule != null)
		dict.put("archive_rule", rule.getArchiveRuleString());
	    else
		dict.put("archive_rule", "Disabled");
	    
	    try {
		// Permissions are filled only when a security provider exists. A read_sel_users parameter
		// means the user has already chosen users on this form, so the request values are reused.
		// Otherwise the stored permission is looked up by fname and then by oldfname.
		if(security.getSecurityProvider() != null) {
		    str2 = req.getParameter("read_sel_users");
		    if(str2 != null) { // already selected
			SecurityController.setSecurityParameters(req, dict, null);
		    }
		    else {
			Permission perm = null;
			if(fname != null && fname.length() > 0)
			    perm = security.getPermission("_archive_" + fname);
			
			if(perm == null && oldfname != null && 
			   oldfname.length() > 0)
			    perm = security.getPermission("_archive_" + oldfname);
			
			SecurityController.setSecurityParameters(req, dict, 
								 perm);
		    }
		}

		// When no SECURITY entry was put in the dict, a localized notice is shown instead.
		if(!dict.containsKey("SECURITY")) {
		    String s0 = Catalog.getString("No security provider is selected");
		    String s1 = ", " + Catalog.getString("or") + " ";
		    String s2 = Catalog.getString("no user is defined") + " .";

		    dict.put("NO_SECURITY", s0 + s1 + s2);
		}
	    } 
	    catch(Exception e) {
		SreeLog.print(e);
		// A failure here is only recorded, and the form is still shown.
		errorMsg = e.toString();
	    }
	}

	// put the folder action and the folder name into the page dictionary
	void init() {
	    // With no button parameter, the action defaults to Add.
	    String str = req.getParameter("folderB");
	    String folderB = (str != null)? str : "Add";
	    str = req.getParameter("fname");
	    String fname = (str != null)?  Tool.byteDecode(str) : "";
	    dict.put("folderB", folderB);
	    dict.put("fname", fname);
	}

	/**
	 * Holds the folderB button value, or "xx" when none was posted.
	 */
	String request = "";
	HttpServletRequest req;      
	String[] fnames = null;
	/**
	 * The rule set when the form is shown is kept across requests until the add or edit commits
	 * it.
	 */
	ArchiveRule rule = null;
    }
    
    /**
     * Lists deleted reports and folders and either restores them or removes them for good. Storage
     * exactly "CVS" goes through version selection; any other storage works on whole entries.
     */
    class TrashHandler extends AdmHandler {

	public TrashHandler() {
	}

	public void process(HttpServletRequest req, HttpServletResponse res) {
	    try {
		// dnames holds every deleted name, both reports and folders. fnames holds only the deleted
		// folders and is what isFolder checks against.
		Vector names = admin.getAllDeletedNames();
		dnames = new String[names.size()];
		names.copyInto(dnames);		
		Tool.qsort(dnames, 0, dnames.length - 1, true,
                           new DefaultComparer());

		Vector fds = admin.getDeletedFolderNames();
		fnames = new String[fds.size()];
		fds.copyInto(fnames);

		Tool.qsort(fnames, true);		
		String str = req.getParameter("ddelete");
		
		// The ddelete button picks restore or permanent delete; without it, only the trash list is
		// shown.
		if(str != null && str.equals("Undelete")) {
		    if(storage.equals("CVS"))
			this.undeleteCVSReports(req, res);
		    else
			this.undeleteReports(req, res);
		}
		else if(str != null && str.equals("Delete")) {
		    if(storage.equals("CVS"))
			this.deleteCVSReportsP(req, res);
		    else
			this.deleteReportsP(req, res);
		}
		else {
		    createTable();		    
		    if(storage.equals("CVS"))
			dict.put("iscvs", "CVS");
		    showPage("/fendato/sree/adm/markup/archive_can.html", res, 
			     dict); 
		}
	    }
	    catch(Exception e) {
		SreeLog.print(e);
		HTMLUtil.showError(e.toString(), res);
	    }
	}

	/**
	 * A "/" is appended to folder names for display, and the action methods strip it again before
	 * matching.
	 */
	void createTable(){
	    try {
		String[][] showrnames = new String[dnames.length][1];
		for(int i = 0; i < dnames.length; i++) {
		    if(isFolder(dnames[i])) // folder
			showrnames[i][0] = dnames[i] + "/";
		    else
			showrnames[i][0] = dnames[i];
		}
		
		dict.put("dreport.list", showrnames);
	    }
	    catch(Exception e) {
		SreeLog.print(e);
		errorMsg = e.toString();
	    }
	}
	
	/**
	 * Each checked entry is restored through unremoveReport. On success, the entry and every
	 * ancestor folder still listed are dropped from dnames. For example, restoring "a/b/r" also
	 * drops "a/b" and "a" when they are listed. Only the list changes for the ancestors; admin is
	 * not called for them.
	 */
	void undeleteReports(HttpServletRequest req, HttpServletResponse res)
	    throws Exception {
	    String[] drnames = dnames;
	    boolean folderundeleted = false;

	    for(int j = 0; j < drnames.length; j++) {
		String name = "checkbox" + j;
		String rname = req.getParameter(name);
                rname = Tool.byteDecode(rname);

		if(rname != null && rname.endsWith("/")) {
		    rname = rname.substring(0, rname.length() - 1);
		}

		if(rname != null) {
		    if(!admin.unremoveReport(rname)) 
			errorMsg += "\nFailed to undelete report: " + rname;
		    else {
			dnames = (String[])remove(dnames, rname);
			folderundeleted = true;

			// drop the parent folders from the deleted list
			while(rname.indexOf("/") > 0) {
			    String name0 = rname.substring(0, rname.lastIndexOf("/"));
			    for(int i = 0; i < dnames.length; i++) {
				if(name0.equals(dnames[i])) {
				    dnames = (String[])remove(dnames, name0);
				    break;
				}
			    }

			    rname = name0;
			}
		    }
		}
	    }
	    
	    createTable();
	    
	    this.showFolderUndeletedWarning(dict, folderundeleted);
	  
	    showPage("/fendato/sree/adm/markup/archive_can.html", res, 
		     dict); // back to the trash can
	}

	// undelete reports, their versions and their parent folders
	void undeleteCVSReports(HttpServletRequest req, HttpServletResponse res) 
	    throws Exception {
	    String flag = req.getParameter("undeleteFlag");
	    String type = "";

	    // For a checked folder, the folder is restored directly. For the first checked report, its
	    // deleted versions are shown and the method returns, so later boxes are ignored.
	    if(flag == null) { // undelete the selected entry
		String[] drnames = dnames;
		boolean folderundeleted = false;
		for(int j = 0; j < drnames.length; j++) {
		    String name = "checkbox" + j;
		    String rname = req.getParameter(name);
                    rname = Tool.byteDecode(rname);

		    if(rname != null && rname.endsWith("/")) {
			rname = rname.substring(0, rname.length() - 1);
		    }

		    if(rname != null) {
			if(!isFolder(rname)) { // report
			    createVersionTable(rname);
			    showPage("/fendato/sree/adm/markup/archive_undelete_version.html", 
				     res, dict); 
			    return;
			}
			else if(!admin.unremoveReport(rname)) { 
			    // folder
			    errorMsg += "\nFailed to undelete report: " + 
				rname;
			}
			else {
			    dnames = (String[])remove(dnames, rname);
			}

			// The ancestor walk runs whether or not the restore succeeded, and it raises the
			// warning flag only when a listed ancestor is found.
			while(rname.indexOf("/") > 0) {
			    String name0 = rname.substring(0, 
					   rname.lastIndexOf("/"));

			    for(int i = 0; i < dnames.length; i++) {
				if(name0.equals(dnames[i])) {
				    folderundeleted = true;
				    dnames = (String[])remove(dnames, name0);
				    break;
				}
			    }

			    rname = name0;
			}
		    }
		}

		createTable();
		dict.put("iscvs", "CVS");

		this.showFolderUndeletedWarning(dict, folderundeleted);
		showPage("/fendato/sree/adm/markup/archive_can.html", 
			 res, dict); // back to the trash can
	    }
	    else if(flag.trim().equals("undelete")) { 
		boolean folderundeleted = false;
		Vector vs = new Vector();
		// size counts the header row of the version table, matching the checkbox indexes on the
		// version page.
		int size = Integer.parseInt(req.getParameter("size"));
		String rname = req.getParameter("rname");
                rname = Tool.byteDecode(rname);
		for(int i = 0; i < size; i++) {
		    String name = "checkbox" + i;
		    String version = req.getParameter(name);
                    version = Tool.byteDecode(version);

		    if(version != null) 
			vs.addElement(version);
		}
		
		try {
		    for(int i = 0; i < vs.size(); i++) {
			String version = (String) vs.elementAt(i);
			if(!admin.unremoveReport(rname, version)) {
			    errorMsg += 
				"\n Failed to undelete version: " + 
				version;
			}
		    }
		}
		catch(Exception e) {
		    SreeLog.print(e);
		    errorMsg += " " + e.toString();
		    showErrorMsg(dict, errorMsg);
		    errorMsg = "";
		}

		String name = rname;

		while(name.indexOf("/") > 0) {
		    String name0 = name.substring(0, name.lastIndexOf("/"));
		    for(int i = 0; i < dnames.length; i++) {
			if(name0.equals(dnames[i])) {
			    folderundeleted = true;
			    // The ancestor restore's return value is not checked.
			    admin.unremoveReport(name0);
			    dnames = (String[])remove(dnames, name0);
			    break;
			}
		    }

		    name = name0;
		}

		createTable();
		dict.put("iscvs", "CVS");
		
		this.showFolderUndeletedWarning(dict, folderundeleted);
		showPage("/fendato/sree/adm/markup/archive_can.html", res, 
			 dict); // back to the trash can
	    }
	    else { // all versions of the report are undeleted
		// Restores every version of the report and then the report itself. Ancestor folders are
		// then restored the same way.
		String rname = req.getParameter("rname");
                rname = Tool.byteDecode(rname);
		boolean folderundeleted = false;
		// Versions are read outside the try, so a failure here reaches process and shows the error
		// page.
		VersionInfo[] vi = admin.getVersions(rname);
		try {
		    for(int i = 0; i < vi.length; i++) {
			String version = vi[i].getVersion();
			if(!admin.unremoveReport(rname, version)) {
			    errorMsg += "\n Failed to undelete version: " + 
				version;
			}
		    }

		    if(!admin.unremoveReport(rname)) {
			errorMsg += "\n Failed to undelete report: " + rname;
		    }
		}
		catch(Exception e) {
		    SreeLog.print(e);
		    errorMsg += " " + e.toString();
		    showErrorMsg(dict, errorMsg);
		    errorMsg = "";
		}

		String name = rname;

		while(name.indexOf("/") > 0) {
		    String name0 = name.substring(0, name.lastIndexOf("/"));
		    for(int i = 0; i < dnames.length; i++) {
			if(name0.equals(dnames[i])) {
			    folderundeleted = true;
			    admin.unremoveReport(name0);
			    dnames = (String[])remove(dnames, name0);
			    break;
			}
		    }

		    name = name0;
		}
		
		dnames = (String[])remove(dnames, rname);
		createTable();
		dict.put("iscvs", "CVS");
		
		this.showFolderUndeletedWarning(dict, folderundeleted);
		showPage("/fendato/sree/adm/markup/archive_can.html", res, 
			 dict); // back to the trash can
	    }
	}

	/**
	 * The warning is shown only when a folder was restored and a security provider is configured.
	 * The alert script goes into the page's ERROR slot.
	 */
	void showFolderUndeletedWarning(Hashtable dict, boolean undeleted) {
	    if(undeleted) {
		String provider = SreeEnv.getProperty("security.provider", "");
		if(provider.equals("")) {
		    return;
		}
		
		dict.put("ERROR", UNDELETE_WARNING);
	    }
	}
	
	/**
	 * Permanently removes the checked entries. For a folder, the deleted reports in it and in its
	 * subfolders are removed with their permissions, and then each of those folders is removed. A
	 * plain report is removed alone.
	 */
	void deleteReportsP(HttpServletRequest req, HttpServletResponse res) 
	    throws Exception {
	    String[] drnames = dnames;

	    for(int j = 0; j < drnames.length; j++) {
		String name = "checkbox" + j;
		String rname = req.getParameter(name);
                rname = Tool.byteDecode(rname);
		if(rname != null) {
		    if(rname.endsWith("/")) {
			rname = rname.substring(0, rname.length() - 1);
		    }

		    if(isFolder(rname)) {
			for(int i = 0; i < fnames.length; i++) {
			    if(fnames[i].startsWith(rname + "/") ||
			       fnames[i].equals(rname)) { 
				// delete all reports in that folder
				Vector rnames = admin.getDeletedReportNames(
							fnames[i]);
				for(int x = 0; x < rnames.size(); x++) {
				    String drrname = (String)rnames.elementAt(x);
				    // removeReport with true is used here, and on success the report's stored
				    // permission is also cleared.
				    if(admin.removeReport(drrname, true)) {
		    dnames = (String[])remove(dnames, drrname);
		    if(security.getPermission("_archive_" + drrname) != null)
			security.setPermission("_archive_" + drrname, null);
				    }
				    else {
		    errorMsg += "\nFailed to delete report: " + drrname;
				    }
				}
	    
				// delete folder
				admin.removeFolderP(fnames[i]);
		    dnames = (String[])remove(dnames, fnames[i]);
			    }
			}
		    }
		    else {
			if(!admin.removeReport(rname, true))
			    errorMsg += "\nFailed to delete report: " + rname;
			else {
			    dnames = (String[])remove(dnames, rname);
			    if(security.getPermission("_archive_" + rname) != null)
				security.setPermission("_archive_" + rname, null);
			}
		    }
		}
	    }

	    createTable();
	    showPage("/fendato/sree/adm/markup/archive_can.html", res, 
		     dict); // back to the trash can
	}

	// delete reports, their deleted versions and their folders permanently
	void deleteCVSReportsP(HttpServletRequest req, HttpServletResponse res) 
	    throws Exception {
	    String flag = req.getParameter("deleteFlag");
	    String rname = null;

	    // For a checked folder, only the deleted versions of each deleted report inside it or its
	    // subfolders are removed. Each report name is then passed to removeFolderP, and the
	    // folders follow. For the first checked report, its deleted versions are shown and the
	    // method returns.
	    if(flag == null) { // delete report from the deleted list
		String[] drnames = dnames;

		for(int j = 0; j < drnames.length; j++) {
		    String name = "checkbox" + j;
		    rname = req.getParameter(name);
                    rname = Tool.byteDecode(rname);

		    if(rname != null) {
			if(rname.endsWith("/")) {
			    rname = rname.substring(0, rname.length() - 1);
			}

			if(isFolder(rname)) {
			    for(int i = 0; i < fnames.length; i++) {
				if(fnames[i].startsWith(rname + "/") ||
				   fnames[i].equals(rname)) { 
				    // delete all reports in that folder
				    // from CVS!!!
				    Vector rnames = admin.getDeletedReportNames(
								    fnames[i]);
				    for(int x = 0; x < rnames.size(); x++) {
					String drrname = (String)rnames.elementAt(x);
				    // delete every versions of every deletedreports
					VersionInfo[] vi = admin.getVersions(drrname);

					try {
					    for(int xi = 0; xi < vi.length; xi++) {
						String version = vi[xi].getVersion();
						if(vi[xi].getDeletedVersion()) {
						    if(!admin.removeReportP(drrname, version)) {
			errorMsg += "\n Failed to delete version: " + version;
						    }
						}
					    }
					}
					catch(Exception e) {
					    SreeLog.print(e);
					    errorMsg += " " + e.toString();
					    showErrorMsg(dict, errorMsg); 
					    errorMsg = "";
					}
    
					if(!admin.removeFolderP(drrname)) {
					    errorMsg += "\n Failed to delete report: " + drrname;
					}
					dnames = (String[]) remove(dnames, drrname);
				    }
	    
				    // delete folder			
				    admin.removeFolderP(fnames[i]);
				    dnames = (String[]) remove(dnames, fnames[i]);
				}
			    }

			    // The checked folder is passed to removeFolderP again after the subtree loop, and
			    // dropped from the list.
			    admin.removeFolderP(rname);
			    // delete from the current list
			    dnames = (String[]) remove(dnames, rname);
			}
			else {
			    createVersionTable(rname);
			    dict.put("iscvs", "CVS");
			    showPage("/fendato/sree/adm/markup/archive_can_version.html", 
				     res, dict); 
			    return;
			}
		    }
		}

		// update the table
		createTable();
		dict.put("iscvs", "CVS");
		showPage("/fendato/sree/adm/markup/archive_can.html", res,
			 dict); // back to the trash can
	    }
	    else if(flag.equals("Delete")) { // delete from CVS
		// Removes the checked deleted versions of the report named in rname; size counts the
		// header row.
		rname = req.getParameter("rname");
                rname = Tool.byteDecode(rname);
		Vector vs = new Vector();
		int size = Integer.parseInt(req.getParameter("size"));
		for(int i = 0; i < size; i++) {
		    String name = "checkbox" + i;
		    String version = req.getParameter(name);
                    version = Tool.byteDecode(version);

		    if(version != null) 
			vs.addElement(version);
		}
		
		try {
		    for(int i = 0; i < vs.size(); i++) {
			String version = (String) vs.elementAt(i);
			// Logs each report/version pair before it is removed.
			SreeLog.print("dreport = " + rname + 
				      "version = " + version);
			if(!admin.removeReportP(rname, version)) {
			    errorMsg += "\n Failed to delete verion: " + 
				version;
			}
		    }
		}
		catch(Exception e) {
		    SreeLog.print(e);
		    errorMsg += " " + e.toString();
		    showErrorMsg(dict, errorMsg);
		    errorMsg = "";
		}

		createTable();
		dict.put("iscvs", "CVS");
	   showPage("/fendato/sree/adm/markup/archive_can.html", res, dict); // back to the trash can
	    }
	    else { // All versions of the report are selected to be deleted
		// Removes every version marked deleted, and then passes the report name to removeFolderP.
		rname = req.getParameter("rname");
                rname = Tool.byteDecode(rname);
		VersionInfo[] vi = admin.getVersions(rname);
		try {
		    for(int i = 0; i < vi.length; i++) {
			String version = vi[i].getVersion();
			if(vi[i].getDeletedVersion()) {
			    if(!admin.removeReportP(rname, version))
				errorMsg += "\n Failed to delete verion: " + 
				    version;
			}
		    }
		}
		catch(Exception e) {
		    SreeLog.print(e);
		    errorMsg += " " + e.toString();
		    showErrorMsg(dict, errorMsg);
		    errorMsg = "";
		}
		
		if(!admin.removeFolderP(rname)) {
		    errorMsg += "\n Failed to delete report: " + rname;
		}
		    
		// delete from the current list
		dnames = (String[]) remove(dnames, rname);

		// update the table
		createTable();
		dict.put("iscvs", "CVS");
		showPage("/fendato/sree/adm/markup/archive_can.html", res, 
			 dict); // back to the trash can
	    }
	}

	/**
	 * A linear scan; only exact names from the deleted folder list count as folders.
	 */
	boolean isFolder(String name) {
	    for(int i = 0; i < fnames.length; i++) {
		if(name.equals(fnames[i])) 
		    return true;
	    }
	    
	    return false;
	}

	/**
	 * Mirrors the report handler's table but keeps only versions marked deleted. For example,
	 * versions 1.1 live and 1.2 deleted give the rows header and 1.2, with size 2.
	 */
	void createVersionTable(String rname) throws Exception {
	    try {
		VersionInfo[] vinfos = admin.getVersions(rname);
		String[][] v = new String[vinfos.length + 1][4];
		v[0][0] = "Version #";
		v[0][1] = "Creation Date";
		v[0][2] = "Report Type";
		v[0][3] = "Comment";
		
		int len = 1;
		int i = 0, j = 0;
		for(i = 0, j = 0; j < vinfos.length;
		    i++, j++, len++) {
		    // Live versions are skipped by undoing the write index and the row count.
		    if(!vinfos[j].getDeletedVersion()) {
				i--;
				len--;
				continue;	    
		    }

		    v[i+1][0] = vinfos[j].getVersion();
		    v[i+1][1] = vinfos[j].getCreationDate().toString();
		    v[i+1][2] = vinfos[j].getType().toUpperCase();
		    v[i+1][3] = vinfos[j].getComment();
		}

		String[][] rs = new String[len][4];
		System.arraycopy(v, 0 , rs, 0, len);   
		dict.put("size", "" + len);
		dict.put("rname", rname);
		dict.put("version.list", rs);
		dict.put("iscvs", "CVS");
	    }
	    catch(Exception e) {
		SreeLog.print(e);
		throw e;
	    }
	}

	/**
	 * Sorted names of all deleted entries, shrunk as actions succeed.
	 */
	String[] dnames = null;
	/**
	 * Sorted names of the deleted folders only.
	 */
	String[] fnames = null;
    }

    /**
     * Returns a new String array without the first element equal to match. For example, [a, b, c]
     * minus b becomes [a, c]. Only the first of any duplicates is removed, and with no match the
     * same array comes back. Elements must be non-null strings.
     */
    private Object[] remove(Object[] source, Object match) {
       for (int i = 0; i < source.length; i++) {
	  if (source[i].equals(match)) {
	     Object[] newArr = new String[source.length-1];
	     System.arraycopy(source, 0, newArr, 0, i);
	     System.arraycopy(source, i+1, newArr, i, newArr.length - i);
	     return newArr;
	  }
       }

       return source;
   }

    /**
     * Recreated at the start of each process call; every handler writes its page values here.
     */
    Hashtable dict = null;
    /**
     * Base URL for the links built in the tables.
     */
    private String uri = "";
    /**
     * Current storage name from init; compared as "No Archive", "CVS" or "File System" throughout.
     */
    String storage = null;
    String interval = null;
    String root = null;
    /**
     * Collects failure messages across handlers until showErrorMsg displays them and they are
     * reset.
     */
    String errorMsg = "";

    final static String[] intervalOpts = { "Monthly", "Weekly", "Daily" };

    /**
     * These exact strings are the storage values that the handlers compare against.
     */
    final static String[] storageOpts = { "No Archive", "CVS", "File System" };

    /**
     * Label and op name pairs. Their order sets the JVM gating in process, the getTable values and
     * the target array, so the three must stay aligned.
     */
    final static String[][] map = { 
	{ "Storage Options:", "archive_storage" },
        { "Cleanup Interval:", "archive_cleanInt" },
	{ "Folders:", "archive_folders" },
	{ "Reports:", "archive_reports" }, 
	{ "Trash Can:", "archive_can" },
	{ "Backup Archive", "archive_backup" }
    };

    /**
     * Set in the constructor; stays null if the lookup failed.
     */
    SecurityEngine security = null;
    /**
     * Replaced when sree.home changes, or when a save changes the storage or root.
     */
    DefaultStoreAdmin admin = new DefaultStoreAdmin();
    /**
     * Field initializers run before the constructor body, and each inner handler is bound to this
     * outer instance.
     */
    ArchiveRuleHandler archiveRuleHandler = new ArchiveRuleHandler();
    FolderHandler folderHandler = new FolderHandler();
    ReportHandler reportHandler = new ReportHandler();
    TrashHandler trashHandler = new TrashHandler();

    private static final int READ   = 0;
    private static final int WRITE  = 1;
    private static final int DELETE = 2;

    /**
     * Localized backup result messages shown on the main page.
     */
    private static final String ZIP_SUCCESSFUL = Catalog.getString("Backup completed successfully.");
    private static final String ZIP_FAILED = Catalog.getString(
	"There was an error backing up the archive. Please check the log file for details.");
    /**
     * An alert script placed in the ERROR slot when restored folders lose their permissions.
     */
    private static final String UNDELETE_WARNING = "<script> alert(\"" + 
	Catalog.getString("The security permissions for the deleted folder(s)" + 
	" and file(s) will be cleared while they are restored.") + " " + 
	Catalog.getString("You will need to configure the security pemissions" +
	" again.") + "\") </script>";
}
