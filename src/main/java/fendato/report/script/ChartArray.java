package fendato.report.script;

import fendato.report.ChartElement;
import fendato.report.ChartLens;
import fendato.util.script.ArrayObject;

import java.util.Vector;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * ChartArray provides an array interface to the current datasets
 * in a chart.
 *
 */
public class ChartArray extends ScriptableObject implements ArrayObject, Wrapper {
   public ChartArray(ChartScriptable chart) {
      this.chart = chart;
   }

   /**
    * Get the type of this array, which is null for all classes.
    */
   public Class getType() {
      return null;
   }

   public String getClassName() {
      return "Chart";
   }

   public boolean has(String name, Scriptable start) {
      // length and size are virtual and always reported present, even when there is no chart.
      if(name.equals("length") || name.equals("size")) {
         return true;
      }

      return super.has(name, start);
   }

   public boolean has(int index, Scriptable start) {
      ChartLens chart = getChart();
      return chart != null && 0 <= index && index < chart.getDatasetCount();
   }

   public Object get(String name, Scriptable start) {
      if(name.equals("length")) {
         ChartLens chart = getChart();
         return new Integer(chart == null ? 0 : chart.getDatasetCount());
      }
      else if(name.equals("size")) {
         ChartLens chart = getChart();
         return new Integer(chart == null ? 0 : chart.getDatasetSize());
      }

      return super.get(name, start);
   }

   public Object get(int index, Scriptable start) {
      ChartLens chart = getChart();

      if(chart == null || index < 0 || index >= chart.getDatasetCount()) {
         return Undefined.instance;
      }
      else {
         // The cache may be shorter than index, in which case the row is built below.
         ChartRow row = index < rows.size() ? (ChartRow) rows.elementAt(index) : null;

         // chart has changed?
         if(diff(chart, cached)) {
            rows.removeAllElements();
            row = null;
         }

         if(row == null) {
            // The Vector is padded with null slots so setElementAt cannot go out of range. For
            // example, size 2 and index 5 give setSize(6), with slots 2 to 4 left null.
            if(rows.size() < index + 1) {
               rows.setSize(index + 1);
            }

            rows.setElementAt(row = new ChartRow(getChart(), index), index);
            cached = row.getChart();
         }

         return row;
      }
   }

   public void put(String name, Scriptable start, Object obj) {
      if(name.equals("length") || name.equals("size")) {
         ChartLens chart = getChart();
         // The value must print as a plain integer, or Integer.valueOf throws before the try.
         Integer len = Integer.valueOf(obj + "");

         try {
            String str = name.equals("length") ? "Count" : "Size";

            // The setter is found by reflection, as setDatasetCount or setDatasetSize taking an
            // int. A lens without it, or a null chart, fails inside the try and changes nothing.
            chart.getClass().getMethod("setDataset" + str, new Class[] {int.class}).
               invoke(chart, new Object[] {len});
         }
         // failures of the setter call are ignored
         catch(Exception ex) {}
      }
      else {
         super.put(name, start, obj);
      }
   }

   /**
    * Indexed writes are ignored; rows are read through get only.
    */
   public void put(int index, Scriptable start, Object obj) {
   }

   /**
    * An array is truthy and NaN as a number. Every other hint yields the object itself.
    */
   public Object getDefaultValue(Class hint) {
      if(hint == ScriptRuntime.BooleanClass) {
         return Boolean.TRUE;
      }
      else if(hint == ScriptRuntime.NumberClass) {
         return ScriptRuntime.NaNobj;
      }

      // don't return string value for array
      return this;
   }

   /**
    * Get the property names of this array.
    */
   public Object[] getIds() {
      ChartLens chart = getChart();
      int n = chart == null ? 0 : chart.getDatasetCount();
      // There are n indices plus the two names. For example, n=3 gives [0, 1, 2, "length",
      // "size"].
      Object[] ids = new Object[n + 1 + 1];

      for(int i = 0; i < n; i++) {
         ids[i] = new Integer(i);
      }

      ids[n] = "length";
      ids[n + 1] = "size";
      return ids;
   }

   public boolean hasInstance(Scriptable scriptable) {
      return false;
   }

   public Scriptable getPrototype() {
      return prototype;
   }

   public void setPrototype(Scriptable prototype) {
      this.prototype = prototype;
   }

   public Object unwrap() {
      return getChart();
   }

   protected ChartLens getChart() {
      // Returns null when no chart scriptable was given.
      return chart == null ? null : ((ChartElement) chart.getElement()).getChart();
   }

   /**
    * @return true if two charts are different.
    */
   private boolean diff(ChartLens c1, ChartLens c2) {
      return c1 != c2;
   }

   /**
    * Get the name displayed in the script tree. This can be different
    * than the actual name used in the script.
    */
   public String getDisplaySuffix() {
      return "[index]";
   }

   /**
    * Get the suffix added to the name when rendered.
    */
   public String getSuffix() {
      return "[]";
   }

   Scriptable prototype;
   ChartScriptable chart;
   // caches accessed rows, cleared when the chart lens changes
   Vector rows = new Vector();
   transient ChartLens cached = null;
}
