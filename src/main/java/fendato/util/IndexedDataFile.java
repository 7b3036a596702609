package fendato.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * IndexedDataFile provides a data file backed stream based hashtable
 * implementation. The class does not cache any inputstream wrapper object.
 * This makes sure the current object is always visible across different
 * inputstreams. If performance is critical, an inputstream wrapper should
 * be cached in the caller object.
 *
 */
public class IndexedDataFile {
   public IndexedDataFile(String fname) throws Exception {
      this(fname, false);
   }

   public IndexedDataFile(String fname, boolean clear) throws Exception {
      this(new File(fname), clear);
   }

   /**
    * The file must end with an index trailer. clear writes an empty one, so pass clear=true for a
    * new or empty file.
    */
   public IndexedDataFile(File file, boolean clear) throws Exception {
      rfile = new RandomAccessFile(file, "rw");

      if(clear) {
	 clear();
      }

      reloadIndex();
   }

   /**
    * Check if compression is turned on.
    */
   public boolean isCompressed() {
      return compressed;
   }

   /**
    * Turn compression on/off.
    */
   public void setCompressed(boolean compressed) {
      this.compressed = compressed;
   }

   /**
    * Finalize this object.
    */
   @Override
   public void finalize() throws Exception {
      if(rfile != null) {
	 rfile.close();
	 rfile = null;
      }
   }

   /**
    * Close the file.
    */
   public void close() throws Exception {
      // On reopen only the last saved index is read. Entries written after the last flush or close
      // are not found.
      saveIndex();
      rfile.close();
      rfile = null;
   }

   /**
    * Flush the changes to the file.
    */
   public void flush() throws Exception {
      saveIndex();
   }

   /**
    * Clear the content of the file.
    */
   public void clear() throws Exception {
      offmap.clear();
      rfile.setLength(0L);
      saveIndex();
   }

   /**
    * Get an enumeration of all the keys.
    */
   public Enumeration keys() {
      return offmap.keys();
   }

   /**
    * Get the number elements in this file.
    */
   public int size() {
      return offmap.size();
   }

   /**
    * Put a object into the file.
    * @param key storage key.
    * @param val serializable object.
    */
   public void put(Object key, Object val) throws Exception {
      // null keys and values are not allowed, as in Hashtable
      if(key == null || val == null) {
	 throw new NullPointerException();
      }

      // Closing closes the whole chain down to OutputWrapper, which records the entry's size.
      // Without it the entry reads as empty.
      OutputStream os = getOutputStream(key);
      ObjectOutputStream out = new ObjectOutputStream(os);
      out.writeObject(val);
      out.close(); 
   }

   /**
    * Get an output stream to write data to a storage key.
    */
   public OutputStream getOutputStream(Object key) throws Exception {
      // The key points at the new block at once and replaces any earlier block; the old bytes stay
      // in the file unused. The size stays 0 until the returned stream is closed.
      DataInfo info = new DataInfo();
      offmap.put(key, info);
      OutputStream os = new OutputWrapper(info);

      // The flag is not stored in the file. Reads use the current setting, so it must match the
      // setting used when writing.
      if(compressed) {
	 os = new DeflaterOutputStream(os);
      }

      return new BufferedOutputStream(os);
   }

   /**
    * Get a object out of the file.
    * @param key storage key.
    * @return the saved object, null if not found.
    */
   public Object get(Object key) throws Exception {
      if(key == null) {
	 throw new NullPointerException();
      }

      InputStream is = getInputStream(key);

      if(is == null) {
	 return null;
      }

      ObjectInputStream os = new ObjectInputStream(is);
      Object result = os.readObject();
      os.close();

      return result;
   }

   /**
    * Get an input stream to read data on a storage key.
    */
   public InputStream getInputStream(Object key) throws Exception {
      DataInfo info = (DataInfo) offmap.get(key);

      if(info == null) {
	 return null;
      }

      InputStream is = new InputWrapper(info);
      
      if(compressed) {
	 is = new InflaterInputStream(is);
      }

      return is;
   }

   /**
    * Remove the object with the specified key.
    * @param key storage key.
    */
   public void remove(Object key) throws Exception {
      if(key == null) {
	 throw new NullPointerException();
      }

      offmap.remove(key);
   }

   /**
    * Read the hashtable index.
    */
   private void reloadIndex() throws Exception {
      // The last 8 bytes hold the index offset. For example, offset 1000 in a 1208-byte file gives
      // a 200-byte index.
      rfile.seek(rfile.length() - 8L);
      long indexPos = rfile.readLong();
      InputWrapper is = new InputWrapper(indexPos, rfile.length() - indexPos -
					 8L);
      ObjectInputStream ois = new ObjectInputStream(is);
      offmap = (Hashtable) ois.readObject();
   }

   /**
    * Write a new hashtable index in the end of the file.
    */
   private void saveIndex() throws Exception {
      // Appends the key-to-DataInfo table at the file end, then its start offset as a long, so the
      // last 8 bytes locate the newest index. Earlier indexes stay in place.
      DataInfo info = new DataInfo();
      OutputWrapper os = new OutputWrapper(info);
      ObjectOutputStream oos = new ObjectOutputStream(os);
      oos.writeObject(offmap);
      oos.close();

      rfile.seek(rfile.length());
      rfile.writeLong(info.getOffset());
   }

   /**
    * Input stream wrapper.
    */
   class InputWrapper extends InputStream {
      public InputWrapper(long offset, long size) {
	 this.offset = offset;
         this.size = size;
      }

      public InputWrapper(DataInfo info) {
         this(info.getOffset(), info.getSize());
      }

      public int available() {
         return (int) (size - head);
      }

      public int read() throws IOException {
         if(head >= size) {
            return -1;
         }

         // All streams share one RandomAccessFile, so every read seeks first. Locking on the file
         // keeps the seek and the read together.
         synchronized(rfile) {
            rfile.seek(offset + head);
            head++;
            return rfile.read();
         }
      }

      public void close() {
      }

      public synchronized void reset() {
         head = markHead;
      }

      public boolean markSupported() {
         return true;
      }

      /**
       * The limit is ignored because any position can be returned to when data is read by offset.
       */
      public synchronized void mark(int readAheadLimit) {
         markHead = head;
      }

      public long skip(long offset) {
	 head += offset;
         return offset;
      }

      public int read(byte[] buffer, int offs, int len) throws IOException {
         if(head >= size) {
            return -1;
         }

         synchronized(rfile) {
            rfile.seek(offset + head);
            len = (int) Math.min(len, size - head);
            len = rfile.read(buffer, offs, len);

            if(len > 0) {
               head += len;
            }

            return len;
         }
      }

      private long offset;
      private long size;
      private long head = 0;
      private long markHead = 0;
   }

   /**
    * Output stream wrapper.
    */
   class OutputWrapper extends OutputStream {
      public OutputWrapper(DataInfo info) throws IOException {
         this.info = info;

	 // The block starts at the file length taken now. Streams opened before this one is closed
	 // start at the same place.
	 offset = rfile.length();
	 info.setOffset(offset);
      }

      public void close() throws IOException {
         flush();
      }

      public void flush() throws IOException {
         // Size is the number of bytes written so far; flush and close both record it.
         info.setSize(offset - info.getOffset());
      }

      public void write(byte[] buffer, int offs, int len) throws IOException {
         synchronized(rfile) {
            rfile.seek(offset);
            rfile.write(buffer, offs, len);
            offset += len;
         }
      }

      public void write(int b) throws IOException {
         synchronized(rfile) {
            rfile.seek(offset);
            rfile.write((byte) b);
            offset++;
         }
      }

      private long offset;
      private DataInfo info;
   }

   /**
    * Serializable because it is written inside the index table.
    */
   static class DataInfo implements Serializable {
      public DataInfo() {
      }

      public void setOffset(long offset) {
         this.offset = offset;
      }

      public long getOffset() {
         return offset;
      }

      public long getSize() {
         return size;
      }

      public void setSize(long size) {
         this.size = size;
      }

      private long offset;
      private long size;
   }

   private Hashtable offmap = new Hashtable();
   private RandomAccessFile rfile;
   private boolean compressed = true;
}
