package fendato.report.io.excel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Writes the BIFF stream of a workbook into an OLE2 compound file, the
 * container of Excel files: the stream "Book" for BIFF5, "Workbook" for
 * BIFF8.
 */
public class COMCompoundFile {
   /**
    * Create a compound file writer.
    */
   public static COMCompoundFile createCOMCompoundFile() {
      return new COMCompoundFile();
   }

   /**
    * Write the records as the workbook stream of a compound file.
    * @param output the stream the file is written to.
    * @param biff the records of the workbook.
    */
   public void writeCompoundFile(OutputStream output, BiffElement biff)
      throws IOException
   {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      DataOutputStreamLfirst data = new DataOutputStreamLfirst(buf);
      biff.write(data);
      data.flush();

      String name = BiffConstants.getVersion() == BiffConstants.BIFF8 ?
         "Workbook" : "Book";
      POIFSFileSystem fs = new POIFSFileSystem();
      fs.createDocument(new ByteArrayInputStream(buf.toByteArray()), name);
      fs.writeFilesystem(output);
   }
}
