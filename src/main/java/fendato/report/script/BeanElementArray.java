package fendato.report.script;

import fendato.report.BeanSheet;
import fendato.report.internal.ReportScriptEnv;
import fendato.util.script.ArrayObject;

import java.util.Arrays;
import java.util.Vector;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * BeanElementArray provides an array interface to the element scriptables
 * in the script scope of a bean.
 */
public class BeanElementArray extends ScriptableObject implements ArrayObject, Wrapper {
   /**
    * The passed scriptable must be a BeanScriptable, because getBean casts it to one.
    */
   public BeanElementArray(ElementScriptable tscript) {
      this.tscript = tscript;
   }

   /**
    * Get the type of this array, which is null for all classes.
    */
   public Class getType() {
      return null;
   }

   public String getClassName() {
      return "BeanElementArray";
   }

   public boolean has(String name, Scriptable start) {
      ReportScriptEnv scriptenv = getBean().getScriptEnv();
      // A name counts only if it resolves, in the bean's top-level scope, to an ElementScriptable.
      // Other script variables stay hidden.
      Object ret = scriptenv.getScope(name, scriptenv.getScope(null, null));
      return ret instanceof ElementScriptable;
   }

   /**
    * Elements are reached only by id, so no integer index is ever present.
    */
   public boolean has(int index, Scriptable start) {
      return false;
   }

   public Object get(String name, Scriptable start) {
      ReportScriptEnv scriptenv = getBean().getScriptEnv();
      Object obj = scriptenv.getScope(name, scriptenv.getScope(null, null));

      return obj instanceof ElementScriptable ? obj : Undefined.instance;
   }

   public Object get(int index, Scriptable start) {
      return Undefined.instance;
   }

   /**
    * Writes are ignored, so script cannot add or replace elements through this array.
    */
   public void put(String name, Scriptable start, Object obj) {
   }

   public void put(int index, Scriptable start, Object obj) {
   }

   public Object[] getAllIds() {
      return getIds();
   }

   /**
    * Get the property names of this array.
    */
   public Object[] getIds() {
      ReportScriptEnv scriptenv = getBean().getScriptEnv();
      Object scopenv = scriptenv.getScope(null, null);
      Object[] vars = scriptenv.getIds(null, scopenv, false);
      Vector vector = new Vector();

      for(int i = 0; i < vars.length; i++) {
         Object obj = scriptenv.getScope(vars[i], scopenv);

         if(obj instanceof ElementScriptable) {
            vector.add(vars[i]);
         }
      }

      Object[] elems = new Object[vector.size()];
      vector.copyInto(elems);
      // Ids come out in name order whatever the scope order. They must be mutually comparable, or
      // Arrays.sort throws ClassCastException.
      Arrays.sort(elems);
      return elems;
   }

   public boolean hasInstance(Scriptable scriptable) {
      return false;
   }

   public Object unwrap() {
      return getBean();
   }

   protected BeanSheet getBean() {
      return ((BeanScriptable) tscript).getBeanElement().getBean();
   }

   /**
    * Get the name displayed in the script tree. This can be different
    * than the actual name used in the script.
    */
   public String getDisplaySuffix() {
      return "[id]";
   }

   /**
    * Get the suffix added to the name when rendered.
    */
   public String getSuffix() {
      return "[]";
   }

   private ElementScriptable tscript;
}
