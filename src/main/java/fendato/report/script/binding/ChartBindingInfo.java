package fendato.report.script.binding;

import fendato.report.ReportLog;
import fendato.report.script.ElementScriptable;

import org.mozilla.javascript.FunctionObject;

/**
 * ChartBindingInfo exposes the data binding of a chart to scripts: its
 * group (x axis) columns, summary (y axis) columns and top N. Each function
 * is bound to this object, so calls change this element's binding.
 */
public class ChartBindingInfo extends DefaultBindingInfo {
   /**
    * Create the binding info of a chart scriptable.
    */
   public ChartBindingInfo(ElementScriptable elem) {
      super(elem);

      try {
         for(int i = 0; i < FUNCTIONS.length; i++) {
            String name = (String) FUNCTIONS[i][0];
            Class[] params = (Class[]) FUNCTIONS[i][1];
            addProperty(name, new FunctionObject(name, getClass().getMethod(name, params), this));
         }
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   private static final Class S = String.class;
   private static final Class I = int.class;
   private static final Class B = boolean.class;
   // function name, parameter types
   private static final Object[][] FUNCTIONS = {
      {"addGroupCol", new Class[] {S}}, {"getGroupColCount", new Class[0]},
      {"getGroupCol", new Class[] {I}}, {"setGroupOrder", new Class[] {S, I}},
      {"getGroupOrder", new Class[] {S}}, {"removeAllGroupCols", new Class[0]},
      {"removeGroupCol", new Class[] {S}}, {"addSummaryCol", new Class[] {S}},
      {"getSummaryColCount", new Class[0]}, {"getSummaryCol", new Class[] {I}},
      {"setFormula", new Class[] {I, S}}, {"getFormula", new Class[] {I}},
      {"removeAllSummaryCols", new Class[0]}, {"removeSummaryCol", new Class[] {S}},
      {"setTopN", new Class[] {S, I}}, {"getTopN", new Class[] {S}},
      {"setTopNSummaryCol", new Class[] {S, S}}, {"getTopNSummaryCol", new Class[] {S}},
      {"setTopNReverse", new Class[] {S, B}}, {"isTopNReverse", new Class[] {S}},
   };
}
