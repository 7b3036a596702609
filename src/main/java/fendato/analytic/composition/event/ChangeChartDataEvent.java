/*
 * Applies chart binding changes sent from the browser to a chart assembly. process first fixes the
 * aggregates in the incoming info, then orders dimensions before aggregates, and installs it. It
 * adjusts the shape field for the resulting runtime chart type and emits client commands that
 * compare the old and new info. When the data changed, it drops any existing brush before the
 * sandbox processes the change, all while holding the assembly's monitor.
 */
package fendato.analytic.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.ChangedAssemblyList;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.sree.SreeLog;
import fendato.uql.viewsheet.ChartVSAssembly;
import fendato.uql.viewsheet.VSDimensionRef;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.graph.VSChartAggregateRef;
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
 * This event describes a bindings change event. It is sent from
 * the browser when the user changes the vs chart bindings.
 */
public class ChangeChartDataEvent extends ChartEvent {
   /**
    * No-arg constructor. Used only for serialization.
    */
   public ChangeChartDataEvent() {
   }

   /**
    * Create a event for a selection content change for some assembly.
    */
   public ChangeChartDataEvent(ChartVSAssemblyInfo info) {
      super(info);
   }

   /**
    * Process the selection event on the server.
    */
   @Override
   public void process(RuntimeViewsheet viewsheet, AssetCommand command)
      throws Exception
   {
      ChartVSAssemblyInfo info =
         (ChartVSAssemblyInfo) get("info");
      Viewsheet vs = viewsheet.getViewsheet();

      if(vs == null) {
         return;
      }

      String name = info.getAbsoluteName2();
      ChartVSAssembly assembly = (ChartVSAssembly) vs.getAssembly(name);
      ViewsheetSandbox viewsheetSandbox = viewsheet.getViewsheetSandbox();

      if(assembly == null) {
         SreeLog.print("Assembly is missing: " + name, SreeLog.DEBUG);
         return;
      }

      // Other events that synchronize on the same assembly cannot interleave between reading the
      // old info and processing the change.
      synchronized(assembly) {
         Viewsheet vsheet = assembly.getViewsheet();
         String table = assembly.getTableName();
         // The old info is cloned before the new one is installed, so createCommands can compare
         // before and after and the old brush selection stays readable.
         ChartVSAssemblyInfo oinfo = (ChartVSAssemblyInfo)
            assembly.getVSAssemblyInfo().clone();
         int result = 0;

         fixAggregateInfo(info, vsheet, null);

         // sinfo snapshots info after aggregate fixing but before fixInfo reorders the fields. It
         // is sinfo, not the reordered info, that createCommands compares against oinfo.
         ChartVSAssemblyInfo sinfo = (ChartVSAssemblyInfo) info.clone();

         fixInfo(info, vsheet);

         info.getChartDescriptor();

         result |= assembly.setVSAssemblyInfo(info);

         try {
            viewsheetSandbox.updateAssembly(assembly.getAbsoluteName());
         }
         catch(Exception ex) {
            // failures while updating the assembly are ignored here
         }

         // The chart info is re-read from the assembly after the update, so the chart type and
         // shape fix below act on the installed info.
         info = (ChartVSAssemblyInfo) assembly.getVSAssemblyInfo();
         VSChartInfo cinfo = info.getVSChartInfo();
         int type = getChartType(cinfo);

         fixShapeField(cinfo, type);

         VSEventUtil.refreshVSAssembly(viewsheet, assembly, command);
         result |= createCommands(oinfo, sinfo, command);

         // the lowest bit of the result marks a data change
         boolean hint = (result & 1) == 1;
         VSSelection selections = oinfo.getBrushSelection();

         // The brush is cleared and the chart marked as brush source only when the data bit is set
         // and the old info carried a non-empty brush on a bound table. The finally block resets
         // the source to null.
         if(hint && table != null && selections != null && !selections.isEmpty()) {
            result |= assembly.setBrushSelection(null);
            vsheet.setBrush(table, assembly);
         }

         try {
            ChangedAssemblyList clist =  createList(true, this, command,
               viewsheet, getLinkURI());
            viewsheetSandbox.processChange(name, result, clist);

            VSEventUtil.execute(viewsheet, this, name, getLinkURI(), clist, command, true);
         }
         finally {
            vsheet.setBrush(table, null);
         }
      }
   }

   /**
    * Fixed the temporal and dimension field orders.
    */
   private void fixInfo(ChartVSAssemblyInfo info, Viewsheet vs) {
      // Collections.sort is stable, so each axis keeps the relative order of its dimensions and of
      // its aggregates: x fields [sum A, dim B, avg C, dim D] become [dim B, dim D, sum A, avg C].
      VSChartInfo cinfo = info.getVSChartInfo();
      List xfields = Arrays.asList(cinfo.getXFields());
      List yfields = Arrays.asList(cinfo.getYFields());

      Collections.sort(xfields, new VComparator());
      Collections.sort(yfields, new VComparator());

      // Both axes are cleared and refilled from the sorted lists, so the info holds the same
      // fields in the new order.
      cinfo.removeXFields();
      cinfo.removeYFields();

      for(int i = 0; i < xfields.size(); i++) {
         cinfo.addXField((VSChartRef) xfields.get(i));
      }

      for(int i = 0; i < yfields.size(); i++) {
         cinfo.addYField((VSChartRef) yfields.get(i));
      }
   }

   /**
    * Ensure the aggregates always come after the dimensions.
    */
   private static class VComparator implements Comparator {
      @Override
      public int compare(Object o1, Object o2) {
         // Anything that is not a VSDimensionRef ranks as an aggregate, so the result is -1, 0 or
         // 1, and refs of equal rank tie.
         int v1 = o1 instanceof VSDimensionRef ? 0 : 1;
         int v2 = o2 instanceof VSDimensionRef ? 0 : 1;

         return v1 - v2;
      }
   }

   /**
    * Get the runtime chart type, taken from the first aggregate of the
    * y fields, then of the x fields.
    */
   private int getChartType(VSChartInfo cinfo) {
      boolean separated = cinfo.isSeparatedGraph();

      // updateChartType runs first so that the runtime fields and chart types read below are
      // current.
      cinfo.updateChartType(separated);

      VSChartRef[] xfields = cinfo.getRTXFields();
      VSChartRef[] yfields = cinfo.getRTYFields();

      // A separated graph uses the chart-wide runtime type instead of a per-field one.
      if(separated) {
         return cinfo.getRTChartType();
      }

      for(int i = 0; i < yfields.length; i++) {
         if(yfields[i] instanceof VSChartAggregateRef) {
            return ((VSChartAggregateRef) yfields[i]).getRTChartType();
         }
      }

      for(int i = 0; i < xfields.length; i++) {
         if(xfields[i] instanceof VSChartAggregateRef) {
            return ((VSChartAggregateRef) xfields[i]).getRTChartType();
         }
      }

      // 0 is returned when neither axis holds an aggregate.
      return 0;
   }

   private int getFieldChartType(VSChartAggregateRef ref) {
      int type = ref.getChartType();

      if(type == 0) {
         type = ref.getRTChartType();
      }

      return type;
   }

   /**
    * Get the last ref field.
    */
   private VSChartRef getLastField(VSChartRef[] refs) {
      if(refs == null || refs.length == 0) {
         return null;
      }

      return refs[refs.length - 1];
   }

   /**
    * Get the name of this event.
    */
   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Change chart data");
   }
}
