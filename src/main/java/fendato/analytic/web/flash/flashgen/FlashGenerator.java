/*
 * Turns the first page of a report into a compressed Flash movie on one output stream. generate
 * lays out the report and passes only its first page to generateMovie. generateMovie buffers the
 * stage rectangle, two frame words, one element per table or chart paintable and a ShowFrameTag.
 * It then writes the uncompressed header through writer and deflates the buffered body straight
 * into out. generateMovie closes out at the end, so each instance produces one movie.
 */
package fendato.analytic.web.flash.flashgen;

import fendato.report.Paintable;
import fendato.report.ReportSheet;
import fendato.report.StylePage;
import fendato.report.XSessionManager;
import fendato.report.internal.ChartPainterPaintable;
import fendato.report.internal.IndexedEnumeration;
import fendato.report.internal.ReportGenerator;
import fendato.report.internal.TablePaintable;
import fendato.report.io.Builder;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * FlashGenerator writes out a Flash 6 compatible
 * representation of a report.  
 */
public class FlashGenerator {
   /**
    * Create an instance of FlashGenerator.
    */
   public FlashGenerator(OutputStream out) {
      this.out = out;
      writer = new FlashWriter(out);
   }

   /**
    * Generate the specified document.
    * @throws Exception if the report cannot be generated.
    */
   public void generate(ReportSheet report) throws Exception  {
      // Any further pages in the enumeration are ignored.
      Enumeration v = ReportGenerator.generate(report, false);
      StylePage page = (StylePage) v.nextElement();
      generateMovie(page);
        
      if (v instanceof IndexedEnumeration) {
         ((IndexedEnumeration) v).dispose();
      }
   }

   /**
    * Generate the specified page.
    * @throws Exception if the page cannot be generated.
    */
   public void generateMovie(StylePage page) throws Exception {
      if(page == null) return;

      ByteArrayOutputStream movieOutput = new ByteArrayOutputStream();
      FlashWriter movieWriter = new FlashWriter(movieOutput);
      
      Rectangle stageSize = new Rectangle(11000,8000);
      movieWriter.writeRectangle(stageSize);
      movieWriter.writeWord(1); //frame rate
      movieWriter.writeWord(1); //frame count

      // Paintables that getFlashElement does not map come back as null and are left out of the
      // movie.
      for(int i = 0;i < page.getPaintableCount();i++) {
         FlashElement elem =getFlashElement(page.getPaintable(i));
         if(elem != null) {
            elem.write(movieWriter);
         }
      }
      ShowFrameTag showFrameTag = new ShowFrameTag();
      showFrameTag.write(movieWriter);
      movieWriter.close();
      // The length recorded in the header is this uncompressed size plus the eight bytes
      // writeFlashHeader writes, so a 1000-byte body is recorded as 1008.
      byte[] movieBytes = movieOutput.toByteArray();
      
      //Header & compress data

      writer.writeFlashHeader(movieBytes.length + 8);
      // FlashWriter holds back its last byte until the next write, so this flush pushes the final
      // length byte to out before the compressed bytes, which bypass writer, follow.
      writer.flush();

      Deflater deflater = new Deflater(COMPRESSION_LEVEL);
      DeflaterOutputStream zout = new DeflaterOutputStream(out, deflater);
      zout.write(movieBytes,0,movieBytes.length);
      zout.finish();
      zout.close();
      // This releases the deflater's native memory, which closing a stream built with a
      // caller-supplied Deflater does not do.
      deflater.end();
      out.close();
   }

   private FlashElement getFlashElement(Paintable paintable) {
      if(paintable instanceof TablePaintable) {
         return new TableFlashElement((TablePaintable)paintable, 0);
      }
      else if(paintable instanceof ChartPainterPaintable) {
         return new ChartFlashElement((ChartPainterPaintable)paintable, 0);
      }

      return null;
   }
   
   /**
    * Command line.
    */
   public static void main(String[] args) {
      FileOutputStream out;
      String filename = "out";
      // The output name drops the last extension: report.xml gives report.swf, while a name with
      // no dot, or only a leading one, keeps the whole name, so .cfg gives .cfg.swf.
      int classPos = args[0].lastIndexOf(".");
        
      if(classPos > 0) {
         filename = args[0].substring(0, classPos);
      }
      else {
         filename = args[0];
      }

      try {
         Builder builder = Builder.getBuilder(1, new FileInputStream(args[0]));
         ReportSheet report = builder.read(".");
         XSessionManager.getSessionManager().execute(report);
         out = new FileOutputStream(filename + ".swf");
         new FlashGenerator(out).generate(report);
      }
      catch(Exception e) {
         e.printStackTrace();
         // Any failure to read, execute or write the report ends the process with status 1;
         // success exits with 0.
         System.exit(1);
      }
      System.exit(0);
   }

   private FlashWriter writer;
   private OutputStream out;
   private static final int COMPRESSION_LEVEL = 5;
}
