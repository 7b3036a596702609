package fendato.uql.table;

/**
 * A growable list of objects whose size is read as a field.
 */
public final class XObjectList {
   /**
    * Add an object to the end of the list.
    */
   public void add(Object obj) {
      if(size == arr.length) {
         Object[] old = arr;
         arr = new Object[Math.max(8, size * 2)];
         System.arraycopy(old, 0, arr, 0, size);
      }

      arr[size++] = obj;
   }

   /**
    * Get the object at an index.
    */
   public Object get(int idx) {
      return arr[idx];
   }

   /**
    * Remove all objects.
    */
   public void clear() {
      arr = new Object[0];
      size = 0;
   }

   /**
    * The number of objects in the list.
    */
   int size;
   private Object[] arr = new Object[0];
}
