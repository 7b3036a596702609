/*
 * Holds an ordered list of named, typed items that a DataLoader2 gives for a request's input or
 * output. The items sit in two parallel arrays that grow together. createTypeTree turns them into
 * a type node with one required primitive leaf per item.
 */
package fendato.uql.object;

import fendato.uql.schema.XSchema;
import fendato.uql.schema.XTypeNode;

import java.lang.reflect.Array;

/**
 * ObjectMetaData, object metadata embedability.
 * 
 */
public class ObjectMetaData {
   /**
    * Constructor.
    */
   public ObjectMetaData() {
   }

   /**
    * Constructor.
    */
   public ObjectMetaData(String[] names, Class[] types) {
      // Both arrays must be the same length because count indexes them in step. The caller's
      // arrays are kept as given, not copied.
      if(names.length != types.length) {
	 throw new RuntimeException("Metadata object names and types " +
				    "must have same number of items");
      }

      this.count = names.length;
      this.names = names;
      this.types = types;
   }

   /**
    * Add an object metadata item.
    */
   public synchronized void addObject(String name, Class dtype) {
      // When the arrays are full they grow by five slots. Starting empty, the first add grows them
      // from 0 to 5 and the sixth from 5 to 10.
      if(names.length == count) {
	 names = (String[]) extend(names, 5);
	 types = (Class[]) extend(types, 5);
      }

      names[count] = name;
      types[count] = dtype;
      count++;
   }

   /**
    * Get number of objects.
    */
   public int getObjectCount() {
      return count;
   }

   /**
    * Get object name.
    */
   public String getObjectName(int idx) {
      return names[idx];
   }

   /**
    * Get the data type of an object.
    */
   public Class getObjectType(int idx) {
      return types[idx];
   }

   /**
    * Create a type node for the metadata info.
    */
   XTypeNode createTypeTree(String name) {
      XTypeNode root = new XTypeNode(name);
      
      for(int i = 0; i < getObjectCount(); i++) {
	 XTypeNode leaf = XSchema.createPrimitiveType(getObjectName(i),
						      getObjectType(i));
	 leaf.setMinOccurs(1);
	 root.addChild(leaf);
      }

      return root;
   }

   /**
    * The new array keeps the runtime component type of the old one, so the String[] and Class[]
    * casts in addObject succeed.
    */
   private Object[] extend(Object[] arr, int inc) {
      Class cls = arr.getClass().getComponentType();
      Object[] arr2 = (Object[]) Array.newInstance(cls, arr.length + inc);
      System.arraycopy(arr, 0, arr2, 0, arr.length);
      return arr2;
   }

   private int count = 0;
   private Class[] types = new Class[0];
   private String[] names = new String[0];
}
