package fendato.uql;

import fendato.util.XMLSerializable;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * An OLAP domain: the cubes of a data source, and the processor that runs
 * cube queries on it.
 */
public interface XDomain extends XMLSerializable, Cloneable, Serializable {
   /**
    * Get the name of the data source.
    */
   public String getDataSource();

   /**
    * Set the name of the data source.
    */
   public void setDataSource(String ds);

   /**
    * Get the cubes.
    */
   public Enumeration getCubes();

   /**
    * Get a cube by name, or null.
    */
   public XCube getCube(String name);

   /**
    * Set the cubes.
    */
   public void setCubes(ArrayList cubes);

   /**
    * Get the class name of the OLAP processor, or null for the default of
    * the data source.
    */
   public String getOlapProcessorClass();

   /**
    * Set the class name of the OLAP processor.
    */
   public void setOlapProcessorClass(String cls);

   /**
    * Clone the domain.
    */
   public Object clone();
}
