/*
 * Resets a chart assembly to an empty binding while keeping its source, its aggregate settings and
 * its ad hoc flag, then pushes the change through the sandbox. process snapshots the previous
 * info, refreshes the assembly and builds a cleared copy. createCommands compares the old and new
 * info, and the new info is installed. If a brush selection existed and the change flags contain
 * bit 1, the brush is set on the containing viewsheet during change processing and is removed
 * again in the finally block.
 */
package fendato.analytic.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.ChangedAssemblyList;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.sree.SreeLog;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.SourceInfo;
import fendato.uql.viewsheet.ChartVSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.graph.ChartDescriptor;
import fendato.uql.viewsheet.graph.DefaultVSChartInfo;
import fendato.uql.viewsheet.graph.LegendsDescriptor;
import fendato.uql.viewsheet.graph.TitleDescriptor;
import fendato.uql.viewsheet.graph.TitlesDescriptor;
import fendato.uql.viewsheet.graph.VSChartInfo;
import fendato.uql.viewsheet.graph.VSSelection;
import fendato.uql.viewsheet.internal.ChartVSAssemblyInfo;
import fendato.util.Catalog;

/**
 * Clear the data binding of a chart.
 *
 */
public class ClearChartDataEvent extends ChartEvent  {
   /**
    * Process the event. This method will clear the chart data.
    */
   @Override
   public void process(RuntimeViewsheet rvs, AssetCommand command)
         throws Exception
   {
      String name = (String) get("name");
      Viewsheet vs = rvs.getViewsheet();

      if(vs == null) {
         return;
      }

      ChartVSAssembly assembly = (ChartVSAssembly) vs.getAssembly(name);
      ViewsheetSandbox vbox = rvs.getViewsheetSandbox();

      if(assembly == null) {
         SreeLog.print("Assembly is missing: " + name, SreeLog.DEBUG);
         return;
      }

      Viewsheet box = assembly.getViewsheet();
      String tname = assembly.getTableName();
      // The snapshot is cloned before any change, so createCommands can compare old and new info
      // and the old brush selection stays readable.
      ChartVSAssemblyInfo prevInfo = (ChartVSAssemblyInfo)
         assembly.getVSAssemblyInfo().clone();
      VSChartInfo pvinfo = prevInfo.getVSChartInfo();
      VSSelection oselection = prevInfo.getBrushSelection();

      try {
         // A failed cache refresh is ignored so the data can still be cleared.
         vbox.updateAssembly(assembly.getAbsoluteName());
      }
      catch(Exception ex) {
         // ignore refresh assembly cache error
      }

      VSEventUtil.refreshVSAssembly(rvs, assembly, command);

      // The new info is a clone of the snapshot, not the live info, and loses its brush, drill,
      // predefined aggregate, cube and zoom state.
      ChartVSAssemblyInfo info = (ChartVSAssemblyInfo) prevInfo.clone();
      info.setBrushSelection(null);
      info.setDrillBoxInfo(null);
      info.setPredefinedAggregateInfo(null);
      info.setXCube(null);
      info.setZoomSelection(null);
      VSChartInfo vinfo = new DefaultVSChartInfo();
      SourceInfo sinfo = prevInfo.getSourceInfo();
      info.setSourceInfo(sinfo == null ? null : sinfo);
      ChartDescriptor desc = info.getChartDescriptor();
      TitlesDescriptor tdesc = desc == null ? null : desc.getTitlesDescriptor();

      if(desc != null) {
         LegendsDescriptor ldesc = desc.getLegendsDescriptor();

         if(ldesc != null) {
            // The legend size and the axis titles are reset so that nothing derived from the old
            // binding remains.
            ldesc.setPreferredSize(null);
         }
      }

      if(tdesc != null) {
         TitleDescriptor xdesc = tdesc.getXTitleDescriptor();
         TitleDescriptor ydesc = tdesc.getYTitleDescriptor();

         if(xdesc != null) {
            xdesc.setTitle(null);
         }

         if(ydesc != null) {
            ydesc.setTitle(null);
         }
      }

      // The fresh chart info takes only the pre-aggregate and aggregate info and the ad hoc flag
      // from the old one; all other bindings are dropped.
      if(pvinfo != null) {
         AggregateInfo pinfo = pvinfo.getPreAggregateInfo();
         AggregateInfo ainfo = pvinfo.getAggregateInfo();
         vinfo.setPreAggregateInfo(pinfo);
         vinfo.setAggregateInfo(ainfo);
         vinfo.setAdHocEnabled(pvinfo.isAdHocEnabled());
      }

      info.setVSChartInfo(vinfo);
      int ckresult = 0;
      int result = createCommands(prevInfo, info, command);

      // The change flags are ORed together, so a result of 1 with 0 from setVSAssemblyInfo gives
      // 1.
      ckresult = result | assembly.setVSAssemblyInfo(info);

      // When bit 1 is set and a non-empty brush existed, bit 2 is added (1 becomes 3) and the
      // brush is set on the table so processChange keeps it.
      if((ckresult & 1) == 1
         && tname != null && oselection != null && !oselection.isEmpty()) {
         // ensure brush is retained
         ckresult |= 2;
         box.setBrush(tname, assembly);
      }

      try {
         ChangedAssemblyList clist = createList(true, this, command, rvs,
            getLinkURI());
         vbox.processChange(name, ckresult, clist);
         VSEventUtil.execute(rvs, this, name, getLinkURI(), clist,
            command, true);
      }
      finally {
         // The brush is removed in finally even if processing or execution throws.
         box.setBrush(tname, null);
      }
   }

   /**
    * Get the name of this event.
    * @return the event name.
    */
   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Clear chart data");
   }
}
