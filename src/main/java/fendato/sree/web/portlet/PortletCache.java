/*
 * Keeps per-report portlet state in lazily created maps keyed by report name, with every public
 * method synchronized on the cache. The state covers IDs, page numbers, DHTML pages, parameterized
 * flags, URLs, page sizes, zoom flags and locks. The ID, page, DHTML page and parameterized
 * accessors also stamp the name's access time. cleanCache drops every name whose stamp is older
 * than the timeout from those four maps and from sizes and zoom flags. URLs and locks stay, and
 * the size and zoom accessors stamp nothing. All maps are transient, so after deserialization they
 * restart empty and only the timeout carries over.
 */
package fendato.sree.web.portlet;

import fendato.sree.web.DHTMLPage;
import fendato.sree.web.ImageCache;

import java.awt.Dimension;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class PortletCache implements Serializable {
    public PortletCache() {
        // 2000 * 60 * 60 * 24 = 172,800,000 ms, which is 48 hours.
        this.timeout = 2000L * 60 * 60 * 24;
    }

    /**
     * Construct a portlet cache.
     * @param timeout the specified cache timeout in ms.
     */
    public PortletCache(long timeout) {
        // No range check: with 0, cleanCache drops any name whose last stamp came in an earlier
        // millisecond.
        this.timeout = timeout;
    }

    /**
     * Get the report ID.
     */
    public synchronized Object getID(String rrefName) {
        if(ids == null) {
            ids = new HashMap();
        }

        // Reads stamp too, so a plain lookup keeps the name alive, and a name with no ID still
        // gets an access time.
        updateTimeout(rrefName);

        return ids.get(rrefName);
    }

    /**
     * Set the report ID.
     */
    public synchronized void setID(String rrefName, Object val) {
        if(ids == null) {
            ids = new HashMap();
        }

        updateTimeout(rrefName);

        // A null value removes the key, so getID returns null whether the ID was cleared or never
        // set.
        if(val == null) {
            ids.remove(rrefName);
        }
        else {
            ids.put(rrefName, val);
        }
    }

    /**
     * Get the page number of the report.
     */
    public synchronized int getPage(String rrefName) {
        if(pages == null) {
            pages = new HashMap();
        }

        updateTimeout(rrefName);

        Integer val = (Integer) pages.get(rrefName);

        // A missing page reads as 0, the same as the first page.
        return val == null ? 0 : val.intValue();
    }

    /**
     * Set the page number of the report.
     */
    public synchronized void setPage(String rrefName, int page) {
        if(pages == null) {
            pages = new HashMap();
        }

        updateTimeout(rrefName);

        // A negative page removes the entry: setPage("r", -1) followed by getPage("r") gives 0.
        if(page < 0) {
            pages.remove(rrefName);
        }
        else {
            pages.put(rrefName, new Integer(page));
        }
    }

    /**
     * Get the page.
     */
    public synchronized DHTMLPage getDHTMLPage(String rrefName) {
        if(dhtmlPages == null) {
            dhtmlPages = new HashMap();
        }

        updateTimeout(rrefName);

        return (DHTMLPage) dhtmlPages.get(rrefName);
    }

    /**
     * Set the page.
     */
    public synchronized void setDHTMLPage(String rrefName, DHTMLPage page) {
        if(dhtmlPages == null) {
            dhtmlPages = new HashMap();
        }

        updateTimeout(rrefName);

        // Unlike setID, a null page is stored as a mapping rather than removed.
        dhtmlPages.put(rrefName, page);
    }

    /**
     * Check if a report is parameterized.
     */
    public synchronized boolean isParameterized(String rrefName) {
        if(parameterized == null) {
            parameterized = new HashMap();
        }

        updateTimeout(rrefName);

        Boolean val = (Boolean) parameterized.get(rrefName);

        return val == null ? false : val.booleanValue();
    }

    /**
     * Enable a report parameterized flag.
     */
    public synchronized void setParameterized(String rrefName, boolean paramEnabled) {
        if(parameterized == null) {
            parameterized = new HashMap();
        }

        updateTimeout(rrefName);
        parameterized.put(rrefName, new Boolean(paramEnabled));
    }

    /**
     * Update the access time for a report.
     */
    private void updateTimeout(String rrefName) {
        if(accessTimes == null) {
            accessTimes = new HashMap();
        }

        // Each stamp replaces the earlier one, so the time kept is the last call to any stamping
        // accessor for that name.
        accessTimes.put(rrefName, new Long(System.currentTimeMillis()));
    }

    /**
     * Clean up the cache if the cache timeout is up.
     */
    public synchronized void cleanCache() {
        // Every map is created here so the removals below need no null checks.
        if(ids == null) {
            ids = new HashMap();
        }

        if(pages == null) {
            pages = new HashMap();
        }

        if(dhtmlPages == null) {
            dhtmlPages = new HashMap();
        }

        if(accessTimes == null) {
            accessTimes = new HashMap();
        }

        if(parameterized == null) {
            parameterized = new HashMap();
        }

        if(sizes == null) {
            sizes = new HashMap();
        }

        if(zoomedReports == null) {
            zoomedReports = new HashSet();
        }

        // Walks the access times, so a name that only has a URL, size, zoom flag or lock is never
        // reached.
        Iterator iter = accessTimes.keySet().iterator();

        while(iter.hasNext()) {
            String rname = (String) iter.next();
            long thistime = ((Long) accessTimes.get(rname)).longValue();

            // With the 48-hour default, an entry last stamped 49 hours ago has an age of
            // 176,400,000 ms, which exceeds 172,800,000, so it is dropped. An age exactly equal to
            // the timeout is kept.
            if(System.currentTimeMillis() - thistime > timeout) {
                // Removing through the iterator keeps the walk over accessTimes valid; the other
                // maps are not being iterated and are removed by name.
                iter.remove();
                ids.remove(rname);
                pages.remove(rname);
                dhtmlPages.remove(rname);
                parameterized.remove(rname);
                sizes.remove(rname);
                zoomedReports.remove(rname);
            }
        }
    }

    /**
     * Get the url of the current portlet replet.
     */
    public synchronized String getURL(String rname) {
        // Unlike the ID and page accessors, no access time is stamped here.
        if(urls == null) {
            urls = new HashMap();
        }

        return (String) urls.get(rname);
    }

    /**
     * Set the current portlet replet url.
     */
    public synchronized void setURL(String rname, String url) {
        if(urls == null) {
            urls = new HashMap();
        }

        urls.put(rname, url);
    }

    /**
     * Get the dimension of a portlet replet.
     */
    public synchronized Dimension getPageDimension(String rname) {
        if(sizes == null) {
            sizes = new HashMap();
        }

        // Returns null for an unknown name or after cleanCache has dropped it.
        return (Dimension) sizes.get(rname);
    }

    /**
     * Set the dimension of a portlet replet.
     */
    public synchronized void setPageDimension(String rname, Dimension size) {
        if(sizes == null) {
            sizes = new HashMap();
        }

        sizes.put(rname, size);
    }

    /**
     * Check if a replet is zoomed.
     */
    public synchronized boolean isZoomed(String rname) {
        if(zoomedReports == null) {
            zoomedReports = new HashSet();
        }

        return zoomedReports.contains(rname);
    }

    /**
     * Enable replet zoom.
     */
    public synchronized void setZoomed(String rname, boolean val) {
        if(zoomedReports == null) {
            zoomedReports = new HashSet();
        }

        if(val) {
            zoomedReports.add(rname);
        }
        else {
            zoomedReports.remove(rname);
        }
    }

    /**
     * Get the portlet replet image cache.
     */
    public synchronized ImageCache getImageCache() {
        if(imageCache == null) {
            // Built once per cache object with the same timeout as the cache, then reused on later
            // calls.
            imageCache = new ImageCache(timeout, "portlet");
        }

        return imageCache;
    }

    /**
     * Get the lock for the given key, creating it on first use.
     */
    public synchronized Object getLock(String rname) {
        if(locks == null) {
            locks = new HashMap();
        }

        Object obj = locks.get(rname);

        // The same object is returned for a name on every call, so callers can synchronize on it
        // per report. cleanCache never removes it.
        if(obj == null) {
            obj = new Object();
            locks.put(rname, obj);
        }

        return obj;
    }

    /**
     * Both constructors overwrite this one-hour value. It is the only field that is not transient,
     * so it is the only one serialized.
     */
    private long timeout = 60L * 60 * 1000;
    private transient HashMap accessTimes = null;
    private transient HashMap ids = null, pages = null, dhtmlPages = null, urls = null;
    private transient HashMap locks = null, parameterized = null, sizes = null;
    private transient HashSet zoomedReports = null;
    private transient ImageCache imageCache = null;
}
