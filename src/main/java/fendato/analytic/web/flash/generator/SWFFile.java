package fendato.analytic.web.flash.generator;

import fendato.analytic.web.flash.generator.action.SimpleAction;
import fendato.analytic.web.flash.generator.tag.DoActionTag;
import fendato.analytic.web.flash.generator.tag.ImageTag;
import fendato.analytic.web.flash.generator.tag.SetBackgroundColorTag;
import fendato.report.Painter;
import fendato.report.internal.ChartPainterPaintable;
import fendato.report.internal.DimGraphics;
import fendato.report.internal.TablePaintable;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Builds a SWF movie in a temp file, then patches its header and copies it out. Call generate
 * before write.
 */
public class SWFFile {
   public static class SWFFileEvent extends EventObject {
      public SWFFileEvent(SWFFile swffile) {
         super(swffile);
      }

      public SWFFile getSWFFile() {
         return (SWFFile) getSource();
      }
   }


   public interface SWFFileListener {
      public void generateComplete(SWFFileEvent evt);
   }

   public SWFFile(boolean compress, int version, Rectangle frameSize,
                  TablePaintable table, ChartPainterPaintable chart)
      throws IOException
   {
      this.compress = compress;
      this.version = version;
      this.frameSize = frameSize;

      // The version is checked before the temp file is created, so a rejected version leaves no
      // file behind.
      if(version != 7) {
         throw new IllegalArgumentException(
            "Only SWF version 7 is currently supported");
      }

      // The temp file stays on disk until write or finalize closes and deletes it.
      tempFile = File.createTempFile("temp", "swf");
      file = new RandomAccessFile(tempFile, "rw");
      stream = new FlashOutputStream(file);
      this.table = table;
      this.chart = chart;
      listeners = new HashSet();
   }

   /**
    * Listeners are held in a set, so adding one twice registers it once, and the call order is
    * unspecified.
    */
   public void addListener(SWFFileListener l) {
      listeners.add(l);
   }

   public void removeListener(SWFFileListener l) {
      listeners.remove(l);
   }

   private void fireGenerateComplete() {
      Iterator iter = listeners.iterator();
      SWFFileEvent evt = null;

      while(iter.hasNext()) {
         // One event is built lazily and shared by all listeners. None is created when there are
         // no listeners.
         if(evt == null) {
            evt = new SWFFileEvent(this);
         }

         SWFFileListener l = (SWFFileListener) iter.next();
         l.generateComplete(evt);
      }
   }

   /**
    * Tags go out in this order: header, background colour, the action block, the chart images,
    * then show-frame and end. The header's length and frame count stay as written until write
    * patches them.
    */
   public void generate() throws IOException {
      if(file == null) {
         throw new IllegalStateException(
            "The underlying temp file does not exist");
      }

      writeHeader();

      SetBackgroundColorTag sbct = new SetBackgroundColorTag(Color.white);
      stream.writeFlashWritable(sbct);

      //ActionScript
      DoActionTag dat = new DoActionTag();
      dat.getOutputStream().writeFlashWritable(new SimpleAction((byte) 0x07));
      stream.writeFlashWritable(dat);
      
      if(chart != null) {
         writeChartImages();
      }

      //ShowFrame tag (code 1, length 0)
      stream.writeUI16(1 << 6);
      frameCount++;
      //End tag (code 0, length 0)
      stream.writeUI16(0);

      fireGenerateComplete();
   }

   /**
    * Needs generate to have run first, since the frame count seek relies on headerEndPos. It
    * leaves out open; the caller closes it. It then closes and deletes the temp file, so the
    * movie is written once.
    */
   public void write(OutputStream out) throws IOException {
      if(file == null) {
         throw new IllegalStateException(
            "The underlying temp file does not exist");
      }

      stream.flush();
      // After the flush the pointer is at the end, so this is the full uncompressed size including
      // the header. The length field holds this value even when compressed.
      long fileSize = file.getFilePointer();

      if(compress) {
         //Write the signature
         file.seek(0);
         // Overwrites the F of FWS, making the signature CWS.
         file.writeByte(0x43); //C
      }

      //Write file length
      file.seek(4);
      // Offset 4 follows the three signature bytes and the version byte.
      stream.writeUI32((int) fileSize);

      //Write frame count
      file.seek(headerEndPos - 2);
      // The frame count is the header's final UI16, two bytes before headerEndPos.
      stream.writeUI16(frameCount);

      OutputStream outputStream = out;
      file.seek(0);

      //Copy the first 8 bytes without compression
      for(int i = 0; i < 8; i++) {
         // The signature, version and length stay uncompressed in both formats; only bytes from
         // offset 8 onward pass through the deflater.
         out.write(file.read());
      }

      //Convert the rest to compressed format if required
      Deflater deflater = null;

      if(compress) {
         // Level 5 lies between fastest (1) and best (9).
         deflater = new Deflater(5);

         outputStream = new DeflaterOutputStream(outputStream, deflater);
      }

      byte[] buf = new byte[512];
      int count = 0;
      int size = 0;

      while((count = file.read(buf)) >= 0) {
         outputStream.write(buf, 0, count);
      }

      // finish writes the remaining deflate data and trailer without closing out.
      if(compress) {
         ((DeflaterOutputStream) outputStream).finish();
         deflater.end();
      }

      outputStream.flush();
      file.close();
      file = null;
      tempFile.delete();
      tempFile = null;
   }

   private void writeHeader() throws IOException {
      //Write the signature
      file.write(new byte[] {0x46, 0x57, 0x53}); //FWS

      //Write the version
      file.writeByte(version);

      //Write a dummy 0 value for now for the file length and then come back
      //later and write the real value
      stream.writeUI32(0);

      //Write the frame size
      stream.writeRectangle(frameSize);

      //Write the frame rate; the frame count is written as zero and set later
      int highFrameRate = 0;
      // SWF stores the rate as 8.8 fixed point, low byte first, so the fraction byte goes before
      // the whole part.
      stream.writeUI8(highFrameRate);

      //By default, the frame rate will be set to 12 FPS.
      int lowFrameRate = 12;
      stream.writeUI8(lowFrameRate);
      stream.writeUI16(frameCount);
      stream.flush();
      // The RECT's length depends on the frame values, so the header end is read from the file
      // rather than fixed.
      headerEndPos = file.getFilePointer();
   }

   private void writeChartImages() throws IOException {
      // frameSize is in twips, 20 per pixel, so 8000 by 6000 gives a 400 by 300 image.
      int wid = frameSize.width / 20;
      int hei = frameSize.height / 20;

      //Generate the dimmed background image
      BufferedImage bimage = new BufferedImage(wid, hei,
         BufferedImage.TYPE_INT_RGB);
      Graphics bgraphics = bimage.getGraphics();
      Color bc = bgraphics.getColor();
      bgraphics.setColor(Color.white);
      // Both images start from opaque white, since TYPE_INT_RGB has no alpha channel.
      bgraphics.fillRect(0, 0, wid, hei);
      bgraphics.setColor(bc);
      Graphics bg = new BackgroundGraphics(bgraphics);

      // One painter serves both images: first through the dimming wrapper, then directly.
      Painter painter = chart.preparePainter();
      painter.paint(bg, 0, 0, wid, hei);
      // IDs are handed out from 1 in write order, so the background gets 1 and the foreground 2.
      chartBackgroundID = characterID++;
      ImageTag bit = new ImageTag(bimage, wid, hei, chartBackgroundID);
      stream.writeFlashWritable(bit);

      //Generate the foreground image
      BufferedImage fimage = new BufferedImage(wid, hei,
         BufferedImage.TYPE_INT_RGB);
      Graphics fgraphics = fimage.getGraphics();
      Color fc = fgraphics.getColor();
      fgraphics.setColor(Color.white);
      fgraphics.fillRect(0, 0, wid, hei);
      fgraphics.setColor(fc);
      painter.paint(fgraphics, 0, 0, wid, hei);
      chartForegroundID = characterID++;
      ImageTag fit = new ImageTag(fimage, wid, hei, chartForegroundID);
      stream.writeFlashWritable(fit);
   }

   private void writeFont() throws IOException {
   }

   /**
    * A temp file that write has not released is released when this object is collected.
    */
   protected void finalize() throws Throwable {
      if(file != null) {
         file.close();
      }

      if(tempFile != null) {
         tempFile.delete();
      }

      super.finalize();
   }

   /**
    * A graphics object that is designed to apply transparency to the image.
    */
   private static class BackgroundGraphics extends DimGraphics {
      public BackgroundGraphics(Graphics g) {
         super(g);
         this.g = g;
      }

      /**
       * Returns the colour with the raised alpha, not the one passed to setColor.
       */
      public Color getColor() {
         return g.getColor();
      }

      public void setColor(Color c) {
         int red = c.getRed();
         int green = c.getGreen();
         int blue = c.getBlue();
         int alpha = c.getAlpha();

         //Move the alpha halfway toward fully opaque
         alpha += (255 - alpha) / 2;

         // For example, alpha 0 becomes 127, 100 becomes 177, and 255 stays 255.
         g.setColor(new Color(red, green, blue, alpha));
      }

      /**
       * Text appears only in the foreground image.
       */
      public void drawString(String s, int x, int y) {
         //Do nothing because we won't be displaying text on the background
      }

      private Graphics g = null;
   }

   private File tempFile = null;
   private RandomAccessFile file = null;
   private FlashOutputStream stream = null;
   private boolean compress = true;
   private int version = 7;
   private Rectangle frameSize = null;
   private int frameCount = 0;
   private int characterID = 1; //Start counting from 1
   private long headerEndPos = 0;
   private HashSet listeners = null;
   private TablePaintable table = null;
   private ChartPainterPaintable chart = null;
   private int chartBackgroundID = 0;
   private int chartForegroundID = 0;
}
