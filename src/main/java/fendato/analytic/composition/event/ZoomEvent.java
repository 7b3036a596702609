package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.graph.aesthetic.VisualModel;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.ChangedAssemblyList;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.command.MessageCommand;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.report.composition.graph.VGraphPair;
import fendato.report.composition.graph.VSDataSet;
import fendato.uql.viewsheet.ChartVSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.graph.VSChartInfo;
import fendato.uql.viewsheet.graph.VSSelection;
import fendato.util.Catalog;

/**
 * ZoomEvent zooms in/out a chart.
 *
 *    <tt>name</tt> the name of the chart assembly.<br>
 *    <tt>selected</tt> the selected values to zoom to.
 */
public class ZoomEvent extends ViewsheetEvent {
   /**
    * Create a zoom event.
    */
   public ZoomEvent() {
   }

   /**
    * Create a zoom event.
    */
   public ZoomEvent(String name, String selected) {
      this();
      put("name", name);
      put("selected", selected);
   }

   /**
    * @return the name of this event.
    */
   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Zoom");
   }

   /**
    * Check if this event needs undo support.
    */
   @Override
   public boolean isUndoable() {
      return true;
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
   public void process(RuntimeViewsheet rvs, AssetCommand command)
      throws Exception
   {
      Viewsheet vs = rvs.getViewsheet();

      if(vs == null) {
         return;
      }

      ViewsheetSandbox rsb = rvs.getViewsheetSandbox();
      // The name must be present, because it is dereferenced right away.
      String name = (String) get("name");
      int index = name.lastIndexOf(".");
      // name of the chart within its (possibly embedded) viewsheet
      String aname = name;

      // A dotted name addresses a chart inside an embedded viewsheet. "Outer.Chart1" looks up
      // "Outer" and then "Chart1" within it. The sandbox calls below still use the full name.
      if(index >= 0) {
         vs = (Viewsheet) vs.getAssembly(name.substring(0, index));
         aname = name.substring(index + 1);
      }

      ChartVSAssembly assembly = (ChartVSAssembly) vs.getAssembly(aname);
      VSSelection selected = assembly.getBrushSelection();
      String tname = assembly.getTableName();
      int changed = 0;

      try {
         // clear the brush selection before zooming
         if(selected != null && !selected.isEmpty()) {
            changed |= assembly.setBrushSelection(null);
            vs.setBrush(tname, assembly);
         }

         // The categorical model is taken before the zoom and handed back below only when a zoom
         // selection was made.
         VGraphPair pair = rsb.getVGraphPair(name);
         VisualModel vmodel = null;

         if(pair != null) {
            vmodel = pair.getCategoricalModel();
         }

         // Data is read twice, with only the last flag differing, and both reads feed the
         // selection lookup.
         VSDataSet data = (VSDataSet) rsb.getData(name, false, true, true);
         VSDataSet fulldata = (VSDataSet)
            rsb.getData(name, false, true, false);
         // Only the exact string "true" turns on range selection.
         boolean rangeSelection = "true".equals(get("rangeSelection"));
         VSChartInfo info = assembly.getVSChartInfo();
         VSSelection mouseSel = ChartEvent.getVSSelection((String) get("selected"), data, fulldata, rangeSelection, info);

         changed |= assembly.setZoomSelection(mouseSel);
         rsb.updateAssembly(assembly.getAbsoluteName());
         VSEventUtil.refreshVSAssembly(rvs, assembly, command);

         ChangedAssemblyList list = createList(
            false, this, command, rvs, getLinkURI());
         rsb.processChange(name, changed, list);
         VSEventUtil.execute(rvs, this, name, this.getLinkURI(),
            list, command, true);

         if(mouseSel != null && !mouseSel.isEmpty()) {
            rsb.getVGraphPair(name, vmodel);
         }
      }
      finally {
         // make sure messages are cleared
         command.addCommand(new MessageCommand("", MessageCommand.OK));
         // The brush registration is always reset on the viewsheet holding the chart, even when
         // none was set and even when zooming throws.
         vs.setBrush(tname, null);
      }
   }
}
