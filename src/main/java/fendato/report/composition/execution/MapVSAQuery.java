package fendato.report.composition.execution;

import fendato.report.TableLens;
import fendato.report.map.MapLayer;
import fendato.report.map.MapTableLens;
import fendato.uql.ColumnSelection;
import fendato.uql.ConditionList;
import fendato.uql.XTable;
import fendato.uql.asset.AggregateFormula;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.AggregateRef;
import fendato.uql.asset.GroupRef;
import fendato.uql.asset.SourceInfo;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.erm.DataRef;
import fendato.uql.viewsheet.ChartVSAssembly;
import fendato.uql.viewsheet.MapVSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.internal.MapVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSMapInfo;
import fendato.uql.viewsheet.internal.VSUtil;
import fendato.util.Catalog;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/**
 * MapVSAQuery defines the query for MapVSA.
 *
 */
public class MapVSAQuery extends DataVSAQuery implements SelectionVSAQuery {
   /**
    * Create a MapVSAQuery.
    * @param box the viewsheet sandbox object.
    * @param vname the specified map name.
    * @param detail true if to show detail.
    */
   public MapVSAQuery(ViewsheetSandbox box, String vname, boolean detail)
      throws Exception
   {
      super(box, vname, detail);
   }

   /**
    * Get the default column selection for this table. This column selection
    * is used as a starting point for shared table data source for this query.
    */
   @Override
   public ColumnSelection getDefaultColumnSelection() throws Exception {
      MapVSAssembly assembly = (MapVSAssembly) getAssembly();
      Worksheet ws = getWorksheet();

      if(ws == null) {
         return new ColumnSelection();
      }

      SourceInfo src = assembly.getSourceInfo();
      String tname = src == null || src.isEmpty() ? null: src.getSource();

      // A selection table name, when selection is enabled, replaces the source table name even if
      // the source is empty.
      if(assembly.isSelectionEnabled()) {
         tname = assembly.getSelectionTableName();
      }

      if(tname == null || tname.length() == 0) {
         return new ColumnSelection();
      }

      TableAssembly table = ws.getVSTableAssembly(tname);

      if(table == null) {
         throw new RuntimeException(
            Catalog.getCatalog().getString("em.vsMap.mapError", tname));
      }

      return table.getColumnSelection(true);
   }

   /**
    * Get the list of required tables.
    */
   @Override
   public TableAssembly[] getMVTables() throws Exception {
      MapVSAssembly massembly = (MapVSAssembly) getAssembly();
      SourceInfo src = massembly.getSourceInfo();
      MapVSAssemblyInfo massemblyInfo =
         massembly.getMapInfo();
      boolean noSrc = src == null || src.isEmpty();

      if(noSrc) {
         // With no source this returns null, while a missing table below yields an empty array.
         return null;
      }

      boolean selectionTarget = massembly.isSelectionEnabled();

      // An aggregated map that is not a selection target needs one table per geography column. A
      // null table is skipped, so the array can be shorter than the column list.
      if(isAggregated() && !selectionTarget) {
         List geoCol = massemblyInfo.getGeographyColumns();
         List mvtables = new ArrayList();

         for(int i = 0; i < geoCol.size(); i++) {
            TableAssembly table = getTableAssembly(true, i);

            if(table != null) {
               mvtables.add(table);
            }
         }

         TableAssembly[] ret = new TableAssembly[mvtables.size()];
         mvtables.toArray(ret);
         return ret;
      }
      else {
         // -1 means no layer grouping, so a single table is returned.
         TableAssembly table = getTableAssembly(true, -1);

         if(table == null) {
            return new TableAssembly[0];
         }

         return new TableAssembly[] { table };
      }
   }

   /**
    * Get base table assembly.
    * @param normalize true to create a normalized table.
    * @param index the geography layer index to aggregate up to, or -1.
    */
   public TableAssembly getTableAssembly(boolean normalize, int index)
      throws Exception
   {
      MapVSAssembly massembly = (MapVSAssembly) getAssembly();
      MapVSAssemblyInfo massemblyInfo =
         massembly.getMapInfo();
      Worksheet ws = getWorksheet();
      Viewsheet vs = getViewsheet();

      if(ws == null) {
         return null;
      }

      SourceInfo src = massembly.getSourceInfo();
      String tname = src == null || src.isEmpty() ? null: src.getSource();
      boolean selectionTarget = massembly.isSelectionEnabled();

      if(selectionTarget) {
         tname = massembly.getSelectionTableName();
      }

      if(tname == null || tname.length() == 0) {
         return null;
      }

      TableAssembly base = ws.getVSTableAssembly(tname);

      if(base == null) {
         throw new RuntimeException(
            Catalog.getCatalog().getString("em.vsMap.mapError", tname));
      }

      String ntname = box.getNextTable(base, vname);

      // Each geography layer gets its own table copy with an "_index" suffix, so that the
      // per-layer copies added to the worksheet below never share a name. For example, index 2
      // appends "_2" to the next table name.
      if(isAggregated() && index >= 0) {
         ntname = ntname + "_" + index;
      }

      // The copy is changed from here on, so the worksheet's base table keeps its own conditions
      // and aggregates.
      base = (TableAssembly) base.copyAssembly(ntname);
      ColumnSelection cols = base.getColumnSelection(false);

      if(isShowingDetail()) {
         // if showing detail, change conditions for target table, if any
         ConditionList clist = massembly.getDetailConditionList();

         // make sure condition is intact
         if(clist != null && clist.getSize() > 0) {
            // Rewrites the detail conditions against the copy's columns before they are set as
            // pre-runtime conditions.
            clist = VSUtil.normalizeConditionList(cols, clist);
         }

         base.setPreRuntimeConditionList(clist);
      }
      // if not show detail, use pre-defined aggregates and dimension (if any)
      else if(isAggregated() && index >= 0) {
         // temp map info for aggregate
         VSMapInfo tinfo = new VSMapInfo(massemblyInfo, vs);
         Enumeration maps = tinfo.getLayers();
         AggregateInfo ainfo = new AggregateInfo();

         // Groups on the geography columns of layers 0 through index, inclusive. For example,
         // index 1 groups by the first two layers, so each layer's table aggregates up to that
         // layer's level.
         for(int i = 0; maps != null && maps.hasMoreElements() && i <= index;
             i++)
         {
            DataRef ref = tinfo.getGeographyColumn((MapLayer) maps.nextElement());
            ainfo.addGroup(new GroupRef(ref));
         }

         int acnt = 0;

         // if normalizing, all pre-defined aggregates included
         if(normalize) {
            AggregateInfo ainfo2 = massembly.getPredefinedAggregateInfo();

            for(int i = 0; ainfo2 != null && i < ainfo2.getAggregateCount(); i++)
            {
               ainfo.addAggregate(
                  (AggregateRef) ainfo2.getAggregate(i).clone());
            }
         }

         // if none of the aggregate retrieved from AggregateInfo, use data
         // source ref from map info
         if(ainfo.getAggregateCount() == 0) {
            DataRef col = tinfo.getAggregateColumn();
            DataRef agg = tinfo.getSecondaryColumn();
            AggregateFormula formula =
               AggregateFormula.getFormula(tinfo.getAggregateFormula());

            ainfo.addAggregate(new AggregateRef(col, agg, formula));
         }

         normalizeAggregates(ainfo, cols);
         base.setAggregateInfo(ainfo);
      }

      // Brushing from a chart is applied only to the runtime table. Normalized, detail and
      // selection-target tables never carry the brush.
      if(!normalize && !detail && !selectionTarget) {
         ChartVSAssembly chart = box.getBrushingChart(vname);

         // keep brush from chart for toggling data only, need to perform
         // selection for selecting data
         if(chart != null) {
            setBrushSelection(chart, base);
         }
      }

      normalizeTable(base);
      ws.addAssembly(base);
      return base;
   }

   /**
    * Check if the map is aggregated.
    */
   public boolean isAggregated() {
      MapVSAssemblyInfo massemblyInfo =
         ((MapVSAssembly) getAssembly()).getMapInfo();
      VSMapInfo tinfo = new VSMapInfo(massemblyInfo, getViewsheet());
      DataRef col = tinfo.getAggregateColumn();
      AggregateFormula aggregate =
         AggregateFormula.getFormula(tinfo.getAggregateFormula());

      // The map counts as aggregated only outside detail view and when both the aggregate column
      // and a known formula are present.
      return !isShowingDetail() && col != null && aggregate != null;
   }

   /**
    * Get the row table for this query.
    */
   @Override
   public TableLens getTableLens() throws Exception {
      return getTableLens(-1);
   }

   private TableLens getTableLens(int index) throws Exception {
      // Building the assembly and running it are done under the query lock, so concurrent calls do
      // not interleave.
      synchronized(getLock()) {
         TableAssembly base = getTableAssembly(false, index);

         if(base == null) {
            return null;
         }

         return getTableLens(base);
      }
   }

   /**
    * Get the data object for this query.
    */
   @Override
   public Object getData() throws Exception {
      if(!isAggregated()) {
         return getTableLens(-1);
      }

      MapVSAssemblyInfo massemblyInfo =
         ((MapVSAssembly) getAssembly()).getMapInfo();
      List geoCol = massemblyInfo.getGeographyColumns();
      final TableLens[] tables = new TableLens[geoCol.size()];

      // Every layer's table is computed here, before the provider is returned. Index i matches
      // geography column i, and an index outside that range throws.
      for(int i = 0; i < geoCol.size(); i++) {
         tables[i] = getTableLens(i);
      }

      return new MapTableLens.DataProvider() {
         @Override
         public TableLens getTableLens(int index) {
            return tables[index];
         }
      };
   }

   /**
    * Refresh selection value.
    */
   @Override
   public void refreshViewSelectionValue() throws Exception {
   }

   /**
    * Refresh selection value based on the query result.
    */
   @Override
   public void refreshSelectionValue(XTable t, Map valueMap, Map labelMap,
                                     Map selectionMap)
      throws Exception
   {
   }
}
