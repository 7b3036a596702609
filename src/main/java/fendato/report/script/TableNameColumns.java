/*
 * Lets a script read and write one per-column property of a table element, using column names as
 * keys. On first access, init takes the element from the scriptable and looks up reflective
 * methods named "set" plus property, taking a String and pType, and "get" plus property, taking a
 * String. Later get and put calls invoke them with the column name. Integer indexes are ignored,
 * and "length" is reserved.
 */
package fendato.report.script;

import fendato.report.ReportLog;
import fendato.report.TableElement;
import fendato.util.script.ArrayObject;

import java.lang.reflect.Method;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * TableNameColumns exposes a per-column table property, accessed by column
 * name, as a script array.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class TableNameColumns extends ScriptableObject implements ArrayObject {
   public TableNameColumns(TableScriptable script, String property,
                           Class pType)
   {
      this.script = script;
      this.property = property;
      this.pType = pType;
   }

   public Class getType() {
      return pType;
   }

   /**
    * Initialize this object.
    */
   private void init() {
      // init is called lazily from has, get and put, and a non-null table means the lookup already
      // ran, so reflection happens once per object.
      if(table != null) {
         return;
      }

      table = (TableElement) script.getElement();

      // initialize set method
      try {
         // If the element lacks a matching setter, the exception is swallowed and setMethod stays
         // null, so put only logs an error.
         setMethod = table.getClass().getMethod("set" + property,
            new Class[] { String.class, pType });
      }
      catch(Throwable e) {
      }

      // initialize get method
      try {
         // A missing getter likewise leaves getMethod null, and get then falls back to the
         // superclass lookup.
         getMethod = table.getClass().getMethod("get" + property,
            new Class[] { String.class });
      }
      catch(Throwable e) {
      }
   }

   // return class name
   public String getClassName() {
      return "TableNameColumns";
   }

   // check if element exists
   public boolean has(String name, Scriptable scope) {
      init();
      // Presence is decided by calling get, so any column whose getter returns non-null counts as
      // existing.
      return name.equals("length") || get(name, scope) != null;
   }

   public boolean has(int index, Scriptable scope) {
      return false;
   }

   // get element
   public Object get(String name, Scriptable scope) {
      init();

      if(name.equals("length")) {
         return new Integer(length);
      }

      if(getMethod != null) {
         try {
            return getMethod.invoke(table, new Object[] { name });
         }
         catch(Exception e) {
            ReportLog.print(e, ReportLog.ERROR);
         }
      }

      // Reached when there is no getter or the invocation threw.
      return super.get(name, scope);
   }

   public Object get(int index, Scriptable scope) {
      return Undefined.instance;
   }

   // set element
   public void put(String name, Scriptable scope, Object value) {
      init();
      
      if(setMethod != null) {
         try {
            // The script value is converted to pType first so it matches the setter's second
            // parameter.
            setMethod.invoke(table, new Object[] { name,
               PropertyDescriptor.convert(value, pType) });
         }
         catch(Exception e) {
            ReportLog.print(e, ReportLog.ERROR);
         }
      }
      else {
         ReportLog.print("Property can not be modified: " + property,
            ReportLog.ERROR);
      }
   }

   public void put(int index, Scriptable scope, Object value) {
      // do nothing
   }

   public Object getDefaultValue(Class type) {
      // Boolean coercion yields true, numeric coercion yields NaN, and any other hint returns this
      // object.
      if(type == ScriptRuntime.BooleanClass) {
         return Boolean.TRUE;
      }
      else if(type == ScriptRuntime.NumberClass) {
         return ScriptRuntime.NaNobj;
      }

      return this;
   }

   // return ids
   public Object[] getIds() {
      // Only "length" is enumerable, because column names are reached solely through the getter.
      return new Object[] { "length" };
   }

   public boolean hasInstance(Scriptable value) {
      return false;
   }

   public Scriptable getPrototype() {
      return prototype;
   }

   public void setPrototype(Scriptable prototype) {
      this.prototype = prototype;
   }

   public String getDisplaySuffix() {
      return "[index]";
   }

   public String getSuffix() {
      return "[]";
   }

   Scriptable prototype;
   TableElement table;
   TableScriptable script;
   Method setMethod = null, getMethod = null;
   String property = "Object";
   Class pType = Object.class;
   int length;
}
