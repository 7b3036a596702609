package fendato.sree.adm;

import fendato.sree.RepletRegistry;
import fendato.sree.RepletRepository;
import fendato.sree.RepositoryEntry;
import fendato.sree.SreeLog;
import fendato.sree.internal.TaskUtil;
import fendato.sree.schedule.ScheduleTask;
import fendato.sree.security.SecurityEngine;
import fendato.sree.store.ArchiveRule;
import fendato.sree.store.FileIndex;

import java.io.IOException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Manages schedule tasks, replets and archive folders.
 *
 */
public class TaskMgr {
	/**
	 * Create a task manager.
	 */
	public TaskMgr(RepletRepository engine) {
		// A null engine puts this manager in admin mode, where tasks, replets and archives are
		// read locally instead of through the repository.
		this.engine = engine;
	}

	/**
	 * Get a single schedule task.
	 */
	public ScheduleTask getScheduleTask(String name) {
		// Searches the locally stored task list by exact name, even when an engine is set. Returns
		// the first match, or null.
		if(name == null) {
			return null;
		}

		Vector tasks = TaskUtil.getScheduleTasks();

		for(int i = 0; i < tasks.size(); i++) {
			ScheduleTask task = (ScheduleTask)tasks.elementAt(i);

			if(task.getName().equals(name)) {
				return task;
			}
		}

		return null;
	}

	/**
	 * Get all schedule tasks.
	 */
	public Vector getScheduleTasks(Principal user) throws Exception {
		Vector list = null;

		// Outside admin mode, task names come from the engine for this user, and each task is then
		// fetched by name.
		if(!isAdmin()) {
			// assert: engine != null
			String[] tasks = engine.getScheduleTasks(user);

			if(list == null) {
				list = new Vector();
			}

			for(int i = 0; i < tasks.length; i++) {
				list.addElement(engine.getScheduleTask(tasks[i]));
			}
		}
		else {
			list = TaskUtil.getScheduleTasks();
		}

		return list;
	}

	/**
	 * Update a schedule task.
	 */
	public void setScheduleTask(String curr, ScheduleTask task, Principal user)
		throws IOException {
		if(task == null) {
			return;
		}

		if(!isAdmin()) {
			// assert: engine != null
			engine.setScheduleTask(user, curr, task);
		}
		else {
			// In admin mode the task named curr is removed and the new task appended, and the
			// whole list is saved. With curr null the task is only appended.
			Vector tasks = TaskUtil.getScheduleTasks();

			if(curr != null) {
				tasks.removeElement(getScheduleTask(curr));
			}

			tasks.addElement(task);
			TaskUtil.save(tasks.elements());
		}
	}

	/**
	 * Remove a schedule task.
	 */
	public void removeScheduleTask(String name, Principal user)
		throws IOException {
		if(!isAdmin()) {
			// assert: engine != null
			engine.removeScheduleTask(user, name);
		}
		else {
			// Unknown names leave the stored list untouched.
			ScheduleTask task = getScheduleTask(name);

			if(task != null) {
				Vector tasks = TaskUtil.getScheduleTasks();
				tasks.removeElement(task);
				TaskUtil.save(tasks.elements());
			}
		}
	}

	/**
	 * Get all available replets from Replet Engine.
	 * @param user the user who owns the replets.
	 */
	public RepositoryEntry[] getRepletEntries(Principal user)
		throws Exception
	{
		if(!isAdmin()) {
			// assert: engine != null
			RepositoryEntry[] arr = engine.getAllReplets(user, null);
			Vector vec = new Vector();

			for(int i = 0; i < arr.length; i++) {
				// Entries whose path starts with "My Reports" are left out for non-admin users.
				if(!arr[i].getPath().startsWith("My Reports")) {
					vec.add(arr[i]);
				}
			}

			arr = new RepositoryEntry[vec.size()];
			vec.copyInto(arr);
			return arr;
		}
		else {
			RepletRegistry registry = RepletRegistry.getRegistry();
			// In admin mode, entries are built from the local replet registry with description and
			// visibility.
			Enumeration enumeration = registry.getRepletNames(true);
			Vector list = new Vector();

			while(enumeration.hasMoreElements()) {
				RepositoryEntry entry = new RepositoryEntry(3);
				String name = (String)enumeration.nextElement();
				entry.setPath(name);
				entry.setDescription(registry.getRepletDescription(name));
				entry.setVisible(registry.isVisible(name));
				list.addElement(entry);
			}

			RepositoryEntry[] arr = new RepositoryEntry[list.size()];
			list.copyInto(arr);
			return arr;
		}
	}

	/**
	 * check if the report exists in the folder.
	 */
	boolean isReportExisted(RepositoryEntry fentry, String rname,
		Principal user) throws Exception
	{
		if(fentry == null || rname == null) {
			return false;
		}

		if(!isAdmin()) {
			// assert: engine != null
			RepositoryEntry[] rentries = engine.getArchiveReports(fentry, user);

			for(int i = 0; i < rentries.length; i++) {
				if(rentries[i].getName().equals(rname)) {
					return true;
				}
			}

			return false;
		}
		else {
			FileIndex file = FileIndex.getFileIndex();
			// In admin mode, the local file index for the folder path is checked instead of asking
			// the engine.
			return file.getReportNames(fentry.getPath()).contains(rname);
		}
	}

	/**
	 * Get all valid folders from Archive Engine.
	 * @param user the user who owns the folders.
	 */
	public RepositoryEntry[] getArchiveFolders(Principal user)
		throws Exception
	{
		if(!isAdmin()) {
			// assert: engine != null
			return engine.getArchiveFolders(RepositoryEntry.ALL, user);
		}
		else {
			DefaultStoreAdmin dfile = new DefaultStoreAdmin();
			Vector list = dfile.getFolderNames();
			RepositoryEntry[] arr = new RepositoryEntry[list.size()];

			for(int i = 0; i < list.size(); i++) {
				arr[i] = new RepositoryEntry(1);
				arr[i].setPath((String)list.elementAt(i));
			}

			return arr;
		}
	}

	/**
	 * Get an archive rule.
	 */
	public ArchiveRule getArchiveRule(String name) throws Exception {
		if(!isAdmin()) {
			// assert: engine != null
			return engine.getArchiveRule(name);
		}
		else {
			DefaultStoreAdmin dfile = new DefaultStoreAdmin();
			return dfile.getArchiveRule(name);
		}
	}

	/**
	 * Check if in admin mode.
	 */
	public boolean isAdmin() {
		return engine == null;
	}

	/**
	 * Get user name.
	 */
	public String getUserName(Principal user) {
		// Prefers the principal's name. Without a principal, admin mode yields "admin" and
		// otherwise null.
		if(user != null) {
			return user.getName();
		}
		else if(isAdmin()) {
			return "admin";
		}

		return null;
	}

	/**
	 * Check if security enabled.
	 * @return true if enabled, false otherwise.
	 */
	public boolean isSecurityEnabled() {
		// Enabled means a provider is set. Any failure while checking is logged and counts as
		// disabled.
		try {
			return SecurityEngine.getSecurity().getSecurityProvider() != null;
		}
		catch(Exception ex) {
			SreeLog.print(ex);
		}

		return false;
	}

	// If it's null, we are in administrator mode.
	private RepletRepository engine = null;
}
