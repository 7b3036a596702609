/*
 * Keeps the shared list of materialized views and, for each view name, a set of asset entries it
 * depends on, and stores both in one XML file in the data space. The single instance loads on
 * first access. Views whose DAO no longer holds storage, and dependencies on entries the asset
 * repository lacks, are dropped and the file is rewritten. Each change saves the whole file
 * through save. An outside change to the file reloads the list and fires a property change event
 * to weakly held listeners.
 */
package fendato.report.composition.optimize;

import fendato.sree.SreeLog;
import fendato.uql.VariableTable;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.internal.AssetUtil;
import fendato.util.DataChangeEvent;
import fendato.util.DataChangeListener;
import fendato.util.DataChangeListenerManager;
import fendato.util.DataSpace;
import fendato.util.Tool;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MVManager {
   public static final String EMV_CHANGE_EVENT = "emv_change";

   /**
    * Cleared whenever the list is reloaded or a view is removed through save(true).
    */
   Map subcache = new HashMap();

   /**
    * Synchronized so only one instance is ever made; the first call also reads the file through
    * load.
    */
   public static synchronized MVManager getMVManager() {
      if(manager == null) {
         manager = new MVManager();
         manager.load();
      }

      return manager;
   }

   private MVManager() {
   }

   public String[] getMVNames() {
      return getMVNames(false);
   }

   /**
    * Sorting reorders the shared list in place, so later lookups and the next save use the sorted
    * order.
    */
   public synchronized String[] getMVNames(boolean sort) {
      if(sort) {
         Collections.sort(mvs);
      }

      String[] names = new String[mvs.size()];

      for(int i = 0; i < mvs.size(); i++) {
         names[i] = ((MaterializedView) mvs.get(i)).getName();
      }

      return names;
   }

   /**
    * Linear search for the first view whose name equals the given one; returns null when none
    * matches.
    */
   public synchronized MaterializedView getMV(String name) {
      for(int i = 0; i < mvs.size(); i++) {
         MaterializedView mv = (MaterializedView) mvs.get(i);

         if(mv.getName().equals(name)) {
            return mv;
         }
      }

      return null;
   }

   /**
    * A null array gives an empty set, and duplicate values collapse.
    */
   private Set createSet(Object[] objs) {
      HashSet set = new HashSet();

      for(int i = 0; objs != null && i < objs.length; i++) {
         set.add(objs[i]);
      }

      return set;
   }

   /**
    * Collects every stored view of exactly the same class as qmv that hits the entry. The result
    * is true only when there are at least two hits and some pair has different group-by columns,
    * compared as sets so order is ignored. For example, hits grouped by {a,b} and {a} give true,
    * while {a,b} and {b,a} give false.
    */
   public synchronized boolean hitSubMV(AssetEntry entry,
                                        MaterializedView qmv,
                                        VariableTable vars) {
      List hits = new ArrayList();

      for(int i = 0; i < mvs.size(); i++) {
         MaterializedView mv = (MaterializedView) mvs.get(i);

         if(qmv.getClass().equals(mv.getClass()) &&
            mv.hit(entry, qmv, vars))
         {
            hits.add(mv);
         }
      }

      if(hits.size() <= 1) {
         return false;
      }

      for(int i = 0; i < hits.size() - 1; i++) {
         Set prev = createSet(((MaterializedView) hits.get(i)).getSQL()
            .getGroupBy());

         for(int j = i + 1; j < hits.size(); j++) {
            Set curr = createSet(((MaterializedView) hits.get(j)).getSQL()
               .getGroupBy());

            if(!prev.equals(curr)) {
               return true;
            }
         }
      }

      return false;
   }

   public synchronized boolean addMV(MaterializedView mv) throws Exception {
      return addMV(mv, true);
   }

   /**
    * Duplicates are rejected by equals before any storage is created. The save passes false, so
    * the subcache survives an addition.
    */
   public synchronized boolean addMV(MaterializedView mv, boolean fire)
      throws Exception
   {
      if(mvs.contains(mv)) {
         return false;
      }
      else {
         MVDAO dao = MVDAO.getMVDAO(mv);

         // Storage is created only when the DAO has none under this name; an existing one is
         // reused. Without a DAO no storage is made and the view is still listed, as load keeps it.
         if(dao != null && !dao.containsMV(mv.getName())) {
            dao.createMV(mv);
         }

         mvs.add(mv);
         save(false);

         // type 2 views notify listeners of the change
         if(mv.getType() == 2 && fire) {
            String name = mv.getName();
            fireEvent("mvmanager_" + name, EMV_CHANGE_EVENT, null, null);
         }

         return true;
      }
   }

   /**
    * Disposes the DAO storage, drops the view's dependency set, and saves with true so the
    * subcache is cleared.
    */
   public synchronized boolean removeMV(String name) throws Exception {
      MaterializedView mv = getMV(name);

      if(mv == null) {
         return false;
      }

      MVDAO dao = MVDAO.getMVDAO(mv);

      if(dao != null && dao.containsMV(mv.getName())) {
         dao.disposeMV(mv);
      }

      mvs.remove(mv);
      dependency.remove(name);

      save(true);

      if(mv.getType() == 2) {
         fireEvent("mvmanager_" + name, EMV_CHANGE_EVENT, null, null);
      }

      return true;
   }

   /**
    * An unknown view and a known view without dependencies both give an empty array.
    */
   public synchronized AssetEntry[] getDependency(String name) {
      Set entrySet = getDependency0(name, false);

      if(entrySet == null) {
         return new AssetEntry[0];
      }

      AssetEntry[] entries = new AssetEntry[entrySet.size()];
      entrySet.toArray(entries);

      return entries;
   }

   // get the dependency set by reference, use this for optimizing performance
   Set getDependencySet(String name) {
      return (Set) dependency.get(name);
   }

   /**
    * For an unknown view a fresh empty set is returned that is not stored, even when create is
    * true, so anything added to it is lost.
    */
   private Set getDependency0(String name, boolean create) {
      if(getMV(name) == null) {
         return new HashSet();
      }

      Set set = (Set) dependency.get(name);

      if(set == null && create) {
         set = new HashSet();
         dependency.put(name, set);
      }

      return set;
   }

   public synchronized boolean addDependency(String name, AssetEntry entry) {
      Set set = getDependency0(name, true);

      // For an unknown view getDependency0 returns a non-null set, so the getMV check is what
      // rejects it.
      if(set == null || set.contains(entry) || getMV(name) == null) {
         return false;
      }

      set.add(entry);
      save(false);

      return true;
   }

   public synchronized boolean removeDependency(String name, AssetEntry entry)
   {
      Set set = getDependency0(name, false);

      if(set == null || !set.contains(entry)) {
         return false;
      }

      set.remove(entry);
      save(false);

      return true;
   }

   /**
    * Removes the entry from every view's set and saves once, only if some set changed. Emptied
    * sets stay in the map, but save writes no element for them.
    */
   public synchronized boolean removeDependencies(AssetEntry entry) {
      boolean changed = false;

      for(Iterator it = dependency.values().iterator(); it.hasNext();) {
         Set set = (Set) it.next();

         if(set.remove(entry)) {
            changed = true;
         }
      }

      if(changed) {
         save(false);
      }

      return changed;
   }

   /**
    * Only sets holding oldEntry receive newEntry. If newEntry was already present, the set keeps a
    * single copy.
    */
   public synchronized boolean renameDependencies(AssetEntry oldEntry,
                                                  AssetEntry newEntry) {
      boolean changed = false;

      for(Iterator it = dependency.values().iterator(); it.hasNext();) {
         Set set = (Set) it.next();

         if(set.remove(oldEntry)) {
            set.add(newEntry);
            changed = true;
         }
      }

      if(changed) {
         save(false);
      }

      return changed;
   }

   /**
    * load calls MVDAO.refresh again, so the DAO is refreshed twice here.
    */
   public synchronized void refresh() {
      MVDAO.refresh();
      load();
   }

   /**
    * Everything is cleared first, so after a parse error only the views read before the failure
    * remain. The change listener is registered before the existence check, so a file created later
    * still triggers a reload.
    */
   private synchronized void load() {
      subcache.clear();
      mvs.clear();
      dependency.clear();
      MVDAO.refresh();

      DataSpace space = DataSpace.getDataSpace();
      InputStream input = null;
      Set missing = new HashSet();
      Set invalid = new HashSet();
      AssetRepository engine = AssetUtil.getAssetRepository(false);

      try {
         dmgr.addChangeListener(space, null, fname, changeListener, 1);

         ts = space.getLastModified(null, fname);

         if(!space.exists(null, fname)) {
            return;
         }

         input = space.getInputStream(null, fname);
         Document doc = Tool.parseXML(input);
         NodeList nodes = doc.getElementsByTagName("MaterializedView");

         for(int i = 0; i < nodes.getLength(); i++) {
            Element elem = (Element) nodes.item(i);
            String cls = Tool.getAttribute(elem, "cls");

            if(cls == null) {
               // increase compatibility
               cls = "fendato.report.composition.optimize.MaterializedView";
            }

            // The class named in the file must be a MaterializedView with a public no-argument
            // constructor, or loading stops at this element.
            MaterializedView mv = (MaterializedView) Class.forName(
                  cls).newInstance();
            mv.parseXML(elem);

            // if the mv is missing from MVDAO, don't load it
            MVDAO dao = MVDAO.getMVDAO(mv);
            // A view is kept when it has no DAO. It is dropped, and its name remembered, when its
            // DAO has no storage under its name.
            mvs.add(mv);

            if(dao != null && !dao.containsMV(mv.getName())) {
               mvs.remove(mv);
               missing.add(mv.getName());
            }
         }

         nodes = doc.getElementsByTagName("dependency");

         for(int i = 0; i < nodes.getLength(); i++) {
            Element elem = (Element) nodes.item(i);
            String name = Tool.getAttribute(elem, "name");

            // Dependencies of dropped views are skipped, so the rewrite removes them too.
            if(missing.contains(name)) {
               continue;
            }

            Element child = Tool.getChildNodeByTagName(elem, "assetEntry");
            AssetEntry entry = new AssetEntry();
            entry.parseXML(child);

            // Entries already found invalid skip the repository lookup. Entries the repository
            // lacks are dropped.
            if(invalid.contains(entry) || !engine.containsEntry(entry)) {
               invalid.add(entry);
               continue;
            }

            // A dependency naming a view that was not loaded gets an unstored set, so it is
            // silently discarded.
            Set set = getDependency0(name, true);
            set.add(entry);
         }
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         // Clearing these prevents the rewrite below from replacing a file that could not be fully
         // read.
         missing.clear();
         invalid.clear();
      }
      finally {
         if(input != null) {
            space.releaseInputStream(input);
         }
      }

      // Rewrites the file so it no longer holds the dropped views or entries.
      if(missing.size() > 0 || invalid.size() > 0) {
         save(true);
      }
   }

   /**
    * Rewrites the whole file in UTF-8. Each view element is followed by a dependency element
    * holding its entries, written only when its set is non-empty, with the view name escaped. The
    * change listener is detached while writing and added back afterwards with the new modification
    * time.
    */
   public synchronized void save(boolean removed) {
      DataSpace space = DataSpace.getDataSpace();
      OutputStream output = null;

      if(removed) {
         subcache.clear();
      }

      try {
         dmgr.removeChangeListener(space, null, fname, changeListener);
         output = space.getOutputStream(null, fname);
         OutputStreamWriter writer = new OutputStreamWriter(output, "UTF8");
         PrintWriter out = new PrintWriter(writer);

         out.println("<?xml version=\"1.0\"?>");
         out.println("<Materializedviews>");

         for(int i = 0; i < mvs.size(); i++) {
            MaterializedView mv = (MaterializedView) mvs.get(i);
            mv.writeXML(out);

            Set set = getDependency0(mv.getName(), false);

            if(set != null && set.size() > 0) {
               out.print("<dependency name=\"" + Tool.escape(mv.getName()) + "\">");

               for(Iterator it = set.iterator(); it.hasNext();) {
                  AssetEntry entry = (AssetEntry) it.next();
                  entry.writeXML(out);
               }

               out.print("</dependency>");
            }
         }

         out.println("</Materializedviews>");
         // Closing flushes the writers. An exception before this is logged, and the file may be
         // left partly written.
         out.close();
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
      }
      finally {
         // The stream is released only when one was obtained; the listener is always
         // reattached.
         if(space != null && output != null) {
            space.releaseOutputStream(output);
         }

         ts = space.getLastModified(null, fname);
         dmgr.addChangeListener(space, null, fname, changeListener,
         6, ts);
      }
   }

   /**
    * Listeners are held weakly, so a caller must keep its own reference or the listener is dropped
    * at the next fireEvent. Adding an equal listener twice is ignored.
    */
   public void addPropertyChangeListener(PropertyChangeListener listener) {
      for(int i = 0; i < listeners.size(); i++) {
         if(listener.equals(((WeakReference) listeners.get(i)).get())) {
            return;
         }
      }

      WeakReference ref = new WeakReference(listener);
      listeners.add(ref);
   }

   /**
    * Removes only the last matching reference.
    */
   public void removePropertyChangeListener(PropertyChangeListener listener) {
      for(int i = listeners.size() - 1; i >= 0; i--) {
         if(listener.equals(((WeakReference) listeners.get(i)).get())) {
            listeners.remove(i);
            return;
         }
      }
   }

   /**
    * Not synchronized with the rest of the manager. Listeners run in reverse order of addition.
    */
   public void fireEvent(String source,
                         String name, Object oldValue, Object newValue)
   {
      PropertyChangeEvent event = new PropertyChangeEvent(
         source, name, oldValue, newValue);

      // A copy of the list is walked, so cleared references can be removed from the list while
      // walking. A failing listener is logged and the rest are still called.
      Object[] refs = listeners.toArray();

      for(int i = refs.length - 1; i >= 0; i--) {
         PropertyChangeListener listener =
            (PropertyChangeListener) ((WeakReference) refs[i]).get();

         if(listener == null) {
            listeners.remove(refs[i]);
            continue;
         }

         try {
            listener.propertyChange(event);
         }
         catch(Exception ex) {
            SreeLog.print(ex, SreeLog.ERROR);
         }
      }
   }

   /**
    * An outside change reloads the file and fires an event whose source is the bare prefix,
    * without a view name.
    */
   private DataChangeListener changeListener = new DataChangeListener() {
      public void dataChanged(DataChangeEvent evt) {
         load();
         fireEvent("mvmanager_", EMV_CHANGE_EVENT, null, null);
      }
   };

   private static MVManager manager;
   /**
    * Static, so every manager shares one listener registry.
    */
   private static DataChangeListenerManager dmgr = new DataChangeListenerManager();
   private Vector listeners = new Vector();
   private String fname = "materializedviews.xml";
   // List<MaterializedView>
   private List mvs = new ArrayList();
   // Map<String, Set<AssetEntry>>: mv name to asset entries.
   private Map dependency = new HashMap();
   /**
    * Modification time recorded by the last load or save and passed when the listener is re-added.
    */
   private long ts;
}
