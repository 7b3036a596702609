package fendato.graph.aesthetic;

import java.awt.BasicStroke;
import java.awt.Stroke;
import java.io.Serializable;

/**
 * GLine is the line style of a line of a graph. Its id is the line pattern
 * of the chart formats (0 solid, 1 dash, 2 dot).
 */
public class GLine implements Serializable {
   /**
    * A thin solid line.
    */
   public static final GLine THIN_LINE = new GLine(0, null);
   /**
    * A thin dashed line.
    */
   public static final GLine DASH_LINE = new GLine(1, new float[] {6, 3});
   /**
    * A thin dotted line.
    */
   public static final GLine DOT_LINE = new GLine(2, new float[] {1, 2});

   /**
    * Get the line of an id.
    * @return the line, or null if no line has the id.
    */
   public static GLine getLine(int id) {
      GLine[] lines = {THIN_LINE, DASH_LINE, DOT_LINE};
      return id >= 0 && id < lines.length ? lines[id] : null;
   }

   private GLine(int id, float[] dash) {
      this.id = id;
      this.dash = dash;
   }

   /**
    * Get the id of the line style.
    */
   public int getID() {
      return id;
   }

   /**
    * Get the stroke that draws the line.
    * @param width the width of the line.
    */
   public Stroke getStroke(float width) {
      return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10,
                             dash, 0);
   }

   /**
    * Keep one object per line style when read back.
    */
   private Object readResolve() {
      return getLine(id);
   }

   /**
    * Get the string form.
    */
   public String toString() {
      return "GLine[" + id + "]";
   }

   private int id;
   private float[] dash;
}
