package fendato.sree.web;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * SetList keeps the reports of a client session, from the least to the most
 * recently used. Each entry is a set of replet ids: a report alone, or the
 * reports shown together in one dashboard.
 */
public class SetList {
   /**
    * Get the list of a session, creating it the first time.
    * @param sessionId the session id, null if the client has no session.
    * @return the list, or null for a null session id.
    */
   public static SetList getSetList(String sessionId) {
      if(sessionId == null) {
         return null;
      }

      synchronized(lists) {
         SetList list = (SetList) lists.get(sessionId);

         if(list == null) {
            list = new SetList();
            lists.put(sessionId, list);
         }

         return list;
      }
   }

   /**
    * Remove a replet id from the list of a session. A set left empty is
    * dropped.
    */
   public static void remove(String sessionId, Object id) {
      SetList list = sessionId == null ? null : (SetList) lists.get(sessionId);

      if(list == null) {
         return;
      }

      synchronized(list) {
         int idx = list.indexOf(id);

         if(idx >= 0) {
            Set set = list.get(idx);
            set.remove(id);

            if(set.isEmpty()) {
               list.remove(idx);
            }
         }
      }
   }

   /**
    * Add a replet id as a set of its own at the end.
    */
   public void add(Object id) {
      add(id, null);
   }

   /**
    * Add a replet id as the first of the set of a dashboard, at the end.
    * @param dashboard the dashboard name, null if the replet is alone.
    */
   public void add(Object id, String dashboard) {
      Set set = new HashSet();
      set.add(id);
      sets.add(set);
      names.add(dashboard == null ? "" : dashboard);
   }

   /**
    * Add a replet id to the set at an index.
    */
   public void addTo(int index, Object id) {
      get(index).add(id);
   }

   /**
    * Check if the set at an index is the set of a dashboard.
    */
   public boolean isDashboard(int index, String dashboard) {
      return dashboard != null && dashboard.equals(names.get(index));
   }

   /**
    * Check if a replet id is in the list.
    */
   public boolean contains(Object id) {
      return indexOf(id) >= 0;
   }

   /**
    * Move the set holding a replet id to the end, the most recently used.
    * @return false if the id is not in the list.
    */
   public boolean moveToEnd(Object id) {
      int idx = indexOf(id);

      if(idx < 0) {
         return false;
      }

      sets.add(sets.remove(idx));
      names.add(names.remove(idx));
      return true;
   }

   /**
    * Get the set at an index.
    */
   public Set get(int index) {
      return (Set) sets.get(index);
   }

   /**
    * Remove the set at an index.
    */
   public void remove(int index) {
      sets.remove(index);
      names.remove(index);
   }

   /**
    * Get the number of sets.
    */
   public int size() {
      return sets.size();
   }

   private int indexOf(Object id) {
      for(int i = 0; i < sets.size(); i++) {
         if(get(i).contains(id)) {
            return i;
         }
      }

      return -1;
   }

   public String toString() {
      return sets.toString();
   }

   private static Hashtable lists = new Hashtable(); // session id -> SetList
   private Vector sets = new Vector();
   private Vector names = new Vector();
}
