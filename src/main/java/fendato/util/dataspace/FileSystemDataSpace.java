/*
 * Maps two-part data-space paths onto files and hands them out as locked input and output streams.
 * Relative paths are resolved against the working directory or a home directory property. Each
 * opened stream is recorded in the streams map against its resolved path and returned wrapped, so
 * closing the wrapper calls the matching release method, which drops the lock and closes the real
 * stream. Change listeners are grouped per path in holders, and the first registration starts a
 * background thread. Every three seconds that thread asks the holders whose priority divides its
 * cycle count to compare modification times and notify their listeners; dispose clears all
 * listeners and stops the thread.
 */
package fendato.util.dataspace;

import fendato.report.ReportEnv;
import fendato.report.ReportLog;
import fendato.util.DataChangeEvent;
import fendato.util.DataChangeListener;
import fendato.util.DataSpace;
import fendato.util.GroupedThread;
import fendato.util.Tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileLock;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * This class extends the base DataSpace in order to provide access to
 * a file system. Relative paths are resolved against the working directory
 * or against the sree.home, uql.home or adm.home property (falling back to
 * user.home).
 *
 */
public class FileSystemDataSpace extends DataSpace {

	/**
	 * Working directory, read from user.dir in the static block; getAbsolutePath tries it before
	 * the home directory for some relative paths.
	 */
	private static String workdir = ".";
    /**
     * Polling thread; null while none runs, and set back to null by the thread itself when it ends
     * so a later registration starts a fresh one.
     */
    private Thread listenerThread = null;
    /**
     * Set by dispose; the polling loop checks it before each cycle.
     */
    private boolean stopped = false;
    /**
     * All locking and unlocking goes through this; the constructor installs the path-based
     * mechanism.
     */
    private LockMechanism locker = null;
    /**
     * Selects what the locker receives: the opened stream when true, the resolved path string when
     * false.
     */
    private boolean useNIO = false;
    // hash (relative) file path, DataChangeListenerHolder
    private Hashtable listeners = new Hashtable();
	/**
	 * Maps each raw opened stream, not its wrapper, to its resolved path so the release methods
	 * can find which path to unlock; access is synchronized on the map itself.
	 */
	private HashMap streams = new HashMap();

    static {
    	workdir = System.getProperty("user.dir");
    }
    
    public FileSystemDataSpace() {
        super();

        // Path-based locking, which matches useNIO being false.
        locker = new DefaultLockMechanism();
    }

	@Override
    public void dispose() {
		// Each holder loses all its listeners; the holders stay in the table, but the polling loop
		// still ends because stopped is set next.
		for (DataChangeListenerHolder l : (Collection<DataChangeListenerHolder>) listeners.values()) {
			l.removeAllListeners();
		}
		
        stopped = true;

        // The interrupt cuts short the three-second sleep, so the thread sees stopped without
        // waiting out the sleep.
        if(listenerThread != null && listenerThread.isAlive ()) {
            listenerThread.interrupt();
        }
    }

    /**
     * Add the listener to the listener table for a given path.
     */
	@Override
    public void addChangeListener(String path1, String path2, DataChangeListener list, int priority) {
		// Registers with the path's current modification time, so this listener is notified only
		// after the file changes again.
		addChangeListener(path1, path2, list, priority, getLastModified(path1, path2));
	}
	
	@Override
	public void addChangeListener(String path1, String path2, DataChangeListener list, int priority, long lastModified) {
		// The table key is the joined relative path, e.g. ("reports", "a.xml") gives
		// "reports/a.xml".
		String path = getPath(path1, path2);
		DataChangeListenerHolder holder = (DataChangeListenerHolder) listeners.get(path);

        // A new holder records the current modification time and takes the given priority; for an
        // existing holder both stay as first set, so a later priority is ignored.
        if(holder == null) {
            holder = new DataChangeListenerHolder(path1, path2);
            holder.setModificationTime(getLastModified(path1, path2));
            holder.setPriority(priority);
        }
        
        // A listener already in the holder is not added again and keeps its first timestamp.
        holder.addListener(list, lastModified);

        synchronized(listeners) {
            listeners.put(path, holder);
        }

        // One polling thread serves all paths; it is started only when none is running.
        if (listenerThread == null) {
            listenerThread = new GroupedThread() {
                // Cycle counter, starting at 1 and incremented after each sleep.
                private int count = 1;

                {
                    setName("DataSpace");
                }

                @Override
                public void run() {
                    // Holders are copied here under the table lock, so checkModification, which
                    // may call listeners, runs without holding the table.
                    Vector clone = new Vector();

                    // The loop ends when dispose sets stopped or when every path has lost its
                    // listeners.
                    while (!stopped && listeners.size() > 0) {
                        synchronized(listeners) {
                            clone.removeAllElements();
                            clone.addAll(listeners.values());
                        }

                        // A holder with priority p is checked on cycles divisible by p; with the
                        // default 6 and a three-second sleep, that is about every 18 seconds.
                        for (int i = 0; i < clone.size(); i++) {
                            DataChangeListenerHolder l
                                = (DataChangeListenerHolder) clone.get(i);

                            // fires change event based on priority
                            if (count % l.getPriority() == 0) {
                                // check if data was updated by other threads
                                l.checkModification();
                            }
                        }

                        try {
                            // An interrupt from dispose lands here and is swallowed; the loop
                            // condition then sees stopped.
                            sleep(3000);
                        } catch (Exception ex) {
                        }
                        
                        count++;
                    }

                    // Clearing the field lets the next addChangeListener start a new thread.
                    listenerThread = null;
                }
            };

            listenerThread.start();
        }
	}

    /**
     * Remove the listener to the listener table for a given path.
     */
	@Override
    public void removeChangeListener(String path1, String path2, DataChangeListener list) {
        String path = getPath(path1, path2);

        try {
            // A null listener does nothing. If no holder exists for the path, the resulting
            // exception is swallowed and the call has no effect.
            if(list != null) {
            	DataChangeListenerHolder  holder
                    = (DataChangeListenerHolder) listeners.get(path);
            	holder.removeListener(list);

                // A holder left with no listeners is dropped from the table, which lets the
                // polling thread end once the table is empty.
                if(!holder.getListeners().hasMoreElements()) {
                    synchronized(listeners) {
                        listeners.remove(path);
                    }
                }
                else {
                    synchronized(listeners) {
                        listeners.put(path, holder);
                    }
                }
            }
        }
        catch(Exception ex) {
        }
    }

	/**
     * Get the specified file path as data source.
     */
	@Override
    public InputStream getInputStream(String path1, String path2)
        throws IOException
    {
        // The lock key, the file opened and the entry in streams all use this same resolved
        // string.
        String fpath = getAbsolutePath(path1, path2);
        InputStream fd = null;

        try {
            // Stream mode opens the file first and then locks the open stream; path mode locks the
            // path first and opens afterwards.
            if(useNIO) {
            	fd = new FileInputStream(fpath);
            	locker.lock(fd);
            }
            else {
                try {
                    // If the open fails after the lock is taken, the lock is released before the
                    // exception is rethrown, so a missing file does not leave its path locked.
                    locker.lock(fpath);
                    fd = new FileInputStream(fpath);
                }
                catch(Exception ex) {
                    locker.unlock(fpath);
                    throw ex;
                }
            }
        }
        catch (FileNotFoundException ex) {
            // Outside design time, a missing file falls back to a class path resource named by
            // path2 alone, tried as given and then with a leading slash; path1 plays no part.
            if (!ReportEnv.isDesignTime()) {
                fd = DataSpace.class.getResourceAsStream(path2);

                if (fd == null) {
                    fd =  DataSpace.class.getResourceAsStream("/" + path2);
                }
            }

            if (fd != null) {
                ReportLog.print("Loading file as resource: /" + path2, ReportLog.INFO);
            }
            else {
                ReportLog.print("Unable to lock file: " + fpath + " " + ex, ReportLog.TRACE);
            }
        }
        catch (Exception ex) {
            // Any other failure is logged at trace level, and null is returned instead of an
            // exception.
            ReportLog.print("Unable to lock file: " + fpath + " " + ex, ReportLog.TRACE);
        }

        // The stream is registered under the raw stream so that releaseInputStream, which the
        // wrapper's close calls with that raw stream, can find the path; resource streams are
        // registered under the file path too.
        if(fd != null) {
        	synchronized(streams) {
        		streams.put(fd, fpath);
        	}
        	// The caller gets the wrapper, whose close releases the lock as well as closing the
        	// stream.
        	fd = new InputStreamWrapper(fd);
        }
        
        return fd;
    }

	/**
     * Get the specified file path as output stream.
     */
	@Override
    public OutputStream getOutputStream(String path1, String path2)
        throws IOException
    {
        String fpath = getAbsolutePath(path1, path2);
        OutputStream out = null;
        File file = new File(fpath);

        File dir = file.getParentFile();
        
        // A bare file name has no parent, so the current directory is checked instead.
        if (dir == null) {
        	dir = new File(".");
        }
        
        // Missing parent directories are created; if that fails, the isDirectory test below
        // throws.
        if (!dir.exists()) {
        	dir.mkdirs();
        }

        if (!dir.isDirectory()) {
        	throw new IOException(dir.getAbsolutePath() + " is not a directory");
        }

        try {
            if(useNIO) {
            	out = new FileOutputStream(fpath);
            	locker.lock(out);
            }
            else {
                try {
                    // Same lock-then-open order as getInputStream, with the same unlock on
                    // failure.
                    locker.lock(fpath);
                    out = new FileOutputStream(fpath);
                }
                catch(Exception ex) {
                    locker.unlock(fpath);
                    throw ex;
                }
            }
        }
        catch (Exception ex) {
            // Any failure, including one from locking, is logged and rethrown as an IOException
            // that carries only the message text.
            ReportLog.print(ex, ReportLog.ERROR);
            throw new IOException(ex.toString());
        }

        if(out != null) {
        	synchronized(streams) {
        		streams.put(out, fpath);
        	}
            out = new OutputStreamWrapper(out);
        }

        return out;
    }

    /**
     * List all files in a directory.
     */
	@Override
    public String[] list(String dir) {
        try {
            // The argument is passed as path1, so getAbsolutePath treats it as a directory part
            // and places it under the working directory or under home.
            File parent = new File(getAbsolutePath(dir, null));

            if(parent.isDirectory()) {
                // Entries are bare names, not paths; a path that is not a directory, or any
                // exception, gives an empty array.
                return parent.list();
            }
        }
        catch(Exception ex) {
        }

        return new String[0];
    }

    /**
     * Check if the path is a directory.
     */
	@Override
    public boolean isDirectory(String path) {
        if(path == null) return false;

        try {
            String fpath = getAbsolutePath(path, null);

            return new File(fpath).isDirectory();
        }
        catch(Exception ex) {
        }

        return false;
    }

    /**
     * Make a subdirectory in current working directory.
     */
	@Override
    public boolean makeDirectory(String dpath) {
        if(dpath == null) return false;

        try {
            String fdpath = getAbsolutePath(dpath, null);
            File path = new File(fdpath);

            // mkdir creates only the last level and returns false if the directory already exists
            // or its parent is missing.
            return path.mkdir();
        }
        catch(Exception ex) {
        }

        return false;
    }

    /**
     * Make a subdirectory in current working directory and auto create
     * if parent directory not exist. (mkdirs)
     */
	@Override
    public boolean makeDirectories(String dpath) {
        if(dpath == null) return false;

        try {
            String fdpath = getAbsolutePath(dpath, null);
            File dirs = new File(fdpath);

            // Returns false if the directory already exists.
            return dirs.mkdirs();
        }
        catch(Exception ex) {
        }

        return false;
    }

    /**
     * Check if the specified file exists.
     * @param path1, the sub directory of the entry.
     * @param path2, the file name.
     * @return true if exists, false otherwise.
     */
	@Override
    public boolean exists(String path1, String path2) {
        // Unlike most methods here, an exception from path resolution is not caught.
        return new File(getAbsolutePath(path1, path2)).exists();
    }

    /**
     * Delete an entry.
     * @param path1, the sub directory of the entry.
     * @param path2, the specified entry file name.
     */
	@Override
    public boolean delete(String path1, String path2) {
        String fpath = getAbsolutePath(path1, path2);
        File file = new File(fpath);

        return Tool.deleteFile(file);
    }

    /**
     * Rename a entry, only work for same category.
     * @param oldpath, the old file path in dataspace.
     * @param newpath, the new file path in dataspace.
     */
	@Override
    public boolean rename(String oldpath, String newpath) {
		// Both paths are passed as path2 with no path1 and are resolved independently; e.g.
		// "a/x.xml" goes under the working directory only if that file exists there and is not a
		// system file, otherwise under home.
		String source = getAbsolutePath(null, oldpath);
        String target = getAbsolutePath(null, newpath);

        try {
            File src = new File(source);

            // File.renameTo reports failure by returning false.
            return src.renameTo(new File(target));
        }
        catch(Exception ex) {
        	ReportLog.print(ex, ReportLog.ERROR);
        }

        return false;
    }

    /**
     * Get the last modified time of an entry.
     */
	@Override
    public long getLastModified(String path1, String path2) {
        String fpath = getAbsolutePath(path1, path2);
        File file = null;

        try {
            file = new File(fpath);
        }
        catch(Exception ex) {
        	ReportLog.print(ex, ReportLog.WARNING);
        	return 0;
        }

        return getLastModified(file);
    }

    /**
     * Get last modified time of given file.
     * @param file, the specified file.
     * @return the last modified time if found, 0 otherwise, if the specified
     * file is directory, the sum of file time is returned.
     */
	public long getLastModified(File file) {
        // For a directory, the stamps are summed: a directory stamped 5 holding files stamped 10
        // and 20 gives 35, so a change to any file inside changes the total, and nested
        // directories add their own sums.
        long time = 0;

        if(file.isDirectory()) {
            File[] files = file.listFiles();
            
            for(int i = 0; i < files.length; i++) {
                time += getLastModified(files[i]);
            }
        }

        // A missing file adds 0, because File.lastModified returns 0 for it.
        return (time += file.lastModified());
    }

	/**
	 * Release block read lock on a path.
	 */
	@Override
	public void releaseInputStream(InputStream fd) {
		if(fd == null) {
			return;
		}
		
		String fpath;
		synchronized(streams) {
			// The mapping is removed first, so a second release of the same stream finds no path
			// and skips the path unlock but still closes the stream.
			fpath = (String)streams.remove(fd);
		}
		
		try {
            try {
    			if (useNIO) {
    				locker.unlock(fd);
    			}
    			else if(fpath != null) {
    				locker.unlock(fpath);
    			}
            }
            catch(Exception ex) {
            	ReportLog.print(ex, ReportLog.ERROR);
            }
		}
		finally {
			// Closing sits in finally, so the stream is closed even when unlocking fails; close
			// errors are only logged.
			try {
                fd.close();
            }
            catch (Exception e) {
            	ReportLog.print(e, ReportLog.ERROR);
            }
		}
	}

	/**
	 * Release block write lock on a path.
	 */
	@Override
	public void releaseOutputStream(OutputStream out) {
		if(out == null) {
			return;
		}
		
		String fpath;
		synchronized(streams) {
			// Same order as releaseInputStream: the mapping is removed, the lock is dropped, then
			// the stream is flushed and closed.
			fpath = (String)streams.remove(out);
		}
		
		try {
            try {
    			if (useNIO) {
    				locker.unlock(out);
    			}
    			else if(fpath != null) {
    				locker.unlock(fpath);
    			}
            }
            catch(Exception ex) {
            	ReportLog.print(ex, ReportLog.ERROR);
            }
		}
		finally {
            try {
                out.flush();
                out.close();
            }
            catch (Exception e) {
            	ReportLog.print(e, ReportLog.ERROR);
            }
		}
	}

	/**
	 * Get the path of the data.
	 */
	@Override
	public String getPath(String path1, String path2) {
		return getPath0(path1, path2);
	}
	
	private static String getPath0(String path1, String path2) {
		// Joins the parts with a forward slash and treats a null part as empty, so (null, "a.xml")
		// gives "a.xml" and (null, null) gives "".
		return (path1 != null ? (path1 + '/') : "") + (path2 != null ? path2 : "");
	}

    /**
     * The home directory is the first one set among the properties sree.home, uql.home and
     * adm.home, else the user home. Paths that are absolute, start with a slash or already start
     * with home are returned unchanged.
     */
    public static String getAbsolutePath(String path1, String path2) {
		String home = ReportEnv.getProperty("sree.home");
		String local = getPath0(path1, path2);
		
		if(home == null) {
			home = ReportEnv.getProperty("uql.home");
		}
		
		if(home == null) {
			home = ReportEnv.getProperty("adm.home");
		}
		
		if(home == null) {
			home = System.getProperty("user.home");
		}

		if(new File(local).isAbsolute() || local.startsWith("/") ||
				local.startsWith(home))
		{
			// absolute path already
		}
		else if(path1 != null || new File(workdir, local).exists() &&
				!isSystemFile(new File(workdir, local), local))
		{
			// This branch is reached when path1 is given, or when the joined path exists under the
			// working directory and is not a system file. Only a path that has a separator and
			// exists there goes under the working directory: ("data", "x.xml") with
			// workdir/data/x.xml present gives workdir/data/x.xml, while ("store", "x.xml") goes
			// under home because store is a system prefix.
			if((local.indexOf("/") >= 0 || local.indexOf("\\") >= 0) &&
					new File(workdir, local).exists() &&
					!isSystemFile(new File(workdir, local), local))
			{
				local = workdir + File.separator + local;
			}
			else if(home != null) {
				local = home + File.separator + local;
			}
		}
		else if(home != null) {
			local = home + File.separator + local;
		}
				
        return local;
    }
    
    /**
     * Tests the prefix of the relative path, not the directory name, so "storeBackup/x" also
     * counts; the file must also exist.
     */
    private static boolean isSystemFile(File file, String local) {
    	// system file not use sree.home, ignore them in case some may delete
    	// the directories in workdir accidentally
    	return file.exists() && (local.startsWith("store") ||
    		local.startsWith("portal") || local.startsWith("ReportFiles") ||
    		local.startsWith("cvsroot") || local.startsWith("templates") ||
    		local.startsWith("SRIndex") || local.startsWith("sreeUserData"));
    }

	@Override
    public String toString() {
		return "[FileSystemDataSpace]";
	}

    /**
     * The argument is a stream or a path string, depending on useNIO.
     */
    private static interface LockMechanism {
        public void lock(Object fd) throws Exception;
        public void unlock(Object fd) throws Exception;
    }

    /**
     * Takes file-channel locks, shared for an input stream and exclusive for an output stream, and
     * keeps them in a weak map keyed by the stream so that unlock can find and release them.
     */
    private class NIOLockMechanism implements LockMechanism {
        private Map locks = new WeakHashMap();

        public NIOLockMechanism() {
        }

        public void lock(Object fd) throws Exception {
            FileLock lock = null;

            long time1 = System.currentTimeMillis();

            if(fd instanceof FileInputStream) {
            	FileInputStream f = (FileInputStream) fd;
                // The shared lock spans the whole file, from 0 to Long.MAX_VALUE, so several
                // readers may hold it at once.
                lock = f.getChannel().lock(0, Long.MAX_VALUE, true);
            }
            else if(fd instanceof FileOutputStream) {
                // FileChannel.lock blocks until the exclusive lock is granted.
                lock = ((FileOutputStream) fd).getChannel().lock();
            }

            // Streams of any other type get no lock, and nothing is stored for them.
            if(lock != null) {
                locks.put(fd, lock);
            }
        }

        /**
         * A null stream, or one with no stored lock, is ignored.
         */
        public void unlock(Object fd) throws Exception {
            if(fd != null &&
                locks.get(fd) != null)
            {
                ((FileLock) locks.remove(fd)).release();
            }
        }
    }

    /**
     * Casts its argument to String, so it works only with path strings, that is, with useNIO
     * false.
     */
    private class DefaultLockMechanism implements LockMechanism {
        public DefaultLockMechanism() {
        }

        public void lock(Object fpath) throws Exception {
            Tool.lock((String) fpath);
        }

        public void unlock(Object fpath) throws Exception {
            Tool.unlock((String) fpath);
        }
    }

    /**
     * Holds, for one path, its listeners, one registration timestamp per listener at the same
     * index, and the last modification time the poller saw.
     */
    private class DataChangeListenerHolder {
        private String dir;
        private String file;
        private Vector listeners;
        // matches entries in listeners
        private Vector timestamps;
        private long modtime;

        public DataChangeListenerHolder(String dir, String file) {
            this.dir = dir;
            this.file = file;
            this.listeners = new Vector();
            this.timestamps = new Vector();
            // The File and the directory flag are fixed at construction, so a path that later
            // switches between file and directory keeps its first kind.
            fileObj = new File(getAbsolutePath(dir, file));
            isdir = fileObj.isDirectory();
        }

        public void addListener(DataChangeListener listener) {
        	// With this timestamp, the listener is notified at the first change that
        	// checkModification detects.
        	addListener(listener, Long.MIN_VALUE); // depend on getLastModified() != Long.MIN_VALUE be true
        }
        
        public synchronized void addListener(DataChangeListener listener, long lastModified) {
            // A duplicate listener, by equals, is ignored.
            if(!listeners.contains(listener)) {
                listeners.add(listener);
                timestamps.add(new Long(lastModified));
            }
        }

        public synchronized void removeListener(DataChangeListener listener) {
            // The index is taken first so the timestamp at the same position is removed too,
            // keeping the two vectors aligned.
            int idx = listeners.indexOf(listener);

            if(idx >= 0) {
                listeners.remove(listener);
                timestamps.remove(idx);
            }
        }

        public synchronized Enumeration getListeners() {
            return listeners.elements();
        }

        public synchronized void removeAllListeners() {
            // Removes index 0 until the vectors are empty; synchronized methods are reentrant, so
            // the inner call takes the lock this method already holds.
            while(listeners.size() > 0) {
                removeListener((DataChangeListener) listeners.get(0));
            }
        }

        public String getDirectory() {
            return dir;
        }

        public String getFile() {
            return file;
        }

        public void setModificationTime(long modtime) {
            this.modtime = modtime;
        }

        public long getModificationTime() {
            return modtime;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        public int getPriority() {
            return priority;
        }

        /**
         * Compares the current stamp, the directory sum or the file time, with the stored modtime.
         * On a difference it stores the new value and notifies each listener whose registration
         * timestamp differs from it: with the file now at 200, a listener registered with 100 is
         * notified and one registered with 200 is skipped.
         */
        public void checkModification() {
            long newTime = isdir ? getLastModified(fileObj) : fileObj.lastModified();

            if(modtime != newTime) {
                modtime = newTime;

                // The size is captured before the loop; listeners removed meanwhile are skipped by
                // the bounds check inside it.
                int size = listeners.size();

                for(int i = 0; i < size; i++) {
                    DataChangeListener listener = null;
                    long lastModified = modtime;

                    // Each entry is read under the holder lock, but the listener is called outside
                    // it, so a listener may call back into this holder while it is being notified.
                    synchronized(this) {
                        if(i < listeners.size()) {
                            lastModified = ((Long) timestamps.get(i)).longValue();
                            listener = (DataChangeListener) listeners.get(i);
                            ReportLog.print("File changed on disk: " + getAbsolutePath(dir, file) +
                            		", firing update event.", ReportLog.TRACE);
                        }
                    }

                    // Registration timestamps are not updated after a notification.
                    if(listener != null && modtime != lastModified) {
                        listener.dataChanged(new DataChangeEvent(dir, file, modtime));
                    }
                }
            }
        }

        // checked on every sixth polling cycle by default
        private int priority = 6;
        private File fileObj;
        private boolean isdir;
    }

    /**
     * Input stream wrapper.
     */
    private class InputStreamWrapper extends InputStream {
    	private InputStream in = null;

    	public InputStreamWrapper(InputStream in) {
    		this.in = in;
    	}

    	/**
    	 * see InputStream#read().
    	 */
    	@Override
        public int read() throws IOException {
    		// Only the single-byte read is overridden; bulk reads and skip use InputStream's
    		// defaults, which go through this method.
    		return in.read();
    	}

    	/**
    	 * see InputStream#available().
    	 */
    	@Override
        public int available() throws IOException {
    		return in.available();
    	}

    	/**
         * Close the stream.
         */
    	@Override
        public void close() throws IOException {
    		// Passes the raw stream, which is the key recorded in streams.
    		FileSystemDataSpace.this.releaseInputStream(in);
    	}

    	/**
    	 * see InputStream#mark(int n).
    	 */
    	@Override
        public void mark(int readlimit)  {
    		in.mark(readlimit);
    	}

    	/**
    	 * see InputStream#markSupported().
    	 */
    	@Override
        public boolean markSupported() {
    		return in.markSupported();
    	}

    	/**
         * @see FileInputStream#finalize().
         */
    	@Override
        protected void finalize() throws Throwable {
    		// if the stream did not close, do it now	
    		try {
    			// A stream that was already closed goes through release again; its mapping is
    			// gone, so the path unlock is skipped and only close is repeated.
    			close();
    		}
    		catch(Exception ex) {
    		}

    		super.finalize();
    	}
    }

    /**
     * Output stream wrapper.
     */
    private class OutputStreamWrapper extends OutputStream {
    	private OutputStream out = null;

    	public OutputStreamWrapper(OutputStream out) {
    		this.out = out;
    	}

    	/**
    	 * see OutputStream#write().
    	 */
    	@Override
        public void write(int n) throws IOException {
    		out.write(n);
    	}

    	/**
    	 * see OutputStream#write().
    	 */
    	@Override
        public void write(byte buf[]) throws IOException {
    		out.write(buf);
    	}

    	/**
    	 * see OutputStream#write().
    	 */
    	@Override
        public void write(byte buf[], int off, int len) throws IOException {
    		out.write(buf, off, len);
    	}

    	/**
    	 * see OutputStream#flush().
    	 */
    	@Override
        public void flush() throws IOException {
    		out.flush();
    	}

    	/**
         * Close the stream.
         */
    	@Override
        public void close() throws IOException {
    		// Passes the raw stream, the key recorded in streams, so the release can find its
    		// path.
    		FileSystemDataSpace.this.releaseOutputStream(out);
    	}

        /**
         * @see FileOutputStream#finalize().
         */
    	@Override
        protected void finalize() throws Throwable {
    		// if the stream did not close, do it now	
    		try {
    			// As with input, a second release skips the path unlock and repeats only flush and
    			// close.
    			close();
			}
    		catch(Exception ex) {
			}

    		super.finalize();
    	}
    }
}
