/*
 * Keeps one extension registry per key from KeyRing.getKey(), creating it lazily and starting
 * component initialization once, when a key's registry is first made. Extensions are stored by
 * name in insertion order. Adding one with an existing name replaces that entry and wakes threads
 * blocked in isRegistered.
 */
package fendato.sree.web;

import fendato.report.internal.KeyUtil;
import fendato.util.KeyRing;
import fendato.util.ReportKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * Keeps track of FendaTo web extensions.
 */
public class WebExtManager {
   /**
    * Get the WebExtManager object.
    */
   public static WebExtManager getWebExtManager() {
      ReportKey key = KeyRing.getKey();
      // This unlocked first lookup is followed by a locked recheck, so only one manager is ever
      // created for a key.
      WebExtManager mgr = (WebExtManager) managerMap.get(key);

      if(mgr == null) {
         boolean startup = false;

         synchronized(managerMap) {
            if((mgr = (WebExtManager) managerMap.get(key)) == null) {
               mgr = new WebExtManager();
               managerMap.put(key, mgr);
               startup = true;
            }
         }

         // Initialization runs outside the managerMap lock, and only in the thread that created
         // the manager.
         if(startup) {
            KeyUtil.initComponents();
         }
      }

      return mgr;
   }

   /**
    * Private constructor.
    */
   private WebExtManager() {
   }

   /**
    * Add a web extension.
    */
   public synchronized void addExtension(WebExt ext) {
      extensions.put(ext.getName(), ext);
      notifyAll();
   }

   /**
    * Get all web extensions.
    * @return enumeration of WebExt objects.
    */
   public synchronized Enumeration getExtensions() {
      // Returns a copy, so callers can iterate while extensions are still being added.
      return Collections.enumeration(new ArrayList(extensions.values()));
   }

   /**
    * Test if a web extension is registered.
    */
   public synchronized boolean isRegistered(String name) {
      // wait releases this monitor so addExtension can run; the 500 ms timeout rechecks the
      // initialization status even when no notify arrives.
      while(!extensions.containsKey(name) && KeyUtil.isInitingComponents()) {
         synchronized(this) {
            try {
               this.wait(500L);
            }
            catch(InterruptedException ex) {
               // Restores the interrupt flag and stops waiting, answering from the current
               // registry.
               Thread.currentThread().interrupt();
               break;
            }
         }
      }

      return extensions.containsKey(name);
   }

   protected static Hashtable managerMap = new Hashtable();
   private LinkedHashMap extensions = new LinkedHashMap();
}
