/*
 * Exposes grouping queries for a table element to scripts as a Rhino object. The constructor
 * stores the wrapping ElementScriptable, and init() registers reflective FunctionObject wrappers
 * in propmap; get, has, put and getIds all answer from that map. Each query reads the element's
 * filter table at call time: if it is a GroupedTable the call is delegated, otherwise it returns
 * -1 or an empty level list. getAvailableLevels hands scripts a read-only LevelArray built from
 * that lookup. Every query casts the wrapped element to TableElementDef, so the element must be
 * one.
 */
package fendato.report.script;

import fendato.report.ReportLog;
import fendato.report.filter.GroupedTable;
import fendato.report.internal.TableElementDef;
import fendato.util.script.ArrayObject;

import java.util.Enumeration;
import java.util.Hashtable;

import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class GroupedTableInfo implements Scriptable, Cloneable {
   /**
    * Create a GroupedTableInfo.
    */
   public GroupedTableInfo(ElementScriptable scriptable) {
      this.scriptable = scriptable;
      init();
    }

   private void init() {
      try {
      // Scripts see one function per name, so the two-argument overloads are exposed under the
      // "WithLevel" names and the one-argument overloads under the plain names. getMethod picks
      // each overload by its exact parameter types.
      addProperty("getGroupFirstRowWithLevel", new FunctionObject(
         "getGroupFirstRowWithLevel",
         getClass().getMethod("getGroupFirstRow", new Class[] {int.class, int.class}),
         this));

      addProperty("getGroupLastRowWithLevel", new FunctionObject(
         "getGroupLastRowWithLevel",
         getClass().getMethod("getGroupLastRow", new Class[] {int.class, int.class}),
         this));

      addProperty("getGroupFirstRow", new FunctionObject(
         "getGroupFirstRow",
         getClass().getMethod("getGroupFirstRow", new Class[] {int.class}),
         this));

      addProperty("getGroupLastRow", new FunctionObject(
         "getGroupLastRow",
         getClass().getMethod("getGroupLastRow", new Class[] {int.class}),
         this));

      addProperty("getAvailableLevels", new FunctionObject(
         "getAvailableLevels",
         getClass().getMethod("getAvailableLevels", new Class[] {int.class}),
         this));
      } catch(Exception e) {
         // All registrations share one try block, so a reflection failure skips every later
         // addProperty call and leaves those names undefined.
         ReportLog.print(e, ReportLog.ERROR);
      }
   }

   /**
    * Returns -1 when the element's filter table is not grouped, so scripts must test for -1 before
    * using the result as a row.
    */
   public int getGroupFirstRow(int level, int row) {
      TableElementDef telem = (TableElementDef) scriptable.getElement();
	
      if(telem.getFilterTable() instanceof GroupedTable) {
         return ((GroupedTable) telem.getFilterTable()).getGroupFirstRow(level, row);
      }
      else {
         return -1;
      }
   }

   public int getGroupLastRow(int level, int row) {
      TableElementDef telem = (TableElementDef) scriptable.getElement();

      if(telem.getFilterTable() instanceof GroupedTable) {
         return ((GroupedTable) telem.getFilterTable()).getGroupLastRow(level, row);
      }
      else {
         return -1;
      }
   }

   /**
    * Same lookup as the two-argument form but without a level, so the GroupedTable decides which
    * grouping applies.
    */
   public int getGroupFirstRow(int row) {
      TableElementDef telem = (TableElementDef)scriptable.getElement();

      if(telem.getFilterTable() instanceof GroupedTable) {
         return ((GroupedTable) telem.getFilterTable()).getGroupFirstRow(row);
      }
      else {
         return -1;
      }
   }

   public int getGroupLastRow(int row) {
      TableElementDef telem = (TableElementDef) scriptable.getElement();

      if(telem.getFilterTable() instanceof GroupedTable) {
         return ((GroupedTable) telem.getFilterTable()).getGroupLastRow(row);
      }
      else {
         return -1;
      }
   }

   /**
    * An empty array, not null, lets LevelArray report length 0 for ungrouped tables.
    */
   private int[] getAvailableLevels0(int row) {
      TableElementDef telem = (TableElementDef) scriptable.getElement();

      if(telem.getFilterTable() instanceof GroupedTable) {
         return ((GroupedTable) telem.getFilterTable()).getAvailableLevels(row);
      }
      else {
         return new int[0];
      }
   }

   /**
    * The levels are computed once, when the LevelArray is built, so a script holding the array
    * sees a snapshot rather than later changes to the table.
    */
   public LevelArray getAvailableLevels(int row) {
      return new LevelArray(row);
   }

   public String getClassName() {
      return "GroupedTableInfo";
   }

   /**
    * Returns the class name for every hint, so any conversion of this object yields
    * "GroupedTableInfo".
    */
   public Object getDefaultValue(Class cls) {
      return "GroupedTableInfo";
   }

   /**
    * A Hashtable rejects null values, so a null value is treated as a removal instead.
    */
   protected void addProperty(String key, Object value) {
      if(value == null) {
         propmap.remove(key);
      }
      else {
         propmap.put(key, value);
      }
   }

   protected void removeProperty(String key) {
      propmap.remove(key);
   }

   public void delete(int index) {
   }

   public void delete(String name) {
      propmap.remove(name);
   }

   public Object get(int index, Scriptable start) {
      return Undefined.instance;
   }

   public Object get(String name, Scriptable start) {
      // NOT_FOUND, rather than null or undefined, tells Rhino the name is absent here so lookup
      // can continue elsewhere.
      return propmap.get(name) == null ? NOT_FOUND : propmap.get(name);
   }

   public Object[] getIds() {
      // Ids come out in Hashtable enumeration order, not in registration order.
      Object[] vec = new Object[propmap.size()];
      Enumeration iter = propmap.keys();
      int i = 0;

      while(iter.hasMoreElements()) {
         vec[i] = iter.nextElement();
         i++;
      }

      return vec;
   }
 
   public void setParentScope(Scriptable s) {
      this.parent = s;
   }

   public Scriptable getParentScope() {
      return parent;
   }

   public void setPrototype(Scriptable s) {
      this.prototype = s;
   }

   public Scriptable getPrototype() {
      return prototype;
   }

   public boolean has(int index, Scriptable start) {
      return false;
   }

   public boolean has(String name, Scriptable start) {
      return propmap.get(name) != null;
   }

   public boolean hasInstance(Scriptable start) {
      return false;
   }

   public void put(int index, Scriptable start, Object value) {
   }

   /**
    * Only names that already exist can be reassigned, so scripts cannot add new properties.
    * Assigning a Java null removes the name through addProperty.
    */
   public void put(String name, Scriptable start, Object value) {
      Object old = propmap.get(name);

      if(old != null) {
         addProperty(name, value);
      }
   }

   public Object clone() {
      try {
         // Object.clone is shallow, so a clone shares propmap, its bound functions and the wrapped
         // element with the original.
         return super.clone();
      }
      catch(CloneNotSupportedException ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }

      return null;
   }

   /**
    * Read-only array view of group levels. It is an inner class so that it can call the outer
    * getAvailableLevels0 for its data.
    */
   private class LevelArray extends ScriptableObject
      implements ArrayObject
   {
      public LevelArray(int row) {
         this.levels = getAvailableLevels0(row);
      }

      public String getClassName() {
         return "LevelArray";
      }

      public Class getType() {
         return Integer.class;
      }

      private void checkInit() {
      }

      public boolean has(String key, Scriptable start) {
	 checkInit();
         // "length" is always reported; any other name falls back to ScriptableObject's own
         // properties.
         return key.equals("length") || super.has(key, start);
      }

      public boolean has(int key, Scriptable start) {
	 checkInit();
         return 0 <= key && key < levels.length;
      }

      public Object get(String key, Scriptable s) {
	 checkInit();

         // "length" is the only named property that has a value; every other name reads as
         // undefined.
         if(key.equals("length")) {
            return new Integer(levels.length);
         }

         return Undefined.instance;
      }

      public Object get(int key, Scriptable s) {
         checkInit();

         // Out-of-range indexes read as undefined instead of throwing. For example, with levels
         // {1, 3}, index 1 gives 3 and index 2 gives undefined.
         if(key < 0 || key >= levels.length) {
            return Undefined.instance;
         }

         return new Integer(levels[key]);
      }

      /**
       * Writes are ignored, which keeps the level snapshot unchanged.
       */
      public void put(String key, Scriptable start, Object value) {
      }

      public void put(int key, Scriptable start, Object value) {
      }

      /**
       * A boolean conversion gives true and a number conversion gives NaN. Any other hint returns
       * the array itself.
       */
      public Object getDefaultValue(Class hint) {
         if(hint == ScriptRuntime.BooleanClass) {
            return Boolean.TRUE;
         }
         else if(hint == ScriptRuntime.NumberClass) {
            return ScriptRuntime.NaNobj;
         }

         return this;
      }

      public Object[] getIds() {
	 checkInit();

         // The ids are the indexes, not the level values, with length added last. For example,
         // levels {0, 2} give the ids [0, 1, "length"].
         Object[] result = new Object[levels.length + 1];

         for(int i = 0; i < result.length - 1; i++) {
	    result[i] = new Integer(i);
         }

         result[result.length - 1] = "length";

         return result;
      }

      public boolean hasInstance(Scriptable value) {
         return false;
      }

      public Scriptable getPrototype() {
	 return prototype;
      }

      public void setPrototype(Scriptable s) {
	 this.prototype = s;
      }

      public String getDisplaySuffix() { return "[index]"; }
      public String getSuffix() { return "[]"; }

      Scriptable prototype;
      /**
       * Set only in the constructor and never reassigned.
       */
      int[] levels;
   }

   /**
    * Maps each script-visible name to its value, mostly the FunctionObjects registered in init().
    */
   private Hashtable propmap = new Hashtable();
   private Scriptable parent;
   private Scriptable prototype;
   /**
    * Supplies the table element. It is read on each query, so results follow the element's current
    * filter table.
    */
   private ElementScriptable scriptable;
}
