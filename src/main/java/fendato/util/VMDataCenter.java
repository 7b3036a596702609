package fendato.util;

import fendato.report.ReportEnv;
import fendato.report.ReportLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * VMDataCenter manage data in a virtual machine. It holds data in memory, but
 * if needed, may swap them out to temp files.
 */
public class VMDataCenter
{
	/**
	 * Cannot construct VMDataCenter.
	 */
	private VMDataCenter() {
		// Wrapped so the timer thread and callers can reorder the list concurrently; swap() also
		// locks on it to pair the size check with get().
		keys = Collections.synchronizedList(keys);
		TimedQueue.add(new TimedQueue.TimedRunnable(5 * 1000) {
			public void run() {
				swap();
			}

			public int getPriority() {
				return 2;
			}

			public boolean isRecurring() {
				return true;
			}
		});
	}

	/**
	 * Get the data container.
	 */
	public static VMDataCenter getDataCenter() {
		ReportKey key = KeyRing.getKey();

		synchronized(map) {
			VMDataCenter inst = (VMDataCenter) map.get(key);

			if(inst == null) {
				inst = new VMDataCenter();
				map.put(key, inst);
			}

			return inst;
		}
	}

	/**
	 * Get a prefix usable for keys.
	 */
	public synchronized String getPrefix() {
		// Counter starts at -1, so the first prefix is "VMData0_".
		counter++;
		return "VMData" + counter + '_';
	}

	/**
	 * Get a value from vm data center.
	 * @param key the data hash key.
	 */
	public Object getData(Object key) {
		ValueEntry entry = (ValueEntry) dataMap.get(key);

		if(entry != null) { // move to head
			keys.remove(key);
			keys.add(0, key);
		}

		return entry == null ? null : entry.getValue();
	}

	/**
	 * Set a value to vm data center.
	 * @param key   the data hash key.
	 * @param value the data value.
	 */
	public void setData(Object key, Object value) {
		// A replaced or removed entry is disposed first so its swap file is deleted.
		if(value == null || dataMap.containsKey(key)) {
			keys.remove(key);
			Object entry = dataMap.remove(key);

			if(entry != null) {
				((ValueEntry) entry).dispose();
			}
		}

		if(value != null) { // move to head
			keys.remove(key);
			keys.add(0, key);

			dataMap.put(key, new ValueEntry(value));
		}
	}

	/**
	 * Swap values which are not used.
	 */
	private void swap() {
		long free = Runtime.getRuntime().freeMemory();
		int count = getSwapCount();
		int swapped = 0;

		// Default threshold is 50 * 1024 * 1024 = 52,428,800 bytes of free heap.
		if(free < getMinFreeMem()) {
			// Keys are kept most recently used first, so walking from the tail swaps the least
			// recently used first. The list can shrink meanwhile, so the index is rechecked under
			// the lock.
			for(int i = keys.size() - 1; i >= 0; i--) { // least recently used first
				ValueEntry entry;

				synchronized(keys) {
					if(i >= keys.size()) {
						continue;
					}

					entry = (ValueEntry) dataMap.get(keys.get(i));
				}

				if(entry != null && !entry.isSwapped()) {
					entry.swap();

					// At most vm.swap.count entries (default 10) are written out per run.
					if(++swapped >= count) {
						break;
					}
				}
			}
		}
	}

	/**
	 * Get the min free memory.
	 */
	private long getMinFreeMem() {
		try {
			// A missing or unparsable property falls back to the default.
			return Long.parseLong(ReportEnv.getProperty("min.free.memory",
				DEFAULT_MIN + ""));
		} catch(Exception ex) {
			ReportLog.print(ex, ReportLog.ERROR);
		}

		return DEFAULT_MIN;
	}

	/**
	 * Get the swap count.
	 */
	private int getSwapCount() {
		try {
			return Integer.parseInt(ReportEnv.getProperty("vm.swap.count",
				DEFAULT_COUNT + ""));
		} catch(Exception ex) {
			ReportLog.print(ex, ReportLog.ERROR);
		}

		return DEFAULT_COUNT;
	}

	private static class ValueEntry {
		public ValueEntry(Object value) {
			this.value = value;
		}

		/**
		 * Get the value. Recreate it from file if swapped out.
		 */
		public synchronized Object getValue() {
			if(value == null && file != null) {
				fill();
				// fill() deletes the file either way; clearing it marks the entry as in memory
				// again.
				file = null;
			}

			return value;
		}

		/**
		 * Check if the value is swapped out or not.
		 */
		public synchronized boolean isSwapped() {
			return file != null;
		}

		/**
		 * Dispose the value.
		 */
		public synchronized void dispose() {
			if(file != null) {
				file.delete();
				file = null;
			}

			value = null;
		}

		/**
		 * Swap out the value.
		 */
		public synchronized void swap() {
			if(value == null) {
				return;
			}

			FileOutputStream fout = null;

			try {
				file = Tool.getCacheTempFile("vmdata", "dat");
				fout = new FileOutputStream(file);
				ObjectOutputStream out =
					new ObjectOutputStream(fout);
				out.writeObject(value);
				out.close();
				// The value is released only after the whole object has been written.
				value = null;
			}
			catch(Exception ex) {
				ReportLog.print(ex, ReportLog.ERROR);
			}
			finally {
				if(fout != null) {
					try {
						fout.close();
					}
					catch(Exception ex) {
						// ignore
					}
				}
			}
		}

		/**
		 * Fill the value (recreate).
		 */
		private void fill() {
			FileInputStream fin = null;

			try {
				fin = new FileInputStream(file);
				ObjectInputStream in =
					new ObjectInputStream(fin);
				value = in.readObject();
				in.close();
			}
			catch(Exception ex) {
				ReportLog.print(ex, ReportLog.ERROR);
			}
			finally {
				if(fin != null) {
					try {
						fin.close();
					}
					catch(Exception ex) {
						// ignore
					}
				}

				file.delete();
			}
		}

		private Object value;
		private File file;
	}

	private static Map map = new HashMap();
	private static final long DEFAULT_MIN = 50 * 1024 * 1024;
	private static final int DEFAULT_COUNT = 10;

	private List keys = new LinkedList();
	private Map dataMap = Collections.synchronizedMap(new HashMap());
	private long counter = -1;
}
