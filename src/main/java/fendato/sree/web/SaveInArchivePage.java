/*
 * Guides a user through archiving a report in steps: picking a folder, a name, a format, a comment
 * and an archive rule, and then saving. process reads the "action" parameter, calls one action
 * method, and each action fills the page variables in vars and renders a markup page through
 * showPage. The choices made so far are kept in instance fields between requests, so the steps
 * depend on the same instance handling each request. save(req) copies submitted values into those
 * fields before the actions that need them. actionSave then passes them to engine.saveInArchive.
 */
package fendato.sree.web;

import fendato.report.filter.DefaultComparer;
import fendato.sree.RepletRepository;
import fendato.sree.RepositoryEntry;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.adm.AdmHandler;
import fendato.sree.internal.ArchiveReportComparer;
import fendato.sree.internal.SUtil;
import fendato.sree.schedule.ScheduleTask;
import fendato.sree.security.Permission;
import fendato.sree.store.AgeArchiveRule;
import fendato.sree.store.ArchiveRule;
import fendato.sree.store.DateArchiveRule;
import fendato.sree.store.ReportDataDescriptor;
import fendato.sree.store.VersionArchiveRule;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.security.Principal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class SaveInArchivePage extends AdmHandler
{
	/**
	 * Keeps the repository used for permission checks, listings and saving, the user whose
	 * permissions are checked, and the id of the report that actionSave archives.
	 */
	public SaveInArchivePage(RepletRepository engine, Principal principal, Object id) {
		this.engine = engine;
		this.principal = principal;
		this.id = id;
	}

	/**
	 * Process exchange of information.
	 * @param req servlet request
	 * @param res servlet response
	 */
	public void process(HttpServletRequest req, HttpServletResponse res) {
		// Wraps the servlet objects in the service types so that both entry points share one
		// dispatch.
		process(new HttpServiceRequest(req), new HttpServiceResponse(res));
	}

	/**
	 * Process exchange of information.
	 * @param req service request
	 * @param res service response
	 */
	public void process(ServiceRequest req, ServiceResponse res) {
		// The page variables are rebuilt on every request, but the choices held in fields such as
		// rule and comment carry over.
		vars = new Hashtable();
		vars.put("SERVLET", new String(req.getLinkURI()));
		vars.put("op", req.getParameter("op"));
		vars.put("cssUrl", SreeEnv.getProperty("tool.dialog.css", "/default.css"));

		String action = req.getParameter("action");

		try {
			// A request with no action starts at folder selection.
			if (action == null || action.equals("archive_folder")) {
				actionArchiveFolder(req, res);
			}
			else if(action.equals("archive_path")) {
				actionArchivePath(req, res);
			}
			else if(action.equals("save_archive")) {
				actionSaveArchive(req, res);
			}
			else if(action.equals("archive_rule")) {
				actionArchiveRule(req, res);
			}
			else if(action.equals("archive_format")) {
				actionArchiveFormat(req, res);
			}
			else if(action.equals("archive_comment")) {
				actionArchiveComment(req, res);
			}
			else if(action.equals("existing_reports")) {
				actionSelectPath(req, res);
			}
			else if(action.equals("save")) {
				actionSave(req, res);
			}
			else {
				showErrorMsg(vars, "This method is not support: "+ action);
			}
		}
		catch(Exception ex) {
			SreeLog.setStdErr(false);
			SreeLog.print(ex);
			// Any failure in an action is logged, and its message has its double quotes
			// backslash-escaped before it goes to showErrorMsg.
			String m = Tool.replaceAll(ex.getMessage() +
				", see log file for details.", "\"", "\\\"");
			showErrorMsg(vars, m);
		}
	}

	public void actionSaveArchive(ServiceRequest req, ServiceResponse res)
		throws Exception {
		save(req);

		// When no path exists yet, the user is sent back to folder selection. This happens when no
		// name was given, or when a folder change cleared the name.
		if(path == null || path.equals("")) {
			actionArchiveFolder(req, res);
			return;
		}

		vars.put("archive.path", path);
		vars.put("archive.format", format_strs[format]);

		if(comment == null) {
			vars.put("archive.comment", "&nbsp;");
		}
		else {
			String shown = comment;

			// A long comment is cut for display: a 50-character comment shows its first 40
			// characters followed by "...".
			if(shown.length() > 40) {
				shown = shown.substring(0, 40) + "...";
			}

			vars.put("archive.comment", Tool.encodeHTML(shown));
		}

		// The storage setting decides the archiveType script flag and whether the rule and
		// security options are offered.
		String str = SreeEnv.getProperty("report.archive.storage",
										 "No Archive").trim();
		// include version control info in the javascript variable
		RepositoryEntry entry = new RepositoryEntry(1);
		// The reports already in the chosen folder are passed to the page as the foldName array,
		// next to currentName.
		entry.setPath(folderName);

		RepositoryEntry[] list = getArchiveReports(entry);
		String[] oldpath = new String[list.length];

		for(int i = 0; i < list.length; i++) {
			oldpath[i] = list[i].getPath();
		}

		StringBuffer jscript = new StringBuffer("foldName=new Array(");
		jscript.append(oldpath.length);
		jscript.append(");\n");

		// the report is saved at its path with the file type of its format,
		// the form of the archived reports' paths
		String type = "." + ReportDataDescriptor.getFileType(format_opts[format]);
		// The path gets the file type of the chosen format. If the type were "pdf", "sales/q1"
		// would become "sales/q1.pdf", and a path already ending in ".pdf" would be kept as it is.
		String apath = path.endsWith(type) ? path : path + type;
		// Each path goes inside a single-quoted script literal, so it is escaped with
		// escapeScriptString.
		String paths = "var currentName='" + escapeScriptString(apath) + "';\n";
		String enable = "";

		for(int i = 0; i < oldpath.length; i++) {
			jscript.append("foldName[").append(i).append("]='").append(escapeScriptString(oldpath[i])).append("';\n");
		}

		// Any storage value that contains "File System" sets the flag, while the test below needs
		// the exact value.
		if(str.indexOf("File System") > -1) {
			enable = "var archiveType=true;\n";
		}
		else {
			enable = "var archiveType=false;\n";
		}

		// Security and rule options are offered in three cases: the target is new (no folder or
		// name, or a path not among the existing reports), or storage is exactly "File System".
		// Otherwise their keys are removed from the page variables.
		if(folderName.length() == 0 || reportName.length() == 0 ||
			!SUtil.contains(oldpath, apath) ||
			str.equals("File System")) {
			// An empty security.provider setting gives a message instead of the SECURITY flag.
			if(SreeEnv.getProperty("security.provider","").equals("")) {
				vars.put("NO_SECURITY",
						 Catalog.getString("No security provider is selected"));
			}
			else {
				vars.put("SECURITY", "security");
			}

			vars.put("ARCHIVE_RULE", "archive_rule");

			// A null rule means no archive rule, and it is shown as Disabled.
			if(rule == null) {
				vars.put("archive.rule", Catalog.getString("Disabled"));
			}
			else {
				vars.put("archive.rule", rule.getArchiveRuleString());
			}
		}
		else {
			vars.remove("SECURITY");
			vars.remove("NO_SECURITY");
			vars.remove("ARCHIVE_RULE");
		}

		// include version control info in the javascript variable
		vars.put("archiveFoldName", paths + jscript.toString() + enable);

		showPage("/fendato/sree/web/markup/archive_save_archive.html", res, vars);
	}

	public void actionArchiveFolder(ServiceRequest req, ServiceResponse res)
		throws Exception {
		// Covers every archive folder at any depth. A folder is offered only if the user has 'w'
		// permission on "_archive_" followed by its path.
		RepositoryEntry[] arr = getArchiveFolders("/");

		String[] folders;
		Vector vec = new Vector();

		// the root of the archive holds reports too
		if(engine.checkPermission(principal, "_archive_/", 'w')) {
			vec.addElement("/");
		}

		for(int i = 0; i < arr.length; i++) {
			String aname = arr[i].getPath();

			if(engine.checkPermission(principal, "_archive_" +
				aname, 'w')) {
				vec.addElement(aname);
			}
		}

		folders = new String[vec.size()];
		vec.copyInto(folders);

		Tool.qsort(folders, 0, folders.length - 1, true,
				   new DefaultComparer());

		// replace input characters like '\', 'Tab' etc.
		String[] values = new String[folders.length];
		for(int i = 0; i < values.length; i++) {
			// The encoded values line up by index with the display names. save() decodes the
			// chosen value when "save" is "archive_folder".
			values[i] = Tool.byteEncode(folders[i]);
		}

		vars.put("folder", folders);
		vars.put("folder.def", folderName); // current
		vars.put("folder.values", values);

		// The next page depends on whether a "redirect" parameter is present: without it the page
		// goes to action_replet, and with any value it goes to save_archive.
		if(req.getParameter("redirect") == null) {
			vars.put("redirect.page", "action_replet");
		}
		else {
			vars.put("redirect.page", "save_archive");
		}

		showPage("/fendato/sree/web/markup/archive_report_folder.html", res, vars);
	}

	public void actionArchivePath(ServiceRequest req, ServiceResponse res)
		throws Exception {
		save(req);

		String name = req.getParameter("report_name");

		// A report_name sent with the request takes priority over the stored name.
		if(name == null) {
			vars.put("report.name", reportName);
		}
		else {
			vars.put("report.name", name);
		}

		if(req.getParameter("redirect") == null) {
			vars.put("redirect.page", "action_replet");
		}
		else {
			vars.put("redirect.page", "save_archive");
		}

		showPage("/fendato/sree/web/markup/archive_report_path.html", res, vars);
	}

	public void actionArchiveFormat(ServiceRequest req, ServiceResponse res)
		throws Exception {
		Vector vec = new Vector();
		// The default list holds the current format as an index into format_strs.
		vec.addElement(new Integer(format));

		vars.put("format.list", format_strs);
		vars.put("format.list.def", vec); // current
		showPage("/fendato/sree/web/markup/archive_report_format.html", res, vars);
	}

	public void actionSelectPath(ServiceRequest req, ServiceResponse res)
		throws Exception {
		Vector defaultPath = new Vector();

		RepositoryEntry entry = new RepositoryEntry(1);
		entry.setPath(folderName);

		// Only reports directly in the current folder are listed, not those in its subfolders.
		RepositoryEntry[] list = getArchiveReports(entry);

		// strip off folder path
		for(int i = 0; i < list.length; i++) {
			// Keeps the text after the last '/', so "sales/q1.pdf" becomes "q1.pdf", and a path
			// with no '/' is kept whole. The list is sorted after this stripping.
			list[i].setPath(list[i].getPath().
				substring(list[i].getPath().lastIndexOf('/') + 1));
		}

		Tool.qsort(list, 0, list.length - 1, true,
			new ArchiveReportComparer());

		String[] oldpath = new String[list.length];

		for(int i = 0; i < list.length; i++) {
			oldpath[i] = list[i].getPath();
		}

		vars.put("report.list", oldpath);
		// The default list is empty, so no report is preselected.
		vars.put("report.list.def", defaultPath); // current
		vars.put("folder", folderName);
		showPage("/fendato/sree/web/markup/archive_select_path.html", res, vars);
	}

	public void actionArchiveComment(ServiceRequest req, ServiceResponse res)
		throws Exception {
		vars.put("archive.comment", comment);
		showPage("/fendato/sree/web/markup/archive_report_comment.html", res, vars);
	}

	public void actionArchiveRule(ServiceRequest req, ServiceResponse res)
		throws Exception
	{
		// The method works in three phases. With no type, it shows the rule chooser. With a type
		// but no save, it shows that type's editor filled from the current rule. With both, it
		// builds the rule and returns to the summary page.
		String type = req.getParameter("type");
		String save = req.getParameter("save");

		String str = SreeEnv.getProperty("report.archive.storage", "disabled");

		// Versioning is flagged only when storage is exactly "CVS" or "cvs".
		if(str.equals("CVS") || str.equals("cvs")) {
			vars.put("VERSIONED", "true");
		}
		else {
			vars.put("VERSIONED", "false");
		}

		if(type == null || type.equals("")) { // set rule
			if(rule == null) {
				vars.put("rule.disabled", "CHECKED");
			}
			else if(rule instanceof AgeArchiveRule) {
				vars.put("rule.age", "CHECKED");
			}
			else if(rule instanceof DateArchiveRule) {
				vars.put("rule.date", "CHECKED");
			}
			else {
				// Any rule that is neither an age rule nor a date rule is marked as the version
				// choice.
				vars.put("rule.version", "CHECKED");
			}

			showPage("/fendato/sree/adm/markup/replet_rule.html", res, vars);
		}
			// new age rule
		else if(save == null || save.equals("")) {
			if(type.equals("disabled")) {
				// Choosing disabled clears the rule at once, with no editor step.
				rule = null;
				// redirect to save archive
				actionSaveArchive(req, res);
				return;
			}
			else if(type.equals("age")) {
				if(rule != null && rule instanceof AgeArchiveRule) {
					vars.put("rule.date", String.valueOf(((AgeArchiveRule)
						rule).getDays()));
					vars.put("rule.month", String.valueOf(((AgeArchiveRule)
						rule).getMonths()));
					vars.put("rule.year", String.valueOf(((AgeArchiveRule)
						rule).getYears()));
				}
				else {
					vars.put("rule.date", "");
					vars.put("rule.month", "");
					vars.put("rule.year", "");
				}

				showPage("/fendato/sree/adm/markup/replet_arule.html", res, vars);
			}
			else if(type.equals("date")) {
				String[] months = {"January", "February", "March", "April",
									  "May", "June", "July", "August",
									  "September", "October", "November",
					"December"};
				String[] days = {"1", "2", "3", "4", "5", "6", "7", "8",
								   "9", "10", "11", "12", "13", "14", "15",
								   "16", "17", "18", "19", "20", "21", "22",
								   "23", "24", "25", "26", "27", "28", "29",
					"30", "31"};

				// The date editor is given the current date and time, plus a list of years that
				// runs from this year through the next 29.
				Calendar cal = new GregorianCalendar();
				cal.setTime(new Date());

				int fromYear = cal.get(Calendar.YEAR);
				String[] years  = new String[30];

				for(int i=0; i<years.length; i++)
				{
					years[i] = String.valueOf(fromYear+i);
				}
				vars.put("rule.year", "" + cal.get(Calendar.YEAR));
				// Calendar.MONTH counts from 0, so January is "0". Calendar.HOUR is the 12-hour
				// value, 0 to 11.
				vars.put("rule.month", "" + cal.get(Calendar.MONTH));
				vars.put("rule.date", "" + cal.get(Calendar.DAY_OF_MONTH));

				vars.put("rule.hour", "" + cal.get(Calendar.HOUR));
				vars.put("rule.minute", "" + cal.get(Calendar.MINUTE));
				vars.put("rule.second", "" + cal.get(Calendar.SECOND));

				if(rule != null && rule instanceof DateArchiveRule) {
					// The defaults come from the existing rule's date, while the current date
					// fills the plain fields.
					cal.setTime(((DateArchiveRule) rule).getDate());
					vars.put("rule.year.def", "" + cal.get(Calendar.YEAR));
					vars.put("rule.month.def", "" + cal.get(Calendar.MONTH));
					vars.put("rule.date.def", "" + cal.get(Calendar.DAY_OF_MONTH));
				}
				else {
					vars.put("rule.date.def", "");
					vars.put("rule.month.def", "");
					vars.put("rule.year.def", "");
				}

				showPage("/fendato/sree/adm/markup/replet_drule.html", res, vars);
			}
			else if(type.equals("version")) {
				if(rule != null &&
					rule instanceof VersionArchiveRule) {
					vars.put("rule.version",
							 String.valueOf(((VersionArchiveRule) rule).getVersions()));
				}
				else {
					vars.put("rule.version", "");
				}

				showPage("/fendato/sree/adm/markup/replet_vrule.html", res, vars);
			}
			else {
				// unknown rule type, redirect to save archive
				actionSaveArchive(req, res);
			}
		}
			// save archive rule
		else {
			// Parsing a missing or non-numeric field throws NumberFormatException, which reaches
			// the catch in process. A type that is not recognised leaves the rule unchanged.
			if(type.equals("age")) {
				String yearcount = req.getParameter("year");
				String monthcount = req.getParameter("month");
				String datecount = req.getParameter("date");
				// The submitted date count is lowered by one, so "date" 5 gives 4 as the third
				// argument.
				rule = new AgeArchiveRule(Integer.parseInt(yearcount),
										  Integer.parseInt(monthcount),
										  Integer.parseInt(datecount) - 1);
			}
			else if(type.equals("date")) {
				int year = Integer.parseInt(req.getParameter("year"));
				int months = Integer.parseInt(req.getParameter("month"));
				int day = Integer.parseInt(req.getParameter("date"));
				// The submitted day is raised by one, so "date" 14 gives 15.
				rule = new DateArchiveRule(year, months, day+1);
			}
			else if(type.equals("version")) {
				String version = req.getParameter("version");
				rule = new VersionArchiveRule(Integer.parseInt(version));
			}

			// redirect to save archive
			actionSaveArchive(req, res);
		}
	}

	private void actionSave(ServiceRequest req, ServiceResponse res)
		throws Exception
	{
		try {
			Permission xperm = null;
			String sperm = req.getParameter("permission");

			if(sperm != null) {
				// Only "ownPermission" creates a Permission. Any other value, or none, passes
				// null.
				if(sperm.equals("ownPermission")) {
					xperm = new Permission();
				}
			}

			// an archived report is named with the file type of its format
			String type = "." + ReportDataDescriptor.getFileType(format_opts[format]);
			// Uses the same naming as actionSaveArchive, so the saved path matches the currentName
			// shown there.
			String apath = path.endsWith(type) ? path : path + type;
			engine.saveInArchive(id, apath, format_opts[format], xperm,
														  rule, comment);

			vars.put("path", apath);
			showPage("/fendato/sree/web/markup/archive_saved.html", res, vars);
		}
		catch(Exception ex) {
			SreeLog.print(ex);
			String error = Tool.replaceAll(ex.getMessage(), "\"", "\\\"");
			// After a failure, the error message is set and the summary page is rendered again.
			showErrorMsg(vars, Catalog.getString("Can't save the report:") + error);
			actionSaveArchive(req, res);
		}
	}

	/**
	 * Encode a value for use inside a quoted javascript string literal.
	 */
	private static String escapeScriptString(String s) {
		if(s == null) {
			return null;
		}

		StringBuffer sb = new StringBuffer(s.length());

		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);

			if(c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<' ||
				c == '>' || c == '&' || c == '/' || c == '\u2028' ||
				c == '\u2029')
			{
				String hex = Integer.toHexString(c);
				sb.append("\\u");

				for(int j = hex.length(); j < 4; j++) {
					sb.append('0');
				}

				sb.append(hex);
			}
			else {
				sb.append(c);
			}
		}

		return sb.toString();
	}

	/**
	 * Get the archive folders in a folder and in those folders, as the engine
	 * lists the entries of the archive.
	 */
	private RepositoryEntry[] getArchiveFolders(String folder) throws Exception {
		// Walks depth-first: each folder is followed at once by its own subfolders, and reports
		// are skipped. The recursion goes as deep as the folders are nested.
		RepositoryEntry[] arr = engine.getRepositoryEntries(folder, principal,
			null, RepositoryEntry.ARCHIVE);
		Vector vec = new Vector();

		for(int i = 0; i < arr.length; i++) {
			if(arr[i].isFolder()) {
				vec.addElement(arr[i]);
				vec.addAll(Arrays.asList(getArchiveFolders(arr[i].getPath())));
			}
		}

		RepositoryEntry[] folders = new RepositoryEntry[vec.size()];
		vec.copyInto(folders);
		return folders;
	}

	/**
	 * Get the archived reports of a folder.
	 */
	private RepositoryEntry[] getArchiveReports(RepositoryEntry folder)
		throws Exception
	{
		// Keeps only the non-folder entries found directly in the given folder.
		RepositoryEntry[] arr = engine.getRepositoryEntries(folder.getPath(),
			principal, null, RepositoryEntry.ARCHIVE);
		Vector vec = new Vector();

		for(int i = 0; i < arr.length; i++) {
			if(!arr[i].isFolder()) {
				vec.addElement(arr[i]);
			}
		}

		RepositoryEntry[] reports = new RepositoryEntry[vec.size()];
		vec.copyInto(reports);
		return reports;
	}

	private Object[] removeFromArray(Object[] arr, Object value) {
		// Returns a new array without the first element equal to value, so [a, b, c] without b
		// gives [a, c]. If value is absent, the same array is returned. Elements must not be null,
		// because equals is called on them.
		for(int i = 0; i < arr.length; i++) {
			if(arr[i].equals(value)) {
				Object[] arr2 = new Object[arr.length - 1];
				System.arraycopy(arr, 0, arr2, 0, i);
				System.arraycopy(arr, i + 1, arr2, i, arr2.length - i);
				return arr2;
			}
		}

		return arr;
	}

	private void save(ServiceRequest req) {
		String save = req.getParameter("save");

		// A request with no "save" parameter leaves every stored choice as it was.
		if(save == null) {
			return;
		}

		// values are byte encoded to carry characters like
		// backslash, tab etc.
		if(save.equals("archive_path")) {
			reportName = Tool.byteDecode(req.getParameter("report_name_code"));
			// an empty name gives no path; a report at the root has no folder
			path = reportName == null || reportName.length() == 0 ? "" :
				folderName == null || folderName.length() == 0 ||
				folderName.equals("/") ? reportName : folderName + "/" + reportName;
		}
		else if(save.equals("archive_folder")) {
			String temp = Tool.byteDecode(req.getParameter("archive_folder"));

			// Switching to a different folder clears the name and path, so an earlier name is not
			// carried into the new folder.
			if(folderName != null && !folderName.equals(temp)) {
				reportName = "";
				path = "";
			}

			folderName = temp;
		}
		else if(save.equals("archive_format")) {
			// The value must be an index from 0 to 9, shared by format_opts and format_strs.
			format = Integer.parseInt(req.getParameter("format"));
		}
		else if(save.equals("archive_comments")) {
			comment = Tool.byteDecode(req.getParameter("comment"));
		}
	}

	/**
	 * Page variables for the current request. process replaces this table on every request.
	 */
	Hashtable vars = new Hashtable();
	ScheduleTask currtask = null;
	/**
	 * Parallel to format_strs by index. The values here go to getFileType and saveInArchive, and
	 * the strings are what the user sees.
	 */
	static final int[] format_opts = {1002, 2, 1001, 1003, 1004, 4, 6, 7, 3, 8};
	static final String[] format_strs = {"Generated Report",
										"Report (XML)", "PDF", "Excel", "Excel Sheet", "RTF", "RTF_LAYOUT", "HTML", "CSV", "SVG"};

	RepletRepository engine;
	Principal principal;
	Object id = null;
	/**
	 * The stored choices start empty, with the first format selected and no rule.
	 */
	String folderName = "";
	String reportName = "";
	String path = "";
	int format = 0;
	ArchiveRule rule = null;
	String comment = "";
}
