/*
 * Exposes a freehand table lens to report scripts as a JavaScript object: the active map entry
 * supplies row, visibility and region properties, and summary functions such as sum, median or
 * correlation become script-callable functions bound to this scope. Each function checks whether
 * its column argument is a String that names a column of the table or a bracketed range; if so,
 * the private summarize helper evaluates it against the lens and the active entry's row, otherwise
 * the call passes unchanged to the script engine's generic summarize. setMapEntry must run before
 * a column summary, because summarize reads the entry's row. Numeric results are coerced to
 * double, and any non-Number result becomes 0.
 */
package fendato.report.script.formula;

import fendato.report.FreehandLayout;
import fendato.report.ReportLog;
import fendato.report.filter.AverageFormula;
import fendato.report.filter.ConcatFormula;
import fendato.report.filter.CorrelationFormula;
import fendato.report.filter.CountFormula;
import fendato.report.filter.CovarianceFormula;
import fendato.report.filter.DistinctCountFormula;
import fendato.report.filter.Formula;
import fendato.report.filter.MaxFormula;
import fendato.report.filter.MedianFormula;
import fendato.report.filter.MinFormula;
import fendato.report.filter.ModeFormula;
import fendato.report.filter.NthLargestFormula;
import fendato.report.filter.NthMostFrequentFormula;
import fendato.report.filter.NthSmallestFormula;
import fendato.report.filter.PopulationStandardDeviationFormula;
import fendato.report.filter.PopulationVarianceFormula;
import fendato.report.filter.ProductFormula;
import fendato.report.filter.PthPercentileFormula;
import fendato.report.filter.StandardDeviationFormula;
import fendato.report.filter.SumFormula;
import fendato.report.filter.VarianceFormula;
import fendato.report.filter.WeightedAverageFormula;
import fendato.report.internal.Util;
import fendato.report.internal.table.FreehandTableLens;
import fendato.report.script.ElementScriptable;
import fendato.report.script.PropertyScriptable;
import fendato.report.script.ReportJavaScriptEngine;

import org.mozilla.javascript.FunctionObject;

/**
 * FreehandTableScope is the JavaScript object for freehand table in a
 * cell binding.
 *
 */
public class FreehandTableScope extends PropertyScriptable {
   /**
    * Create a freehand table scope.
    */
   public FreehandTableScope(FreehandTableLens table) {
      super();

      this.table = table;

      try {
	 // dataRow has no setter, so it is read-only to scripts; rowVisible and regionVisible pass
	 // both a getter and a setter, and region is read-only. All four are declared against
	 // MapEntry, the type that getObject returns.
	 addProperty("dataRow", "getRow", null, int.class, FreehandTableLens.MapEntry.class);
	 addProperty("rowVisible", "isVisible", "setVisible",
		     boolean.class, FreehandTableLens.MapEntry.class);
	 addProperty("regionVisible", "isRegionVisible", "setRegionVisible",
		     boolean.class, FreehandTableLens.MapEntry.class);
	 addProperty("region", "getRegion", null,
		     FreehandLayout.Region.class, FreehandTableLens.MapEntry.class);

	 // These parameter arrays must match the public method signatures below exactly, or getMethod
	 // throws NoSuchMethodException. clses1 fits single-column summaries (data, field, condition);
	 // clses3 adds a second column name; clses2 fits functions whose numeric parameter may come
	 // first or second.
	 Class cls = Object.class;
	 Class[] clses1 = {cls, String.class, String.class};
	 Class[] clses2 = {cls, cls, String.class, String.class};
	 Class[] clses3 = {cls, String.class, String.class, String.class};

	 // Registration runs in order inside one try block, so the first lookup that fails skips every
	 // later function, while properties added before it remain.
	 addProperty("sum",
	    new FunctionObject("sum", getClass().getMethod("sum", clses1), this));
	 addProperty("average",
	    new FunctionObject("average", getClass().getMethod("average", clses1), this));
	 addProperty("count",
	    new FunctionObject("count", getClass().getMethod("count", clses1), this));
	 addProperty("countDistinct",
	    new FunctionObject("countDistinct", getClass().getMethod("countDistinct", clses1), this));
	 addProperty("max",
	    new FunctionObject("max", getClass().getMethod("max", clses1), this));
	 addProperty("min",
	    new FunctionObject("min", getClass().getMethod("min", clses1), this));
	 addProperty("product",
	    new FunctionObject("product", getClass().getMethod("product", clses1), this));
	 addProperty("concat",
	    new FunctionObject("concat", getClass().getMethod("concat", clses1), this));
	 addProperty("standardDeviation",
	    new FunctionObject("standardDeviation", getClass().getMethod("standardDeviation", clses1), this));
	 addProperty("variance",
	    new FunctionObject("variance", getClass().getMethod("variance", clses1), this));
	 addProperty("populationVariance",
	    new FunctionObject("populationVariance", getClass().getMethod("populationVariance", clses1), this));
	 addProperty("populationStandardDeviation",
	    new FunctionObject("populationStandardDeviation", getClass().getMethod("populationStandardDeviation", clses1), this));
	 addProperty("median",
	    new FunctionObject("median", getClass().getMethod("median", clses1), this));
	 addProperty("mode",
	    new FunctionObject("mode", getClass().getMethod("mode", clses1), this));
	 addProperty("correlation",
	    new FunctionObject("correlation", getClass().getMethod("correlation", clses3), this));
	 addProperty("covariance",
	    new FunctionObject("covariance", getClass().getMethod("covariance", clses3), this));
	 addProperty("weightedAverage",
	    new FunctionObject("weightedAverage", getClass().getMethod("weightedAverage", clses3), this));
	 addProperty("pthPercentile",
	    new FunctionObject("pthPercentile", getClass().getMethod("pthPercentile", clses2), this));
	 addProperty("nthLargest",
	    new FunctionObject("nthLargest", getClass().getMethod("nthLargest", clses2), this));
	 addProperty("nthSmallest",
	    new FunctionObject("nthSmallest", getClass().getMethod("nthSmallest", clses2), this));
	 addProperty("nthMostFrequent",
	    new FunctionObject("nthMostFrequent", getClass().getMethod("nthMostFrequent", clses2), this));
      }
      catch(Exception ex) {
	 // The failure is only logged, so the constructor still returns a usable scope with whatever
	 // was registered before the exception.
	 ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   protected Object getObject() {
      // Returns the active entry, which stays null until setMapEntry is called.
      return entry;
   }

   /**
    * Set the active map entry of the table.
    */
   public void setMapEntry(FreehandTableLens.MapEntry entry) {
      this.entry = entry;
   }

   /**
    * Get the class name of the wrapper object.
    */
   public String getClassName() {
      // The name reported to JavaScript is the lens class name, not this scope's class name.
      return "FreehandTableLens";
   }

   /**
    * Clone this scriptable.
    */
   public Object clone() {
      try {
	 FreehandTableScope scope = (FreehandTableScope) super.clone();

	 return scope;
      }
      catch(Exception ex) {
         // A failed clone is logged and yields null rather than throwing, so callers must handle a
         // null copy.
         ReportLog.print(ex, ReportLog.ERROR);
	 return null;
      }
   }

   /**
    * Sum data in a column.
    */
   public double sum(Object obj1, String obj2, String obj3) {
      // The instanceof check must come first, because isColumnRange casts its argument to String.
      // For example, sum("Total", null, null) takes the local path only if "Total" resolves to a
      // column; otherwise obj1 goes to the engine as is.
      if (obj1 instanceof String && isColumnRange(obj1)) {
         return toDouble(
            summarize((String) obj1, obj2, "sum", new SumFormula(), obj3));
      }
      return toDouble(ReportJavaScriptEngine.summarize(
         obj1, obj2, "sum", new SumFormula(), obj3, this));
   }

   /**
    * Summarize data to get the average value.
    */
   public double average(Object obj1, String obj2, String obj3) {
      if (obj1 instanceof String && isColumnRange(obj1)) {
         return toDouble(
            summarize((String) obj1, obj2, "average", new AverageFormula(), obj3));
      }
      return toDouble(
         ReportJavaScriptEngine.summarize(obj1, obj2, "average", new AverageFormula(), obj3, this));
   }

   /**
    * Summarize data to get the count.
    */
   public double count(Object obj1, String obj2, String obj3) {
      if (obj1 instanceof String && isColumnRange(obj1)) {
         return toDouble(
            summarize((String) obj1, obj2, "count", new CountFormula(), obj3));
      }
      return toDouble(
         ReportJavaScriptEngine.summarize(obj1, obj2, "count", new CountFormula(), obj3, this));
   }

   /**
    * Summarize data to get the distinct count.
    */
   public double countDistinct(Object obj1, String obj2, String obj3) {
      if (obj1 instanceof String && isColumnRange(obj1)) {
         return toDouble(summarize(
            (String) obj1, obj2, "distinct count", new DistinctCountFormula(), obj3));
      }
      return toDouble(ReportJavaScriptEngine.summarize(
         obj1, obj2, "distinct count", new DistinctCountFormula(), obj3, this));
   }

   /**
    * Summarize data to get the maximum value.
    */
   public Object max(Object obj1, String obj2, String obj3) {
      // Unlike sum, max returns the formula result unconverted, so a non-numeric maximum reaches
      // the script as is; min, concat and mode do the same.
      if (obj1 instanceof String && isColumnRange(obj1)) {
         return summarize((String) obj1, obj2, "max", new MaxFormula(), obj3);
      }
      return ReportJavaScriptEngine.summarize(obj1, obj2, "max", new MaxFormula(), obj3, this);
   }

   /**
    * Summarize data to get the minimum value.
    */
   public Object min(Object obj1, String obj2, String obj3) {
      if (obj1 instanceof String && isColumnRange(obj1)) {
         return summarize((String) obj1, obj2, "min", new MinFormula(), obj3);
      }
      return ReportJavaScriptEngine.summarize(obj1, obj2, "min", new MinFormula(), obj3, this);
   }

   /**
    * Summarize data to get the product.
    */
   public double product(Object obj1, String obj2, String obj3) {
      if (obj1 instanceof String && isColumnRange(obj1)) {
         return toDouble(
            summarize((String) obj1, obj2, "product", new ProductFormula(), obj3));
      }
      return toDouble(
         ReportJavaScriptEngine.summarize(obj1, obj2, "product", new ProductFormula(), obj3, this));
   }

   /**
    * Summarize data to get the concatenation.
    */
   public Object concat(Object obj1, String obj2, String obj3) {
      if (obj1 instanceof String && isColumnRange(obj1)) {
         return summarize((String) obj1, obj2, "concat", new ConcatFormula(), obj3);
      }
      return ReportJavaScriptEngine.summarize(obj1, obj2, "concat", new ConcatFormula(), obj3, this);
   }

   /**
    * Summarize data to get the standard deviation.
    */
   public double standardDeviation(Object obj1, String obj2, String obj3) {
      if(obj1 instanceof String && isColumnRange(obj1)) {
         return toDouble(summarize((String) obj1, obj2,
            "standard deviation", new StandardDeviationFormula(), obj3));
      }
      return toDouble(ReportJavaScriptEngine.summarize(
         obj1, obj2, "standard deviation", new StandardDeviationFormula(), obj3, this));
   }

   /**
    * Summarize data to get the variance.
    */
   public double variance(Object obj1, String obj2, String obj3) {
      if(obj1 instanceof String && isColumnRange(obj1)) {
         return toDouble(summarize((String) obj1, obj2, "variance", new VarianceFormula(), obj3));
      }
      return toDouble(ReportJavaScriptEngine.summarize(
         obj1, obj2, "variance", new VarianceFormula(), obj3, this));
   }

   /**
    * Summarize data to get the population variance.
    */
   public double populationVariance(Object obj1, String obj2, String obj3) {
      if(obj1 instanceof String && isColumnRange(obj1)) {
         return toDouble(summarize((String) obj1, obj2,
            "population variance", new PopulationVarianceFormula(), obj3));
      }
      return toDouble(ReportJavaScriptEngine.summarize(
         obj1, obj2, "population variance", new PopulationVarianceFormula(), obj3, this));
   }

   /**
    * Summarize data to get the population standard deviation.
    */
   public double populationStandardDeviation(Object obj1, String obj2, String obj3) {
      if(obj1 instanceof String && isColumnRange(obj1)) {
         return toDouble(summarize((String) obj1, obj2,
            "population standard deviation", new PopulationStandardDeviationFormula(), obj3));
      }
      return toDouble(ReportJavaScriptEngine.summarize(
         obj1, obj2, "population standard deviation", new PopulationStandardDeviationFormula(), obj3, this));
   }

   /**
    * Summarize data to get the median.
    */
   public double median(Object obj1, String obj2, String obj3) {
      if(obj1 instanceof String && isColumnRange(obj1)) {
         return toDouble(summarize((String) obj1, obj2, "median", new MedianFormula(), obj3));
      }
      return toDouble(ReportJavaScriptEngine.summarize(
         obj1, obj2, "median", new MedianFormula(), obj3, this));
   }

   /**
    * Summarize data to get the mode.
    */
   public Object mode(Object obj1, String obj2, String obj3) {
      if(obj1 instanceof String && isColumnRange(obj1)) {
         return summarize((String) obj1, obj2, "mode", new ModeFormula(), obj3);
      }
      return ReportJavaScriptEngine.summarize(obj1, obj2, "mode", new ModeFormula(), obj3, this);
   }

   /**
    * Find the correlation of two variables.
    */
   public double correlation(Object obj1, String obj2, String obj3, String obj4) {
      // On the column path the arguments shift: obj2 is the second column, obj3 the field and obj4
      // the condition. An unknown second column returns 0 before any summary runs, for example
      // correlation("Sales", "Nope", f, c) yields 0.
      if (obj1 instanceof String && isColumnRange(obj1)) {
         int ci2 = findColumn(obj2);

         if (ci2 < 0) {
            return 0;
         }

         return toDouble(summarize((String) obj1, obj3, "correlation",
            new CorrelationFormula(ci2), obj4));
      }

      // On the engine path obj2 is the field and obj3 names the second column, the reverse of the
      // column path; both paths resolve the column against the lens's underlying table.
      int ci = findColumn(obj3);

      if(ci < 0) {
         return 0;
      }
      else {
         return toDouble(ReportJavaScriptEngine.summarize(
            obj1, obj2, "correlation", new CorrelationFormula(ci), obj4, this));
      }
   }

   /**
    * Find the covariance of two variables.
    */
   public double covariance(Object obj1, String obj2, String obj3, String obj4) {
      // Covariance follows the same argument layout and the same early 0 for an unknown second
      // column as correlation.
      if (obj1 instanceof String && isColumnRange(obj1)) {
         int ci2 = findColumn(obj2);

         if(ci2 < 0) {
            return 0;
         }

         return toDouble(summarize((String) obj1, obj3, "covariance",
            new CovarianceFormula(ci2), obj4));
      }

      int ci = findColumn(obj3);

      if(ci < 0) {
         return 0;
      }
      else {
         return toDouble(ReportJavaScriptEngine.summarize(
            obj1, obj2, "covariance", new CovarianceFormula(ci), obj4, this));
      }
   }

   /**
    * Summarize data to get the weighted average.
    */
   public double weightedAverage(Object obj1, String obj2, String obj3, String obj4) {
      // The second column resolved here is handed to the weighted-average formula, which appears
      // to use it as the weight column; an unknown name returns 0.
      if (obj1 instanceof String && isColumnRange(obj1)) {
         int ci2 = findColumn(obj2);

         if(ci2 < 0) {
            return 0;
         }

         return toDouble(summarize((String) obj1, obj3,
            "weightedAverage", new WeightedAverageFormula(ci2), obj4));
      }

      int ci = findColumn(obj3);

      if (ci < 0) {
         return 0;
      }
      else {
         return toDouble(ReportJavaScriptEngine.summarize(
            obj1, obj2, "weightedAverage", new WeightedAverageFormula(ci), obj4, this));
      }
   }

   /**
    * Summarize data to get the Pth Percentile.
    */
   public Object pthPercentile(Object obj1, Object obj2, String obj3, String obj4) {
      // The percentile is taken from obj1 only when obj1 is a Number and obj2 names a column or
      // range; intValue truncates, so 90.7 becomes 90.
      if (obj1 instanceof Number && isColumnRange(obj2)) {
         int p1 = ((Number) obj1).intValue();

         return summarize((String) obj2, obj3, "pth percentile",
            new PthPercentileFormula(p1), obj4);
      }

      // Otherwise obj2 must hold the percentile and obj1 is passed unchanged to the engine as the
      // data argument.
      int p2 = ((Number)obj2).intValue();

      return ReportJavaScriptEngine.summarize(
         obj1, obj3, "pth percentile", new PthPercentileFormula(p2), obj4, this);
   }

   /**
    * Summarize data to get the nth largest.
    */
   public Object nthLargest(Object obj1, Object obj2, String obj3, String obj4) {
      // Unlike pthPercentile, any numeric first argument selects the column path, with no check
      // that obj2 names a column or range before it is cast to String and summarized.
      if (obj1 instanceof Number) {
         int n1 = ((Number) obj1).intValue();

         return summarize((String) obj2, obj3, "nth largest",
            new NthLargestFormula(n1), obj4);
      }
      else {
         // When obj1 is not a Number, obj2 supplies n and obj1 goes to the engine; nthSmallest and
         // nthMostFrequent below follow this same argument layout.
         int n2 = ((Number)obj2).intValue();

         return ReportJavaScriptEngine.summarize(
            obj1, obj3, "nth largest", new NthLargestFormula(n2), obj4, this);
      }
   }

   /**
    * Summarize data to get the nth smallest.
    */
   public Object nthSmallest(Object obj1, Object obj2, String obj3, String obj4) {
      if (obj1 instanceof Number) {
         int n1 = ((Number) obj1).intValue();

         return summarize((String) obj2, obj3, "nth smallest",
            new NthSmallestFormula(n1), obj4);
      }
      else {
         int n2 = ((Number) obj2).intValue();

         return ReportJavaScriptEngine.summarize(
            obj1, obj3, "nth smallest", new NthSmallestFormula(n2), obj4, this);
      }
   }

   /**
    * Summarize data to get the nth most frequent.
    */
   public Object nthMostFrequent(Object obj1, Object obj2, String obj3, String obj4) {
      if (obj1 instanceof Number) {
         int n1 = ((Number) obj1).intValue();

         return summarize((String) obj2, obj3, "nth most frequent",
            new NthMostFrequentFormula(n1), obj4);
      }
      else {
         int n2 = ((Number) obj2).intValue();

         return ReportJavaScriptEngine.summarize(
            obj1, obj3, "nth most frequent", new NthMostFrequentFormula(n2), obj4, this);
      }
   }

   private Object summarize(String idx, String field,
      String type, Formula formula, String condition)
   {
      // The active entry's row is read unconditionally, so a call before setMapEntry fails here
      // even on the range path, which does not use r.
      int r = entry.getRow();
      String tidx = idx.trim();

      // A trimmed argument such as "[a:b]" is a range and is summarized by the engine over the
      // whole lens; any other string is treated as a column and summarized on the underlying table
      // relative to row r. The field argument is dropped on the range path.
      if(tidx.startsWith("[") && tidx.endsWith("]") &&
         tidx.indexOf(":") > 0) {
         return ReportJavaScriptEngine.summarize(table, tidx, type, formula,
            condition, this);
      }
      else {
         return ElementScriptable.summarize(tidx, field, type, formula,
            condition, table.getTable(), r, this);
      }
   }

   /**
    * Find the correct column for given header info
    */
   private int findColumn(String col) {
      // Delegates to Util on the lens's underlying table; a negative result means no column
      // matched, and callers test for that.
      return Util.findColumn(table.getTable(), col);
   }

   /**
    * Check if a parameter denotes a range of columns.
    */
   private boolean isColumnRange(Object obj1) {
      // The cast is valid only because every caller that passes obj1 first checks instanceof
      // String; pthPercentile passes obj2 without that check.
      String str = (String) obj1;

      // This bracket test does not trim, unlike summarize, so " [a:b]" with a leading space fails
      // it and counts as a range only if findColumn happens to resolve it.
      if (str.startsWith("[") && str.endsWith("]") && str.indexOf(":") > 0) {
         return true;
      }

      return findColumn(str) >= 0;
   }

   private static double toDouble(Object obj) {
      // Only Number results convert, so an Integer 5 gives 5.0, while null or the String "5" gives
      // 0.
      return obj instanceof Number ? ((Number) obj).doubleValue() : 0;
   }

   /**
    * The lens is set once in the constructor; both summary paths and column lookup read from it.
    */
   private FreehandTableLens table;
   /**
    * The entry is shared mutable state: setMapEntry replaces it, getObject exposes it, and
    * summarize reads its row.
    */
   private FreehandTableLens.MapEntry entry;

}
