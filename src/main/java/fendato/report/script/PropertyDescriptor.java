package fendato.report.script;

import fendato.report.ReportLog;
import fendato.report.StyleFont;
import fendato.util.script.JavaScriptEngine;

import java.awt.Color;
import java.awt.Font;
import java.lang.reflect.Array;
import java.lang.reflect.Method;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Undefined;

/**
 * PropertyDescriptor maps a script property to a getter and a setter of a
 * Java class. The methods may take leading fixed arguments (such as the
 * property name of getProperty(name)), and the target may be fixed (such as
 * the chart descriptor of a chart element) or given on each access.
 */
public class PropertyDescriptor {
   /**
    * Create a property descriptor.
    * @param cls the class declaring the methods.
    * @param getter the getter name, or null if the property is write-only.
    * @param setter the setter name, or null if the property is read-only.
    * @param type the property type, the setter's last parameter type.
    * @param object the fixed target, or null to use the object passed to get
    * and set.
    * @param args the leading arguments of both methods, or null.
    */
   public PropertyDescriptor(Class cls, String getter, String setter,
                             Class type, Object object, Object[] args) {
      this.cls = cls;
      this.type = type;
      this.object = object;
      this.args = args == null ? new Object[0] : args;
      this.getMethod = getter == null ? null : findMethod(getter, this.args.length, null);
      this.setMethod = setter == null ? null :
         findMethod(setter, this.args.length + 1, type);
   }

   /**
    * Get the property type.
    */
   public Class getType() {
      return type;
   }

   /**
    * Get the fixed target of the property, or null.
    */
   public Object getObject() {
      return object;
   }

   /**
    * Get the class declaring the methods.
    */
   public Class getDeclaringClass() {
      return cls;
   }

   /**
    * Check if the property can be read.
    */
   public boolean isReadable() {
      return getMethod != null;
   }

   /**
    * Get the property value.
    * @param target the object to read, used if there is no fixed target.
    * @return the value, or null if the property has no getter.
    */
   public Object get(Object target) throws Exception {
      if(getMethod == null) {
         return null;
      }

      return getMethod.invoke(object != null ? object : target, args);
   }

   /**
    * Set the property value. The value is converted to the property type.
    * A property without a setter is left as it is.
    * @param target the object to change, used if there is no fixed target.
    * @param val the script value.
    */
   public void set(Object target, Object val) throws Exception {
      // a read-only property ignores assignments, as a script's read-only
      // properties do
      if(setMethod == null) {
         ReportLog.print("Property is read-only: " + cls.getName(), ReportLog.ERROR);
         return;
      }

      Object[] params = new Object[args.length + 1];
      System.arraycopy(args, 0, params, 0, args.length);
      params[args.length] = convert(val, setMethod.getParameterTypes()[args.length]);
      setMethod.invoke(object != null ? object : target, params);
   }

   /**
    * Find a public method by name and parameter count. A method whose last
    * parameter is the property type is preferred.
    */
   private Method findMethod(String name, int count, Class last) {
      Method found = null;
      Method[] methods = cls.getMethods();

      for(int i = 0; i < methods.length; i++) {
         Class[] params = methods[i].getParameterTypes();

         if(methods[i].getName().equals(name) && params.length == count) {
            if(last == null || count == 0 || params[count - 1] == last) {
               return methods[i];
            }

            found = found == null ? methods[i] : found;
         }
      }

      // a method the class doesn't have leaves the property unreadable or read-only
      if(found == null) {
         ReportLog.print("Method not found: " + cls.getName() + "." + name, ReportLog.ERROR);
      }

      return found;
   }

   /**
    * Convert a script value to a Java type. Numbers convert to the primitive
    * types, a number or a "#rrggbb" string to a Color, a font string such as
    * "Arial-BOLD-12" to a Font, a script array to a Java array of the
    * component type. An undefined or null value is null, or zero or false for
    * a primitive type.
    * @param val the script value.
    * @param type the Java type.
    */
   public static Object convert(Object val, Class type) {
      val = val instanceof Undefined ? null : val;

      if(val == null) {
         if(type == boolean.class) {
            return Boolean.FALSE;
         }
         else if(type.isPrimitive()) {
            return Context.jsToJava(Integer.valueOf(0), type);
         }

         return null;
      }

      if(type == Object.class) {
         return JavaScriptEngine.unwrap(val);
      }
      else if(type == String.class) {
         Object obj = JavaScriptEngine.unwrap(val);
         return obj == null ? null : (obj instanceof Number) ?
            ScriptRuntime.toString(obj) : obj.toString();
      }
      else if(type == Color.class) {
         Object obj = JavaScriptEngine.unwrap(val);

         if(obj instanceof Number) {
            return new Color(((Number) obj).intValue());
         }
         else if(obj instanceof String) {
            return Color.decode((String) obj);
         }

         return obj;
      }
      else if(type == Font.class && JavaScriptEngine.unwrap(val) instanceof String) {
         return StyleFont.decode((String) JavaScriptEngine.unwrap(val));
      }
      else if(type.isArray() && val instanceof NativeArray) {
         NativeArray arr = (NativeArray) val;
         Object result = Array.newInstance(type.getComponentType(), (int) arr.getLength());

         for(int i = 0; i < Array.getLength(result); i++) {
            Array.set(result, i, convert(arr.get(i, arr), type.getComponentType()));
         }

         return result;
      }

      Context cx = JavaScriptEngine.enter();

      try {
         return Context.jsToJava(val, type);
      }
      finally {
         Context.exit();
      }
   }

   private Class cls;
   private Class type;
   private Object object;
   private Object[] args;
   private Method getMethod;
   private Method setMethod;
}
