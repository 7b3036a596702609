package fendato.report.script;

import fendato.report.ReportLog;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * PropertyScriptable is a script object whose properties are mapped to the
 * getters and setters of a Java object (see PropertyDescriptor), or hold
 * fixed values such as functions and arrays. Other names a script assigns are
 * kept as plain variables of this object.
 */
public class PropertyScriptable implements Scriptable, Cloneable {
   /**
    * Create an empty scriptable.
    */
   public PropertyScriptable() {
   }

   /**
    * Get the object the properties without a fixed target read and change.
    */
   protected Object getObject() {
      return null;
   }

   /**
    * Add a property mapped to a getter and a setter of the object returned
    * by getObject.
    * @param name the property name.
    * @param getter the getter name, or null if write-only.
    * @param setter the setter name, or null if read-only.
    * @param type the property type.
    * @param cls the class declaring the methods.
    */
   public void addProperty(String name, String getter, String setter,
                           Class type, Class cls) {
      addProperty(name, getter, setter, type, cls, (Object) null);
   }

   /**
    * Add a property mapped to a getter and a setter of a fixed object.
    * @param object the object read and changed, or null for getObject().
    */
   public void addProperty(String name, String getter, String setter,
                           Class type, Class cls, Object object) {
      addProperty(name, new PropertyDescriptor(cls, getter, setter, type, object, null));
   }

   /**
    * Add a property mapped to a getter and a setter that take leading fixed
    * arguments, such as getProperty(name) and setProperty(name, value).
    * @param args the leading arguments.
    */
   public void addProperty(String name, String getter, String setter,
                           Class type, Class cls, Object[] args) {
      addProperty(name, new PropertyDescriptor(cls, getter, setter, type, null, args));
   }

   /**
    * Add a property that reads as a fixed value (such as an array over the
    * object's data) and is assigned through a setter.
    * @param setter the setter name.
    * @param value the value read by scripts.
    */
   public void addProperty(String name, String setter, Class type, Class cls,
                           Scriptable value) {
      addProperty(name, new ValueProperty(
         new PropertyDescriptor(cls, null, setter, type, null, null), value));
   }

   /**
    * Add a property with a fixed value, such as a function.
    */
   public void addProperty(String name, Object value) {
      try {
         if(value instanceof PropertyDescriptor || value instanceof ValueProperty) {
            props.put(name, value);
         }
         else {
            props.put(name, new ValueProperty(null, value));
         }
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Remove a property added by addProperty.
    */
   public void removeProperty(String name) {
      props.remove(name);
   }

   /**
    * Get the getter and setter of a property, or null if it has none.
    */
   protected PropertyDescriptor getDescriptor(String name) {
      Object prop = props.get(name);
      return prop instanceof PropertyDescriptor ? (PropertyDescriptor) prop :
         prop instanceof ValueProperty ? ((ValueProperty) prop).desc : null;
   }

   /**
    * Get the declared type of a property, or null if it is a plain variable.
    */
   public Class getType(String name, Scriptable scope) {
      Object prop = props.get(name);

      if(prop instanceof PropertyDescriptor) {
         return ((PropertyDescriptor) prop).getType();
      }
      else if(prop instanceof ValueProperty) {
         ValueProperty vp = (ValueProperty) prop;
         return vp.desc != null ? vp.desc.getType() :
            (vp.value == null ? null : vp.value.getClass());
      }

      return null;
   }

   @Override
   public String getClassName() {
      return "Object";
   }

   @Override
   public Object get(String name, Scriptable start) {
      Object prop = props.get(name);

      if(prop instanceof PropertyDescriptor) {
         PropertyDescriptor desc = (PropertyDescriptor) prop;

         try {
            return toScript(desc.get(getObject()));
         }
         catch(Exception ex) {
            ReportLog.print("Get property failed: " + name, ReportLog.ERROR);
            ReportLog.print(ex, ReportLog.ERROR);
            return Undefined.instance;
         }
      }
      else if(prop instanceof ValueProperty) {
         return toScript(((ValueProperty) prop).value);
      }

      Object val = vars.get(name);
      return val == null ? NOT_FOUND : (val == NULL ? null : val);
   }

   @Override
   public Object get(int index, Scriptable start) {
      return NOT_FOUND;
   }

   @Override
   public boolean has(String name, Scriptable start) {
      return props.containsKey(name) || vars.containsKey(name);
   }

   @Override
   public boolean has(int index, Scriptable start) {
      return false;
   }

   /**
    * Set a property. A mapped property calls its setter with the value
    * converted to the property type; an error of the setter is passed on.
    * Other names are kept as variables.
    */
   @Override
   public void put(String name, Scriptable start, Object value) {
      Object prop = props.get(name);
      PropertyDescriptor desc = prop instanceof PropertyDescriptor ?
         (PropertyDescriptor) prop :
         prop instanceof ValueProperty ? ((ValueProperty) prop).desc : null;

      if(desc != null) {
         try {
            desc.set(getObject(), value);
         }
         catch(RuntimeException ex) {
            throw ex;
         }
         catch(Exception ex) {
            Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
            throw new RuntimeException("Set property failed: " + name + ": " + cause, cause);
         }
      }
      else if(prop instanceof ValueProperty) {
         ((ValueProperty) prop).value = value;
      }
      else {
         vars.put(name, value == null ? NULL : value);
      }
   }

   @Override
   public void put(int index, Scriptable start, Object value) {
   }

   @Override
   public void delete(String name) {
      vars.remove(name);
   }

   @Override
   public void delete(int index) {
   }

   @Override
   public Scriptable getPrototype() {
      return prototype;
   }

   @Override
   public void setPrototype(Scriptable prototype) {
      this.prototype = prototype;
   }

   @Override
   public Scriptable getParentScope() {
      return parent;
   }

   @Override
   public void setParentScope(Scriptable parent) {
      this.parent = parent;
   }

   /**
    * Get the property names followed by the variable names.
    */
   @Override
   public Object[] getIds() {
      Vector ids = new Vector();

      for(Enumeration e = props.keys(); e.hasMoreElements();) {
         ids.add(e.nextElement());
      }

      for(Enumeration e = vars.keys(); e.hasMoreElements();) {
         Object key = e.nextElement();

         if(!ids.contains(key)) {
            ids.add(key);
         }
      }

      return ids.toArray();
   }

   @Override
   public Object getDefaultValue(Class hint) {
      if(hint == ScriptRuntime.BooleanClass) {
         return Boolean.TRUE;
      }

      return "[" + getClassName() + "]";
   }

   @Override
   public boolean hasInstance(Scriptable instance) {
      return false;
   }

   /**
    * Copy this scriptable. The copy has its own properties and variables.
    */
   @Override
   public Object clone() {
      try {
         PropertyScriptable obj = (PropertyScriptable) super.clone();
         obj.props = new Hashtable();

         for(Enumeration e = props.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            Object prop = props.get(key);

            if(prop instanceof ValueProperty) {
               prop = new ValueProperty(((ValueProperty) prop).desc,
                                        ((ValueProperty) prop).value);
            }

            obj.props.put(key, prop);
         }

         obj.vars = (Hashtable) vars.clone();
         return obj;
      }
      catch(CloneNotSupportedException ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   /**
    * Convert a Java value for a script: strings, numbers and booleans pass
    * as they are, scriptables stay, other objects are wrapped.
    */
   protected Object toScript(Object val) {
      if(val == null) {
         return null;
      }
      else if(val instanceof Scriptable || val instanceof String ||
         val instanceof Number || val instanceof Boolean)
      {
         return val;
      }

      Scriptable scope = ScriptableObject.getTopLevelScope(this);
      Context cx = Context.getCurrentContext();
      return cx == null ? val : cx.getWrapFactory().wrap(cx, scope, val, null);
   }

   // a variable set to null (a Hashtable can't hold null)
   private static final Object NULL = new Object();

   /**
    * A property holding a value, assigned through a setter if it has one.
    */
   private static class ValueProperty {
      ValueProperty(PropertyDescriptor desc, Object value) {
         this.desc = desc;
         this.value = value;
      }

      PropertyDescriptor desc;
      Object value;
   }

   private Hashtable props = new Hashtable();
   private Hashtable vars = new Hashtable();
   private Scriptable prototype;
   private Scriptable parent;
}
