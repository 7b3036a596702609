package fendato.sree.adm;

import fendato.report.composition.optimize.EmbeddedMV;
import fendato.report.composition.optimize.MVAnalyzer;
import fendato.report.composition.optimize.MVInfo;
import fendato.report.composition.optimize.MVManager;
import fendato.report.composition.optimize.MaterializedView;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.DataCycleManager;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.XMLContainer;
import fendato.sree.schedule.MVAction;
import fendato.sree.schedule.ScheduleAction;
import fendato.sree.schedule.ScheduleManager;
import fendato.sree.schedule.ScheduleTask;
import fendato.sree.schedule.TimeCondition;
import fendato.sree.security.SecurityEngine;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.jdbc.JDBCDataSource;
import fendato.uql.service.DataSourceRegistry;
import fendato.uql.util.DefaultIdentity;
import fendato.uql.util.Identity;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.ViewsheetInfo;
import fendato.util.Catalog;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.io.Serializable;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Admin module materialized view management.
 *
 */

class MVHandler extends AdmHandler
{
	/**
	 * Add property change listener.
	 */
	public MVHandler() {
		// listen to property change events on this whole object
		this.addPropertyChangeListener( this );
	}

	/**
	 * Process a request.
	 * @param req the servlet request.
	 * @param res the servlet response.
	 */
	public void process(HttpServletRequest req,
			    HttpServletResponse res) {
		String uri = SreeEnv.getProperty("replet.adm.servlet", req.getRequestURI());
		Hashtable table = new Hashtable();

		try {
			// The first 10 characters of "op" are a prefix shared by all operations and are
			// dropped; intern() is what lets the == comparisons below match. A missing or shorter
			// "op" throws, and the catch below reports that as an error.
			String cmd = req.getParameter("op").substring(10).intern();
			table.put("SERVLET", uri);
			table.put("html.character.encode", 
				SreeEnv.getProperty("html.character.encode", "UTF-8"));

			// manage materialized view
			if(cmd == "manage") {
				processManageMV(req, res, table);
			}
			// analyze materialized view for viewsheet
			else if(cmd == "analyze") {
				processAnalyzeMV(req, res, table);
			}
			// display materialized view information
			else if(cmd == "showinfo") {
				processInfo(req, res, table);
			}
		}
		catch(Exception ex) {
			// Logged at level 4, then reported in the form the caller expects: an AJAX result or
			// an HTML error page.
			SreeLog.print(ex, SreeLog.ERROR);

			if(isAJAXRequest(req)) {
				writeAJAXResult(ex.getMessage(), res);
			}
			else {
				HTMLUtil.showError(ex.getMessage(), res);
			}
		}
	}

	/**
	 * Process manage materialized view request.
	 */
	private void processManageMV(HttpServletRequest req,
			HttpServletResponse res, Hashtable table) throws Exception {
		String action = req.getParameter("action");

		// show materialized view manage page
		if(action == null) {
			String page = "/fendato/sree/adm/markup/mvmanager.html";
			showPage(page, res, table);
		}
		// send materialized view refresh rule to browser
		else if("getRule".equalsIgnoreCase(action)) {
			XMLContainer container = new XMLContainer();
			// save refresh rule to xml
			String ruleStr = SreeEnv.getProperty(
				"viewsheet.optimize.strategy", "1");
			container.put("refreshRule", ruleStr);

			writeAJAXResult(container, res);
		}
		// set refresh rule from browser
		else if("setRule".equalsIgnoreCase(action)) {
			XMLContainer container = createContainer(req);
			// save refresh rule to sree.properties
			SreeEnv.setProperty("viewsheet.optimize.strategy",
				(String) container.get("refreshRule"));
			SreeEnv.save();

			writeAJAXResult(null, res);
		}
		// refresh materialized view table
		else if("refresh".equalsIgnoreCase(action)) {
			MVManager manager = MVManager.getMVManager();
			manager.refresh();
			writeAJAXResult(null, res);
		}
		// send materialized view information to browser
		else if("getModel".equalsIgnoreCase(action)) {
			writeAJAXResult(getMVS(), res);
		}
		// dispose materialized views from browser
		else if("dispose".equalsIgnoreCase(action)) {
			XMLContainer container = createContainer(req);
			// Names arrive comma-separated, and each is removed from the manager in turn.
			String[] mvs = Tool.split((String) container.get("mvs"), ",");
			MVManager manager = MVManager.getMVManager();
			for(int i = 0; i < mvs.length; i++) {
				manager.removeMV(mvs[i]);
			}

			writeAJAXResult(null, res);
		}
	}

	/**
	 * Get materialized view information in xml model format.
	 */
	private XMLSerializable getMVS() {
		MVManager manager = MVManager.getMVManager();
		String[] mvs = manager.getMVNames(true);
		// Row 0 holds the localized headers; row i + 1 holds view i.
		String[][] model = new String[mvs.length + 1][4];
		Catalog catalog = Catalog.getCatalog();
		model[0][0] = catalog.getString("Name");
		model[0][1] = catalog.getString("Datasource");
		model[0][2] = catalog.getString("Type");
		model[0][3] = catalog.getString("Viewsheets");

		for(int i = 0; i < mvs.length; i++) {
			String mvname = mvs[i];
			MaterializedView mv = manager.getMV(mvname);
			model[i +  1][0] = mvname;
			JDBCDataSource ds = (JDBCDataSource) DataSourceRegistry
				.getRegistry().getDataSource(mv.getDataSource());
			// An unregistered data source leaves its name and type cells empty.
			model[i + 1][1] = ds == null ? "" : ds.getName();
			model[i + 1][2] = ds == null ? "" : ds.getDatabaseTypeString();

			StringBuffer depends = new StringBuffer();
			AssetEntry[] entries = manager.getDependency(mvname);
			// Sorted so the dependent viewsheets list in a stable order, one per line.
			Arrays.sort(entries);

			for(int j = 0; j < entries.length; j++) {
				depends.append(entries[j].getPath() + "<br>");
			}

			model[i + 1][3] = depends.toString();
		}

		return getGridModel(model);
	}

	/**
	 * Get asset entry from identifier.
	 * @param identifier string.
	 * @return asset entry.
	 */
	private AssetEntry getEntry(String identifier) throws Exception {
		return AssetEntry.createAssetEntry(identifier);
	}

	/**
	 * Get viewsheet.
	 * @param identifier the viewsheet identifier.
	 * @return the viewsheet object.
	 */
	private Viewsheet getViewsheet(String identifier) throws Exception {
		AssetRepository assetRep = AssetUtil.getAssetRepository(false);
		return (Viewsheet) assetRep.getSheet(getEntry(identifier),
												 null, false, false);
	}

	/**
	 * Get materialized views from database then filter by viewsheet
	 * asset entry.
	 * @param session the session of browser.
	 * @param entry the viewsheet asset entry.
	 * @param enabled the cycle enabled flag.
	 * @return the materialized view list.
	 */
	private List getMVsFromDB(HttpSession session,
							  AssetEntry entry, boolean enabled) {
		// The list is cached per session and rebuilt only after clearSession removes it. Callers
		// that change the viewsheet's MV type must clear it first, or the filter below goes stale.
		List list = (List) session.getAttribute("mvs");

		if(list == null) {
			list = new ArrayList();
			MVManager manager = MVManager.getMVManager();
			String[] mvs = manager.getMVNames();

			for (String mvname : mvs) {
				MaterializedView mv = manager.getMV(mvname);

				// add mv into list if has dependency to viewsheet
				if(enabled == mv instanceof EmbeddedMV &&
						Arrays.asList(manager.getDependency(mvname)).contains(entry)) {
					MVStatus status = new MVStatus(mv);
					status.status = MVStatus.EXISTING;
					list.add(status);
				}
			}

			// scheduled(by admin) but not dependent to asset entry
			// because not executed
			Vector tasks = ScheduleManager.getScheduleManager().getScheduleTasks();
			for(int i = 0; i < tasks.size(); i++) {
				ScheduleTask task = (ScheduleTask) tasks.get(i);

				for(int j = 0; j < task.getActionCount(); j++) {
					ScheduleAction action = task.getAction(j);

					if(action instanceof MVAction) {
						MVAction mvAction = (MVAction) action;

						if(entry.equals(mvAction.getEntry())) {
							MaterializedView[] mvs2 = mvAction.getMVs();

							for(int k = 0; k < mvs2.length; k++) {
								// add mvs into list if not yet
								if(enabled == mvs2[k] instanceof EmbeddedMV) {
									MVStatus status = new MVStatus(mvs2[k]);

									// contains() matches by view only, so a view already listed as
									// existing is not listed again as scheduled.
									if(!list.contains(status)) {
										status.status = MVStatus.SCHEDULED;
										status.task = task;
										status.action = action;
										list.add(status);
									}
								}
							}
						}
					}
				}
			}

			session.setAttribute("mvs", list);
		}

		return list;
	}

	/**
	 * Process materialized view analyze, apply request.
	 */
	private void processAnalyzeMV(HttpServletRequest req,
			   HttpServletResponse res, Hashtable table) throws Exception {
		String action = req.getParameter("action");
		boolean useSecurity = SecurityEngine.getSecurity().getSecurityProvider() != null;
		HttpSession session = req.getSession(true);

		// show page
		if(action == null) {
			String id = req.getParameter("identifier");
			// The raw identifier is HTML-escaped for the page first, and only then byte-decoded
			// for the lookup below.
			table.put("identifier", encodeHTML(id));

			id = Tool.byteDecode(id);

			// get materialized view type, if materialized enabled,
			// check again if user system enabled and assemblies use
			// variables, vpm, conditions or mvs in worksheet
			Viewsheet viewsheet = getViewsheet(id);
			// The security column is shown only when a security provider exists and the viewsheet
			// requires VPM.
			boolean usesecurity = useSecurity && MVAnalyzer.requiresVPM(viewsheet);
			table.put("materized", viewsheet.getViewsheetInfo().getMVType() + "");
			table.put("security", usesecurity + "");

			// add cycle to table
			String cycle = "";
			Enumeration en = DataCycleManager.getDataCycleManager().getDataCycles();

			while(en.hasMoreElements()) {
				// Cycle names are joined with a trailing "^", e.g. cycles A and B give "A^B^".
				cycle += en.nextElement() + "^";
			}

			table.put("cycle", cycle + "");
			table.put("rule",
				SreeEnv.getProperty("viewsheet.optimize.strategy", "1") + "");

			// clear previous session attributes
			clearSession(session);

			// Later actions, such as getAssemblyModel and create, read the viewsheet entry from
			// the session.
			session.setAttribute("entry", getEntry(id));

			String page = "/fendato/sree/adm/markup/mvanalyzer.html";
			showPage(page, res, table);
		}
		// get assemblies recommended materialized view model
		else if("getAssemblyModel".equalsIgnoreCase(action)) {
			writeAJAXResult(getAssemblyModel(session), res);
		}
		// get materialized views model
		else if("getMaterializedModel".equalsIgnoreCase(action)) {
			XMLContainer container = createContainer(req);
			writeAJAXResult(getMaterializedModel(session,
				Tool.byteDecode((String) container.get("identifier"))), res);
		}
		// get cycle and variable conditions
		else if("getEntitiesModel".equalsIgnoreCase(action)) {
			XMLContainer container = createContainer(req);
			writeAJAXResult(getEntitiesModel(
				Tool.byteDecode((String) container.get("identifier"))), res);
		}
		// apply cycle, variable conditions, assemblies mvs
		// created, disposed
		else if("apply".equalsIgnoreCase(action)) {
			// This action posts raw XML, not the container format the other actions use.
			Element elem = Tool.parseXML(req.getInputStream()).getDocumentElement();
			String identifier = Tool.getValue(Tool.getChildNodeByTagName(elem, "identifier"));
			identifier = Tool.byteDecode(identifier);
			int enabled = Integer.parseInt(Tool.getValue(
				Tool.getChildNodeByTagName(elem, "materized")));
			AssetRepository assetRep = AssetUtil.getAssetRepository(false);
			AssetEntry entry = getEntry(identifier);
			Viewsheet viewsheet = (Viewsheet) assetRep.getSheet(entry, null, false, false);
			ViewsheetInfo vsInfo = viewsheet.getViewsheetInfo();

			// materialized view type changed,
			if(enabled != vsInfo.getMVType()) {
				clearSession(session);
			}

			vsInfo.setMVType(enabled);

			// set cycle and user conditions to view info
			if(useSecurity && enabled != 0) {
				// set viewsheet user conditions
				Element users = Tool.getChildNodeByTagName(elem, "users");
				if(users != null) {
					NodeList nodes = Tool.getChildNodesByTagName(users, "row");
					// Row 0 of the posted users table is its header and is skipped. Each later row
					// holds the identity type in cell 0 and the byte-encoded name in cell 1.
					DefaultIdentity[] vals = new DefaultIdentity[nodes.getLength() - 1];

					for(int i = 1; i < nodes.getLength(); i++) {
						NodeList cellList = Tool.getChildNodesByTagName((Element)
							nodes.item(i), "cell");
						int type = Integer.parseInt(Tool.getValue(cellList.item(0)));
						String name = Tool.byteDecode(Tool.getValue(cellList.item(1)));
						vals[i - 1] = new DefaultIdentity(name, type);
					}

					vsInfo.setScheduleIdentities(vals);
				}
			}

			// Persists the new MV type and identities back to the repository.
			assetRep.setSheet(entry, viewsheet, null, true);

			writeAJAXResult(null, res);
		}
		// preform analyze
		else if("analyze".equalsIgnoreCase(action)) {
			// clear previous session attributes
			clearSession(session);

			// get viewsheet with latest properties
			XMLContainer container = createContainer(req);
			String identifier = (String) container.get("identifier");
			Viewsheet viewsheet = getViewsheet(identifier);
			// Type 2 is the embedded mode: views of that type are cast to EmbeddedMV elsewhere in
			// this class.
			boolean enabled = viewsheet.getViewsheetInfo().getMVType() == 2;

			// analyze viewsheet and get materialized views
			MVAnalyzer analyzer = new MVAnalyzer(viewsheet);
			analyzer.analyze();
			session.setAttribute("analyzer", analyzer);

			// get materialized view list from database
			AssetEntry entry = getEntry(identifier);
			List list = getMVsFromDB(session, entry, enabled);

			// set this materialized view is useless but existing in viewsheet,
			// scheduled ones are marked with Integer.MIN_VALUE for now
			for(int i = 0; i < list.size(); i++) {
				MVStatus status = (MVStatus) list.get(i);

				if(status.status != MVStatus.SCHEDULED) {
					status.status = MVStatus.USELESS;
				}
				else {
					status.status = Integer.MIN_VALUE;
				}
			}

			// MVManager's mv list
			MVManager manager = MVManager.getMVManager();
			String[] dbMVS = manager.getMVNames();

			// add analyze mv into list
			Iterator assemblies = analyzer.getAssemblies();
			while(assemblies.hasNext()) {
				String assemblyName = (String) assemblies.next();
				MVInfo[] mvs = analyzer.getMVs(assemblyName);

				for(int i = 0; i < mvs.length; i++) {
					MVInfo info = mvs[i];
					MVStatus status = new MVStatus(info.getMV());
					// indexOf relies on MVStatus.equals, which compares only the view, so a status
					// found here may be EXISTING, SCHEDULED or one of the temporary markers.
					int idx = list.indexOf(status);

					// is not in useless and database list
					if(idx == -1) {
						boolean find = false;

						for(int j = 0; j < dbMVS.length; j++) {
							String mvname = dbMVS[j];
							MaterializedView mv = manager.getMV(mvname);

							if(mv.equals(info.getMV())) {
								// add viewsheet dependency to this mv
								manager.addDependency(mvname, entry);
								status = new MVStatus(mv);
								status.status = MVStatus.EXISTING;
								find = true;
								break;
							}
						}

						// is not in database list, maybe scheduler is running
						Vector tasks = ScheduleManager.getScheduleManager().getScheduleTasks();
						// This scan runs even when the manager already held the view. A matching
						// scheduled action for this entry then overrides the status to SCHEDULED.
						for(int j = 0; j < tasks.size(); j++) {
							ScheduleTask task = (ScheduleTask) tasks.get(j);

							for(int k = 0; k < task.getActionCount(); k++) {
								ScheduleAction action2 = task.getAction(k);

								if(action2 instanceof MVAction) {
									MVAction mvAction = (MVAction) action2;

									if(entry.equals(mvAction.getEntry())) {
										MaterializedView[] mvs2 = mvAction.getMVs();

										for(int l = 0; l < mvs2.length; l++) {
											if(mvs2[l].equals(info.getMV())) {
												find = true;
												status = new MVStatus(mvs2[l]);
												status.status = MVStatus.SCHEDULED;
											}
										}
									}
								}
							}
						}

						// Neither in the manager nor in a schedule task for this entry, so the
						// analysis recommends creating it.
						if(!find) {
							status.status = MVStatus.REQUIRED;
						}

						list.add(status);
					}
					// already in database list
					else {
						status = (MVStatus) list.get(idx);

						if(status.status == MVStatus.USELESS) {
							status.status = MVStatus.EXISTING;
						}
						else if(status.status == Integer.MIN_VALUE) {
							status.status = MVStatus.SCHEDULED;
						}
					}

					// One view can serve several assemblies, so names accumulate on the shared
					// status.
					status.assemblies.add(assemblyName);
				}
			}

			// remove useless mvs
			for(int i = list.size() - 1; i >= 0; i--) {
				MVStatus status = (MVStatus) list.get(i);

				if(status.status == Integer.MIN_VALUE) {
					status.status = MVStatus.USELESS_SCHEDULED;
				}
				else if(status.status == MVStatus.USELESS) {
					// remove viewsheet dependency from this mv
					MVManager.getMVManager().removeDependency(status.mv.getName(), entry);
					list.remove(i);
				}
			}

			writeAJAXResult(null, res);
		}
		// show new created materialized view plan
		else if("showplan".equalsIgnoreCase(action)) {
			// get mv analyzer ang get descriptor info
			MVAnalyzer analyzer = (MVAnalyzer) session.getAttribute("analyzer");
			// Requires an earlier analyze action in this session to have stored the analyzer.
			table.put("plan", analyzer.getDescriptor().getInfo());

			PrintWriter writer = HTMLUtil.getWriter(res);
			HTMLUtil.copyTemplate("/fendato/sree/adm/markup/mvplan.html", writer, table);
			writer.close();
		}
		// show create materialized view pop up window
		else if("showcreate".equalsIgnoreCase(action)) {
			table.put("name", encodeHTML(req.getParameter("name")));

			PrintWriter writer = HTMLUtil.getWriter(res);
			HTMLUtil.copyTemplate("/fendato/sree/adm/markup/mvcreate.html", writer, table);
			writer.close();
		}
		// create materialized views
		else if("create".equalsIgnoreCase(action)) {
			ArrayList list = (ArrayList) session.getAttribute("mvs");

			if(list != null) {
				XMLContainer container = createContainer(req);
				String names = (String) container.get("mvName");
				String time = (String) container.get("time");
				String[] mvs = Tool.split(names, ",");
				ArrayList list2 = new ArrayList();
				AssetEntry entry = (AssetEntry) session.getAttribute("entry");

				// get materialized views with required status to list2
				for(int i = 0; i < mvs.length; i++) {
					for (int j = list.size() - 1; j >= 0; j--) {
						MVStatus status = (MVStatus) list.get(j);
						// A requested name may carry a data cycle after "^". For example,
						// "mv1^daily" gives view "mv1" and cycle "daily". Without "^" the cycle
						// stays null.
						int idx = mvs[i].indexOf("^");
						String cycleName = null;
						String mvName = null;

						// if mv is embeddable and has cycle
						if(idx != -1) {
							cycleName = mvs[i].substring(idx + 1);
							mvName = mvs[i].substring(0, idx);
						}
						else {
							mvName = mvs[i];
						}

						// Only views still recommended are created or scheduled. Names matching
						// views in any other status are ignored.
						if(status.status == MVStatus.REQUIRED &&
								status.mv.getName().equals(mvName)) {
							// apply cycle to materialized view
							if(status.mv.getType() == 2) {
								((EmbeddedMV)status.mv).setDataCycle(cycleName);
							}

							list2.add(status);
						}
					}
				}

				// With no time the views are added immediately. Otherwise one non-editable task
				// runs once at that time, given in milliseconds since the epoch.
				if(time == null) {
					boolean embedded = false;
					// refresh materialized view
					MVManager manager = MVManager.getMVManager();
					for(int i = 0; i < list2.size(); i++) {
						MVStatus status = (MVStatus) list2.get(i);
						MaterializedView mv = status.mv;
						embedded = mv.getType() == 2;
						// refresh materialized view and set dependency
						manager.addMV(mv, false);
						manager.addDependency(mv.getName(), entry);
						status.status = MVStatus.EXISTING;
					}

					// fire materialized view manager listener
					if(embedded) {
						manager.fireEvent("mvmanager_", "emv_change", null, null);
					}
				}
				else {
					MaterializedView[] mvs2 = new MaterializedView[list2.size()];

					for(int i = 0; i < mvs2.length; i++) {
						mvs2[i] = ((MVStatus) list2.get(i)).mv;
					}

					// get schedule time
					long ftime = Long.parseLong(time);
					TimeCondition tc = TimeCondition.at(new Date(ftime));
					// add schedule task
					ScheduleTask stask = new ScheduleTask("Create MV[" + names + "]");
					stask.setEditable(false);
					stask.addCondition(tc);
					// add mv action to schedule task
					String email = (String) container.get("email");
					MVAction action2 = new MVAction(mvs2, email, entry);
					stask.addAction(action2);

					ScheduleManager.getScheduleManager().setScheduleTask(
						stask.getName(), stask, getPrincipal(req));

					// set flag to those created mv action
					for(int i = 0; i < mvs2.length; i++) {
						MVStatus status = (MVStatus) list2.get(i);
						status.status = MVStatus.SCHEDULED;
						status.task = stask;
						status.action = action2;
					}
				}
			}

			writeAJAXResult(null, res);
		} // dispose materialized views
		else if("dispose".equalsIgnoreCase(action)) {
			ArrayList list = (ArrayList) session.getAttribute("mvs");

			if(list != null) {
				XMLContainer container = createContainer(req);
				String[] mvs = Tool.split((String) (container.get("mvName")), ",");
				ScheduleManager manager = ScheduleManager.getScheduleManager();

				for(int i = 0; i < mvs.length; i++) {
					// Walks backwards because list.remove(j) shifts later entries.
					for (int j = list.size() - 1; j >= 0; j--) {
						MVStatus status = (MVStatus) list.get(j);
						MaterializedView mv = status.mv;
						String mvname = mvs[i];

						if(mv.getName().equals(mvname)) {
							// Existing views are dropped from the manager. Scheduled ones are
							// removed from their action, and the whole task is removed once the
							// action has no views left.
							if(status.status == MVStatus.EXISTING) {
								// remove from MVManager
								MVManager.getMVManager().removeMV(mvname);
							}
							else if(status.status == MVStatus.SCHEDULED ||
									status.status == MVStatus.USELESS_SCHEDULED) {
								if(status.task != null) {
									ScheduleTask task = status.task;
									MVAction action2 = (MVAction) status.action;
									// remove mv from action and refresh schedule.xml
									action2.removeMV(mvname);
									Principal uid = getPrincipal(req);

									if(action2.getMVs().length > 0) {
										manager.setScheduleTask(task.getName(), status.task, uid);
									}
									else {
										// or remove from schedule task
										manager.removeScheduleTask(task.getName(), uid);
									}
								}
							}

							// reset to recommended, or remove from list
							if(status.status == MVStatus.EXISTING ||
									status.status == MVStatus.SCHEDULED) {
								status.status = MVStatus.REQUIRED;
							}
							else {
								list.remove(j);
							}
						}
					}
				}
			}

			writeAJAXResult(null, res);
		}
		// apply data cycle to materialized view
		else if("applyDateCycle".equalsIgnoreCase(action)) {
			XMLContainer container = createContainer(req);
			String[] mvs = Tool.split((String) container.get("mvName"), ",");
			MVManager manager = MVManager.getMVManager();
			boolean change = false;
			// get mv status list
			List list2 = (List) session.getAttribute("mvs");

			for(int i = 0; i < mvs.length; i++) {
				String[] items = Tool.split(mvs[i], "^");

				// Entries without exactly one "^" separating name and cycle are skipped.
				if(items.length == 2) {
					String mvName = items[0];
					String dataCycle = items[1];

					for(int j = 0; j < list2.size(); j++) {
						MVStatus status = (MVStatus) list2.get(j);

						if(status.mv.getName().equals(mvName)) {
							// set cycle to EmbeddedMV
							((EmbeddedMV) status.mv).setDataCycle(dataCycle);

							// scheduled mv, refresh the schedule task
							if(status.task != null) {
								// A scheduled view lives inside its task's action, so the task is
								// stored again to keep the new cycle. Manager-held views are saved
								// once after the loop instead.
								ScheduleManager sm = ScheduleManager.getScheduleManager();
								sm.setScheduleTask(status.task.getName(), status.task,
									getPrincipal(req));
							}
							else {
								change = true;
							}
						}
					}
				}
			}

			// save MVManager and fire MVManager listener
			if(change) {
				manager.save(false);
				manager.fireEvent("mvmanager_", "emv_change", null, null);
			}

			writeAJAXResult(null, res);
		}
	}

	/**
	 * Encode a plain text value for inclusion in an html page.
	 * @param str the text.
	 * @return the encoded text.
	 */
	private static String encodeHTML(String str) {
		// Null passes through unchanged.
		if(str == null) {
			return null;
		}

		StringBuilder buf = new StringBuilder(str.length());

		for(int i = 0; i < str.length(); i++) {
			// Each character is escaped once, on its own, so an existing "&amp;" becomes
			// "&amp;amp;" rather than staying as it is.
			char c = str.charAt(i);

			switch(c) {
			case '&': buf.append("&amp;"); break;
			case '<': buf.append("&lt;"); break;
			case '>': buf.append("&gt;"); break;
			case '"': buf.append("&quot;"); break;
			case '\'': buf.append("&#39;"); break;
			default: buf.append(c);
			}
		}

		return buf.toString();
	}

	/**
	 * Remove mv analyzer and mvs from session.
	 * @param session the session.
	 */
	private void clearSession(HttpSession session) {
		session.removeAttribute("analyzer");
		session.removeAttribute("mvs");
	}

	/**
	 * Get model of assemblies with recommended mvs.
	 */
	private XMLSerializable getAssemblyModel(HttpSession session)
	throws Exception {
		MVAnalyzer analyzer = (MVAnalyzer) session.getAttribute("analyzer");
		String[][] model = null;
		AssetEntry entry = (AssetEntry) session.getAttribute("entry");
		boolean enabled = getViewsheet(entry.toIdentifier()).getViewsheetInfo()
				.getMVType() == 2;
		Catalog catalog = Catalog.getCatalog();

		if(analyzer == null) {
			// create empty model
			model = new String[1][enabled ? 7 : 6];
		}
		else {
			Iterator assemblies = analyzer.getAssemblies();
			// sort assembly names
			List list = new ArrayList();
			int len = 0;

			while(assemblies.hasNext()) {
				String assemblyName = (String) assemblies.next();
				list.add(assemblyName);
				// count table rows
				len += analyzer.getMVs(assemblyName).length;
			}

			// create table model
			model = new String[len + 1][enabled ? 7 : 6];
			Collections.sort(list);
			int idx = 1;
			// get materialized view table list
			List list2 = getMVsFromDB(session, entry, enabled);

			for(int i = 0; i < list.size(); i++) {
				String assemblyName = (String) list.get(i);
				MVInfo[] mvs = analyzer.getMVs(assemblyName);
				// sort mv names
				Arrays.sort(mvs, new Comparator() {
					public int compare(Object o1, Object o2) {
						return ((MVInfo) o1).getMV().getName().compareTo(
							((MVInfo) o2).getMV().getName());
					}
				});

				// append mvs
				for(int j = 0; j < mvs.length; j++) {
					MVInfo mvInfo = mvs[j];
					// assembly name
					model[idx][0] = assemblyName;
					// mv name
					model[idx][1] = mvInfo.getMV().getName();

					// is sub mv
					model[idx][2] = catalog.getString(mvInfo.isSubMV() + "");
					// is top mv
					model[idx][3] = catalog.getString(mvInfo.isTop() + "");
					// space ratio
					model[idx][4] = ((int)(mvInfo.getSpaceRatio() * 100.0f)) + "%";

					// get status from list2
					MVStatus status2 = (MVStatus) list2.get(list2.indexOf(
						new MVStatus(mvInfo.getMV())));
					// status
					model[idx][5] = getStatusString(status2.status);

					if(enabled) {
						String cycleName = null;

						// Recommended views are not yet created, so their cycle cell stays blank.
						if(status2.mv instanceof EmbeddedMV &&
								status2.status != MVStatus.REQUIRED) {
							cycleName = ((EmbeddedMV) status2.mv).getDataCycle();
						}

						model[idx][6] = cycleName == null ? "" : cycleName;
					}

					idx++;
				}
			}
		}

		// set table header
		model[0][0] = catalog.getString("Assembly");
		model[0][1] = catalog.getString("Materialized Views");
		model[0][2] = catalog.getString("Sub");
		model[0][3] = catalog.getString("Top");
		model[0][4] = catalog.getString("Space Ratio");
		model[0][5] = catalog.getString("Status");
		if(enabled) {
			model[0][6] = catalog.getString("Cycle");
		}

		return getGridModel(model);
	}

	/**
	 * Get materialized view table in xml model format from database.
	 * @param session the session.
	 * @param identifier the asset entry identifier.
	 * @return the materialized table model in xml format.
	 */
	private XMLSerializable getMaterializedModel(HttpSession session,
												 String identifier)
	throws Exception {
		boolean enabled = getViewsheet(identifier).
				getViewsheetInfo().getMVType() == 2;
		List list = getMVsFromDB(session, getEntry(identifier), enabled);
		// Sorted by MVStatus.compareTo, which orders by the view.
		Collections.sort(list);
		String[][] model = new String[list.size() + 1][enabled ? 4 : 3];
		Catalog catalog = Catalog.getCatalog();
		model[0][0] = catalog.getString("Name");
		model[0][1] = catalog.getString("Assemblies");
		model[0][2] = catalog.getString("Status");

		if(enabled) {
			model[0][3] = catalog.getString("Cycle");
		}

		for(int i = 0; i < list.size(); i++) {
			MVStatus status = (MVStatus) list.get(i);
			MaterializedView mv = status.mv;
			// mv name
			model[i + 1][0] = mv.getName();
			StringBuffer buf = new StringBuffer();
			// sort assembly
			Collections.sort(status.assemblies);

			// get assemblies
			for(int j = 0; j < status.assemblies.size(); j++) {
				if(j > 0) {
					buf.append(',');
				}
				
				buf.append((String)status.assemblies.get(j));
			}

			// assembly names
			model[i + 1][1] = buf.toString();
			// mv status
			model[i + 1][2] = status.status + "";

			if(enabled) {
				// set cycle name
				String cycleName = null;

				if(mv instanceof EmbeddedMV) {
					cycleName = ((EmbeddedMV) mv).getDataCycle();
				}

				model[i + 1][3] = cycleName == null ? "" : cycleName;
			}
		}

		return getGridModel(model);
	}
	
	/**
	 * Get the localized label of a mv status.
	 */
	private String getStatusString(int state) {
		Catalog catalog = Catalog.getCatalog();

		switch (state) {
			case MVStatus.EXISTING:
				return catalog.getString("Existing");
			case MVStatus.SCHEDULED:
				return catalog.getString("Scheduled");
			case MVStatus.REQUIRED:
				return catalog.getString("Recommended");
			case MVStatus.USELESS:
				return catalog.getString("Useless but Existing");
			case MVStatus.USELESS_SCHEDULED:
				return catalog.getString("Useless but Scheduled");
			default:
				return catalog.getString("Unknown");
		}
	}

	/**
	 * Get the schedule identities of the viewsheet with their valid status.
	 * @param identifier the asset entry identifier.
	 * @return the model in xml serializable format.
	 */
	private XMLSerializable getEntitiesModel(String identifier)
	throws Exception {
		ViewsheetInfo info = getViewsheet(identifier).getViewsheetInfo();
		Identity[] ids = info.getScheduleIdentities();
		// create empty model
		String[][] model = new String[ids.length + 1][3];
		Catalog catalog = Catalog.getCatalog();
		// add headers
		model[0][0] = catalog.getString("Type");
		model[0][1] = catalog.getString("Name");
		model[0][2] = catalog.getString("Status");

		for(int i = 0; i < ids.length; i++) {
			Identity id = ids[i];
			model[i + 1][0] = Integer.toString(id.getType());
			model[i + 1][1] = id.getName();
			// valid status
			model[i + 1][2] = SecurityEngine.getSecurity().isValidIdentity(id) + "";
		}

		return getGridModel(model);
	}

	/**
	 * Process materialized, show recommended/existing/useless materialized view info.
	 */
	private void processInfo(HttpServletRequest req, HttpServletResponse res,
							 Hashtable table) throws Exception {
		String name = Tool.byteDecode(req.getParameter("name"));
		// Only the exact value "true" selects the manager's view. Anything else reads the session
		// list.
		boolean manager = "true".equals(req.getParameter("ismanager"));
		MaterializedView mv = null;
		int status = MVStatus.UNKNOWN;

		// get mv status
		if(manager) {
			mv = MVManager.getMVManager().getMV(name);
		}
		else {
			// get mv status from session.mvs
			HttpSession session = req.getSession(false);
			List list2 = session == null ? null : (List) session.getAttribute("mvs");

			// Without a session list there is no analysis to report, and process() shows this
			// message as the error.
			if(list2 == null) {
				Catalog cat = Catalog.getCatalog();
				throw new Exception(cat.getString("Invalid session, please login again."));
			}

			for (int i = 0; i < list2.size(); i++) {
				MVStatus status2 = (MVStatus) list2.get(i);

				if(status2.mv.getName().equals(name)) {
					mv = status2.mv;
					status = status2.status;
					break;
				}
			}

			if(mv == null) {
				throw new Exception(Catalog.getCatalog().getString(
					"Materialized view not found."));
			}
		}

		// add materialized view status
		table.put("name", mv.getName());
		table.put("sql", mv.getInfo());
		JDBCDataSource ds = (JDBCDataSource) DataSourceRegistry.getRegistry()
				.getDataSource(mv.getDataSource());
		table.put("dbname", ds == null ? "" : ds.getName());
		table.put("dbtype", ds == null ? "" : ds.getDatabaseTypeString());
		// Views taken from the manager keep UNKNOWN, which maps to the "Unknown" label.
		table.put("status", getStatusString(status));

		PrintWriter writer = HTMLUtil.getWriter(res);
		HTMLUtil.copyTemplate("/fendato/sree/adm/markup/mvinfo.html", writer, table);
		writer.close();
	}

	// materialized view combined information
	private static class MVStatus implements Comparable, Serializable {
		// unknown status
		public static final int UNKNOWN = 0x01;
		// exist status
		public static final int EXISTING = 0x02;
		// analyze result required status
		public static final int REQUIRED = 0x04;
		// useless and exist status
		public static final int USELESS = 0x08;
		// create by schedule task
		public static final int SCHEDULED = 0x10;
		// useless and in schedule task
		public static final int USELESS_SCHEDULED = 0x18;

		public MVStatus(MaterializedView mv) {
			this.mv = mv;
		}

		/**
		 * Compare mv.
		 */
		public boolean equals(Object obj) {
			if(!(obj instanceof MVStatus)) {
				return false;
			}

			MVStatus status = (MVStatus) obj;
			return mv.equals(status.mv);
		}

		/**
		 * Get hash code of mv.
		 */
		public int hashCode() {
			return mv.hashCode();
		}

		/**
		 * Compare mv.
		 */
		public int compareTo(Object obj) {
			// Objects of other types compare as equal.
			if(!(obj instanceof MVStatus)) {
				return 0;
			}

			MVStatus status = (MVStatus) obj;
			return mv.compareTo(status.mv);
		}

		// materialized view
		private MaterializedView mv;
		// mv status: existing, get from schedule task
		private int status;
		// mv assemblies
		private List assemblies = new ArrayList();
		// the schedule task
		private ScheduleTask task;
		// the mv action
		private ScheduleAction action;
	}
}
