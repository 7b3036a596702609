/*
 * Serves the admin pages that edit how one scheduled replet action archives its report: the path,
 * the output format, the comment and the archive rule, plus the permission shown when the target
 * report does not yet exist. process reads the action parameter and dispatches to one handler.
 * Each handler looks up the RepletAction by the idx parameter in the shared currtask. It then
 * either renders a form from a Hashtable of template values or, when a save parameter is present,
 * stores the new value through saveInArchive while carrying over the other settings. After every
 * save, control passes to actionSaveArchive, which renders the summary page.
 */
package fendato.sree.adm;

import fendato.report.filter.DefaultComparer;
import fendato.sree.RepletRepository;
import fendato.sree.RepositoryEntry;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.schedule.RepletAction;
import fendato.sree.schedule.ScheduleTask;
import fendato.sree.security.Permission;
import fendato.sree.security.SecurityEngine;
import fendato.sree.store.AgeArchiveRule;
import fendato.sree.store.ArchiveRule;
import fendato.sree.store.DateArchiveRule;
import fendato.sree.store.VersionArchiveRule;
import fendato.util.Tool;

import java.security.Principal;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class ActionArchivePage extends AdmHandler
{
	/**
	 * constructor
	 *
	 * @param currtask the schedule task
	 */
	public ActionArchivePage(ScheduleTask currtask)
	{
		// Delegates with a null repository, which is passed straight on to the TaskMgr
		// constructor.
		this(currtask, null);
	}

	/**
	 * constructor
	 *
	 * @param currtask the schedule task
	 */
	public ActionArchivePage(ScheduleTask currtask, RepletRepository engine)
	{
		this.currtask = currtask;
		// Each page instance gets its own TaskMgr over the given repository, and the handlers use
		// it for folder listing, existence checks and archive rules.
		manager = new TaskMgr(engine);
	}

	public void process(HttpServletRequest request,
		HttpServletResponse response)
	{
		Hashtable table = new Hashtable();
		String index = request.getParameter("idx");
		String name = request.getParameter("task");

		// SERVLET and sessionID are put in first, so every template rendered below receives them.
		table.put("SERVLET", new String(request.getRequestURI()));
		table.put("sessionID", HTMLUtil.getSessionID(request));

		String op = request.getParameter("op");

		table.put("op", op);

		if (index != null) {
			table.put("action.index", index);
		}

		if (name != null) {
			table.put("task", name);
		}

		String action = request.getParameter("action");

		try  {
			// A missing action or save_archive goes straight to the summary, while only the other
			// actions get default security parameters (with a null permission) added before
			// dispatch.
			if (action == null || action.equals("save_archive")) {
				actionSaveArchive(request, response, table);
			}
			else {
				SecurityController.setSecurityParameters(request, table, null);

				if (action.equals("archive_rule")) {
					actionArchiveRule(request, response, table);
				}
				else if (action.equals("archive_path")) {
					actionArchivePath(request, response, table);
				}
				else if (action.equals("archive_format")) {
					actionArchiveFormat(request, response, table);
				}
				else if (action.equals("archive_comment")) {
					actionArchiveComment(request, response, table);
				}
				else {
					showErrorMsg(table, "This method is not support: " + action);
				}
			}
		}
		catch (Exception e) {
			// Any failure, including a NumberFormatException from a missing or non-numeric idx, is
			// logged and turned into an error page instead of being propagated.
			SreeLog.print(e);
			showErrorMsg(table, e.toString() + ", see log file for details.");
		}
	}

	/**
	 * show the archive settings of the action, saving them when the
	 * archived report already exists; asks for a path if none is set
	 */
	public void actionSaveArchive(HttpServletRequest request,
		HttpServletResponse response, Hashtable table) throws Exception
	{
		String s_task = request.getParameter("task");
		String idx = request.getParameter("idx");
		// idx is parsed as the position of the action within currtask, and the cast assumes that
		// action is a RepletAction.
		RepletAction raction = (RepletAction) currtask.getAction(Integer.parseInt(idx));
		String archive_path = raction.getArchivePath();
		Principal prn = getPrincipal(request);

		// With no archive path yet, the user is sent to pick one before any summary is shown.
		if (archive_path == null || archive_path.equals("")) {
			actionArchivePath(request, response, table);
			return;
		}

		table.put("archive.path", archive_path);
		table.put("archive.path.label", "Report Path");

		// format_opts and format_strs are parallel by index, so the label of the matching format
		// code is shown; an unmatched code leaves archive.format unset.
		for (int i = 0; i < format_opts.length; i++) {
			if (raction.getArchiveFormat() == format_opts[i]) {
				table.put("archive.format", format_strs[i]);
				break;
			}
		}

		String archive_comment = raction.getArchiveComment();

		// The literal string "null" counts as no comment. The 40-character limit is applied before
		// the text is escaped and the newlines become <br>.
		if (archive_comment != null && !archive_comment.equals("null")) {
			// For example, a 50-character comment becomes its first 40 characters plus "...", 43
			// characters before escaping.
			if (archive_comment.length() > 40) {
				archive_comment = archive_comment.substring(0, 40) + "...";
			}

			archive_comment = Tool.replaceAll(Tool.encodeHTML(archive_comment), "\n", "<br>");

			table.put("archive.comment", archive_comment);
		}
		else {
			table.put("archive.comment", "&nbsp;");
		}

		String path = "";

		// A path without a slash lies at the repository root, so the folder stays empty; otherwise
		// SUtil.getFolder supplies the folder part.
		if (archive_path.indexOf("/") != -1) {
			path = SUtil.getFolder(archive_path);
		}

		// folder entry
		RepositoryEntry folder = new RepositoryEntry(1);
		folder.setPath(path);

		// Whether prn can see the report at archive_path in that folder decides which branch runs.
		if (manager.isReportExisted(folder, archive_path, prn)) {
			// the report exists: use its permission and archive rule
			Permission rep = SecurityEngine.getSecurity().getPermission(archive_path);
			ArchiveRule rule = manager.getArchiveRule(archive_path);

			// The existing report's permission and rule replace the action's own while format and
			// comment are kept, and the action is written back into the task at the same index.
			raction.saveInArchive(archive_path, raction.getArchiveFormat(),
				rep, rule, raction.getArchiveComment());
			currtask.setAction(Integer.parseInt(idx), raction);

			// SECURITY may already be in the table from setSecurityParameters in process, so it is
			// removed together with the other flags this branch does not use.
			table.remove("NO_SECURITY");
			table.remove("SECURITY");
			table.remove("END_USER");
			table.remove("ARCHIVE_RULE");
		}
		else {
			// prn can't access the folder and the selected report
			table.put("ARCHIVE_RULE", "archive_rule");

			// An empty or unset security.provider property means no security is configured, and
			// only NO_SECURITY is flagged.
			if (SreeEnv.getProperty("security.provider", "").equals("")) {
				table.put("NO_SECURITY", "no.security");
			}
			else if (prn != null) {
				// A logged-in principal gets the end-user flag, and SECURITY is dropped from the
				// table for this case.
				table.put("END_USER", "end_user");
				table.remove("SECURITY");

				// set sso or user permission
				String p = request.getParameter("permission_type");

				// Own permission is pre-checked on a first visit (no back parameter) when the
				// action already stores a permission, or whenever the request chose ownPermission.
				if ((request.getParameter("back") == null &&
					raction.getArchivePermission() != null) ||
					(p != null && p.equals("ownPermission"))) {
					table.put("use.ownPermission", "checked");
				}
			}
			else {
				// Without a principal, the security parameters are filled with a null permission
				// when returning via back or when defPermission was chosen, and from the action's
				// stored permission otherwise.
				String p = request.getParameter("permission_type");

				if (request.getParameter("back") != null ||
					(p != null && p.equals("defPermission"))) {
					SecurityController.setSecurityParameters(request,
						table, null);
				}
				else {
					SecurityController.setSecurityParameters(request,
						table, raction.getArchivePermission());
				}
			}

			// A null rule is shown as Disabled; otherwise the rule describes itself through
			// getArchiveRuleString.
			ArchiveRule ar = raction.getArchiveRule();

			if (ar == null) {
				table.put("archive.rule", "Disabled");
			}
			else {
				table.put("archive.rule", ar.getArchiveRuleString());
			}
		}

		// Both branches end on the same summary template.
		showPage("/fendato/sree/adm/markup/replet_archive.html", response, table);
	}

	/**
	 * set archive path
	 */
	public void actionArchivePath(HttpServletRequest request,
			HttpServletResponse response, Hashtable table) throws Exception
	{
		String name = request.getParameter("task");
		String idx = request.getParameter("idx");
		String save = request.getParameter("save");
		String bpath = request.getParameter("archive_path");
		// The submitted path is byte-decoded up front, though it is used only when save is set.
		String path = Tool.byteDecode(bpath);

		table.put("task", name);
		table.put("idx", idx);

		RepletAction raction = (RepletAction) currtask.getAction(Integer.parseInt(idx));

		// No save parameter means the path form is shown; any non-empty save stores the decoded
		// path.
		if (save == null || save.equals("")) {
			String dfolder = null;
			String rname = null;

			if (raction.getArchivePath() == null) {
				dfolder = "";
				rname = "";
			}
			else {
				String apath = raction.getArchivePath();
				// The stored path is split at its last slash into folder and report name; for
				// example, a/b/r gives folder a/b and name r, while a path with no slash leaves
				// both empty.
				int i = apath.lastIndexOf("/");

				if (i < 0) {
					dfolder = "";
					rname = "";
				}
				else {
					dfolder = apath.substring(0, i);
					rname = apath.substring(i + 1);
				}
			}

			Principal prn = getPrincipal(request);
			RepositoryEntry[] folders = manager.getArchiveFolders(prn);
			String folder = "";

			// Folders are sorted in place over the whole array with DefaultComparer before their
			// names are collected.
			Tool.qsort(folders, 0, folders.length-1, true, new DefaultComparer());

			String[] bnames = new String[folders.length];
			String[] names = new String[folders.length];

			// bnames holds the byte-encoded paths, which are joined by commas into folder.list,
			// while names keeps the raw paths for folder; both follow the sorted order.
			for (int i = 0; i < folders.length; i++) {
				bnames[i] = Tool.byteEncode(folders[i].getPath());
				names[i] = folders[i].getPath();
			}

			table.put("folder.list", SUtil.concat(bnames, ','));
			table.put("folder", names);
			table.put("folder.def", dfolder);
			table.put("report.name", rname);

			// redirect.page is action_replet when no path was stored yet, and save_archive when an
			// existing path is being edited.
			if (raction.getArchivePath() == null) {
				table.put("redirect.page", "action_replet");
			}
			else {
				table.put("redirect.page", "save_archive");
			}

			showPage("/fendato/sree/adm/markup/replet_path.html", response, table);
		}
		else {
			// Only the path changes; format, permission, rule and comment are carried over from
			// the action before the summary is rebuilt.
			raction.saveInArchive(path, raction.getArchiveFormat(),
				raction.getArchivePermission(), raction.getArchiveRule(),
				raction.getArchiveComment());

			actionSaveArchive(request, response, table);
		}
	}

	/**
	 * set file save format
	 */
	public void actionArchiveFormat(HttpServletRequest request,
		HttpServletResponse response, Hashtable table) throws Exception
	{
		String name = request.getParameter("task");
		String idx = request.getParameter("idx");
		String save = request.getParameter("save");
		String format = request.getParameter("format");

		table.put("task", name);
		table.put("idx", idx);

		RepletAction raction = (RepletAction) currtask.getAction(Integer.parseInt(idx));

		if (save == null || save.equals("")) {
			int rformat = raction.getArchiveFormat();
			// sel stays 0, the first entry, when the stored format code is not in format_opts.
			int sel = 0;
			Vector selvalues = new Vector();

			for (int i = 0; i < format_opts.length; i++) {
				if (rformat == format_opts[i]) {
					sel = i;
					break;
				}
			}

			// The default selection is a Vector holding one Integer index into format_strs.
			selvalues.addElement(new Integer(sel));

			table.put("format.list", format_strs);
			table.put("format.list.def", selvalues);

			showPage("/fendato/sree/adm/markup/replet_archive_format.html", response, table);
		}
		else {
			// The submitted format is an index, not a code: format 2 selects format_opts[2], the
			// entry labelled PDF in format_strs. A value outside 0..8 throws and ends on the error
			// page.
			raction.saveInArchive(raction.getArchivePath(),
				format_opts[Integer.parseInt(format)],
				raction.getArchivePermission(), raction.getArchiveRule(),
				raction.getArchiveComment());

			actionSaveArchive(request, response, table);
		}
	}

	/**
	 * set replet file comment
	 */
	public void actionArchiveComment(HttpServletRequest request,
		HttpServletResponse response, Hashtable table) throws Exception
	{
		String name = request.getParameter("task");
		String idx = request.getParameter("idx");
		String save = request.getParameter("save");
		String comment = request.getParameter("comment");

		// The comment is byte-decoded before either branch, but it is stored only when save is
		// present.
		comment = Tool.byteDecode(comment);

		table.put("task", name);
		table.put("idx", idx);

		RepletAction raction = (RepletAction) currtask.getAction(Integer.parseInt(idx));

		if (save == null || save.equals("")) {
			String rcomment = raction.getArchiveComment();

			// A null stored comment is shown as an empty field.
			if (rcomment == null) {
				rcomment = "";
			}

			table.put("archive.comment", rcomment);

			showPage("/fendato/sree/adm/markup/replet_archive_comment.html", response, table);
		}
		else {
			// The decoded comment replaces the old one, while path, format, permission and rule
			// are kept.
			raction.saveInArchive(raction.getArchivePath(),
				raction.getArchiveFormat(), raction.getArchivePermission(),
				raction.getArchiveRule(), comment);

			actionSaveArchive(request, response, table);
		}
	}

	/**
	 * select archive rule
	 */
	public void actionArchiveRule(HttpServletRequest request,
		HttpServletResponse response, Hashtable table) throws Exception
	{
		// Works in three stages keyed on type and save: no type shows the rule choice page, a type
		// without save shows that rule's edit page, and a type with save builds and stores the
		// rule.
		String name = request.getParameter("task");
		String idx = request.getParameter("idx");
		String rule = request.getParameter("type");
		String save = request.getParameter("save");

		table.put("task", name);
		table.put("action.index", idx);

		// All four radio flags start empty, so only the one set to CHECKED below is marked.
		table.put("rule.disabled", "");
		table.put("rule.age", "");
		table.put("rule.date", "");
		table.put("rule.version", "");

		String storeage = "";

		// The storage setting defaults to disabled when the property is unset.
		if (manager.isAdmin()) {
			storeage = SreeEnv.getProperty("report.archive.storage", "disabled");
		}
		else {
			storeage = SreeEnv.getProperty("report.archive.storage", "disabled");
		}

		// Only the exact spellings CVS and cvs turn on VERSIONED; any other value, including mixed
		// case, removes it.
		if (storeage.equals("CVS") || storeage.equals("cvs")) {
			table.put("VERSIONED", "true");
		}
		else {
			table.remove("VERSIONED");
		}

		RepletAction raction = (RepletAction) currtask.getAction(Integer.parseInt(idx));
		ArchiveRule rcurrent_archive_rule = raction.getArchiveRule();

		// The current rule's class picks the checked option, and any rule that is neither an age
		// nor a date rule is marked as version.
		if (rule == null || rule.equals("")) {
			if (rcurrent_archive_rule == null) {
				table.put("rule.disabled", "CHECKED");
			}
			else if (rcurrent_archive_rule instanceof AgeArchiveRule) {
				table.put("rule.age", "CHECKED");
			}
			else if (rcurrent_archive_rule instanceof DateArchiveRule) {
				table.put("rule.date", "CHECKED");
			}
			else {
				table.put("rule.version", "CHECKED");
			}

			showPage("/fendato/sree/adm/markup/replet_rule.html", response, table);
		}
		else {
			if (save == null || save.equals("")) {
				// Choosing disabled needs no edit page, so the rule is cleared to null at once and
				// the summary is shown.
				if (rule.equals("disabled")) {
					raction.saveInArchive(raction.getArchivePath(),
						raction.getArchiveFormat(), raction.getArchivePermission(),
						null, raction.getArchiveComment());
					actionSaveArchive(request, response, table);
					return;
				}
				else if (rule.equals("age")) {
					if (rcurrent_archive_rule != null &&
						rcurrent_archive_rule instanceof AgeArchiveRule) {
						// The edit form reuses rule.date for the day count; the values are
						// prefilled only when the current rule is already an age rule.
						table.put("rule.date",
							String.valueOf(((AgeArchiveRule) rcurrent_archive_rule).getDays()));
						table.put("rule.month",
							String.valueOf(((AgeArchiveRule) rcurrent_archive_rule).getMonths()));
						table.put("rule.year",
							String.valueOf(((AgeArchiveRule) rcurrent_archive_rule).getYears()));
					}
					else {
						table.put("rule.date", "");
						table.put("rule.month", "");
						table.put("rule.year", "");
					}
					showPage("/fendato/sree/adm/markup/replet_arule.html", response, table);
					return;
				}
				else if (rule.equals("date")) {
					Date rrule_date = null;

					if (rcurrent_archive_rule != null &&
						rcurrent_archive_rule instanceof DateArchiveRule) {
						rrule_date = ((DateArchiveRule) rcurrent_archive_rule).getDate();
					}
					else {
						// Without a date rule, the form is prefilled with the current time.
						rrule_date = new Date();
					}

					// The java.util.Date getters give a 0-based month and a year offset by 1900,
					// so both are adjusted for display.
					table.put("rule.date",
						String.valueOf(rrule_date.getDate()));
					table.put("rule.month",
						String.valueOf(rrule_date.getMonth() + 1));
					table.put("rule.year",
						String.valueOf(rrule_date.getYear() + 1900));
					table.put("rule.hour",
						String.valueOf(rrule_date.getHours()));
					table.put("rule.minute",
						String.valueOf(rrule_date.getMinutes()));
					table.put("rule.second",
						String.valueOf(rrule_date.getSeconds()));
					showPage("/fendato/sree/adm/markup/replet_drule.html", response, table);
					return;
				}
				else if (rule.equals("version")) {
					if (rcurrent_archive_rule != null &&
						rcurrent_archive_rule instanceof VersionArchiveRule) {
						table.put("rule.version",
							String.valueOf(((VersionArchiveRule) rcurrent_archive_rule).getVersions()));
					}
					else {
						table.put("rule.version", "");
					}

					showPage("/fendato/sree/adm/markup/replet_vrule.html", response, table);
					return;
				}
			}
			// This point is reached only with save set; the AgeArchiveRule constructor takes year,
			// month, then day, and a missing or non-numeric field throws into the error page.
			if (rule.equals("age")) {
				String year = request.getParameter("year");
				String month = request.getParameter("month");
				String date = request.getParameter("date");
				raction.saveInArchive(raction.getArchivePath(),
					raction.getArchiveFormat(),
					raction.getArchivePermission(),
					new AgeArchiveRule(Integer.parseInt(year),
					Integer.parseInt(month),
					Integer.parseInt(date)),
					raction.getArchiveComment());
			}
			else if (rule.equals("date")) {
				String byear = request.getParameter("year");
				// The Date constructor used below expects the year minus 1900, so a year of 1900
				// or more is reduced by 1900, while a smaller value is taken as already offset.
				String year = Integer.parseInt(byear) < 1900 ?
					byear : String.valueOf(Integer.parseInt(byear) - 1900);
				String month = request.getParameter("month");
				String day = request.getParameter("date");
				String hour = request.getParameter("hour");
				String minute = request.getParameter("minute");
				String second = request.getParameter("second");
				// The month is turned back to 0-based, and a parse error in any field ends on the
				// error page in process.
				Date rdate = new Date(Integer.parseInt(year),
					Integer.parseInt(month) - 1,
					Integer.parseInt(day),
					Integer.parseInt(hour),
					Integer.parseInt(minute),
					Integer.parseInt(second));
				raction.saveInArchive(raction.getArchivePath(),
				raction.getArchiveFormat(), raction.getArchivePermission(),
				new DateArchiveRule(rdate), raction.getArchiveComment());
			}
			else if (rule.equals("version")) {
				String version = request.getParameter("version");
				// The version count is parsed from the version parameter; with save set, a type
				// other than age, date or version stores nothing before the summary.
				raction.saveInArchive(raction.getArchivePath(),
				raction.getArchiveFormat(), raction.getArchivePermission(),
				new VersionArchiveRule(Integer.parseInt(version)),
				raction.getArchiveComment());
			}

			// Every saving path ends on the summary page.
			actionSaveArchive(request, response, table);
		}
	}

	/**
	 * remove an element from the array
	 */
	private Object[] removeFromArray(Object[] array, Object del) {
		// Copies everything except the first element equal to del into a new array that is one
		// shorter; for example, removing x from [a, x, b] copies a, then b, giving [a, b]. With no
		// match the same array is returned, and each element is expected to be non-null because
		// equals is called on it.
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals(del)) {
				Object[] rval = new Object[array.length - 1];
				System.arraycopy(array, 0, rval, 0, i);
				System.arraycopy(array, i + 1, rval, i, rval.length - i);
				return rval;
			}
		}

		return array;
	}

/* -- Fields -- */

	ScheduleTask currtask = null;
	TaskMgr manager = null;

	/**
	 * Parallel to format_strs: index i holds the code for the label format_strs[i], and the format
	 * form posts the index i rather than the code.
	 */
	static final int[] format_opts = { 2, 1002, 1001, 1003, 4, 6,
		5, 3, 8 };
	static final String[] format_strs = { "Report (XML)",
		"Generated Report", "PDF", "Excel", "RTF", "RTF_LAYOUT", "HTML",
		"CSV", "SVG" };
}
