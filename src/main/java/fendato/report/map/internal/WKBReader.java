/*
 * Decodes a Well-Known Binary (WKB) geometry into one Java2D GeneralPath. readGeometry reads the
 * byte-order byte, wraps the stream in the matching DataInput and dispatches on the type code.
 * Multi types and collections loop back into readGeometry for each member. A point adds only a
 * moveTo, a line string adds an open subpath, and each polygon ring adds a closed subpath. Every
 * coordinate is narrowed from double to float.
 */
package fendato.report.map.internal;

import fendato.util.DPoint;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class WKBReader {
   /**
    * Creates a new WKBReader.
    */
   public WKBReader() {
   }

   /**
    * Reads a shape from an {@link InputStream} using WKB.
    * This method should only be used when the {@link InputStream} contains
    * exactly one Geometry object.  (If the stream contains WKB data with more
    * than one Geometry, it only handle the first one.)
    *
    * @param is the stream to read from
    * @return the shape read
    * @throws IOException
    */
   public Shape read(InputStream is) throws IOException {
      // Even-odd filling makes a polygon's inner rings render as holes inside its outer ring, even
      // though all parts share this one path.
      GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
      readGeometry(is, path);
      return path;
   }


   private void readGeometry(InputStream is, GeneralPath path) 
      throws IOException 
   {
      // determine byte order
      int byteOrder = is.read();

      // For a collection member, the stream passed in is a wrapper made by the level above. In
      // that case the stream beneath it is taken so the member gets a fresh wrapper for its own
      // byte order.
      if(is instanceof WKBInputStream) {
         is = ((WKBInputStream) is).getInputStream();
      }

      DataInput dis = null;

      // In WKB, 1 (NDR) means little-endian and 0 (XDR) means big-endian. The -1 from an ended
      // stream, or any other byte, is rejected.
      if(byteOrder == NDR) {
         dis = new NDRDataInputStream(is);
      }
      else if(byteOrder == XDR) {
         dis = new XDRDataInputStream(is);
      }
      else {
         throw new IllegalStateException("Invalid byte order: " + byteOrder);
      }

      // read geometry type
      int typeInt = dis.readInt();

      // Multi types and collections share one reader because each member carries its own
      // byte-order and type header.
      switch(typeInt) {
      case POINT:
         readPoint(dis, path);
         break;
      case LINE_STRING:
         readLineString(dis, path);
         break;
      case POLYGON:
         readPolygon(dis, path);
         break;
      case MULTI_POINT:
         readGeometryCollection(dis, path);
         break;
      case MULTI_LINE_STRING:
         readGeometryCollection(dis, path);
         break;
      case MULTI_POLYGON:
         readGeometryCollection(dis, path);
         break;
      case GEOMETRY_COLLECTION:
         readGeometryCollection(dis, path);
         break;
      default:
         throw new IllegalStateException("Unsupported geometry type: " +
            typeInt);
      }
   }

   private void readPoint(DataInput is, GeneralPath path) throws IOException {
      Point2D point = readCoordinate(is);
      // Only a moveTo is added, so a point starts a subpath but draws nothing.
      path.moveTo((float)  point.getX(), (float) point.getY());
   }

   private void readLineString(DataInput is, GeneralPath path) throws IOException {
      int numPts = is.readInt();

      // The first coordinate opens a new subpath and the rest extend it. With zero points nothing
      // more is read.
      if(numPts > 0) {
         Point2D pt = readCoordinate(is);
         path.moveTo((float) pt.getX(), (float) pt.getY());
      }

      for(int i = 1; i < numPts; i++) {
         Point2D pt = readCoordinate(is);
         path.lineTo((float) pt.getX(), (float) pt.getY());
      }
   }

   private void readPolygon(DataInput is, GeneralPath path) throws IOException {
      int numRings = is.readInt();

      for(int i = 0; i < numRings; i++) {
         readLinearRing(is, path);
      }
   }

   private void readGeometryCollection(DataInput is, GeneralPath path) 
      throws IOException 
   {
      int numGeom = is.readInt();

      for(int i = 0; i < numGeom; i++) {
         // The DataInput is always one of the two wrappers below, and both are InputStreams, so
         // the cast holds. The member's order byte is then read through it.
         readGeometry((InputStream) is, path);
      }
   }

   private Point2D readCoordinate(DataInput is) throws IOException {
      // Java evaluates arguments left to right, so x is read before y.
      return new DPoint(is.readDouble(), is.readDouble());
   }

   private void readLinearRing(DataInput is, GeneralPath path) 
      throws IOException {
      int npts = is.readInt();

      if(npts > 0) {
         Point2D pt = readCoordinate(is);
         path.moveTo((float) pt.getX(), (float) pt.getY());
      }

      for(int i = 1; i < npts; i++) {
         Point2D pt = readCoordinate(is);
         path.lineTo((float) pt.getX(), (float) pt.getY());
      }

      // Each ring is closed into its own subpath, so rings of one polygon stay separate shapes.
      path.closePath();
   }

   private static final int XDR  = 0;
   private static final int NDR  = 1;

   private static final int POINT = 1;
   private static final int LINE_STRING = 2;
   private static final int POLYGON = 3;
   private static final int MULTI_POINT = 4;
   private static final int MULTI_LINE_STRING = 5;
   private static final int MULTI_POLYGON = 6;
   private static final int GEOMETRY_COLLECTION = 7;

   /**
    * Reads little-endian data: every multi-byte value is assembled from unsigned bytes, lowest
    * byte first.
    */
   private static class NDRDataInputStream extends FilterInputStream
      implements DataInput, WKBInputStream
   {
      public NDRDataInputStream(InputStream in) {
         super(new DataInputStream(in));
      }

      public boolean readBoolean() throws IOException {
         return ((DataInputStream) in).readBoolean();
      }

      public byte readByte() throws IOException {
         return ((DataInputStream) in).readByte();
      }

      public char readChar() throws IOException {
         int byte1 = readByte();
         int byte2 = readByte();
         return (char) ((byte2 << 8) | (byte1 & 0xFF));
      }

      public double readDouble() throws IOException {
         // A double is the eight little-endian bytes from readLong, taken as IEEE 754 bits.
         return Double.longBitsToDouble(readLong());
      }

      public float readFloat() throws IOException {
         return Float.intBitsToFloat(readInt());
      }

      public void readFully(byte[] b) throws IOException {
         ((DataInputStream) in).readFully(b);
      }

      public void readFully(byte[] b, int off, int len) throws IOException {
         ((DataInputStream) in).readFully(b, off, len);
      }

      public int readInt() throws IOException {
         int byte1 = readUnsignedByte();
         int byte2 = readUnsignedByte();
         int byte3 = readUnsignedByte();
         int byte4 = readUnsignedByte();
 
         // The first byte read is the lowest, so the bytes 01 00 00 00 give 1 and 00 01 00 00 give
         // 256.
         return (byte4 << 24) & 0xff000000 | (byte3 << 16) & 0xff0000 |
            (byte2 << 8) & 0xff00 | byte1 & 0xff;
      }

      public String readLine() throws IOException {
         // Text reads are not supported and throw.
         throw new UnsupportedOperationException();
      }

      public long readLong() throws IOException {
         long byte1 = readUnsignedByte();
         long byte2 = readUnsignedByte();
         long byte3 = readUnsignedByte();
         long byte4 = readUnsignedByte();
         long byte5 = readUnsignedByte();
         long byte6 = readUnsignedByte();
         long byte7 = readUnsignedByte();
         long byte8 = readUnsignedByte();
 
         // The same lowest-first assembly as readInt, widened to eight bytes with long masks so
         // the top byte keeps its bits.
         return (byte8 << 56) & 0xff00000000000000L |
            (byte7 << 48) & 0xff000000000000L |
            (byte6 << 40) & 0xff0000000000L |
            (byte5 << 32) & 0xff00000000L |
            (byte4 << 24) & 0xff000000L |
            (byte3 << 16) & 0xff0000L |
            (byte2 << 8) & 0xff00L |
            byte1 & 0xffL;
      }

      public short readShort() throws IOException {
         int byte1 = readUnsignedByte();
         int byte2 = readUnsignedByte();
 
         return (short)((byte2 << 8) & 0xff00 | byte1 & 0xff);
      }

      public String readUTF() throws IOException {
         throw new UnsupportedOperationException();
      }

      public int readUnsignedByte() throws IOException {
         return ((DataInputStream) in).readUnsignedByte();
      }

      public int readUnsignedShort() throws IOException {
         return readShort() & 0xFFFF;
      }

      public int skipBytes(int n) throws IOException {
         return ((DataInputStream) in).skipBytes(n);
      }

      /**
       * Returns the inner DataInputStream, which readGeometry wraps again for a nested member.
       */
      public InputStream getInputStream() {
         return in;
      }
   }

   /**
    * Big-endian is DataInputStream's own byte order, so only the unwrapping hook is added, and it
    * returns the original stream.
    */
   private static class XDRDataInputStream extends DataInputStream
      implements WKBInputStream
   {
      public XDRDataInputStream(InputStream in) {
         super(in);
      }

      public InputStream getInputStream() {
         return in;
      }
   }

   private static interface WKBInputStream {
      public InputStream getInputStream();
   }
}
