/*
 * Builds the editing panes for a report element's filter chain. createFilterPaneHolder takes the
 * element's FilterAttrHolder, or a default one when it has none, and clones it. For each attribute
 * it looks up the prototype pane or panes stored in proto under the attribute's name. Each
 * prototype is cloned, given the context and bound to that attribute, and names with no entry fall
 * back to the pseudo pane.
 */
package fendato.report.design.binding;

import fendato.report.design.DesignFilterContext;
import fendato.report.internal.BindableElement;
import fendato.report.internal.FilterContext;
import fendato.report.internal.binding.AggregateAttr;
import fendato.report.internal.binding.ChartSummaryAttr;
import fendato.report.internal.binding.ColumnSelectionAttr;
import fendato.report.internal.binding.ConditionAttr;
import fendato.report.internal.binding.FilterAttr;
import fendato.report.internal.binding.FilterAttrFactory;
import fendato.report.internal.binding.FilterAttrHolder;
import fendato.report.internal.binding.FormulaFieldAttr;
import fendato.report.internal.binding.PseudoAttr;
import fendato.report.internal.binding.SectionSummaryAttr;
import fendato.report.internal.binding.SourceAttr;
import fendato.report.internal.binding.TableSummaryAttr;

import java.util.Hashtable;

/**
 * Filter pane factory.
 */
public class FilterPaneFactory {
   public static FilterPaneHolder createFilterPaneHolder(DesignFilterContext context) {
      BindableElement element = ((FilterContext) context).getReportElement();
      FilterAttrHolder holder = element.getFilterAttrHolder();

      if(holder == null) {
         holder = FilterAttrFactory.getDefaultAttrHolder(element);
      }

      // Panes are bound to attributes taken from this clone rather than from the element's own
      // holder.
      holder = (FilterAttrHolder) holder.clone();
      FilterPaneHolder pane = new FilterPaneHolder();
      PseudoPane.getPseudoPane();

      for(int i = 0; i < holder.size(); i++) {
         // One attribute may yield several panes, each bound to the same attribute; a SourceAttr,
         // for example, yields clones of src, mcond and mcol in that order.
         FilterPane[] fpane = createFilterPane(holder.getFilterAttr(i), context);

         for(int k = 0; k < fpane.length; k++) {
            fpane[k].setFilterAttr(holder.getFilterAttr(i));
            pane.add(fpane[k]);
         }
      }

      // ready is called only when at least one pane was added.
      if(pane.size() > 0) {
         pane.ready();
      }

      return pane;
   }

   private static FilterPane[] createFilterPane(FilterAttr attr, DesignFilterContext context) {
      return createFilterPane(attr.getName(), context);
   }

   private static FilterPane[] createFilterPane(String name, DesignFilterContext context) {
      // An entry in proto holds either a single prototype pane or an array of them.
      Object pane = proto.get(name);

      if(pane instanceof FilterPane) {
         return createFilterPane((FilterPane) pane, context);
      }
      else if(pane instanceof FilterPane[]) {
         return createFilterPane((FilterPane[]) pane, context);
      }

      // An attribute name with no entry in proto gets a clone of the pseudo pane.
      return createFilterPane(PseudoPane.getPseudoPane(), context);
   }

   /**
    * Cloning keeps the static prototypes from ever receiving a context or attribute, so they can
    * be shared by every holder.
    */
   private static FilterPane[] createFilterPane(FilterPane pane, DesignFilterContext context) {
      FilterPane[] res = new FilterPane[1];
      res[0] = (FilterPane) pane.clone();
      res[0].setContext(context);
      return res;
   }

   private static FilterPane[] createFilterPane(FilterPane[] pane, DesignFilterContext context) {
      FilterPane[] res = new FilterPane[pane.length];

      for(int i = 0; i < res.length; i++) {
         res[i] = (FilterPane) pane[i].clone();
         res[i].setContext(context);
      }

      return res;
   }

   /**
    * Maps an attribute name to its prototype pane or panes.
    */
   private static Hashtable proto = new Hashtable();
   private static SourcePane src = new SourcePane();
   private static ModelColumnSelectionPane mcol = new ModelColumnSelectionPane();
   private static ModelConditionPane mcond = new ModelConditionPane();
   private static FormulaFieldPane form = new FormulaFieldPane();
   private static ConditionFilterPane cond = new ConditionFilterPane();
   private static ColumnSelectionFilterPane col = new ColumnSelectionFilterPane();
   private static TableSummaryPane table = new TableSummaryPane();
   private static DefaultSummaryPane sec = new DefaultSummaryPane();
   private static AggregatePane aggr = new AggregatePane();
   private static OptionAttrPane opt = new OptionAttrPane();

   static {
      proto.put(PseudoAttr.name(), PseudoPane.getPseudoPane());
      proto.put(SourceAttr.name(), new FilterPane[]{
	 src, mcond, mcol
      });
      proto.put(FormulaFieldAttr.name(), form);
      proto.put(ConditionAttr.name(), cond);
      proto.put(ColumnSelectionAttr.name(), col);
      // Table and section summaries each add the option pane after their own pane, and chart
      // summaries reuse the section summary prototype.
      proto.put(TableSummaryAttr.name(), new FilterPane[]{table, opt});
      proto.put(SectionSummaryAttr.name(), new FilterPane[]{sec, opt});
      proto.put(ChartSummaryAttr.name(), new FilterPane[]{sec, opt});
      proto.put(AggregateAttr.name(), aggr);
   }
}
