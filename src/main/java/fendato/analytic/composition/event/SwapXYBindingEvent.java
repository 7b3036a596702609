package fendato.analytic.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.ChangedAssemblyList;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.sree.SreeLog;
import fendato.uql.viewsheet.ChartVSAssembly;
import fendato.uql.viewsheet.VSDimensionRef;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.graph.TitleDescriptor;
import fendato.uql.viewsheet.graph.TitlesDescriptor;
import fendato.uql.viewsheet.graph.VSChartInfo;
import fendato.uql.viewsheet.graph.VSChartRef;
import fendato.uql.viewsheet.graph.VSSelection;
import fendato.uql.viewsheet.internal.ChartVSAssemblyInfo;
import fendato.util.Catalog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * SwapXYBindingEvent swap the XY binding of a chart.
 *
 *    <tt>info</tt> the info to set to
 */
public class SwapXYBindingEvent extends ChartEvent {
   /**
    * Create a swap xy binding event.
    */
   public SwapXYBindingEvent() {
   }

   /**
    * Create a swap xy binding event.
    */
   public SwapXYBindingEvent(ChartVSAssemblyInfo info) {
      this();
      put("info", info);
   }

   /**
    * @return the name of this event.
    */
   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Swap XY Binding");
   }

   /**
    * @return the assembly names associated with this event.
    */
   @Override
   public String[] getAssemblies() {
      String name = (String) get("name");
      return name != null ? new String[] { name } : new String[0];
   }

   /**
    * Process this event to do the actual work.
    * @exception Exception when process fails.
    */
   @Override
   public void process(RuntimeViewsheet rvs, AssetCommand command) throws Exception {
      ChartVSAssemblyInfo info = (ChartVSAssemblyInfo) get("info");
      Viewsheet vs = rvs.getViewsheet();

      if(vs == null) {
         return;
      }

      String name = info.getAbsoluteName2();
      ChartVSAssembly assembly =
         (ChartVSAssembly) vs.getAssembly(name);
      ViewsheetSandbox rsb = rvs.getViewsheetSandbox();

      if(assembly != null) {
         Viewsheet nvs = assembly.getViewsheet();
         String tname = assembly.getTableName();
         // The old info is cloned before it is replaced, so createCommands can compare old and new
         // and the old brush selection can be checked.
         ChartVSAssemblyInfo obj =
            (ChartVSAssemblyInfo) assembly.getVSAssemblyInfo().clone();
         fixInfo(info, nvs);
         // changed is a bit mask; bit 1 marks a data change and is tested below.
         int changed = assembly.setVSAssemblyInfo(info);

         rsb.updateAssembly(assembly.getAbsoluteName());
         VSEventUtil.refreshVSAssembly(rvs, assembly, command);
         changed |= createCommands(obj, info, command);

         boolean dataChanged = (changed & 1) == 1;
         VSSelection brush = obj.getBrushSelection();

         // The brush is cleared only when the data changed and the old chart had a non-empty
         // brush.
         if(dataChanged && tname != null && brush != null && !brush.isEmpty()) {
            changed |= assembly.setBrushSelection(null);
            nvs.setBrush(tname, assembly);
         }

         try {
            ChangedAssemblyList list = createList(
               true, this, command, rvs, getLinkURI());
            rsb.processChange(name, changed, list);
            VSEventUtil.execute(rvs, this, name, this.getLinkURI(),
               list, command, true);
         }
         finally {
            // The brush registration for tname is always reset, even when none was set and even
            // when processing throws.
            nvs.setBrush(tname, null);
         }
      }
      else {
         SreeLog.print(Catalog.getCatalog().getString(
            "common.composition.assemblyMissing",
            info == null ? "" : info.getAbsoluteName2()), SreeLog.DEBUG);
      }
   }

   /**
    * Fix the assembly info. The two targets that this method is trying to
    * fix are,
    * 1. move dimensions above measures.
    * 2. swap the x and y titles.
    * @param info new assemblyinfo,
    * @param vs the viewsheet.
    */
   private void fixInfo(ChartVSAssemblyInfo info, Viewsheet vs) {
      // The fields are captured before removeXFields and removeYFields clear them from the chart
      // info.
      VSChartInfo chartInfo = info.getVSChartInfo();
      List oXList =
         Arrays.asList(chartInfo.getXFields());
      List oTYList =
         Arrays.asList(chartInfo.getYFields());

      // for target 1, put dimensions before measures.
      Collections.sort(oXList, new VComparator());
      Collections.sort(oTYList, new VComparator());

      chartInfo.removeXFields();
      chartInfo.removeYFields();

      // The old Y fields become the X fields and the old X fields become the Y fields.
      for(int i = 0; i < oTYList.size(); i++) {
         VSChartRef ref = (VSChartRef) oTYList.get(i);
         chartInfo.addXField(ref);
      }

      for(int i = 0; i < oXList.size(); i++) {
         VSChartRef ref = (VSChartRef) oXList.get(i);
         chartInfo.addYField(ref);
      }

      // for target 2, just swap them.
      TitlesDescriptor tdesc = info.getChartDescriptor().getTitlesDescriptor();
      TitleDescriptor xtitle = tdesc.getXTitleDescriptor();
      TitleDescriptor ytitle = tdesc.getYTitleDescriptor();

      // The X title is saved before it is overwritten, so the two titles are exchanged.
      String xs = xtitle.getTitle();
      xtitle.setTitle(ytitle.getTitle());
      ytitle.setTitle(xs);
   }

   /**
    * VComparator, orders dimensions before measures.
    */
   private static class VComparator implements Comparator {
      @Override
      public int compare(Object o1, Object o2) {
         // Any ref that is not a VSDimensionRef, including null, ranks with the measures. The
         // result is -1, 0 or 1.
         int i1 = (o1 instanceof VSDimensionRef) ? 0 : 1;
         int i2 = (o2 instanceof VSDimensionRef) ? 0 : 1;

         return i1 - i2;
      }
   }
}
