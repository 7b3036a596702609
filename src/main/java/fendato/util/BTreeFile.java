package fendato.util;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * A file of records (value bytes) kept in the order of their keys. The
 * file holds the changes as they are made (a record put or removed);
 * opening it reads them into a sorted index. When the file holds
 * more replaced records than live ones it is written anew on close.
 * <p>
 * Settings: btree.key.size.max (the largest key in bytes, 256 by default).
 * A closed file opens again on the next access.
 */
public class BTreeFile {
   /**
    * The key of a record, compared byte by byte.
    */
   public static class Key implements Comparable, Serializable {
      /**
       * Create a key of a string (its UTF-8 bytes).
       */
      public Key(String key) {
         this(key.getBytes(StandardCharsets.UTF_8));
      }

      /**
       * Create a key of bytes.
       */
      public Key(byte[] data) {
         this.data = data;
      }

      /**
       * Get the bytes of the key.
       */
      public byte[] getData() {
         return data;
      }

      /**
       * Compare the bytes of two keys (unsigned).
       */
      public int compareTo(Object obj) {
         byte[] other = ((Key) obj).data;
         int len = Math.min(data.length, other.length);

         for(int i = 0; i < len; i++) {
            int c = (data[i] & 0xff) - (other[i] & 0xff);

            if(c != 0) {
               return c;
            }
         }

         return data.length - other.length;
      }

      /**
       * Check if two keys have the same bytes.
       */
      public boolean equals(Object obj) {
         return obj instanceof Key && compareTo(obj) == 0;
      }

      /**
       * Get the hash code of the bytes.
       */
      public int hashCode() {
         return java.util.Arrays.hashCode(data);
      }

      /**
       * Get the key as a string.
       */
      public String toString() {
         return new String(data, StandardCharsets.UTF_8);
      }

      private byte[] data;
   }

   /**
    * The value of a record.
    */
   public static class Value implements Serializable {
      /**
       * Create a value.
       */
      public Value(byte[] data) {
         this.data = data;
      }

      /**
       * Get the bytes of the value.
       */
      public byte[] getData() {
         return data;
      }

      private byte[] data;
   }

   /**
    * Create a file of records.
    * @param file the file.
    * @param prop the settings.
    */
   public BTreeFile(File file, Properties prop) {
      this.file = file;
      this.maxKey = Integer.parseInt(prop.getProperty("btree.key.size.max", "256"));
   }

   /**
    * Open the file, creating it if it does not exist.
    * @return true if it is open.
    */
   public synchronized boolean open() throws IOException {
      if(raf != null) {
         return true;
      }

      index = new TreeMap();
      garbage = 0;

      if(file.exists() && file.length() > 0) {
         DataInputStream input = new DataInputStream(
            new BufferedInputStream(new FileInputStream(file)));

         try {
            if(input.readInt() != MAGIC) {
               throw new IOException("Not a record file: " + file);
            }

            while(true) {
               int op;

               try {
                  op = input.readByte();
               }
               catch(EOFException ex) {
                  break;
               }

               byte[] key = new byte[input.readInt()];
               input.readFully(key);

               if(op == OP_PUT) {
                  byte[] val = new byte[input.readInt()];
                  input.readFully(val);

                  if(index.put(new Key(key), val) != null) {
                     garbage++;
                  }
               }
               else if(index.remove(new Key(key)) != null) {
                  garbage++;
               }
            }
         }
         finally {
            input.close();
         }
      }

      if(file.getParentFile() != null) {
         file.getParentFile().mkdirs();
      }

      raf = new RandomAccessFile(file, "rw");

      if(raf.length() == 0) {
         raf.writeInt(MAGIC);
      }

      raf.seek(raf.length());
      return true;
   }

   /**
    * Close the file. The index is read again on the next open.
    * @return true.
    */
   public synchronized boolean close() throws IOException {
      if(raf == null) {
         return true;
      }

      if(garbage > index.size()) {
         raf.setLength(0);
         raf.writeInt(MAGIC);

         for(Iterator it = index.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            write(OP_PUT, (Key) entry.getKey(), (byte[]) entry.getValue());
         }
      }

      raf.close();
      raf = null;
      index = null;
      return true;
   }

   /**
    * Remove all records.
    * @return true.
    */
   public synchronized boolean drop() throws IOException {
      open();
      raf.setLength(0);
      raf.writeInt(MAGIC);
      index.clear();
      garbage = 0;
      return true;
   }

   /**
    * Check if there is a record of a key.
    */
   public synchronized boolean containsRecord(Key key) throws IOException {
      open();
      return index.containsKey(key);
   }

   /**
    * Get the record of a key; null if there is none.
    */
   public synchronized Value getRecord(Key key) throws IOException {
      open();
      byte[] data = (byte[]) index.get(key);
      return data == null ? null : new Value(data);
   }

   /**
    * Add a record, replacing the record of the same key.
    */
   public synchronized void addRecord(Key key, Value value) throws IOException {
      if(key.getData().length > maxKey) {
         throw new IOException("Key longer than " + maxKey + " bytes: " + key);
      }

      open();
      write(OP_PUT, key, value.getData());

      if(index.put(key, value.getData()) != null) {
         garbage++;
      }
   }

   /**
    * Remove the record of a key.
    * @return true if there was one.
    */
   public synchronized boolean removeRecord(Key key) throws IOException {
      open();

      if(!index.containsKey(key)) {
         return false;
      }

      write(OP_REMOVE, key, null);
      index.remove(key);
      garbage++;
      return true;
   }

   /**
    * Give a record another key.
    * @param overwrite true to replace a record of the new key; if false and
    * there is one, nothing is changed.
    * @return true if the record was renamed.
    */
   public synchronized boolean renameRecord(Key okey, Key nkey, boolean overwrite)
      throws IOException
   {
      open();

      if(!index.containsKey(okey) || (index.containsKey(nkey) && !overwrite)) {
         return false;
      }

      addRecord(nkey, new Value((byte[]) index.get(okey)));
      return removeRecord(okey);
   }

   /**
    * Get the number of records.
    */
   public synchronized long getRecordCount() throws IOException {
      open();
      return index.size();
   }

   private void write(int op, Key key, byte[] val) throws IOException {
      byte[] kdata = key.getData();
      int len = 5 + kdata.length + (val == null ? 0 : 4 + val.length);
      java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate(len);
      buf.put((byte) op);
      buf.putInt(kdata.length);
      buf.put(kdata);

      if(val != null) {
         buf.putInt(val.length);
         buf.put(val);
      }

      raf.write(buf.array());
   }

   private static final int MAGIC = 0x42544631;
   private static final int OP_PUT = 1;
   private static final int OP_REMOVE = 2;
   private File file;
   private int maxKey;
   private RandomAccessFile raf;
   private TreeMap index;
   private int garbage;
}
