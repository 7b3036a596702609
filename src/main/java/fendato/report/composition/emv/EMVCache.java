/*
 * Keeps opened views in a DataCache, with one cache instance for each administrative key from
 * KeyRing. On a miss, getView opens a DiskEMV from the view's data file and caches it, and close
 * and clear remove views and close them. A listener on mv.txt in the data space clears the whole
 * cache when that file changes. All instance methods synchronize on the cache, so a clear
 * triggered by the listener waits for any getView in progress.
 */
package fendato.report.composition.emv;

import fendato.report.ReportLog;
import fendato.util.DataCache;
import fendato.util.DataChangeEvent;
import fendato.util.DataChangeListener;
import fendato.util.DataChangeListenerManager;
import fendato.util.DataSpace;
import fendato.util.KeyRing;
import fendato.util.ReportKey;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Cache of opened embedded materialized views.
 */
public class EMVCache extends DataCache {
    /* ========================================================================
     * Singleton
     * ======================================================================== */
    public static synchronized EMVCache getCache() {
        // Synchronizing on the class guards the static cacheMap, and each administrative key gets
        // its own lazily created cache.
        final ReportKey key = KeyRing.getAdministrativeKey();
        EMVCache instance = (EMVCache) cacheMap.get(key);
        if(instance == null) {
            instance = new EMVCache();
            cacheMap.put(key, instance);
        }

        return instance;
    }
    
    private EMVCache() {
        super(5, 6000 * 1000);
        
        // clear the cache if a new mv file is added or removed
        new DataChangeListenerManager().addChangeListener(DataSpace.getDataSpace(), null,
                                                          "mv.txt",
                                                          changeListener, 3);
    }

    /** Returns the view, opening it from disk if needed; null if its data file is missing. */
    public synchronized PhysicalEMV getView(final String guid) throws IOException {
        // On a miss the data file is checked first; a missing file logs a warning and caches
        // nothing, so a later call checks the disk again.
        PhysicalEMV emv = (PhysicalEMV) super.get(guid);
        if(emv == null) {
            final File emvDataFile = PhysicalEMV.getFile(guid);

            if(!emvDataFile.exists()) {
                ReportLog.print("Data for embedded materialized view '" + guid + 
                                                "' not found!", ReportLog.WARNING);
                return null;
            }
            
            emv = new DiskEMV(emvDataFile);

            super.put(guid, emv);
        }

        return emv;
    }

    /** Checks whether the view is in the cache. */
    public synchronized boolean containsView(final String guid) {
        return get(guid) != null;
    }

    /** Removes the view from the cache and closes it. */
    public synchronized void close(final String guid) throws IOException {
        // Removal comes before close, so the cache never returns a view that has been closed by
        // this method.
        final PhysicalEMV emv = (PhysicalEMV) remove(guid);
        if(emv != null) {
            emv.close();
        }
    }

    public synchronized void clear() {
        // The keys are copied first because close removes entries from the map being walked.
        final List list = new ArrayList(cachemap.keySet());
        final int len = list.size();
        
        try {
            // An IOException from one close ends the loop and is logged, and super.clear then
            // drops any remaining entries without closing them.
            for(int i = 0; i < len; i++) {
                close((String) list.get(i));
            }
        }
        catch(IOException e) {
            ReportLog.print(e, ReportLog.ERROR);
        }
        
        super.clear();
    }

    /* ========================================================================
     * Variables
     * ======================================================================== */
    private DataChangeListener changeListener = new DataChangeListener() {
        public void dataChanged(final DataChangeEvent event) {
            // Called when mv.txt changes, and it closes every cached view.
            EMVCache.this.clear();
        }
    };

    /**
     * One cache for each administrative key.
     */
    private static final HashMap cacheMap = new HashMap();
}
