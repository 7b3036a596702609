/*
 * MapTableLens flattens the data of several map layers into one three-column table (name, value,
 * feature) with a single header row. The main constructor walks every bound layer, parameter
 * layers first and then the map's own layers, and decides from the zoom level which layers take
 * part. For each chosen layer it builds a data table, either from the DataProvider or by grouping
 * the summary table on the geography keys gathered so far, and wraps it in a LayerTableLens. init
 * then totals the data rows, and getObject, getLayer, getLayerRow and isBound map a flat row to a
 * layer table by subtracting each table's data row count in order. parseXML and writeXML save and
 * restore the layer, the row count and the layer tables.
 */
package fendato.report.map;

import fendato.report.TableDataDescriptor;
import fendato.report.TableFilter;
import fendato.report.TableLens;
import fendato.report.filter.Formula;
import fendato.report.filter.HighlightGroup;
import fendato.report.filter.SortFilter;
import fendato.report.filter.SummaryFilter;
import fendato.report.internal.Util;
import fendato.report.internal.binding.BaseField;
import fendato.report.internal.table.MappedDataDescriptor;
import fendato.report.internal.table.XTableLens;
import fendato.report.lens.AbstractTableLens;
import fendato.uql.erm.DataRef;
import fendato.uql.util.XEmbeddedTable;
import fendato.uql.util.XMapInfo;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.awt.geom.Rectangle2D;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This table keeps track of all data for the map.
 *
 */
public class MapTableLens extends AbstractTableLens implements XMLSerializable {
   /**
    * Data provider interface, for MapTableLens to retrieve the data
    * of a layer.
    */
   public static interface DataProvider {
      /**
       * Get the table lens containing data of the specified map layer.
       * @param idx index of the specified layer.
       */
      public TableLens getTableLens(int idx);
   }

   /**
    * Leaves tables and layer unset; the row accessors read tables, so parseXML must run before
    * them.
    */
   public MapTableLens(XMapInfo info) {
      this.info = info;
   }

   public MapTableLens(XMapInfo info, TableLens summary, DataProvider provider) {
      this(info);
      // The zoom level falls back from the normalized level to the raw level and then to 1, so a
      // zero never reaches the threshold tests; normalized 0 and raw 0 give 1.
      int pcount = info.getGeographyParameterCount();
      double zoomLevel = info.getNormalizedZoomLevel();
      zoomLevel = (zoomLevel == 0) ? info.getZoomLevel() : zoomLevel;
      zoomLevel = (zoomLevel == 0) ? 1 : zoomLevel;

      // add the parameter columns to the data table
      if(pcount > 0 && provider == null) {
         MapFeature[] params = new MapFeature[pcount];
         Enumeration gparams = info.getGeographyParameters();
         int idx = 0;

         while(gparams.hasMoreElements()) {
            params[idx] = (MapFeature) gparams.nextElement();
            idx++;
         }

         summary = new MapParameterTable(summary, params);
      }

      this.summary = summary;
      Rectangle2D bounds = info.getViewRectangle();
      ArrayList list = new ArrayList();
      ArrayList keys = new ArrayList();
      // Index of the aggregate column in the summary, or no measure at all when there is no
      // summary.
      int[] vmeasures = summary == null ? new int[0] :
         new int[] {Util.findColumn(summary, info.getAggregateColumn())};
      // Integer.MAX_VALUE here means no layer passes either test below, so the table ends up with
      // no layer tables.
      int firstlayer = getFirstVisibleLayer();
      Iterator counter = new AllBoundLayersIterator();
      int lidx = 0;

      while(counter.hasNext()) {
         MapLayer layer = (MapLayer) counter.next();
         DataRef gref = null;

         // A parameterized layer is keyed by its name, which matches the header MapParameterTable
         // reports for that layer's parameter column.
         if(info.isParameterized(layer)) {
            gref = new BaseField(layer.getName());
         }
         else {
            gref = info.getGeographyColumn(layer);
         }

         // The key is added even for layers that are skipped, so the grouping for layer n uses the
         // keys of layers 0 through n.
         keys.add(gref);

         // A layer is used if it is at or after the first visible layer, visible, and its
         // threshold is not above the zoom. The first visible layer is always used; with
         // firstlayer 2, layers 0 and 1 are skipped and layer 2 is taken regardless.
         if((lidx >= firstlayer && info.isLayerVisible(layer) &&
            !(layer.getZoomThreshold() > zoomLevel)) || lidx == firstlayer) {
            TableLens vtable = null;

            if(provider != null) {
               // Provider indexes leave out the parameter layers: with pcount 2, lidx 3 asks for
               // provider index 1, and lidx below 2 gets no table.
               vtable = lidx < pcount ? null : provider.getTableLens(lidx - pcount);

               // An empty table stands in so every LayerTableLens receives a non-null table.
               if(vtable == null) {
                  // make an empty table
                  XEmbeddedTable table = new XEmbeddedTable(new String[0],
                                                            new Object[0][0]);
                  vtable = new XTableLens(table);
               }

               // add the parameter columns to the data table
               if(pcount > 0) {
                  MapFeature[] params = new MapFeature[pcount];
                  Enumeration gparams = info.getGeographyParameters();
                  int idx = 0;

                  while(gparams.hasMoreElements()) {
                     params[idx] = (MapFeature) gparams.nextElement();
                     idx++;
                  }

                  vtable = new MapParameterTable(vtable, params);
               }
            }
            else {
               //areas possibly contain multiple values at any level
               int[] mcols = new int[keys.size()];

               for(int i = 0; i < keys.size(); i++) {
                  mcols[i] = Util.findColumn(summary, (DataRef) keys.get(i));
               }

               // there is more the one value for this layer level
               // combine the measures into one value
               SortFilter filter = new SortFilter(summary, mcols);
               Formula formula = Util.createFormula(filter, info.getAggregateFormula());
               vtable = new SummaryFilter(filter, mcols, vmeasures, new Formula[] {formula}, null, true);
            }

            // Only the first visible layer can get here with a threshold above the zoom. A feature
            // in the view bounds is kept when its display weight times the threshold is at most
            // the zoom: threshold 4 and zoom 2 keep weight 0.5 (2) but drop 0.75 (3).
            if(layer.isPointType() && layer.getZoomThreshold() > zoomLevel) {
               // make just the points appear using a select area filter
               ArrayList selected = new ArrayList();
               Enumeration nfeatures = layer.getFeatures(bounds);

               while (nfeatures.hasMoreElements()) {
                  MapFeature feature = (MapFeature) nfeatures.nextElement();

                  if(feature.getDisplayWeight() * layer.getZoomThreshold()
                     <= zoomLevel)
                  {
                     selected.add(feature);
                  }
               }

               // A point layer with no qualifying feature adds no table.
               if (selected.size() > 0) {
                  list.add(new LayerTableLens(selected, vtable, layer, info));
               }
            }
            else {
               list.add(new LayerTableLens(vtable, layer, info));
               // The last layer added through this branch becomes the header layer and the
               // reference level for getHighlightLevel.
               this.layer = layer;
            }
         }

         lidx++;
      }

      LayerTableLens[] tables = new LayerTableLens[list.size()];
      list.toArray(tables);
      this.tables = tables;
      // init must run after tables is assigned, since it counts their rows.
      init();
   }

   /**
    * Create from data table, XMapInfo, and layer definitions.
    */
   public MapTableLens(XMapInfo info, TableLens summary) {
      this(info, summary, null);
   }

   /**
    * Builds from layer tables that are already made; summary stays null, so getDescriptor falls
    * back to the inherited descriptor.
    */
   public MapTableLens(LayerTableLens[] tables, XMapInfo info, MapLayer layer)
   {
      this.tables = tables;
      this.info = info;
      this.layer = layer;

      init();
   }

   private void init() {
      // Starts at 1 for this table's own header row and adds each table's data rows. Tables of 5
      // and 3 rows, each with one header row, give 1 + 4 + 2 = 7.
      rowCount = 1;

      for(int i = 0; i < tables.length; i++) {
         rowCount += tables[i].getRowCount() - tables[i].getHeaderRowCount();
      }
   }

   @Override
   public int getHeaderRowCount() {
      return 1;
   }

   @Override
   public int getHeaderColCount() {
      return 0;
   }

   @Override
   public int getTrailerRowCount() {
      return 0;
   }

   @Override
   public int getTrailerColCount() {
      return 0;
   }

   @Override
   public Class getColType(int col) {
      Class type = null;

      if(col == 0) {
         type = String.class;
      }
      else if(col == 1) {
         if(tables.length > 0) {
            type = tables[0].getColType(tables[0].getValueColumn());
         }
         else {
            type = Number.class;
         }
      }
      else if(col == 2) {
         type = MapFeature.class;
      }

      return type;
   }

   public int getColCount() {
      // 3 columns name, value, feature
      return 3;
   }

   /**
    * The row is found by subtracting data row counts table by table. With tables of 4 and 2 data
    * rows, r = 6 becomes 5, then 1 after the first table, and is read from the second table at row
    * 1 + its header count. A row past the end gives null.
    */
   public Object getObject(int r, int c) {
      Object value = null;

      if(r != 0) {
         r -= getHeaderRowCount();

         for(int i = 0; i < tables.length; i++) {
            if(r < tables[i].getRowCount() - tables[i].getHeaderRowCount()) {
               int lrow = r + tables[i].getHeaderRowCount();

               if(c == 0) {
                  value = tables[i].getObject(lrow, tables[i].getNameColumn());
               }
               else if(c == 1) {
                  value = tables[i].getObject(lrow, tables[i].getValueColumn());
               }
               else if(c == 2) {
                  value = tables[i].getObject(lrow, tables[i].getFeatureColumn());
               }

               break;
            }

            r -= tables[i].getRowCount() - tables[i].getHeaderRowCount();
         }
      }
      else {
         if(c == 0) {
            value = "Name";
         }
         else if(c == 1) {
            if(tables.length > 0) {
               // The value header comes from the first table's header row, so it shows that
               // table's value column name.
               value = tables[0].getObject(0, tables[0].getValueColumn());
            }
            else {
               value = "Value";
            }
         }
         else if(c == 2) {
            value = "Feature";
         }
      }

      return value;
   }

   public int getRowCount() {
      return rowCount;
   }

   public XMapInfo getXMapInfo() {
      return info;
   }

   public MapLayer getLayer() {
      return layer;
   }

   /**
    * Get the map layer for the specified row on the table.
    * @param r the specified row.
    * @return map layer for the specified row, the map layer if the row is
    * the header, <tt>null</tt> if the row is out of range.
    */
   public MapLayer getLayer(int r) {
      // Uses the same row walk as getObject, returning the owning table's layer.
      MapLayer ly = null;

      if(r != 0) {
         r -= getHeaderRowCount();

         for(int i = 0; i < tables.length; i++) {
            if(r < tables[i].getRowCount() - tables[i].getHeaderRowCount()) {
               ly = tables[i].getLayer();
               break;
            }

            r -= tables[i].getRowCount() - tables[i].getHeaderRowCount();
         }
      }
      else {
         ly = layer;
      }

      return ly;
   }

   public LayerTableLens getLayerTable(String layer) {
      // Linear search by layer name; the first match wins.
      for(int i = 0; i < tables.length; i++) {
         if(tables[i].getLayer().getName().equals(layer)) {
            return tables[i];
         }
      }

      return null;
   }

   /**
    * Get the layer table row for the specified map table row.
    * @param r the specified row.
    * @return layer table row, or the given row if it is not in any layer table.
    */
   public int getLayerRow(int r) {
      // The result is a row within whichever table holds r; getLayer(r) tells which one. Row 0 and
      // rows past the end come back unchanged.
      if(r != 0) {
         int row = r - getHeaderRowCount();

         for(int i = 0; i < tables.length; i++) {
            if(row < tables[i].getRowCount() - tables[i].getHeaderRowCount()) {
               return row + tables[i].getHeaderRowCount();
            }

            row -= tables[i].getRowCount() - tables[i].getHeaderRowCount();
         }
      }

      return r;
   }

   @Override
   public void parseXML(Element root) throws Exception {
      // The layer attribute is resolved through MapLayerManager, and rowCount is taken as written
      // rather than recomputed by init. Each layer table is built with this table's info, so info
      // must already be set.
      int lvl = Integer.parseInt(Tool.getAttribute(root, "layer"));
      layer = MapLayerManager.getManager().getLayer(lvl);
      rowCount = Integer.parseInt(Tool.getAttribute(root, "rowCount"));
      NodeList list = Tool.getChildNodesByTagName(root, "layerTable");
      tables = new LayerTableLens[list.getLength()];

      for(int i = 0; i < list.getLength(); i++) {
         Element elem = (Element) list.item(i);
         tables[i] = new LayerTableLens(info);
         tables[i].parseXML(elem);
      }
   }

   @Override
   public void writeXML(PrintWriter writer) {
      // layer must be set, since its id is written as an attribute.
      writer.print("<mapTable layer=\"");
      writer.print(layer.getId());
      writer.print("\" ");
      writer.print("rowCount=\"");
      writer.print(rowCount);
      writer.println("\">");

      for(int i = 0; i < tables.length; i++) {
         tables[i].writeXML(writer);
      }

      writer.println("</mapTable>");
   }

   /**
    * Get the index of the last visible polygon layer at the current zoom
    * level, or else of the first visible layer above the zoom level.
    */
   private int getFirstVisibleLayer() {
      // Walks layers in the same order as the constructor, so the index returned matches lidx
      // there.
      Iterator counter = new AllBoundLayersIterator();
      int last = -1;
      int idx = 0;
      double zoomLevel = info.getNormalizedZoomLevel();
      zoomLevel = (zoomLevel == 0) ? info.getZoomLevel() : zoomLevel;
      zoomLevel = (zoomLevel == 0) ? 1 : zoomLevel;

      // First pass: the last visible non-point layer whose threshold is at or below the zoom. With
      // polygon thresholds 1 and 3 and zoom 2, index 0 is chosen.
      while(counter.hasNext()) {
         MapLayer layer = (MapLayer) counter.next();

         if(info.isLayerVisible(layer) &&
            layer.getZoomThreshold() <= zoomLevel) {
            if(!layer.isPointType()) {
               last = idx;
            }
         }

         idx++;
      }

      // Second pass, only when the first found nothing: the first visible layer whose threshold is
      // above the zoom, as with zoom 0.5 in the example above.
      if(last < 0) {
         counter = new AllBoundLayersIterator();
         idx = 0;

         while(counter.hasNext()) {
            MapLayer layer = (MapLayer) counter.next();

            if(info.isLayerVisible(layer) && layer.getZoomThreshold() >
               zoomLevel) {
               last = idx;

               break;
            }

            idx++;
         }
      }

      if(last < 0) {
         last = Integer.MAX_VALUE;
      }

      return last;
   }

   /**
    * This class is to wrap the data table. It will add parameter columns
    * to the table.
    */
   private static class MapParameterTable extends AbstractTableLens
      implements TableFilter
   {
      /**
       * Column layout is the base header columns, then one column per parameter, then the rest of
       * the base columns.
       */
      public MapParameterTable(TableLens data, MapFeature[] param) {
         this.base = data;
         this.parameters = param;
      }

      @Override
      public boolean moreRows(int r) {
         return base.moreRows(r);
      }

      public int getRowCount() {
         return base.getRowCount();
      }

      public int getColCount() {
         return base.getColCount() + parameters.length;
      }

      public Object getObject(int r, int c) {
         int bcol = getBaseColIndex(c);
         Object val = null;

         if(bcol == -1) {
            // Parameter columns start right after the base header columns, so c minus the header
            // column count indexes the parameter.
            MapFeature param = parameters[c - getHeaderColCount()];

            // Header rows show the parameter's layer name; every data row repeats the parameter
            // feature's name.
            if(r < getHeaderRowCount()) {
               val = param.getLayer().getName();
            }
            else {
               val = param.getName();
            }
         }
         else {
            val = base.getObject(r, bcol);
         }

         return val;
      }

      @Override
      public int getHeaderRowCount() {
         return base.getHeaderRowCount();
      }

      @Override
      public int getHeaderColCount() {
         return base.getHeaderColCount();
      }

      @Override
      public int getTrailerRowCount() {
         return base.getTrailerRowCount();
      }

      @Override
      public int getTrailerColCount() {
         return base.getTrailerColCount();
      }

      @Override
      public Class getColType(int c) {
         Class type = null;
         c = getBaseColIndex(c);

         if(c == -1) {
            type = String.class;
         }
         else {
            type = base.getColType(c);
         }

         return type;
      }

      @Override
      public TableLens getTable() {
         return base;
      }

      @Override
      public void setTable(TableLens table) {
         this.base = table;
      }

      @Override
      public void invalidate() { }

      @Override
      public int getBaseRowIndex(int r) {
         // Rows map one to one onto the base table.
         return r;
      }

      @Override
      public int getBaseColIndex(int c) {
         // With one header column and two parameters: c 0 maps to 0, c 1 and 2 map to -1 (a
         // parameter column), and c 3 maps to base column 1.
         c = c < getHeaderColCount() ? c : 
             (c < getHeaderColCount() + parameters.length) ? -1 :
                c - parameters.length;
         return c;
      }

      @Override
      public TableDataDescriptor getDescriptor() {
         // Created once on first call and cached afterward.
         if(descriptor == null) {
            descriptor = new MappedDataDescriptor(this,
               base.getDescriptor());
         }

         return descriptor;
      }

      private TableLens base = null;
      private MapFeature[] parameters = null;
      private TableDataDescriptor descriptor = null;
   }

   /**
    * This iterator iterates over all layers including the layers associated
    * with the parameters.
    */
   private class AllBoundLayersIterator implements Iterator {
      /**
       * Yields the layer of each geography parameter first, then the map's layers. Both
       * enumerations are taken when the iterator is created, so each pass needs a new instance.
       */
      @Override
      public boolean hasNext() {
         return params.hasMoreElements() || layers.hasMoreElements();
      }

      @Override
      public Object next() {
         Object layer = null;

         if(params.hasMoreElements()) {
            MapFeature param = (MapFeature) params.nextElement();
            layer = param.getLayer();
         }
         else {
            layer = layers.nextElement();
         }

         return layer;
      }

      @Override
      public void remove() {
         throw new UnsupportedOperationException();
      }

      private Enumeration params = info.getGeographyParameters();
      private Enumeration layers = info.getLayers();
   }

   @Override
   public TableDataDescriptor getDescriptor() {
      // The summary descriptor is used when present, including the parameter wrapper added in the
      // no-provider path.
      return summary == null ? super.getDescriptor() : summary.getDescriptor();
   }

   /**
    * Row 0 is not treated as a header here: rrow -1 maps it to the first table's last header row.
    * Rows past the end give false.
    */
   public boolean isBound(int row) {
      int rrow = row - getHeaderRowCount();

      for(int i = 0; i < tables.length; i++) {
         if(rrow < tables[i].getRowCount() - tables[i].getHeaderRowCount()) {
            row = rrow + tables[i].getHeaderRowCount();
            return tables[i].isBound(row);
         }

         rrow -= tables[i].getRowCount() - tables[i].getHeaderRowCount();
      }

      return false;
   }

   /**
    * Searches from the last table back, taking the first layer at or below the current layer's
    * level that has highlights keyed by its name. It returns null when there is no highlight
    * group, no layer or no match.
    */
   public String getHighlightLevel(HighlightGroup hl) {
      if(hl != null && tables != null && getLayer() != null) {
         for(int i = tables.length - 1; i >= 0; i--) {
            MapLayer lyr = tables[i].getLayer();

            if(lyr != null && lyr.getLevel() <= getLayer().getLevel()) {
               String key = lyr.getName();

               if(hl.getHighlightCount(key) > 0) {
                  return key;
               }
            }
         }
      }

      return null;
   }

   /**
    * Null when built from prebuilt layer tables.
    */
   private TableLens summary;
   private LayerTableLens[] tables = null;
   private int rowCount = 0;
   private XMapInfo info = null;
   private MapLayer layer = null;
}
