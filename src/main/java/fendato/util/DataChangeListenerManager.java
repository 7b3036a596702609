package fendato.util;

import java.util.Vector;

/**
 * Keeps the change listeners an object added to data spaces, so that they
 * can be removed together.
 */
public class DataChangeListenerManager {
   /**
    * Add a change listener to a file of a data space.
    * @param priority the check interval in cycles of 3 seconds (1..6).
    */
   public synchronized void addChangeListener(DataSpace space, String dir, String file,
                                              DataChangeListener listener, int priority)
   {
      space.addChangeListener(dir, file, listener, priority);
      entries.add(new Object[] {space, dir, file, listener});
   }

   /**
    * Add a change listener to a file of a data space, told of changes after
    * the given modification time.
    */
   public synchronized void addChangeListener(DataSpace space, String dir, String file,
                                              DataChangeListener listener, int priority,
                                              long timestamp)
   {
      space.addChangeListener(dir, file, listener, priority, timestamp);
      entries.add(new Object[] {space, dir, file, listener});
   }

   /**
    * Remove a change listener.
    */
   public synchronized void removeChangeListener(DataSpace space, String dir, String file,
                                                 DataChangeListener listener)
   {
      space.removeChangeListener(dir, file, listener);

      for(int i = entries.size() - 1; i >= 0; i--) {
         Object[] entry = (Object[]) entries.get(i);

         if(entry[0] == space && Tool.equals(entry[1], dir) &&
            Tool.equals(entry[2], file) && entry[3] == listener)
         {
            entries.remove(i);
         }
      }
   }

   /**
    * Remove all the listeners added through this manager.
    */
   public synchronized void clear() {
      for(int i = 0; i < entries.size(); i++) {
         Object[] entry = (Object[]) entries.get(i);
         ((DataSpace) entry[0]).removeChangeListener((String) entry[1],
            (String) entry[2], (DataChangeListener) entry[3]);
      }

      entries.clear();
   }

   private Vector entries = new Vector();
}
