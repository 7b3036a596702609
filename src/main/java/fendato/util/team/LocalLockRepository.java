package fendato.util.team;

import fendato.report.ReportEnv;
import fendato.report.ReportLog;
import fendato.util.DataChangeEvent;
import fendato.util.DataChangeListener;
import fendato.util.DataSpace;
import fendato.util.OrderedMap;
import fendato.util.Tool;

import java.io.File;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Lock repository backed by lock files in a local folder.
 */
public class LocalLockRepository implements LockRepository, DataChangeListener {
	/**
	 * Constructor.
	 */
	public LocalLockRepository(File parent, String type, long expired,
		long rperiod) {
		// Each lock is an empty file named #path^addr^user.lock in parent/type. The file exists
		// exactly while the lock is held.
		this.parent = parent;
		this.type = type;
		this.expired = expired;
		this.rperiod = rperiod;
		this.csensitive = true;
		this.rmap = new OrderedMap();
		this.lmap = new HashMap();
		this.smap = new HashMap();
		this.listeners = new ArrayList();
		this.folder = new File(parent, type);
		this.pfilter = new PathFilter();
		this.aufilter = new AddrUserFilter();

		if(!folder.isDirectory()) {
			if(!folder.mkdirs()) {
				throw new RuntimeException("can not make directory: " + 
							   parent + ", " + type);
			}
		}

		// At design time, lock files left behind by this address and user from an earlier run are
		// deleted before use.
		if(ReportEnv.isDesignTime()) {
			removeLeftLocks();
		}

		try {
			space = DataSpace.getFSDataSpace();
			// Folder changes reach dataChanged, which notifies the lock listeners.
			space.addChangeListener(folder.getPath(), null, this, 3);
		}
		catch(Exception ex) {
			throw new RuntimeException(ex.toString());
		}
	}

	/**
	 * Check if case sensitive is on.
	 */
	public boolean isCaseSensitive() {
		return csensitive;
	}

	/**
	 * Set the case sensitive on or off.
	 */
	public void setCaseSensitive(boolean csensitive) {
		this.csensitive = csensitive;
	}

	/**
	 * Get the file parent dir of this repository.
	 */
	public File getParent() {
		return parent;
	}

	/**
	 * Get lock repository type.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Get expired period in millis seconds.
	 */
	public long getExpired() {
		return expired;
	}

	/**
	 * Get the retry period in millis seconds.
	 */
	public long getRetry() {
		return rperiod;
	}

	/**
	 * Get the last modified timestamp of the lock folder.
	 */
	public synchronized long lastModified() {
		return ts;
	}

	/**
	 * Get the lock associated with the specified path.
	 */
	public synchronized Lock getLock(String type, String path) {
		if(!type.equals(this.type)) {
			return null;
		}

		// pfilter is a shared field, so every caller of it must hold this object's monitor.
		pfilter.setPath(getLockPath(path));
		File[] files = folder.listFiles(pfilter);

		// listFiles returns null if the folder cannot be read. The first unexpired match is the
		// lock.
		for(int i = 0; files != null && i < files.length; i++) {
			if(!isExpired(files[i])) {
				return getLock(files[i]);
			}
		}

		return null;
	}

	/**
	 * Get all the locks associated with the specified type.
	 */
	public synchronized Lock[] getLocks(String type) {
		if(!type.equals(this.type)) {
			return new Lock[0];
		}

		File[] files = folder.listFiles();
		List list = new ArrayList();

		if(files == null) {
			ReportLog.print("Could not access folder in getLocks: " + folder,
				ReportLog.TRACE);
			return new Lock[0];
		}

		for(int i = 0; i < files.length; i++) {
			if(isLockFileName(files[i].getName()) &&
			   !isExpired(files[i])) {
				list.add(getLock(files[i]));
			}
		}

		return (Lock[]) list.toArray(new Lock[list.size()]);
	}

	/**
	 * Get all the locks associated with the specified addr and user.
	 * @param type the type of the locks.
	 * @param addr the client address of the locks.
	 * @param user the user(group) associated with the locks.
	 */
	public synchronized Lock[] getLocks(String type, String addr, String user) {
		if(!type.equals(this.type)) {
			return new Lock[0];
		}

		aufilter.setAddr(addr);
		aufilter.setUser(user);
		File[] files = folder.listFiles(aufilter);
		List list = new ArrayList();

		for(int i = 0; files != null && i < files.length; i++) {
			if(!isExpired(files[i])) {
				list.add(getLock(files[i]));
			}
		}

		return (Lock[]) list.toArray(new Lock[list.size()]);
	}

	/**
	 * Get a lock for certain object.
	 * @param type object type.
	 * @param path the object path.
	 * @param addr the client address who owns the lock.
	 * @param user the user(group) associated with the lock.
	 * @return corresponding lock, <tt>null</tt> if can not get the lock.
	 */
	public Lock lock(String type, String path, String addr, String user) {
		return lock(type, path, addr, user, 0L);
	}

	/**
	 * Get a lock for certain object. Unlike lock() without wait, this method
	 * will block the current thread.
	 * @param type object type.
	 * @param path the object path.
	 * @param addr the client address who owns the lock.
	 * @param user the user(group) associated with the lock.
	 * @param wait the time in millis seconds this method blocks.
	 * @return corresponding lock, <tt>null</tt> if can not get the lock.
	 */
	public Lock lock(String type, String path, String addr, String user,
			long wait) {
		if(!type.equals(this.type)) {
			return null;
		}

		Lock lock;
		long now = System.currentTimeMillis();

		// A wait of 0 or less allows exactly one attempt.
		while((lock = lock0(type, path, addr, user)) == null) {
			long tnow = System.currentTimeMillis();

			if(tnow - now >= wait) {
				break;
			}

			try {
				// The pause is the elapsed time capped at rperiod. With rperiod 1000, early
				// retries follow quickly and later ones come every second. An interrupt only ends
				// the pause early.
				Thread.currentThread().sleep(Math.min(rperiod, tnow - now));
			}
			catch(Exception ex) {
				// ignore
			}
		}

		return lock;
	}

	/**
	 * Get a lock for a request.
	 * @param req the lock request.
	 */
	public Lock lock(LockRequest req) {
		return lock(req.getType(), req.getPath(), req.getAddr(), req.getUser(),
			req.getWait());
	}

	/**
	 * Get locks for the requests, stopping at the first request that fails.
	 * @param reqs the lock requests.
	 * @return corresponding locks, the failed request and the ones after it
	 * have <tt>null</tt> locks.
	 */
	public Lock[] lock(LockRequest[] reqs) {
		// Locks already obtained stay held after a failure. Entries from the failure onward are
		// null, and unlock(Lock) accepts null.
		Lock[] locks = new Lock[reqs.length];

		for(int i = 0; i < reqs.length; i++) {
			locks[i] = lock(reqs[i]);

			if(locks[i] == null) {
				break;
			}
		}

		return locks;
	}

	/**
	 * Un-Lock an object.
	 * @param type the object type.
	 * @param path the object path.
	 * @param addr the client address who owns the lock.
	 * @param user the user(group) associated with the lock.
	 * @return <tt>true</tt> if successful, <tt>false</tt> otherwise.
	 */
	public boolean unlock(String type, String path, String addr, String user) {
		if(!type.equals(this.type)) {
			return false;
		}

		return unlock0(type, path, addr, user);
	}

	/**
	 * Un-Lock an object.
	 * @param lock the lock to be un-locked.
	 * @return <tt>true</tt> if successful, <tt>false</tt> otherwise.
	 */
	public boolean unlock(Lock lock) {
		if(lock == null) {
			return true;
		}

		return unlock(lock.getType(), lock.getPath(), lock.getAddr(),
			lock.getUser());
	}

	/**
	 * Un-Lock multiple locks.
	 * @param locks the locks to be un-locked.
	 * @return <tt>true</tt> if successful, <tt>false</tt> otherwise.
	 */
	public boolean unlock(Lock[] locks) {
		boolean bval = true;

		for(int i = 0; i < locks.length; i++) {
			// Every lock is unlocked, even after an earlier unlock fails.
			bval = unlock(locks[i]) && bval;
		}

		return bval;
	}

	/**
	 * Update the lock heartbeat of specific client and user
	 * on one repository.
	 * @param type the type of retrived locks.
	 * @param addr the client address of the lock.
	 * @param user the user(group) associated with the lock.
	 */
	public synchronized void heartbeat(String type, String addr, String user) {
		if(!type.equals(this.type)) {
			return;
		}

		boolean rlistener = false;
		long now = System.currentTimeMillis();

		try {
			File[] files = folder.listFiles();

			if(files == null) {
				ReportLog.print("Could not access folder in heartbeat: " +
					folder, ReportLog.TRACE);
				return;
			}

			List list = new ArrayList();

			// iterate over all the files to update lock last modified
			// and verify the lock status
			for(int i = 0; i < files.length; i++) {
				String nm = files[i].getName();

				if(!isLockFileName(nm)) {
					continue;
				}

				// the lock is expired, remove it
				if(isExpired(files[i])) {
					// Expired locks are deleted by whichever client heartbeats first.
					removeLockFile(files[i]);
				}
				// lock is valid
				else {
					// temporarily remove the change listener to avoid
					// reloading the data space unnecessarily
					if(!rlistener) {
						// The listener is removed once, before the first change, and re-added in
						// the finally block. Touching or deleting files here therefore does not
						// notify this repository's own listeners.
						space.removeChangeListener(folder.getPath(), null,
							this);
						rlistener = true;
					}

					list.add(nm);

					// touch the lock files owned by the client and user
					if(belongsTo(files[i].getName(), addr, user)) {
						boolean bval = files[i].setLastModified(now);

						if(!bval) {
							ReportLog.print("can not set last modified to " +
								files[i], ReportLog.ERROR);
						}
					}

					if(lmap.containsKey(nm)) {
						long mt = ((Long) lmap.get(nm)).longValue();
						mt += now - ((Long) smap.get(nm)).longValue();
						lmap.put(nm, new Long(mt));
						smap.put(nm, new Long(now));
					}
					else {
						long lmt = files[i].lastModified();
						lmap.put(nm, new Long(lmt));
						smap.put(nm, new Long(now));
					}
				}
			}

			// some lock files are removed, remove the entries
			Set set = lmap.keySet();
			// keySet is a view of lmap. Copying it keeps removeAll from deleting map entries
			// through that view.
			set = new HashSet(set);
			set.removeAll(list);
			Iterator iterator = set.iterator();

			while(iterator.hasNext()) {
				Object key = iterator.next();
				lmap.remove(key);
				smap.remove(key);
			}
		}
		finally {
			// add the listener and update the timestamp
			if(rlistener) {
				// The listener is re-registered with the folder timestamp taken after this
				// method's own changes, and ts records that timestamp.
				ts = space.getLastModified(folder.getPath(), null);
				space.addChangeListener(folder.getPath(), null, this,
					3, ts);
			}
		}
	}

	/**
	 * Refresh the locks.
	 * @param type the type of the locks.
	 */
	public void refresh(String type) {
	}

	/**
	 * Add a lock change listener.
	 */
	public synchronized void addLockChangeListener(LockChangeListener listener) {
		// Listeners are held weakly, so registering one does not keep it alive. An equal listener
		// is added only once.
		for(int i = 0; i < listeners.size(); i++) {
			if(listener.equals(((WeakReference) listeners.get(i)).get())) {
				return;
			}
		}

		WeakReference ref = new WeakReference(listener);
		listeners.add(ref);
	}

	/**
	 * Remove a lock change listener.
	 * @param listener the specified listener to be removed.
	 */
	public synchronized void removeLockChangeListener(LockChangeListener listener) {
		for(int i = 0; i < listeners.size(); i++) {
			if(listener.equals(((WeakReference) listeners.get(i)).get())) {
				listeners.remove(i);
				break;
			}
		}
	}

	/**
	 * Fired by DataSpace when underlying data space is changed.
	 */
	public synchronized void dataChanged(DataChangeEvent event) {
		ts = event.getEventTime();

		// instantiate a global lock change event
		LockChangeEvent revt = new LockChangeEvent(type, null, ts);

		// The list is walked backwards so remove(i) does not skip the next entry.
		for(int i = listeners.size() - 1; i >= 0; i--) {
			LockChangeListener listener = (LockChangeListener)
				((WeakReference) listeners.get(i)).get();

			// listener gc-ed, remove it
			if(listener == null) {
				listeners.remove(i);
				continue;
			}

			try {
				listener.lockChanged(revt);
			}
			catch(Exception ex) {
				// A failing listener is logged and does not stop the others.
				ReportLog.print(ex, ReportLog.ERROR);
			}
		}
	}

	/**
	 * Write XML text of this object.
	 * @param writer the specified writer.
	 */
	public void writeXML(PrintWriter writer) {
		writer.println("<lockRepository type=\"" + type + "\" expired=\"" +
			expired + "\" ts=\"" + ts + "\" retry=\"" + rperiod + "\">");
		Lock[] locks = getLocks(type);

		for(int i = 0; i < locks.length; i++) {
			locks[i].writeXML(writer); 
		}

		writer.println("</lockRepository>");
	}

	/**
	 * Parse XML text of this object.
	 * @param elem the specified element whose content is parsed to
	 * recreate this object.
	 */
	public void parseXML(Element elem) {
		throw new RuntimeException("Unsupported operation found!");
	}

	/**
	 * String representation of this object.
	 */
	public String toString() {
		return "LockRepository(" + parent + ", " + type + ", " + expired +
			", " + ts + ", " + rperiod + ")";
	}

	///////////////////////////////////////////////////////////////////////
	//
	// private methods
	//
	///////////////////////////////////////////////////////////////////////

	/**
	 * Get a lock for the specified object.
	 * @param type the type of the object.
	 * @param path the object path.
	 * @param addr the client address who owns the lock.
	 * @param user the user(group) who owns the object.
	 * @return the lock granted for the specified object.
	 */
	private synchronized Lock lock0(String type, String path, String addr,
			String user) {
		// The listener is detached while the lock file is checked and created, so this repository
		// does not notify itself. The finally block restores it.
		space.removeChangeListener(folder.getPath(), null, this);

		try {
			// if the path is already locked by the same addr and user,
			// return that lock
			pfilter.setPath(getLockPath(path));
			// The first unexpired lock on the path decides the result. If the same address and
			// user hold it, it is returned again; otherwise the attempt fails. Expired files are
			// ignored here, not deleted.
			File[] locktmpFiles = folder.listFiles(pfilter);

			if(locktmpFiles == null) {
				return null;
			}

			for(int i = 0; i < locktmpFiles.length; i++) {
				// if lock is invalid, ignore the lock
				if(!isExpired(locktmpFiles[i])) {
					Lock lock = getLock(locktmpFiles[i]);

					if(Tool.equals(lock.getAddr(), addr) &&
					   Tool.equals(lock.getUser(), user))
					{
						return lock;
					}
					
					return null;
				}
			}
			
			// is folder writable??
			if(!folder.canWrite()) {
				return null;
			}

			// create the lock file
			String nm = getLockFileName(type, path, addr, user);
			File file = new File(folder, nm);
			// obtained the lock, return it.
			if(createLockFile(file)) {
				return getLock(file);
			}

			// fail to create lock file, return null, no lock.
			return null;
		}
		finally {
			ts = space.getLastModified(folder.getPath(), null);
			space.addChangeListener(folder.getPath(), null, this,
				3, ts);
		}
	}

	/**
	 * Un-lock the object locked by the specified addr and user.
	 */
	private synchronized boolean unlock0(String type, String path, String addr,
		String user) {
		space.removeChangeListener(folder.getPath(), null, this);

		try {
			// check if file exists
			String nm = getLockFileName(type, path, addr, user);
			File file = new File(folder, nm);

			if(!file.exists()) {
				return false;
			}
			// check if lock is expired, expired lock will be treated as unlocked
			else if(isExpired(file)) {
				return false;
			}

			return removeLockFile(file);
		}
		finally {
			ts = space.getLastModified(folder.getPath(), null);
			space.addChangeListener(folder.getPath(), null, this,
				3, ts);
		}
	}

	/**
	 * Check if a lock is expired.
	 */
	private boolean isExpired(File file) {
		String nm = file.getName();
		Long long_lock = (Long) lmap.get(nm);

		// A file that no heartbeat has seen yet has no lmap entry and is never expired.
		if(long_lock == null) {
			return false;
		}

		return (long_lock.longValue() - file.lastModified()) >= expired;
	}

	/**
	 * Get the lock path for a given path.
	 */
	private String getLockPath(String path) {
		String path0 = path;
		// ':' and '/' become '_' so the path fits in one file name, e.g. "rep/a:b" gives
		// "rep_a_b". Paths differing only in those characters share a lock.
		path = path.replace(':', '_').replace('/', '_');

		// if replaced, save the original path in rmap so the real path
		// can be restored from the lock path.
		if(!path0.equals(path) && !rmap.containsKey(path)) {
			// At most 10 original paths are kept, and the first key is evicted. After eviction,
			// getLock reports the underscored form.
			if(rmap.size() == 10) {
				Object key = rmap.getKey(0);
				rmap.remove(key);
			}

			rmap.put(path, path0);
		}

		return path;
	}

	/**
	 * Get a lock file name.
	 * @param type the lock type.
	 * @param path the lock path, will be modified before put in file name.
	 * @param addr the client address who own the lock.
	 * @param user the user(group) who own the lock.
	 * @return lock file name for the path.
	 */
	private String getLockFileName(String type, String path, String addr,
		String user) {
		// if type changed, something must be wrong
		if(!type.equals(this.type)) {
			throw new RuntimeException("invalid object type found: " + type);
		}

		path = getLockPath(path);
		// lock file name format: #path^addr^user.lock
		return "#" + path + '^' + addr + '^' + user + SUFFIX;
	}

	/**
	 * Get the lock object from a lock file.
	 */
	private Lock getLock(File file) {
		String fname = file.getName();
		// The ".lock" suffix and the leading '#' are stripped. The lock time is the file's last
		// modified time, which heartbeats advance.
		fname = fname.substring(0, fname.length() - SUFFIX.length());
		String[] sarr = Tool.split(fname, '^');
		String path = sarr[0].substring(1);
		String addr = sarr[1];
		String user = sarr[2];
		long lts = file.lastModified();

		if(rmap.containsKey(path)) {
			path = (String) rmap.get(path);
		}

		return new Lock(type, path, addr, user, lts);
	}

	/**
	 * Check if a name is a lock file name.
	 */
	private boolean isLockFileName(String name) {
		return name.endsWith(SUFFIX);
	}

	/**
	 * Remove a lock file.
	 */
	private boolean removeLockFile(File file) {
		return file.delete();
	}

	/**
	 * Create a lock file.
	 */
	private boolean createLockFile(File file) {
		try {
			return file.createNewFile();
		}
		catch(Exception ex) {
			ReportLog.print(ex, ReportLog.ERROR);
			return false;
		}
	}

	/**
	 * Check if a lock file belongs to a user.
	 */
	private boolean belongsTo(String nm, String addr, String user) {
		// Matches on the trailing "^addr^user.lock", so the path part may be anything.
		return nm.endsWith('^' + addr + '^' + user + SUFFIX);
	}

	/**
	 * Remove the left locks when start.
	 */
	private void removeLeftLocks() {
		String[] keys = TeamUtil.getAddrUser();
		aufilter.setAddr(keys[0]);
		aufilter.setUser(keys[1]);
		File[] files = folder.listFiles(aufilter);

		for(int i = 0; files != null && i < files.length; i++) {
			removeLockFile(files[i]);
		}
	}

	///////////////////////////////////////////////////////////////////////
	//
	// inner classes
	//
	///////////////////////////////////////////////////////////////////////

	/**
	 * Path filter.
	 */
	private class PathFilter implements FilenameFilter {
		public boolean accept(File file, String name) {
			// When case-insensitive, both the file name and the path are lowercased before
			// comparing.
			if(!csensitive) {
				name = name.toLowerCase();
			}

			// The trailing '^' keeps path "a" from matching lock files for "ab".
			return isLockFileName(name) &&
				name.startsWith('#' + path + '^');
		}

		public void setPath(String path) {
			if(path != null && !csensitive) {
				path = path.toLowerCase();
			}

			this.path = path;
		}

		private String path;
	}

	/**
	 * Addr user filter.
	 */
	private class AddrUserFilter implements FilenameFilter {
		public boolean accept(File file, String name) {
			return isLockFileName(name) && belongsTo(name, addr, user);
		}

		public void setAddr(String addr) {
			this.addr = addr;
		}

		public void setUser(String user) {
			this.user = user;
		}

		private String addr;
		private String user;
	}

	private static final String SUFFIX = ".lock";
	private File parent;
	private String type;
	private long expired;
	private long rperiod;
	private boolean csensitive;
	/**
	 * Underscored lock path mapped to the original path.
	 */
	private OrderedMap rmap;
	private Map lmap; // lock file name -> last modified
	private Map smap; // lock file name -> heartbeat time
	private List listeners;// WeakReference of LockChangeListener
	/**
	 * Folder timestamp from the last own change or data change event.
	 */
	private long ts;
	private File folder;
	private PathFilter pfilter;
	private AddrUserFilter aufilter;
	private DataSpace space;
}
