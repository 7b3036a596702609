package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.GetChartColumnsCommand;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.graph.GraphUtil;
import fendato.sree.internal.AnalyticEngine;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.ColumnRef;
import fendato.uql.erm.DataRef;
import fendato.uql.viewsheet.VSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.internal.ChartVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSUtil;
import fendato.util.Catalog;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * The command to get ColumnSelection from a specific chart.
 *
 */
public class GetChartColumnsEvent extends ViewsheetEvent {
   /**
    * Default constructor.
    */
   public GetChartColumnsEvent() {
   }

   /**
    * Constructor.
    */
   public GetChartColumnsEvent(String assembly) {
      // The name is kept under the "assembly" key, which process reads back.
      this();
      this.put("assembly", assembly);
   }

   /**
    * Get the event name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Get Chart Columns");
   }

   /**
    * Check if is undoable.
    */
   public boolean isUndoable() {
      return false;
   }

   /**
    * Get all the changed assembly names.
    */
   public String[] getAssemblies() {
      return null;
   }

   /**
    * Process the event. Returns the report entries and the sorted columns
    * of this chart to the client.
    * @param rvs the RuntimeViewsheet the event fired on.
    * @param command the specified AssetCommand.
    */
   public void process(RuntimeViewsheet rvs, AssetCommand command)
      throws Exception
   {
      Viewsheet vs = rvs.getViewsheet();

      if(vs == null) {
         return;
      }

      // The casts assume the named assembly is a VSAssembly whose info is a ChartVSAssemblyInfo.
      VSAssembly assembly = (VSAssembly) vs.getAssembly((String) get("assembly"));
      ChartVSAssemblyInfo info = assembly == null ? null : (ChartVSAssemblyInfo) assembly.getInfo();

      if(info == null) {
         return;
      }

      // entry type of the repository entries to retrieve
      int entryType = 67;

      AnalyticEngine engine = (AnalyticEngine)getAssetRepository();

      if(assembly != null) {
         GetChartColumnsCommand gccmd = new GetChartColumnsCommand();
         // get all reports which can be drawn to the viewsheet
         gccmd.setReports(VSEventUtil.getRepositoryEntries(
            engine, getUser(), "r", entryType, "", null));
         // get all selectable columns
         ChartVSAssemblyInfo cinfo = info;

         ColumnSelection columns =
            GraphUtil.createViewColumnSelection(cinfo.getVSChartInfo());

         // Sorting rewrites this selection in place. Only ColumnRef entries survive, converted
         // with VSUtil.getVSColumnRef; other DataRef kinds are dropped.
         columns = sortColumns(columns);

         gccmd.setColumnSelection(columns);
         command.addCommand(gccmd);
      }
   }

   /**
    * Rebuilds the given selection ordered by attribute name, ignoring case, and returns that same
    * object.
    */
   private ColumnSelection sortColumns(ColumnSelection columns) {
      Vector refs = new Vector();

      for(int i = 0; i < columns.getAttributeCount(); i++) {
         DataRef ref = columns.getAttribute(i);

         if(ref instanceof ColumnRef) {
            refs.add(VSUtil.getVSColumnRef((ColumnRef) ref));
         }
      }

      // Collections.sort is stable, so refs whose attributes differ only in case keep their
      // previous relative order.
      Collections.sort(refs, new DataRefComparator());
      // Clearing must come after the copy into refs, since the refs are read from this same
      // selection.
      columns.clear();

      for(int i = 0; i < refs.size(); i++) {
         columns.addAttribute((DataRef) refs.get(i));
      }

      return columns;
   }

   /**
    * Orders DataRefs by getAttribute() ignoring case, e.g. "amount", then "Region", then "zip".
    * Both arguments must be DataRefs with non-null attributes.
    */
   public static class DataRefComparator implements Comparator {
      public int compare(Object o1, Object o2) {
         DataRef ref1 = (DataRef) o1;
         DataRef ref2 = (DataRef) o2;

         return ref1.getAttribute().compareToIgnoreCase(
            ref2.getAttribute());
      }
   }
}
