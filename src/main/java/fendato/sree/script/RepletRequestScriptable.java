package fendato.sree.script;

import fendato.sree.RepletRequest;

import java.util.ArrayList;
import java.util.Enumeration;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * RepletRequestScriptable shows the parameters of a replet request to the
 * scripts of a report, as the request and parameter objects: each
 * parameter is a property, an array parameter a script array. Setting a
 * property sets the parameter.
 */
public class RepletRequestScriptable extends ScriptableObject {
   /**
    * Show a request to scripts.
    */
   public RepletRequestScriptable(RepletRequest req) {
      this.req = req;
   }

   /**
    * Get the class name scripts see.
    */
   public String getClassName() {
      return "RepletRequest";
   }

   /**
    * Check if a parameter is set.
    */
   public boolean has(String name, Scriptable start) {
      return req != null && req.contains(name) || super.has(name, start);
   }

   /**
    * Get a parameter; an array parameter becomes a script array.
    */
   public Object get(String name, Scriptable start) {
      if(req == null || !req.contains(name)) {
         return super.get(name, start);
      }

      Object val = req.getParameter(name);

      if(val instanceof Object[]) {
         Context cx = Context.getCurrentContext();

         if(cx != null) {
            Object[] arr = (Object[]) val;
            Object[] items = new Object[arr.length];

            for(int i = 0; i < arr.length; i++) {
               items[i] = Context.javaToJS(arr[i], start);
            }

            return cx.newArray(getTopLevelScope(start), items);
         }
      }

      return Context.javaToJS(val, start);
   }

   /**
    * Set a parameter.
    */
   public void put(String name, Scriptable start, Object value) {
      if(req == null) {
         super.put(name, start, value);
         return;
      }

      Object val = value instanceof Scriptable || value == null ?
         Context.jsToJava(value, Object.class) : value;
      req.setParameter(name, val);
   }

   /**
    * Remove a parameter.
    */
   public void delete(String name) {
      if(req != null) {
         req.remove(name);
      }
   }

   /**
    * Get the parameter names.
    */
   public Object[] getIds() {
      ArrayList ids = new ArrayList();

      for(Enumeration e = req == null ? null : req.getParameterNames();
          e != null && e.hasMoreElements();)
      {
         ids.add(e.nextElement());
      }

      return ids.toArray();
   }

   private RepletRequest req;
}
