/*
 * Appends serialized objects to a pair of temporary files and reads any of them back by position:
 * a data file holding each object as its own serialization stream, and an index file of 4-byte
 * big-endian start offsets in which entry i+1 also marks where record i ends. create() must run
 * before addRecord(). Records and their offsets are gathered in memory and appended to the files
 * in batches by flushBuffer(), and complete() writes the last end offset, flushes and closes the
 * files, after which reads reopen them on demand. getRecord() serves records still in the write
 * buffer directly, and otherwise caches one block of index entries and one block of data bytes.
 * Three lock objects guard the write buffers, the read cache and the file handles, and a Recorder,
 * if set, replaces plain writeObject/readObject.
 */
package fendato.util;

import fendato.report.ReportLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * IndexedFile stores objects on an index file which allows for random access
 * to the objects.
 *
 */
public class IndexedFile {
   /**
    * The implementation of Recorder can perform additional processing on
    * the record to add/remove info, such as encrypting.
    */
   public interface Recorder {
      /**
       * Load an object record in the index file.
       */
      public Object readRecord(ObjectInputStream input) throws Exception;

      /**
       * Save an object record in the index file.
       */
      public void writeRecord(ObjectOutputStream output, Object obj) throws Exception;
   }

   public IndexedFile(String prefix) {
      this.prefix = prefix;
   }

   public void create() throws IOException {
      if(indexfile != null) {
         return;
      }

      String tmpdir = Tool.getCacheDirectory();
      long id = System.currentTimeMillis();
      indexfile = new File(tmpdir, prefix + id + ".idx");
      // The post-increment gives both files the same id and leaves id one higher for the next
      // attempt in the loop.
      datafile = new File(tmpdir, prefix + (id++) + ".dat");

      while(true) {
         try {
            // If the data file already exists, the loop retries with the next id. An IOException
            // is passed to the caller. Any other exception is logged and leaves the files unopened.
            if(datafile.createNewFile()) {
               datafile.deleteOnExit();
               indexfile.createNewFile();
               indexfile.deleteOnExit();
               break;
            }
         }
         catch(IOException ex) {
            throw ex;
         }
         catch(Exception ex) {
            ReportLog.print(ex, ReportLog.ERROR);
            return;
         }

         indexfile = new File(tmpdir, prefix + id + ".idx");
         datafile = new File(tmpdir, prefix + (id++) + ".dat");
      }

      indexRAF = new RandomAccessFile(indexfile, "rw");
      dataRAF = new RandomAccessFile(datafile, "rw");
      // Room for MAX_INDEX 4-byte offsets, which is 20480 bytes.
      writeIdx = new byte[MAX_INDEX * 4];
      writeBuf = new ByteArrayOutputStream2();
      writeTemp = new ByteArrayOutputStream2();
      writeOutput = new ObjectOutputStream2(writeTemp);
   }

   /**
    * Stores the record's absolute start offset in slot writeIdxCount and its end offset in the
    * following slot. That end slot is overwritten as the next record's start, so records need no
    * separate length field.
    */
   public void addRecord(Object record) throws Exception {
      synchronized(writeLock) {
         int preIndex = dataRAFSize;
         setINT(writeIdx, writeIdxCount * 4, preIndex + writeBuf.size());
         writeIdxCount++;

         // reset writeOutput before writing the stream header so each
         // record is written with a fresh handle table
         writeOutput.reset();             // discard header
         writeTemp.reset();               // discard dead handles and header
         writeOutput.writeStreamHeader();
         writeOutput.reset();             // reset handle map
         writeRecord(writeOutput, record);
         writeOutput.flush();
         byte[] buf = writeTemp.getBuffer();
         int cnt = writeTemp.size();

         // copy the record starting at the stream header magic
         for(int i = 0; i < cnt - 2; i++) {
            // Bytes before the magic are dropped so each stored record begins with the stream
            // header that the new ObjectInputStream in readRecord0 reads first.
            if((buf[i] & 0xFF) == 0xAC && (buf[i + 1] & 0xFF) == 0xED) {
               writeBuf.write(buf, i, cnt - i);
               break;
            }
         }

         setINT(writeIdx, writeIdxCount * 4, preIndex + writeBuf.size());

         // Flushes when the index buffer is nearly full (writeIdxCount reaches 5118, leaving two
         // spare slots) or when buffered data exceeds 471859 bytes, which is 90% of BLOCK_SIZE.
         if((writeIdxCount * 4) >= writeIdx.length - 8 ||
            writeBuf.size() > (BLOCK_SIZE * .9))
         {
            flushBuffer();
         }
      }
   }

   /**
    * idx is the zero-based order of addRecord calls, counted across all flushed batches.
    */
   public Object getRecord(int idx) throws Exception {
      synchronized(readLock) {
         synchronized(writeLock) {
            // Unflushed records are read straight from writeBuf. The first buffered offset equals
            // dataRAFSize, so subtracting it turns absolute offsets into buffer positions.
            if(idx >= writeIdxStart && idx < writeIdxStart + writeIdxCount) {
               return readRecord0(writeIdx, writeBuf.getBuffer(),
                  getINT(writeIdx, 0), idx, writeIdxStart);
            }
         }

         if(readIdx == null || idx < readIdxStart ||
            idx >= readIdxStart + readIdxCount)
         {
            // read in index block
            readIndexBlock(idx);
         }

         if(readBuf == null) {
            readBuf = new byte[BLOCK_SIZE];
         }

         return readRecord0(readIdx, readBuf, readDataOffset, idx, readIdxStart);
      }
   }

   public void complete() throws IOException {
      // flush buffer
      synchronized(writeLock) {
         // Taking one more slot makes flushBuffer also write the end offset of the last record,
         // which a normal flush leaves out.
         if(writeIdx != null && writeIdxCount > 0) {
            setINT(writeIdx, writeIdxCount * 4, dataRAFSize + writeBuf.size());
            writeIdxCount++;
            flushBuffer();
         }

         // release memory structures
         writeBuf = null;
         writeIdx = null;
         writeTemp = null;
         writeOutput = null;
      }

      // close stream
      synchronized(fileLock) {
         if(indexRAF != null) {
            indexRAF.close();
            indexRAF = null;
         }

         if(dataRAF != null) {
            dataRAF.close();
            dataRAF = null;
         }
      }

      // clear cache
      synchronized(readLock) {
         readBuf = null;
         readIdx = null;
         // With offset -1 and size 0, any record fails the containment check in readRecord0, so
         // the next read reloads the data block.
         readDataOffset = -1;
         readDataSize = 0;
         readIdxStart = -1;
         readIdxCount = 0;
      }
   }

   /**
    * Closes the handles and deletes both files, after which isReady() returns false.
    */
   public void dispose() throws IOException {
      // close stream
      synchronized(fileLock) {
         if(indexRAF != null) {
            indexRAF.close();
         }

         if(dataRAF != null) {
            dataRAF.close();
         }

         indexfile.delete();
         datafile.delete();
      }

      // clear cache
      synchronized(readLock) {
         readBuf = null;
         readIdx = null;
      }
   }

   /**
    * Check if the file is ready or disposed.
    */
   public boolean isReady() {
      // Also true before create(), while both File fields are still null.
      return (indexfile == null || indexfile.exists()) &&
         (datafile == null || datafile.exists());
   }

   /**
    * Set the implemented recorder.
    */
   public void setRecorder(Recorder recorder) {
      this.recorder = recorder;
   }

   /**
    * Save an object record in the index file.
    */
   protected void writeRecord(ObjectOutputStream output, Object obj) throws Exception {
      if(recorder != null) {
         recorder.writeRecord(output, obj);
      }
      else {
         output.writeObject(obj);
      }
   }

   /**
    * Load an object record in the index file.
    */
   protected Object readRecord(ObjectInputStream input) throws Exception {
      if(recorder != null) {
         return recorder.readRecord(input);
      }
      else {
         return input.readObject();
      }
   }

   /**
    * Both offsets of the record are absolute data-file positions, so subtracting dataOffset
    * locates it inside buffer. Only readBuf is checked and refilled, because writeBuf holds every
    * unflushed record whole.
    */
   private Object readRecord0(byte[] idx, byte[] buffer, int dataOffset,
                              int recordIdx, int idxOffset) throws Exception
   {
      recordIdx -= idxOffset;
      int loc = getINT(idx, recordIdx * 4);
      int nloc = getINT(idx, (recordIdx + 1) * 4);

      // check if buffer holds the whole record,
      // if not, read data block again
      if(buffer == readBuf && (loc < readDataOffset || nloc > readDataOffset + readDataSize)) {
         readDataBlock(recordIdx + idxOffset);
         dataOffset = readDataOffset;
         buffer = readBuf;
      }

      ByteArrayInputStream bins = new ByteArrayInputStream(buffer, loc - dataOffset, nloc - loc);
      ObjectInputStream input = new ObjectInputStream(bins);
      return readRecord(input);
   }

   private void readIndexBlock(int idxStart) throws IOException {
      synchronized(readLock) {
         if(readIdx == null) {
            readIdx = new byte[MAX_INDEX * 4];
         }
      }

      synchronized(fileLock) {
         // After complete() the handle is null, so it is opened only for this read and closed
         // again.
         boolean close = (indexRAF == null);

         if(close) {
            indexRAF = new RandomAccessFile(indexfile, "rw");
         }

         // Index entry n sits at byte 4n of the index file.
         indexRAF.seek(idxStart * 4);
         // The last entry read only closes the record before it, hence minus one; reading 5120
         // entries makes 5119 records available.
         readIdxCount = (indexRAF.read(readIdx) / 4) - 1;
         readIdxStart = idxStart;

         // A single entry means the record has no end offset in the file yet, so dataRAFSize, the
         // end of all flushed data, closes it.
         if(readIdxCount == 0) {
            readIdxCount++;
            setINT(readIdx, 4, dataRAFSize);
         }

         if(close) {
            indexRAF.close();
            indexRAF = null;
         }
      }
   }

   private void readDataBlock(int idx) throws IOException {
      synchronized(fileLock) {
         boolean close = (dataRAF == null);

         if(close) {
            dataRAF = new RandomAccessFile(datafile, "rw");
         }

         int offset = getINT(readIdx, (idx - readIdxStart) * 4);
         int end = getINT(readIdx, (idx - readIdxStart + 1) * 4);
         // Up to BLOCK_SIZE bytes are read, fewer near the end of the data file, and always at
         // least the whole record.
         int len = Math.max(Math.min(BLOCK_SIZE, dataRAFSize - offset), end - offset);

         // For example, a 700000-byte record gives len 700000, and the buffer grows past
         // BLOCK_SIZE.
         if(readBuf.length < len) {
            readBuf = new byte[len];
         }

         dataRAF.seek(offset);
         // readDataSize is the byte count actually read; readRecord0 uses it to check whether a
         // record lies inside readBuf.
         readDataSize = dataRAF.read(readBuf, 0, len);
         readDataOffset = offset;

         if(close) {
            dataRAF.close();
            dataRAF = null;
         }
      }
   }

   /**
    * Writes only the writeIdxCount start offsets, not the end slot. The next batch's first start
    * offset equals the new dataRAFSize, so the index file stays one continuous list of offsets.
    */
   private void flushBuffer() throws IOException {
      synchronized(writeLock) {
         synchronized(fileLock) {
            boolean streamClosed = indexRAF == null;
            boolean dataStreamClosed = dataRAF == null;

            if(streamClosed) {
               indexRAF = new RandomAccessFile(indexfile, "rw");
            }

            if(dataStreamClosed) {
               dataRAF = new RandomAccessFile(datafile, "rw");
            }

            indexRAF.seek(indexRAF.length());
            indexRAF.write(writeIdx, 0, writeIdxCount * 4);
            dataRAF.seek(dataRAFSize);
            dataRAF.write(writeBuf.getBuffer(), 0, writeBuf.size());
            dataRAFSize += writeBuf.size();

            if(streamClosed) {
               indexRAF.close();
               indexRAF = null;
            }

            if(dataStreamClosed) {
               dataRAF.close();
               dataRAF = null;
            }
         }

         // Advancing writeIdxStart keeps the global indexes of the next batch's records continuous
         // with those already flushed.
         writeIdxStart += writeIdxCount;
         writeIdxCount = 0;
         writeBuf.reset();
      }
   }

   /**
    * Big-endian: 70000 (0x11170) is stored as bytes 00 01 11 70.
    */
   private static void setINT(byte[] buf, int offset, int n) {
      buf[offset++] = (byte) ((n >>> 24) & 0xFF);
      buf[offset++] = (byte) ((n >>> 16) & 0xFF);
      buf[offset++] = (byte) ((n >>> 8) & 0xFF);
      buf[offset++] = (byte) ((n) & 0xFF);
   }

   /**
    * Reverses setINT, so bytes 00 01 11 70 give 70000.
    */
   private static int getINT(byte[] buf, int offset) {
      int n = 0;

      for(int i = 0; i < 4; i++) {
         n = (n << 8) | ((buf[offset++]) & 0xFF);
      }

      return n;
   }

   @Override
   protected void finalize() throws Throwable {
      try {
         dispose();
      }
      catch(Exception ex) {
         // ignore it
      }

      super.finalize();
   }

   @Override
   public String toString() {
      return "[IndexedFile: " + indexfile + ", " + datafile + "]";
   }

   /**
    * Behaves like the no-recorder path of writeRecord and readRecord.
    */
   static class DefaultRecorder implements Recorder {
      public Object readRecord(ObjectInputStream input) throws Exception {
         return input.readObject();
      }

      public void writeRecord(ObjectOutputStream output, Object obj) throws Exception {
         output.writeObject(obj);
      }
   }

   /**
    * Only widens writeStreamHeader to public, so addRecord can start a new header for each record
    * on the same stream.
    */
   static class ObjectOutputStream2 extends ObjectOutputStream {
      public ObjectOutputStream2(OutputStream out) throws IOException {
         super(out);
      }

      public void writeStreamHeader() throws IOException {
         super.writeStreamHeader();
      }
   }

   /**
    * getBuffer returns the internal array without copying, and only its first size() bytes are
    * valid. The initial capacity is half a block, 262144 bytes.
    */
   static class ByteArrayOutputStream2 extends ByteArrayOutputStream {
      public ByteArrayOutputStream2() {
         super(BLOCK_SIZE >> 1);
      }

      public byte[] getBuffer() {
         return buf;
      }

      public void setSize(int size) {
         count = size;
      }
   }

   private Recorder recorder = null;
   private String prefix;
   private File indexfile;
   private File datafile;
   private RandomAccessFile indexRAF;
   private RandomAccessFile dataRAF;
   /**
    * Bytes already appended to the data file, which is also where the next batch is written.
    * Offsets are stored as 4-byte ints.
    */
   private int dataRAFSize = 0;

   /**
    * new String creates a distinct object, so no other code holding the same literal can lock it.
    * Lock order in this class is readLock before writeLock or fileLock, and writeLock before
    * fileLock.
    */
   private Object writeLock = new String("writeLock");
   private Object readLock = new String("readLock");
   private Object fileLock = new String("fileLock");

   private byte[] readIdx;
   private byte[] writeIdx;
   /**
    * Global index of the first record covered by readIdx.
    */
   private int readIdxStart;
   /**
    * Global index of the first record in the unflushed write buffer.
    */
   private int writeIdxStart;
   private int readIdxCount;
   private int writeIdxCount;
   /**
    * Absolute data-file offset of readBuf[0].
    */
   private int readDataOffset;
   private int readDataSize;
   private byte[] readBuf;
   private int readBufLen;
   private ByteArrayOutputStream2 writeBuf;
   private ByteArrayOutputStream2 writeTemp;
   private ObjectOutputStream2 writeOutput;

   private static final int MAX_INDEX = 5120;
   private static final int BLOCK_SIZE = 524288;
}
