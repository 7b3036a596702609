/*
 * Exposes the grouping, summary, top-N, column visibility, column order and option methods of a
 * section element's binding to report scripts, registering each one by reflection. It creates a
 * design session used to refresh the section after a binding change. The overridden setBindingAttr
 * installs a new binding and decides whether the section's fields must be regenerated. setProperty
 * forwards plain element properties and marks the fields for regeneration.
 */
package fendato.report.script.binding;

import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.internal.DesignSession;
import fendato.report.internal.SectionElementDef;
import fendato.report.internal.SectionUtil;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.ColumnSelectionAttr;
import fendato.report.internal.binding.GroupAttr;
import fendato.report.internal.binding.SectionOption;
import fendato.report.script.ElementScriptable;

import java.lang.reflect.Method;

import org.mozilla.javascript.FunctionObject;

/**
 * SectionBindingInfo is a binding info for section element.
 *
 */
public class SectionBindingInfo extends DefaultBindingInfo {
   /**
    * Constructor.
    */
   public SectionBindingInfo(ElementScriptable elem) {
      super(elem);

      // Methods are looked up on the runtime class, so public methods inherited by this class are
      // found as well as those declared here.
      try {
         FunctionObject func = null;

         Class[] cls1 = {String.class};
         // Named signature arrays for the reflective lookups. The top-N registrations build their
         // arrays inline with the same types.
         Class[] cls2 = {Integer.TYPE, String.class};
         Class[] cls3 = {String.class, Integer.TYPE};
         Class[] cls4 = {String.class, String.class};
         Class[] cls5 = {Integer.TYPE};
         Class[] cls6 = {Boolean.TYPE};
         Class[] cls7 = {String.class, Boolean.TYPE};
         Class[] cls8 = {String.class, Object.class};

         // group cols
         func = new FunctionObject("addGroupCol",
            getClass().getMethod("addGroupCol", cls1), this);
         addProperty("addGroupCol", func);

         // A null parameter array makes getMethod look up the no-argument overload.
         func = new FunctionObject("getGroupColCount",
            getClass().getMethod("getGroupColCount", null), this);
         addProperty("getGroupColCount", func);

         func = new FunctionObject("getGroupCol",
            getClass().getMethod("getGroupCol", cls5), this);
         addProperty("getGroupCol", func);

         func = new FunctionObject("setGroupOrder",
            getClass().getMethod("setGroupOrder", cls3), this);
         addProperty("setGroupOrder", func);

         func = new FunctionObject("getGroupOrder",
            getClass().getMethod("getGroupOrder", cls1), this);
         addProperty("getGroupOrder", func);

         func = new FunctionObject("setSummarize",
            getClass().getMethod("setSummarize", cls7), this);
         addProperty("setSummarize", func);

         func = new FunctionObject("isSummarize",
            getClass().getMethod("isSummarize", cls1), this);
         addProperty("isSummarize", func);

         func = new FunctionObject("removeAllGroupCols",
            getClass().getMethod("removeAllGroupCols", null), this);
         addProperty("removeAllGroupCols", func);

         func = new FunctionObject("removeGroupCol",
            getClass().getMethod("removeGroupCol", cls1), this);
         addProperty("removeGroupCol", func);

         // summary cols
         func = new FunctionObject("addSummaryCol",
            getClass().getMethod("addSummaryCol", cls1), this);
         addProperty("addSummaryCol", func);

         func = new FunctionObject("getSummaryColCount",
            getClass().getMethod("getSummaryColCount", null), this);
         addProperty("getSummaryColCount", func);

         func = new FunctionObject("getSummaryCol",
            getClass().getMethod("getSummaryCol", cls5), this);
         addProperty("getSummaryCol", func);

         func = new FunctionObject("setFormula",
            getClass().getMethod("setFormula", cls2), this);
         addProperty("setFormula", func);

         func = new FunctionObject("getFormula",
            getClass().getMethod("getFormula", cls5), this);
         addProperty("getFormula", func);

         func = new FunctionObject("removeAllSummaryCols",
            getClass().getMethod("removeAllSummaryCols", null), this);
         addProperty("removeAllSummaryCols", func);

         func = new FunctionObject("removeSummaryCol",
            getClass().getMethod("removeSummaryCol", cls1), this);
         addProperty("removeSummaryCol", func);

         // The name removeSummaryCol is registered a second time, this time for the int overload,
         // so both signatures are published under one script name.
         func = new FunctionObject("removeSummaryCol",
            getClass().getMethod("removeSummaryCol", cls5), this);
         addProperty("removeSummaryCol", func);

         // top n
         func = new FunctionObject("setTopN",
            getClass().getMethod("setTopN", new Class[] {String.class, int.class}), this);
         addProperty("setTopN", func);

         func = new FunctionObject("getTopN",
            getClass().getMethod("getTopN", new Class[] {String.class}), this);
         addProperty("getTopN", func);

         func = new FunctionObject("setTopNGroupCol",
            getClass().getMethod("setTopNGroupCol", new Class[] {String.class, String.class}), this);
         addProperty("setTopNGroupCol", func);

         func = new FunctionObject("getTopNGroupCol",
            getClass().getMethod("getTopNGroupCol", new Class[] {String.class}), this);
         addProperty("getTopNGroupCol", func);

         func = new FunctionObject("setTopNSummaryCol",
            getClass().getMethod("setTopNSummaryCol", new Class[] {String.class, String.class}), this);
         addProperty("setTopNSummaryCol", func);

         func = new FunctionObject("getTopNSummaryCol",
            getClass().getMethod("getTopNSummaryCol", new Class[] {String.class}), this);
         addProperty("getTopNSummaryCol", func);

         func = new FunctionObject("setTopNReverse",
            getClass().getMethod("setTopNReverse", new Class[] {String.class, boolean.class}), this);
         addProperty("setTopNReverse", func);

         func = new FunctionObject("isTopNReverse",
            getClass().getMethod("isTopNReverse", new Class[] {String.class}), this);
         addProperty("isTopNReverse", func);

         // column properties
         func = new FunctionObject("addHiddenColumn",
            getClass().getMethod("addHiddenColumn", cls1), this);
         addProperty("addHiddenColumn", func);

         func = new FunctionObject("removeHiddenColumn",
            getClass().getMethod("removeHiddenColumn", cls1), this);
         addProperty("removeHiddenColumn", func);

         func = new FunctionObject("setColumnVisible",
            getClass().getMethod("setColumnVisible", cls7), this);
         addProperty("setColumnVisible", func);

         func = new FunctionObject("isColumnVisible",
            getClass().getMethod("isColumnVisible", cls1), this);
         addProperty("isColumnVisible", func);

         func = new FunctionObject("removeAllHiddenColumns",
            getClass().getMethod("removeAllHiddenColumns", null), this);
         addProperty("removeAllHiddenColumns", func);

         func = new FunctionObject("setColumnOrder",
            getClass().getMethod("setColumnOrder", cls3), this);
         addProperty("setColumnOrder", func);

         func = new FunctionObject("getColumnOrder",
            getClass().getMethod("getColumnOrder", cls1), this);
         addProperty("getColumnOrder", func);

         func = new FunctionObject("getColumnCount",
            getClass().getMethod("getColumnCount", null), this);
         addProperty("getColumnCount", func);

         func = new FunctionObject("getColumnName",
            getClass().getMethod("getColumnName", cls5), this);
         addProperty("getColumnName", func);

         func = new FunctionObject("getColumnIndex",
            getClass().getMethod("getColumnIndex", cls1), this);
         addProperty("getColumnIndex", func);

         // column selection
         func = new FunctionObject("setColumnSequence",
            getClass().getMethod("setColumnSequence", cls1), this);
         addProperty("setColumnSequence", func);

         // common option
         func = new FunctionObject("setOption",
            getClass().getMethod("setOption", cls8), this);
         addProperty("setOption", func);

         // The GrandTotal option maps to SectionOption.setGrandTotal(boolean) through addOption
         // rather than through a script function.
         Method mtd = SectionOption.class.getMethod("setGrandTotal", cls6);
         addOption("GrandTotal", mtd);
      }
      catch(Exception ex) {
         ReportLog.print(ex);
      }

      // If the session cannot be created it stays null, and setBindingAttr then updates the
      // binding without any metadata or field regeneration.
      try {
         xsession = new DesignSession();
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Set the binding attr of the section element, and regenerate its
    * fields when the layout needs to change.
    */
   @Override
   protected void setBindingAttr(BindingAttr attr) {
      SectionElementDef elem = null;

      // Only section elements are handled. For any other element the call does nothing and the
      // binding is left unchanged.
      if(!(getElement() instanceof SectionElementDef)) {
         return;
      }

      elem = (SectionElementDef) getElement();

      // check whether the layout needs to change
      boolean needReset = elem.isLayoutNeedChange(attr);
      BindingAttr origBattr = elem.getBindingAttr();
      // Keeps the caller's attr for the later comparisons, since attr itself may be replaced
      // below.
      BindingAttr newAttr = attr;

      // When the element has a runtime binding, the new attr becomes that runtime binding and the
      // original stays the element's design binding.
      if(origBattr.getRuntimeBindingAttr() != null) {
         origBattr.setRuntimeBindingAttr(attr);
         attr = origBattr;
      }

      elem.setBindingAttr(attr);

      // the attr change can impact on the layout
      if(xsession != null && needReset) {
         try {
            ReportSheet report = elem.getReport();

            // Metadata is populated only at design time. At run time only the field regeneration
            // check below applies.
            if(report != null && report.isDesignTime()) {
               // populate the meta data at design time
               xsession.populateMetaData(elem);
            }

            ColumnSelectionAttr column1 = newAttr.getColumnSelectionAttr();
            ColumnSelectionAttr column2 = origBattr.getColumnSelectionAttr();

            // if column selection or grouping change, need to regenerate the fields
            if(!column1.equals(column2) ||
               !((GroupAttr) newAttr.getSummaryAttr()).equalsGroup(
                  (GroupAttr) origBattr.getSummaryAttr()))
            {
               SectionUtil.generateFields(elem, null);
            }
         }
         catch(Exception ex) {
            ReportLog.print(ex, ReportLog.ERROR);
         }
      }
   }

   /**
    * Set a property of the section. This is not a binding related
    * property. The fields are marked to be regenerated.
    */
   public void setProperty(String prop, String val) {
      SectionElementDef elem = (SectionElementDef) getElement();

      if(elem != null) {
         // Besides setting the property, this flags the element to rebuild its fields, even though
         // the property is not part of the binding.
         elem.setProperty(prop, val);
         elem.setRegenField(true);
      }
   }

   /**
    * Design session created in the constructor and used by setBindingAttr. It is null if creation
    * failed.
    */
   DesignSession xsession;
}
