package fendato.report.script;

import fendato.report.SectionBand;
import fendato.util.script.ArrayObject;

import java.util.Hashtable;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * SectionBandElements exposes the elements of a section band as a script array.
 *
 */
public class SectionBandElements extends ScriptableObject implements ArrayObject {
   /**
    * Construct an array for the elements in band band. The array is wrapped
    * with the scope defined by parent so that it can be looked up correctly.
    * @param band the SectionBand object to be wrapped.
    * @param parent the Scriptable scope object.
    */
   public SectionBandElements(SectionBand band, Scriptable parent) {
      this.band = band;
      setParentScope(parent);
   }

   public Class getType() {
      return ElementScriptable.class;
   }

   public String getClassName() {
      return "SectionBandElements";
   }

   /**
    * A name is present when the band holds an element with that id.
    */
   public boolean has(String name, Scriptable start) {
      return band.getElementIndex(name) >= 0;
   }

   public boolean has(int index, Scriptable start) {
      return index < band.getElementCount();
   }

   /**
    * Elements are resolved in the parent scope, where element scriptables are registered by id.
    * Without a parent scope every lookup is undefined.
    */
   public Object get(String name, Scriptable start) {
      if(getParentScope() == null) {
         return Undefined.instance;
      }

      return getParentScope().get(name, start);
   }

   public Object get(int index, Scriptable start) {
      // look up the element by its id in the parent scope
      return get(band.getElement(index).getID(), start);
   }

   /**
    * The array is read-only, so writes by name or index are ignored.
    */
   public void put(String name, Scriptable start, Object value) {
   }

   public void put(int index, Scriptable start, Object value) {
   }

   /**
    * In a boolean context this is true, as a number it is NaN, and any other hint gives the array
    * itself.
    */
   public Object getDefaultValue(Class hint) {
      if(hint == ScriptRuntime.BooleanClass) {
         return Boolean.TRUE;
      }
      else if(hint == ScriptRuntime.NumberClass) {
         return ScriptRuntime.NaNobj;
      }
      else {
         return this;
      }
   }

   /**
    * The ids are the element ids in band order. Each one resolves to its element through get.
    */
   public Object[] getIds() {
      Object[] ids = new Object[band.getElementCount()];

      for(int i = 0; i < band.getElementCount(); i++) {
         ids[i] = band.getElement(i).getID();
      }

      return ids;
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
   SectionBand band;
   Hashtable nameidx = new Hashtable();
}
