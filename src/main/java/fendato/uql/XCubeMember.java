package fendato.uql;

import fendato.uql.erm.DataRef;
import fendato.util.XMLSerializable;
import java.io.Serializable;

/**
 * A member of a cube: a level of a dimension, or a measure.
 */
public interface XCubeMember extends XMLSerializable, Cloneable, Serializable {
   /**
    * Get the member name.
    */
   public String getName();

   /**
    * Get the data type of the member values.
    */
   public String getType();

   /**
    * Get the folder the member is listed in, or null.
    */
   public String getFolder();

   /**
    * Get the column the member values come from.
    */
   public DataRef getDataRef();

   /**
    * Clone the member.
    */
   public Object clone();
}
