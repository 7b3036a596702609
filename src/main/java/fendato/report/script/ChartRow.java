package fendato.report.script;

import fendato.report.ChartLens;
import fendato.report.ReportLog;
import fendato.util.script.ArrayObject;

import java.lang.reflect.Method;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * A chart row is represented by an array scriptable wrapper of a
 * ChartLens.
 */
public class ChartRow extends ScriptableObject implements ArrayObject {
   /**
    * Create a chart scriptable.
    */
   public ChartRow(ChartLens chart, int row) {
      this.chart = chart;
      this.row = row;
      // The length is fixed when the row is created. Later changes to the dataset size are not
      // reflected in has(), get() or put().
      length = this.chart.getDatasetSize();

      // setData(int, int, Number) is looked up on the lens's runtime class. If it is absent,
      // setMethod stays null and every element put is ignored.
      try {
         setMethod = this.chart.getClass().getMethod("setData", new Class[] 
            {Integer.TYPE, Integer.TYPE, Number.class});
      }
      catch(Throwable e) {
         ReportLog.print(e, ReportLog.DEBUG);
      }
   }

   /**
    * Get the array type.
    */
   public Class getType() {
      return Number.class;
   }

   /**
    * Get the chart in this object.
    */
   public ChartLens getChart() {
      return chart;
   }

   /**
    * Get the class name.
    */
   public String getClassName() {
      return "ChartRow";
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
      // Valid indices are 0 to length - 1 within this row's data.
      return 0 <= idx && idx < length;
   }

   /**
    * Get the property.
    */
   public Object get(String name, Scriptable start) {
      if(name.equals("length")) {
         return new Integer(length);
      }
      else {
         return super.get(name, start);
      }
   }

   /**
    * Get the specified array element.
    */
   public Object get(int idx, Scriptable start) {
      if(0 <= idx && idx < length) {
	 // idx selects the dataset column; the row is fixed by this wrapper.
	 return chart.getData(row, idx);
      }

      return Undefined.instance;
   }

   /**
    * Put the specified property.
    */
   public void put(String name, Scriptable start, Object val) {
      if(!name.equals("length")) {
         super.put(name, start, val);
      }
   }

   /**
    * Set the value of the specified array element. 
    */
   public void put(int idx, Scriptable start, Object val) {
      // Only Number or null values reach setData. Any other script value is silently dropped.
      if(setMethod != null && idx < length && 
	      (val instanceof Number || val == null)) { 
         try {
            setMethod.invoke(chart, new Object[] {
	       new Integer(row), new Integer(idx), val});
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
      // Example: length 2 gives [0, 1, "length"].
      Object[] arr = new Object[length + 1];

      for(int i = 0; i < length; i++) {
         arr[i] = new Integer(i);
      }

      arr[length] = "length";
      return arr;
   }

   /**
    * Check if this is an instance of scriptable.
    */
   public boolean hasInstance(Scriptable instance) {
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

   /**
    * The lens itself is kept, not a copy, so values are read live through getData().
    */
   Scriptable prototype;
   ChartLens chart;
   Method setMethod = null;
   int row;
   int length;
}
