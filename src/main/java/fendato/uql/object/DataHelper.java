package fendato.uql.object;

import fendato.uql.schema.XTypeNode;

/**
 * A DataHelper tells which attributes of the objects of a class become
 * nodes of a result tree, and reads their values. An object data source may
 * name one by class.
 */
public interface DataHelper {
   /**
    * Get the attributes of a class, one type node each.
    */
   public XTypeNode[] getAttributes(Class cls) throws Exception;

   /**
    * Get the value of an attribute of an object.
    */
   public Object getValue(Object object, String attr) throws Exception;
}
