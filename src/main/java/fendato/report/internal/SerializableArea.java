/*
 * Lets an Area go through Java serialization: writeObject writes the winding rule and then a list
 * of segment type and coordinate pairs taken from the outline, and readObject reads them in the
 * same order to rebuild a path and add it to this area.
 */
package fendato.report.internal;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Path2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * An Area that can be serialized with the chart shapes that hold it: its
 * outline is written as path segments and read back into the area.
 */
public class SerializableArea extends Area implements Serializable {
   /**
    * Create an empty area.
    */
   public SerializableArea() {
   }

   /**
    * Create an area of a shape.
    */
   public SerializableArea(Shape shape) {
      super(shape);
   }

   /**
    * Area is not serializable, so its outline is written here explicitly.
    */
   private void writeObject(ObjectOutputStream out) throws IOException {
      ArrayList segs = new ArrayList();
      PathIterator iter = getPathIterator(null);
      // Six slots fit the largest segment, a cubic's three points; each segment stores a clone
      // because this array is reused.
      double[] coords = new double[6];

      out.writeInt(iter.getWindingRule());

      while(!iter.isDone()) {
         int type = iter.currentSegment(coords);
         segs.add(new Object[] {Integer.valueOf(type), coords.clone()});
         iter.next();
      }

      out.writeObject(segs);
   }

   /**
    * Deserialization runs Area's no-argument constructor, so this area starts empty and the final
    * add fills it.
    */
   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      Path2D.Double path = new Path2D.Double(in.readInt());
      ArrayList segs = (ArrayList) in.readObject();

      for(int i = 0; i < segs.size(); i++) {
         Object[] seg = (Object[]) segs.get(i);
         double[] c = (double[]) seg[1];

         switch(((Integer) seg[0]).intValue()) {
         case PathIterator.SEG_MOVETO:
            path.moveTo(c[0], c[1]);
            break;
         case PathIterator.SEG_LINETO:
            path.lineTo(c[0], c[1]);
            break;
         case PathIterator.SEG_QUADTO:
            path.quadTo(c[0], c[1], c[2], c[3]);
            break;
         case PathIterator.SEG_CUBICTO:
            path.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
            break;
         // Only SEG_CLOSE remains, which has no coordinates.
         default:
            path.closePath();
         }
      }

      add(new Area(path));
   }
}
