package fendato.uql;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * VariableTable holds the values of the variables of a query run, by name.
 * A name not found in the table is looked up in the base table, if set.
 */
public class VariableTable implements Cloneable, Serializable {
   /**
    * Create an empty variable table.
    */
   public VariableTable() {
      super();
   }

   /**
    * Set a variable value. A null value removes the variable.
    */
   public void put(String name, Object value) {
      if(value == null) {
         map.remove(name);
      }
      else {
         map.put(name, value);
      }
   }

   /**
    * Get a variable value, from this table or else from the base table.
    */
   public Object get(String name) throws Exception {
      Object val = map.get(name);

      if(val == null && base != null) {
         val = base.get(name);
      }

      return val;
   }

   /**
    * Remove a variable.
    */
   public void remove(String name) {
      map.remove(name);
   }

   /**
    * Check if the table or its base holds a variable.
    */
   public boolean contains(String name) {
      return map.containsKey(name) || base != null && base.contains(name);
   }

   /**
    * Get the names of the variables of this table and its base.
    */
   public Enumeration keys() {
      Vector names = new Vector(map.keySet());

      if(base != null) {
         for(Enumeration e = base.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();

            if(!names.contains(key)) {
               names.addElement(key);
            }
         }
      }

      return names.elements();
   }

   /**
    * Get the number of variables of this table, not counting the base table.
    */
   public int size() {
      return map.size();
   }

   /**
    * Copy all variables of another table into this table.
    */
   public void addAll(VariableTable vars) throws Exception {
      if(vars == null) {
         return;
      }

      for(Enumeration e = vars.keys(); e.hasMoreElements();) {
         String key = (String) e.nextElement();
         put(key, vars.get(key));
      }
   }

   /**
    * Set the table searched for names this table does not hold.
    */
   public void setBaseTable(VariableTable base) {
      this.base = base;
   }

   /**
    * Get the base table.
    */
   public VariableTable getBaseTable() {
      return base;
   }

   /**
    * Clone the table. The values are shared.
    */
   @Override
   public Object clone() {
      try {
         VariableTable vars = (VariableTable) super.clone();
         vars.map = (Hashtable) map.clone();
         return vars;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * Get the string form of the variables.
    */
   @Override
   public String toString() {
      return "VariableTable" + map + (base == null ? "" : "->" + base);
   }

   private Hashtable map = new Hashtable();
   private VariableTable base;
}
