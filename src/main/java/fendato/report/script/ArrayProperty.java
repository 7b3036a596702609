package fendato.report.script;

import fendato.report.ReportLog;
import fendato.util.script.ArrayObject;

import java.lang.reflect.Method;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * An array property of an object is represented by the property name in the
 * object and an array type which must have getXXX(index) and/or setXXX(index)
 * methods that are used as get(int idx) and put(int idx) of this array 
 * property. 
 *
 */
public class ArrayProperty extends ScriptableObject implements ArrayObject {
   /**
    * Create an array property.
    * @param object the bean instance.
    * @param property the property name. It can be an array property in bean instance.
    * @param pType the property type.
    * @param length the array length.
    */
   public ArrayProperty(Object object, String property, Class pType, int length) {
      // The getter is still unresolved here, so the first element access looks up the accessor
      // methods on this object's class.
      this.cachedObject = object;
      this.property = property;
      this.pType = pType;
      this.length = length;
   }

   /**
    * Looks up set<property>(int, pType) and get<property>(int) on the runtime class. Each lookup
    * is separate, so a property with only a getter still gets one. A failed lookup is logged and
    * does not overwrite the field.
    */
   private void initMethods(Object o) {
      try {
         setMethod = o.getClass().getMethod("set" + property, new Class[] 
            {Integer.TYPE, pType});
      }
      catch(Throwable e) {
         ReportLog.print(e, ReportLog.ERROR);
      }

      try {
         getMethod = o.getClass().getMethod("get" + property, new Class[] 
            {Integer.TYPE});
      }
      catch(Throwable e) {
         ReportLog.print(e, ReportLog.ERROR);
      }
   }

   /**
    * Get the array type.
    */
   public Class getType() {
      return pType;
   }

   /**
    * Get the class name.
    */
   public String getClassName() {
      return property;
   }

   /**
    * Check if the specified property exists.
    */
   public boolean has(String name, Scriptable start) {
      return name.equals("length") || super.has(name, start);
   }

   /**
    * Check if the specified index is valid.
    */
   public boolean has(int idx, Scriptable start) {
      return 0 <= idx && idx < getLength();
   }

   /**
    * Get the property.
    */
   public Object get(String name, Scriptable start) {
      if(name.equals("length")) {
         return new Integer(getLength());
      }
      else {
         return super.get(name, start);
      }
   }

   /**
    * Get the specified array element.
    */
   public Object get(int idx, Scriptable start) {
      Object obj = getObject();

      // Accessors are resolved again when getObject() returns a different instance. They are also
      // resolved again while no getter was found, so a missing getter is retried on every access.
      if(obj != cachedObject || getMethod == null) {
         initMethods(obj);
         cachedObject = obj;
      }

      // An index out of range, or no getter, yields Undefined rather than an error.
      if(0 <= idx && idx < getLength() && getMethod != null) {
         try {
            return getMethod.invoke(obj, new Object[] {new Integer(idx)});
         }
         catch(Exception ex) {
            ReportLog.print(ex, ReportLog.ERROR);
         }
      }

      return Undefined.instance;
   }

   /**
    * Put the specified property.
    */
   public void put(String name, Scriptable start, Object val) {
      // "length" is read-only: assigning to it is silently ignored.
      if(!name.equals("length")) {
         super.put(name, start, val);
      }
   }

   /**
    * Set the value of the specified array element. 
    */
   public void put(int idx, Scriptable start, Object val) {
      Object obj = getObject();

      // Re-resolution depends on the getter, the same check as in get().
      if(obj != cachedObject || getMethod == null) {
         initMethods(obj);
         cachedObject = obj;
      }

      if(setMethod != null && 0 <= idx && idx < getLength()) {
         try {
            // The script value is converted to pType first, so it matches the setter's declared
            // parameter type.
            setMethod.invoke(obj, 
               new Object[] {new Integer(idx), PropertyDescriptor.convert(val, pType)});
         }
         catch(Exception ex) {
            ReportLog.print(ex, ReportLog.ERROR);
         }
      }

      return;
   }

   /**
    * Get the default value.
    */
   public Object getDefaultValue(Class type) {
      // A boolean context always sees true and a numeric context sees NaN. Any other hint returns
      // this object itself.
      if(type == ScriptRuntime.BooleanClass) {
         return Boolean.TRUE;
      }
      else if(type == ScriptRuntime.NumberClass) {
         return ScriptRuntime.NaNobj;
      }
      else {
         return this;
      }
   }

   /**
    * Get the ids.
    */
   public Object[] getIds() {
      // The ids are every index followed by "length". For example, length 3 gives [0, 1, 2,
      // "length"].
      int len = getLength();
      Object[] arr = new Object[len + 1];

      for(int i = 0; i < len; i++) {
         arr[i] = new Integer(i);
      }

      arr[len] = "length";
      return arr;
   }

   /**
    * Check if this is an instance of scriptable.
    */
   public boolean hasInstance(Scriptable instance) {
      // Always false, so this object never matches as the right side of instanceof.
      return false;
   }

   /**
    * Get the prototype.
    */
   public Scriptable getPrototype() {
      return prototype;
   }

   /**
    * Set the prototype.
    */
   public void setPrototype(Scriptable prototype) {
      this.prototype = prototype;
   }

   /**
    * Get the array length.
    */
   protected int getLength() {
      // Returns the length given to the constructor. Subclasses may override this to track a
      // changing size.
      return length;
   }

   /**
    * Get the object.
    */
   protected Object getObject() {
      // Subclasses may override this to supply a different bean for each access. get() and put()
      // then resolve the methods again.
      return cachedObject;
   }

   /**
    * Get the display suffix.
    */
   public String getDisplaySuffix() {
      return "[index]";
   }

   /**
    * Get the suffix.
    */
   public String getSuffix() {
      return "[]";
   }

   private Scriptable prototype;
   private Method setMethod = null;
   private Method getMethod = null;
   private String property = "Object";
   private Class pType = Object.class;
   private int length;
   private Object cachedObject;
}
