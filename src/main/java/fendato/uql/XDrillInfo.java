package fendato.uql;

import java.io.Serializable;
import java.util.Vector;

/**
 * XDrillInfo holds the drill paths of a column.
 */
public class XDrillInfo implements Serializable, Cloneable {
   /**
    * Check if the column has no drill path.
    */
   public boolean isEmpty() {
      return paths.isEmpty();
   }

   /**
    * Get the number of drill paths.
    */
   public int getDrillPathCount() {
      return paths.size();
   }

   /**
    * Get a drill path.
    */
   public DrillPath getDrillPath(int idx) {
      return (DrillPath) paths.elementAt(idx);
   }

   /**
    * Add a drill path.
    */
   public void addDrillPath(DrillPath path) {
      paths.addElement(path);
   }

   private Vector paths = new Vector();
}
