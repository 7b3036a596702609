package fendato.uql.util;

import fendato.report.ReportLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * QueryManager is used to cancel the pending queries.
 */
public class QueryManager {
    /**
     * Check if query has been cancelled.
     */
    public static boolean isCancelled(Object query) {
	// The cancelled map is static, so it is shared by all managers. Its weak keys let cancelled
	// queries still be garbage collected.
	synchronized(cancelled) {
	    return cancelled.containsKey(query);
	}
    }

    /**
     * Add a pending query.
     */
    public synchronized void addPending(Object query) {
	if(query != null) {
	    // Weak references keep the manager from holding queries in memory; queries already
	    // collected are skipped by cancel.
	    queries.add(new WeakReference(query));
	}
    }

    /**
     * Cancel all pending queries.
     * @return the number of queries that were cancelled.
     */
    public synchronized int cancel() {
	int cnt = 0;

	for(int i = 0; i < queries.size(); i++) {
	    Object query = ((WeakReference) queries.get(i)).get();

	    if(query != null) {
		try {
		    // Any object with a public no-argument cancel method can be cancelled.
		    Method method =
			query.getClass().getMethod("cancel", new Class[0]);
		    // The query is marked as cancelled before its cancel method runs, so isCancelled is
		    // already true during that call. Failures are logged and not counted.
		    synchronized(cancelled) {
			cancelled.put(query, null);
		    }
		    method.invoke(query, new Object[0]);
		    cnt++;
		}
		catch(Throwable exc) {
		    ReportLog.print(exc, ReportLog.TRACE);
		}
	    }
	}

	// The list is cleared whether or not each cancel succeeded.
	queries.clear();
	return cnt;
    }

    /**
     * Reset the pending queries.
     */
    public synchronized void reset() {
	queries.clear();
    }

    /**
     * Get the number of pending queries.
     */
    public synchronized int getQueryCount() {
	return queries.size();
    }

    private static WeakHashMap cancelled = new WeakHashMap();
    private List queries = new ArrayList();
}
