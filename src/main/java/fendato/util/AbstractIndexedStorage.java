package fendato.util;

import fendato.util.dataspace.FileSystemDataSpace;
import fendato.util.db.DBConfig;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The base of the indexed storages: the objects are kept as bytes under
 * their names by the sub class (get and put), XMLSerializable objects as
 * the XML &lt;value classname="..."&gt; holding their own XML, and
 * Serializable objects in Java serialization.
 * <p>
 * The storage of the current key is chosen by the storage.class setting of
 * DBConfig: a DBIndexedStorage of the configured database, or by default a
 * FileIndexedStorage in the file of the asset.path setting (asset.dat in
 * the home directory by default).
 */
public abstract class AbstractIndexedStorage implements IndexedStorage {
   /**
    * Get the indexed storage of the current key.
    */
   public static synchronized IndexedStorage getIndexedStorage() throws Exception {
      ReportKey key = KeyRing.getKey();
      IndexedStorage storage = (IndexedStorage) storages.get(key);

      if(storage == null) {
         storage = getIndexedStorage(getDefaultSettings());
         storages.put(key, storage);
         DBConfig.addPropertyChangeListener(resetListener);
      }

      return storage;
   }

   /**
    * Create an indexed storage of the configured storage class.
    * @param prop the storage settings: storage.path (the file, or the
    * path the records are kept under in the database) and file.shared.
    */
   public static IndexedStorage getIndexedStorage(Properties prop) throws Exception {
      String cls = DBConfig.getDBConfig().get("storage.class",
         FileIndexedStorage.class.getName());

      if(cls.equals(DBIndexedStorage.class.getName())) {
         return createDBIndexedStorage(prop);
      }
      else if(cls.equals(FileIndexedStorage.class.getName())) {
         return new FileIndexedStorage(prop);
      }

      return (IndexedStorage) Class.forName(cls).getConstructor(Properties.class)
         .newInstance(prop);
   }

   /**
    * Get the database indexed storage of the current key.
    * @return the storage, or null if no database is configured.
    */
   public static synchronized DBIndexedStorage getDBIndexedStorage() throws Exception {
      ReportKey key = KeyRing.getKey();
      DBIndexedStorage storage = (DBIndexedStorage) dbstorages.get(key);

      if(storage == null) {
         storage = createDBIndexedStorage(getDefaultSettings());

         if(storage != null) {
            dbstorages.put(key, storage);
         }
      }

      return storage;
   }

   /**
    * Get the file indexed storage of the current key.
    */
   public static synchronized FileIndexedStorage getFileIndexedStorage()
      throws Exception
   {
      ReportKey key = KeyRing.getKey();
      FileIndexedStorage storage = (FileIndexedStorage) filestorages.get(key);

      if(storage == null) {
         storage = new FileIndexedStorage(getDefaultSettings());
         filestorages.put(key, storage);
      }

      return storage;
   }

   /**
    * Create the database storage of the configured database: the class
    * fendato.util.&lt;database&gt;IndexedStorage if there is one, else a
    * DBIndexedStorage running the statements of the database in the
    * storage schema.
    */
   private static DBIndexedStorage createDBIndexedStorage(Properties prop)
      throws Exception
   {
      final String type = DBConfig.getDBConfig().getDatabase();

      if(type == null || type.length() == 0) {
         return null;
      }

      try {
         return (DBIndexedStorage) Class.forName("fendato.util." + type +
            "IndexedStorage").getConstructor(Properties.class).newInstance(prop);
      }
      catch(ClassNotFoundException ex) {
         return new DBIndexedStorage(prop) {
            public String getType() {
               return type;
            }
         };
      }
   }

   private static Properties getDefaultSettings() {
      String path = DBConfig.getDBConfig().get("asset.path", null);

      if(path == null || path.length() == 0) {
         path = FileSystemDataSpace.getAbsolutePath(null, "asset.dat");
      }

      Properties prop = new Properties();
      prop.setProperty("storage.path", path);
      return prop;
   }

   /**
    * Get the bytes kept under a name; null if there are none.
    */
   protected abstract byte[] get(String key) throws Exception;

   /**
    * Keep bytes under a name.
    */
   protected abstract void put(String key, byte[] data) throws Exception;

   /**
    * Nothing is kept per thread.
    */
   public boolean initContext() {
      return true;
   }

   /**
    * Nothing is kept per thread.
    */
   public void destroyContext() {
   }

   /**
    * Fetch a XMLSerializable object.
    * @param trans true to tell the transform listeners of the document read.
    * @return the object, or null if there is none under the name.
    */
   public XMLSerializable getXMLSerializable(String name, boolean trans)
      throws Exception
   {
      byte[] data = get(name);

      if(data == null) {
         return null;
      }

      Document doc = Tool.parseXML(new ByteArrayInputStream(data));
      Element root = doc.getDocumentElement();

      if(trans) {
         for(int i = 0; i < transformListeners.size(); i++) {
            ((TransformListener) transformListeners.get(i)).transform(doc, name);
         }
      }

      XMLSerializable obj = (XMLSerializable) Class.forName(
         Tool.getAttribute(root, "classname")).getDeclaredConstructor().newInstance();
      Element elem = Tool.getFirstChildNode(root);

      if(elem != null) {
         obj.parseXML(elem);
      }

      return obj;
   }

   /**
    * Put a XMLSerializable object.
    */
   public void putXMLSerializable(String name, XMLSerializable obj)
      throws Exception
   {
      put(name, getXMLSerializableData(obj));
   }

   /**
    * Get the size in bytes of an object as the storage keeps it; 0 for null.
    * Two objects of different sizes differ.
    */
   public static int getXMLSerializableDataLength(XMLSerializable obj)
      throws Exception
   {
      return obj == null ? 0 : getXMLSerializableData(obj).length;
   }

   private static byte[] getXMLSerializableData(XMLSerializable obj) throws Exception {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      PrintWriter writer = new PrintWriter(new OutputStreamWriter(buf, "UTF-8"));
      writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      writer.print("<value classname=\"" + obj.getClass().getName() + "\">");
      obj.writeXML(writer);
      writer.println("</value>");
      writer.flush();
      return buf.toByteArray();
   }

   /**
    * Fetch a serializable object; null if there is none under the name.
    */
   public Object getSerializable(String name) throws Exception {
      byte[] data = get(name);

      if(data == null) {
         return null;
      }

      ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(data));

      try {
         return input.readObject();
      }
      finally {
         input.close();
      }
   }

   /**
    * Put a serializable object.
    */
   public void putSerializable(String name, Serializable obj) throws Exception {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      ObjectOutputStream output = new ObjectOutputStream(buf);
      output.writeObject(obj);
      output.close();
      put(name, buf.toByteArray());
   }

   /**
    * Get the size of an entry in bytes; 0 if there is none.
    */
   public long getDataLength(String name) {
      try {
         byte[] data = get(name);
         return data == null ? 0 : data.length;
      }
      catch(Exception ex) {
         return 0;
      }
   }

   /**
    * Add a listener told when the storage was changed by another process.
    */
   public void addRefreshedListener(PropertyChangeListener listener) {
      if(!refreshedListeners.contains(listener)) {
         refreshedListeners.add(listener);
      }
   }

   /**
    * Remove a refreshed listener.
    */
   public void removeRefreshedListener(PropertyChangeListener listener) {
      refreshedListeners.remove(listener);
   }

   /**
    * Add a listener told of the documents read by getXMLSerializable.
    */
   public void addTransformListener(TransformListener listener) {
      if(!transformListeners.contains(listener)) {
         transformListeners.add(listener);
      }
   }

   /**
    * Remove a transform listener.
    */
   public void removeTransformListener(TransformListener listener) {
      transformListeners.remove(listener);
   }

   /**
    * Check the modification time of the storage: if it changed since the
    * last known time stamp (the last heartbeat, or the last change made
    * through this object), the refreshed listeners are told.
    */
   public void heartbeat() {
      long nts = lastModified();

      if(ts != 0 && nts != ts) {
         PropertyChangeEvent evt = new PropertyChangeEvent(this, "refreshed",
            Long.valueOf(ts), Long.valueOf(nts));

         for(int i = 0; i < refreshedListeners.size(); i++) {
            ((PropertyChangeListener) refreshedListeners.get(i)).propertyChange(evt);
         }
      }

      ts = nts;
   }

   private static final Hashtable storages = new Hashtable();
   private static final Hashtable dbstorages = new Hashtable();
   private static final Hashtable filestorages = new Hashtable();
   // a change of the storage settings makes the next call create the storage again
   private static final PropertyChangeListener resetListener =
      new PropertyChangeListener() {
         public void propertyChange(PropertyChangeEvent evt) {
            if("Asset".equals(evt.getPropertyName())) {
               synchronized(AbstractIndexedStorage.class) {
                  storages.clear();
                  dbstorages.clear();
                  filestorages.clear();
               }
            }
         }
      };

   private Vector refreshedListeners = new Vector();
   private Vector transformListeners = new Vector();
   /**
    * The last known modification time stamp of the storage.
    */
   protected long ts = 0;
}
