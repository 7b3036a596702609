package fendato.report.composition.emv;

import fendato.report.ReportEnv;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

/**
 * An emv that stores data in disk.
 */
public class DiskEMV extends PhysicalEMV {
  /**
   * Constructor.
   * @param filename the disk file name (should be emv)
   */
   public DiskEMV(String filename) throws IOException {
      this(new File(filename));
   }

  /**
   * Constructor.
   * @param file the disk file (should be emv)
   */
   public DiskEMV(File file) throws IOException {
      // Opened read-only. The file stays open until close.
      rfile = new RandomAccessFile(file, "r");
      channel = rfile.getChannel();
      try {
         init(channel);
      }
      catch(IOException | RuntimeException ex) {
         rfile.close();
         throw ex;
      }

      this.file = file;
      // isChanged reports true once the file's modification time differs from this one.
      ts = file.lastModified();
   }

  /**
   * Close underlying file.
   */
   @Override
   public synchronized void close() throws IOException {
      channel.close();
      rfile.close();
      rowBuffer = null;
   }

   /**
    * Check file changed.
    */
   @Override
   public boolean isChanged() {
      return ts != file.lastModified();
   }

   private synchronized void initRowBuffer() {
      if(rowBufferSize < 0) {
         // The buffer holds materializedview.buffersize rows, default 500. With 40-byte rows that
         // is 20000 bytes. It is allocated on the first read.
         rowBufferSize = Integer.parseInt(ReportEnv.getProperty("materializedview.buffersize", "500"));
         rowBuffer = ByteBuffer.allocate(rowBufferSize * getRowLength());
         rowBuffer.order(ByteOrder.BIG_ENDIAN);
      }
   }

   private synchronized void readBlock(int firstRow) throws IOException {
      initRowBuffer();

      if(firstRow >= getRowCount()) {
         throw new ArrayIndexOutOfBoundsException(firstRow);
      }

      // Rows have a fixed length, so row n starts at the data offset plus n times the row length.
      channel.position(getDataOffset() + (long) firstRow * getRowLength());
      rowBuffer.position(0);
      rowBuffer.limit(rowBufferSize * getRowLength());
      channel.read(rowBuffer);
      rowBuffer.flip();

      rowBufferFirstRow = firstRow;
      // A short read near the end of the file buffers fewer rows. The last-row bound is exclusive.
      rowBufferLastRow = rowBufferFirstRow + rowBuffer.limit() / getRowLength();
   }

   private boolean isRowBuffered(int row) {
      return rowBufferFirstRow >= 0 && row >= rowBufferFirstRow && row < rowBufferLastRow;
   }

  /**
   * Get the data row at index <tt>row</tt>.
   * @param row the row index.
   * @return the data at index <tt>row</tt>.
   */
   @Override
   public synchronized Object[] getRow(int row) throws IOException {
      if(!isRowBuffered(row)) {
         readBlock(row);
      }

      // The buffer position is shared state, so positioning and decoding happen under the same
      // lock.
      rowBuffer.position((row-rowBufferFirstRow) * getRowLength());
      return getRow(rowBuffer);
   }

   FileChannel channel;
   private File file;
   private RandomAccessFile rfile;
   private ByteBuffer rowBuffer;
   private int rowBufferSize = -1;
   private int rowBufferFirstRow = -1;
   private int rowBufferLastRow = -1;
   private long ts = 0L; // last modified time
}
