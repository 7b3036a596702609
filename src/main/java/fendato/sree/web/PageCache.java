package fendato.sree.web;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * PageCache keeps the user pages the IntegrationServlet fetched, each until
 * its time out, so that a page is not fetched again on every request.
 */
class PageCache {
   /**
    * The number of pages the cache is sized for.
    */
   public static int capacity = 100;

   /**
    * Put a page in the cache.
    * @param id the page id.
    * @param timeOut the time the page stays valid, in milliseconds.
    * @param page the page content.
    */
   public synchronized void putPage(String id, long timeOut, String page) {
      removeExpired();
      pages.put(id, page);
      expires.put(id, Long.valueOf(System.currentTimeMillis() + timeOut));
   }

   /**
    * Get a page from the cache.
    * @return the page, or null if it is not cached or has expired.
    */
   public synchronized String getPage(String id) {
      Long expire = (Long) expires.get(id);

      if(expire == null) {
         return null;
      }

      if(expire.longValue() < System.currentTimeMillis()) {
         pages.remove(id);
         expires.remove(id);
         return null;
      }

      return (String) pages.get(id);
   }

   /**
    * Release the cached pages.
    */
   public synchronized void destroy() {
      pages.clear();
      expires.clear();
   }

   private void removeExpired() {
      long now = System.currentTimeMillis();
      Enumeration keys = expires.keys();

      while(keys.hasMoreElements()) {
         Object key = keys.nextElement();

         if(((Long) expires.get(key)).longValue() < now) {
            pages.remove(key);
            expires.remove(key);
         }
      }
   }

   private Hashtable pages = new Hashtable(capacity);
   private Hashtable expires = new Hashtable(capacity);
}
