package fendato.util;

import java.security.Principal;
import java.util.Hashtable;

/**
 * KeyRing associates a ThreadGroup with a ReportKey.
 */
public class KeyRing {
	/**
	 * Set the key for a ThreadGroup.
	 */
	public static void setKey(ThreadGroup group, String keydir) {
		keymap.put(group, new ReportKey(keydir));
	}

	/**
	 * Set the default key directory.
	 */
	public static void setDefaultKey(String keydir) {
		defKey = new ReportKey(keydir);
	}

	/**
	 * Get the key for current ThreadGroup.
	 */
	public static ReportKey getKey() {
		ThreadGroup group = getThreadGroup(Thread.currentThread());
		ReportKey key = null;
		
		if(group != null) {
			key = (ReportKey) keymap.get(group);
		}
		
		// The default key is used when the thread has no group or its group has no key.
		return key == null ? defKey : key;
	}

	/**
	 * Get the key of the current ThreadGroup with the administrative flag of
	 * the current thread.
	 */
	public static ReportKey getAdministrativeKey() {
		return getKey().createAdministrativeReportKey();
	}

	/**
	 * Set the principal of the user a thread works for. The threads it
	 * creates afterwards (such as those of Tool.invokeThread) work for the
	 * same user.
	 */
	public static void setPrincipal(Thread thread, Principal principal) {
		if(thread == Thread.currentThread()) {
			principalmap.remove(thread);
			contextPrincipal.set(principal);
		}
		else if(principal == null) {
			principalmap.remove(thread);
		}
		else {
			principalmap.put(thread, principal);
		}
	}

	/**
	 * Get the principal of the user the current thread works for, or null.
	 */
	public static Principal getContextPrincipal() {
		Principal principal = (Principal) principalmap.get(Thread.currentThread());
		return principal != null ? principal : (Principal) contextPrincipal.get();
	}

	/**
	 * Get the ThreadGroup registered for a thread, or the thread's own
	 * group if none is registered or the registered one is destroyed.
	 */
	public static ThreadGroup getThreadGroup(Thread thread) {
		ThreadGroup group = (ThreadGroup) threadmap.get(thread);

		// When the registered group is destroyed, its key moves to the thread's own group and that
		// group is used from then on.
		if(group != null && group.isDestroyed()) {
			Object key = keymap.get(group);

			// getThreadGroup returns null for a thread that has died, and Hashtable rejects null
			// keys.
			if(key != null && thread.getThreadGroup() != null) {
				keymap.put(thread.getThreadGroup(), key);
			}

			return thread.getThreadGroup();
		}

		return group == null ? thread.getThreadGroup() : group;
	}

	/**
	 * Register a thread with a ThreadGroup.
	 */
	public static void start(Thread thread, ThreadGroup group) {
		threadmap.put(thread, group);
	}

	/**
	 * Remove the registration of a thread.
	 */
	public static void stop(Thread thread) {
		threadmap.remove(thread);
	}

	static {
		// sree.home takes precedence over uql.home; the fallback is the current directory.
		String uqlhome = System.getProperty("sree.home");

		if(uqlhome == null) {
			uqlhome = System.getProperty("uql.home");
		}

		if(uqlhome == null) {
			uqlhome = ".";
		}

		defKey = new ReportKey(uqlhome);
	}

	static Hashtable keymap = new Hashtable();
	static Hashtable principalmap = new Hashtable();
	static final ThreadLocal contextPrincipal = new InheritableThreadLocal() {
		// A thread creating a thread hands on its context principal, also one another thread set.
		protected Object childValue(Object parent) {
			return getContextPrincipal();
		}
	};
	static ReportKey defKey;
	/**
	 * Threads stay in this map until stop is called.
	 */
	static Hashtable threadmap = new Hashtable();
}
