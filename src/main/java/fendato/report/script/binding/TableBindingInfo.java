/*
 * Exposes a report table's binding settings to Rhino scripts. The constructor publishes the public
 * methods as script-callable function properties and maps each script option name to a TableOption
 * setter. The page-break methods read the element's BindingAttr, act only when its summary is a
 * GroupAttr and its option is a TableOption, and change the group-break settings held by that
 * option. setPageBreak passes the changed attribute back through setBindingAttr.
 */
package fendato.report.script.binding;

import fendato.report.ReportLog;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.BindingOption;
import fendato.report.internal.binding.Field;
import fendato.report.internal.binding.GroupAttr;
import fendato.report.internal.binding.SummaryAttr;
import fendato.report.internal.binding.TableOption;
import fendato.report.script.ElementScriptable;

import org.mozilla.javascript.FunctionObject;

/**
 * Script-facing binding object for table elements; the grouping, summary, top-N, column and option
 * calls registered here run against the wrapped element's binding attribute.
 */
public class TableBindingInfo extends DefaultBindingInfo {
   public TableBindingInfo(ElementScriptable elem) {
      super(elem);
        
      // Reusable parameter-type arrays for the reflective getMethod lookups below. Each array must
      // match the Java signature exactly or getMethod throws.
      Class[] sparam = new Class[] {String.class};
      Class[] isparam = new Class[] {int.class, String.class};
      Class[] sisparam = new Class[] {String.class, int.class};
      Class[] ssparam = new Class[] {String.class, String.class};
      Class[] iparam = new Class[] {int.class};
      Class[] bparam = new Class[] {boolean.class};
      Class[] sbparam = new Class[] {String.class, boolean.class};
      Class[] soparam = new Class[] {String.class, Object.class};
      // getMethod treats a null parameter array as an empty one, so this selects the no-argument
      // overloads.
      Class[] noparam = null;

      // All registrations share one try block, so the first lookup that fails skips every
      // registration after it.
      try {
	 // binding
	 addProperty("addGroupCol", new FunctionObject("addGroupCol",
						       getClass().getMethod("addGroupCol", sparam),
						       this));
	 // The count and index getters let a script walk group columns by position from 0 up to the
	 // count.
	 addProperty("getGroupColCount",
		     new FunctionObject("getGroupColCount",
					getClass().getMethod("getGroupColCount", noparam),
					this));
	 addProperty("getGroupCol", new FunctionObject("getGroupCol", getClass().getMethod("getGroupCol", iparam), this));
	 // The group order is set by column name plus an int order code, hence the (String, int)
	 // signature.
	 addProperty("setGroupOrder",
		     new FunctionObject("setGroupOrder", getClass().getMethod("setGroupOrder", sisparam), this));
	 addProperty("getGroupOrder",
		     new FunctionObject("getGroupOrder", getClass().getMethod("getGroupOrder", sparam), this));
	 addProperty("setSummarize", new FunctionObject("setSummarize", getClass().getMethod("setSummarize", sbparam), this));
	 addProperty("isSummarize", new FunctionObject("isSummarize", getClass().getMethod("isSummarize", sparam), this));
	 addProperty("removeAllGroupCols",
		     new FunctionObject("removeAllGroupCols",
					getClass().getMethod("removeAllGroupCols", noparam),
					this));
	 addProperty("removeGroupCol", new FunctionObject("removeGroupCol", getClass().getMethod("removeGroupCol", sparam), this));

	 // The summary-column calls follow the same add, count, get-by-index and remove pattern as the
	 // group-column calls above.
	 addProperty("addSummaryCol", new FunctionObject("addSummaryCol", getClass().getMethod("addSummaryCol", sparam), this));
	 addProperty("getSummaryColCount",
		     new FunctionObject("getSummaryColCount",
					getClass().getMethod("getSummaryColCount", noparam),
					this));
	 addProperty("getSummaryCol", new FunctionObject("getSummaryCol", getClass().getMethod("getSummaryCol", iparam), this));
	 // The formula is addressed by summary index rather than by column name, so it takes (int,
	 // String).
	 addProperty("setFormula", new FunctionObject("setFormula", getClass().getMethod("setFormula", isparam), this));
	 addProperty("getFormula", new FunctionObject("getFormula", getClass().getMethod("getFormula", iparam), this));
	 addProperty("removeAllSummaryCols",
		     new FunctionObject("removeAllSummaryCols",
					getClass().getMethod("removeAllSummaryCols", noparam),
					this));
	 addProperty("removeSummaryCol", new FunctionObject("removeSummaryCol", getClass().getMethod("removeSummaryCol", sparam), this));
	 addProperty("removeSummaryCol",
		     new FunctionObject("removeSummaryCol",
					getClass().getMethod("removeSummaryCol", iparam),
					this));

	 // These inline arrays have the same types as the shared arrays above; top-N settings are
	 // keyed by column name.
	 addProperty("setTopN", new FunctionObject("setTopN", getClass().getMethod("setTopN", new Class[] {String.class, int.class}), this));
	 addProperty("getTopN", new FunctionObject("getTopN", getClass().getMethod("getTopN", new Class[] {String.class}), this));
	 addProperty("setTopNGroupCol", new FunctionObject("setTopNGroupCol", getClass().getMethod("setTopNGroupCol", new Class[] {String.class, String.class}), this));
	 addProperty("getTopNGroupCol", new FunctionObject("getTopNGroupCol", getClass().getMethod("getTopNGroupCol", new Class[] {String.class}), this));
	 addProperty("setTopNSummaryCol", new FunctionObject("setTopNSummaryCol", getClass().getMethod("setTopNSummaryCol", new Class[] {String.class, String.class}), this));
	 addProperty("getTopNSummaryCol", new FunctionObject("getTopNSummaryCol", getClass().getMethod("getTopNSummaryCol", new Class[] {String.class}), this));
	 addProperty("setTopNReverse", new FunctionObject("setTopNReverse", getClass().getMethod("setTopNReverse", new Class[] {String.class, boolean.class}), this));
	 addProperty("isTopNReverse", new FunctionObject("isTopNReverse", getClass().getMethod("isTopNReverse", new Class[] {String.class}), this));

	 addProperty("addHiddenColumn", new FunctionObject("addHiddenColumn", getClass().getMethod("addHiddenColumn", sparam), this));
	 addProperty("removeHiddenColumn", new FunctionObject("removeHiddenColumn", getClass().getMethod("removeHiddenColumn", sparam), this));
	 addProperty("removeHiddenColumn", new FunctionObject("removeHiddenColumn", getClass().getMethod("removeHiddenColumn", sparam), this));
	 addProperty("setColumnVisible", new FunctionObject("setColumnVisible", getClass().getMethod("setColumnVisible", sbparam), this));
	 addProperty("isColumnVisible", new FunctionObject("isColumnVisible", getClass().getMethod("isColumnVisible", sparam), this));
	 addProperty("removeAllHiddenColumns", new FunctionObject("removeAllHiddenColumns", getClass().getMethod("removeAllHiddenColumns", noparam), this));
	 // Column order and visibility are keyed by column name, while getColumnName goes from index
	 // to name and getColumnIndex goes from name to index.
	 addProperty("setColumnOrder", new FunctionObject("setColumnOrder", getClass().getMethod("setColumnOrder", sisparam), this));
	 addProperty("getColumnOrder", new FunctionObject("getColumnOrder", getClass().getMethod("getColumnOrder", sparam), this));
	 addProperty("getColumnCount", new FunctionObject("getColumnCount", getClass().getMethod("getColumnCount", noparam), this));
	 addProperty("getColumnName", new FunctionObject("getColumnName", getClass().getMethod("getColumnName", iparam), this));
	 addProperty("getColumnIndex", new FunctionObject("getColumnIndex", getClass().getMethod("getColumnIndex", sparam), this));

	 addProperty("setColumnSequence", new FunctionObject("setColumnSequence", getClass().getMethod("setColumnSequence", sparam), this));

	 addProperty("setPageBreak", new FunctionObject("setPageBreak", getClass().getMethod("setPageBreak", sbparam), this));
	 addProperty("isPageBreak", new FunctionObject("isPageBreak", getClass().getMethod("isPageBreak", sparam), this));
	 addProperty("removeAllPageBreaks",
		     new FunctionObject("removeAllPageBreaks",
					getClass().getMethod("removeAllPageBreaks", noparam),
					this));

	 // setOption takes the option value as an Object so that one script entry point can reach both
	 // boolean and String setters.
	 addProperty("setOption", new FunctionObject("setOption", getClass().getMethod("setOption", soparam), this));
	 // Each addOption call links a script option name to a TableOption setter. Most take a
	 // boolean, and the two label options below take a String.
	 addOption("InPlaceHeader", TableOption.class.getMethod("setInPlaceHeader", bparam));
	 addOption("ShowGroupCols", TableOption.class.getMethod("setShowGroupCols", bparam));
	 addOption("ShowHeader", TableOption.class.getMethod("setShowHeader", bparam));
	 addOption("SummaryOnly", TableOption.class.getMethod("setSummaryOnly", bparam));
	 addOption("GrandTotal", TableOption.class.getMethod("setGrandTotal", bparam));
	 // The grand-total and summary labels are text options, so their setters are looked up with
	 // the String signature.
	 addOption("GrandLabel", TableOption.class.getMethod("setGrandLabel", sparam));
	 addOption("SummaryLabel", TableOption.class.getMethod("setSummaryLabel", sparam));
	 addOption("KeepHierarchy", TableOption.class.getMethod("setKeepHierarchy", bparam));
	 addOption("MergeGroupCells", TableOption.class.getMethod("setMergeGroupCells", bparam));
      } 
      catch(Exception ex) {
	 // The failure is only logged, so the object is still built, with only the properties
	 // registered before the failure.
	 ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Set the page break property after a group.
    */
   public void setPageBreak(String col, boolean state) {
      // The attribute is fetched once so that the summary, the group field and the option all come
      // from the same snapshot that is later written back.
      BindingAttr attr = getBindingAttr();
      SummaryAttr summ = attr.getSummaryAttr();
      // The column name becomes a field, and getGroupField then resolves it against the
      // attribute's groups; a null result means the column is not a group column.
      Field gfield = createField(col, false);
      gfield = getGroupField(attr, gfield);
      BindingOption opt = attr.getBindingOption();
      
      // A break needs all three: a known group field, a grouped summary and a table-specific
      // option; otherwise the call only warns and returns.
      if(gfield == null || !(summ instanceof GroupAttr) ||
	 !(opt instanceof TableOption)) {
	 ReportLog.print("Group column not found: " + col, ReportLog.WARNING);
	 return;
      }
	
      ((TableOption) opt).setBreakAfterGroup(gfield, state);
      // Writing the modified attribute back makes the break change take effect on the element.
      setBindingAttr(attr);
   }

   /**
    * Return true if a page break occurs after a group column.
    */
   public boolean isPageBreak(String col) {
      // Uses the same lookup as setPageBreak but only reads, so nothing is written back.
      BindingAttr attr = getBindingAttr();
      SummaryAttr summ = attr.getSummaryAttr();
      Field gfield = createField(col, false);
      gfield = getGroupField(attr, gfield);
      BindingOption opt = attr.getBindingOption();
      
      // The same three conditions as setPageBreak apply here.
      if(gfield == null || !(summ instanceof GroupAttr) ||
	 !(opt instanceof TableOption)) {
	 // Any unmet condition reads as "no break" and is not logged.
	 return false;
      }
	
      // The answer comes from the TableOption's per-group-field break setting.
      return ((TableOption) opt).isBreakAfterGroup(gfield);
   }

   /**
    * Remove all page breaks that occurs after group columns.
    */
   public void removeAllPageBreaks() {
      // Unlike the single-column calls, no column lookup is needed because every group break is
      // cleared.
      BindingAttr attr = getBindingAttr();
      SummaryAttr summ = attr.getSummaryAttr();
      BindingOption opt = attr.getBindingOption();
      
      // Without a grouped summary or a table option there are no breaks to clear, so the method
      // returns quietly.
      if(!(summ instanceof GroupAttr) ||
	 !(opt instanceof TableOption)) {
	 return;
      }
	
      ((TableOption) opt).clearBreakAfterGroups();
   }
}
