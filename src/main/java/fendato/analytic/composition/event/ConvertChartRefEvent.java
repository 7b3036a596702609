/*
 * Converts one field of a chart assembly between a dimension and a measure. process reads the
 * assembly name, field name and conversion type stored on the event and copies the last two into
 * fields that the helpers read. It then moves the field between the group and aggregate lists of
 * the chart's aggregate info and strips each binding that still uses the field in its old role. If
 * anything was removed, or a replacement assembly info came with the event, the assembly's changes
 * are processed; otherwise only a chart tree refresh command is sent.
 */
package fendato.analytic.composition.event;

import fendato.analytic.composition.command.RefreshChartTreeCommand;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.ChangedAssemblyList;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.sree.SreeLog;
import fendato.uql.asset.AggregateFormula;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.AggregateRef;
import fendato.uql.asset.GroupRef;
import fendato.uql.viewsheet.ChartVSAssembly;
import fendato.uql.viewsheet.VSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.graph.CandleVSChartInfo;
import fendato.uql.viewsheet.graph.StockVSChartInfo;
import fendato.uql.viewsheet.graph.VSChartAggregateRef;
import fendato.uql.viewsheet.graph.VSChartDimensionRef;
import fendato.uql.viewsheet.graph.VSChartInfo;
import fendato.uql.viewsheet.graph.VSChartRef;
import fendato.uql.viewsheet.graph.VSSelection;
import fendato.uql.viewsheet.internal.ChartVSAssemblyInfo;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * ConvertChartRefEvent.
 */
public class ConvertChartRefEvent extends ChartEvent {
   /**
    * Values for changeType; fixAggregateInfo and sortColumns treat any value other than
    * CONVERT_TO_MEASURE as a conversion to a dimension.
    */
   public static final int CONVERT_TO_MEASURE = 1;
   public static final int CONVERT_TO_DIMENSION = 2;

   /**
    * Constructor.
    */
   public ConvertChartRefEvent() {
      super();
   }

   /**
    * Constructor.
    *
    * @param name      the specified assembly name.
    * @param refName   the name of the ref to convert.
    * @param changeType the conversion type.
    */
   public ConvertChartRefEvent(String name, String refName, int changeType) {
      this();

      put("name", name);
      put("refName", refName);
      // changeType is stored as a string and read back with Integer.parseInt in process, so the
      // parameter must hold a decimal integer or process throws NumberFormatException.
      put("changeType", changeType + "");
   }

   /**
    * Get the event name.
    */
   @Override
   public String getName() {
     return Catalog.getCatalog().getString("Convert Chart Ref");
   }

   /**
    * Get all assemblies to be processed.
    */
   @Override
   public String[] getAssemblies() {
      String name = (String) get("name");
      // Without a name no assembly is reported, and the result is an empty array rather than null.
      return name != null ? new String[] {name} : new String[0];
   }

   /**
    * Process the event.
    * @param rvs the runtime viewsheet.
    * @param cmd the command container.
    * @throws Exception if failed to process the event.
    */
   @Override
   public void process(RuntimeViewsheet rvs, AssetCommand cmd)
      throws Exception
   {
      Viewsheet vs = rvs.getViewsheet();

      if(vs == null) {
         return;
      }

      String name = (String) get("name");
      // The cast requires the name to identify a chart assembly; a null lookup passes the cast and
      // is handled just below.
      final ChartVSAssembly assembly = (ChartVSAssembly) vs.getAssembly(name);
      ViewsheetSandbox box = rvs.getViewsheetSandbox();

      if(assembly == null) {
         SreeLog.print(Catalog.getCatalog()
            .getString("common.composition.assemblyMissing", name), SreeLog.DEBUG);
         return;
      }

      // These fields carry the request to fixAggregateInfo, sortColumns and fixChartInfo, which
      // read them instead of taking parameters, so they must be set before any helper runs.
      refName = (String) get("refName");
      changeType = Integer.parseInt((String) get("changeType"));

      Viewsheet psheet = assembly.getViewsheet();
      String table = assembly.getTableName();
      // A clone of the current info is kept as the before state for createCommands, and the brush
      // selection is read from it, because the live info may be edited below.
      ChartVSAssemblyInfo binfo = (ChartVSAssemblyInfo)
         assembly.getVSAssemblyInfo().clone();
      VSSelection vsel = binfo.getBrushSelection();

      // assembly info not changed, fix chart info in assembly
      ChartVSAssemblyInfo info = (ChartVSAssemblyInfo) get("info");
      // An info passed on the event replaces the assembly's own; without one, the assembly's live
      // info is edited in place.
      boolean update = info != null;

      if (update) {
         fixAggregateInfo(info, psheet, null);
      }

      if(!update) {
         info = (ChartVSAssemblyInfo) assembly.getVSAssemblyInfo();
      }

      fixAggregateInfo(info.getVSChartInfo());
      boolean convert = fixChartInfo(info.getVSChartInfo());
      // A supplied info always counts as a change, even when no field binding was removed.
      convert |= update;

      int updateFlag = 0;

      if(update) {
         // Only a replacement info is installed on the assembly, and the flag it returns is merged
         // into the change flags below.
         updateFlag = assembly.setVSAssemblyInfo(info);
      }

      box.updateAssembly(assembly.getAbsoluteName());

      // change viewsheet, table lens is changed
      VSEventUtil.refreshVSAssembly(rvs, assembly, cmd);

      if(convert) {
         int flag = updateFlag;

         // compare the chart info before change with new chart info in assembly
         flag |= createCommands(binfo, info, cmd);

         // When the lowest bit of the combined flag is set, the chart has a source table and a
         // brush is active, the output is marked changed and the brush is set on the viewsheet
         // while the change is processed.
         if((flag & 1) == 1 && table != null)
         {
            // a brushed table needs the whole tree refreshed
            if(vsel != null && !vsel.isEmpty()) {
               flag |= VSAssembly.OUTPUT_DATA_CHANGED;
               psheet.setBrush(table, assembly);
            }
         }

         try {
            final ChangedAssemblyList clist = createList(true, this, cmd, rvs,
                    getLinkURI());
            box.processChange(name, flag, clist);
            VSEventUtil.execute(rvs, this, name, getLinkURI(), clist, cmd, true);
         }
         finally {
            // The brush set above is cleared in finally, so it is removed even when processing
            // throws.
            psheet.setBrush(table, null);
         }
      }
      else {
         // When nothing changed, the client is only told to refresh its chart tree.
         cmd.addCommand(new RefreshChartTreeCommand());
      }
   }

   /**
    * fix cropping of new selected aggregateRef
    * @param info - the chart info.
    */
   private boolean fixAggregateInfo(VSChartInfo info) {
      // Moves the field named refName between lists: for CONVERT_TO_MEASURE the first group with
      // that name is removed and added as an aggregate of the same data ref with the COUNT_ALL
      // formula; otherwise the first matching aggregate becomes a group. Returns whether a match
      // was found, and true when the chart has no aggregate info.
      boolean find = false;
      fendato.uql.asset.AggregateInfo aggregateInfo = info.getAggregateInfo();

      if(aggregateInfo == null) {
         return true;
      }

      if(changeType == CONVERT_TO_MEASURE) {
         AggregateRef aggregateRef = new AggregateRef();
         int index = 0;
         GroupRef[] groups = aggregateInfo.getGroups();

         for(int i = 0; i < groups.length; i++) {
            if(!Tool.equals(refName, groups[i].getName())) {
               continue;
            }

            aggregateRef.setDataRef(groups[i].getDataRef());
            aggregateRef.setFormula(AggregateFormula.COUNT_ALL);
            index = i;
            find = true;
            break;
         }

         if(find) {
            // The group is removed by the index found in the loop, the new aggregate is appended,
            // and sortColumns then puts the aggregate list in DataRefComparator order instead of
            // insertion order.
            aggregateInfo.removeGroup(index);
            aggregateInfo.addAggregate(aggregateRef);
            info.setAggregateInfo(sortColumns(aggregateInfo));
         }

         return find;
      }

      // CONVERT_TO_DIMENSION
      GroupRef groupRef = new GroupRef();
      int index = 0;
      fendato.uql.asset.AggregateRef[] aggregates = aggregateInfo.getAggregates();

      // remove cropping of new selected aggregateRef
      for(int i = 0; i < aggregates.length; i++) {
         if(!Tool.equals(refName, aggregates[i].getName())) {
            continue;
         }

         groupRef.setDataRef(aggregates[i].getDataRef());
         index = i;
         find = true;
         break;
      }

      if(find) {
         // Same sequence for the other direction: the aggregate is removed by index, the group
         // appended, and the groups sorted.
         aggregateInfo.removeAggregate(index);
         aggregateInfo.addGroup(groupRef);
         info.setAggregateInfo(sortColumns(aggregateInfo));
      }

      return find;
   }

   /**
    * Sorts only the list that the conversion added to: aggregates for CONVERT_TO_MEASURE, groups
    * otherwise. Arrays.asList wraps the array, so Collections.sort reorders it in place; the
    * sorted elements are copied into a new array of the same length and set back on the given
    * info, which is returned.
    */
   private AggregateInfo sortColumns(AggregateInfo info) {
      AggregateInfo nInfo = new AggregateInfo();
      AggregateRef[] aggregates = info.getAggregates();
      GroupRef[] groups = info.getGroups();
      AggregateRef[] nAggregates = new AggregateRef[aggregates.length];
      GroupRef[] nGroups = new GroupRef[groups.length];
      List list;

      if(changeType == CONVERT_TO_MEASURE) {
         list = Arrays.asList(aggregates);
      }
      else {
         list = Arrays.asList(groups);
      }

      Collections.sort(list, new VSEventUtil.DataRefComparator());

      if(changeType == CONVERT_TO_MEASURE) {
         list.toArray(nAggregates);
         info.setAggregates(nAggregates);
      }
      else {
         list.toArray(nGroups);
         info.setGroups(nGroups);
      }

      return info;
   }


   /**
    * fix Cropping of new selected field.
    */
   private boolean fixChartInfo(VSChartInfo info) {
      // Removes each binding of refName that still has the old role and reports whether any was
      // removed. Because && binds tighter than ||, refs already of the target kind are skipped, so
      // converting to a measure keeps aggregate refs with that name and removes dimension refs. X
      // and Y are walked from the last index down so a removal does not shift fields not yet
      // visited.
      boolean find = false;

      // remove cropping of new selected field
      for(int i = info.getXFieldCount() - 1; i > -1; i--) {
         VSChartRef ref = info.getXField(i);

         if(changeType == CONVERT_TO_MEASURE &&
            ref instanceof VSChartAggregateRef ||
            changeType == CONVERT_TO_DIMENSION &&
            ref instanceof VSChartDimensionRef)
         {
            continue;
         }

         if(equalsFieldName(refName, ref)) {
            info.removeXField(i);
            find = true;
         }
      }

      // remove cropping of new selected field
      for(int i = info.getYFieldCount() - 1; i > -1; i--) {
         VSChartRef ref = info.getYField(i);

         if(changeType == CONVERT_TO_MEASURE &&
            ref instanceof VSChartAggregateRef ||
            changeType == CONVERT_TO_DIMENSION &&
            ref instanceof VSChartDimensionRef)
         {
            continue;
         }

         if(equalsFieldName(refName, ref)) {
            info.removeYField(i);
            find = true;
         }
      }

      // The high, low, open and close fields of stock and candle charts are cleared only when
      // converting to a dimension.
      if(changeType == CONVERT_TO_DIMENSION) {
         // remove cropping of new selected field
         if(info instanceof StockVSChartInfo) {
            StockVSChartInfo sinfo = (StockVSChartInfo) info;

            if(sinfo.getHighField() != null &&
               equalsFieldName(refName, sinfo.getHighField()))
            {
               sinfo.setHighField(null);
               find = true;
            }

            if(sinfo.getLowField() != null &&
               equalsFieldName(refName, sinfo.getLowField()))
            {
               sinfo.setLowField(null);
               find = true;
            }

            if(sinfo.getCloseField() != null &&
               equalsFieldName(refName, sinfo.getCloseField()))
            {
               sinfo.setCloseField(null);
               find = true;
            }
         }
         else if(info instanceof CandleVSChartInfo) {
            CandleVSChartInfo sinfo = (CandleVSChartInfo) info;

            if(sinfo.getHighField() != null &&
               equalsFieldName(refName, sinfo.getHighField()))
            {
               sinfo.setHighField(null);
               find = true;
            }

            if(sinfo.getLowField() != null &&
               equalsFieldName(refName, sinfo.getLowField()))
            {
               sinfo.setLowField(null);
               find = true;
            }

            if(sinfo.getOpenField() != null &&
               equalsFieldName(refName, sinfo.getOpenField()))
            {
               sinfo.setOpenField(null);
               find = true;
            }

            if(sinfo.getCloseField() != null &&
               equalsFieldName(refName, sinfo.getCloseField()))
            {
               sinfo.setCloseField(null);
               find = true;
            }
         }
      }

      // Color, shape, size and text bindings are matched by their data ref and cleared for either
      // conversion.
      if(info.getColorField() != null &&
         equalsFieldName(refName, info.getColorField().getDataRef()))
      {
         info.setColorField(null);
         find = true;
      }

      if(info.getShapeField() != null &&
         equalsFieldName(refName, info.getShapeField().getDataRef()))
      {
         info.setShapeField(null);
         find = true;
      }

      if(info.getSizeField() != null &&
         equalsFieldName(refName, info.getSizeField().getDataRef()))
      {
         info.setSizeField(null);
         find = true;
      }

      if(info.getTextField() != null &&
         equalsFieldName(refName, info.getTextField().getDataRef()))
      {
         info.setTextField(null);
         find = true;
      }

      // remove cropping of new selected field
      for(int i = info.getGroupFieldCount() - 1; i >= 0; i--) {
         VSChartRef group = info.getGroupField(i);

         if(equalsFieldName(refName, group)) {
            info.removeGroupField(i);
            find = true;
         }
      }

      return find;
   }

   /**
    * Set from the event parameters at the start of each process call.
    */
   private int changeType;
   private String refName;
}
