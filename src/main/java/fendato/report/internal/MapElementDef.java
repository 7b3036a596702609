/*
 * Defines a map report element that keeps a user-supplied base table, derives a cached filtered
 * top table from it on demand, and builds a MapPainter over that result. Most settings live on the
 * MapElementInfo held in einfo, while zoom, view position, layer visibility and tool type are
 * forwarded to the MapAttr inside the MapBindingAttr, with fixed fallbacks when there is no
 * binding. setData, setBindingAttr and setTopTable each clear or replace the cached top table and
 * then regenerate the painter, and getTable lazily reapplies grouping and highlight filters
 * through applyFilters. When there is no data but the binding names geography and aggregate
 * columns, createPainter builds a header-only placeholder table so a map can still be painted.
 */
package fendato.report.internal;

import fendato.report.MapElement;
import fendato.report.Painter;
import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.TableLens;
import fendato.report.filter.ConditionGroup;
import fendato.report.filter.Highlight;
import fendato.report.filter.HighlightGroup;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.MapAttr;
import fendato.report.internal.binding.MapBindingAttr;
import fendato.report.internal.binding.SourceAttr;
import fendato.report.internal.binding.SummaryAttr;
import fendato.report.internal.dataview.DataViewAttr;
import fendato.report.internal.info.ElementInfo;
import fendato.report.internal.info.GroupableInfo;
import fendato.report.internal.info.MapElementInfo;
import fendato.report.lens.AttributeTableLens;
import fendato.report.lens.DefaultTableLens;
import fendato.report.map.LayerTableLens;
import fendato.report.map.MapLayer;
import fendato.report.map.MapPainter;
import fendato.report.map.MapResolverHelper;
import fendato.report.map.MapTableLens;
import fendato.uql.ConditionList;
import fendato.uql.VariableTable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.Format;
import java.util.Enumeration;

public class MapElementDef extends PainterElementDef implements MapElement,
   Tabular, Groupable, BindableElement {
   public MapElementDef() {
      super();
   }

   public MapElementDef(ReportSheet report) {
      this(report, null);
   }

   public MapElementDef(ReportSheet report, TableLens table) {
      super(report, null);
      init(table);
   }

   public MapElementDef(ReportSheet report, TableLens table, double w, double h) {
      super(report, null, w, h);
      init(table);
   }

   @Override
   protected ElementInfo createElementInfo() {
      return new MapElementInfo();
   }

   /**
    * The table goes through setTable as well as the field, so the cached filter is cleared and a
    * painter is built for the new data.
    */
   private void init(TableLens table) {
      this.table = table;
      setTable(table);
   }

   /**
    * Get the element type.
    */
   public String getType() {
      return ELEMENT_TYPE;
   }

   /**
    * Get the adhoc enable status.
    * @return true adhoc enabled, false otherwise.
    */
   public boolean isAdhocEnabled() {
      return ((GroupableInfo) einfo).isAdhocEnabled();
   }

   /**
    * Set the adhoc enable status.
    * @param adhoc adhoc enabled if true, disabled if false.
    */
   public void setAdhocEnabled(boolean adhoc) {
      ((GroupableInfo) einfo).setAdhocEnabled(adhoc);
   }

   public HighlightGroup getHighlightGroup() {
      return ((MapElementInfo) einfo).getHighlightGroup();
   }

   public void setHighlightGroup(HighlightGroup hgroup) {
      ((MapElementInfo) einfo).setHighlightGroup(hgroup);
   }

   public int getLegendBorder() {
      return ((MapElementInfo) einfo).getLegendBorder();
   }

   public void setLegendBorder(int lborder) {
      ((MapElementInfo) einfo).setLegendBorder(lborder);
   }

   public int getLegendPosition() {
      return ((MapElementInfo) einfo).getLegendPosition();
   }

   public void setLegendPosition(int position) {
      ((MapElementInfo) einfo).setLegendPosition(position);
   }

   public boolean isRenderSiblingFeatures() {
      return ((MapElementInfo) einfo).isRenderSiblingFeatures();
   }

   public void setRenderSiblingFeatures(boolean sib) {
      ((MapElementInfo) einfo).setRenderSiblingFeatures(sib);
   }

   public boolean isShowLabels() {
      return ((MapElementInfo) einfo).isShowLabels();
   }

   public void setShowLabels(boolean b) {
      ((MapElementInfo) einfo).setShowLabels(b);
   }

   public boolean isShowValues() {
      return ((MapElementInfo) einfo).isShowValues();
   }

   public void setShowValues(boolean b) {
      ((MapElementInfo) einfo).setShowValues(b);
   }

   public Format getValueFormat() {
      return ((MapElementInfo) einfo).getValueFormat();
   }

   public void setValueFormat(Format fmt) {
      ((MapElementInfo) einfo).setValueFormat(fmt);
   }

   public Color getFeatureBackground() {
      return ((MapElementInfo) einfo).getFeatureBackground();
   }

   public void setFeatureBackground(Color bg) {
      ((MapElementInfo) einfo).setFeatureBackground(bg);
   }

   public boolean isEmbedded() {
      return embedded;
   }

   public void setEmbedded(boolean embedded) {
      this.embedded = embedded;
   }

   /**
    * Test if the aspect ratio should be maintained.
    */
   public boolean isMaintainAspectRatio() {
      return ((MapElementInfo) einfo).isMaintainAspectRatio();
   }

   /**
    * Set the aspect ratio to be maintained.
    */
   public void setMaintainAspectRatio(boolean maintain) {
      ((MapElementInfo) einfo).setMaintainAspectRatio(maintain);
   }

   /**
    * Test whether the element use automatic label.
    */
   public boolean isAutomaticLabel() {
      return ((MapElementInfo) einfo).isAutomaticLabel();
   }

   /**
    * Set whether the element use automatic label.
    */
   public void setAutomaticLabel(boolean flag) {
      ((MapElementInfo) einfo).setAutomaticLabel(flag);
   }

   /**
    * Get the table lens object.
    */
   public TableLens getTable() {
      // A null toptable means "not computed yet or reset". If applyFilters returns null because no
      // geography column is set, the cache stays null and filtering runs again on every call.
      if(toptable == null) {
         toptable = applyFilters(table);
      }

      return toptable;
   }

   /**
    * Set the table lens for the element.
    * @param table the new table assigned to the element.
    */
   public void setTable(TableLens table) {
      setData(table);
   }

   /**
    * Get the filtered top lens.
    */
   public TableLens getTopTable() {
      return toptable;
   }

   /**
    * Set the filtered top lens and regenerate the painter.
    */
   public void setTopTable(TableLens toptable) {
      // With a non-null toptable, getTable returns it as given, so the painter uses it without
      // refiltering. Passing null makes getTable recompute from the base table.
      this.toptable = toptable;
      setPainter(createPainter(getTable(), this));
   }

   /**
    * Get the base lens for the element.
    */
   public TableLens getBaseTable() {
      return table;
   }

   public void setData(TableLens table) {
      this.table = table;
      // The cache must be cleared before createPainter calls getTable; otherwise the painter would
      // get the filtered result of the previous base table.
      resetFilter();
      setPainter(createPainter(getTable(), this));
   }

   /**
    * Apply grouping and highlight filters to the table.
    */
   private TableLens applyFilters(TableLens table) {
      MapBindingAttr binding = (MapBindingAttr) getBindingAttr();
      HighlightGroup hgroup = getHighlightGroup();

      // grouping
      if(binding != null && table != null) {
         // Returning null rather than the raw table means the painter gets no table.
         // createPainter's placeholder path also requires a geography column, so MapPainter
         // receives null.
         if(binding.getMapAttr().getGeographyColumnCount() <= 0) {
            ReportLog.print("Geography column of map was not set.", ReportLog.INFO);
            return null;
         }

         // The grouped table replaces the working table, so the highlights below are evaluated
         // against grouped rows.
         table = binding.createFilter(table, getReport(), 7);
      }

      // highlight
      if(hgroup != null && binding != null && table != null &&
         table instanceof MapTableLens)
      {
         VariableTable vars = getReport().getVariableTable();
         AttributeTableLens attr = new AttributeTableLens(table);
         MapTableLens maptable = (MapTableLens) table;
         int ccol = Util.findColumn(table, binding.getMapAttr()
            .getAggregateColumn());
         // Only the layer the map table picks as the highlight level is processed; highlights
         // defined for other layers are ignored. If that layer has no layer table, the loop is
         // skipped but the result is still the attribute wrapper.
         String layer = maptable.getHighlightLevel(hgroup);
         LayerTableLens ltable = maptable.getLayerTable(layer);
         String[] nlist = hgroup.getNames(layer);

         for(int i = 0; ltable != null && i < nlist.length; i++) {
            Highlight hl = hgroup.getHighlight(layer, nlist[i]);
            ConditionList clist = hl.getConditionGroup();
            boolean match = false;

            // A highlight is used only if at least one of its condition attributes names a column
            // of the layer table; otherwise it is skipped.
            for(int j = 0; j < clist.getSize(); j++) {
               int col2 = Util.findColumn(ltable, clist.getAttribute(j));

               if(col2 != -1) {
                  match = true;
                  break;
               }
            }

            if(!match) {
               continue;
            }

            clist.replaceVariables(vars);
            ConditionGroup grp = new ConditionGroup(ltable, clist);
            int hrow = table.getHeaderRowCount();

            // Data rows start after the header rows, and rows from other layers are skipped.
            // Conditions are tested on the matching row of the layer table (getLayerRow), while
            // font and colours are set on row r of the map table, in the aggregate column only.
            for(int r = hrow; table.moreRows(r); r++) {
               if(!layer.equals(maptable.getLayer(r).getName())) {
                  continue;
               }

               int row = maptable.getLayerRow(r);

               if(grp.evaluate(ltable, row)) {
                  if(hl.getFont() != null) {
                     attr.setFont(r, ccol, hl.getFont());
                  }

                  if(hl.getForeground() != null) {
                     attr.setForeground(r, ccol, hl.getForeground());
                  }

                  if(hl.getBackground() != null) {
                     attr.setBackground(r, ccol, hl.getBackground());
                  }
               }
            }
         }

         // The wrapper becomes the result even if no highlight matched any row.
         table = attr;
      }

      return table;
   }

   /**
    * Reset the filtered(top table) to null.
    */
   public void resetFilter() {
      toptable = null;
   }

   /**
    * Test if the source column is blank.
    *
    * @return if the source column is blank.
    */
   public boolean isSourceBlank() {
      // With no binding or source attribute, the source counts as blank.
      boolean blank = true;

      if(getSourceAttr() != null) {
	 blank = getSourceAttr().isBlank();
      }

      return blank;
   }

   /**
    * Get source attribute.
    */
   public SourceAttr getSourceAttr() {
      SourceAttr source = null;

      if(getBindingAttr() != null) {
	 source = getBindingAttr().getSourceAttr();
      }

      return source;
   }

   /**
    * Get the summary attribute.
    * @return the summary attribute, or null if it does not have one.
    */
   public SummaryAttr getSummaryAttr() {
      SummaryAttr summary = null;

      if(getBindingAttr() != null) {
	 summary = getBindingAttr().getSummaryAttr();
      }

      return summary;
   }

   public BindingAttr getBindingAttr() {
      return ((MapElementInfo) einfo).getBindingAttr();
   }

   public void setBindingAttr(BindingAttr binding) {
      ((MapElementInfo) einfo).setBindingAttr(binding);
      // Filters depend on the binding, so the cache is dropped. With a base table, setData
      // refilters and rebuilds the painter; without one, the painter is built on a null table,
      // which may take the placeholder path.
      resetFilter();

      if(table != null) {
         setData(table);
      }
      else {
         setPainter(createPainter(null, this));
      }
   }

   /**
    * Get the data view binging attribute.
    */
   public DataViewAttr getDataViewAttr() {
      return ((MapElementInfo) einfo).getDataViewAttr();
   }

   /**
    * Set the binding attribute for the data view.
    */
   public void setDataViewAttr(DataViewAttr attr) {
      ((MapElementInfo) einfo).setDataViewAttr(attr);
   }

   public MapPainter createPainter(TableLens table, ReportElement elem) {
      // Example: with two layers and an aggregate column, data is 1 row by 3 columns. Cells 0 and
      // 1 hold each layer's geography attribute in enumeration order, and cell 2 holds the
      // aggregate attribute. The single header row leaves no data rows, and only the first layer
      // from getLayers backs the LayerTableLens and the MapTableLens.
      if(table == null && getBindingAttr() != null) {
         MapAttr attr = ((MapBindingAttr) getBindingAttr()).getMapAttr();

         if(attr != null && attr.getGeographyColumnCount() > 0 &&
            attr.getAggregateColumn() != null)
         {
            DefaultTableLens data = new DefaultTableLens(1,
               attr.getGeographyColumnCount() + 1);

            data.setHeaderRowCount(1);
            Enumeration vec = attr.getLayers();
            int col = 0;

            while(vec.hasMoreElements()) {
               MapLayer layer = (MapLayer) vec.nextElement();
               data.setObject(0, col++,
                              attr.getGeographyColumn(layer).getAttribute());
            }

            data.setObject(0, attr.getGeographyColumnCount(),
               attr.getAggregateColumn().getAttribute());

            MapLayer layer = (MapLayer) attr.getLayers().nextElement();
            LayerTableLens[] layers = new LayerTableLens[] {
               new LayerTableLens(data, layer, attr)
            };

            table = new MapTableLens(layers, attr, layer);
         }
      }

      return new MapPainter(table, (MapElement) elem);
   }

   public void setDefaultView() {
      MapAttr attr = getMapAttr();

      if(attr != null) {
         // The zoom is reset against the unfiltered base table, not the top table.
         MapResolverHelper.zoomBack(attr, table);
      }
   }

   /**
    * Get map attribute.
    */
   public MapAttr getMapAttr() {
      MapBindingAttr binding = (MapBindingAttr) getBindingAttr();
      return binding == null ? null : binding.getMapAttr();
   }

   /**
    * Get view scale.
    * @return zoom level.
    */
   public double getZoomLevel() {
      MapBindingAttr binding = (MapBindingAttr) getBindingAttr();
      MapAttr attr = binding == null ? null : binding.getMapAttr();
      // Without a binding or map attribute, the zoom level is 1, the view rectangle and position
      // are null, no layer is visible, the tool type is 0, and the setters do nothing.
      return attr == null ? 1 : attr.getZoomLevel();
   }

   /**
    * Set view scale.
    */
   public void setZoomLevel(double level) {
      MapBindingAttr binding = (MapBindingAttr) getBindingAttr();
      MapAttr attr = binding == null ? null : binding.getMapAttr();

      if(attr != null) {
         attr.setZoomLevel(level);
      }
   }

   /**
    * Get view rectangle.
    */
   public Rectangle2D getViewRectangle() {
      MapBindingAttr binding = (MapBindingAttr) getBindingAttr();
      MapAttr attr = binding == null ? null : binding.getMapAttr();
      return attr == null ? null : attr.getViewRectangle();
   }

   /**
    * Get view position.
    */
   public Point2D getViewPosition() {
      MapBindingAttr binding = (MapBindingAttr) getBindingAttr();
      MapAttr attr = binding == null ? null : binding.getMapAttr();
      return attr == null ? null : attr.getViewPosition();
   }

   /**
    * Set view position.
    */
   public void setViewPosition(Point2D pos) {
      MapBindingAttr binding = (MapBindingAttr) getBindingAttr();
      MapAttr attr = binding == null ? null : binding.getMapAttr();

      if(attr != null) {
         attr.setViewPosition(pos);
      }
   }

   /**
    * Check if MapLayer is visible.
    */
   public boolean isLayerVisible(MapLayer layer) {
      MapBindingAttr binding = (MapBindingAttr) getBindingAttr();
      MapAttr attr = binding == null ? null : binding.getMapAttr();
      return attr == null ? false : attr.isLayerVisible(layer);
   }

   /**
    * Mark if MapLayer should be visible.
    */
   public void setLayerVisible(MapLayer layer, boolean b) {
      MapBindingAttr binding = (MapBindingAttr) getBindingAttr();
      MapAttr attr = binding == null ? null : binding.getMapAttr();

      if(attr != null) {
         attr.setLayerVisible(layer, b);
      }
   }

   /**
    * Get the tool type.
    * @return tool type.
    */
   public int getToolType() {
      MapBindingAttr binding = (MapBindingAttr) getBindingAttr();
      MapAttr attr = binding == null ? null : binding.getMapAttr();
      return attr == null ? 0 : attr.getToolType();
   }

   /**
    * Set the tool type.
    * @param type tool type.
    */
   public void setToolType(int type) {
      MapBindingAttr binding = (MapBindingAttr) getBindingAttr();
      MapAttr attr = binding == null ? null : binding.getMapAttr();

      if(attr != null) {
         attr.setToolType(type);
      }
   }

   /**
    * Create the paintable used by this report element.
    */
   protected PainterPaintable createPaintable(
      float x, float y, float w, float h, Dimension pageSize,
      int originX, int originY, ReportElement elem, Painter p,
      int paintableDependency, int pageSpan, int repeatX) {
      return new MapPainterPaintable(x, y, w, h, pageSize, originX, originY,
                                     elem, p, paintableDependency,
                                     pageSpan, repeatX);
   }

   @Override
   public Object clone() {
      try {
         MapElementDef elem = (MapElementDef) super.clone();
         // setTable on the copy clears its filter cache and builds a painter bound to the copy, so
         // the copy does not keep the original's cached top table or painter. If cloning fails,
         // the error is logged and null is returned.
         elem.setTable(table);
         return elem;
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   /**
    * table is the base data and toptable is the derived cache. Both are transient, so Java
    * serialization does not carry them.
    */
   private transient TableLens table = null; // user defined table
   private transient TableLens toptable = null; // filtered table
   /**
    * Unlike the other settings, the embedded flag is kept on the element itself rather than in
    * einfo.
    */
   private boolean embedded = false;

   private static String ELEMENT_TYPE = "Map";
}
