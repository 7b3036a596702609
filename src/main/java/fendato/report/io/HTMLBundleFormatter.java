/*
 * Builds a zip bundle of a report: HTML goes to a temporary file, and each painted image is
 * written straight into the zip as its own entry. When generation ends, the temporary HTML file is
 * copied into the zip as "report.html", then deleted, and the zip is closed. Every image must
 * therefore be written before end() is called.
 */
package fendato.report.io;

import fendato.report.Painter;
import fendato.report.ReportEnv;
import fendato.report.ReportLog;
import fendato.report.internal.Common;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * HTMLBundleFormatter writes a ReportSheet as HTML into a zip archive,
 * storing the image data as separate entries in the archive.
 */
public class HTMLBundleFormatter extends HTMLFormatter {
   /**
    * Creates a new instance of HTMLBundleFormatter.
    */
   public HTMLBundleFormatter(OutputStream out, ZipOutputStream zout, File htmlTemp)
      throws IOException {
      super(out, ".");
      this.zout = zout;
      this.htmlTemp = htmlTemp;
   }

   @Override
   protected String writeImage(Painter painter, Dimension dim,
                               Color fill, Color txt) {
      // the entry gets a .png suffix when image.type is png, .jpg otherwise
      String ext = ".jpg";
      String type = ReportEnv.getProperty("image.type", "png");

      if (type != null) {
         if (type.equalsIgnoreCase("png")) {
            ext = ".png";
         }
      }

      // With count 1 and image.type png, the entry path is "images/" + prefix + "1.png". The count
      // then moves to 2.
      String ipath = "images/" + prefix + count++ + ext;

      try {
         Image image = writeImage0(painter, dim, fill, txt);
         ZipEntry ientry = new ZipEntry(ipath);
         ientry.setTime(new Date().getTime());
         zout.putNextEntry(ientry);
         Common.writeImage(image, zout);
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }

      return ipath;
   }

   /**
    * Notifies this generator that the generation is finished.
    */
   @Override
   public void end() throws IOException {
      super.end();
      output.close();

      if(htmlTemp.isFile()) {
         FileInputStream fin = new FileInputStream(htmlTemp);

         try {
            long len = htmlTemp.length();
            long time = htmlTemp.lastModified();
            byte[] data = new byte[(int) len];

            // A single read may return fewer bytes than asked for, so the loop reads until all
            // bytes are in. For example, with a length of 10, a first read of 6 leaves idx at 4,
            // and the next read fills offsets 6 to 9.
            for(long idx =  len; idx > 0;) {
               idx -= fin.read(data, (int) (len - idx), (int) idx);
            }

            fin.close();
            CRC32 crc = new CRC32();
            crc.update(data, 0, data.length);

            // Size, time and CRC are taken from the temporary file before the entry is opened.
            ZipEntry entry = new ZipEntry("report.html");
            entry.setSize(len);
            entry.setTime(time);
            entry.setCrc(crc.getValue());
            zout.putNextEntry(entry);

            zout.write(data, 0, data.length);
         }
         finally {
            fin.close();
            // The temporary file is deleted even when reading or zipping fails.
            htmlTemp.delete();
         }
      }

      zout.close();
   }

   File htmlTemp;
   ZipOutputStream zout;
   /**
    * Image numbering starts at 1.
    */
   int count = 1;
}
