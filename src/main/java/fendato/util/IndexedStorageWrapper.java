package fendato.util;

import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An indexed storage that passes every call to another one and tells its
 * change listeners when an entry is changed through it.
 */
public class IndexedStorageWrapper implements IndexedStorage {
   /**
    * Wrap a storage.
    */
   public IndexedStorageWrapper(IndexedStorage storage) {
      this.storage = storage;
   }

   /**
    * Add a listener told when an entry is changed.
    */
   public void addChangeListener(ChangeListener listener) {
      if(!listeners.contains(listener)) {
         listeners.add(listener);
      }
   }

   private void fireChanged() {
      ChangeEvent evt = new ChangeEvent(this);

      for(int i = 0; i < listeners.size(); i++) {
         ((ChangeListener) listeners.get(i)).stateChanged(evt);
      }
   }

   /**
    * Remove all entries.
    */
   public boolean clear() {
      boolean rc = storage.clear();
      fireChanged();
      return rc;
   }

   /**
    * Close the storage.
    */
   public boolean close() {
      return storage.close();
   }

   /**
    * Initialize the runtime environment of the current thread.
    */
   public boolean initContext() {
      return storage.initContext();
   }

   /**
    * Destroy the runtime environment of the current thread.
    */
   public void destroyContext() {
      storage.destroyContext();
   }

   /**
    * Fetch a XMLSerializable object.
    */
   public XMLSerializable getXMLSerializable(String name, boolean trans) throws Exception {
      return storage.getXMLSerializable(name, trans);
   }

   /**
    * Check if there is an entry.
    */
   public boolean contains(String name) {
      return storage.contains(name);
   }

   /**
    * Put a XMLSerializable object.
    */
   public void putXMLSerializable(String name, XMLSerializable obj) throws Exception {
      storage.putXMLSerializable(name, obj);
      fireChanged();
   }

   /**
    * Fetch a serializable object.
    */
   public Object getSerializable(String name) throws Exception {
      return storage.getSerializable(name);
   }

   /**
    * Get the size of an entry in bytes.
    */
   public long getDataLength(String name) {
      return storage.getDataLength(name);
   }

   /**
    * Put a serializable object.
    */
   public void putSerializable(String name, Serializable obj) throws Exception {
      storage.putSerializable(name, obj);
      fireChanged();
   }

   /**
    * Remove an entry.
    */
   public boolean remove(String name) {
      boolean rc = storage.remove(name);

      if(rc) {
         fireChanged();
      }

      return rc;
   }

   /**
    * Rename an entry.
    */
   public boolean rename(String oname, String nname, boolean overwrite) {
      boolean rc = storage.rename(oname, nname, overwrite);

      if(rc) {
         fireChanged();
      }

      return rc;
   }

   /**
    * Get the number of entries.
    */
   public long size() {
      return storage.size();
   }

   /**
    * Add a listener told when the storage was changed by another process.
    */
   public void addRefreshedListener(PropertyChangeListener listener) {
      storage.addRefreshedListener(listener);
   }

   /**
    * Remove a refreshed listener.
    */
   public void removeRefreshedListener(PropertyChangeListener listener) {
      storage.removeRefreshedListener(listener);
   }

   /**
    * Add a transform listener.
    */
   public void addTransformListener(TransformListener listener) {
      storage.addTransformListener(listener);
   }

   /**
    * Remove a transform listener.
    */
   public void removeTransformListener(TransformListener listener) {
      storage.removeTransformListener(listener);
   }

   /**
    * Update the heartbeat of the storage.
    */
   public void heartbeat() {
      storage.heartbeat();
   }

   /**
    * Get the last modification time of the storage.
    */
   public long lastModified() {
      return storage.lastModified();
   }

   private IndexedStorage storage;
   private Vector listeners = new Vector();
}
