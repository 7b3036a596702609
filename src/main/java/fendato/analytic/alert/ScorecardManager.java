package fendato.analytic.alert;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.SUtil;
import fendato.sree.schedule.ScheduleExt;
import fendato.sree.schedule.ScheduleManager;
import fendato.sree.security.SecurityEngine;
import fendato.uql.asset.AssetChangeEvent;
import fendato.uql.asset.AssetChangeListener;
import fendato.uql.util.Identity;
import fendato.util.AbstractIndexedStorage;
import fendato.util.DataChangeEvent;
import fendato.util.DataChangeListener;
import fendato.util.DataSpace;
import fendato.util.IndexedStorage;
import fendato.util.KeyRing;
import fendato.util.ReportKey;
import fendato.util.Tool;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Scorecard manager is responsible for maintaining target metrics and
 * related entities.
 */
public class ScorecardManager implements ScheduleExt, AssetChangeListener {

	/**
	 * The manager is registered with the scheduler before loading. reloadExtensions then runs
	 * after load so the scheduler sees the loaded targets as tasks. If loading fails, the error is
	 * logged and the manager keeps whatever was loaded so far.
	 */
	ScorecardManager() {
		actions = new TreeMap();
		triggers = new TreeMap();
		metrics = new TreeMap();
		targets = new TreeMap();

		targetListener = new TargetChangeListener();

		try {
			ScheduleManager manager = ScheduleManager.getScheduleManager();
			manager.addScheduleExt(this);

			load();
			manager.reloadExtensions();
		}
		catch(Exception e) {
			SreeLog.print(e, SreeLog.ERROR);
		}
	}

	// get all targets of all users
	@Override
	public Vector getTasks() {
		// This builds a new Vector on each call, holding every owner's targets in owner order and
		// then name order.
		Vector tasks = new Vector();

		for(Iterator iter = targets.keySet().iterator(); iter.hasNext(); ) {
			tasks.addAll(((TreeMap) targets.get(iter.next())).values());
		}

		return tasks;
	}

	// is task exist or not
	public boolean containsTask(String name) {
		boolean contained = false;

		for(Iterator iter = targets.keySet().iterator(); iter.hasNext(); ) {
			contained = ((TreeMap) targets.get(iter.next())).containsKey(name);

			if(contained) {
				break;
			}
		}

		return contained;
	}

	// delete task from the targets map of its owner
	@Override
	public boolean deleteTask(String name) {
		// This only drops the map entry and rewrites the owner's file. Unlike removeTarget, it
		// leaves the stored target data and the permission in place.
		boolean isDeleted = false;
		Target target = getTarget(name);

		if(target != null) {
			isDeleted = true;
			((TreeMap) targets.get(target.getOwner())).remove(name);

			try {
				saveTargets(target.getOwner());
			} catch(Exception e) {
				SreeLog.print(e, SreeLog.ERROR);
			}
		}

		return isDeleted;
	}

	@Override
	public boolean isEnable(String name) {
		boolean enable = false;
		Target target = getTarget(name);

		if(target != null) {
			enable = target.isEnabled();
		}

		return enable;
	}

	@Override
	public boolean setEnable(String name, boolean enable) {
		boolean succeeded = false;
		Target target = getTarget(name);

		if(target != null) {
			target.setEnabled(enable);
			succeeded = true;
		}

		if(succeeded) {
			try {
				// The change is persisted immediately, which also triggers a scheduler reload.
				saveTargets(target.getOwner());
			}
			catch(Exception e) {
				SreeLog.print(e, SreeLog.ERROR);
			}
		}

		return succeeded;
	}

	@Override
	public boolean repletRemoved(String repletName, String path) {
		// This extension does not react to this event and always reports false.
		return false;
	}

	/**
	 * Called when an identity is removed from repository.
	 * @param identity the specified identity.
	 */
	@Override
	public synchronized void identityRemoved(Identity identity) {
		HashSet fnames = new HashSet();
		int type = identity.getType();
		String name = identity.getName();

		// type 0 is a user identity
		if(type == Identity.USER) {
			// remove user's targets
			TreeMap utargets = (TreeMap) targets.get(name);

			if(utargets != null) {
				utargets.clear();
				fnames.add(name);
			}
		}

		Enumeration alert = getAllTargets();

		//remove this identity subscribers from all targets.
		while(alert.hasMoreElements()) {
			Target target = (Target) alert.nextElement();

			if(type == Identity.USER) {
				for(Enumeration subscribers = target.getSubscribers();
					subscribers.hasMoreElements(); ) {
					// Each removeSubscription call saves the target's owner file on its own.
					if(name.equals((String) subscribers.nextElement())) {
						removeSubscription(target.getName(), name);
						break;
					}
				}
			}
		}

		try {
			if(fnames.size() > 0) {
				for(Iterator j = fnames.iterator(); j.hasNext();) {
					saveTargets((String) j.next());
				}
			}
		}
		catch(Exception e) {
			SreeLog.print(e, SreeLog.ERROR);
		}
	}

	@Override
	public boolean repletRenamed(String repletName, String path, String oldName) {
		return false;
	}

    @Override
	public boolean archiveRenamed(String archive, String query, String columns) {
		return false;
	}

	@Override
	public boolean folderRenamed(String folder, String oldName, String newName) {
		return false;
	}

	/**
	 * Called when an identity is renamed.
	 * @param oname the original name of the identity.
	 * @param identity the identity after renamed.
	 */
	@Override
	public synchronized void identityRenamed(String oname, Identity identity) {
		// Both the old and new owner files are rewritten: the old one ends up empty and the new
		// one holds the renamed targets.
		HashSet fnames = new HashSet();
		int type = identity.getType();
		String name = identity.getName();

		// type 0 is a user identity
		if(type == Identity.USER) {
			// rename user's targets
			TreeMap utargets = new TreeMap();
			Enumeration e = getTargets(oname);

			while(e.hasMoreElements()) {
				Target t = (Target) e.nextElement();
				t.setOwner(name);
				int index = t.getName().indexOf(":");

				if(index >= 0) {
					// Target names that start with an "owner:" prefix take the new owner's prefix.
					// For example, "alice:Sales" renamed to bob becomes "bob:Sales". Names without
					// a colon keep their name and only change owner.
					t.setName(name + t.getName().substring(index));
				}

				utargets.put(t.getName(), t);
				fnames.add(oname);
				fnames.add(name);
			}

			// fnames is only non-empty when the old owner had targets, so targets.get(oname)
			// cannot be null here. The old map is emptied but kept, so saving oname writes an
			// empty targets file.
			if(fnames.size() > 0) {
				((TreeMap) targets.get(oname)).clear();
				targets.put(name, utargets);
			}
		}

		Enumeration alert = getAllTargets();

		//rename this identity's subscription
		while(alert.hasMoreElements()) {
			Target target = (Target) alert.nextElement();

			if(type == Identity.USER) {
				for(Enumeration subscribers = target.getSubscribers();
					subscribers.hasMoreElements(); ) {
					if(oname.equals((String) subscribers.nextElement())) {
						// The subscription is moved by removing the old name and adding the new
						// one. Each call saves the owner's file.
						removeSubscription(target.getName(), oname);
						addSubscription(target.getName(), name);
						break;
					}
				}
			}
		}

		try {
			if(fnames.size() > 0) {
				for(Iterator i = fnames.iterator(); i.hasNext();) {
					saveTargets((String) i.next());
				}
			}
		}
		catch(Exception e) {
			SreeLog.print(e, SreeLog.ERROR);
		}
	}

	/**
	 * Get the scorecard manager for the current key. If the manager has not
	 * yet been created, it is created.
	 * @return the scorecard manager instance.
	 */
	public synchronized static ScorecardManager getScorecardManager() {
		ReportKey key = KeyRing.getKey();
		ScorecardManager manager = (ScorecardManager) managerMap.get(key);

		if(manager == null) {
			manager = new ScorecardManager();

			managerMap.put(key, manager);
		}
		
		return manager;
	}

	// get target by name directly
	public Target getTarget(String targetName) {
		Target target = null;

		for(Iterator iter = targets.keySet().iterator(); iter.hasNext(); ) {
			target = (Target) ((TreeMap) targets.get(iter.next())).get(targetName);

			if(target != null) {
				break;
			}
		}

		return target;
	}

	/**
	 * Get all targets.
	 * @return an enumeration of all scheduled tasks.
	 */
	public Enumeration getAllTargets() {
		return getTasks().elements();
	}

	/**
	 * Get all targets.
	 * @return an enumeration of all scheduled tasks which can be viewed by
	 * the specified principal.
	 */
	public Enumeration getAllTargets(Principal principal) {
		ArrayList targets = new ArrayList();
		Enumeration alists = getAllTargets();
		SecurityEngine engine = getSecurity();

		while(alists.hasMoreElements()) {
			Target alist = (Target) alists.nextElement();
			String path = "__fendato_alert/targets/" + alist.getName();

			// A target is visible to admins, to its owner, or to a principal with 'r' permission
			// on its path. When no security engine is available, only admins and the owner see it.
			// If a check throws, only that target is skipped.
			try {
				if(!SUtil.isAdmin(principal) &&
					!principal.getName().equals(alist.getOwner()) &&
					(engine == null || !engine.checkPermission(principal,
					path, 'r'))) {
					continue;
				}

				targets.add(alist);
			}
			catch(Exception e) {
				SreeLog.print(e, SreeLog.ERROR);
			}
		}

		return Collections.enumeration(targets);
	}

	/**
	 * Get a list of targets belonging to the specified user name.
	 * @param name the specified user name.
	 * @return an enumeration of scheduled tasks belonging to the specified user.
	 */
	public Enumeration getTargets(String name) {
		TreeMap utargets = (TreeMap) null;

		utargets = (TreeMap) targets.get(name);

		return (utargets != null) ? Collections.enumeration(utargets.values()) :
			Collections.enumeration(Collections.EMPTY_LIST);
	}

	/**
	 * Add a target.
	 * @param target the specified target.
	 */
	public void addTarget(Target target) {
		TreeMap utargets = (TreeMap) targets.get(target.getOwner());

		if(utargets == null) {
			utargets = new TreeMap();
			targets.put(target.getOwner(), utargets);
		}

		utargets.put(target.getName(), target);

		try {
			saveTargets(target.getOwner());
		}
		catch(Exception e) {
			SreeLog.print(e, SreeLog.ERROR);
		}
	}

	// delete target from target map directly
	public void removeTarget(String targetName) {
		Set owners = targets.keySet();
		String owner = null;
		TreeMap utargets = null;

		// Only the first owner holding the name is processed, and the loop then stops.
		for(Iterator iter = owners.iterator(); iter.hasNext(); ) {
			owner = (String) iter.next();
			utargets = (TreeMap) targets.get(owner);

			if(utargets.containsKey(targetName)) {
				try {
					// The data path must be computed before the target leaves the owner's map,
					// because getTargetDataPath falls back to sree.home once the name is no longer
					// registered under that owner.
					String path = getTargetDataPath((Target) utargets.get(targetName)) +
						"/target-data.dat";
					Properties props;

					if(utargets.remove(targetName) != null) {
						props = new Properties();
						props.setProperty("storage.path", path);
						props.setProperty("file.shared", "true");

						IndexedStorage storage =
							AbstractIndexedStorage.getIndexedStorage(props);

						removePermission("__fendato_alert/targets/" + targetName);

						if(storage != null) {
							storage.remove(targetName);
						}
					}

					saveTargets(owner);
				} catch(Exception e) {
					SreeLog.print(e, SreeLog.ERROR);
				}

				break;
			}
		}
	}

	/**
	 * Add a subscriber for a target.
	 * @param targetName the specified target.
	 * @param name the user name of subscriber.
	 */
	public void addSubscription(String targetName, String name) {
		// A missing target makes getTarget return null. The resulting exception is caught and
		// logged, and nothing is saved.
		try {
			Target target = getTarget(targetName);
			target.addSubscriber(name);
			saveTargets(target.getOwner());
		} catch (Exception e) {
			SreeLog.print(e, SreeLog.ERROR);
		}
	}

	/**
	 * Remove a subscriber for a target.
	 * @param targetName the specified target.
	 * @param name the user name of subscriber.
	 */
	public void removeSubscription(String targetName, String name) {
		try {
			Target target = getTarget(targetName);
			target.removeSubscriber(name);
			saveTargets(target.getOwner());
		}
		catch(Exception e) {
			SreeLog.print(e, SreeLog.ERROR);
		}
	}

	/**
	 * Get a list of metric.
	 * @return an enumeration of metric.
	 */
	public Enumeration getMetrics() {
		return getMetrics(null);
	}

	/**
	 * Get a list of metric which can be viewed by the specified principal.
	 * @param prinal Principal.
	 * @return an enumeration of metric users which can be viewed by the
	 * specified principal.
	 */
	public Enumeration getMetrics(Principal prinal) {
		Enumeration em = null;

		// A null principal means no filtering. Without a security provider, every metric is
		// returned too.
		if(prinal == null) {
			em = Collections.enumeration(metrics.values());
		}
		else if(!SreeEnv.getProperty("security.provider", "").equals("")) {
			ArrayList mlist = new ArrayList();
			SecurityEngine engine;
			String path;

			try {
				engine = SecurityEngine.getSecurity();

				for(Iterator i = metrics.values().iterator(); i.hasNext(); ) {
					Metric metric = (Metric) i.next();
					path = "__fendato_alert/metrics/" + metric.getName();

					// If the engine lookup or a check throws, the metrics collected before the
					// failure are still returned.
					if(SUtil.isAdmin(prinal) ||
					   engine.checkPermission(prinal, path, 'r')) {
						mlist.add(metric);
					}
				}
			}
			catch(Exception e) {
				SreeLog.print(e, SreeLog.ERROR);
			}

			em = Collections.enumeration(mlist);
		}
		else {
			em = Collections.enumeration((metrics.values()));
		}

		return em;
	}

	/**
	 * Get the metric of the specified name.
	 * @param name the name of the specified metric.
	 * @return the metric instance of the specified name.
	 */
	public Metric getMetric(String name) {
		return (Metric) metrics.get(name);
	}

	/**
	 * Add a metric.
	 * @param metric the specified metric.
	 */
	public void addMetric(Metric metric) {
		HashSet owners = new HashSet();

		// Targets that use this metric are only refreshed when the metric has a measure. Their
		// owners' files are rewritten after the entity file.
		if(metric.getMeasure() != null) {
			Enumeration targets = getAllTargets();

			while(targets.hasMoreElements()) {
				Target tt = (Target) targets.nextElement();

				if(metric.equals(tt.getMetric())) {
					tt.updateMetric(metric);
					owners.add(tt.getOwner());
				}
			}
		}

		metrics.put(metric.getName(), metric);

		try {
			saveScorecardEntities();

			for(Iterator i = owners.iterator(); i.hasNext();) {
				saveTargets((String) i.next());
			}
		}
		catch(Exception e) {
			SreeLog.print(e, SreeLog.ERROR);
		}
	}

	/**
	 * Remove a metric.
	 * @param metric the specified metric.
	 */
	public void removeMetric(Metric metric) {
		removeMetric(metric.getName());
	}

	/**
	 * Remove a metric from a name.
	 * @param name the specified metric name.
	 */
	public void removeMetric(String name) {
		// The metric's permission is removed as well. Targets that still reference it are not
		// changed.
		metrics.remove(name);
		removePermission("__fendato_alert/metrics/" + name);

		try {
			saveScorecardEntities();
		}
		catch(Exception e) {
			SreeLog.print(e, SreeLog.ERROR);
		}
	}

	/**
	 * Get a list of target action.
	 * @return an enumeration of target action.
	 */
	public Enumeration getTargetActions() {
		return getTargetActions(null);
	}

	/**
	 * Get a list of target action which can be viewed by the specified
	 * principal.
	 * @param principal Principal.
	 * @return an enumeration of target action which can be viewed by the
	 * specified principal.
	 */
	public Enumeration getTargetActions(Principal principal) {
		Enumeration em = null;

		if(principal == null) {
			em = Collections.enumeration(actions.values());
		}
		else if(!SreeEnv.getProperty("security.provider", "").equals("")) {
			ArrayList alist = new ArrayList();
			SecurityEngine engine;
			String path;

			try {
				engine = SecurityEngine.getSecurity();

				for(Iterator i = actions.values().iterator(); i.hasNext(); ) {
					TargetAction action = (TargetAction) i.next();
					path = "__fendato_alert/actions/" +
						action.getClass().getName();

					// The empty admin branch falls through to the add below, so admins skip the
					// permission check.
					if(SUtil.isAdmin(principal)) {
					}
					else if(!engine.checkPermission(principal, path, 'r')) {
						continue;
					}

					alist.add(action);
				}
			}
			catch(Exception e) {
				SreeLog.print(e, SreeLog.ERROR);
			}

			em = Collections.enumeration(alist);
		}
		else {
			em = Collections.enumeration(actions.values());
		}

		return em;
	}

	/**
	 * Get the target action of the specified class name.
	 * @param className the specified class name.
	 * @return the target action of the specified class name.
	 */
	public TargetAction getTargetAction(String className) {
		TargetAction action = null;

		// create a new instance or a clone instead of sharing the stored one
		if("fendato.analytic.alert.EmailAction".equals(className)) {
			action = new EmailAction();
		}
		else if("fendato.analytic.alert.DetailReportAction".equals(className)) {
			action = new DetailReportAction();
		}
		else {
			try {
				if (actions.containsKey(className)) {
					action = (TargetAction) ((TargetAction) actions.get(
						className)).clone();
				}
			} catch (Exception e) {
				SreeLog.print(e, SreeLog.ERROR);
			}
		}

		return action;
	}

	/**
	 * Add a target action.
	 * @param action the specified target action.
	 */
	public void addTargetAction(TargetAction action) {
		actions.put(action.getClass().getName(), action);

		try {
			saveScorecardEntities();
		}
		catch(Exception e) {
			SreeLog.print(e, SreeLog.ERROR);
		}
	}

	/**
	 * Remove a target action.
	 * @param action the specified target action.
	 */
	public void removeTargetAction(TargetAction action) {
		removeTargetAction(action.getClass().getName());
	}

	/**
	 * Remove a target action from the specified class name.
	 * @param className the specified class name.
	 */
	public void removeTargetAction(String className) {
		actions.remove(className);
		removePermission("__fendato_alert/actions/" + className);

		try {
			saveScorecardEntities();
		}
		catch(Exception e) {
			SreeLog.print(e, SreeLog.ERROR);
		}
	}

	/**
	 * Get a list of target trigger.
	 * @return an enumeration of target trigger.
	 */
	public Enumeration getTargetTriggers() {
		return Collections.enumeration(triggers.values());
	}

	/**
	 * Get the target trigger of the specified class name.
	 * @param className the specified class name.
	 * @return the target trigger of the specified class name.
	 */
	public TargetTrigger getTargetTrigger(String className) {
		TargetTrigger trigger = null;

		// create a new instance or a clone instead of sharing the stored one
		if(className.equals("fendato.analytic.alert.TimeTrigger")) {
			trigger = new TimeTrigger();
		}
		else {
			try {
				if (triggers.containsKey(className)) {
					trigger = (TargetTrigger) ((TargetTrigger) triggers.get(
						className)).clone();
				}
			} catch (Exception e) {
				SreeLog.print(e, SreeLog.ERROR);
			}
		}

		return trigger;
	}

	/**
	 * Add a target trigger.
	 * @param trigger the specified target trigger.
	 */
	public void addTargetTrigger(TargetTrigger trigger) {
		triggers.put(trigger.getClass().getName(), trigger);

		try {
			saveScorecardEntities();
		}
		catch(Exception e) {
			SreeLog.print(e, SreeLog.ERROR);
		}
	}

	/**
	 * Remove a target trigger.
	 * @param trigger the specified target trigger.
	 */
	public void removeTargetTrigger(TargetTrigger trigger) {
		removeTargetTrigger(trigger.getClass().getName());
	}

	/**
	 * Remove a target trigger from the specified class name.
	 * @param className the specified class name.
	 */
	public void removeTargetTrigger(String className) {
		triggers.remove(className);

		try
		{
			saveScorecardEntities();
		}
		catch(Exception e) {
			SreeLog.print(e, SreeLog.ERROR);
		}
	}

	@Override
	public void assetChanged(AssetChangeEvent event) {
		// change type 2: asset renamed
		if(event.getChangeType() == 2) {
			String oname = event.getOldName();
			String nname = event.getAssetEntry().toIdentifier();
			Enumeration metrics = getMetrics();
			HashSet owners = new HashSet();

			while(metrics.hasMoreElements()) {
				Metric m = (Metric) metrics.nextElement();

				if(oname.equals(m.getAsset())) {
					m.setAsset(nname);
					Enumeration targets = getAllTargets();

					while(targets.hasMoreElements()) {
						Target t = (Target) targets.nextElement();

						if(m.equals(t.getMetric())) {
							owners.add(t.getOwner());
						}
					}

					try {
						saveScorecardEntities();
					}
					catch(Exception e) {
						SreeLog.print(e, SreeLog.ERROR);
					}
				}
			}

			for(Iterator i = owners.iterator(); i.hasNext();) {
				try {
					saveTargets((String) i.next());
				}
				catch(Exception e) {
					SreeLog.print(e, SreeLog.ERROR);
				}
			}
		}
		// change type 3: asset removed
		else if(event.getChangeType() == 3) {
			String oname = event.getOldName();
			Enumeration metrics = getMetrics();

			while(metrics.hasMoreElements()) {
				Metric m = (Metric) metrics.nextElement();

				if(oname.equals(m.getAsset())) {
					m.setAssetValid(false);

					try {
						saveScorecardEntities();
					}
					catch(Exception e) {
						SreeLog.print(e, SreeLog.ERROR);
					}
				}
			}
		}
	}

	/**
	 * The owner's portal directory is returned only when the target is actually registered under
	 * that owner. A target with no owner, or one not yet added, uses sree.home.
	 */
	String getTargetDataPath(Target target) {
		String path = null;

		if(target.getOwner() == null) {
			path = SreeEnv.getProperty("sree.home");
		}
		else {
			TreeMap utargets = (TreeMap) targets.get(target.getOwner());

			if(utargets != null && utargets.containsKey(target.getName())) {
				path = SreeEnv.getProperty("sree.home") +
					java.io.File.separator + "portal" + java.io.File.separator +
					target.getOwner();
			}
			else {
				path = SreeEnv.getProperty("sree.home");
			}
		}

		return path;
	}

	/**
	 * Load scorecard entities from storage.
	 */
	private void load() throws Exception {
		loadScorecardEntities();
		loadTargets();
		initListener();
	}

	/**
	 * Add change listener to data space.
	 */
	private void initListener() {
		if(targetListener == null) {
			targetListener = new TargetChangeListener();
		}

		// listen to changes of targets.tmp
		DataSpace space = DataSpace.getDataSpace();

		if(space != null) {
			String home = SreeEnv.getProperty("sree.home");

			if(!space.exists(home, "targets.tmp")) {
				OutputStream out = null;

				try {
					out = space.getOutputStream(home, "targets.tmp");
					touchTargetsFile(out);
				}
				catch(Exception ex) {
					//ignore
				}
				finally {
					if(space != null && out != null) {
						space.releaseOutputStream(out);
					}
				}
			}

			space.addChangeListener(home, "targets.tmp", targetListener, 6);
		}
	}

	/**
	 * Load target objects from storage.
	 */
	private void loadTargets() throws Exception {
		// With a security provider, targets are loaded for every known user. Without one, only
		// "anonymous" and "admin" are loaded. Users without a targets.xml get no entry in targets.
		if(!SreeEnv.getProperty("security.provider", "").equals("")) {
			String[] users = SecurityEngine.getSecurity().getUsers();

			for(int i = 0; i < users.length; i++) {
				loadTargets(users[i]);
			}
		}
		else {
			loadTargets("anonymous");
			loadTargets("admin");
		}
	}

	/**
	 * Refresh action/trigger/metric.
	 */
	private synchronized void refreshScorecardEntities() {
		// The maps are cleared before reloading, so a failed load leaves them empty or partly
		// filled rather than stale.
		try
		{
			triggers.clear();
			actions.clear();
			metrics.clear();
			loadScorecardEntities();
		}
		catch(Exception e) {
			SreeLog.print(e, SreeLog.ERROR);
		}
	}

	/**
	 * Load Scorecard entities from storage.
	 */
	private void loadScorecardEntities() throws Exception {
		DataSpace space = DataSpace.getDataSpace();

		if(space != null) {
			String home = SreeEnv.getProperty("sree.home");

			// When scorecard-entities.xml does not exist, the maps stay as they are (empty after a
			// refresh) and no entity listener is attached.
			if(space.exists(home, "scorecard-entities.xml")) {
				// The listener is detached while the file is read and re-attached at the end.
				space.removeChangeListener(home, "scorecard-entities.xml",
					entityListener);

				InputStream in = space.getInputStream(home, "scorecard-entities.xml");
				Document doc;

				try {
					doc = Tool.parseXML(in);
				}
				catch(Exception ex) {
					space.addChangeListener(home, "scorecard-entities.xml", entityListener, 6);
					throw ex;
				}
				finally {
					space.releaseInputStream(in);
				}

				Element root = doc.getDocumentElement();
				Element node = Tool.getChildNodeByTagName(root, "actions");

				if(node != null) {
					NodeList actionsnl = Tool.getChildNodesByTagName(node, "targetAction");

					for(int i = 0; i < actionsnl.getLength(); i++) {
						Element elem = (Element) actionsnl.item(i);
						String cls = Tool.getAttribute(elem, "class");

						// Entries with no class attribute are ignored. A class that cannot be
						// loaded or parsed is logged and skipped, so the remaining entries still
						// load.
						if(cls != null) {
							try {
								Class c = Class.forName(cls);
								TargetAction action = (TargetAction) c.newInstance();
								action.parseMetaDataXML(elem);
								// Entries are keyed by the runtime class name, the same key that
								// addTargetAction and getTargetAction use.
								actions.put(action.getClass().getName(), action);
							} catch(Exception e) {
								SreeLog.print(e, SreeLog.ERROR);
							}
						}
					}
				}

				node = Tool.getChildNodeByTagName(root, "triggers");

				if(node != null) {
					NodeList triggersnl = Tool.getChildNodesByTagName(node, "targetTrigger");

					for(int i = 0; i < triggersnl.getLength(); i++) {
						Element elem = (Element) triggersnl.item(i);
						String cls = Tool.getAttribute(elem, "class");

						if(cls != null) {
							try {
								Class c = Class.forName(cls);
								TargetTrigger trigger = (TargetTrigger) c.newInstance();
								trigger.parseMetaDataXML(elem);
								triggers.put(trigger.getClass().getName(), trigger);
							} catch(Exception e) {
								SreeLog.print(e, SreeLog.ERROR);
							}
						}
					}
				}

				node = Tool.getChildNodeByTagName(root, "metrics");

				if(node != null) {
					NodeList metricsnl = Tool.getChildNodesByTagName(node, "metric");

					for(int i = 0; i < metricsnl.getLength(); i++) {
						Element mnode = (Element) metricsnl.item(i);
						Metric metric = new Metric();
						metric.parseXML(mnode);
						metrics.put(metric.getName(), metric);
					}
				}

				// listen to changes of scorecard-entities.xml
				space.addChangeListener(home, "scorecard-entities.xml", entityListener, 6);
			}
		}
	}

	/**
	 * Refresh target map from storage.
	 */
	private synchronized void refreshTargets() {
		try {
			// The whole target map is rebuilt from storage, replacing any in-memory changes that
			// have not been saved.
			targets.clear();
			loadTargets();
		}
		catch(Exception e) {
			SreeLog.print(e, SreeLog.ERROR);
		}
	}

	/**
	 * Load a target instances from storage.
	 */
	private void loadTargets(String user) throws Exception {
		// The input stream is released in finally whether or not parsing succeeds.
		DataSpace space = DataSpace.getDataSpace();
		InputStream in = null;

		try {
			if(space != null) {
				String home = SreeEnv.getProperty("sree.home") +
					java.io.File.separator + "portal" + java.io.File.separator +
					user;

				if(space.exists(home, "targets.xml")) {
					in = space.getInputStream(home, "targets.xml");
					TreeMap tmap = new TreeMap();
					loadTargets(in, tmap);
					targets.put(user, tmap);
				}
			}
		} finally {
			if(space != null && in != null) {
				space.releaseInputStream(in);
			}
		}
	}

	/**
	 * Load target instances from storage.
	 */
	private void loadTargets(InputStream in, TreeMap tmap) throws Exception {
		// Targets are keyed by name, so a duplicate name in the file keeps the later entry.
		Document doc = Tool.parseXML(in);
		Element root = doc.getDocumentElement();
		NodeList nl = Tool.getChildNodesByTagName(root, "target");

		for(int i = 0; i < nl.getLength(); i++) {
			Target tt = new Target();
			tt.parseXML((Element) nl.item(i), this);
			tmap.put(tt.getName(), tt);
		}
	}

	/**
	 * Save scorecard entities to storage.
	 */
	private void saveScorecardEntities() throws Exception {
		DataSpace space = DataSpace.getDataSpace();
		OutputStream out = null;

		try {
			if(space != null) {
				String home = SreeEnv.getProperty("sree.home");
				// The entity listener is removed for the duration of the write so that this write
				// does not trigger refreshScorecardEntities on this manager. It is added back
				// after the flush.
				space.removeChangeListener(home, "scorecard-entities.xml", entityListener);
				out = space.getOutputStream(home, "scorecard-entities.xml");
				PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
				writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				writer.println("<scorecard-entities>");
				writer.println("<actions>");

				// All actions and metrics are written, with no principal filter, because the
				// no-argument getters pass null.
				for(Enumeration e = getTargetActions(); e.hasMoreElements(); ) {
					TargetAction action = (TargetAction) e.nextElement();
					action.writeMetaDataXML(writer);
				}

				writer.println("</actions>");
				writer.println("<triggers>");

				for(Enumeration e = getTargetTriggers(); e.hasMoreElements(); ) {
					TargetTrigger trigger = (TargetTrigger) e.nextElement();
					trigger.writeMetaDataXML(writer);
				}

				writer.println("</triggers>");
				writer.println("<metrics>");

				for(Enumeration e = getMetrics(); e.hasMoreElements(); ) {
					Metric metric = (Metric) e.nextElement();
					metric.writeXML(writer);
				}

				writer.println("</metrics>");
				writer.println("</scorecard-entities>");
				writer.flush();

				space.addChangeListener(home, "scorecard-entities.xml", entityListener, 6);
			}
		} finally {
			if(space != null && out != null) {
				space.releaseOutputStream(out);
			}
		}
	}

	/**
	 * Save target instances to storage.
	 */
	private void saveTargets(String user) throws Exception {
		DataSpace space = DataSpace.getDataSpace();
		OutputStream out = null;
		OutputStream out2 = null;

		if(targetListener == null) {
			targetListener = new TargetChangeListener();
		}

		try {
			if(space != null) {
				String home = SreeEnv.getProperty("sree.home") +
					java.io.File.separator + "portal" + java.io.File.separator + user;

				if(!space.isDirectory(home)) {
					space.makeDirectories(home);
				}

				// Each owner has its own portal/<user>/targets.xml. The owner must have an entry
				// in targets, because saveTargets(out, tmap) iterates over that map.
				out = space.getOutputStream(home, "targets.xml");

				saveTargets(out, (TreeMap) targets.get(user));

				// touch targets.tmp in sree.home to signal that targets changed
				home = SreeEnv.getProperty("sree.home");
				// The listener is detached while targets.tmp is touched so that this manager's own
				// write does not make it reload its targets. Listeners registered elsewhere on the
				// same file still see the change and refresh.
				space.removeChangeListener(home, "targets.tmp", targetListener);
				out2 = space.getOutputStream(home, "targets.tmp");
				touchTargetsFile(out2);
				space.addChangeListener(home, "targets.tmp", targetListener, 6);
			}
		}
		finally {
			if(space != null && out != null) {
				space.releaseOutputStream(out);
			}

			if(space != null && out2 != null) {
				space.releaseOutputStream(out2);
			}
		}

        // The scheduler reloads its extensions after every target save so that enable flags and
        // target changes take effect.
        refreshScheduleManager();
	}

	/**
	 * Touch targets file.
	 */
	private void touchTargetsFile(OutputStream out) throws Exception {
		// Only the write matters: changing targets.tmp is what notifies the listeners. The text
		// itself is not read by anything here.
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
		writer.println("touch targets file");
		writer.flush();
	}

	/**
	 * Save targets to storage.
	 */
	private void saveTargets(OutputStream out, TreeMap tmap) throws Exception {
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
		writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		writer.println("<targets>");

		for(Iterator i = tmap.values().iterator(); i.hasNext(); ) {
			Target tt = (Target) i.next();
			tt.writeXML(writer);
		}

		writer.println("</targets>");
		writer.flush();
	}

    /**
     * Refresh the scheduler manager.
     */
    private void refreshScheduleManager() {
        try {
            ScheduleManager.getScheduleManager().reloadExtensions();
        }
        catch(Exception e) {
            SreeLog.print(e, SreeLog.ERROR);
        }
    }

	private SecurityEngine getSecurity() {
		try {
			return SecurityEngine.getSecurity();
		}
		catch(Exception e) {
			SreeLog.print(e, SreeLog.ERROR);
		}

		return null;
	}

	/**
	 * Remove a permission.
	 * @param resource the specified resource name.
	 */
	private void removePermission(String resource) {
		SecurityEngine engine = getSecurity();

		if(engine != null) {
			engine.removePermission(resource);
		}
	}

	private DataChangeListener entityListener = new DataChangeListener() {
		public void dataChanged(DataChangeEvent event) {
			ScorecardManager.this.refreshScorecardEntities();
		}
	};

	/**
	 * actions and triggers are keyed by class name, and metrics by metric name.
	 */
	private TreeMap actions = null;
	private TreeMap triggers = null;
	private TreeMap metrics = null;
	/**
	 * targets maps an owner name to a TreeMap that maps target name to Target.
	 */
	private TreeMap targets = null;

	private TargetChangeListener targetListener = null;

	/**
	 * This holds one manager per ReportKey and is only accessed under the class lock in
	 * getScorecardManager.
	 */
	private static HashMap managerMap = new HashMap();

	/**
	 * This listener fires when targets.tmp changes. It reloads all targets and then refreshes the
	 * scheduler's view of them.
	 */
	private class TargetChangeListener implements DataChangeListener {
		public TargetChangeListener() {
			super();
		}

		public void dataChanged(DataChangeEvent e) {
			ScorecardManager.this.refreshTargets();
			ScorecardManager.this.refreshScheduleManager();
		}

		private String user = null;
	}
}
