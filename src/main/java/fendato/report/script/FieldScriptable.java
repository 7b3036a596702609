package fendato.report.script;

import fendato.report.FieldElement;
import fendato.report.ReportLog;
import fendato.util.script.JavaScriptEngine;

import org.mozilla.javascript.FunctionObject;

/**
 * The <tt>FieldScriptable</tt> is the script object that represents
 * a <tt>FieldElement</tt>. It is mainly used as base class for fields.
 */
public class FieldScriptable extends PainterScriptable {
   /**
    * Create a FieldElement scriptable.
    */
   public FieldScriptable() {
      // These properties are shared by every field scriptable. Subclass constructors add their own
      // properties after this runs.
      addProperty(
         "name", "getName", "setName", String.class, FieldElement.class);
      addProperty(
         "form", "getForm", "setForm", String.class, FieldElement.class);
      addProperty(
         "submitOnChange", "isSubmitOnChange", "setSubmitOnChange", 
         boolean.class, FieldElement.class);
      addProperty(
         "enabled", "isEnabled", "setEnabled",
         boolean.class, FieldElement.class);
   }

   /**
    * Get the class name of the javascript object.
    */
   public String getClassName() {
      return "FieldElement";
   }

   /**
    * Set the hidden field property.
    */
   public void setHiddenField(String name, Object val) {
      ((FieldElement) getElement()).setHiddenField(
         name, JavaScriptEngine.unwrap(val));
   }

   /**
    * Get the hidden field property.
    */
   public Object getHiddenField(String name) {
      // Assumes the wrapped element is a FieldElement; any other element makes the cast throw.
      return ((FieldElement) getElement()).getHiddenField(name);
   }

   /**
    * Remove the hidden field property.
    */
   public void removeHiddenField(String name) {
      ((FieldElement) getElement()).removeHiddenField(name);
   }

   /**
    * Add methods.
    */
   protected void init() {
      // Exposes the hidden-field methods as script functions bound to this object. If a lookup
      // fails, the error is logged and the remaining functions are not added.
      try {
         Class[] arg1 = new Class[] {String.class};
         Class[] arg2 = new Class[] {String.class, Object.class};
         addProperty(
            "setHiddenField", new FunctionObject(
               "setHiddenField", 
               getClass().getMethod("setHiddenField", arg2), this));
         addProperty(
            "getHiddenField", new FunctionObject(
               "getHiddenField", 
               getClass().getMethod("getHiddenField", arg1), this));
         addProperty(
            "removeHiddenField", new FunctionObject(
               "removeHiddenField", 
               getClass().getMethod("removeHiddenField", arg1), this));
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Clone this object.
    */
   public Object clone() {
      FieldScriptable scriptable = (FieldScriptable) super.clone();
      // Recreates the function properties with the clone as their scope, so they are not shared
      // with the original.
      scriptable.init();
      return scriptable;
   }
}
