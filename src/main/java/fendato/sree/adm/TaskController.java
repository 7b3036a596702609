/*
 * Serves the schedule administration pages. process routes each request one of two ways. An action
 * containing archive goes to an ActionArchivePage kept in the HTTP session. Any other action goes
 * to a public handler looked up by name in the reflective ActionMap. Handlers read request
 * parameters or a posted XML body, fetch the ScheduleTask from the shared ScheduleManager, change
 * it and persist it through saveTask, which also writes an audit record for viewer sessions.
 * Replies are HTML templates filled from a per-request vars Hashtable through showPage, or XML
 * written with writeAJAXResult. initVars refills the tasks field on every non-calendar request.
 */
package fendato.sree.adm;

import fendato.util.Comparer;
import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.internal.DesignSession;
import fendato.report.internal.binding.BindingTreeModel;
import fendato.report.io.Builder;
import fendato.report.io.ExportType;
import fendato.sree.ArchiveEntry;
import fendato.sree.RepletEntry;
import fendato.sree.RepletRepository;
import fendato.sree.RepletRequest;
import fendato.sree.RepositoryEntry;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.SourceEntry;
import fendato.sree.internal.XMLContainer;
import fendato.sree.schedule.ArchiveSupport;
import fendato.sree.schedule.BurstAction;
import fendato.sree.schedule.CompletionCondition;
import fendato.sree.schedule.RepletAction;
import fendato.sree.schedule.ScheduleAction;
import fendato.sree.schedule.ScheduleClient;
import fendato.sree.schedule.ScheduleCondition;
import fendato.sree.schedule.ScheduleExt;
import fendato.sree.schedule.ScheduleManager;
import fendato.sree.schedule.ScheduleTask;
import fendato.sree.schedule.TaskActivity;
import fendato.sree.schedule.TimeCondition;
import fendato.sree.schedule.UserAction;
import fendato.sree.schedule.UserCondition;
import fendato.sree.security.Permission;
import fendato.sree.security.SecurityEngine;
import fendato.sree.security.SecurityProvider;
import fendato.sree.security.User;
import fendato.sree.store.AgeArchiveRule;
import fendato.sree.store.ArchiveRule;
import fendato.sree.store.DateArchiveRule;
import fendato.sree.store.ReportDataDescriptor;
import fendato.sree.store.VersionArchiveRule;
import fendato.sree.web.HttpServiceRequest;
import fendato.sree.web.HttpServiceResponse;
import fendato.sree.web.PortalService;
import fendato.sree.web.ServiceRequest;
import fendato.sree.web.ServiceResponse;
import fendato.uql.XFactory;
import fendato.uql.XNode;
import fendato.uql.XPrincipal;
import fendato.uql.XRepository;
import fendato.uql.asset.AssetRepository;
import fendato.uql.erm.XAttribute;
import fendato.uql.schema.XTypeNode;
import fendato.uql.util.XSessionService;
import fendato.uql.util.XUtil;
import fendato.util.Catalog;
import fendato.util.GroupedThread;
import fendato.util.Tool;
import fendato.util.XMLSerializable;
import fendato.util.audit.ActionRecord;
import fendato.util.audit.AuditDAO;
import fendato.util.audit.AuditDAOManager;

import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Extends AdmHandler and overrides the process method to manage the task
 * administration. It has a different method for each task administration
 * function, such as changing the task name, Conditions, Actions, Options,
 * and so on.
 *
 */

public class TaskController extends AdmHandler
{
	/**
	 * Bit flags OR-ed into the authorization column of actionGetUserTasks. A task that is both
	 * editable and removable reports 1 | 2 = 3, and an editable-only task reports 1.
	 */
	private static final int TASK_EDITABLE = 0x1;
	private static final int TASK_REMOVABLE = 0x2;

	/**
	 * Stateful editor for the archive settings of one action of the current task. process stores a
	 * single instance in the HTTP session, so vars, archiveData, the task name and the action
	 * index carry over between requests. Every archive sub-page reads and updates that shared
	 * state.
	 */
	private class ActionArchivePage {
		/**
		 * Delegates with a null repository, which leaves engine unset for the folder and entry
		 * listings.
		 */
		public ActionArchivePage(ScheduleTask currtask) {
			this(currtask, null);
		}

		/**
		 * Creating ArchiveData also fills format_opts and format_strs from the report data
		 * descriptors, so format lookups work from the first request. ARCHIVE_FORMAT starts
		 * enabled; process removes it again for burst actions.
		 */
		public ActionArchivePage(ScheduleTask currtask, RepletRepository engine) {
			this.engine = engine;
			this.currtask = currtask;
			archiveData = new ArchiveData();
			manager = ScheduleManager.getScheduleManager();
			vars.put("ARCHIVE_FORMAT", "true");
		}

		/**
		 * Used when the session already holds this page. It swaps in the task currently in the
		 * session and keeps archiveData, the task name and the action index from earlier requests.
		 */
		public void refreshValues(ScheduleTask currtask) {
			this.currtask = currtask;
			manager = ScheduleManager.getScheduleManager();
		}

		/**
		 * Wraps the servlet request in a ServiceRequest. Its principal is the one the outer
		 * controller resolved, and its link URI is the bare request URI. It then runs the
		 * service-level process. requestObject is kept because setPermissions reads raw parameters
		 * from it.
		 */
		public void process(final HttpServletRequest requestObject,
								  HttpServletResponse response) {
			vars.put("sessionID", HTMLUtil.getSessionID(requestObject));

			this.requestObject = requestObject;
			this.principal = TaskController.this.getPrincipal(requestObject);
			final HttpServletRequest req1 = requestObject;
			this.process(new HttpServiceRequest(req1) {
				public Principal getPrincipal() {
					return ActionArchivePage.this.principal;
				}

				public String getLinkURI() {
					return req1.getRequestURI();
				}
			}, new HttpServiceResponse(response));
		}

		/**
		 * Copies the task name and action index into vars, then dispatches on the action
		 * parameter. A thrown exception is logged, double quotes in its message are escaped as \",
		 * and the message goes to showErrorMsg instead of a page.
		 */
		public void process(ServiceRequest request,
								  ServiceResponse response) {
			vars.put("SCHEDULER_ARCHIVE", "scheduler_archive");
			// BACK is cleared at the start of every request, so only the response of
			// actionArchiveSave carries it.
			vars.remove("BACK");
			vars.put("SaveButton", Catalog.getCatalog()
						.getString("Save and go back to Action Definition"));

			String idx = request.getParameter("idx");
			String taskname = Tool.byteDecode(request.getParameter("task"));

			// Re-encodes the task name only when it changed. A missing parameter keeps the name
			// from the previous request.
			if(taskname != null && (task == null || !(task.equals(taskname)))) {
				task = taskname;
				vars.put("task", Tool.byteEncode(taskname));
			}

			// Same rule for the action index: a missing idx keeps the index remembered in the
			// session.
			if(idx != null && (actionID == null || !(actionID.equals(idx)))) {
				actionID = idx;
				vars.put("action.index", idx);
			}

			// Burst actions hide the archive format choice and every other action type shows it.
			// This runs before the try block, so a non-numeric index throws NumberFormatException
			// out to the outer process, which reports it.
			if(actionID != null && currtask != null) {
				if(currtask.getAction(Integer.parseInt(actionID))
					instanceof BurstAction) {
					vars.remove("ARCHIVE_FORMAT");
				} else {
					vars.put("ARCHIVE_FORMAT", "true");
				}
			}

			String op = request.getParameter("op");
			vars.put("op", op);
			String servletURI = request.getLinkURI();
			// Drops any query string, so a link URI of /x?op=y becomes /x for SERVLET.
			String servlet = servletURI.indexOf('?') != -1 ?
				servletURI.substring(0, servletURI.indexOf('?')) : servletURI;
			vars.put("SERVLET", servlet);

			String action = request.getParameter("action");

			try {
				// save_archive reloads archiveData from the stored action before showing the main
				// page, so unsaved edits in the session are replaced. Every other branch works on
				// the session's archiveData as it is.
				if(action != null && action.equals("save_archive")) {
					populateData();
					actionArchiveMain(request, response);
				}
				else if(action.equals("archive_folder")) {
					actionArchivePath(request, response);
				}
				else if(action.equals("archive_comment")) {
					actionArchiveComment(request, response);
				}
				else if(action.equals("archive_rule")) {
					actionArchiveRule(request, response);
				}
				else if(action.equals("archive_permission")) {
					actionArchivePermision(request, response);
				}
				else if(action.equals("archive_main")) {
					actionArchiveSave(request, response);
				}
				else if(action.equals("archive_permissions")) {
					// archive_permissions runs setPermissions and then redraws the main page.
					setPermissions();
					actionArchiveMain(request, response);
				}
				else if(action.equals("archive_browse")) {
					actionArchiveBrowse(request, response);
				} else {
					showErrorMsg(vars, "This method is not supported: " + action);
				}
			} catch (Exception exc) {
				// Logs the failure with its stack to the log only, not to standard error.
				SreeLog.setStdErr(false);
				SreeLog.print(exc, SreeLog.ERROR);

				String msg = exc.getMessage() + ", see log file for details.";
				msg = Tool.replaceAll(msg, "\"", "\\\"");

				TaskController.this.showErrorMsg(vars, msg);
			}
		}

		/**
		 * Renders the main archive page after copying path, comment, rule and permissions from
		 * archiveData into vars. The request attribute source marks a call forwarded from a
		 * sub-page. With first set to no, it clears first and calls itself once; that second pass
		 * reruns the fetches and then lists folders before showing the page.
		 */
		private void actionArchiveMain(ServiceRequest request,
										 ServiceResponse response)
									throws Exception {
			String save = request.getParameter("save");
			String cancel = request.getParameter("cancel");
			String source = (String) request.getAttribute("source");

			String servletURI = request.getLinkURI();
			vars.put("html.character.encode", "UTF-8");
			vars.put("SERVLET", servletURI);
			vars.put("SERVLET_PREF", servletURI+ SUtil.getConcat(servletURI));

			// The fetch order does not matter here: each fetch only reads archiveData and writes
			// its own vars keys.
			fetchPath();
			fetchComment(true);
			fetchArchiveRule();
			fetchPermissions(request);

			// No source attribute means a direct call. cancel and save both show the page
			// unchanged, except that save also stores folder_name and marks source. A plain visit
			// also lists the writable folders first.
			if(source == null || source.length() == 0) {
				if("yes".equals(cancel)) {
					TaskController.this.showPage("/fendato/sree/web/markup/" +
						"archive_save_archive.html", response, vars);
				} else if("yes".equals(save)) {
					String folderName = request.getParameter("folder_name");
					archiveData.setFolderName(folderName);
					request.setAttribute("source", "yes");
					TaskController.this.showPage("/fendato/sree/web/markup/" +
						"archive_save_archive.html", response, vars);
				} else {
					fetchFolders(request);
					TaskController.this.showPage("/fendato/sree/web/markup/" +
						"archive_save_archive.html", response, vars);
				}
			} else {
				// Trace from actionArchivePath: source=yes and first=no lead here; first becomes
				// empty, and the recursive call takes the else branch below, so it cannot loop
				// further.
				if("no".equals(request.getAttribute("first"))) {
					request.setAttribute("first", "");
					actionArchiveMain(request, response);
				} else {
					fetchFolders(request);
					TaskController.this.showPage("/fendato/sree/web/markup/" +
								 "archive_save_archive.html", response, vars);
				}
			}
		}

		/**
		 * Handles the full-path sub-page. On save it decodes the folder and report names and maps
		 * the posted format index through format_opts. For example, archive_format=1 picks the
		 * second descriptor's format code, and a missing parameter gives code 2001. Then it
		 * forwards to the main page with source and first set.
		 */
		private void actionArchivePath(ServiceRequest request,
										 ServiceResponse response)
										 throws Exception {
			String save = request.getParameter("save");
			String cancel = request.getParameter("cancel");

			if("yes".equals(cancel)) {
				TaskController.this.showPage("/fendato/sree/web/markup/" +
					"archive_save_archive.html", response, vars);
			} else if("yes".equals(save)) {
				String folderName = Tool.byteDecode(
									request.getParameter("folder_name"));
				String reportName = Tool.byteDecode(
									request.getParameter("report_name"));
				String _format = request.getParameter("archive_format");
				int format = (_format != null) ?
								format_opts[Integer.parseInt(_format)] : 2001;
				// The folder must be set before the report name, because setReportName rebuilds
				// path from the folder already held.
				archiveData.setFolderName(folderName);
				archiveData.setReportName(reportName);
				archiveData.setFormat(format);

				request.setAttribute("source", "yes");
				request.setAttribute("first", "no");
				actionArchiveMain(request, response);
			} else {
				// Plain visit: shows the folder list, the current report name and the format list
				// with the current format preselected.
				fetchFolders(request);
				fetchReport();
				fetchFormats();
				TaskController.this.showPage("/fendato/sree/web/markup/" +
											 "archive_fullpath.html",
											 response, vars);
			}
		}

		/**
		 * Comment sub-page. cancel and save both return to the main page, and only save stores the
		 * decoded comment. The plain view fills the edit box with the full text instead of the
		 * 40-character display form.
		 */
		private void actionArchiveComment(ServiceRequest request,
										 ServiceResponse response)
										 throws Exception {
			String save = request.getParameter("save");
			String cancel = request.getParameter("cancel");

			if("yes".equals(cancel)) {
				actionArchiveMain(request, response);
			} else if("yes".equals(save)) {
				String newComment = Tool.byteDecode(
										request.getParameter("archive_comment"));
				archiveData.setComment(newComment);
				actionArchiveMain(request, response);
			} else {
				fetchComment(false);
				TaskController.this.showPage("/fendato/sree/web/markup/" +
											 "archive_comment.html",
											 response, vars);
			}
		}

		/**
		 * Builds an archive rule from ruletype and ruledata. version expects one integer. age and
		 * date expect three dash-separated integers, year-month-day. Only the date rule gets the
		 * month minus one, so a month part of 3 reaches DateArchiveRule as 2, while age values
		 * pass unchanged.
		 */
		private void actionArchiveRule(ServiceRequest request,
										 ServiceResponse response)
										 throws Exception {
			String ruletype = request.getParameter("ruletype");
			String ruledata = request.getParameter("ruledata");
			ArchiveRule rule = null;

			if("version".equalsIgnoreCase(ruletype)) {
				rule = new VersionArchiveRule(Integer.parseInt(ruledata));
			} else if("age".equalsIgnoreCase(ruletype) ||
						 "date".equalsIgnoreCase(ruletype)) {
				// Parsing throws if ruledata has fewer than three dash-separated parts or a
				// non-numeric part; process then shows the error.
				String[] nums = Tool.split(ruledata, "-");
				int y = Integer.parseInt(nums[0]);
				int m = Integer.parseInt(nums[1]);
				int d = Integer.parseInt(nums[2]);

				if("date".equalsIgnoreCase(ruletype)) {
					rule = new DateArchiveRule(y, m - 1, d);
				} else {
					rule = new AgeArchiveRule(y, m, d);
				}
			}

			// An unknown or missing ruletype leaves rule null. That clears the rule fields and
			// also removes any stored rule from archiveData below.
			if(rule == null) {
				vars.put("archive.rule", "No Rule");
				vars.put("archive.ruledata", "");
				vars.put("archive.ruletype", "");
			} else {
				vars.put("archive.rule", rule.getArchiveRuleString());
				vars.put("archive.ruledata", ruledata);
				vars.put("archive.ruletype", ruletype);
			}

			archiveData.setRule(rule);
			TaskController.this.showPage("/fendato/sree/web/markup/" +
										 "archive_save_archive.html",
										 response, vars);
		}

		/**
		 * Path chooser: the decoded path replaces the folder in archiveData before listing, so
		 * later pages also see the browsed folder.
		 */
		private void actionArchiveBrowse(ServiceRequest request,
										 ServiceResponse response)
										 throws Exception {
			String path = request.getParameter("path");
			archiveData.setFolderName(Tool.byteDecode(path));
			fetchReports(request);
			fetchFormatOrder(request);
			TaskController.this.showPage("/fendato/sree/web/markup/" +
										 "entry_select_path.html",
										 response, vars);
		}

		/**
		 * Turns a rule back into the ruledata text that actionArchiveRule parses: a version count,
		 * years-months-days for age, or yyyy-MM-dd for a date. The date form writes a one-based
		 * month, matching the minus one applied on parsing. An unrecognised rule class gives an
		 * empty string.
		 */
		private String getRuleData(ArchiveRule rule) {
			if(rule instanceof VersionArchiveRule) {
				VersionArchiveRule vrule = (VersionArchiveRule) rule;
				return vrule.getVersions() + "";
			}
			else if(rule instanceof AgeArchiveRule) {
				AgeArchiveRule arule = (AgeArchiveRule) rule;
				return arule.getYears() + "-" + arule.getMonths() + "-" +
					   arule.getDays();
			}
			else if(rule instanceof DateArchiveRule) {
				java.util.Date dt = ((DateArchiveRule) rule).getDate();
				return datefmt.format(dt);
			}

			return "";
		}

		/**
		 * Mirrors getRuleData, returning the ruletype keyword each rule class is parsed from, or
		 * empty for any other class.
		 */
		private String getRuleType(ArchiveRule rule) {
			if(rule instanceof VersionArchiveRule) {
				return "version";
			}
			else if(rule instanceof AgeArchiveRule) {
				return "age";
			}
			else if(rule instanceof DateArchiveRule) {
				return "date";
			}

			return "";
		}

		/**
		 * Lists the folders the principal may write ('w') and picks the default folder. An
		 * explicit selectedPath wins; next comes the folder part of archiveData's path, then the
		 * folder of reportID. If listing fails, the error is logged and vars keeps whatever folder
		 * list it already held; the default is still chosen.
		 */
		private void fetchFolders(ServiceRequest request) throws Exception {
			String selectedPath = request.getParameter("selectedPath");
			String reportID = request.getParameter("reportID");

			String defFolder = "";

			try {
				RepositoryEntry[] folderList = engine.getFolders(
									 request.getPrincipal(), "w");
				String[] list = new String[folderList.length];

				for(int i = 0; i < folderList.length; i++) {
					list[i] = folderList[i].getPath();
				}

				vars.put("folder", list);
			} catch(Exception e) {
				SreeLog.print(e, SreeLog.ERROR);
			}

			if(selectedPath != null && !(selectedPath.equals(""))) {
				defFolder = selectedPath;
			} else if(!("".equals(archiveData.getPath()))) {
				String path = archiveData.getPath();
				// indexOf must be above 0, so a path whose only slash is the first character
				// counts as having no folder. For a/b/c the default is a/b, and for /x or x it is
				// /.
				if(path.indexOf("/") > 0) {
					defFolder = path.substring(0, path.lastIndexOf("/"));
				} else {
					defFolder = "/";
				}
			} else if(reportID != null) {
				defFolder = reportID.lastIndexOf("/") > 0 ?
						reportID.substring(0, reportID.lastIndexOf("/")) : "/";
			}

			vars.put("folder.def", defFolder);
		}

		/**
		 * Lists the names of writable entries in archiveData's folder in three forms: raw,
		 * comma-joined, and byte-encoded then split on commas. report.list.def holds the encoded
		 * current report name, and folder is overwritten with the folder name string.
		 */
		private void fetchReports(ServiceRequest request) throws Exception {
			Principal principal = request.getPrincipal();
			RepositoryEntry[] all = engine.getRepositoryEntries(
										archiveData.getFolderName(),
										principal, "w", 4);
			String[] list = new String[all.length];

			for(int i = 0; i < list.length; i++) {
				list[i] = all[i].getName();
			}

			vars.put("report.list", list);
			vars.put("reportNames.list", SUtil.concat(list, ','));
			vars.put("report.list.values",
					 Tool.split(Tool.byteEncode(Tool.arrayToString(list)), ','));
			vars.put("report.list.def",
					 Tool.byteEncode(archiveData.getReportName()));
			vars.put("folder", archiveData.getFolderName());
		}

		/**
		 * Finds the position of archiveData's format in format_opts and offers it as the default
		 * selection. A format code that is not listed selects index 0, the first descriptor.
		 */
		private void fetchFormats() {
			int format = archiveData.getFormat();
			int formatSelected = 0;
			Vector indexes = new Vector();

			for(int k = 0; k < format_opts.length; k++) {
				if(format == format_opts[k]) {
					formatSelected = k;
					break;
				}
			}

			indexes.addElement(new Integer(formatSelected));
			vars.put("format.list", format_strs);
			vars.put("format.list.def", indexes);
		}

		private void fetchReport() {
			vars.put("replet.name", archiveData.getReportName());
		}

		/**
		 * Builds afmts, an encoded string of name|index- items for the archive entries in the
		 * folder, where index is the position of the entry's descriptor label in
		 * PortalService.format_strs. Every listed entry must be an ArchiveEntry or the cast
		 * throws. It uses the principal field set by the servlet-level process, not the request's.
		 */
		private void fetchFormatOrder(ServiceRequest request)
									 throws Exception {
			RepositoryEntry[] all = engine.getRepositoryEntries(
										archiveData.getFolderName(),
										principal, "w", 4);
			ReportDataDescriptor[] descriptors =
					ReportDataDescriptor.getDescriptors();
			Hashtable descriptortable = new Hashtable();
			String fmtstr = Tool.byteDecode(request.getParameter("fmtstr"));

			// A missing fmtstr selects format index 0.
			if(fmtstr == null) {
				fmtstr = "0";
			}

			String fmtStr = PortalService.format_strs[Integer.parseInt(fmtstr)];
			String selectedType = null;

			Vector entriesByLastModified = new Vector();
			StringBuffer afmts = new StringBuffer();

			for(int i = 0; i < PortalService.format_strs.length; i++) {
				descriptortable.put(PortalService.format_strs[i], String.valueOf(i));
			}

			// selectedType is the file type of the first descriptor labelled like the chosen
			// format, or null when no label matches.
			for(int i = 0; i < descriptors.length; i++) {
				if(descriptors[i].label.equals(fmtStr)) {
					selectedType = descriptors[i].type;
					break;
				}
			}

			for(int i = 0; i < all.length; i++) {
				ArchiveEntry aentry = (ArchiveEntry) all[i];
				entriesByLastModified.add(aentry.getName());
				afmts.append(aentry.getName());
				afmts.append("|");

				// An entry whose type matches the chosen format's type reports the chosen format's
				// index. Any other entry reports the index of its own descriptor's label. An entry
				// with no matching descriptor writes name|- with an empty index; for entries a and
				// b this might give a|0-b|-.
				for(int k = 0; k < descriptors.length; k++) {
					if(descriptors[k].type.equals(aentry.getFileType())) {
						if(selectedType != null &&
							selectedType.equals(aentry.getFileType())) {
							afmts.append((String) descriptortable.get(fmtStr));
						} else {
							afmts.append((String) descriptortable.get(
																descriptors[k].label));
						}

						break;
					}
				}

				afmts.append("-");
			}

			vars.put("afmts", Tool.byteEncode(afmts.toString()));
		}

		/**
		 * Shows the archive path with a file extension: srb for format code 2001, otherwise the
		 * descriptor type for the format. For example, path R/S with a descriptor type t shows
		 * R/S.t. An empty path shows nothing.
		 */
		private void fetchPath() {
			String path = archiveData.getPath();
			String type = null;

			if(path == null || (path.equals("/")) || path.equals("")) {
				if("/".equals(path)) {
					vars.put("archive.path", "/");
				} else {
					vars.put("archive.path", "");
				}
			} else {
				type = (archiveData.getFormat() == 2001) ?
								"srb" : getFormatStr(archiveData.getFormat());
				vars.put("archive.path", path + "." + type);
			}
		}

		/**
		 * tru picks the display form. true gives the comment cut to 40 characters plus ... and
		 * HTML-encoded for the main page. false gives the full raw text for the edit box.
		 * getComment turns null into an empty string.
		 */
		private void fetchComment(boolean tru) {
			String archiveComment = archiveData.getComment();

			if(archiveComment == null) {
				vars.put("archive.comment", "&nbsp;");
			} else {
				if(tru) {
					vars.put("archive.comment",
							 Tool.encodeHTML(TaskController.this.truncate(archiveComment)));
				} else {
					vars.put("archive.comment", archiveComment);
				}
			}
		}

		/**
		 * Exposes the saved rule as a label plus ruledata and ruletype for the rule form. With no
		 * rule the final label is No Rule and both fields are empty. Otherwise the values are
		 * exactly what actionArchiveRule would parse back.
		 */
		public void fetchArchiveRule() throws Exception {
			vars.put("ARCHIVE_RULE", "archive_rule");
			ArchiveRule archiverule = archiveData.getRule();

			if(archiverule == null) {
				vars.put("archive.rule",
					Catalog.getCatalog().getString("Disabled"));
			} else {
				vars.put("archive.rule", archiverule.getArchiveRuleString());
			}

			if(archiverule == null) {
				vars.put("archive.rule", "No Rule");
				vars.put("archive.ruledata", "");
				vars.put("archive.ruletype", "");
			} else {
				vars.put("archive.rule", archiverule.getArchiveRuleString());
				vars.put("archive.ruledata", getRuleData(archiverule));
				vars.put("archive.ruletype", getRuleType(archiverule));
			}
		}

		public void setArchiveData(ArchiveData archiveData) {
			this.archiveData = archiveData;
		}

		public ArchiveData getArchiveData() {
			return this.archiveData;
		}

		/**
		 * Loads archiveData from the stored action, which must implement ArchiveSupport or the
		 * cast throws. The stored path is split at its last slash. For example, A/B gives folder A
		 * and report B, a path with no slash gives folder / and the whole path as report, and no
		 * path gives empty names.
		 */
		private void populateData() {
			ArchiveSupport archiveSupport = (ArchiveSupport) currtask.
					getAction(Integer.parseInt(actionID));
			ArchiveData archiveData = getArchiveData();
			String archivePath = archiveSupport.getArchivePath();
			String folderName;
			String reportName;

			if(archivePath == null) {
				folderName = "";
				reportName = "";
			} else {
				int index = archivePath.lastIndexOf("/");

				if(index < 0) {
					folderName = "/";
					reportName = archivePath;
				} else {
					folderName = archivePath.substring(0, index);
					reportName = archivePath.substring(index + 1);
				}
			}

			// Folder first, then report: setReportName joins them. Folder / with report X gives
			// //X, which setPath reduces to X; empty folder and report give /, stored as empty.
			archiveData.setFolderName(folderName);
			archiveData.setReportName(reportName);
			archiveData.setFormat(archiveSupport.getArchiveFormat());
			archiveData.setComment(archiveSupport.getArchiveComment());
			archiveData.setRule(archiveSupport.getArchiveRule());
			archiveData.setPermission(archiveSupport.getArchivePermission());
			setArchiveData(archiveData);
		}

		/**
		 * Holds the edited archive settings between requests. Its constructor refills the outer
		 * page's format_opts and format_strs from the descriptors, keeping them index-aligned:
		 * format_opts[i] is the format code whose label is format_strs[i].
		 */
		public class ArchiveData {
			public ArchiveData() {
				ReportDataDescriptor[] descriptors =
						ReportDataDescriptor.getDescriptors();

				format_opts = new int[descriptors.length];
				format_strs = new String[descriptors.length];

				for(int i = 0; i < format_opts.length; i++) {
					format_opts[i] = descriptors[i].format;
					format_strs[i] = descriptors[i].label;
				}
			}

			public void setFolderName(String folderName) {
				this.folderName = folderName;
			}

			/**
			 * Like the other string getters, it turns null into an empty string so callers can
			 * compare and concatenate without null checks.
			 */
			public String getFolderName() {
				return (folderName == null) ? "" : folderName;
			}

			/**
			 * Also rebuilds path as folder/report whenever both are non-null. setFolderName alone
			 * does not touch path, so callers set the folder before the report.
			 */
			public void setReportName(String reportName) {
				this.reportName = reportName;

				if(folderName != null && this.reportName != null) {
					setPath(folderName + "/" + this.reportName);
				}
			}

			public String getReportName() {
				return (reportName == null) ? "" : reportName;
			}

			/**
			 * Normalises the joined path. A leading // is dropped when more follows, so //X
			 * becomes X. A bare / or null becomes empty, and anything else, such as /X from an
			 * empty folder, is kept.
			 */
			public void setPath(String path) {
				if(path != null && path.startsWith("//") && path.length() > 2) {
					this.path = path.substring(2, path.length());
				} else if(path != null && (!"/".equals(path))) {
					this.path = path;
				} else {
					this.path = "";
				}
			}

			public String getPath() {
				return (path == null) ? "" : path;
			}

			public void setFormat(int format) {
				this.format = format;
			}

			public int getFormat() {
				return this.format;
			}

			public void setComment(String comment) {
				this.comment = comment;
			}

			public String getComment() {
				return (comment == null) ? "" : comment;
			}

			public void setRule(ArchiveRule rule) {
				this.rule = rule;
			}

			public ArchiveRule getRule() {
				return this.rule;
			}

			public void setPermission(Permission permission) {
				this.permission = permission;
			}

			public Permission getPermission() {
				return permission;
			}

			private String folderName = "";
			private String reportName = "";
			private String path = "";
			/**
			 * Format code 0 until set. If 0 is not among format_opts, fetchFormats preselects the
			 * first format.
			 */
			private int format = 0;
			private String comment = "";
			private ArchiveRule rule = null;
			private Permission permission = null;
		}

		/**
		 * Chooses the permission section the page shows. With no security.provider property it
		 * shows none. Viewer sessions get an own-versus-default choice, and everyone else gets the
		 * full user and role lists. The NO_SECURITY, END_USER and SECURITY keys are set and
		 * removed so that exactly one of them remains in the session-held vars.
		 */
		public void fetchPermissions(ServiceRequest request)  throws Exception {
			ArchiveData archiveData1 = getArchiveData();
			String folderPath = "";
			String path = archiveData1.getPath();

			if((path.indexOf("/") != -1)) {
				folderPath = SUtil.getFolder(archiveData1.getPath());
			}

			String provider = SreeEnv.getProperty("security.provider", "");
			Permission permission = getArchiveData().getPermission();

			if(provider.equals("")) {
				vars.put("NO_SECURITY", "no.security");
				vars.remove("SECURITY");
				vars.remove("END_USER");
			} else if(TaskController.this.isViewer()) {
				vars.put("END_USER", "end_user");
				vars.remove("SECURITY");
				vars.remove("NO_SECURITY");

				// A null permission means the default choice; any stored permission shows as the
				// own choice.
				if(permission == null) {
					vars.put("defPermission", "CHECKED");
					vars.put("ownPermission", "");
				} else {
					vars.put("ownPermission", "CHECKED");
					vars.put("defPermission", "");
				}
			} else {
				vars.remove("END_USER");
				vars.put("SECURITY", "security");
				vars.remove("NO_SECURITY");

				if(permission != null) {
					vars.put("use.ownPermission", "checked");
					vars.put("use.folderPermission", "");
				}
				else {
					vars.put("use.folderPermission", "checked");
					vars.put("use.ownPermission", "");
				}

				//clear the selected users from previous popup window
				vars.remove("read_sel_users");
				vars.remove("read_sel_roles");
				vars.remove("write_sel_users");
				vars.remove("write_sel_roles");
				vars.remove("delete_sel_users");
				vars.remove("delete_sel_roles");

				// Each read, write and delete list is joined with ^ by getUserList. A list that is
				// null in the permission leaves its key removed, so no earlier action's selection
				// lingers.
				String[] users = null;
				String selectedUsers = "";

				if(permission != null) {
					if(permission.getReadUsers() != null) {
						users = permission.getReadUsers();
						selectedUsers = TaskController.getUserList(users);
						vars.put("read_sel_users", selectedUsers);
					}
					if(permission.getReadRoles() != null) {
						users = permission.getReadRoles();
						selectedUsers = TaskController.getUserList(users);
						vars.put("read_sel_roles", selectedUsers);
					}

					if(permission.getWriteUsers() != null) {
						users = permission.getWriteUsers();
						selectedUsers = TaskController.getUserList(users);
						vars.put("write_sel_users", selectedUsers);
					}
					if(permission.getWriteRoles() != null) {
						users = permission.getWriteRoles();
						selectedUsers = TaskController.getUserList(users);
						vars.put("write_sel_roles", selectedUsers);
					}

					if(permission.getDeleteUsers() != null) {
						users = permission.getDeleteUsers();
						selectedUsers = TaskController.getUserList(users);
						vars.put("delete_sel_users", selectedUsers);
					}
					if(permission.getDeleteRoles() != null) {
						users = permission.getDeleteRoles();
						selectedUsers = TaskController.getUserList(users);
						vars.put("delete_sel_roles", selectedUsers);
					}
				}
			}
		}

		public void setPermissions() {
			if(requestObject.getParameter("permission_type") != null) {
				ArchiveData archiveData = getArchiveData();
				setArchiveData(archiveData);
			}
		}

		/**
		 * Returns without rendering anything unless the last fetchPermissions left NO_SECURITY or
		 * END_USER in vars. The value ownPermission grants read, write and delete to the current
		 * principal alone. Any other value stores null, which fetchPermissions then shows as the
		 * default choice.
		 */
		public void actionArchivePermision(ServiceRequest request,
									ServiceResponse response) throws Exception {
			if(vars.get("NO_SECURITY") == null && vars.get("END_USER") == null) {
				return;
			}

			String permission_val = request.getParameter("permission");
			ArchiveData archive = getArchiveData();
			String[] users = null;

			if("ownPermission".equals(permission_val)) {
				users = new String[1];
				users[0] = principal.getName();
			}

			Permission selectedperm = null;

			if(users != null) {
				selectedperm = new Permission();
				selectedperm.setReadUsers(users);
				selectedperm.setWriteUsers(users);
				selectedperm.setDeleteUsers(users);
			}

			archive.setPermission(selectedperm);
			setArchiveData(archive);
			actionArchiveMain(request, response);
		}

		/**
		 * Writes archiveData into the action at actionID and replaces that action in the session
		 * task. A defPermission value in either permission or permission_type clears the
		 * permission first. It does not call saveTask, so the change lives only in the session
		 * task until a later save.
		 */
		public void actionArchiveSave(ServiceRequest request,
							ServiceResponse response) throws Exception {
			ArchiveSupport archiveSupport = (ArchiveSupport)currtask.
					getAction(Integer.parseInt(actionID));
			ArchiveData archiveData = getArchiveData();

			if(Tool.equals(request.getParameter("permission"), "defPermission")) {
				archiveData.setPermission(null);
			}

			if(Tool.equals(request.getParameter("permission_type"),
						"defPermission")) {
				archiveData.setPermission(null);
			}

			archiveSupport.setArchivePath(archiveData.getPath());
			archiveSupport.setArchiveFormat(archiveData.getFormat());
			archiveSupport.setArchivePermission(archiveData.getPermission());
			archiveSupport.setArchiveRule(archiveData.getRule());
			archiveSupport.setArchiveComment(archiveData.getComment());
			currtask.setAction(Integer.parseInt(actionID), archiveSupport);

			// Set after process cleared it, so this is the only response of the page that carries
			// BACK.
			vars.put("BACK", "back");
			TaskController.this.showPage("/fendato/sree/web/markup/" +
										 "archive_save_archive.html",
										 response, vars);
		}

		/**
		 * Same yyyy-MM-dd shape as the ruledata that actionArchiveRule parses for date rules.
		 */
		private final SimpleDateFormat datefmt = Tool.createDateFormat(
															"yyyy-MM-dd");
		/**
		 * Shared by every sub-page of this session; populateData refills it from the stored
		 * action.
		 */
		ArchiveData archiveData = null;
		private int[] format_opts;
		private String[] format_strs;
		RepletRepository engine;
		/**
		 * Template variables kept for the page's lifetime in the session, unlike the per-request
		 * table of the outer process. That is why keys are removed explicitly when they must not
		 * carry over.
		 */
		Hashtable vars = new Hashtable();
		ScheduleTask currtask = null;
		ScheduleManager manager = null;
		Principal principal = null;
		HttpServletRequest requestObject = null;
		/**
		 * Raw task name and action index string remembered across requests; actionID is parsed
		 * again wherever an action is read or written.
		 */
		String task = null;
		String actionID = null;
	}

	/**
	 * Constructor.
	 */
	public TaskController(RepletRepository engine) {
		this.engine = engine;
		// Every handler reads and writes tasks through this one schedule manager.
		manager = ScheduleManager.getScheduleManager();
	}

   /**
    * Handle request.
    * @param request the request object.
    * @param response the response object.
    */
	public void process(HttpServletRequest request, HttpServletResponse response) {
		String op = request.getParameter("op");
		String action = request.getParameter("action");
		Hashtable vars = new Hashtable();
		// The task the session is editing; the archive page picks it up from here.
		ScheduleTask currtask = (ScheduleTask) request.getSession(true)
			.getAttribute("current.task");

		response.setContentType("text/html");

		try {
			// The calendar op skips initVars, so SERVLET and sessionID stay unset in vars and the
			// tasks field keeps the list from an earlier request.
			if(op == null || (op != null && !(op.equals("calender")))) {
				initVars(request, vars);
			}
			// The reflective action table is built on the first request and reused afterwards.
			if(actionMap == null) {
				initActionMap();
			}

			// Any action containing archive, such as save_archive or archive_folder, goes to the
			// session's archive page instead of actionMap.
			if(action != null && action.indexOf("archive") >= 0) {
				ActionArchivePage actionArchivePage =
							  (ActionArchivePage) request.getSession(true)
							  .getAttribute("fendato.sree.web.ActionArchivePage");

				// A session with no page gets a new one. An existing page refreshes its task
				// unless the request carries from_archive, in which case it keeps the task it
				// already had.
				if(actionArchivePage == null ||
					request.getParameter("from_archive") == null) {
					if(actionArchivePage == null) {
						actionArchivePage = new ActionArchivePage(currtask, engine);
						request.getSession().setAttribute("fendato.sree.web." +
							"ActionArchivePage", actionArchivePage);
					} else {
						actionArchivePage.refreshValues(currtask);
					}
				}

				actionArchivePage.process(request, response);
			} else {
				// A missing action is treated as tasks and looked up like any other name; a name
				// not in actionMap fails as an undefined action.
				if(action == null) {
					action = "tasks";
				}

				Method method = (Method) actionMap.get(action);

				if(method == null) {
					throw new ServletException("Undefined action: " + action);
				}

				// Handlers registered with putMethod take no arguments. putParamMethod handlers
				// receive request, response and this request's vars.
				if(method.getParameterTypes().length == 0) {
					method.invoke(this, null);
				} else {
					method.invoke(this, new Object[] {request, response, vars});
				}
			}
		} catch(Exception ex) {
			Throwable exc = ex;

			// Method.invoke wraps handler exceptions, so the cause is unwrapped to report the
			// handler's own message.
			if(ex instanceof InvocationTargetException) {
				exc = ((InvocationTargetException) ex).getTargetException();
			}

			SreeLog.print(exc, SreeLog.ERROR);
			String msg = exc.getMessage();

			// A missing or empty message becomes a generic text that names the exception.
			if(msg == null || msg.equals("")) {
				msg = "Unspecified " + exc.toString() + ", see log file for details.";
			}

			// The error goes out both as an HTML message and as an AJAX result. A failure writing
			// the AJAX reply is only logged.
			showErrorMsg(vars, msg);

			try {
				// also send back the error message in the xml response so
				// that the error dialog can pop up
				writeAJAXResult(msg, response);
			}
			catch(Exception exc2) {
				SreeLog.print(exc2, SreeLog.ERROR);
			}
		}
	}

	/**
	 * Initialize the variables in the hashtable.
	 * @param request the servlet request.
	 * @param vars holds the variables used in the html page.
	 * @exception Exception if the variables cannot be initialized.
	 */
	private void initVars(HttpServletRequest request, Hashtable vars) throws Exception {
		vars.put("SERVLET", request.getRequestURI());
		vars.put("sessionID", HTMLUtil.getSessionID(request));
		// Refreshes the shared tasks field for this principal; actionShowConditions reads it
		// later.
		tasks = getScheduleTasks(getPrincipal(request));
	}

	/**
	 * Get the schedule tasks of the principal, excluding alert targets.
	 *
	 */
	private Vector getScheduleTasks(Principal principal) throws Exception {
		// Returns the manager's tasks for the principal minus any task whose class is
		// fendato.analytic.alert.Target or a subtype. If that class is not on the classpath, the
		// lookup throws ClassNotFoundException for that task, which is ignored, so the task is
		// kept.
		Vector result = manager.getScheduleTasks(principal);

		for(Iterator it = result.iterator(); it.hasNext(); ) {
			ScheduleTask task = (ScheduleTask) it.next();

			try {
				if(Class.forName("fendato.analytic.alert.Target").
						isAssignableFrom(task.getClass()))
				{
					it.remove();
				}
			}
			catch(ClassNotFoundException e) {
			}
		}

		return result;
	}

	/**
	 * Init action mapping.
	 */
	private void initActionMap() throws Exception {
		// Maps each client action name to a public handler taking (request, response, vars).
		// getMethod throws here if a handler name does not match, so renaming a handler means
		// updating this table.
		actionMap = new ActionMap();
		actionMap.putParamMethod("showGrid",          "actionShowGrid");
		actionMap.putParamMethod("getGridData",       "actionGetGridData");
		actionMap.putParamMethod("getUserTasks",      "actionGetUserTasks");
		actionMap.putParamMethod("newTask",           "actionNewTask");
		actionMap.putParamMethod("setEnabled",        "actionSetEnabled");
		actionMap.putParamMethod("runTask",           "actionRunTask");
		actionMap.putParamMethod("stopTask",          "actionStopTask");
		actionMap.putParamMethod("deleteTask",        "actionDeleteTask");
		actionMap.putParamMethod("showTaskPanel",     "actionShowTaskPanel");
		actionMap.putParamMethod("showConditions",    "actionShowConditions");
		actionMap.putParamMethod("getConditions",     "actionGetConditions");
		actionMap.putParamMethod("getTaskCondition",  "actionGetTaskCondition");
		actionMap.putParamMethod("setTaskCondition",  "actionSetTaskCondition");
		actionMap.putParamMethod("deleteTaskCondition", "actionDeleteTaskCondition");
		actionMap.putParamMethod("renameTask",        "actionRenameTask");
		actionMap.putParamMethod("showActions",       "actionShowActions");
		actionMap.putParamMethod("getActions",        "actionGetActions");
		actionMap.putParamMethod("getTaskAction",     "actionGetTaskAction");
		actionMap.putParamMethod("setTaskAction",     "actionSetTaskAction");
		actionMap.putParamMethod("deleteTaskAction",  "actionDeleteTaskAction");
		actionMap.putParamMethod("showOptions",       "actionShowOptions");
		actionMap.putParamMethod("getTaskOptions",    "actionGetTaskOptions");
		actionMap.putParamMethod("setTaskOptions",    "actionSetTaskOptions");
		actionMap.putParamMethod("editRepletEmails",  "actionEidtRepletEmails");
		actionMap.putParamMethod("editBurstEmails",   "actionEidtBurstEmails");
		actionMap.putParamMethod("showEmbeddedUsers", "actionShowEmbeddedUsers");
		actionMap.putParamMethod("showQueryUsers",    "actionShowQueryUsers");
		actionMap.putParamMethod("getQueries",        "actionGetQueries");
		actionMap.putParamMethod("getQueryColumns",   "actionGetQueryColumns");
		actionMap.putParamMethod("getSelectedPath",   "actionGetSelectedPath");
		actionMap.putParamMethod("showParameter",     "actionShowParameter");
	}

	/**
	 * Check if security is enabled.
	 */
	private boolean isSecurityEnabled() {
		// A failure while reading the provider is logged and counts as security disabled.
		try {
			return SecurityEngine.getSecurity().getSecurityProvider() != null;
		}
		catch(Exception ex) {
			SreeLog.print(ex, SreeLog.ERROR);
		}

		return false;
	}

	/**
	 * Maps a format code to the file type of the first descriptor with that code. An unknown code
	 * gives an empty string, so fetchPath would show a bare trailing dot.
	 */
	private String getFormatStr(int format) {
		ReportDataDescriptor[] descriptors =
			ReportDataDescriptor.getDescriptors();

		for(int i = 0; i < descriptors.length; i++) {
			if(descriptors[i].format == format) {
				return descriptors[i].type;
			}
		}

		return "";
	}

	/**
	 * Asks the repository first. A null engine, a null printer array or an error falls back to the
	 * comma-separated replet.repository.printers property, empty by default.
	 */
	private String[] getPrinters() {
		if(engine != null) {
			try {
				String[] ss = engine.getPrinters();

				if(ss != null) {
					return ss;
				}
			}
			catch(Exception ex) {
				SreeLog.print(ex, SreeLog.ERROR);
			}
		}

		return Tool.split(SreeEnv.getProperty("replet.repository.printers",
											  ""), ',');
	}

   /**
	* Get localized weekdays.
	*/
	static String getWeekdayName(Catalog catalog, int weekday) {
		// Monday through Saturday map to localized catalog names. Every other value,
		// Calendar.SUNDAY included, returns the literal text Sunday.
		switch(weekday) {
		case Calendar.MONDAY:
			return catalog.getString("Monday");
		case Calendar.TUESDAY:
			return catalog.getString("Tuesday");
		case Calendar.WEDNESDAY:
			return catalog.getString("Wednesday");
		case Calendar.THURSDAY:
			return catalog.getString("Thursday");
		case Calendar.FRIDAY:
			return catalog.getString("Friday");
		case Calendar.SATURDAY:
			return catalog.getString("Saturday");
		default:
			return "Sunday";
		}
	}

	/**
	 * Format a time condition as a human-understandable text string.
	 */
	static String formatTime(TimeCondition cond) throws Exception {
		// Same as formatTime(cond, false), so seconds are included.
		return formatTime(cond, false);
	}

	/**
	 * Format a time condition as a human-understandable text string.
	 * @param omitSeconds defines whether the seconds shall be ommitted
	 */
	static String formatTime(TimeCondition cond, boolean omitSeconds)
		throws Exception
	{
		// Renders a 12-hour clock with zero-padded minutes and seconds. For example, 0:05:09 gives
		// 12:05:09 am, 12:30:00 gives 12:30:00 pm, and 13:07:45 gives 1:07:45 pm, or 1:07 pm with
		// omitSeconds. The hour is not padded.
		StringBuffer buff = new StringBuffer();
		int hour = cond.getHour();
		int minute = cond.getMinute();
		int second = cond.getSecond();
		String ampm = "";

		// When hour, minute and second are all negative, the time comes from the condition's date,
		// read in the server's default time zone.
		if(hour < 0 && minute < 0 && second < 0) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(cond.getDate());
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);
			second = calendar.get(Calendar.SECOND);
		}

		// Noon stays 12 and takes pm; only hours 13 to 23 lose 12.
		if(hour >= 12) {
			if(hour > 12) {
				hour -= 12;
			}

			ampm = " pm";
		}
		else {
			ampm = " am";

			// Midnight hour 0 is shown as 12 am.
			if(hour == 0) {
				hour = 12;
			}
		}

		buff.append(hour + ":");

		if(minute < 10) {
			buff.append("0" + minute);
		}
		else {
			buff.append("" + minute);
		}

		if(!omitSeconds) {
			buff.append(":");

			if(second < 10) {
				buff.append("0" + second);
			} else {
				buff.append("" + second);
			}
		}

		buff.append(ampm);
		return buff.toString();
	}

	/**
	 * Get display parameters.
	 */
	private void fetchDisplayParameters(Hashtable vars, boolean admin) {
		// Administrators see every delivery option. Others see each option only while its
		// schedule.options property is CHECKED, which is also the default when the property is
		// unset. The archive option is further limited by setArchiveOption.
		if(admin) {
			vars.put("NOTIFICATIONEMAIL", "true");
			vars.put("EMAILDELIVERY", "true");
			vars.put("PRINTTOPRINTERS", "true");
			vars.put("SAVETODISK", "true");
			setArchiveOption(vars);
		}
		else {
			if(SreeEnv.getProperty("schedule.options.notificationEmail", "CHECKED").
				equals("CHECKED")) {
				vars.put("NOTIFICATIONEMAIL", "true");
			}

			if(SreeEnv.getProperty("schedule.options.saveToDisk", "CHECKED").
				equals("CHECKED")) {
				vars.put("SAVETODISK", "true");
			}

			if(SreeEnv.getProperty("schedule.options.emailDelivery", "CHECKED").
				equals("CHECKED")) {
				vars.put("EMAILDELIVERY", "true");
			}

			if(SreeEnv.getProperty("schedule.options.printToPrinters", "CHECKED")
				.equals("CHECKED")) {
				vars.put("PRINTTOPRINTERS", "true");
			}

			if(SreeEnv.getProperty("schedule.options.saveInArchive", "CHECKED").
				equals("CHECKED")) {
				setArchiveOption(vars);
			}
		}
	}

	/**
	 *Initial the archive drop down depending on the storage server.
	 */
	private Hashtable setArchiveOption(Hashtable vars) {
		// Turns archive on for the listed storage types, matched exactly and case-sensitively. Any
		// other value, including the default No Archive, sets NO_ARCHIVE. The other flag is
		// removed each time so only one of the two is present.
		String type = SreeEnv.getProperty("report.archive.storage", "No Archive");

		if(type.equals("File System") || type.equals("CVS") ||
		   type.equals("Custom Archive") ||
		   type.equals("cvs") || type.equals("file")) {
			vars.remove("NO_ARCHIVE");
			vars.put("ARCHIVE", "archive");
		}
		else {
			vars.remove("ARCHIVE");
			vars.put("NO_ARCHIVE", "no_archive");
		}

		return vars;
	}

	/**
	 * Hashtable from client action name to the reflected TaskController method that handles it.
	 */
	private class ActionMap extends Hashtable {
		public ActionMap() {
		}

		/**
		 * Looks the method up by name with the (HttpServletRequest, HttpServletResponse,
		 * Hashtable) signature. getMethod finds only public methods, and a missing one throws
		 * NoSuchMethodException out of initActionMap.
		 */
		public void putParamMethod(String key, String method) throws Exception {
			put(key, Class.forName("fendato.sree.adm.TaskController").
				getMethod(method,
					Class.forName("javax.servlet.http.HttpServletRequest"),
					Class.forName("javax.servlet.http.HttpServletResponse"),
					Class.forName("java.util.Hashtable")));
		}

		/**
		 * Registers a handler with no parameters, which process invokes with a null argument
		 * array.
		 */
		public void putMethod(String key, String method) throws Exception {
			put(key, Class.forName("fendato.sree.adm.TaskController").
				getMethod(method, null));
		}
	}

	/**
	 * Show the task grid.
	 */
	public synchronized void actionShowGrid(HttpServletRequest request,
									  HttpServletResponse response,
									  Hashtable vars) throws Exception {
		// Only the Enable label is added; the grid page loads its rows through getGridData.
		Catalog catalog = Catalog.getCatalog(getPrincipal(request));
		vars.put("enable", catalog.getString("Enable"));
		showPage("/fendato/sree/adm/markup/schedule_tasks_grid.html", response, vars);
	}

	/**
	 * Show the parameter setting for the replet opened dialog.
	 */
	public synchronized void actionShowParameter(HttpServletRequest request,
									  HttpServletResponse response,
									  Hashtable vars) throws Exception {
		vars.put("DIALOG_TYPE", "true");
		showPage("/fendato/sree/adm/markup/replet_parameter_edit.html", response, vars);
	}

	/**
	 * Get and show the task grid data.
	 */
	public synchronized void actionGetGridData(HttpServletRequest request,
										 HttpServletResponse response,
										 Hashtable vars) throws Exception {
		// Builds the task grid sent as XML. It has two header rows, then the principal's tasks in
		// list order, then activities of other tasks sorted by task name. Next-run columns are
		// filled only while the schedule client reports it is running.
		boolean started = ScheduleClient.getScheduleClient().isRunning(50);
		Principal user = getPrincipal(request);
		Catalog catalog = Catalog.getCatalog(user);
		Vector tasks = getScheduleTasks(user);

		manager.refreshScheduleActivities();
		activities = manager.getScheduleActivities();
		Enumeration keys = activities.keys();
		Vector foreign = new Vector();

		while(keys.hasMoreElements()) {
			String key = (String) keys.nextElement();

			// Activities whose task is not in the principal's list become foreign rows. An
			// activity whose task no longer exists gets a null lookup here and so counts as
			// foreign too.
			if(!tasks.contains(manager.getScheduleTask(key))) {
				foreign.add(activities.get(key));
			}
		}

		// Two header rows plus one row per own task and per foreign activity, each 7 columns wide.
		// For 3 tasks and 1 foreign activity the grid is 6 by 7. Row 0 holds the group titles,
		// with encoded null placeholder cells in between.
		String grid[][] = new String[tasks.size() + foreign.size() + 2][7];
		grid[0][0] = catalog.getString("Task");
		grid[0][1] = Tool.encodeParameter(null);
		grid[0][2] = catalog.getString("Last Run");
		grid[0][3] = Tool.encodeParameter(null);
		grid[0][4] = Tool.encodeParameter(null);
		grid[0][5] = catalog.getString("Next Run");
		grid[0][6] = Tool.encodeParameter(null);

		grid[1][0] = catalog.getString("Name");
		grid[1][1] = catalog.getString("Enabled");
		grid[1][2] = catalog.getString("Status");
		grid[1][3] = catalog.getString("Start");
		grid[1][4] = catalog.getString("End");
		grid[1][5] = catalog.getString("Start");
		grid[1][6] = catalog.getString("Status");

		for(int i = 0; i < tasks.size(); i++) {
			ScheduleTask task = (ScheduleTask) tasks.elementAt(i);
			String name = task.getName();
			TaskActivity activity = (TaskActivity) activities.get(name);

			grid[i + 2][0] = name;
			// The enabled cell is a marker string: ^true^ or ^false^ for own tasks, ^disable^ for
			// foreign rows.
			grid[i + 2][1] = task.isEnabled() ? "^true^" : "^false^";
			grid[i + 2][2] = activity == null ? "" :
				catalog.getString(activity.getLastRunStatus());
			grid[i + 2][3] = activity == null ? "" :
				activity.getFormattedLastRunStart();
			grid[i + 2][4] = activity == null ? "" :
				activity.getFormattedLastRunEnd();
			// The next run is shown only when the scheduler runs, an activity exists and the task
			// is enabled; otherwise the cell is empty.
			grid[i + 2][5] = started && activity != null && task.isEnabled() ?
				activity.getFormattedNextRunStart() : "";
			grid[i + 2][6] = started && activity != null && task.isEnabled() ?
				catalog.getString(activity.getNextRunStatus()) : "";
		}

		Object array[] = new Object[foreign.size()];
		foreign.toArray(array);
		// Only the Object overload matters here, ordering activities by task name. The numeric
		// overloads complete the Comparer interface, with a tolerance of 0.000001 for floating
		// values and plain ordering for integral ones.
		Tool.qsort(array, 0, array.length - 1, true, new Comparer() {
			public int compare(Object o1, Object o2) {
				return Tool.compare(((TaskActivity) o1).getTaskName(),
					((TaskActivity) o2).getTaskName(), true);
			}

			public int compare(double a, double b) {
				if(a - b < -0.000001) {
					return -1;
				}
				else if(a - b > 0.000001) {
					return 1;
				}

				return 0;
			}

			public int compare(float a, float b) {
				if(a - b < -0.000001f) {
					return -1;
				}
				else if(a - b > 0.000001f) {
					return 1;
				}

				return 0;
			}

			public int compare(long a, long b) {
				if(a < b) {
					return -1;
				}
				else if(a > b) {
					return 1;
				}

				return 0;
			}
			
			public int compare(int a, int b) {
				if(a < b) {
					return -1;
				}
				else if(a > b) {
					return 1;
				}

				return 0;
			}
			
			public int compare(short a, short b) {
				if(a < b) {
					return -1;
				}
				else if(a > b) {
					return 1;
				}

				return 0;
			}
		});

		// Foreign rows start right after the header rows and own-task rows.
		int pos = tasks.size() + 2;

		for(int i = 0; i < array.length; i++) {
			TaskActivity activity = (TaskActivity) array[i];
			String name = activity.getTaskName(); 

			grid[pos][0] = name;
			grid[pos][1] = "^disable^";
			grid[pos][2] = catalog.getString(activity.getLastRunStatus());
			grid[pos][3] = activity.getFormattedLastRunStart();
			grid[pos][4] = activity.getFormattedLastRunEnd();
			grid[pos][5] = !started ? "" : activity.getFormattedNextRunStart();
			grid[pos][6] = !started ? "" : catalog.getString(activity.getNextRunStatus());
			pos++;
		}

		writeAJAXResult(getGridModel(grid), response);
	}

	/**
	 * Get and show the task grid data for a user.
	 */
	public synchronized void actionGetUserTasks(HttpServletRequest request,
										 HttpServletResponse response,
										 Hashtable vars) throws Exception {
		// Builds a five-column grid of tasks the principal owns: name, description, last-run
		// status, schedule and permission bits. Conditions are joined with comma and space, and
		// null conditions are skipped. A task that is editable and removable reports 3, and one
		// that is only removable reports 2.
		Principal user = getPrincipal(request);
		Catalog catalog = Catalog.getCatalog(user);
		Vector vector = getScheduleTasks(user);
		manager.refreshScheduleActivities();
		activities = manager.getScheduleActivities();
		// only include the tasks owned by the current user
		Vector tasks = new Vector();

		for(int i = 0; i < vector.size(); i++) {
			ScheduleTask task = (ScheduleTask) vector.elementAt(i);

			// Tasks the principal can see but does not own are left out; ownership is compared by
			// exact name.
			if(Tool.equals(user.getName(), task.getOwner())) {
				tasks.add(task);
			}
		}

		String grid[][] = new String[tasks.size() + 1][5];
		grid[0][0] = catalog.getString("Task");
		grid[0][1] = catalog.getString("Description");
		grid[0][2] = catalog.getString("Status");
		grid[0][3] = catalog.getString("Schedule");
		grid[0][4] = catalog.getString("Action");

		for(int i = 0; i < tasks.size(); i++) {
			ScheduleTask task = (ScheduleTask) tasks.elementAt(i);
			String name = task.getName();
			TaskActivity activity = (TaskActivity) activities.get(name);

			grid[i + 1][0] = name;
			grid[i + 1][1] = task.getDescription() == null ? "" :
							 	task.getDescription();
			grid[i + 1][2] = activity == null ? "" :
				catalog.getString(activity.getLastRunStatus());
			String conds = "";

			for(int j = 0; j < task.getConditionCount(); j++) {
				ScheduleCondition cond = task.getCondition(j);

				if(cond != null) {
					if(conds.length() > 0) {
						conds += ", ";
					}

					conds += cond.toString();
				}
			}

			grid[i + 1][3] = conds;
			int authorization = 0;

			if(task.isEditable()) {
				authorization |= TASK_EDITABLE;
			}

			if(task.isRemovable()) {
				authorization |= TASK_REMOVABLE;
			}

			grid[i + 1][4] = authorization + "";
		}

		writeAJAXResult(getGridModel(grid), response);
	}

	/**
	 * New a task.
	 */
	public synchronized void actionNewTask(HttpServletRequest request,
									  HttpServletResponse response,
									  Hashtable vars) throws Exception {
		// Names the task with the first free number. Without security the result is Task1, Task2
		// and so on. With security the user name and a colon come first, so for user u with
		// u:Task1 taken the result is u:Task2. The new task gets one time condition from
		// TimeCondition.at(1, 30, 0) with interval 1.
		Principal user = getPrincipal(request);
		String name = isSecurityEnabled() ? user.getName() + ":Task" : "Task";

		for(int i = 1; i < Integer.MAX_VALUE; ++i) {
			if(manager.getScheduleTask(name + i) == null) {
				name += i;
				break;
			}
		}

		ScheduleTask task = new ScheduleTask(name);
		TimeCondition cond = TimeCondition.at(1, 30, 0);
		cond.setInterval(1);
		task.addCondition(cond);
		AuditDAO dao = null;
		ActionRecord record = null;

		// Audit applies only to viewer sessions. A non-null user must be an XPrincipal or the cast
		// throws, while a null user gets a generated session id.
		if(isViewer()) {
			dao = AuditDAOManager.getAuditDAO();
			String sessionID = (user == null) ?
					XSessionService.createSessionID("usr_", name) :
					((XPrincipal) user).getSessionID();

			record = new ActionRecord(sessionID, "create",
						name, "task", new Date(System.currentTimeMillis()),
						"failure", null);
		}

		// The record starts as failure and turns to success only after the store succeeds. It is
		// inserted in finally, so a failed create is logged as well.
		try {
			manager.setScheduleTask(name, task, user);

			if(record != null) {
				record.setActionStatus("success");
			}
		}
		catch(Exception e) {
			if(record != null) {
				record.setActionStatus("failure");
				record.setActionError(e.getMessage());
			}

			throw e;
		}
		finally {
			if(dao != null && record != null) {
				record.executeInsert(dao);
			}
		}

		// Replies with an entry for the new task marked editable and removable.
		writeAJAXResult(new Entry(name, "task", null, false, true, true), response);
	}

	/**
	 * Enable, disable a task.
	 */
	public synchronized void actionSetEnabled(HttpServletRequest request,
					  HttpServletResponse response, Hashtable vars)
		throws Exception
	{
		// Reads taskName and enable from the posted XML container; only the exact text true
		// enables. The task lookup result is used directly, so the name must exist.
		XMLContainer container = createContainer(request);
		String task = (String) container.get("taskName");
		String enabled = (String) container.get("enable");
		ScheduleTask scheduleTask = manager.getScheduleTask(task);
		scheduleTask.setEnabled("true".equals(enabled));
		saveTask(task, scheduleTask, request);
		writeAJAXResult(null, response);
	}

	/**
	 * Run tasks.
	 */
	public synchronized void actionRunTask(HttpServletRequest request,
				  HttpServletResponse response, Hashtable vars)
		throws Exception
	{
		// Runs tasks item0 to item(count-1) immediately. It stops at the first disabled task or
		// failed start and reports that error; tasks earlier in the list have already been
		// started. On success the reply waits 3 seconds. The audit record names only item0.
		XMLContainer container = createContainer(request);
		Principal user = getPrincipal(request);
		Catalog catalog = Catalog.getCatalog(user);
		ScheduleClient client = ScheduleClient.getScheduleClient();
		String error = null;
		int elem = Integer.parseInt((String) container.get("count"));
		String task = (String) container.get("item0");

		if(!client.isRunning()) {
			error = catalog.getString("em.scheduler.notStarted");
		}
		else {
			for(int i = 0; i < elem; ++i) {
				String taskName = (String) container.get("item" + i);
				ScheduleTask scheduleTask = manager.getScheduleTask(taskName);

				// A null item is skipped. A name with no task still goes to runNow, because only
				// an existing disabled task is rejected.
				if(taskName != null) {
					if(scheduleTask != null && !scheduleTask.isEnabled()) {
						error = catalog.getString(
									"em.scheduler.startDisabledTask",
									scheduleTask.getName());
						break;
					}

					try {
						client.runNow(taskName);
					}
					catch(Throwable ex) {
						SreeLog.print(ex, SreeLog.TRACE);
						error = catalog.getString("em.scheduler.startFailed",
													  taskName);
						break;
					}
				}
			}
		}

		AuditDAO dao = null;
		ActionRecord record = null;

		if(isViewer()) {
			dao = AuditDAOManager.getAuditDAO();
			String sessionID = (user == null) ?
					XSessionService.createSessionID("usr_", null) :
					((XPrincipal) user).getSessionID();

			record = new ActionRecord(sessionID, "run",
						task, "task", new Date(System.currentTimeMillis()),
						"", null);
		}

		// The reply is sent before the audit record is finished and inserted.
		if(error != null) {
			writeAJAXResult(error, response);

			if(record != null) {
				record.setActionStatus("failure");
				record.setActionError(error);
			}
		}
		else {
			try {
				Thread.currentThread().sleep(3000); // wait for ui update
			}
			catch(Exception e) {
			}

			writeAJAXResult(null, response);

			if(record != null) {
				record.setActionStatus("success");
				record.setActionError(catalog.getString("em.task.runStatus"));
			}
		}

		if(dao != null && record != null) {
			record.executeInsert(dao);
		}
	}

	/**
	 * Stop tasks.
	 */
	public synchronized void actionStopTask(HttpServletRequest request,
				  HttpServletResponse response, Hashtable vars)
		throws Exception
	{
		// Stops tasks item0 to item(count-1) with the same rules as actionRunTask: it halts at the
		// first disabled task or failure and waits 3 seconds on success. It writes no audit
		// record.
		XMLContainer container = createContainer(request);
		Catalog catalog = Catalog.getCatalog(getPrincipal(request));
		ScheduleClient client = ScheduleClient.getScheduleClient();
		String error = null;
		int elem = Integer.parseInt((String) container.get("count"));

		if(!client.isRunning()) {
			error = catalog.getString("em.scheduler.notStarted");
		}
		else {
			for(int i = 0; i < elem; ++i) {
				String task = (String) container.get("item" + i);
				ScheduleTask scheduleTask = manager.getScheduleTask(task);

				if(task != null) {
					if(scheduleTask != null && !scheduleTask.isEnabled()) {
						error = catalog.getString("em.scheduler.stopDisabledTask",
														 scheduleTask.getName());
						break;
					}

					try {
						client.stopNow(task);
					}
					catch(Throwable ex) {
						ex.printStackTrace();
						SreeLog.print(ex, SreeLog.TRACE);
						error = catalog.getString("em.scheduler.stopFailed",
													  task);
						break;
					}
				}
			}
		}

		if(error != null) {
			writeAJAXResult(error, response);
		}
		else {
			try {
				Thread.currentThread().sleep(3000); // wait for ui update
			}
			catch(Exception e) {
			}

			writeAJAXResult(null, response);
		}
	}

	/**
	 * Delete tasks.
	 */
	public synchronized void actionDeleteTask(HttpServletRequest request,
				  HttpServletResponse response, Hashtable vars)
		throws Exception
	{
		// Deletes a task only if no other task of the principal depends on it; otherwise it
		// replies with the removeDependency message. Only dependencies among the principal's own
		// visible tasks are checked. A viewer session audits the attempt either way.
		XMLContainer container = createContainer(request);
		Principal user = getPrincipal(request);
		Catalog catalog = Catalog.getCatalog(user);
		Vector vector = getScheduleTasks(user);
		String task = (String) container.get("taskName");
		// hasDependency removes this task from vector, so its own dependency list is not counted.
		boolean dependency = hasDependency(vector, task);
		AuditDAO dao = null;
		ActionRecord record = null;

		if(isViewer()) {
			dao = AuditDAOManager.getAuditDAO();
			String sessionID = (user == null) ?
					XSessionService.createSessionID("usr_", task) :
					((XPrincipal) user).getSessionID();

			record = new ActionRecord(sessionID, "delete",
						task, "task", new Date(System.currentTimeMillis()),
						"failure", null);
		}

		try {
			// only delete the task when no other task depends on it
			if(!dependency) {
				manager.removeScheduleTask(task, user);

				if(record != null) {
					record.setActionStatus("success");
				}

				writeAJAXResult(new Entry(task, "task", null, false, true, true), response);
			}
			else {
				if(record != null) {
					record.setActionStatus("failure");
					record.setActionError(catalog.getString("em.schedule.task.removeDependency", task));
				}

				writeAJAXResult(catalog.getString("em.schedule.task.removeDependency", task), response);
			}
		}
		catch(Exception e) {
			if(record != null) {
				record.setActionStatus("failure");
				record.setActionError(e.getMessage());
			}

			throw e;
		}
		finally {
			if(dao != null && record != null) {
				record.executeInsert(dao);
			}
		}
	}

	/**
	 * Show task panel.
	 */
	public void actionShowTaskPanel(HttpServletRequest request,
									  HttpServletResponse response,
									  Hashtable vars) throws Exception {
		// Decoding then re-encoding gives the template one consistent encoded name whatever
		// encoding the parameter arrived in.
		String name = Tool.byteDecode(request.getParameter("task"));
		vars.put("taskName", Tool.byteEncode(name));
		showPage("/fendato/sree/adm/markup/schedule_task.html", response, vars);
	}

	/**
	 * Show conditions.
	 */
	public void actionShowConditions(HttpServletRequest request,
									 HttpServletResponse response,
									 Hashtable vars) throws Exception {
		// Fills the condition editor. It supplies days 1 to 29 plus two month-end choices, weekday
		// and week-of-month lists, the other tasks as dependency candidates and the user condition
		// classes listed in replet.viewer.conditions. The candidates come from the tasks field set
		// by initVars, minus the task being edited.
		String task = Tool.byteDecode(request.getParameter("task"));

		if(task != null) {
			ScheduleTask scheduleTask = manager.getScheduleTask(task);

			if(scheduleTask != null) {
				int conditionsCount = scheduleTask.getConditionCount();
				vars.put("condsCount", conditionsCount + "");
			}
		}

		vars.put("name", Tool.byteEncode(task));
		vars.put("type", "task");
		String days[] = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10",
						 "11","12", "13", "14", "15", "16", "17", "18", "19",
						 "20", "21", "22", "23", "24", "25", "26", "27", "28",
						 "29", "Day before last day", "Last day of month"};
		vars.put("days", days);
		vars.put("days.text", Tool.getInterString(days));
		String weekdays[] = {"Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday"};
		vars.put("weekDays", weekdays);
		vars.put("weekDays.text", Tool.getInterString(weekdays));
		String weeks[] = {"1st","2nd","3rd","4th","5th"};
		vars.put("weeks", weeks);
		vars.put("weeks.text", Tool.getInterString(weeks));
		Vector tmp_tasks = new Vector();

		for(int i = 0; i < tasks.size(); i ++) {
			String temp = ((ScheduleTask) tasks.elementAt(i)).getName();

			if(!(temp.equals(task))) {
				tmp_tasks.add(temp);
			}
		}

		String dependncy_tasks[] = new String[tmp_tasks.size()];
		tmp_tasks.toArray(dependncy_tasks);
		String conditions[] = Tool.split(
			SreeEnv.getProperty("replet.viewer.conditions", ""), ",");
		ArrayList list = new ArrayList();
		ArrayList text = new ArrayList();

		// Each listed class is created only to read its label. A class that cannot be found is
		// logged at info level and left out. Other failures, such as a class that is not a
		// UserCondition, propagate to process.
		for(int i = 0; i < conditions.length; i++) {
			String locale = "";

			try {
				UserCondition cond = (UserCondition) Class.forName(
										conditions[i]).newInstance();
				text.add(cond.getLabel());
				list.add(conditions[i]);
			} catch(ClassNotFoundException exc) {
				SreeLog.print(exc, SreeLog.INFO);
			}
		}

		vars.put("condition", list.toArray());
		vars.put("condition.text", text.toArray());
		vars.put("tasks", dependncy_tasks);
		Calendar cal = Calendar.getInstance();
		// Server time zone and date let the page show which clock conditions use.
		vars.put("zone", cal.getTimeZone().getDisplayName());
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		vars.put("serverdate", dateFormat.format(new java.util.Date()));
		showPage("/fendato/sree/adm/markup/schedule_conditions.html",
					   response, vars);
	}

	/**
	 * Show actions.
	 */
	public void actionShowActions(HttpServletRequest request,
								  HttpServletResponse response,
								  Hashtable vars) throws Exception {
		// Fills the action editor. It loads readable replets (file replets are skipped, and
		// invisible ones are hidden from viewers), lists bursting replets a second time as burst
		// reports, and adds mail and save-to-disk formats, visible archive formats sorted by
		// label, writable folders, printers, security flags and configured user action classes.
		Principal user = getPrincipal(request);
		Catalog catalog = Catalog.getCatalog(user);
		Catalog c = Catalog.getCatalog(user, Catalog.REPORT);
		String task = Tool.byteDecode(request.getParameter("task"));
		ScheduleTask scheduleTask = null;

		if(task != null) {
			scheduleTask = manager.getScheduleTask(task);

			if(scheduleTask != null) {
				int actionsCount = scheduleTask.getActionCount();
				vars.put("actionsCount", actionsCount + "");
			}
		}

		vars.put("task", Tool.byteEncode(task));
		vars.put("type", "task");
		RepositoryEntry[] entryList = engine.getReplets(user, "r");
		Vector replet_list = new Vector(), replet_value = new Vector(),
			replet_text = new Vector();
		// The empty first entry lets the page show no replet selected.
		replet_list.add(""); // add default empty replet
		replet_value.add("");
		replet_text.add("");
		Vector burstlist = new Vector(), burst_value = new Vector(),
			burst_text = new Vector();

		for(int i = 0; i < entryList.length; i++) {
			RepletEntry entry = (RepletEntry) entryList[i];

			if(!entry.isVisible() && (isViewer())) {
				continue;
			}

			if(entry.isFileReplet()) {
				continue;
			}

			String path = entry.getPath();

			// A bursting replet appears in both lists, not only in the burst list.
			if (entry.isBursting()) {
				burstlist.add(entry);
				burst_value.add(path);
				burst_text.add(localize(path, catalog, c));
			}

			replet_list.add(entry);
			replet_value.add(path);
			replet_text.add(localize(path, catalog, c));
		}

		vars.put("replets", replet_list);
		vars.put("replets.values", replet_value);
		vars.put("replets.text", replet_text);
		vars.put("burstReports", burstlist);
		vars.put("burstReports.values", burst_value);
		vars.put("burstReports.text", burst_text);
		// mail format
		int[] types = Builder.getSupportedExportTypes();
		Vector mailFormats = new Vector(), mailFormatValues = new Vector();

		for(int i = 0; i < types.length; i++) {
			ExportType etype = Builder.getExportType(types[i]);

			if(etype.isMailSupported()) {
				String value = etype.getFormatOption();
				mailFormats.add(etype.getDescription());
				mailFormatValues.add(value);
			}
		}

		vars.put("mailFormats", mailFormats);
		vars.put("mailFormats.values", mailFormatValues);

		// folder list
		try {
			// A failure listing folders is logged and the page still renders without folder lists.
			RepositoryEntry[] folderList = engine.getFolders(user, "w");
			String folderArr[] = new String[folderList.length];
			String folderArr_text[] = new String[folderList.length];

			// parse the folder entries to a String array
			for(int i = 0; i < folderList.length; i++) {
				folderArr[i] = folderList[i].getPath();
				folderArr_text[i] = localize(folderArr[i], catalog, c);
			}

			vars.put("folders", folderArr);
			vars.put("folders.text", folderArr_text);
			// existFolders is the ^-joined folder list, byte-encoded for the page.
			vars.put("existFolders", Tool.byteEncode(Tool.arrayToString(folderArr, "^")));
		}
		catch(Exception e) {
			SreeLog.print(e, SreeLog.ERROR);
		}

		// format option
		ReportDataDescriptor[] descs = ReportDataDescriptor.getDescriptors();
		// Sorted by label so the archive format choices appear in alphabetical order.
		Arrays.sort(descs, new Comparator() {
			public int compare(Object o1, Object o2) {
				ReportDataDescriptor d1 = (ReportDataDescriptor) o1;
				ReportDataDescriptor d2 = (ReportDataDescriptor) o2;
				return d1.label.compareTo(d2.label);
			}
		});

		List formats = new ArrayList();
		List values = new ArrayList();

		for(int i = 0; i < descs.length; i++) {
			if(descs[i].visible) {
				formats.add(descs[i].label);
				values.add(descs[i].format + "");
			}
		}

		String[] formatArr = new String[formats.size()];
		String[] valueArr = new String[values.size()];
		formats.toArray(formatArr);
		values.toArray(valueArr);
		vars.put("archiveFormats", formatArr);
		vars.put("archiveFormats.values", valueArr);

		// save to disk
		Vector formats2 = new Vector(), values2 = new Vector();

		for(int i = 0; i < types.length; i++) {
			ExportType etype = Builder.getExportType(types[i]);

			if(etype.isExportSupported()) {
				int id = etype.getFormatId();

				if(id == 5 || id == 10) {
					continue;
				}

				formats2.add(etype.getDescription());
				values2.add(etype.getFormatId() + "");
			}
		}

		String formatArr2[] = new String[formats2.size()];
		String valueArr2[] = new String[values2.size()];
		formats2.copyInto(formatArr2);
		values2.copyInto(valueArr2);
		vars.put("saveFiles", formatArr2);
		vars.put("saveFiles.values", valueArr2);

		// printer list
		vars.put("printers", getPrinters());

		// display parameters
		String security = SreeEnv.getProperty("security.provider");

		if(security == null || security.length() == 0) {
			vars.put("NO_SECURITY", "true");
		}
		else {
			boolean admin = false;

			// The admin check uses the task's run-as user, or its owner when none is set. Without
			// a task, admin stays false and the page gets END_USER.
			if(scheduleTask != null) {
				admin = SUtil.isAdmin(scheduleTask.getUser() != null ?
					scheduleTask.getUser() : scheduleTask.getOwner());
			}

			// Viewers, and anyone editing a task that does not run as an administrator, get
			// END_USER carrying their encoded name.
			if(isViewer() || admin == false) {
				vars.put("END_USER", Tool.byteEncode(user.getName()));
			}
			else {
				vars.put("ADMIN_VISIBLE", "true");
			}
		}

		if(SUtil.isAdmin(user)) {
			vars.put("ADMINISTRATOR", "true");
		}

		vars.put("from", SreeEnv.getProperty("mail.from.address",
											 "noreply@mail.example"));
		// Delivery options are judged with admin rights for any non-viewer session, whatever the
		// task's user.
		fetchDisplayParameters(vars, !isViewer());
		vars.put("reportEnabled", Tool.isComponentAvailable("Report") + "");
		String viewerURL = SreeEnv.getProperty("replet.repository.servlet");
		// The portal URL comes from replet.repository.servlet, else replet.repository.url. With
		// neither set, a script alert is written and the method returns without the actions page.
		viewerURL = (viewerURL != null) ? viewerURL : SreeEnv.getProperty("replet.repository.url");

		if (viewerURL == null) {
			String msg = "Report Portal URL isn't set properly, please check";
			msg = "<script>alert(\"" + msg + "\");</script>";
			response.getOutputStream().write(msg.getBytes());
			return;
		}

		String actions[] = Tool.split(SreeEnv.getProperty
			("replet.viewer.schedule.actions", ""), ",");
		ArrayList list = new ArrayList();
		ArrayList text = new ArrayList();

		// User action classes are loaded the same way as user conditions; classes that are not
		// found are logged and skipped.
		for(int i = 0; i < actions.length; i++) {
			String locale = "";

			try {
				UserAction action = (UserAction) Class.forName(
					actions[i]).newInstance();
				text.add(action.getLabel());
				list.add(actions[i]);
			} catch(ClassNotFoundException exc) {
				SreeLog.print(exc, SreeLog.INFO);
			}
		}

		vars.put("actions", list.toArray());
		vars.put("actions.text", text.toArray());
		vars.put("VIEWER_SERVLET", viewerURL);
		vars.put("USERID", Tool.byteEncode(user.getName()));
		showPage("/fendato/sree/adm/markup/schedule_task_actions.html", response, vars);
	}

	/**
	 * Show options.
	 */
	public void actionShowOptions(HttpServletRequest request,
								  HttpServletResponse response, Hashtable vars)
		throws Exception
	{
		// An administrator outside viewer mode may pick any user to run the task as. That list
		// holds the sorted users with an empty first entry. Everyone else can only pick their own
		// name. Locale codes come from locale.available split on colons, and a code missing from
		// the locale properties gets a null label.
		Principal user = getPrincipal(request);
		vars.put("task", Tool.byteEncode(Tool.byteDecode(request.getParameter("task"))));
		String[] execute = null;

		if(!isViewer() && SUtil.isAdmin(user)) {
			vars.put("adminName", user.getName());
			String str[] = SecurityEngine.getSecurity().getUsers();
			Tool.qsort(str, true);
			execute = new String[str.length + 1];
			execute[0] = "";
			System.arraycopy(str, 0, execute, 1, str.length);
		}
		else {
			execute = new String[] {user.getName()};
		}

		vars.put("execute", execute);
		vars.put("execute.text", Tool.getInterString(execute));
		// locale options
		String[] availables = Tool.split(SreeEnv.getProperty("locale.available",
													 ""), ":");
		Properties descs = SUtil.loadLocaleProperties();
		String[] availables2 = new String[availables.length];

		for(int i = 0; i < availables.length; i++) {
			availables2[i] = descs.getProperty(availables[i]);
		}

		vars.put("locales", availables);
		vars.put("locales.text", availables2);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		vars.put("serverdate", dateFormat.format(new java.util.Date()));
		showPage("/fendato/sree/adm/markup/schedule_task_options.html", response, vars);
	}

	/**
	 * Get task's conditions as grid.
	 */
	public void actionGetConditions(HttpServletRequest request,
									HttpServletResponse response,
									Hashtable vars) throws Exception {
		// Replies with a one-column grid: a header, then each condition's toString in task order.
		// An empty or unknown task name throws a localized error.
		XMLContainer container = createContainer(request);
		String name = (String) container.get("name");
		Catalog catalog = Catalog.getCatalog(getPrincipal(request));

		if(name == null || name.equals("")) {
			throw new Exception(catalog.getString("em.scheduler.emptyTaskName"));
		}

		ScheduleTask task = manager.getScheduleTask(name);

		if(task == null) {
			throw new Exception(catalog.getString("em.scheduler.taskNotFound",
												  name));
		}

		String[][] grid = null;
		grid = new String[task.getConditionCount() + 1][1];
		grid[0][0] = catalog.getString("Condition");

		for(int i = 0; i < task.getConditionCount(); ++i) {
			ScheduleCondition cond = task.getCondition(i);
			grid[i + 1][0] = cond.toString();
		}

		writeAJAXResult(getGridModel(grid), response);
	}

	/**
	 * Get task's actions as grid.
	 */
	public void actionGetActions(HttpServletRequest request,
								 HttpServletResponse response, Hashtable vars)
		throws Exception
	{
		// Replies with a one-column grid of action labels. For replet and burst actions the text
		// after the first colon and the following character is treated as a replet path and
		// localized. For example, X: a/b keeps X: and localizes a/b.
		XMLContainer container = createContainer(request);
		String name = (String) container.get("task");
		Principal user = getPrincipal(request);
		Catalog catalog = Catalog.getCatalog(user);
		Catalog c = Catalog.getCatalog(user, Catalog.REPORT);

		if(name == null || name.equals("")) {
			throw new Exception(catalog.getString("em.scheduler.emptyTaskName"));
		}

		ScheduleTask task = manager.getScheduleTask(name);

		if(task == null) {
			throw new Exception(catalog.getString("em.scheduler.taskNotFound",
												  name));
		}

		String[][] grid = null;
		String label = "";
		grid = new String[task.getActionCount() + 1][1];
		grid[0][0] = catalog.getString("Action");

		for(int i = 0; i < task.getActionCount(); ++i) {
			ScheduleAction action = task.getAction(i);
			label = action.toString();

			if(action instanceof RepletAction ||
			   action instanceof BurstAction) {
				int index1 = label.indexOf(":") + 2;
				String repletname = label.substring(index1);
				repletname = localize(repletname, catalog, c);
				label = label.substring(0, index1) + repletname;
			}

			grid[i + 1][0] = label;
		}

		writeAJAXResult(getGridModel(grid), response);
	}

	/**
	 * Get options.
	 */
	public void actionGetTaskOptions(HttpServletRequest request,
									 HttpServletResponse response,
									 Hashtable vars)
		throws Exception
	{
		// Sends the task options as an XML container. Dates go out as epoch milliseconds, and
		// absent dates, user, owner and locale are left out rather than sent empty.
		XMLContainer container = createContainer(request);
		String name = (String) container.get("task");
		Catalog catalog = Catalog.getCatalog(getPrincipal(request));

		if(name == null || name.equals("")) {
			throw new Exception(catalog.getString("em.scheduler.emptyTaskName"));
		}

		ScheduleTask task = manager.getScheduleTask(name);

		if(task == null) {
			throw new Exception(catalog.getString("em.scheduler.taskNotFound", name));
		}

		XMLContainer xml = new XMLContainer();
		xml.put("enabled", task.isEnabled() + "");
		xml.put("delNotRun", task.isDeleteIfNoMoreRun() + "");

		if(task.getStartDate() != null) {
			xml.put("startFrom", task.getStartDate().getTime() + "");
		}

		if(task.getEndDate() != null) {
			xml.put("stopOn", task.getEndDate().getTime() + "");
		}

		if(task.getUser() != null) {
			xml.put("user", task.getUser());
		}

		if(task.getOwner() != null) {
			xml.put("owner", task.getOwner());
		}

		if(task.getLocale() != null) {
			xml.put("locale", task.getLocale());
		}

		writeAJAXResult(xml, response);
	}

	/**
	 * Set options.
	 */
	public void actionSetTaskOptions(HttpServletRequest request,
									 HttpServletResponse response,
									 Hashtable vars)
		throws Exception
	{
		// Sets options from the posted container; only the exact text true turns a flag on. A
		// missing startFrom or stopOn clears that date. Dates are parsed as epoch milliseconds,
		// the form actionGetTaskOptions sends. user and locale take whatever was sent, null
		// included.
		XMLContainer container = createContainer(request);
		String name = (String) container.get("task");
		Catalog catalog = Catalog.getCatalog(getPrincipal(request));

		if(name == null || name.equals("")) {
			throw new Exception(catalog.getString("em.scheduler.emptyTaskName"));
		}

		ScheduleTask task = manager.getScheduleTask(name);

		if(task == null) {
			throw new Exception(catalog.getString("em.scheduler.taskNotFound", name));
		}

		task.setEnabled("true".equals(container.get("enabled")));
		task.setDeleteIfNoMoreRun("true".equals(container.get("delNotRun")));

		String startFrom = (String) container.get("startFrom");

		if(startFrom != null) {
			long date = Long.parseLong(startFrom);
			task.setStartDate(new java.util.Date(date));
		}
		else {
			task.setStartDate(null);
		}

		String stopOn = (String) container.get("stopOn");

		if(stopOn != null) {
			long date = Long.parseLong(stopOn);
			task.setEndDate(new java.util.Date(date));
		}
		else {
			task.setEndDate(null);
		}

		task.setUser((String) container.get("user"));
		task.setLocale((String) container.get("locale"));
		saveTask(name, task, request);
		writeAJAXResult(null, response);
	}

	/**
	 * Show the replet action e-mails page.
	 */
	public void actionEidtRepletEmails(HttpServletRequest request,
									   HttpServletResponse response,
									   Hashtable vars) throws Exception {
		// Passes oldUsers through unchanged to the replet e-mail dialog.
		vars.put("oldUsers", request.getParameter("oldUsers"));
		showPage("/fendato/sree/adm/markup/schedule_report_action_getEmails.html", response, vars);
	}

	/**
	 * Show the burst action e-mails page.
	 */
	public void actionEidtBurstEmails(HttpServletRequest request,
									  HttpServletResponse response, Hashtable vars)
		throws Exception
	{
		// Sends the present parameters back to the dialog, re-encoded. Absent ones stay out of
		// vars, so the template sees them as unset.
		String emails = Tool.byteDecode(request.getParameter("emails"));
		String previous = Tool.byteDecode(request.getParameter("prefix"));
		String source = Tool.byteDecode(request.getParameter("source"));
		String type = request.getParameter("type");
		String user = Tool.byteDecode(request.getParameter("userColumn"));
		String email = Tool.byteDecode(request.getParameter("emailColumn"));

		if(emails != null) {
			vars.put("emails", Tool.byteEncode(emails));
		}

		if(previous != null) {
			vars.put("prefix", Tool.byteEncode(previous));
		}

		if(source != null) {
			vars.put("source", Tool.byteEncode(source));
		}

		if(type != null) {
			vars.put("type", type);
		}

		if(user != null) {
			vars.put("userColumn", Tool.byteEncode(user));
		}

		if(email != null) {
			vars.put("emailColumn", Tool.byteEncode(email));
		}

		showPage("/fendato/sree/adm/markup/schedule_burst_action_getEmails.html",
				 response, vars);
	}

	/**
	 * Show embedded users dialog.
	 */
	public void actionShowEmbeddedUsers(HttpServletRequest request,
										HttpServletResponse response,
										Hashtable vars) throws Exception {
		// Fills in missing addresses in a comma list of name:mail items. An item u with no mail
		// becomes u plus a colon and the user's first e-mail address when the security provider
		// knows one. The provider is looked up once and reused. With no provider the loop stops
		// and the list stays as sent.
		String emails = Tool.byteDecode(request.getParameter("emails"));

		if(emails != null) {
			SecurityProvider provider = null;
			String[] mails = Tool.split(emails, ",");
			boolean modified = false;

			for(int i = 0; i < mails.length; i++) {
				String item = mails[i].trim();

				// Blank items are skipped but kept in the array, so rejoining keeps their
				// positions.
				if(item.equals("")) {
					continue;
				}

				int index = item.indexOf(":");
				String name = index < 0 ? item : item.substring(0, index);
				String mail = index < 0 ? "" : item.substring(index + 1);

				if(!name.equals("") && mail.equals("")) {
					if(provider == null) {
						try {
							SecurityEngine engine = SecurityEngine.getSecurity();
							provider = engine.getSecurityProvider();

							if(provider == null) {
								break; // no security provider, ignore auto name.
							}
						}
						catch(Exception e) {
							SreeLog.print(e, SreeLog.ERROR);
						}
					}

					Object user = provider.getUser(name);

					if(user != null) {
						String[] ms = ((User) user).getEmails();

						if(ms != null && ms.length > 0 && !ms[0].equals("")) {
							mails[i] = name + ":" + ms[0];
							modified = true;
						}
					}
				}
			}

			// The list is rejoined only when an address was added; otherwise the original text is
			// sent back.
			if(modified) {
				emails = Tool.concat(mails, ',');
			}

			vars.put("emails", Tool.byteEncode(emails));
		}

		showPage("/fendato/sree/adm/markup/schedule_burst_action_embedded.html",
					   response, vars);
	}

	/**
	 * Show query users dialog.
	 */
	public void actionShowQueryUsers(HttpServletRequest request,
									HttpServletResponse response, Hashtable vars)
		throws Exception
	{
		String previous = Tool.byteDecode(request.getParameter("prefix"));
		String source = Tool.byteDecode(request.getParameter("source"));
		String type = request.getParameter("type");
		String user = Tool.byteDecode(request.getParameter("userColumn"));
		String email = Tool.byteDecode(request.getParameter("emailColumn"));

		if(previous != null) {
			vars.put("prefix", Tool.byteEncode(previous));
		}

		if(source != null) {
			vars.put("source", Tool.byteEncode(source));
		}

		if(type != null) {
			vars.put("type", type);
		}

		if(user != null) {
			vars.put("userColumn", Tool.byteEncode(user));
		}

		if(email != null) {
			vars.put("emailColumn", Tool.byteEncode(email));
		}

		showPage("/fendato/sree/adm/markup/schedule_burst_action_query.html",
					   response, vars);
	}

	/**
	 * Get queries structure.
	 */
	public void actionGetQueries(HttpServletRequest request,
				HttpServletResponse response, Hashtable vars) throws Exception
	{
		// Reads a SourceEntry from the posted XML, resolves it in a binding tree for the principal
		// and replies with the sorted children of a folder entry. Any other entry gives an empty
		// array.
		InputStream input = request.getInputStream();
		Element elem = (Element) Tool.parseXML(input).getFirstChild();
		SourceEntry oentry = new SourceEntry();
		oentry.parseXML(elem);

		// pass permission info
		boolean admin = GroupedThread.isThreadAdministrative();

		try {
			// Runs the lookup as a non-administrative thread. The flag is restored in finally, so
			// an error cannot leave the thread's mode changed.
			GroupedThread.setThreadAdministrative(false);
			Principal user = getPrincipal(request);
			BindingTreeModel bmodel = getBindingTreeModel(user);
			BindingTreeModel.Entry entry = oentry.getEntry(bmodel);
			SourceEntry[] children = new SourceEntry[0];

			// a type of -1 marks a folder
			if(entry.getType() == -1) {
				BindingTreeModel.Entry[] entries =
					((BindingTreeModel.Folder) entry).getEntries();
				children = new SourceEntry[entries.length];

				for(int i = 0; i < children.length; i++) {
					children[i] = new SourceEntry(entries[i]);
				}
			}

			Arrays.sort(children);
			writeAJAXResult(children, response);
		}
		finally {
			GroupedThread.setThreadAdministrative(admin);
		}
	}

	/**
	 * Get query columns.
	 */
	public void actionGetQueryColumns(HttpServletRequest request,
									  HttpServletResponse response,
									  Hashtable vars) throws Exception {
		// For a query entry the columns are the output type's children, named by alias when set.
		// For a logical model they are each entity's attributes, written as entity.attribute.
		// Duplicates are dropped, and a parallel list holds catalog-translated labels. Any other
		// entry type fails with invalidSource.
		Principal user = getPrincipal(request);
		Catalog catalog = Catalog.getCatalog(user,
											 Catalog.REPORT);
		InputStream input = request.getInputStream();
		Element elem = (Element) Tool.parseXML(input).getFirstChild();
		SourceEntry oentry = new SourceEntry();
		// Encoding is on only while parsing, then switched off so the entry is used in plain form.
		oentry.setEncoding(true);
		oentry.parseXML(elem);
		oentry.setEncoding(false);

		BindingTreeModel bmodel = getBindingTreeModel(user);
		BindingTreeModel.Entry entry = oentry.getEntry(bmodel);
		DesignSession dsession = DesignSession.getDesignSession();
		ArrayList list = new ArrayList();
		ArrayList list2 = new ArrayList();

		// query source
		if (entry instanceof BindingTreeModel.QueryEntry) {
			XTypeNode type = dsession.getOutputType(entry.getName(), null,
													false, user);

			// A null output type gives no columns rather than an error.
			for(int i = 0; type != null && i < type.getChildCount(); i++) {
				XNode child = type.getChild(i);
				Object name = child.getAttribute("alias");
				name = (name == null) ? child.getName() : name;

				if(!list.contains(name)) {
					list.add(name);
					list2.add(catalog.getString(name + ""));
				}
			}
		}
		else if(entry instanceof BindingTreeModel.LogicalModelEntry) {
			String source = entry.getDataSource();
			String ltable = entry.getName();
			String[] tables = XUtil.getEntities(source, ltable, user);

			for(int i = 0; i < tables.length; i++) {
				XAttribute[] attrs = XUtil.getAttributes(source, ltable,
														 tables[i], user);

				for(int j = 0; j < attrs.length; j++) {
					String name = tables[i] + "." + attrs[j].getName();

					if(!list.contains(name)) {
						list.add(name);
						list2.add(catalog.getString(tables[i]) +
								  "." + catalog.getString(attrs[j].getName()));
					}
				}
			}
		}
		else {
			throw new Exception(Catalog.getCatalog(user).
				getString("em.scheduler.burstAction.invalidSource"));
		}

		XMLContainer xml = new XMLContainer();
		xml.put("columns", Tool.arrayToString(list.toArray()));
		xml.put("localColumns", Tool.arrayToString(list2.toArray()));
		writeAJAXResult(xml, response);
	}

	/**
	 * Get selected query path.
	 */
	public void actionGetSelectedPath(HttpServletRequest request,
									  HttpServletResponse response,
									  Hashtable vars) throws Exception {
		// Replies with the chain of tree entries from the root to the posted entry. An entry not
		// found in the tree gets the localized queryNotFound message instead.
		Principal user = getPrincipal(request);
		InputStream input = request.getInputStream();
		Element elem = (Element) Tool.parseXML(input).getFirstChild();
		SourceEntry oentry = new SourceEntry();
		oentry.setEncoding(true);
		oentry.parseXML(elem);
		oentry.setEncoding(false);

		BindingTreeModel bmodel = getBindingTreeModel(user);
		BindingTreeModel.Entry entry = oentry.getEntry(bmodel);

		if(entry == null) {
			String str = Catalog.getCatalog().getString(
				"common.composition.queryNotFound", oentry.getName());
			writeAJAXResult(str, response);
			return;
		}

		Object[] path = bmodel.getTreePath(entry).getPath();
		SourceEntry[] entries = new SourceEntry[path.length];

		for(int i = 0; i < entries.length; i++) {
			entries[i] = new SourceEntry((BindingTreeModel.Entry) path[i]);
		}

		writeAJAXResult(entries, response);
	}

	/**
	 * Get a condition.
	 */
	public void actionGetTaskCondition(HttpServletRequest request,
									 HttpServletResponse response,
									 Hashtable vars)
		throws Exception
	{
		// Time and completion conditions serialise themselves. Any other condition is cast to
		// UserCondition and wrapped as a User Condition element carrying its class name around its
		// replet request. A missing index counts as -1 and is rejected.
		Catalog catalog = Catalog.getCatalog(getPrincipal(request));
		XMLContainer container = createContainer(request);
		String name = (String) container.get("name");
		String index = (String) container.get("index");
		int idx = index == null ? -1 : Integer.parseInt(index);

		if(idx < 0) {
			throw new Exception(
				catalog.getString("em.scheduler.invalidConditionIndex"));
		}

		if(name == null || name.equals("")) {
			throw new Exception(
				catalog.getString("em.scheduler.emptyTaskName"));
		}

		ScheduleTask task = manager.getScheduleTask(name);

		if(task == null) {
			throw new Exception(
				catalog.getString("em.scheduler.taskNotFound", name));
		}

		ScheduleCondition cond = task.getCondition(idx);

		if(cond instanceof TimeCondition ||
		   cond instanceof CompletionCondition) {
			writeAJAXResult(cond, response);
		}
		else {
			final String className = cond.getClass().getName();
			final RepletRequest rr = ((UserCondition) cond).getRepletRequest();
			XMLSerializable info = new XMLSerializable() {
				public void writeXML(PrintWriter writer) {
					writer.write("<Condition type=\"User\" className=\"" +
						className + "\">");
					rr.writeXML(writer);
					writer.write("</Condition>");
				}

				public void parseXML(Element tag) throws Exception {}
			};

			writeAJAXResult(info, response);
		}
	}

	/**
	 * Get an action.
	 */
	public void actionGetTaskAction(HttpServletRequest request,
								 HttpServletResponse response,
								 Hashtable vars)
		throws Exception
	{
		// Same as actionGetTaskCondition but for actions. It reads the task name from task instead
		// of name and reuses the invalidConditionIndex message for a bad index.
		Catalog catalog = Catalog.getCatalog(getPrincipal(request));
		XMLContainer container = createContainer(request);
		String name = (String) container.get("task");
		String index = (String) container.get("index");
		int idx = index == null ? -1 : Integer.parseInt(index);

		if(idx < 0) {
			throw new Exception(
				catalog.getString("em.scheduler.invalidConditionIndex"));
		}

		if(name == null || name.equals("")) {
			throw new Exception(
				catalog.getString("em.scheduler.emptyTaskName"));
		}

		ScheduleTask task = manager.getScheduleTask(name);

		if(task == null) {
			throw new Exception(
				catalog.getString("em.scheduler.taskNotFound", name));
		}

		ScheduleAction action = task.getAction(idx);

		if(action instanceof RepletAction ||
		   action instanceof BurstAction) {
			writeAJAXResult(action, response);
		}
		else {
			final String className = action.getClass().getName();
			final RepletRequest rr = ((UserAction) action).getRepletRequest();
			XMLSerializable info = new XMLSerializable() {
				public void writeXML(PrintWriter writer) {
					writer.write("<Action type=\"User\" className=\"" +
						className + "\">");
					rr.writeXML(writer);
					writer.write("</Action>");
				}

				public void parseXML(Element tag) throws Exception {}
			};

			writeAJAXResult(info, response);
		}
	}

	/**
	 * Set a condition.
	 */
	public void actionSetTaskCondition(HttpServletRequest request,
									   HttpServletResponse response,
									   Hashtable vars)
		throws Exception
	{
		// Edits a clone of the stored task, so a rejected dependency cycle leaves the saved task
		// unchanged; only saveTask replaces it. The Condition child's type selects Completion,
		// User or TimeCondition parsing. A missing index appends the condition, and an index
		// replaces the condition at that position.
		Catalog catalog = Catalog.getCatalog(getPrincipal(request));
		Element elem = getElement(request);
		String name = Tool.getAttribute(elem, "name");
		String index = Tool.getAttribute(elem, "index");
		int idx = index == null ? -1 : Integer.parseInt(index);

		if(name == null || name.equals("")) {
			throw new Exception(
				catalog.getString("em.scheduler.emptyTaskName"));
		}

		ScheduleTask task =
			(ScheduleTask)manager.getScheduleTask(name).clone();

		if(task == null) {
			throw new Exception(catalog.getString(
				"em.scheduler.taskNotFound", name));
		}

		elem = Tool.getChildNodeByTagName(elem, "Condition");

		if(elem == null) {
			throw new Exception(
				catalog.getString("em.scheduler.noCondition"));
		}

		ScheduleCondition cond = null;
		String type = Tool.getAttribute(elem, "type");

		if(type == null) {
			throw new Exception(
				catalog.getString("em.scheduler.timeCondition.typeMissing"));
		}

		String className = null;

		if(type.equals("Completion")) {
			cond = new CompletionCondition();
			((CompletionCondition) cond).parseXML(elem);
		}
		else if(type.equals("User")) {
			className = Tool.getAttribute(elem, "className");

			if(className == null) {
				throw new Exception(catalog.getString(
					"em.scheduler.userCondition.emptyName"));
			}

			try {
				// The class is loaded without running its static initialisers and must be a
				// UserCondition subtype. Any failure in loading, checking or creating becomes the
				// notFindTheClass message.
				Class cls = Class.forName(className, false,
					TaskController.class.getClassLoader());

				if(!UserCondition.class.isAssignableFrom(cls)) {
					throw new ClassCastException(className + " is not a UserCondition");
				}

				cond = (UserCondition) cls.newInstance();
			}
			catch(Throwable exc) {
				throw new Exception(catalog.getString("em.task.notFindTheClass", className));
			}

			Element reqNode = Tool.getChildNodeByTagName(elem, "Request");

			// A user condition without a Request child keeps whatever replet request its
			// constructor set.
			if(reqNode != null) {
				RepletRequest rr = new RepletRequest("create");
				rr.parseXML(reqNode);
				((UserCondition) cond).setRepletRequest(rr);
			}
		}
		else if(type.equals("TimeCondition")){
			cond = new TimeCondition();
			((TimeCondition) cond).parseXML(elem);
		}
		else {
			throw new Exception(catalog.getString("em.scheduler.invalidConditionType"));
		}

		if(idx < 0) {
			task.addCondition(cond);
		}
		else {
			task.setCondition(idx, cond);
		}

		// cyclic
		if(cond instanceof CompletionCondition &&
		    isLoop(((CompletionCondition) cond).getTaskName(), name)) {
			writeAJAXResult(catalog.getString("common.composition.dependencyCycle"), response);
			return;
		}

		saveTask(name, task, request);
		writeAJAXResult(null, response);
	}

	/**
	 * Check if there is a dependency loop between the tasks.
	 */
	private boolean isLoop(String task, String loopTask) {
		// Depth-first walk over getDependency names, starting at task, that returns true once
		// loopTask is reached. Every name reached must exist in the manager, since the lookup
		// result is used directly. There is no visited set, so the stored dependencies must be
		// acyclic for the walk to end.
		ScheduleTask stask = manager.getScheduleTask(task);
		Enumeration post = stask.getDependency();

		while(post.hasMoreElements()) {
			String postTask = (String) post.nextElement();

			if(postTask.equals(loopTask)) {
				return true;
			}

			if(isLoop(postTask, loopTask)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Set an action.
	 */
	public void actionSetTaskAction(HttpServletRequest request,
									 HttpServletResponse response,
									 Hashtable vars)
		throws Exception
	{
		// Unlike the condition setter, it edits the stored task object directly before saveTask.
		// Type User loads a UserAction class the same way conditions do. Burst and Replet parse
		// with encoding switched on only for the parse.
		Catalog catalog = Catalog.getCatalog(getPrincipal(request));
		Element elem = getElement(request);
		String name = Tool.getAttribute(elem, "name");
		String index = Tool.getAttribute(elem, "index");
		int idx = index == null ? -1 : Integer.parseInt(index);

		if(name == null || name.equals("")) {
			throw new Exception(
				catalog.getString("em.scheduler.emptyTaskName"));
		}

		ScheduleTask task = manager.getScheduleTask(name);

		if(task == null) {
			throw new Exception(
				catalog.getString("em.scheduler.taskNotFound", name));
		}

		elem = Tool.getChildNodeByTagName(elem, "Action");

		if(elem == null) {
			throw new Exception(catalog.getString("em.scheduler.noAction"));
		}

		ScheduleAction action = null;
		// The action type is byte-decoded; the condition type in actionSetTaskCondition is read as
		// is.
		String type = Tool.byteDecode(Tool.getAttribute(elem, "type"));

		if(type == null) {
			throw new Exception(
				catalog.getString("em.scheduler.actionTypeMissing"));
		}

		String className = null;

		if(type.equals("User")) {
			className = Tool.getAttribute(elem, "className");

			if(className == null) {
				throw new Exception(catalog.getString("em.scheduler.userAction.emptyName"));
			}

			try {
				Class cls = Class.forName(className, false,
					TaskController.class.getClassLoader());

				if(!UserAction.class.isAssignableFrom(cls)) {
					throw new ClassCastException(className + " is not a UserAction");
				}

				action = (UserAction) cls.newInstance();
			}
			catch(Exception exc) {
				throw new Exception(catalog.getString("em.task.notFindTheActionClass", className));
			}

			Element reqNode = Tool.getChildNodeByTagName(elem, "Request");

			if(reqNode != null) {
				RepletRequest rr = new RepletRequest("create");
				rr.parseXML(reqNode);
				((UserAction) action).setRepletRequest(rr);
			}
		}
		else if(type.equals("Burst")) {
			action = new BurstAction();
			((BurstAction) action).setEncoding(true);
			((BurstAction) action).parseXML(elem);
			((BurstAction) action).setEncoding(false);
		}
		else if(type.equals("Replet")) {
			action = new RepletAction();
			((RepletAction) action).setEncoding(true);
			((RepletAction) action).parseXML(elem);
			((RepletAction) action).setEncoding(false);
		}
		else {
			throw new Exception(catalog.getString("em.scheduler.em.scheduler.invalidActionType"));
		}

		if(idx < 0) {
			task.addAction(action);
		}
		else {
			task.setAction(idx, action);
		}

		saveTask(name, task, request);
		writeAJAXResult(null, response);
	}

	/**
	 * Delete a condition.
	 */
	public void actionDeleteTaskCondition(HttpServletRequest request,
									 HttpServletResponse response,
									 Hashtable vars)
		throws Exception
	{
		// Removes the condition indexes posted as item0 to item(count-1), working from the last
		// posted item back to the first. If the client posts ascending indexes, such as 1 then 3,
		// index 3 goes first and index 1 still points at the right condition. count must be at
		// least 1.
		Catalog catalog = Catalog.getCatalog(getPrincipal(request));
		XMLContainer container = createContainer(request);
		String name = (String) container.get("name");
		String count = (String) container.get("count");
		int ict = count == null ? -1 : Integer.parseInt(count);

		if(name == null || name.equals("")) {
			throw new Exception(
				catalog.getString("em.scheduler.emptyTaskName"));
		}

		ScheduleTask task = manager.getScheduleTask(name);

		if(task == null) {
			throw new Exception(
				catalog.getString("em.scheduler.taskNotFound", name));
		}

		if(ict <= 0) {
			throw new Exception(
				catalog.getString("em.scheduler.invalidConditionIndex"));
		}

		for(int i = ict - 1; i >= 0; --i) {
			task.removeCondition(Integer.parseInt((String) container.get("item" + i)));
		}

		saveTask(name, task, request);
		writeAJAXResult(null, response);
	}

	/**
	 * Delete an action.
	 */
	public void actionDeleteTaskAction(HttpServletRequest request,
									 HttpServletResponse response, Hashtable vars)
		throws Exception
	{
		// Same removal order as actionDeleteTaskCondition. Here a count of 0 is accepted and saves
		// the task unchanged.
		Catalog catalog = Catalog.getCatalog(getPrincipal(request));
		XMLContainer container = createContainer(request);
		String name = (String) container.get("name");
		String count = (String) container.get("count");
		int ict = count == null ? -1 : Integer.parseInt(count);

		if(name == null || name.equals("")) {
			throw new Exception(catalog.getString("em.scheduler.emptyTaskName"));
		}

		ScheduleTask task = manager.getScheduleTask(name);

		if(task == null) {
			throw new Exception(
				catalog.getString("em.scheduler.taskNotFound", name));
		}

		if(ict < 0) {
			throw new Exception(catalog.getString("em.scheduler.invalidActionIndex"));
		}

		for(int i = ict - 1; i >= 0; --i) {
			task.removeAction(Integer.parseInt((String) container.get("item" + i)));
		}

		saveTask(name, task, request);
		writeAJAXResult(null, response);
	}

	/**
	 * Rename a task.
	 */
	public void actionRenameTask(HttpServletRequest request,
								HttpServletResponse response, Hashtable vars)
		throws Exception
	{
		// Rejects the new name if the manager or any schedule extension already has it, or if any
		// task depends on the new or the old name. Renaming a task to its own name is rejected as
		// a duplicate. The task is removed under its old name and then saved under the new one.
		Principal user = getPrincipal(request);
		Catalog catalog = Catalog.getCatalog(user);
		Vector vector = getScheduleTasks(user);
		XMLContainer container = createContainer(request);
		String oldName = (String) container.get("oldName");
		String newName = (String) container.get("newName");

		if(oldName == null || oldName.equals("") || newName == null ||
			newName.equals(""))
		{
			throw new Exception(catalog.getString("em.scheduler.emptyTaskName"));
		}

		boolean extDup = false;
		Vector extensions = manager.getExtensions();

		for(int i = 0; i < extensions.size(); i++) {
			ScheduleExt ext = (ScheduleExt) extensions.get(i);

			if(ext.containsTask(newName)) {
				extDup = true;
				break;
			}
		}

		if(manager.getScheduleTask(newName) != null || extDup) {
			writeAJAXResult(catalog.getString("em.schedule.task.duplicateName"), response);
			return;
		}

		// check dependencies on the new name
		if(!newName.equals(oldName) && hasDependency(vector, newName)) {
			writeAJAXResult(catalog.getString("em.schedule.task.renameDependency", oldName), response);
			return;
		}

		ScheduleTask task = manager.getScheduleTask(oldName);

		if(task == null) {
			throw new Exception(catalog.getString("em.scheduler.taskNotFound", oldName));
		}

		// check dependencies on the old name
		if(hasDependency(vector, oldName)) {
			writeAJAXResult(catalog.getString("em.schedule.task.renameDependency", oldName), response);
			return;
		}

		// Removal happens before the new store; the catch below restores the old name if storing
		// fails.
		manager.removeScheduleTask(oldName, user);
		task.setName(newName);
		AuditDAO dao = null;
		ActionRecord record = null;

		if(isViewer()) {
			dao = AuditDAOManager.getAuditDAO();
			String sessionID = (user == null) ?
					XSessionService.createSessionID("usr_", oldName) :
					((XPrincipal) user).getSessionID();

			record = new ActionRecord(sessionID, "rename",
						oldName, "task", new Date(System.currentTimeMillis()),
						"failure", null);
		}

		try {
			manager.setScheduleTask(newName, task, user);

			if(record != null) {
				record.setActionStatus("success");
				record.setActionError("new name: " + newName);
			}
		}
		catch(Exception e) {
			if(record != null) {
				record.setActionStatus("failure");
				record.setActionError(e.getMessage() + ", new name: " + newName);
			}

			// the task was removed above: keep it under its old name
			task.setName(oldName);
			manager.setScheduleTask(oldName, task, user);
			throw e;
		}
		finally {
			if(dao != null && record != null) {
				record.executeInsert(dao);
			}
		}

		writeAJAXResult(null, response);
	}

	/**
	 * Save a task.
	 */
	private void saveTask(String name, ScheduleTask task, HttpServletRequest request) throws Exception {
		// Stores the task under name for the principal. Viewer sessions also log an edit audit
		// record, which is marked success only when the store succeeds and is inserted in finally,
		// even on failure.
		AuditDAO dao = null;
		ActionRecord record = null;
		Principal user = getPrincipal(request);

		if(isViewer()) {
			dao = AuditDAOManager.getAuditDAO();
			String sessionID = (user == null) ?
					XSessionService.createSessionID("usr_", name) :
					((XPrincipal) user).getSessionID();

			record = new ActionRecord(sessionID, "edit",
						name, "task", new Date(System.currentTimeMillis()),
						"failure", null);
		}

		try {
			manager.setScheduleTask(name, task, user);

			if(record != null) {
				record.setActionStatus("success");
			}
		}
		catch(Exception e) {
			if(record != null) {
				record.setActionStatus("failure");
				record.setActionError(e.getMessage());
			}

			throw e;
		}
		finally {
			if(dao != null && record != null) {
				record.executeInsert(dao);
			}
		}
	}

	/**
	 * Localize each part of a path.
	 */
	private String localize(String name, Catalog catalog, Catalog c) {
		// Translates each slash-separated part of a path. Paths accepted by SUtil.isMyReport use
		// the main catalog, others the report catalog. For example, a/b becomes the two translated
		// parts joined by a slash. / and empty are returned as they are.
		if("/".equals(name) || "".equals(name)) {
			return name;
		}

		String[] names = Tool.split(name, "/");
		String str = "";

		for(int i = 0; i < names.length; i++) {
			if(SUtil.isMyReport(name)) {
				str += catalog.getString(names[i]);
			}
			else {
				str += c.getString(names[i]);
			}

			if (i < names.length - 1) {
				str += "/";
			}
		}

		return str;
	}

	/**
	 * Truncate a string.
	 *
	 */
	private String truncate(String source) {
		// Strings over 40 characters keep their first 40 plus ...; a 45-character comment shows 43
		// characters.
		if(source.length() > 40) {
			return source.substring(0, 40) + "...";
		}

		return source;
	}

	/**
	 * Joins names with ^, for example a and b give a^b. A null or empty array gives an empty
	 * string.
	 */
	private static String getUserList(String[] users) {
		String tmpStr = "";

		if(users == null) {
			return tmpStr;
		}

		for(int i = 0; i < users.length; i++) {
			tmpStr += users[i] + "^";
		}

		if(tmpStr.length() >= 1) {
			tmpStr = tmpStr.substring(0, tmpStr.length() - 1);
		}

		return tmpStr;
	}

	/**
	 * Returns the first node of the posted XML as an Element. Any read or parse failure returns
	 * null instead of throwing.
	 */
	private Element getElement(HttpServletRequest request) {
		Element elem = null;
		InputStream input = null;

		try {
			input = request.getInputStream();
			elem = (Element) Tool.parseXML(input).getFirstChild();
		}
		catch(Exception ex) {
			elem = null;
		}

		return elem;
	}


	/**
	 * Context for the binding tree used by the query dialogs. It supplies only the repository from
	 * XFactory, or null if that lookup fails. Every display option is off except
	 * isVisibleQueryOnly.
	 */
	private class ActionContext implements BindingTreeModel.Context {
		public AssetRepository getAssetRepository() {
			return null;
		}

		public DesignSession getDesignSession() {
			return null;
		}

		public XRepository getRepository() {
			try {
				return XFactory.getRepository();
			}
			catch(Exception ex) {
				return null;
			}
		}

		@Override
		public ReportSheet getReport() {
			return null;
		}

		@Override
		public ReportElement getElement() {
			return null;
		}

		public boolean isDisplayEmbeddedData() {
			return false;
		}

		public boolean isDisplayAsset() {
			return false;
		}

		public boolean isDisplayReport() {
			return false;
		}

		public boolean isDisplayUserScope() {
			return false;
		}

		public boolean isDisplayEmptyDataSource() {
			return false;
		}

		public boolean isDisplayEmptyReportScope() {
			return false;
		}

		public boolean isDisplayDataView() {
			return false;
		}

		public boolean isDisplayLocalQuery() {
			return false;
		}

		public boolean isBlocked() {
			return false;
		}

		public boolean isAll() {
			return false;
		}

		public boolean isVisibleQueryOnly() {
			return true;
		}
	}


	/**
	 * XML reply describing one task entry. name, type and label are byte-encoded inside CDATA when
	 * present, and the three flags are written every time.
	 */
	private class Entry implements XMLSerializable {
		public Entry(String name, String type, String label, boolean isFolder,
					 boolean editable, boolean removable)
		{
			this.name = name;
			this.type = type;
			this.label = label;
			this.isFolder = isFolder;
			this.editable = editable;
			this.removable = removable;
		}

		public void writeXML(PrintWriter writer) {
			writer.write("<entry>");

			if(name != null) {
				writer.write("<name><![CDATA[" + Tool.byteEncode(name) +
					"]]></name>");
			}

			if(type != null) {
				writer.write("<type><![CDATA[" + Tool.byteEncode(type) +
					"]]></type>");
			}

			if(label != null) {
				writer.write("<label><![CDATA[" + Tool.byteEncode(label) +
					"]]></label>");
			}

			writer.write("<folder><![CDATA[" + isFolder + "]]></folder>");
			writer.write("<editable><![CDATA[" + editable + "]]></editable>");
			writer.write("<removable><![CDATA[" + removable + "]]></removable>");
			writer.write("</entry>");
		}

		public void parseXML(Element tag) throws Exception {
		}

		String name;
		String type;
		String label;
		boolean isFolder;
		boolean editable;
		boolean removable;
	}

	/**
	 * Builds a binding tree for the principal. Its query permission check asks the security engine
	 * for read access on _query_ plus the query name. If the check throws, the error is logged and
	 * the query is allowed.
	 */
	private BindingTreeModel getBindingTreeModel(Principal user) {
		BindingTreeModel.Context context = new ActionContext();
		BindingTreeModel bmodel = new BindingTreeModel(context) {
			protected boolean checkQueryPermission(String query) {
				try {
					SecurityEngine engine = SecurityEngine.getSecurity();
					return engine.checkPermission(
						user, "_query_" + query, 'r');
				}
				catch(Exception ex) {
					SreeLog.print(ex, SreeLog.ERROR);
					return true;
				}
			}
		};

		bmodel.setPrincipal(user);
		return bmodel;
	}

	/**
	 * Returns true when any task in vector other than task itself lists task in its getDependency
	 * names. It removes task's own entry from the passed vector first, so callers pass a vector
	 * they can change. Each remaining name must still exist in the manager.
	 */
	private boolean hasDependency(Vector vector, String task) { 
		boolean dp = false;

		for(int i = vector.size() - 1; i >= 0; i--) {
			String taskName = ((ScheduleTask) vector.
				elementAt(i)).getName();

			if(taskName.equals(task)) {
				vector.remove(i);
				break;
			}
		}

		for(int i = 0; i < vector.size(); i++) {
			String taskName = ((ScheduleTask)vector.elementAt(i)).getName();
			ScheduleTask stask = manager.getScheduleTask(taskName);
			Enumeration post = stask.getDependency();

			while(post.hasMoreElements()) {
				String postTask = (String) post.nextElement();

				if(postTask.equals(task)) {
					dp = true;
					break;
				}
			}

			if(dp) {
				break;
			}
		}

		return dp;
	}

	/**
	 * The process-wide schedule manager, set once in the constructor.
	 */
	private ScheduleManager manager = null;
	private RepletRepository engine = null;
	private ActionMap actionMap = null;
	/**
	 * Visible tasks of the last principal seen by initVars, read by actionShowConditions for
	 * dependency candidates.
	 */
	private Vector tasks = new Vector();
	/**
	 * Latest activity snapshot, replaced by the grid handlers after each refresh.
	 */
	private Hashtable activities = new Hashtable();
}
