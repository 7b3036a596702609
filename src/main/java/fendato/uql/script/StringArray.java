package fendato.uql.script;

import fendato.util.script.ArrayObject;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * StringArray is a read only array of strings in scripts, such as the roles
 * or groups of a user: <code>roles[0]</code>, <code>roles.length</code>.
 */
public class StringArray extends ScriptableObject implements ArrayObject {
   /**
    * Create a string array.
    * @param property the name of the items, shown as the class name.
    * @param values the strings, null for none.
    */
   public StringArray(String property, String[] values) {
      this.property = property;
      this.values = values == null ? new String[0] : values;
   }

   @Override
   public String getClassName() {
      return property;
   }

   @Override
   public Object get(String name, Scriptable start) {
      if(name.equals("length")) {
         return Integer.valueOf(values.length);
      }

      return super.get(name, start);
   }

   @Override
   public Object get(int idx, Scriptable start) {
      return idx >= 0 && idx < values.length ? values[idx] : Undefined.instance;
   }

   @Override
   public boolean has(String name, Scriptable start) {
      return name.equals("length") || super.has(name, start);
   }

   @Override
   public boolean has(int idx, Scriptable start) {
      return idx >= 0 && idx < values.length;
   }

   @Override
   public void put(int idx, Scriptable start, Object value) {
   }

   @Override
   public Object[] getIds() {
      Object[] ids = new Object[values.length];

      for(int i = 0; i < ids.length; i++) {
         ids[i] = Integer.valueOf(i);
      }

      return ids;
   }

   @Override
   public Class getType() {
      return String.class;
   }

   @Override
   public String getDisplaySuffix() {
      return "[index]";
   }

   @Override
   public String getSuffix() {
      return "[]";
   }

   private String property;
   private String[] values;
}
