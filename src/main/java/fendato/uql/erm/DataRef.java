package fendato.uql.erm;

import fendato.uql.schema.XTypeNode;
import fendato.util.XMLSerializable;
import java.io.DataOutputStream;
import java.io.Serializable;

/**
 * DataRef refers to a column of data: an attribute of an entity, or an
 * expression.
 */
public interface DataRef extends XMLSerializable, Cloneable, Serializable {
   /**
    * Get the name of the column, "entity.attribute" for an attribute with an
    * entity.
    */
   public String getName();

   /**
    * Get the entity, or null.
    */
   public String getEntity();

   /**
    * Get the attribute.
    */
   public String getAttribute();

   /**
    * Get the data type, an XSchema type name.
    */
   public String getDataType();

   /**
    * Get the type node of the data type, named after the reference.
    */
   public XTypeNode getTypeNode();

   /**
    * Check if the reference is an expression.
    */
   public boolean isExpression();

   /**
    * Check if the entity is null or empty.
    */
   public boolean isEntityBlank();

   /**
    * Write the reference in binary form.
    */
   public void writeData(DataOutputStream out);

   /**
    * Clone the reference.
    */
   public Object clone();
}
