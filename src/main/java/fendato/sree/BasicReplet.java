package fendato.sree;

import fendato.report.CheckBoxElement;
import fendato.report.ChoiceElement;
import fendato.report.DateComboElement;
import fendato.report.FieldElement;
import fendato.report.FixedContainer;
import fendato.report.ListElement;
import fendato.report.ParameterElement;
import fendato.report.ParameterSheet;
import fendato.report.RadioButtonElement;
import fendato.report.ReportElement;
import fendato.report.ReportEnv;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.SectionBand;
import fendato.report.SectionElement;
import fendato.report.SectionLens;
import fendato.report.Size;
import fendato.report.TableElement;
import fendato.report.TableLens;
import fendato.report.TextAreaElement;
import fendato.report.TextFieldElement;
import fendato.report.UserCatalog;
import fendato.report.XSessionManager;
import fendato.report.event.SelectionEvent;
import fendato.report.internal.DesignSession;
import fendato.report.internal.ElementIterator;
import fendato.report.internal.MapElementDef;
import fendato.report.internal.TableElementDef;
import fendato.report.internal.TableGroupable;
import fendato.report.internal.Util;
import fendato.report.internal.binding.BaseField;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.ColumnSelectionAttr;
import fendato.report.internal.binding.CrosstabAttr;
import fendato.report.internal.binding.Field;
import fendato.report.internal.binding.PostBindingAttr;
import fendato.report.internal.binding.SummaryAttr;
import fendato.report.internal.binding.TableOption;
import fendato.report.map.MapLayer;
import fendato.report.map.MapLayerManager;
import fendato.sree.event.RepletMenuEvent;
import fendato.sree.event.RepletMenuListener;
import fendato.sree.event.RepletSelectionListener;
import fendato.sree.event.RequestEvent;
import fendato.sree.event.RequestListener;
import fendato.sree.internal.RequestVariableTable;
import fendato.sree.internal.SUtil;
import fendato.sree.script.RepletRequestScriptable;
import fendato.sree.script.RepletScriptable;
import fendato.sree.script.ScriptListener;
import fendato.uql.ColumnSelection;
import fendato.uql.VariableTable;
import fendato.uql.XPrincipal;
import fendato.uql.schema.UserVariable;
import fendato.uql.schema.XTypeNode;
import fendato.uql.util.XSessionService;
import fendato.uql.util.XUtil;
import fendato.util.DPoint;
import fendato.util.GroupedThread;
import fendato.util.Tool;
import fendato.util.audit.AuditDAO;
import fendato.util.audit.AuditDAOManager;
import fendato.util.audit.ExecutionRecord;
import fendato.util.script.ScriptException;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.security.Principal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import lombok.SneakyThrows;

/**
 * Base class for implementing the Replet interface allowing for dynamic
 * display of report objects in a client-server environment.
 */
public abstract class BasicReplet implements Replet {
	/**
	 * Called by generate with lastreq on every new request, and whenever no report exists.
	 */
	public abstract ReportSheet createReport(RepletRequest req) throws RepletException;

	/**
	 * Get the report being used for this replet session. If null, the report has to
	 * be created (for example, through createReport()).
	 * @see #setReport
	 * @return the report sheet.
	 */
	public ReportSheet getReport() {
		return report;
	}

	/**
	 * Set the report.
	 * @see #getReport
	 */
	public synchronized void setReport(ReportSheet report) {
		this.report = report;
	}

	/**
	 * Get the internal report before applying any techniques (such as Sortable).
	 * @see #getReport
	 */
	public ReportSheet getPrintReport() {
		return origReport;
	}

	/**
	 * Initialize. This method is called on creation of the instance.
	 * @param request the first request received.
	 */
	public void init(RepletRequest request) throws RepletException {
		// Only parameters present in the request change the settings. Absent ones keep their
		// current values.
		if(request == null) {
			return;
		}
		
		if(request.getParameter("sortOnHeader") != null) {
			setSortOnHeader(request.getBoolean("sortOnHeader"));
		}

		if(request.getParameter("cacheTime") != null) {
			setCacheTime(request.getLong("cacheTime"));
		}

		if(request.getParameter("saveParameters") != null) {
			setSaveParameters(request.getBoolean("saveParameters"));
		}
	}

	/**
	 * A subclass can call this method to initialize the report.
	 * @param report the supplied report.
	 * @param request the first report request received.
	 */
	protected void initReport(ReportSheet report, RepletRequest request)
		throws RepletException
	{
		if(report == null) {
			return;
		}

		String sort = null;

		// Report properties can only switch sortOnHeader and saveParameters on, never off.
		if((sort = report.getProperty("sortOnHeader")) != null &&
			sort.equalsIgnoreCase("true"))
		{
			setSortOnHeader(true);
		}

		String cacheTime = null;

		// A value of "0" is ignored, so an earlier cache time stays. A non-numeric value throws
		// NumberFormatException here, outside the try block, so it is not wrapped.
		if((cacheTime = report.getProperty("cacheTime")) != null &&
			!cacheTime.equals("0"))
		{
			setCacheTime(Long.valueOf(cacheTime));
		}

		String saveParams = null;

		// The saveParameters property is honored only for reports without parameter sheets.
		if(report.getParameterSheets() == null &&
			(saveParams = report.getProperty("saveParameters")) != null &&
			saveParams.equalsIgnoreCase("true"))
		{
			setSaveParameters(true);
		}

		try {
			initScript(report);
			report.addScriptObject("request", new RepletRequestScriptable(request));
			report.addScriptObject("parameter", new RepletRequestScriptable(request));
			report.runOnInit();

			XSessionManager sessionManager = XSessionManager.getSessionManager();
			String vu = ReportEnv.getProperty("query.variable.unique");

			if(vu != null) {
				sessionManager.setVariableNameUnique(vu.equalsIgnoreCase("true"));
			}

			vars = sessionManager.getQueryParameters(report, false);
			// if the parameter is changed by query script, keep the original
			// user input parameters
			RepletParameters createParams = getRepletParameters("create");
			RepletParameters customizeParams = getRepletParameters("customize");
			RepletParameters oCreateParams = null;
			RepletParameters oCustomizeParams = null;

			if(createParams == null) {
				createParams = new RepletParameters("create");
			}
			else {
				oCreateParams = createParams.clone(createParams.getRequestName());
			}

			if(customizeParams == null) {
				customizeParams = new RepletParameters("customize");
			}
			else {
				oCustomizeParams = customizeParams.clone(customizeParams.getRequestName());
			}

			// Parameter sets are registered only when the report has query variables. With none,
			// nothing is added here.
			if(vars != null && vars.length > 0) {
				for(int i = 0; i < vars.length; i++) {
					addVariable(request, createParams, customizeParams, vars[i]);
				}

				if(oCreateParams != null) {
					for(int i = 0; i < oCreateParams.getParameterCount(); i++) {
						createParams.addParameter(oCreateParams.getParameter(i));
					}
				}

				if(oCustomizeParams != null) {
					for(int i = 0; i < oCustomizeParams.getParameterCount(); i++) {
						customizeParams.addParameter(oCustomizeParams.getParameter(i));
					}
				}

				if(createParams.getParameterCount() > 0) {
					addRepletParameters(createParams);
				}

				if(customizeParams.getParameterCount() > 0) {
					addRepletParameters(customizeParams);
				}
			}
		}
		catch(Throwable ex) {
			SreeLog.print(ex, SreeLog.ERROR);

			String msg = ex.getMessage();

			// An exception with a null or empty message is reported by its toString text instead.
			msg = (msg == null || msg.length() == 0) ? ex.toString() : msg;
			throw new RepletException(msg);
		}
	}

	/**
	 * Destroy. This method is called when moving out of the current
	 * session.
	 */
	public synchronized void destroy() {
		// A failure to release the report is logged so the rest of the cleanup still runs.
		// Afterwards lastreq is null, not the initial create request.
		if(report != null) {
			try {
				XSessionManager.getSessionManager().destroyReport(report);
			}
			catch(Exception ex) {
				SreeLog.print(ex, SreeLog.ERROR);
			}

			report = null;
		}

		sellisteners.removeAllElements();
		menulisteners.removeAllElements();
		reqlisteners.removeAllElements();
		selevents.removeAllElements();
		sortListener = null;
		sel2listeners.removeAllElements();
		sel2events.removeAllElements();
		lastreq = null;

		handler2.removeAll();
		handler.removeAll();
		parammap.clear();
		fieldelems.removeAllElements();
		paraelems.removeAllElements();
	}

	/**
	 * Regenerate report. This method is equivalent to setting the report
	 * to null, causing it to be recreated when the next request is received.
	 */
	public synchronized void regenerate() {
		report = null;
	}

	/**
	 * Re-execute report for new request.
	 */
	public synchronized void reexecute() {
		shouldExecute = true;
	}

	/**
	 * Mark report as changed. The print report is replaced with a copy of the
	 * current report; the report is not re-executed.
	 * @see #regenerate
	 */
	public synchronized void setChanged() {
		if(report != null) {
			// The print report becomes a copy of the current one, with its own script objects. The
			// report is not executed again.
			origReport = (ReportSheet) report.clone();
			initScript(origReport);
		}
	}

	/**
	 * Generate the report.
	 * @param req the latest request. If null, no new request is available
	 * (regenerate when a new request is handled).
	 * @return the report being displayed.
	 */
	public final synchronized ReportSheet generate(RepletRequest req)
		throws RepletException
	{
		RepletRequest adhoc = null;

		// An adhoc request never rebuilds the report. Its parameters are merged into lastreq, and
		// req is cleared so the no-new-request path below is taken. When the request is kept as
		// adhoc, its parameters are stripped from lastreq again after generation.
		if(req != null && "adhoc".equals(req.getRequestName())) {
			if(lastreq != null) {
				lastreq.setParameters(req);
			}

			// When present, this flag must be a Boolean, or the cast fails. A true value drops the
			// stored "adhoc" parameter set instead of keeping the request.
			Boolean clearAdhoc = (Boolean)req.getParameter("__FENDATO_CLEAR_ADHOC_REQUEST__");

			if(clearAdhoc != null && clearAdhoc.booleanValue()) {
				removeRepletParameters("adhoc");
			}
			else {
				adhoc = req;
			}

			req = null;
		}

		if(req == null) {
			vtable.put("refresh-report", "true");

			if(report == null) {
				refreshVariableTable(lastreq);
				report = createReport(lastreq);

				try {
					execute(report);
				}
				catch(Exception ex) {
					SreeLog.print(ex, SreeLog.ERROR);
				}

				processReport(lastreq, report);
			}
			else {
				// A cached report is executed again only when shouldExecute is set by reexecute or
				// a mode change. Otherwise it is returned as is.
				if(shouldExecute) {
					refreshVariableTable(lastreq);

					try {
						execute(report);
					}
					catch(Exception ex) {
						SreeLog.print(ex, SreeLog.ERROR);
					}

					processReport(lastreq, report);
				}
			}
		}
		else {
			lastreq = req;
			refreshVariableTable(lastreq);
			report = createReport(lastreq);

			try {
				execute(report);
			}
			catch(ScriptException ex) {
				SreeLog.print(ex, SreeLog.ERROR);
				throw ex;
			}
			catch(Exception ex) {
				SreeLog.print(ex, SreeLog.ERROR);
			}

			processReport(lastreq, report);

			// only save parameters if not showing parameter page
			if(!(report instanceof ParameterSheet)) {
				if(saveParameters) {
					SUtil.saveParameters(getPrincipal(), getName(), getName(),
						req, true);
				}
				else {
					String sp = report.getProperty("saveParameters");

					if(sp != null && sp.equalsIgnoreCase("true")) {
						SUtil.saveParameters(getPrincipal(), "__SCHEDULER_" +
							getName(), getName(), req, true);
					}
				}
			}
		}

		if(adhoc != null && lastreq != null) {
			lastreq.removeParameters(adhoc);
		}

		// Page size and orientation set on the replet are written into the report after every
		// generation, so they override the report's own properties. Any orientation other than 1
		// is written as Landscape.
		if(report != null) {
			if(pagesize != null) {
				report.setProperty("PageSize", pagesize.toString());
			}

			if(orient != null) {
				report.setProperty("Orientation", orient.intValue() ==
					1 ? "Portrait" : "Landscape");
			}
		}

		return report;
	}

	/**
	 * Get time when report is last modified.
	 * @return last modified time in ms.
	 */
	public long getReportLastModified() {
		// force a re-generation.
		return System.currentTimeMillis();
	}

	/**
	 * Get the request parameters collected of a request. Note: returns the
	 * original object, not a clone.
	 * @param req the request name.
	 * @see #addRepletParameters
	 * @return the parameters associated to a request.
	 */
	public final RepletParameters getRepletParameters(String req) {
		// A null request name reads the "create" set.
		return (RepletParameters) parammap.get(req == null ? "create" : req);
	}

	/**
	 * Set the request parameters of a request. Keeps a reference to the
	 * same object, not a clone.
	 * @param params the replet parameters.
	 * @see #getRepletParameters
	 */
	public synchronized void addRepletParameters(RepletParameters params) {
		ReportSheet report = getReport();
		String sp;

		if(saveParameters ||
			(report != null && (sp = report.getProperty("saveParameters")) != null &&
			sp.equalsIgnoreCase("true")))
		{
			if(params.getRequestName().equals("create")) {
				// Keys are the replet name plus a dot plus the parameter name. For replet "sales",
				// parameter "region" is read from "sales.region", and the saved marker is
				// "sales.sales.saved". Once the marker exists, every create default is
				// overwritten, even with null.
				boolean usersaved = UserEnv.getProperty(principal, name + '.' + name +
					".saved") == null ? false : true;

				for(int i = 0; i < params.getParameterCount(); i++) {
					RepletParameters.Parameter parameter = params.getParameter(i);
					Object value = UserEnv.getProperty(principal, name + '.' + parameter.getName());

					if(value != null || usersaved) {
						parameter.setDefaultValue(value);
					}
				}
			}
		}

		// The set is stored by reference, replacing any earlier set with the same request name.
		parammap.put(params.getRequestName(), params);
	}

	/**
	 * Remove the replet parameters for a request.
	 * @param req the specified request.
	 */
	public void removeRepletParameters(String req) {
		parammap.remove(req);
	}

	/**
	 * Set the page size.
	 * @param pagesize the size of the page.
	 */
	public void setPageSize(Size pagesize) {
		this.pagesize = pagesize;
	}

	/**
	 * Get the page size.
	 * @return the page size set by setPageSize, otherwise the page size of
	 * the report (null if neither is available).
	 */
	public Size getPageSize() {
		if(pagesize != null) {
			return pagesize;// from setPageSize
		}

		// from report
		ReportSheet report = getReport();
		return report != null ? report.getPageSize() : null;
	}

	/**
	 * Set the page orientation.
	 * @param orient the page orientation.
	 */
	public void setOrientation(int orient) {
		this.orient = new Integer(orient);
	}

	/**
	 * Get the page orientation.
	 * @return the page orientation.
	 */
	public int getOrientation() {
		// Defaults to 1 until setOrientation is called.
		return orient == null ? 1 : orient.intValue();
	}

	/**
	 * Set the replet ID.
	 * @param id specified replet ID.
	 */
	public void setID(Object id) {
		this.id = id;
	}

	/**
	 * Get the Replet ID.
	 * @return the replet ID.
	 */
	public Object getID() {
		return id;
	}

	/**
	 * Set the name.
	 * @param name the spefcified name.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
 	 * Get the name.
	 * @return the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the current user principal.
	 * @param principal the current user principal.
	 */
	public void setPrincipal(Principal principal) {
		this.principal = principal;
	}

	/**
	 * Get the current user.
	 * @return the current user.
	 */
	public Principal getPrincipal() {
		return principal;
	}

	/**
	 * Set the mode in which to generate this report. Changing the mode
	 * causes the report to be re-executed.
	 * @param mode the report mode.
	 */
	public void setReportMode(int mode) {
		// Only an actual change of mode marks the report for another execution. The new mode
		// applies at the next execute.
		if(this.mode != mode) {
			reexecute();
		}

		this.mode = mode;
	}

	/**
	 * Get the mode in which the report is currently being generated.
	 * @return the report mode.
	 */
	public int getReportMode() {
		return mode;
	}

	/**
	 * Get the replet event handler. The handler contains all of the event
	 * handling commands created by the replet.
	 */
	public final EventHandler getEventHandler() {
		return handler;
	}

	/**
	 * Get the local event handler mask.
	 * @return the mask of events to fire on server.
	 */
	public final int getEventMask() {
		int mask = 0;

		// The bit 0x100 is added whenever either selection list has listeners, on top of the
		// handler's own mask.
		if(sellisteners.size() > 0 || sel2listeners.size() > 0) {
			mask |= 0x100;
		}

		return mask | handler.getEventMask();
	}

	/**
	 * Handle event. This method is called when a client event needs
	 * to be handled on the server.
	 * @param evt the specified event.
	 * @return commands send to client as a result of server update.
	 */
	public synchronized RepletCommand handleEvent(EventObject evt) {
		RepletCommand rc = null;
		RepletRequest rr = null;

		if(evt instanceof SelectionEvent) {
			rc = fireSelectionEvent((SelectionEvent) evt);
		}
		else if(evt instanceof RepletMenuEvent) {
			rc = fireRepletMenuEvent((RepletMenuEvent) evt);
		}
		else if(evt instanceof RequestEvent) {
			rr = ((RequestEvent) evt).getRepletRequest();

			// The first create request only builds the report. No listeners fire, and a failure
			// goes back to the client as a status message instead of being thrown.
			if(report == null && rr.getRequestName().equals("create")) {
				try {
					generate(rr);
				}
				catch(RepletException e) {
					return RepletCommand.showStatus("Replet generation failed: " + e);
				}

				return null;
			}

			// Field and parameter elements take the submitted values before listeners run, so
			// listeners see the user's input.
			setFieldValues(rr);
			setParameterValues(rr);
			rc = handleRequestEvent((RequestEvent) evt);
		}
		else {
			SreeLog.print("Event not supported on server: " + evt, SreeLog.ERROR);
			return null;
		}

		// slow operation only when requested by the replet
		if(rc != null && rc.getCommand(RepletCommand.Refresh.class) != null) {
			regenerate();
		}

		if(rc != null && rc.getCommand(RepletCommand.SetChanged.class) != null) {
			setChanged();
		}

		return rc;
	}

	/**
	 * Perform data binding and everything leading to final layout.
	 * It calls session manager to actually perform the work from the report.
	 */
	public void execute(ReportSheet report) throws Exception {
		execute(report, vtable);
	}

	/**
	 * Perform data binding and everything leading to final layout.
	 */
	public synchronized void execute(ReportSheet report, VariableTable vars)
		throws Exception
	{
		// The flag is cleared before any check, so a failed execution is not retried until
		// reexecute is called again.
		shouldExecute = false;
		String[] rolearr = null;
		Principal user = getPrincipal();
		boolean security = SUtil.isSecurityOn();

		// With security on, a principal is required. _USER_ is set whenever there is a user, but
		// _ROLES_ only when security is on.
		if(security && user == null) {
			throw new Exception("Principal not set");
		}

		if(security) {
			rolearr = XUtil.getUserRoles(user);
		}

		if(user != null) {
			vars.put("_USER_", user.getName());

			if(rolearr != null) {
				vars.put("_ROLES_", rolearr);
			}
		}

		report.setReportMode(mode);

		// Design-time reports only get metadata. Only run-time reports run queries and write audit
		// records.
		if(report.isDesignTime()) {
			DesignSession sess = DesignSession.getDesignSession();
			sess.populateMetaData(report, getPrincipal(), true, true);
		}
		else if(report.isRunTime()) {
			// execute
			initScript(report);

			XSessionManager esession = XSessionManager.getSessionManager();
			// A non-null principal must be an XPrincipal. Without one, a fresh user session ID is
			// created.
			String usessionid = user != null ? ((XPrincipal) user).getSessionID() :
				XSessionService.createSessionID("usr_", null);
			String ssessionid = XSessionService.createSessionID("rpt_", name);
			AuditDAO logger = AuditDAOManager.getAuditDAO();
			ExecutionRecord record = new ExecutionRecord(ssessionid, usessionid,
				name, "report", "start", new java.sql.Date(System.currentTimeMillis()),
				"success", null);
			// The same record is inserted twice, first as "start" and then, reused as "finish", in
			// the finally block. The second insert is skipped on administrative threads.
			record.executeInsert(logger);

			record.setExecType("finish");
			Thread thread = Thread.currentThread();

			if(thread instanceof GroupedThread) {
				GroupedThread gthread = (GroupedThread) thread;

				// An equal record already on the thread is removed first, so the thread keeps one
				// entry per record.
				if(gthread.getRecord(record) != null) {
					gthread.removeRecord(record);
				}

				gthread.addRecord(record);
			}

			try {
				if(!SUtil.isSecurityOn()) {
					esession.execute(report, vars, null);
				}
				else {
					esession.execute(report, vars, getPrincipal());
				}

				record.setExecTimestamp(new java.sql.Date(System.currentTimeMillis()));
				record.setExecStatus("success");
			}
			catch(Exception e) {
				record.setExecTimestamp(new java.sql.Date(System.currentTimeMillis()));
				record.setExecStatus("failure");
				record.setExecError(e.getMessage());
				throw e;
			}
			finally {
				if(!GroupedThread.isThreadAdministrative()) {
					record.executeInsert(logger);
				}
			}
		}

		// The print report is a copy taken after execution. If execution throws, the earlier copy
		// stays.
		origReport = (ReportSheet) report.clone(false);

		initScript(origReport);
	}

	/**
	 * Get the catalog for the current user.
	 * @return the catalog for the current principal.
	 */
	protected synchronized UserCatalog getCatalog() {
        // The catalog is created once for the principal at first use. A later setPrincipal does
        // not replace it.
        if(catalog == null) {
            catalog = new UserCatalog(principal);
        }

		return catalog;
	}

	/**
	 * Initialize the script engine.
	 */
	protected void initScript(ReportSheet report) {
		// "request" is replaced every time, but "parameter" is added only when missing. The object
		// bound in initReport to the first request therefore stays.
		if(lastreq != null) {
			report.addScriptObject("request", new RepletRequestScriptable(lastreq));

			if(report.getScriptObject("parameter") == null) {
				report.addScriptObject("parameter", new RepletRequestScriptable(lastreq));
			}
		}

		report.addScriptObject("replet", createRepletScriptable(this));
		report.addScriptObject("basicReplet", this);
	}

	/**
 	 * Create a RepletScriptable to be added to a script object in initScript method.
	 */
	public RepletScriptable createRepletScriptable(BasicReplet basicReplet) {
		return new RepletScriptable(basicReplet);
	}

	/**
	 * Get the replet request.
	 * @return the request object.
	 */
	public RepletRequest getRepletRequest() {
		return lastreq;
	}

	/**
	 * Stores the specified request object in the replet for subsequent use.
	 * @param req replet request object.
	 */
	public synchronized void setRepletRequest(RepletRequest req) {
		// Values from earlier requests that this request lacks stay in the variable table.
		this.lastreq = req;
		// append request's parameters to variable table
		refreshVariableTable(lastreq);
	}

	/**
	 * Add a hyperlink/drilldown to another replet.
	 * @param name the element name.
	 * @param target the replet to show.
	 */
	public void addLink(String name, String target) {
		addLink(name, null, target, null);
	}

	/**
	 * Add a hyperlink/drilldown to another replet.
	 * @param name the element name.
	 * @param pt the row, col point in the table elem.
	 * @param target the replet to show.
	 */
	public void addLink(String name, Point pt, String target, RepletRequest req) {
		addLink(name, pt, target, req, null);
	}

	/**
	 * Add a hyperlink/drilldown to another replet, shown in the specified frame.
	 * @param name the element name.
	 * @param pt the row, col point in the table elem.
	 * @param target the replet to show.
	 * @param frame the target frame.
	 */
	public void addLink(String name, Point pt, String target, RepletRequest req, String frame) {
		if(name == null) {
			throw new RuntimeException("Link element ID is null");
		}

		handler.addMouseClickCommand(name, pt,
			RepletCommand.showReplet(target, req, frame));
		handler.addMouseEntryCommand(MouseEvent.MOUSE_ENTERED, name, pt, handCursor);
		handler.addMouseEntryCommand(MouseEvent.MOUSE_EXITED, name, pt, defCursor);
	}

	/**
	 * Adds a link that scrolls to a target.
	 * @param name the element name.
	 * @param pt the row, col point in the table elem.
	 * @param target the target to scroll to.
	 */
	public void addLink(String name, Point pt, String target, int tabID) {
		if(name == null) {
			throw new RuntimeException("Link element ID is null");
		}

		handler.addMouseClickCommand(name, pt, RepletCommand.scrollTo(target, tabID));
		handler.addMouseEntryCommand(MouseEvent.MOUSE_ENTERED, name, pt, handCursor);
		handler.addMouseEntryCommand(MouseEvent.MOUSE_EXITED, name, pt, defCursor);
	}

	/**
	 * Add a hyperlink/drilldown to a URL to the page.
	 * @param name the element name.
	 * @param pt the row, col point in the table elem.
	 * @param target the target frame where the specified URL will be shown.
	 * @param url the URL to show.
	 */
	public void addLinkURL(String name, Point pt, String target, String url) {
		handler.addMouseClickCommand(name, pt, RepletCommand.showURL(target, url));
		handler.addMouseEntryCommand(MouseEvent.MOUSE_ENTERED, name, pt, handCursor);
		handler.addMouseEntryCommand(MouseEvent.MOUSE_EXITED, name, pt, defCursor);
	}

	/**
	 * Add a hyperlink request to the replet class. Clicking the element
	 * sends the request to the replet.
	 * @param name the element name.
	 * @param pt the row, col point in the table elem.
	 * @param req the request parameters.
	 */
	public void addRequest(String name, Point pt, RepletRequest req) {
		if(name == null) {
			throw new RuntimeException("Link element ID is null");
		}

		handler.addMouseClickCommand(name, pt, RepletCommand.sendRequest(req));
		handler.addMouseEntryCommand(MouseEvent.MOUSE_ENTERED, name, pt, handCursor);
		handler.addMouseEntryCommand(MouseEvent.MOUSE_EXITED, name, pt, defCursor);
	}

	/**
	 * Display a status message when the mouse enters an element.
	 * @param name the element name.
	 * @param pt the row, col point in the table elem.
	 * @param message status message to display.
	 */
	public void addStatus(String name, Point pt, String message) {
		if(name == null) {
			throw new RuntimeException("Target element ID is null");
		}

		// The message is escaped for JavaScript. Leaving the element clears the status with an
		// empty message.
		message = Tool.escapeJavascript(message);
		handler.addMouseEntryCommand(MouseEvent.MOUSE_ENTERED, name, pt,
			RepletCommand.showStatus(message));
		handler.addMouseEntryCommand(MouseEvent.MOUSE_EXITED, name, pt,
			RepletCommand.showStatus(""));
	}

	/**
	 * Pop up a menu on the page.
	 * @param menu the menu items.
	 * @see fendato.sree.event.RepletMenuEvent
	 */
	public void addPopupMenu(String[] menu) {
		addPopupMenu(null, null, menu);
	}

	/**
	 * Pop up a menu on a table-specific cell.
	 * @param name the element name.
	 * @param pt the row, col point in the table elem.
	 * @param menu the menu items.
	 * @see fendato.sree.event.RepletMenuEvent
	 */
	public void addPopupMenu(String name, Point pt, String[] menu) {
		handler.addMousePopupTriggerCommand(name, pt,
			RepletCommand.showMenu(menu));

		// A page-wide menu, one without an element name, gets no cursor change.
		if(name != null) {
			handler.addMouseEntryCommand(MouseEvent.MOUSE_ENTERED, name, pt, handCursor);
			handler.addMouseEntryCommand(MouseEvent.MOUSE_EXITED, name, pt, defCursor);
		}
	}

	/**
	 * Add a menu entry to the element context menu. Clicking on the menu
	 * will execute the specified replet command.
	 * @param name the report element name to which the action will be attached.
	 * @param pt the position of the cell within the element.
	 * @param menu the menu item label.
	 * @param command the replet command.
	 */
    public void addMenuAction(String name, Point pt, String menu,
		RepletCommand command)
	{
		handler.addRepletMenuCommand(name, pt, menu, command);
	}

	/**
	 * Add a menu entry to the context menu. Clicking on the menu will
	 * execute the specified replet command.
	 * @param menu the menu item label.
	 * @param command the replet command.
	 * @see #addMenuAction(java.lang.String,java.awt.Point,java.lang.String,RepletCommand)
	 */
    public void addMenuAction(String menu, RepletCommand command) {
		addMenuAction(null, null, menu, command);
	}

	/**
	 * Add a link from a named form to another target.
	 * @param form the form name.
	 * @param target the target to display.
	 */
	public void addFormLink(String form, String target) {
		handler.addFormLink(form, target);
	}

	/**
	 * Add an event listener to the replet class. This listener is called
	 * when the user makes a selection in a replet menu.
	 */
	public void addRepletMenuListener(RepletMenuListener l) {
		menulisteners.addElement(l);
	}

	/**
	 * Remove a menu listener added to the replet class.
	 */
	public void removeRepletMenuListener(RepletMenuListener l) {
		menulisteners.removeElement(l);
	}

	/**
	 * Add an event listener to the replet class. This listener is called
	 * when a request is received.
	 */
	public void addRequestListener(RequestListener l) {
		reqlisteners.addElement(l);
	}

	/**
	 * Remove request listener.
	 * @see #addRequestListener
	 */
	public void removeRequestListener(RequestListener l) {
		reqlisteners.removeElement(l);
	}

	/**
	 * Add an event listener to the replet class. This listener is called
	 * when a selection event occurs on the element/cell.
	 */
	public void addRepletSelectionListener(String name, Point pt,
		RepletSelectionListener l)
	{
		addRepletSelectionListener(handler, sellisteners, selevents, name, pt, l);
	}

	/**
	 * Add an event listener to the replet class.
	 */
    private void addRepletSelectionListener(EventHandler handler,
		Vector sellisteners, Vector selevents, String name, Point pt,
		RepletSelectionListener l)
	{
		if(name == null) {
			throw new RuntimeException("Link element ID is null");
		}

		handler.addMouseEntryCommand(MouseEvent.MOUSE_ENTERED, name, pt, handCursor);
		handler.addMouseEntryCommand(MouseEvent.MOUSE_EXITED, name, pt, defCursor);
		// The element name serves as both source and ID. Removal matches by building an equal
		// event.
		selevents.addElement(
			new SelectionEvent(name, name, pt, 1, null));
		sellisteners.addElement(l);
	}

	/**
	 * Remove a listener added to a element/cell.
	 */
	public void removeRepletSelectionListener(String name, Point pt,
		RepletSelectionListener l)
	{
		SelectionEvent comp =
			new SelectionEvent(name, name, pt, 1, null);

		// After a removal, i is stepped back so the element that shifted into this slot is
		// checked. All matching pairs are removed.
		for(int i = 0; i < sellisteners.size(); i++) {
			RepletSelectionListener lis =
				(RepletSelectionListener) sellisteners.elementAt(i);
			SelectionEvent evt = (SelectionEvent) selevents.elementAt(i);

			if(lis == l && evt.equals(comp)) {
				sellisteners.removeElementAt(i);
				selevents.removeElementAt(i);
				i--;
			}
		}
	}

	/**
	 * Remove all event handler.
	 */
	public synchronized void removeAllEventHandlers() {
		sellisteners.removeAllElements();
		reqlisteners.removeAllElements();
		menulisteners.removeAllElements();
		selevents.removeAllElements();
		handler.removeAll();
	}

	/**
	 * Get all registered event handlers.
	 */
	public final SelectionEvent[] getRegisteredSelections() {
		// Replet-registered selections come first, followed by the per-generation ones.
		SelectionEvent[] evts = new SelectionEvent[selevents.size() + sel2events.size()];
		selevents.copyInto(evts);

		for(int i = 0; i < sel2events.size(); i++) {
			evts[i + selevents.size()] = (SelectionEvent) sel2events.elementAt(i);
		}

		return evts;
	}

	/**
	 * Set whether the column should be sorted when the column header is clicked.
	 * @param flag whether the column should be sorted when the column header is
	 * clicked.
	 */
	public void setSortOnHeader(boolean flag) {
		sortOnHeader = flag;
	}

	/**
	 * Check if the column should be sorted when the column header is clicked.
	 * @return true if the column should be sorted when the column header is clicked.
	 */
	public boolean isSortOnHeader() {
		return sortOnHeader;
	}

	/**
	 * Set cache time in milliseconds. This determines how long to cache
	 * the report before regenerating.
	 * @param t cache time in millisseconds.
	 */
	public void setCacheTime(long t) {
		cacheTime = t;
	}

	/**
	 * Get cache time in milliseconds. This determines how long to cache
	 * the report before regenerating.
	 * @return the cache time in milliseconds.
	 */
	public long getCacheTime() {
		return cacheTime;
	}

	/**
	 * Set if the viewer should save all the user entered parameters if any.
	 * @param saveParameters if the viewer should save all the parameters.
	 */
	public void setSaveParameters(boolean saveParameters) {
		this.saveParameters = saveParameters;
	}

	/**
	 * Gets if the viewer should save all the user entered parameters if any.
	 * @return whether the viewer should save all the parameters.
	 */
	public boolean getSaveParameters() {
		return saveParameters;
	}

	/**
	 * Fires the selection event.
	 */
	protected RepletCommand fireSelectionEvent(SelectionEvent evt) {
		try {
			RepletCommand rc = new RepletCommand();
			// Each listener vector is index-aligned with its event vector: the listener at index i
			// fires only when the event at index i matches. The listener list is copied so a
			// listener that registers more listeners while being called does not change this pass.
			// Any Throwable is logged and null is returned.
			Vector[] olist = { sellisteners, sel2listeners };
			Vector[] olist2 = { selevents, sel2events };

			for(int j = 0; j < olist.length; j++) {
				Vector sellisteners = (Vector) olist[j].clone();

				for(int i = sellisteners.size() - 1; i >= 0; i--) {
					if(((SelectionEvent) olist2[j].elementAt(i)).matches(evt)) {
						rc.addCommand(((RepletSelectionListener) sellisteners.elementAt(i)).
							valueChanged(evt));
					}
				}
			}

			return rc;
		}
		catch(Throwable exc) {
			SreeLog.print(exc, SreeLog.ERROR);
		}

		return null;
	}

	/**
	 * Handle a server-side request.
	 */
	protected RepletCommand handleRequestEvent(RequestEvent evt) {
		// lastreq is replaced only after listeners run. Customize requests are saved only when
		// saveParameters is set on the replet. With no commands, a refresh is sent.
		RepletCommand rc = fireRequestEvent(evt);
		lastreq = evt.getRepletRequest();

		if(saveParameters && lastreq.getRequestName().equals("customize")) {
			SUtil.saveParameters(getPrincipal(), getName(), getName(), lastreq, true);
		}

		if(rc == null || rc.getCommandCount() == 0) {
			rc = RepletCommand.refresh();
		}

		return rc;
	}

	/**
	 * Fires the request event.
	 */
	protected RepletCommand fireRequestEvent(RequestEvent evt) {
		try {
			RepletCommand rc = new RepletCommand();
			// The list is copied because listeners can add or remove request listeners during
			// dispatch. The last listener registered is called first.
			Vector reqlisteners = (Vector) this.reqlisteners.clone();

			for(int i = reqlisteners.size() - 1; i >= 0; i--) {
				rc.addCommand(
					((RequestListener) reqlisteners.elementAt(i)).
																  valueChanged(evt));
			}

			return rc;
		}
		catch(Throwable exc) {
			SreeLog.print(exc, SreeLog.ERROR);
		}

		return null;
	}

	/**
	 * Fires the Replet menu event.
	 */
	protected RepletCommand fireRepletMenuEvent(RepletMenuEvent evt) {
		try {
			RepletCommand rc = new RepletCommand();
			Vector menulisteners = (Vector) this.menulisteners.clone();

			for(int i = menulisteners.size() - 1; i >= 0; i--) {
				rc.addCommand(((RepletMenuListener) menulisteners.elementAt(i)).
							  valueChanged(evt));
			}

			return rc;
		}
		catch(Throwable exc) {
			SreeLog.print(exc, SreeLog.ERROR);
		}

		return null;
	}

	// post-handle the report, i.e. execute any requests to the replet
	private void processReport(RepletRequest req, ReportSheet elem) {
		// Request values become defaults of matching parameters only for create and customize
		// requests.
		if(req != null && (req.getRequestName().equals("create") ||
			req.getRequestName().equals("customize")))
		{
			setDefaultValues(getRepletParameters("customize"), req);
			setDefaultValues(getRepletParameters("create"), req);
		}

		if(elem != null) {
			initScript(elem);
			// Header-sort and onClick registrations and the field and parameter element lists are
			// rebuilt on each generation, so the per-generation lists are emptied first.
			sel2events.removeAllElements();
			sel2listeners.removeAllElements();
			handler2.removeAll();
			fieldelems.removeAllElements();
			paraelems.removeAllElements();

			// The text after "showHideDetails_" is the element name. The request is renamed
			// afterwards because this method runs again on every generate with lastreq, and the
			// old name would toggle the element back.
			if(req != null && req.getRequestName().startsWith("showHideDetails_")) {
				String reqStr = req.getRequestName().substring("showHideDetails_".length());
				ReportElement element = elem.getElement(reqStr);

				// Every content band of the section flips between collapsed and expanded. For a
				// table, the summary-only option is inverted and the binding is written back.
				if(element instanceof SectionElement) {
					SectionLens sec = ((SectionElement) element).getSection();
					SectionBand[] sb = Util.getContentBands(sec);

					for(int i = 0; i < sb.length; i++) {
						if(sb[i].isCollapsed()) {
							sb[i].expand();
						}
						else {
							sb[i].collapse();
						}
					}
				}
				else if(element instanceof TableElement) {
					BindingAttr battr = ((TableElementDef) element).getBindingAttr();

					if(battr != null) {
						TableOption option = (TableOption) battr.getBindingOption();
						option.setSummaryOnly(!option.isSummaryOnly());
						((TableElementDef) element).setBindingAttr(battr);
					}
				}

				req.setRequestName("showHideDetails");
			}

			for(Enumeration e = ElementIterator.elements(elem);
				e.hasMoreElements();)
			{
				ReportElement e0 = (ReportElement) e.nextElement();
				String name = e0.getFullName();

				if(sortOnHeader && e0 instanceof TableElement) {
					TableElementDef set = (TableElementDef) e0;

					if(set.getFreehandLayout() != null) {
						continue;
					}

					BindingAttr bindingAttr = set.getBindingAttr();

					if(bindingAttr == null) {
						continue;
					}

					TableLens table = set.getTable();

					if(set.getSummaryAttr() instanceof CrosstabAttr) {
						CrosstabAttr crosstab = (CrosstabAttr) set.getSummaryAttr();
						int cols = table.getColCount();
						int rows = table.getRowCount();
						int hrows = table.getHeaderRowCount();
						int hcols = table.getHeaderColCount();

						// Crosstabs with more than one header column get no sort listeners.
						// Otherwise, listeners go on columns hcols through cols+hcols-1 of each
						// header row, for example columns 1 to 4 when hcols is 1 and cols is 4.
						if(hcols > 1) {
							continue;
						}

						for(int j = 0; crosstab.getColHeaderCount() > 0 &&
							j < hrows; j++)
						{
							for(int i = hcols; i < cols + hcols; i++) {
								addRepletSelectionListener(
									handler2, sel2listeners, sel2events,
									e0.getFullName(), new Point(i, j),
									sortListener);
							}
						}

						continue;
					}
					else {
						int cols = table.getColCount();

						// Points are (column, row), so every cell of every header row gets a sort
						// listener.
						for(int i = 0; i < table.getHeaderRowCount(); i++) {
							for(int j = 0; j < cols; j++) {
								addRepletSelectionListener(
									handler2, sel2listeners, sel2events,
									e0.getFullName(), new Point(j, i),
									sortListener);
							}
						}
					}
				}

				// Every bound element in each footer band, walking down nested sections, gets a
				// click request named "showHideDetails_" plus the element name. The request
				// carries the current request's parameters.
				if(e0 instanceof TableGroupable && ((TableGroupable) e0).isAdhocEnabled()) {
					RepletRequest srequest = new RepletRequest(
							    "showHideDetails_" + name);

					if(lastreq != null) {
						srequest.setParameters(lastreq);
					}

					if(e0 instanceof SectionElement) {
						SectionLens sec = ((SectionElement) e0).getSection();

						while(true) {
							SectionBand[] sb = sec.getSectionFooter();

							for(int i = 0; i < sb.length; i++) {
								for(int j = 0; j < sb[i].getElementCount(); j++) {
									ReportElement rg = sb[i].getElement(j);

									if(sb[i].getBinding(rg.getID()) == null) {
										continue;
									}

									addRequest(rg.getFullName(), null, srequest);
								}
							}

							if(sec.getSectionContent() instanceof SectionLens) {
								sec = (SectionLens) sec.getSectionContent();
							}
							else {
								break;
							}
						}
					}
				}
			}

			// Script listeners come from onClick and are added again by the processReport call
			// below. Removing them here, from the end backward, keeps them from piling up across
			// generations.
			for(int i = reqlisteners.size() - 1; i >= 0; i--) {
				if(reqlisteners.elementAt(i) instanceof ScriptListener) {
					reqlisteners.removeElementAt(i);
				}
			}

			processReport(elem);
		}

		processParameters();
	}

	/**
	 * Process replet model parameters.
	 */
	protected final void processParameters() {
		// A radio group is stored under the group name. After one radio in the group contributes a
		// non-null value, later radios in that group are skipped.
		Set radioset = new HashSet();

		for(int i = 0; i < fieldelems.size(); i++) {
			FieldElement field = (FieldElement) fieldelems.get(i);
			RepletParameters params = getRepletParameters(field.getForm());
			String name = field.getName();

			if(params == null) {
				// a field without a form belongs to the create request's form
				params = new RepletParameters(field.getForm() == null ?
					"create" : field.getForm());
				addRepletParameters(params);
			}

			if(field instanceof TextFieldElement ||
				field instanceof TextAreaElement)
			{
				params.addParameter(name, field.getValue(), null);
			}
			else if(field instanceof RadioButtonElement) {
				name = ((RadioButtonElement) field).getGroup();

				if(!radioset.contains(name)) {
					params.addParameter(name, field.getValue(), null);

					if(field.getValue() != null) {
						radioset.add(name);
					}
				}
			}
			else if(field instanceof CheckBoxElement) {
				params.addBoolean(name, ((CheckBoxElement) field).isSelected());
			}
			else if(field instanceof ChoiceElement) {
				ChoiceElement choice = (ChoiceElement) field;
				params.addChoice(name, choice.getSelectedItem(),
					choice.getChoices(), choice.getValues());
			}
			else if(field instanceof ListElement) {
				ListElement list = (ListElement) field;
				params.addList(name, list.getSelectedItems(),
					list.getChoices(), list.getValues());
			}
			else if(field instanceof DateComboElement) {
				params.addDateTime(name, ((DateComboElement) field).getDate());
			}

			params.setVisible(name, field.isVisible() && field.isEnabled());
		}

		for(int i = 0; i < paraelems.size(); i++) {
			ParameterElement params = (ParameterElement) paraelems.get(i);
			RepletParameters param = getRepletParameters(params.getForm());

			if(param == null) {
				param = new RepletParameters(params.getForm());
				addRepletParameters(param);
			}

			int style = params.getStyle();
			// Null choices or values become empty arrays. For style 5, the first selected item, or
			// else the default value, is parsed, and a failure falls back to the current date.
			Object[] choices = params.getChoices() == null ?
				new Object[0] : params.getChoices();
			Object[] values = params.getValues() == null ?
				new Object[0] : params.getValues();

			if(style == 1 || style == 3) {
				param.addChoice(params.getName(), params.getSelectedItems(),
					choices, values);
			}
			else if(style == 2 || style == 4) {
				param.addList(params.getName(), params.getSelectedItems(),
					choices, values);
			}
			else if(style == 5) {
				java.util.Date date = null;
				XTypeNode type = params.getTypeNode();
				Object[] objs = params.getSelectedItems();
				String s = params.getDefaultValue();
				String v = objs != null && objs.length > 0 ?
					objs[0].toString() : s;

				try {
					date = (java.util.Date) Tool.getData(type.getType(), v);
				}
				catch(Exception ex) {
					date = new java.util.Date();
				}

				param.addDate(params.getName(), date);
			}
		}
	}

	// set the request values as the default values of the matching parameters
	private void setDefaultValues(RepletParameters params, RepletRequest req) {
		if(params == null) {
			return;
		}

		// Request names without a matching parameter are ignored. A failing default is logged, and
		// the rest are still set.
		Enumeration names = req.getParameterNames();

		while(names.hasMoreElements()) {
			String name = (String) names.nextElement();
			Object value = req.getParameter(name);
			RepletParameters.Parameter parameter = params.getParameter(name);

			if(parameter != null) {
				try {
					parameter.setDefaultValue(value);
				}
				catch(Throwable exc) {
					SreeLog.print(exc, SreeLog.DEBUG);
				}
			}
		}
	}

	/**
	 * Process a report.
	 */
	public void processReport(ReportSheet elem) {
		// Body, header and footer elements are processed in that order.
		if(elem != null) {
			processReport(elem.getAllElements());
			processReport(elem.getAllHeaderElements());
			processReport(elem.getAllFooterElements());
		}
	}

	/**
	 * Process a vector of elements.
	 */
	private void processReport(Vector vec) {
		for(int i = 0; i < vec.size(); i++) {
			Object elem = vec.elementAt(i);

			if(elem instanceof Vector) {
				processReport(((Vector) elem).elements(), true);
			}
			else if(elem instanceof FixedContainer) {
				processReport(((FixedContainer) elem).elements(), true);
			}
			else if(elem instanceof ReportElement) {
				processReport((ReportElement) elem, true);
			}
		}
	}

	/**
	 * Process an enumeration of ReportElement.
	 */
	private void processReport(Enumeration emu, boolean sub) {
		while(emu.hasMoreElements()) {
			processReport((ReportElement) emu.nextElement(), sub);
		}
	}

	/**
	 * Process an element.
	 */
	private void processReport(ReportElement elem, boolean sub) {
		String name = elem.getFullName();

		// Children are processed with sub set to false, so this method itself descends only one
		// level.
		if(sub) {
			Enumeration emu = ElementIterator.elements(elem);

			if(emu.hasMoreElements()) {
				processReport(emu, false);
			}
		}

		if(elem instanceof MapElementDef) {
			// Removing before adding keeps a single map listener however many map elements exist.
			removeRequestListener(mapListener);
			addRequestListener(mapListener);
		}

		String js = elem.getOnClick();

		if(js != null) {
			// Table onClick scripts are bound per cell of the click range. Field scripts become
			// request listeners for the field's form. Any other element gets an element-wide
			// selection listener.
			if(elem instanceof TableElement) {
				Point[] pts = ((TableElement) elem).getOnClickRange();

				if(pts != null) {
					for(int i = 0; i < pts.length; i++) {
						addRepletSelectionListener(handler2, sel2listeners, sel2events,
							name, pts[i], new ScriptListener(js, elem));
					}
				}
			}
			else if(elem instanceof FieldElement) {
				String form = ((FieldElement) elem).getForm();

				addRequestListener(new ScriptListener(js, elem, form));
			}
			else {
				addRepletSelectionListener(handler2, sel2listeners, sel2events,
					name, null, new ScriptListener(js, elem));
			}
		}

		// save the element for use by processParameters
		if(elem instanceof FieldElement) {
			// These lists feed processParameters and setFieldValues.
			fieldelems.addElement(elem);
		}
		else if(elem instanceof ParameterElement) {
			paraelems.addElement(elem);
		}
	}

	/**
	 * Refresh the vtable to hold the latest value.
	 */
	public synchronized void refreshVariableTable(VariableTable vtable) {
		// Only non-null values are copied. Existing entries are never removed, so values from
		// earlier requests persist.
		if(vtable == null) {
			return;
		}

		try {
			Enumeration names = vtable.keys();

			while(names.hasMoreElements()) {
				String name = (String) names.nextElement();
				Object val = vtable.get(name);

				if(val != null) {
					this.vtable.put(name, val);
				}
			}
		}
		catch(Exception ex) {
			ReportLog.print(ex, ReportLog.ERROR);
		}
	}

	/**
	 * Refresh the vtable to hold the latest value.
	 */
	public synchronized void refreshVariableTable(RepletRequest req) {
		if(vtable instanceof RequestVariableTable) {
			((RequestVariableTable) vtable).setRepletRequest(req);
		}

		Enumeration names = req.getParameterNames();

		while(names.hasMoreElements()) {
			String name = (String) names.nextElement();
			Object val = req.getParameter(name);

			if(val != null) {
				vtable.put(name, val);
			}
		}

		// Declared variables overwrite the raw values put above with typed ones. For example, "5"
		// for an integer variable becomes Integer 5. Arrays are converted element by element.
		for(int i = 0; vars != null && i < vars.length; i++) {
			String var = vars[i].getName();
			Object val = req.getParameter(var);
			// convert the request value to the variable type
			XTypeNode type = vars[i].getTypeNode();
			String typ = type.getType();

			if(val != null && typ != null && val instanceof Object[]) {
				Object[] vals = (Object[]) val;

				vals = decodeMultipleValues(vals, type);
				vtable.put(var, vals);
			}
			else if(val != null && typ != null && (!(val instanceof Object[]))) {
				val = decodeValue(val, type);
				vtable.put(var, val);
			}
		}
	}

	// whether d/m contains variable name
	public synchronized boolean containsVariable(String name) {
		for(int i = 0; vars != null && i < vars.length; i++) {
			if(vars[i].getName().equals(name)) {
				return true;
			}
		}

		return false;
	}

	// remove variables, and reset uservariable
	public synchronized void removeAdhocVariables(List uvars) {
		RepletParameters adhoc = getRepletParameters("adhoc");
		RepletParameters create = getRepletParameters("create");
		RepletParameters customize = getRepletParameters("customize");

		// A variable is removed from customize only when it is not a create parameter. Sets left
		// empty are dropped from the map.
		for(int i = 0; i < uvars.size(); i++) {
			UserVariable uvar = (UserVariable) uvars.get(i);
			String name = uvar.getName();

			if(adhoc != null) {
				adhoc.removeParameter(name);
			}

			if(create == null || !create.containsParameter(name)) {
				if(customize != null) {
					customize.removeParameter(name);
				}
			}
		}

		if(adhoc != null && adhoc.getParameterCount() == 0) {
			removeRepletParameters("adhoc");
		}

		if(customize != null && customize.getParameterCount() == 0) {
			removeRepletParameters("customize");
		}
	}

	// set d/m/query parameters and reset user variables
	public synchronized void setAdhocVariables(List uvars) {
		RepletParameters create = getRepletParameters("create");
		RepletParameters adhoc = getRepletParameters("adhoc");
		RepletParameters customize = getRepletParameters("customize");

		if(adhoc == null) {
			adhoc = new RepletParameters("adhoc");
		}

		if(customize == null) {
			customize = new RepletParameters("customize");
		}

		for(int i = 0; i < uvars.size(); i++) {
			UserVariable uvar = (UserVariable) uvars.get(i);
			String name = uvar.getName();

			if(create == null || !create.containsParameter(name)) {
				uvar.setCustomization(true);
				addVariable(lastreq, adhoc, customize, uvar);
			}
		}

		// This changes the caller's list. Variables already declared are removed, and all current
		// variables are appended. For example, vars [a,b] with uvars [b,c] yields [c,a,b].
		if(uvars.size() > 0) {
			for(int i = uvars.size() - 1; i >= 0; i--) {
				if(containsVariable(((UserVariable) uvars.get(i)).getName())) {
					uvars.remove(i);
				}
			}

			for(int i = 0; vars != null && i < vars.length; i++) {
				uvars.add(vars[i]);
			}

			vars = (UserVariable[]) uvars.toArray(new UserVariable[uvars.size()]);
		}

		if(adhoc.getParameterCount() > 0) {
			addRepletParameters(adhoc);
		}

		if(customize.getParameterCount() > 0) {
			addRepletParameters(customize);
		}
	}

	/**
	 * Get the variable table holding the variables of this replet.
	 * @return the variable table.
	 */
	public VariableTable getVariableTable() {
		return vtable;
	}

	private Object[] decodeMultipleValues(Object[] vals, XTypeNode type) {
		if(type == null || vals == null) {
			return vals;
		}

		// The array is copied so the request's own array keeps its raw values.
		vals = vals.clone();

		for(int k = 0; k < vals.length; k++) {
			vals[k] = decodeValue(vals[k], type);
		}

		return vals;
	}

	/**
	 * Input that cannot be parsed is logged, and the value is returned unchanged.
	 */
	private Object decodeValue(Object val, XTypeNode type) {
		if(val == null || type == null) {
			return val;
		}

		try {
			java.text.DateFormat tformat;
			java.text.DateFormat dformat;
			java.text.DateFormat timestampformat;
			String s = type.getType();

			if(s.equals("float")) {
				if(val instanceof Number && !(val instanceof Float)) {
					val = new Float(((Number) val).floatValue());
				}
				else {
					val = Float.valueOf(val.toString());
				}
			}
			else if(s.equals("double")) {
				if(!(val instanceof Double)) {
					if(val instanceof Number) {
						val = new Double(((Number) val).doubleValue());
					}
					else {
						val = Double.valueOf(val.toString());
					}
				}
			}
			else if(s.equals("byte")) {
				if(!(val instanceof Byte)) {
					if(val instanceof Number) {
						val = new Byte(((Number) val).byteValue());
					}
					else {
						// The text is parsed as an int and then narrowed, so it wraps. For
						// example, "300" becomes byte 44, and "70000" becomes short 4464.
						int i = Integer.parseInt(val.toString());
						val = new Byte((byte) i);
					}
				}
			}
			else if(s.equals("short")) {
				if(!(val instanceof Short)) {
					if(val instanceof Number) {
						val = new Short(((Number) val).shortValue());
					}
					else {
						int i = Integer.parseInt(val.toString());
						val = new Short((short) i);
					}
				}
			}
			else if(s.equals("integer")) {
				if(!(val instanceof Integer)) {
					if(val instanceof Number) {
						val = new Integer(((Number) val).intValue());
					}
					// this is to allow boolean parameters
					else if(!(val instanceof Boolean)) {
						val = Integer.valueOf(val.toString());
					}
				}
			}
			else if(s.equals("long")) {
				if(!(val instanceof Long)) {
					if(val instanceof Number) {
						val = new Long(((Number) val).longValue());
					}
					else {
						val = Long.valueOf(val.toString());
					}
				}
			}
			else if(s.equals("char")) {
				if(!(val instanceof Character)) {
					String s2 = val.toString();

					// An empty string is left unchanged. A longer string keeps only its first
					// character.
					if(s2.length() > 0) {
						val = new Character(s2.charAt(0));
					}
				}
			}
			else if(s.equals("boolean")) {
				if(!(val instanceof Boolean)) {
					val = Boolean.valueOf(val.toString());
				}
			}
			else if(s.equals("date")) {
				if(!(val instanceof java.util.Date)) {
					dformat = SUtil.getDateFormat();
					// A parsed string yields a java.util.Date, while a Date passed in is converted
					// to java.sql.Date.
					val = dformat.parse(val.toString());
				}
				else {
					if(!(val instanceof Date)) {
						val = new Date(((java.util.Date) val).getTime());
					}
				}
			}
			else if(s.equals("timeInstant")) {
				if(!(val instanceof java.util.Date)) {
					timestampformat = SUtil.getDateTimeFormat();
					val = timestampformat.parse(val.toString());
				}
				else {
					if(!(val instanceof Timestamp)) {
						val = new Timestamp(((java.util.Date) val).getTime());
					}
				}
			}
			else if(s.equals("time")) {
				if(!(val instanceof java.util.Date)) {
					tformat = SUtil.getTimeFormat();
					val = tformat.parse(val.toString());
				}
				else {
					if(!(val instanceof Time)) {
						val = new Time(((java.util.Date) val).getTime());
					}
				}
			}
		}
		catch(Exception ex) {
			SreeLog.print(ex, SreeLog.WARNING);
		}

		return val;
	}

	private void encodeMultipleValues(Object[] vals, XTypeNode type) {
		if(type == null || vals == null) {
			return;
		}

		for(int k = 0; k < vals.length; k++) {
			vals[k] = encodeValue(vals[k], type);
		}
	}

	private Object encodeValue(Object val, XTypeNode type) {
		java.text.DateFormat format;
		java.util.Date date;

		if(type.getType() == "date" && val instanceof java.util.Date) {
			date = (java.util.Date) val;
			format = SUtil.getDateFormat();
			val = format.format(date);
		}
		else if(type.getType() == "timeInstant" && val instanceof java.util.Date) {
			date = (java.util.Date) val;
			format = SUtil.getDateTimeFormat();
			val = format.format(date);
		}
		else if(type.getType() == "time" && val instanceof java.util.Date) {
			date = (java.util.Date) val;
			format = SUtil.getTimeFormat();
			val = format.format(date);
		}

		return val;
	}

	//set d/m/query parameters from vertor vars
	private boolean addVariable(RepletRequest req, RepletParameters params,
		RepletParameters customize, UserVariable uvar)
	{
		// When the request already supplies the variable, only the variable table is updated and
		// no prompt parameter is created. In that case the method returns false.
		String vname = uvar.getName();
		Object val = req == null ? null : req.getParameter(vname);

		if(val != null) {
			vtable.put(vname, val);
			return false;
		}

		XTypeNode type = uvar.getTypeNode();
		String s = type.getType();
		UserVariable v = uvar;
		val = v.getValueNode() == null ? null : v.getValueNode().getValue();
		Object[] choices = v.getChoices();
		Object[] vals = v.getTypedValues();

		if(v.getDisplayStyle() != 0) {
			Object[] values = null;

			// For multiple selection, the default is used only when it is an array. A single
			// default is wrapped as the selection when no values are present.
			if(v.isMultipleSelection()) {
				values = val instanceof Object[] ?
					(Object[]) val : new Object[] {};

				encodeMultipleValues(values, type);
			}
			else {
				val = encodeValue(val, type);
			}

			encodeMultipleValues(choices, type);
			encodeMultipleValues(vals, type);

			if((values == null || values.length == 0) && val != null) {
				values = new Object[] { val };
			}

			if(v.getDisplayStyle() == 4) {
				params.addOption(vname, values, choices, vals).setTypeNode(type);
			}
			else if(v.getDisplayStyle() == 2) {
				params.addList(vname, values, choices, vals).setTypeNode(type);
			}
			else if(v.getDisplayStyle() == 3) {
				params.addRadio(vname, val, choices, vals).setTypeNode(type);
			}
			else if(v.getDisplayStyle() == 1) {
				params.addChoice(vname, val, choices, vals).setTypeNode(type);
			}

			if(customize != null) {
				if(v.getDisplayStyle() == 4) {
					customize.addOption(vname, values, choices, vals).setTypeNode(type);
				}
				else if(v.getDisplayStyle() == 2) {
					customize.addList(vname, values, choices, vals).setTypeNode(type);
				}
				else if(v.getDisplayStyle() == 3) {
					customize.addRadio(vname, val, choices, vals).setTypeNode(type);
				}
				else if(v.getDisplayStyle() == 1) {
					customize.addChoice(vname, val, choices, vals).setTypeNode(type);
				}
			}

			// Visibility in the main set follows isPrompt, and in customize follows
			// isCustomization.
			params.setVisible(vname, v.isPrompt());

			if(customize != null) {
				customize.setVisible(vname, v.isCustomization());
			}
		}
		else if(s.equals("string")) {
			if(v.isHidden()) {
				// Hidden string variables become password parameters and are not added to
				// customize.
				params.addPassword(vname).setTypeNode(type);
			}
			else {
				params.addParameter(vname, val, null).setTypeNode(type);

				if(customize != null) {
					customize.addParameter(vname, val, null);
				}
			}

			params.setVisible(vname, v.isPrompt());

			if(customize != null) {
				customize.setVisible(vname, v.isCustomization());
			}
		}
		else if(s.equals("float") || s.equals("double")) {
			NumberFormat df = NumberFormat.getInstance();
			df.setGroupingUsed(false);
			params.addParameter(vname, val, df).setTypeNode(type);
			params.setVisible(vname, v.isPrompt());

			if(customize != null) {
				customize.addParameter(vname, val, df).setTypeNode(type);
				customize.setVisible(vname, v.isCustomization());
			}
		}
		else if(s.equals("byte") || s.equals("short") || s.equals("integer") ||
			s.equals("long"))
		{
			NumberFormat df = NumberFormat.getInstance();
			df.setGroupingUsed(false);
			// Integer types parse only the integer part, and no type uses grouping separators.
			df.setParseIntegerOnly(true);
			params.addParameter(vname, val, df).setTypeNode(type);
			params.setVisible(vname, v.isPrompt());

			if(customize != null) {
				customize.addParameter(vname, val, df).setTypeNode(type);
				customize.setVisible(vname, v.isCustomization());
			}
		}
		else if(s.equals("enum") || s.equals("char")) {
			params.addParameter(vname, val, null).setTypeNode(type);
			params.setVisible(vname, v.isPrompt());

			if(customize != null) {
				customize.addParameter(vname, val, null).setTypeNode(type);
				customize.setVisible(vname, v.isCustomization());
			}
		}
		else if(s.equals("boolean")) {
			// A non-null default must be a Boolean. A null default becomes false.
			params.addBoolean(vname, val == null ? false : ((Boolean) val).booleanValue()).
				setTypeNode(type);
			params.setVisible(vname, v.isPrompt());

			if(customize != null) {
				customize.addBoolean(vname, val == null ? false : ((Boolean) val).booleanValue()).
					setTypeNode(type);
				customize.setVisible(vname, v.isCustomization());
			}
		}
		else if(s.equals("timeInstant")) {
			params.addDateTime(vname, (java.util.Date) val).setTypeNode(type);
			params.setVisible(vname, v.isPrompt());

			if(customize != null) {
				customize.addDateTime(vname, (java.util.Date) val).setTypeNode(type);
				customize.setVisible(vname, v.isCustomization());
			}
		}
		else if(s.equals("date")) {
			params.addDate(vname, (java.util.Date) val).setTypeNode(type);
			params.setVisible(vname, v.isPrompt());

			if(customize != null) {
				customize.addDate(vname, (java.util.Date) val).setTypeNode(type);
				customize.setVisible(vname, v.isCustomization());
			}
		}
		else if(s.equals("time")) {
			params.addTime(vname, (java.util.Date) val).setTypeNode(type);
			params.setVisible(vname, v.isPrompt());

			if(customize != null) {
				customize.addTime(vname, (java.util.Date) val).setTypeNode(type);
				customize.setVisible(vname, v.isCustomization());
			}
		}

		// When an alias is set, visibility is set again afterwards.
		if(v.getAlias() != null) {
			params.setAlias(vname, v.getAlias());
			params.setVisible(vname, v.isPrompt());

			if(customize != null) {
				customize.setAlias(vname, v.getAlias());
				customize.setVisible(vname, v.isCustomization());
			}
		}

		return true;
	}

	/**
	 * Sets the field values to the new request object.
	 */
    private void setFieldValues(RepletRequest req) {
		String requestName = req.getRequestName();

		for(int i = 0; i < fieldelems.size(); i++) {
			FieldElement field = (FieldElement) fieldelems.elementAt(i);
			String name = field.getName();

			// Only enabled, visible fields whose form matches the request name are updated (the
			// create request's form holds the fields without a form).
			if(field.isEnabled() && field.isVisible() &&
				(field.getForm() == null ? "create" : field.getForm()).equals(requestName))
			{
				if(field instanceof RadioButtonElement) {
					RadioButtonElement radio = (RadioButtonElement) field;
					Object value = req.getParameter(radio.getGroup());
					// A radio button is selected only when its group's parameter equals this
					// button's name.
					boolean selected = (value != null && value.equals(name));
					radio.setSelected(selected);
				}
				else if(field instanceof CheckBoxElement) {
					((CheckBoxElement) field).setSelected(req.getBoolean(name));
				}
				else if(field instanceof ChoiceElement) {
					((ChoiceElement) field).setSelectedItem(req.getParameter(name));
				}
				else if(field instanceof ListElement) {
					ListElement list = (ListElement) field;
					Object value = req.getParameter(name);
					// A single value is wrapped so lists always receive an array.
					list.setSelectedItems(value instanceof Object[] ?
						(Object[]) value : new Object[] { value });
				}
				else if(field instanceof DateComboElement) {
					((DateComboElement) field).setDate(req.getDate(name));
				}
				else if(field instanceof TextFieldElement) {
					((TextFieldElement) field).setText(req.getString(name).trim());
				}
				else if(field instanceof TextAreaElement) {
					((TextAreaElement) field).setText(req.getString(name).trim());
				}
			}
		}
	}

	/**
	 * Sets the parameter values to the new request object.
	 */
    private void setParameterValues(RepletRequest req) {
		String requestName = req.getRequestName();

		for(int i = 0; i < paraelems.size(); i++) {
			ParameterElement field = (ParameterElement) paraelems.elementAt(i);
			String name = field.getName();

			if(field.getForm().equals(requestName)) {
				if(field.getStyle() == 3 ||
					field.getStyle() == 1 ||
					field.getStyle() == 5)
				{
					Object obj = req.getParameter(name);
					field.setSelectedItems(new Object[] { obj });
				}
				else if(field.getStyle() == 4 ||
					field.getStyle() == 2)
				{
					Object obj = req.getParameter(name);
					// These styles accept several values. A single value is wrapped.
					field.setSelectedItems(obj instanceof Object[] ?
						(Object[]) obj : new Object[] { obj });
				}
				else {
					Object obj = req.getParameter(name);
					field.setSelectedItems(new Object[] { obj });
				}
			}
		}
	}

	/**
	 * The selection listener that handles the table sort event.
	 */
	RepletSelectionListener sortListener = new RepletSelectionListener() {
		@SneakyThrows
		public RepletCommand valueChanged(SelectionEvent evt) {
			// The element is looked up in the current report by the event's element ID, and it
			// must be table-groupable.
			ReportElement elem = report.getElement(evt.getElementID());
			BindingAttr attr = ((TableGroupable) elem).getBindingAttr();

			if(attr != null) {
				TableLens table = ((TableGroupable) elem).getTable();
				PostBindingAttr post = attr.getPostBindingAttr();

				if(post == null) {
					attr.setPostBindingAttr(post = new PostBindingAttr());
				}

				ColumnSelectionAttr sattr = post.getSortingAttr();

				if(sattr == null) {
					post.setSortingAttr(sattr = new ColumnSelectionAttr());
				}

				ColumnSelection sorting = sattr.getColumnSelection();
				ColumnSelectionAttr fattr = post.getColumnSelectionAttr();

				// if current attr is empty, use the runtime binding
				if(fattr.getFieldCount() == 0) {
					BindingAttr oattr = attr.getRuntimeBindingAttr();

					if(oattr != null) {
						fattr = oattr.getColumnSelectionAttr();
					}
					else {
						fattr = attr.getColumnSelectionAttr();
					}
				}

				// if still empty, use the original column selection
				if(fattr.getFieldCount() == 0) {
					fattr = attr.getColumnSelectionAttr();
				}

				int col = ((Point) evt.getItem()).x;
				Field fld = null;
				String[] headers;
				int exCol = 0;

				if(elem instanceof TableElementDef) {
					TableElementDef elemDef = (TableElementDef) elem;
					SummaryAttr summary = elemDef.getSummaryAttr();
					headers = new String[summary.getAggregateCount()];

					for(int k = 0; k < summary.getAggregateCount(); k++) {
						headers[k] = Util.getFieldHeader(summary.getAggregate(k));
						String first = headers[0];
						int count = first.equals(headers[k]) ? 1 : 2;
						exCol = headers.length - count;
					}

					table = elemDef.getVisibleTable();

					// In multi-column layouts, the clicked column is folded into one repeat, for
					// example column 7 with 3 columns becomes 1.
					if(elemDef.getMultiColumn() > 1) {
						col = col % elemDef.getMultiColumn();
					}
				}

				int remaining = col;

				// Maps the clicked table column to a field by counting only fields that are
				// visible and found in the table. For example, with fields [A hidden, B, C] and a
				// click on column 1, A is not counted, B takes index 0, and C is picked.
				for(int i = 0; i < fattr.getFieldCount(); i++) {
					if(remaining == 0) {
						fld = fattr.getField(i);
					}

					Field curr = fattr.getField(i);
					int tcol = Util.findColumn(table, curr);

					// do not count invisible or unavailable fields
					if(curr.isVisible() && tcol >= 0) {
						remaining--;
					}
				}

				// Sort on the specified summary column
				if(col >= table.getColCount() - exCol) {
					fld = null;
				}

				if(fld == null) {
					Object obj = table.getObject(0, col);
					fld = new BaseField(obj == null ? "Column [" + col + "]" : obj.toString());
				}

				// A field that is already in the sort selection flips its order between 1 and 2. A
				// new field is cloned before its order is set, so the binding's own field is not
				// changed.
				if(sorting.containsAttribute(fld)) {
					fld = sattr.getField(sorting.indexOfAttribute(fld));
					fld.setOrder(fld.getOrder() == 1 ? 2 : 1);
				}
				else {
					fld = (Field) fld.clone();
					fld.setOrder(1);
				}

				sattr.clear();
				sorting.addAttribute(fld);
				sattr.updateColumnSelection(sorting);
			}

			// mark a pending sort request as handled
			if(lastreq != null &&
				lastreq.getRequestName().startsWith("sortData_"))
			{
				lastreq.setRequestName("oldSortdata_");
			}

			((TableGroupable) elem).setFilterTable(null);
			return RepletCommand.reprint();
		}
	};

	private static final RepletCommand handCursor = RepletCommand.setCursor(Cursor.HAND_CURSOR);
	private static final RepletCommand defCursor = RepletCommand.setCursor(Cursor.DEFAULT_CURSOR);

	/**
	 * Starts as an empty "create" request, so generating before any request still has a request to
	 * build from.
	 */
	protected RepletRequest lastreq = new RepletRequest("create");
	protected Principal principal = null;
	protected UserCatalog catalog = null;
	/**
	 * Set by initReport and extended by setAdhocVariables.
	 */
	private UserVariable[] vars = null; // variable list obtained from DM
	private VariableTable vtable = new RequestVariableTable(); // all variables users can use
	/**
	 * Selection vectors form pairs. sellisteners and selevents hold replet-registered listeners,
	 * while sel2listeners and sel2events are rebuilt on every generation.
	 */
	private Vector sellisteners = new Vector(2, 2);
	private Vector menulisteners = new Vector(1, 2);
	private Vector reqlisteners = new Vector(1, 2);
	private Vector selevents = new Vector(1, 2);
	private Vector sel2listeners = new Vector(2, 2);
	private Vector sel2events = new Vector(2, 2);
	private EventHandler handler2 = new EventHandler();
	/**
	 * The handler is built around handler2. handler2 is emptied and refilled by each
	 * processReport, while handler keeps what the add methods register.
	 */
	private EventHandler handler = new EventHandler(handler2);
	private ReportSheet report = null; // generated report
	private ReportSheet origReport = null; // original report
	/**
	 * Parameter sets are keyed by request name.
	 */
	private Hashtable parammap = new Hashtable();
	private Vector fieldelems = new Vector(1, 8);
	private Vector paraelems = new Vector(1, 8);
	private Size pagesize = null;
	private Integer orient = null;
	private Object id = null;
	private String name = null;
	private int mode = 2;
	private long cacheTime = 0;
	private boolean sortOnHeader = false; // set sort listeners on table header
	private boolean saveParameters = false; // save user parameters
	// whether the report should be re-executed on the next generate even
	// when no new request is given
	private boolean shouldExecute = false;

	private RequestListener mapListener = new RequestListener() {
		@Override
		public RepletCommand valueChanged(RequestEvent e) {
			RepletRequest request = e.getRepletRequest();

			if(request.getRequestName().equals("__MAP_CHANGE__")) {
				MapElementDef map = (MapElementDef) report.getElement(request.getString("map"));

				// A zoom back resets the view and returns before any other setting is applied.
				if(request.getBoolean("zoomBack")) {
					map.setDefaultView();
					setChanged();
					return RepletCommand.refresh();
				}

				// The minimum zoom is the threshold of the first visible layer, or 1 when none is
				// visible. For example, with a threshold of 4, a requested zoom of 2 becomes 4.
				double ztLevel = 1;
				boolean ztLevelSet = false;

				if(request.contains("layerIds")) {
					Object[] layerIds = request.getArray("layerIds");
					Object[] layerVisibility = request.getArray("layerVisibility");
					MapLayerManager layerMgr = MapLayerManager.getManager();

					// layerIds and layerVisibility are parallel arrays.
					for(int i = 0; i < layerIds.length; i++) {
						MapLayer layer = layerMgr.getLayer(Integer.parseInt(layerIds[i].toString()));
						boolean visible = "true".equals(layerVisibility[i].toString());
						map.setLayerVisible(layer, visible);

						// the min zoom level is the zoom threshold of the visible layer
						if(visible && !ztLevelSet) {
							ztLevel = layer.getZoomThreshold();
							ztLevelSet = true;
						}
					}

					map.setTable(null);
				}

				if(request.contains("zoomLevel")) {
					// have our own minimum zoom level, not allow to zoom in too much
					ztLevel = Math.max(ztLevel, request.getDouble("zoomLevel"));
					map.setZoomLevel(ztLevel);
					map.setTable(null);
				}
				else if(map.getZoomLevel() < ztLevel) {
					map.setZoomLevel(ztLevel);
					map.setTable(null);
				}

				if(request.contains("toolType")) {
					map.setToolType(request.getInt("toolType"));
				}

				if(request.contains("panOffX")) {
					double offX = request.getDouble("panOffX");
					double offY = request.getDouble("panOffY");
					Point2D pt = map.getViewPosition();
					map.setViewPosition(new DPoint(pt.getX() + offX, pt.getY() + offY));
					map.setTable(null);
				}

				// Every map change snapshots the print report and asks the client to refresh.
				setChanged();
				return RepletCommand.refresh();
			}
			
			return null;
		}
	};
}
