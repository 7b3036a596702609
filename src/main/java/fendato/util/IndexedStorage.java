package fendato.util;

import java.beans.PropertyChangeListener;
import java.io.Serializable;

/**
 * IndexedStorage is used to store, retrieve, and remove a collection of xml
 * or serializable objects.
 */
public interface IndexedStorage {
   /**
    * Remove all entries and release all related resources.
    */
   boolean clear();

   /**
    * Close the storage.
    */
   boolean close();

   /**
    * Initialize a runtime environment to support current thread. The storage
    * engine should not do any initialization and resource allocation before
    * this method is called, because it's possible that the thread is destroyed
    * after the initialization for reasons.
    */
   boolean initContext();

   /**
    * Destroy the runtime environment for current thread.
    */
   void destroyContext();

   /**
    * Fetch a XMLSerializable object.
    */
   XMLSerializable getXMLSerializable(String name, boolean def) throws Exception;

   /**
    * Check if an entry exists.
    */
   boolean contains(String name);

   /**
    * Put an xml object into the storage.
    */
   void putXMLSerializable(String name, XMLSerializable obj) throws Exception;

   /**
    * Fetch a serializable object.
    */
   Object getSerializable(String name) throws Exception;

   /**
    * Get the size of an entry in bytes.
    */
   long getDataLength(String name);

   /**
    * Put a serializable object into the storage.
    */
   void putSerializable(String name, Serializable obj) throws Exception;

   /**
    * Remove an entry from the storage.
    */
   boolean remove(String name);

   /**
    * Rename an entry in the storage.
    *
    * @param oname old name
    * @param nname new name
    * @param delete true to remove old if name exist, false do nothing
    * @return true if success
    */
   boolean rename(String oname, String nname, boolean delete);

   /**
    * Get total size of the storage in bytes.
    */
   long size();

   /**
    * Add property change listener for file refreshed.
    */
   void addRefreshedListener(PropertyChangeListener listener);

   /**
    * Remove property change listener for file refreshed.
    */
   void removeRefreshedListener(PropertyChangeListener listener);

   /**
    * Add transformation listener for replication.
    */
   void addTransformListener(TransformListener listener);

   /**
    * Remove transformation listener for replication.
    */
   void removeTransformListener(TransformListener listener);

   /**
    * Update the heartbeat of the storage.
    */
   void heartbeat();

   /**
    * Get the last-modified date of the storage.
    */
   long lastModified();
}
