package fendato.uql;

import fendato.util.XMLSerializable;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * A cube of an OLAP domain: dimensions and measures.
 */
public interface XCube extends XMLSerializable, Cloneable, Serializable {
   /**
    * Get the cube name.
    */
   public String getName();

   /**
    * Get the dimensions.
    */
   public Enumeration getDimensions();

   /**
    * Get a dimension by name, or null.
    */
   public XDimension getDimension(String name);

   /**
    * Set the dimensions.
    */
   public void setDimensions(ArrayList dims);

   /**
    * Get the measures.
    */
   public Enumeration getMeasures();

   /**
    * Get a measure by name, or null.
    */
   public XCubeMember getMeasure(String name);

   /**
    * Set the measures.
    */
   public void setMeasures(ArrayList measures);

   /**
    * Clone the cube.
    */
   public Object clone();
}
