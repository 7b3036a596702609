package fendato.sree.web.jsp;

import fendato.sree.web.DHTMLPage;

import java.util.Hashtable;

import javax.servlet.http.HttpSession;

/**
 * This class contains results of previous processing, this class should be only
 * used for each jsp page as attribute name(jsp page hash).cache in the
 * pageContext of each jsp page.
 *
 */
public class JspCache {
   /**
    * Instances come only from getJspCache.
    */
   private JspCache() {
   }

   /**
    * Get the cached dhtml page.
    * @param reportId the report tag id.
    * @return the dhtml page for the given report id.
    */
   public DHTMLPage getDHTMLPage(String reportId) {
      return (DHTMLPage) pages.get(reportId);
   }

   /**
    * Set the dhtml page for the report id.
    * @param reportId the report tag id.
    * @param page the dhtml page to be cached.
    */
   public void setDHTMLPage(String reportId, DHTMLPage page) {
      // Hashtable rejects null, so callers must pass a non-null page.
      pages.put(reportId, page);
   }

   /**
    * Check if the report is available.
    * @param reportId the report id.
    * @return true if report is available for the report id, false otherwise.
    */
   public boolean isReportAvailable(String reportId) {
      // Both a null id and an unknown id count as not available.
      if(reportId == null) {
         return false;
      }

      Boolean is = (Boolean) available.get(reportId);

      if(is == null) {
         return false;
      }

      return is.booleanValue();
   }

   /**
    * Set if the report is available for this report id.
    * @param reportId the report id.
    * @param isAvailable true if report is available, false otherwise.
    */
   public void setReportAvailable(String reportId, boolean isAvailable) {
      available.put(reportId, new Boolean(isAvailable));
   }

   /**
    * Get the report replet id of an report id.
    * @param reportId the report id.
    * @return the report replet id of the report id.
    */
   public Object getRepletId(String reportId) {
      return repletIds.get(reportId);
   }

   /**
    * Set the report replet id of an report.
    * @param reportId the report id.
    * @param repletId the report replet id of the report id.
    */
   public void setRepletId(String reportId, Object repletId) {
      // A null replet id is ignored and any previous id is kept.
      if(repletId != null) {
         repletIds.put(reportId, repletId);
      }
   }

   /**
    * Get a session-based instance of the jsp cache.
    * @param reportId the report name.
    * @param session the session.
    * @return the instance of jsp cache.
    */
   public static JspCache getJspCache(String reportId, HttpSession session) {
      // The unlocked first read is the fast path. The re-check under the session lock makes
      // concurrent callers in one session share a single instance.
      JspCache cache =
         (JspCache) session.getAttribute(reportId + ".cache");

      if(cache == null) {
         synchronized(session) {
            if((cache = (JspCache) session.getAttribute(reportId + ".cache")) ==
               null) {
               cache = new JspCache();
               session.setAttribute(reportId + ".cache", cache);
            }
         }
      }

      return cache;
   }

   // synchronized map
   private Hashtable pages = new Hashtable();
   private Hashtable available = new Hashtable();
   private Hashtable repletIds = new Hashtable();
}
