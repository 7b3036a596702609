/*
 * Turns a brush selection sent by the browser into a VSSelection on a chart assembly and passes it
 * on through the viewsheet. process rebuilds the selection from the chart's data and does no work
 * when it equals the current brush. Otherwise it stores the selection, refreshes the chart and
 * re-executes dependents through the sandbox. The chart is registered as its table's brush source
 * only while that runs.
 */
package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.ChangedAssemblyList;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.command.MessageCommand;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.report.composition.graph.VSDataSet;
import fendato.uql.viewsheet.ChartVSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.graph.VSChartInfo;
import fendato.uql.viewsheet.graph.VSSelection;
import fendato.util.Catalog;
import fendato.util.Tool;

/**
 * This event describes a brush selection event on a chart.
 */
public class BrushEvent extends ViewsheetEvent {
   /**
    * No-arg constructor. Used only for serialization.
    */
   public BrushEvent() {
   }

   /**
    * Create a event for a selection change for some assembly.
    */
   public BrushEvent(String name, String selected) {
      this();

      put("name", name);
      put("selected", selected);
   }

   /**
    * Get the name of the Event.
    */
   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Brush");
   }

   /**
    * Check if this event is undoable.
    */
   @Override
   public boolean isUndoable() {
      return true;
   }

   /**
    * Get the base assembly affected by this event.
    */
   @Override
   public String[] getAssemblies() {
      String name = (String) get("name");
      String selected = (String) get("selected");

      // no base assembly is reported while a brush selection is applied
      if(selected != null && selected.length() > 0) {
         return null;
      }

      // With no selection, the named chart is reported; a null name yields an empty array.
      return name != null ? new String[] { name } : new String[0];
   }

   /**
    * Process the selection event on the server.
    */
   @Override
   public void process(RuntimeViewsheet viewsheet, AssetCommand command)
      throws Exception
   {
      Viewsheet vs = viewsheet.getViewsheet();

      if(vs == null) {
         return;
      }

      ViewsheetSandbox viewsheetSandbox = viewsheet.getViewsheetSandbox();
      String name = (String) get("name");
      // A dotted name addresses a chart inside an embedded viewsheet: for "inner.chart1", vs
      // becomes the assembly "inner" and the chart is looked up as "chart1". The full name is
      // still used for the sandbox data and for change processing.
      int index = name.lastIndexOf(".");
      String absoluteName = name;

      if(index >= 0) {
         vs = (Viewsheet) vs.getAssembly(name.substring(0, index));
         absoluteName = name.substring(index + 1);
      }

      ChartVSAssembly assembly = (ChartVSAssembly) vs.getAssembly(absoluteName);
      // The two data fetches differ only in their last flag, and both go to getVSSelection
      // together with the selected string.
      VSDataSet data = (VSDataSet) viewsheetSandbox.getData(name, false, true, true);
      VSDataSet origData = (VSDataSet) viewsheetSandbox.getData(name, false, true, false);
      // The constructor does not set rangeSelection; it is true only when the stored property is
      // the string "true".
      boolean rangeSelection = "true".equals(this.get("rangeSelection"));
      VSChartInfo info = assembly.getVSChartInfo();
      VSSelection selection = ChartEvent.getVSSelection((String) get("selected"),
         data, origData, rangeSelection, info);
      VSSelection origSelection = assembly.getBrushSelection();
      String table = assembly.getTableName();

      // An unchanged selection is only acknowledged with an OK message, skipping the refresh and
      // the re-execution.
      if(Tool.equals(origSelection, selection)) {
         command.addCommand(new MessageCommand("", MessageCommand.OK));
         return;
      }

      try {
         // Registers this chart as its table's brush source for the update; the finally block
         // resets it to null even when processing throws.
         vs.setBrush(table, assembly);
         int result = assembly.setBrushSelection(selection);
         viewsheetSandbox.updateAssembly(assembly.getAbsoluteName());
         VSEventUtil.refreshVSAssembly(viewsheet, assembly, command);

         ChangedAssemblyList clist = createList(false, this, command,
            viewsheet, getLinkURI());

         viewsheetSandbox.processChange(name, result, clist);
         VSEventUtil.execute(viewsheet, this, name, getLinkURI(), clist, command, true);
      }
      finally {
         vs.setBrush(table, null);
      }
   }
}
