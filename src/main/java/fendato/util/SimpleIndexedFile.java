package fendato.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * SimpleIndexedFile provides simple serial writing and reading support.
 * It can use an IndexedFile.Recorder to write and read the records.
 */
public class SimpleIndexedFile {
   /**
    * Create a simple indexed file using the given temp file prefix.
    */
    public SimpleIndexedFile(String prefix) {
      this.prefix = prefix;
   }

   /**
    * Create the temporary data file.
    */
   public void create() throws IOException {
      // A second call keeps the existing file.
      if(datafile != null) {
	 return;
      }

      datafile = Tool.getCacheTempFile(prefix, "dat");
   }

   /**
    * Check if the file is ready for operation.
    */
   public boolean isReady() {
      // True before create() is called. False only once the created file is gone, for example
      // after dispose().
      return datafile == null || datafile.exists();
   }

   /**
    * Write the list of objects out to file. The objects are listed
    * in list[1] - list[count - 1].
    * @param list the list of objects to be stored into the file. index
    * 0 is not used and considered to contain a null value.
    * @param count the number of elements in the list, it may be
    * smaller than list length.
    */
   public void writeRecords(List list, int count) throws Exception {
      // create() must run first, or datafile is null. Any existing content is overwritten.
      FileOutputStream fs = new FileOutputStream(datafile);
      BufferedOutputStream bs = new BufferedOutputStream(fs);
      ObjectOutputStream os = new ObjectOutputStream(bs);

      // Index 0 is skipped. With count 5, list[1] through list[4] are written, four records. A
      // count of 1 or less writes an empty stream.
      try {
	 for(int i = 1; i < count; i++) {
	    writeRecord(os, list.get(i));
	 }
      }
      finally {
	 os.close();
      }
   }

   /**
    * Read the list of objects from file. It will place the objects in
    * list[1] - list[count - 1].
    * @param list the list of objects to store the value into the file.
    * index 0 is not used and considered to contain a null value.
    * @param count the number of elements in the list, it may be
    * smaller than list length.
    */
   public void readRecords(List list, int count) throws Exception {
      FileInputStream fs = new FileInputStream(datafile);
      BufferedInputStream bs = new BufferedInputStream(fs);
      ObjectInputStream os = new ObjectInputStream(bs);

      // Use the same count and recorder as writeRecords. The list must already hold count elements
      // because set is used. Reading past the written records throws EOFException.
      try {
	 for(int i = 1; i < count; i++) {
	    list.set(i, readRecord(os));
	 }
      }
      finally {
	 os.close();
      }
   }

   /**
    * Set the recorder used to serialize and deserialize the object.
    */
   public void setRecorder(IndexedFile.Recorder recorder) {
      this.recorder = recorder;
   }

   /**
    * Write a single record to an object stream. Called by writeRecords.
    */
   protected void writeRecord(ObjectOutputStream os, Object obj)
      throws Exception
   {
      // The recorder fixes the record format, so reading must use the same one.
      if(recorder != null) {
	 recorder.writeRecord(os, obj);
      }
      else {
	 os.writeObject(obj);
      }
   }

   /**
    * Read a single record from an object stream. Called by readRecords.
    */
   protected Object readRecord(ObjectInputStream os) throws Exception {
      if(recorder != null) {
	 return recorder.readRecord(os);
      }
      else {
	 return os.readObject();
      }
   }

   /**
    * Remove the temporary file.
    */
   public void dispose() throws IOException {
      // datafile keeps its reference, so create() will not make a new file after this.
      if(datafile != null && datafile.exists()) {
	 datafile.delete();
      }
   }

   /**
    * Remove the temporary file when this object is collected.
    */
   @Override
   protected void finalize() throws Throwable {
      // The IOException is swallowed so that super.finalize still runs.
      try {
	 dispose();
      }
      catch(IOException ex) {
      }

      super.finalize();
   }

   @Override
   public String toString() {
      return "[SimpleIndexedFile: " + datafile + "]";
   }

   private IndexedFile.Recorder recorder = null;
   private String prefix;
   private File datafile;
}
