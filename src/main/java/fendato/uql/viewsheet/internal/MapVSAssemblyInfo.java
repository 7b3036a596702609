package fendato.uql.viewsheet.internal;

import fendato.report.ReportLog;
import fendato.report.map.FeatureNameResolver;
import fendato.report.map.MapFeature;
import fendato.report.map.MapLayer;
import fendato.report.map.MapLayerManager;
import fendato.report.map.MapResolverHelper;
import fendato.report.map.internal.FeatureLayerComparator;
import fendato.report.map.internal.LayerComparator;
import fendato.uql.ColumnSelection;
import fendato.uql.XCube;
import fendato.uql.asset.AggregateFormula;
import fendato.uql.erm.DataRef;
import fendato.uql.util.XSourceInfo;
import fendato.uql.viewsheet.DynamicValue;
import fendato.uql.viewsheet.SelectionValue;
import fendato.uql.viewsheet.VSCube;
import fendato.uql.viewsheet.VSDimension;
import fendato.uql.viewsheet.VSDimensionMember;
import fendato.uql.viewsheet.VSMapCube;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Catalog;
import fendato.util.DPoint;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Map specific info for vs assemblies.
 *
 */
public class MapVSAssemblyInfo extends DataVSAssemblyInfo
   implements FloatableVSAssemblyInfo, TipVSAssemblyInfo
{
   /**
    * Constant for none map label option.
    */
   public static final int NONE_DISPLAY_TYPE = 0;
   /**
    * Constant for value map label option.
    */
   public static final int VALUE_DISPLAY_TYPE = 1;
   /**
    * Constant for label map label option.
    */
   public static final int LABEL_DISPLAY_TYPE = 2;

   /**
    * Constructor.
    */
   public MapVSAssemblyInfo() {
      this.labelOptionValue = new DynamicValue("Label");
      this.viewPositionXValue = new DynamicValue("0.0","double");
      this.viewPositionYValue = new DynamicValue("0.0","double");
      this.zoomLevelValue= new DynamicValue("1.0","double");
      this.nonvisibleLayersValue = new DynamicValue();
      this.columnValue = new DynamicValue();
      this.secondaryColumnValue = new DynamicValue();
      this.aggregateValue = new DynamicValue("none", "string", AggregateFormula.getIdentifiers(true));
      this.asSelectionValue =  new DynamicValue("false","boolean");
      this.ranges = new Vector();
      this.selections = new SelectionValue[0];
      this.setSize(new Dimension(5,12));
   }

   /** 
    * Set to use this cube for data source.
    * @param cube the specified cube to set.
    */
   public void setXCube(XCube cube) {
      this.cube = (VSCube) cube;
   }

   /**
    * Get the cube for this map.
    */
   public XCube getXCube() {
      return cube;
   }

   /**
    * Get the column.
    * @return the column.
    */
   public DataRef getColumn() {
      return column;
   }

   /**
    * Get the second column.
    * @return the second column.
    */
   public DataRef getSecondaryColumn() {
      return secondaryColumn;
   }

   /**
    * Get the map layer highlight.
    * @param layer the map layer id.
    */
   public MapLayerHighlight getHighlight(int layer) {
      // Returns the first highlight with the given layer id, or null when there is none.
      for(int i = 0; i < ranges.size(); i++) {
         MapLayerHighlight highlight = (MapLayerHighlight) ranges.get(i);

         if(highlight.layerId == layer) {
            return highlight;
         }
      }

      return null;
   }
   
   /**
    * Get label option.
    * @return none, value, label.
    */
   public int getLabelOption() {
      int option = NONE_DISPLAY_TYPE;

      Object val = labelOptionValue.getRValue();

      if(val == null) {
         option = NONE_DISPLAY_TYPE;
      }
      else if("value".equalsIgnoreCase(val.toString())) {
         option = VALUE_DISPLAY_TYPE;
      }
      else if("label".equalsIgnoreCase(val.toString())){
         option = LABEL_DISPLAY_TYPE;
      }

      return option;
   }

   /**
    * Get the label option value.
    * @return label option value.
    */
   public String getLabelOptionValue() {
      return labelOptionValue.getDValue();
   }

   /**
    * Set the label option value.
    * @param val the label option value to be set.
    */
   public void setLabelOptionValue(String val) {
      this.labelOptionValue.setDValue(val);
   }

   /**
    * Get all layers defined in the map.
    */
   public Enumeration getLayers() {
      // Accessors that read the cached layer data call init first, so that the data matches the
      // current cube.
      init();
      return Collections.enumeration(geographyColumns.keySet());
   }

   /**
    * Get data column for the specified layer.
    */
   public DataRef getGeographyColumn(MapLayer layer) {
      init();
      return (DataRef) geographyColumns.get(layer);
   }

   /**
    * Get the count of geography parameters.
    */
   public int getGeographyParameterCount() {
      init();
      return geographyParameters.size();
   }

   /**
    * Get geography parameters. This returns a list of MapFeature objects.
    */
   public Enumeration getGeographyParameters() {
      init();
      return Collections.enumeration(geographyParameters);
   }

   /**
    * Get geography parameter map. The returned map holds the code attribute
    * of each parameterized layer mapped to the feature code.
    */
   public Map getGeographyParameterMap() {
      init();
      HashMap map = new HashMap();
      Iterator iterator = geographyParameters.iterator();

      while(iterator.hasNext()) {
         MapFeature feature = (MapFeature) iterator.next();
         // Entries are keyed by code attribute. When two parameter features have layers with the
         // same code attribute, only the one iterated last, in FeatureLayerComparator order,
         // remains.
         map.put(feature.getLayer().getCodeAttribute(), feature.getCode());
      }

      return map;
   }

   /**
    * Check whether a layer is parameterized.
    * @param layer the specified layer.
    */
   public boolean isParameterized(MapLayer layer) {
      init();
      boolean parameterized = false;
      Iterator iterator = geographyParameters.iterator();

      while(iterator.hasNext()) {
         MapFeature feature = (MapFeature) iterator.next();

         if(feature.getLayer().equals(layer)) {
            parameterized = true;
            break;
         }
      }

      return parameterized;
   }

   /**
    * Get all output dynamic values. The enabled value is included when
    * selection is enabled.
    */
   public List getOutputDynamicValues() {
      List outputValues = super.getOutputDynamicValues();

      // The enabled value is an output only while the map acts as a selection.
      if(isSelectionEnabled()) {  
         outputValues.add(getEnabledDynamicValue());      
      }

      return outputValues;
   }

   /**
    * Get the geography resolver.
    */
   public FeatureNameResolver getResolver() {
      init();
      return resolver;
   }
   
   /**
    * Get view position x value.
    * @return view position x value.
    */
   public String getViewPositionXValue() {
      return viewPositionXValue.getDValue();
   }

   /**
    * Set view position x value.
    * @param val the view position x value to be set.
    */
   public void setViewPositionXValue(String val) {
      this.viewPositionXValue.setDValue(val);
   }

   /**
    * Get view position y value.
    * @return view position y value.
    */
   public String getViewPositionYValue() {
      return viewPositionYValue.getDValue();
   }

   /**
    * Set view position y value.
    * @param val the view position y value to be set.
    */
   public void setViewPositionYValue(String val) {
      this.viewPositionYValue.setDValue(val);
   }

   /**
    * Get view position.
    * @return point.
    */
   public Point2D getViewPosition() {
      // A null runtime coordinate counts as 0. A value that is not numeric throws
      // NumberFormatException.
      Object ox = viewPositionXValue.getRValue();
      double x = 0;
      Object oy = viewPositionYValue.getRValue();
      double y = 0;

      if(ox != null) {
         String sx = ox.toString();
         x = Double.parseDouble(sx);
      }

      if(oy != null) {
         String sy = oy.toString();
         y = Double.parseDouble(sy);
      }

      return new DPoint(x, y);
   }


   /**
    * Get zoom level value.
    * @return the zoom level value.
    */
   public String getZoomLevelValue() {
      return zoomLevelValue.getDValue();
   }

   /**
    * Set the zoom level value.
    * @param val the zoom level value to be set.
    */
   public void setZoomLevelValue(String val) {
      this.zoomLevelValue.setDValue(val);
   }

   /**
    * Get zoom level.
    * @return zoom level.
    */
   public double getZoomLevel() {
      double zoomLevel = 1.0;

      // A null runtime zoom leaves the level at 1.0. A value that is not numeric throws
      // NumberFormatException.
      Object val = zoomLevelValue.getRValue();

      if(val != null) {
         String str = val.toString();
         zoomLevel = Double.parseDouble(str);
      }

      return zoomLevel;
   }

   /**
    * Set zoom level.
    * @param zoomLevel the zoom level.
    */
   public void setZoomLevel(double zoomLevel) {
      // Only the runtime value changes. The design value, which is what writeContents saves, keeps
      // its old text.
      zoomLevelValue.setRValue(new Double(zoomLevel));
   }

   /**
    * Check if the layer visible.
    */
   public boolean isLayerVisible(MapLayer layer) {
      boolean isLayerVisible = true;
      Object val = nonvisibleLayersValue.getRValue();

      if(val != null) {
         String str = val.toString();
         String[] ids = str.split(",");
         
         for(int i = 0; i < ids.length; i++) {
            if(ids[i].length() > 0 && Integer.parseInt(ids[i]) == layer.getId()) {
               isLayerVisible = false;
               break;
            }
         }
      }

      return isLayerVisible;
   }

   /**
    * Set layer visible option.
    * @param layer the specified map layer.
    * @param visible set visible or not.
    */
   public void setLayerVisible(MapLayer layer, boolean visible) {
      Object val = nonvisibleLayersValue.getRValue();
      String str = val == null ? "" : val.toString();

      // Hidden layer ids are kept as one string, and each newly hidden id is appended with a
      // leading comma. Hiding 3 and then 7, starting from empty, yields ",3,7". Showing 3 removes
      // the id 3 from the list, which leaves ",7". The state is read from the runtime value but
      // written back as the design value.
      String padded = "," + str + ",";
      String item = "," + layer.getId() + ",";

      if(!visible && padded.indexOf(item) == -1) {
         str += ("," + layer.getId());
      }
      else if(visible && padded.indexOf(item) != -1) {
         padded = Tool.replace(padded, item, ",");
         str = padded.substring(1, padded.length() - 1);
      }

      nonvisibleLayersValue.setDValue(str);
   }

   /**
    * Get nonvisibleLayers value.
    */
   public DynamicValue getNonVisibleLayersValue() {
      return nonvisibleLayersValue;
   }

   /**
    * Check whether color drawing style is used.
    */
   public boolean isColorFill() {
      return colorFill;
   }

   /**
    * Set whether color drawing style is used.
    */
   public void setColorFill(boolean colorFill) {
      this.colorFill = colorFill;
   }

   /**
    * Get the tip view type.
    * @return one of NONE_TIP, TEXT_TIP, VIEW_TIP.
    */
   public int getTipOption() {
      return tipOption;
   }

   /**
    * Set the tip view.
    * @param tipOption one of NONE_TIP, TEXT_TIP, VIEW_TIP.
    */
   public void setTipOption(int tipOption) {
      this.tipOption = tipOption;
   }

   /**
    * Check the map will maintain aspect ratio.
    */
   public boolean isMaintainAspectRatio() {
      return aspect;
   }

   /**
    * Set whether the map will maintain aspect ratio.
    */
   public void setMaintainAspectRatio(boolean state) {
      this.aspect = state;
   }

   /**
    * Check whether the automatic label is used.
    */
   public boolean isAutomaticLabel() {
      return automaticLabel;
   }

   /**
    * Set whether the automatic label is used.
    */
   public void setAutomaticLabel(boolean automaticLabel) {
      this.automaticLabel = automaticLabel;
   }

   /**
    * Get the tip view name.
    * @return the viewsheet name.
    */
   public String getTipView() {
      return tipView;
   }

   /**
    * Set the tip view.
    * @param tipView the viewsheet name.
    */
   public void setTipView(String tipView) {
      this.tipView = tipView;
   }
   
   /**
    * Get the column value.
    * @return the column value.
    */
   public String getColumnValue() {
      return columnValue.getDValue();
   }

   /**
    * Set the column value.
    * @param val the value to be set.
    */
   public void setColumnValue(String val) {
      this.columnValue.setDValue(val);
   }
   
   /**
    * Get the secondary column value.
    * @return the secondary column value.
    */
   public String getSecondaryColumnValue() {
      return secondaryColumnValue.getDValue();
   }

   /**
    * Set the secondary column value.
    * @param val the secondary column value.
    */
   public void setSecondaryColumnValue(String val) {
      this.secondaryColumnValue.setDValue(val);
   }

   /**
    * Get the aggregate.
    * @return the aggregate.
    */
   public String getAggregate() {
      return aggregateValue.getRuntimeValue(true).toString();
   }

   /**
    * Set the aggregate value.
    * @param val the value to be set.
    */
   public void setAggregate(String val) {
      this.aggregateValue.setDValue(val);
   }

   /**
    * Get the aggregate formula.
    * @return the aggregate.
    */
   public AggregateFormula getAggregateFormula() {
      return AggregateFormula.getFormula(aggregateValue.getRuntimeValue(true).toString());
   }
   
   /**
    * Get the as selection value.
    * @return the as selection value.
    */
   public String getAsSelectionValue() {
      return asSelectionValue.getDValue();
   }

   /**
    * Set the as selection value.
    * @param val the value to be set.
    */
   public void setAsSelectionValue(String val) {
      this.asSelectionValue.setDValue(val);
   }

   /**
    * Check if as selection is enabled.
    */
   public boolean isSelectionEnabled() {
      // The runtime value must be a Boolean. The constructor default is "false".
      return (Boolean) asSelectionValue.getRuntimeValue(true);
   }

   /**
    * Get the map margin.
    * @return the map margin.
    */
   public Insets getMargin() {
      return margin;
   }

   /**
    * Set the map margin.
    * @param margin the margin to set the map.
    */
   public void setMargin(Insets margin) {
      this.margin = margin;
   }

   /**
    * Get a list of all the dynamic values this object contains.
    * @return all the dynamic values saved in an array.
    */
   public List getDynamicValues() {
      List values = super.getDynamicValues();
      values.add(columnValue);
      values.add(secondaryColumnValue);
      values.add(aggregateValue);
      values.add(asSelectionValue);
      return values;
   }

   /**
    * Get a list of all the dynamic values on view event.
    * @param view true to include view only info, otherwise input data.
    * @return all the dynamic values on view event saved in an array.
    */
   public List getViewDynamicValues(boolean view) {
      List list = super.getViewDynamicValues(view);

      list.add(labelOptionValue);
      list.add(viewPositionXValue);
      list.add(viewPositionYValue);
      list.add(zoomLevelValue);
      list.add(nonvisibleLayersValue);

      // The range boundary values of every highlight take part in view events, in highlight order.
      for(int i = 0; i < ranges.size(); i++) {
         MapLayerHighlight highlight = (MapLayerHighlight) ranges.get(i);
         DynamicValue[] vals = highlight.rangeValues;

         for(int j = 0; vals != null && j < vals.length; j++) {
            list.add(vals[j]);
         }
      }

      return list;
   }

   /**
    * Shallow/deep clone this object.
    * @param shallow <tt>true</tt> to shallow clone, <i>false</i> to deep
    * clone.
    * @return the cloned object.
    */
   public Object clone(boolean shallow) {
      MapVSAssemblyInfo info = null;

      try {
         // If the superclass clone throws, the error is logged and null is returned.
         info = (MapVSAssemblyInfo) super.clone(shallow);

         if(!shallow) {
            if(column != null) {
               info.column = (DataRef) column.clone();
            }

            info.geographyParameters = new TreeSet(new FeatureLayerComparator());
            info.geographyColumns = new TreeMap(new LayerComparator());
            info.resolver = new FeatureNameResolver();
            info.inited = false;

            if(columnValue != null) {
               info.columnValue = (DynamicValue) columnValue.clone();
            }

            if(secondaryColumnValue != null) {
               info.secondaryColumnValue = (DynamicValue) secondaryColumnValue.clone();
            }

            if(aggregateValue != null) {
               info.aggregateValue = (DynamicValue) aggregateValue.clone();
            }

            if(asSelectionValue != null) {
               info.asSelectionValue = (DynamicValue) asSelectionValue.clone();
            }

            if(cube != null) {
               info.cube = (VSCube) cube.clone();
            }

            // Vector.clone copies the list but not its MapLayerHighlight elements, which stay
            // shared with this object.
            info.ranges = (Vector) ranges.clone();

            if(labelOptionValue != null) {
               info.labelOptionValue = (DynamicValue) labelOptionValue.clone();
            }

            if(viewPositionXValue != null) {
               info.viewPositionXValue = (DynamicValue) viewPositionXValue.clone();
            }

            if(viewPositionYValue != null) {
               info.viewPositionYValue = (DynamicValue) viewPositionYValue.clone();
            }

            if(zoomLevelValue != null) {
               info.zoomLevelValue = (DynamicValue) zoomLevelValue.clone();
            }

            if(nonvisibleLayersValue != null) {
               info.nonvisibleLayersValue = (DynamicValue) nonvisibleLayersValue.clone();
            }

            if(this.margin != null) {
               info.margin = (Insets) margin.clone();
            }
         }
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }

      return info;
   }

   /**
    * Copy view info so we don't need to reinitialize them unnecessarily.
    */
   protected boolean copyViewInfo(VSAssemblyInfo obj) {
      boolean refresh = super.copyViewInfo(obj);
      MapVSAssemblyInfo info = (MapVSAssemblyInfo) obj;

      if(!Tool.equals(labelOptionValue, info.labelOptionValue)) {
         // Dynamic values are taken from info by reference, not cloned, so a later setDValue on
         // either object is seen by both.
         labelOptionValue = info.labelOptionValue;
         refresh = true;
      }

      if(!Tool.equals(viewPositionXValue, info.viewPositionXValue)) {
         viewPositionXValue = info.viewPositionXValue;
         refresh = true;
      }

      if(!Tool.equals(viewPositionYValue, info.viewPositionYValue)) {
         viewPositionYValue = info.viewPositionYValue;
         refresh = true;
      }

      if(aspect != info.aspect) {
         aspect = info.aspect;
         refresh = true;
      }

      if(automaticLabel != info.automaticLabel) {
         automaticLabel= info.automaticLabel;
         refresh = true;
      }

      if(!Tool.equals(nonvisibleLayersValue, info.nonvisibleLayersValue)) {
         nonvisibleLayersValue = info.nonvisibleLayersValue;
         refresh = true;
      }

      // A design zoom of 0 in the incoming info asks for a reset instead of a copy. After the
      // assignments above, the position values may already be the same objects as info's, so
      // setDefaultView writes into both. Without a cube, the zoom falls back to info's default
      // zoom level.
      if(Double.parseDouble(info.zoomLevelValue.getDValue()) == 0) {
         if (info.cube != null) {
            setDefaultView(info.cube);
         }
         else {
            zoomLevelValue.setDValue(info.getDefaultZoomLevel() + "");
         }
         refresh = true;
      }
      else if(!Tool.equals(zoomLevelValue, info.zoomLevelValue)) {
         zoomLevelValue = info.zoomLevelValue;
         refresh = true;
      }

      if(colorFill != info.colorFill) {
         colorFill = info.colorFill;
         refresh = true;
      }

      if(tipOption != info.tipOption) {
         tipOption = info.tipOption;
         refresh = true;
      }

      if(!Tool.equals(tipView, info.tipView)) {
         tipView = info.tipView;
         refresh = true;
      }

      if(!Tool.equals(margin, info.margin)) {
         margin = info.margin;
         refresh = true;
      }

      boolean rangeEqual = true;

      // Highlights are compared without regard to order. The lists count as equal when their sizes
      // match and every highlight of this object is found in info's list.
      if(ranges.size() == info.ranges.size()) {
         for(int i = 0; i < ranges.size(); i++) {
            if(!info.ranges.contains(ranges.get(i))) {
               rangeEqual = false;
               break;
            }
         }
      }
      else {
         rangeEqual = false;
      }

      if(!rangeEqual) {
         // The vector itself is taken over, so both infos share it afterwards.
         ranges = info.ranges;
         refresh = true;
      }

      return refresh;
   }

   /**
    * Copy the input data info from another assembly.
    */
   protected boolean copyInputDataInfo(VSAssemblyInfo obj) {
      boolean refresh = super.copyInputDataInfo(obj);
      MapVSAssemblyInfo info = (MapVSAssemblyInfo) obj;

      // The view is reset only when the geography parameters differ. A new cube with the same
      // parameters keeps the current position and zoom. Clearing inited makes the next accessor
      // rebuild the layers, parameters and resolver from the new cube. Both cubes must be
      // VSMapCube instances for the casts to hold.
      if(!Tool.equals(cube, info.cube)) {
         Map gmap1 = cube == null ? null : ((VSMapCube) cube).getGeographyParameterMap();
         Map gmap2 = info.cube == null ? null : ((VSMapCube) info.cube).getGeographyParameterMap();

         if (!Tool.equals(gmap1, gmap2)) {
            setDefaultView(info.cube);
         }

         cube = info.cube;
         inited = false;
         refresh = true;
      }

      if(!Tool.equals(asSelectionValue, info.asSelectionValue)) {
         asSelectionValue = info.asSelectionValue;
         refresh = true;
      }

      if(!Tool.equals(columnValue, info.columnValue)) {
         columnValue = info.columnValue;
         refresh = true;
      }

      if(!Tool.equals(secondaryColumnValue, info.secondaryColumnValue)) {
         secondaryColumnValue = info.secondaryColumnValue;
         refresh = true;
      }

      if(!Tool.equals(aggregateValue, info.aggregateValue)) {
         aggregateValue = info.aggregateValue;
         refresh = true;
      }

      return refresh;
   }

   /**
    * Copy the output data info from another assembly.
    */
   protected boolean copyOutputDataInfo(VSAssemblyInfo obj) {
      boolean refresh = super.copyOutputDataInfo(obj);
      MapVSAssemblyInfo info = (MapVSAssemblyInfo) obj;

      if(!Tool.equals(selections, info.selections)) {
         selections = info.selections;
         refresh = true;
      }

      return refresh;
   }
   
   /**
    * Set the zoom level and lat/long to the default values of the topmost
    * layer the cube uses.
    *
    * @param cube the VSCube containing the various map layers.
    */
   public void setDefaultView(VSCube cube) {
      if (cube == null) {
         return;
      }

      int level = -1;
      MapFeature feature;
      MapLayerManager layerHandler = MapLayerManager.getManager();
      Map gmap = ((VSMapCube) cube).getGeographyParameterMap();
      Iterator keys = gmap.keySet().iterator();

      // get zoom level and default view if available, for the "top" layer
      zoomLevelValue.setDValue("1");
      viewPositionXValue.setDValue("0");
      viewPositionYValue.setDValue("0");

      // A key overwrites the view only if it is at least as large as the highest key seen so far.
      // Whatever the map's iteration order, the result therefore comes from the largest layer key:
      // keys 5, 3, 7 leave the view of layer 7. With an empty map the reset values, zoom 1 at 0,0,
      // remain.
      while(keys.hasNext()) {
         int n = (Integer) keys.next();

         if (n < level) {
            continue;
         }

         level = n;
         feature = layerHandler.getLayer(n).getFeature((String) gmap.get(n));
         Rectangle2D bounds = feature.getBounds();

         double zoom = feature.getDefaultZoom();
         zoomLevelValue.setDValue("" + zoom);
         viewPositionXValue.setDValue(bounds.getX() + "");
         viewPositionYValue.setDValue(bounds.getY() + "");
      }
   }

   /**
    * Update the column and column value for the VSAssembly.
    * This method is used to update the runtime value of the assemblies.
    * @param vs the viewsheet.
    * @param cols column selection.
    */
   @Override
   public void update(Viewsheet vs, ColumnSelection cols) throws Exception {
      Object sval = columnValue.getRuntimeValue(true);
      String name = sval == null ? null : sval.toString();
      // A missing primary column is an error only when the assembly has a non-empty source. The
      // secondary column may resolve to null without any error.
      column = cols.getAttribute(name);

      XSourceInfo source = getSourceInfo();

      if(column == null && source != null && !source.isEmpty()) {
         String msg = Catalog.getCatalog().getString(
            "viewer.viewsheet.internal.dataNotFound", getName(), name);
         throw new RuntimeException(msg);
      }

      sval = secondaryColumnValue.getRuntimeValue(true);
      name = sval == null ? null : sval.toString();
      secondaryColumn = cols.getAttribute(name);
   }

   /**
    * Initialize geography parameters and resolver.
    */
   private synchronized void init() {
      // The caches are built once per cube, and copyInputDataInfo clears inited when the cube
      // changes. The method is synchronized so that only one caller fills the shared collections
      // at a time.
      if(inited) {
         return;
      }

      inited = true;
      geographyParameters.clear();
      geographyColumns.clear();
      resolver.clear();

      if(this.cube != null) {
         MapLayerManager manager = MapLayerManager.getManager();
         VSMapCube mapCube = (VSMapCube) this.cube;
         Map gmap = mapCube.getGeographyParameterMap();
         Iterator keys = gmap.keySet().iterator();

         while(keys.hasNext()) {
            int key = (Integer) keys.next();
            MapFeature feature = manager.getLayer(key).getFeature((String) 
               gmap.get(key));
            geographyParameters.add(feature);
         }

         Enumeration dims = mapCube.getDimensions();

         while(dims.hasMoreElements()) {
            VSDimension dim = (VSDimension) dims.nextElement();

            for(int i = 0; i < dim.getLevelCount(); i++) {
               VSDimensionMember member = (VSDimensionMember) dim.getLevelAt(i);
               MapLayer mapLayer = manager.getLayer(member.getMapLayerID());
               DataRef ref = member.getDataRef();
               // geographyColumns is ordered by LayerComparator. A later level whose layer
               // compares equal to an earlier one replaces that layer's column.
               geographyColumns.put(mapLayer, ref);
            }

            String[] mapKeys = mapCube.getMapKeys();

            for(int i = 0; i < mapKeys.length; i++) {
               String key = mapKeys[i];
               // The resolver receives the key's attributes together with the last "/"-separated
               // segment of the key.
               String[] keyItems = key.split("/");
               HashMap attributes = MapResolverHelper.getAttributes(key);
               MapFeature feature = mapCube.getLayer(key).
                  getFeature(mapCube.getMapData(key));
               resolver.resolve(
                  attributes, keyItems[keyItems.length - 1], feature);
            }
         }
      }
   }

   /**
    * Write out xml attributes.
    * @param writer the specified print writer.
    */
   protected void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);
      writer.print(" tipOption=\"" + tipOption + "\"");
      writer.print(" colorFill=\"" + colorFill + "\"");
      // asSelection is written from the runtime value, but parseAttributes never reads it. The
      // design value is carried in the asSelectionValue element instead.
      writer.print(" asSelection=\"" + isSelectionEnabled() + "\"");
      writer.print(" version=\""+ currentVersion +"\"");
      writer.print(" aspect=\"" + aspect + "\"");
      writer.print(" automaticLabel=\"" + automaticLabel + "\"");
   }

   /**
    * Parse xml attributes.
    * @param elem the specified xml element.
    */
   protected void parseAttributes(Element elem) {
      super.parseAttributes(elem);
      String val = Tool.getAttribute(elem, "tipOption");

      if(val != null) {
         tipOption = Integer.parseInt(val);
      }

      aspect = "true".equals(Tool.getAttribute(elem, "aspect"));
      // aspect and colorFill default to false when the attribute is absent. automaticLabel stays
      // true unless the attribute is exactly "false".
      automaticLabel = !"false".equals(Tool.getAttribute(elem, "automaticLabel"));
      colorFill = "true".equals(Tool.getAttribute(elem, "colorFill")); 
      val = Tool.getAttribute(elem, "version");
      if(val != null) {
         this.version = Float.parseFloat(val);
      }
   }

   /**
    * Write out contents in xml tag.
    * @param writer the specified print writer.
    */
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      if(cube != null) {
         cube.writeXML(writer);
      }

      if(labelOptionValue.getDValue() != null) {
         writer.print("<labelOptionValue>");
         writer.print("<![CDATA[" + labelOptionValue.getDValue() + "]]>");
         writer.println("</labelOptionValue>");
      }

      if(viewPositionXValue.getDValue() != null) {
         writer.print("<viewPositionXValue>");
         writer.print("<![CDATA[" + viewPositionXValue.getDValue() + "]]>");
         writer.println("</viewPositionXValue>");
      }

      if(viewPositionYValue.getDValue() != null) {
         writer.print("<viewPositionYValue>");
         writer.print("<![CDATA[" + viewPositionYValue.getDValue() + "]]>");
         writer.println("</viewPositionYValue>");
      }

      if(zoomLevelValue.getDValue() != null) {
         writer.print("<zoomLevelValue>");
         writer.print("<![CDATA[" + zoomLevelValue.getDValue() + "]]>");
         writer.println("</zoomLevelValue>");
      }

      if(nonvisibleLayersValue.getDValue() != null) {
         writer.print("<nonvisibleLayersValue>");
         writer.print("<![CDATA[" + nonvisibleLayersValue.getDValue() + "]]>");
         writer.println("</nonvisibleLayersValue>");
      }

      if(tipView != null) {
         writer.print("<tipView>");
         writer.print("<![CDATA[" + tipView + "]]>");
         writer.println("</tipView>");
      }

      if(columnValue.getDValue() != null) {
         writer.print("<columnValue>");
         writer.print("<![CDATA[" + columnValue.getDValue() + "]]>");
         writer.println("</columnValue>");
      }

      if(secondaryColumnValue.getDValue() != null) {
         writer.print("<secondaryColumnValue>");
         writer.print("<![CDATA[" + secondaryColumnValue.getDValue() + "]]>");
         writer.println("</secondaryColumnValue>");
      }

      if(aggregateValue.getDValue() != null) {
         writer.print("<aggregateValue>");
         writer.print("<![CDATA[" + aggregateValue.getDValue() + "]]>");
         writer.println("</aggregateValue>");
      }

      if(asSelectionValue.getDValue() != null) {
         writer.print("<asSelectionValue>");
         writer.print("<![CDATA[" + asSelectionValue.getDValue() + "]]>");
         writer.println("</asSelectionValue>");
      }

      writer.print("<mapLayerHighlights>");

      for(int i = 0; i < ranges.size(); i++) {
         MapLayerHighlight highlight = (MapLayerHighlight) ranges.get(i);
         highlight.writeXML(writer);
      }

      writer.println("</mapLayerHighlights>");

      // The selections element is always written, even when empty. parseContents treats a missing
      // element as an empty array.
      writer.println("<selectionValues>");

      for(int i = 0; i < selections.length; i++) {
         selections[i].writeXML(writer);
      }

      writer.println("</selectionValues>");

      if(this.margin != null) {
         writer.print("<margin");
         writer.print(" left=\"" + margin.left + "\"");
         writer.print(" right=\"" + margin.right + "\"");
         writer.print(" top=\"" + margin.top + "\"");
         writer.print(" bottom=\"" + margin.bottom + "\"");
         writer.println(" />");
      }
   }

   /**
    * Parse xml contents.
    * @param elem the specified xml element.
    */
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);

      // version is set in parseAttributes. When the attribute is absent it stays 0, so the content
      // is treated as version 9.0 or older: the source info is dropped and no map content is read.
      // Content written through writeAttributes carries version 9.1.
      if(version <= 9.0f) {
         setSourceInfo(null);
         return;
      }

      Element cNode = Tool.getChildNodeByTagName(elem, "VSCube");

      if(cNode != null) {
         cube = new VSMapCube();
         cube.parseXML(cNode);
      }

      Element lNode = Tool.getChildNodeByTagName(elem, "labelOptionValue");

      if(lNode != null) {
         labelOptionValue.setDValue(Tool.getValue(lNode));
      }

      Element xNode = Tool.getChildNodeByTagName(elem, "viewPositionXValue");

      if(xNode != null) {
         viewPositionXValue.setDValue(Tool.getValue(xNode));
      }

      Element yNode = Tool.getChildNodeByTagName(elem, "viewPositionYValue");

      if(yNode != null) {
         viewPositionYValue.setDValue(Tool.getValue(yNode));
      }

      Element nNode = Tool.getChildNodeByTagName(elem, "nonvisibleLayersValue");

      if(nNode != null) {
         nonvisibleLayersValue.setDValue(Tool.getValue(nNode));
      }

      Element zNode = Tool.getChildNodeByTagName(elem, "zoomLevelValue");

      if(zNode != null) {
         zoomLevelValue.setDValue(Tool.getValue(zNode));
      }

      Element tNode = Tool.getChildNodeByTagName(elem, "tipView");

      if(tNode != null) {
         tipView = Tool.getValue(tNode);
      }

      Element vNode = Tool.getChildNodeByTagName(elem, "columnValue");

      if(vNode != null) {
         columnValue.setDValue(Tool.getValue(vNode));
      }

      vNode = Tool.getChildNodeByTagName(elem, "secondaryColumnValue");

      if(vNode != null) {
         secondaryColumnValue.setDValue(Tool.getValue(vNode));
      }

      vNode = Tool.getChildNodeByTagName(elem, "aggregateValue");

      if(vNode != null) {
         aggregateValue.setDValue(Tool.getValue(vNode));
      }

      vNode = Tool.getChildNodeByTagName(elem, "asSelectionValue");

      if(vNode != null) {
         asSelectionValue.setDValue(Tool.getValue(vNode));
      }

      Element rNode = Tool.getChildNodeByTagName(elem, "mapLayerHighlights");
      // Highlights are rebuilt from scratch, so parsing twice does not append duplicates. A
      // missing element leaves an empty list.
      ranges = new Vector();

      if(rNode != null) {
         NodeList rList = Tool.getChildNodesByTagName(rNode,
                                                      "mapLayerHighlight");

         for(int i = 0; i < rList.getLength(); i++) {
            MapLayerHighlight highlight = new MapLayerHighlight();
            highlight.parseXML((Element) rList.item(i));
            ranges.add(highlight);
         }
      }

      Element sNode = Tool.getChildNodeByTagName(elem, "selectionValues");

      if(sNode != null) {
         NodeList sList = Tool.getChildNodesByTagName(sNode, "VSValue");
         selections = new SelectionValue[sList.getLength()];

         for(int i = 0; i < sList.getLength(); i++) {
            selections[i] = new SelectionValue();
            Element val = (Element) sList.item(i);
            selections[i].parseXML(val);
         }
      }
      else {
         selections = new SelectionValue[0];
      }

      Element mNode = Tool.getChildNodeByTagName(elem, "margin");

      if(mNode != null) {
         String ml = Tool.getAttribute(mNode, "left");
         String mr = Tool.getAttribute(mNode, "right");
         String mt = Tool.getAttribute(mNode, "top");
         String mb = Tool.getAttribute(mNode, "bottom");
         // All four margin attributes are required, since Integer.parseInt throws on null. Insets
         // takes its values as top, left, bottom, right, which differs from the order in which
         // they are written.
         int top = Integer.parseInt(mt);
         int bot = Integer.parseInt(mb);
         int left = Integer.parseInt(ml);
         int right = Integer.parseInt(mr);
         margin = new Insets(top, left, bot, right);
      }
   }

   /**
    * Get the selections.
    */
   public SelectionValue[] getSelections() {
      return selections;
   }

   /**
    * Set the selections.
    * @param selections the selections to be set.
    */
   public int setSelections(SelectionValue[] selections) {
      // Returns 0 when the array equals the current one and 2 otherwise. A null argument is stored
      // as an empty array, so writeContents can loop over it without a null check.
      if(Tool.equals(this.selections, selections)) {
         return 0;
      }

      this.selections = selections == null ? new SelectionValue[0] :
         selections;
      return 2;
   }

   /**
    * Get the default zoom factor based on the detail level the cube's
    * geographic columns.
    */
   public int getDefaultZoomLevel() {
      if(cube == null) {
         return 1;
      }

      // 8 serves as a sentinel. Each threshold is truncated to int when taken, and if none is
      // below 8 the result is 1. Thresholds 5.7 and 3.2 give 5 and then 3, so 3 is returned.
      int min = 8;
      List list = getGeographyColumns();

      for(int j = 0; j < list.size(); j++) {
         MapLayer layer = (MapLayer) list.get(j);

         if(layer.getZoomThreshold() < min) {
            min = (int) layer.getZoomThreshold();
         }
      }

      return min == 8 ? 1 : min;
   }

   /**
    * Get visible layers.
    * @return visible layer ids in a comma delimited string.
    */
   public String getVisibleLayers() {
      if(cube == null) {
         return "";
      }

      MapLayerManager manager = MapLayerManager.getManager();
      Map gmap = ((VSMapCube) cube).getGeographyParameterMap();
      Iterator keys = gmap.keySet().iterator();
      StringBuffer layer = new StringBuffer();

      // Parameterized layers come first, then the layers of the geography columns. Every id gets a
      // trailing comma and duplicates are kept, as in "2,5,5,".
      while(keys.hasNext()) {
         int key = (Integer) keys.next();
         MapLayer ml = manager.getLayer(key);
         layer.append(Integer.toString(ml.getId()) + ",");
      }

      List list = getGeographyColumns();

      for(int i = 0; i < list.size(); i++) {
         MapLayer ml = (MapLayer) list.get(i);
         layer.append(Integer.toString(ml.getId()) + ",");
      }

      return layer.toString();
   }

   /**
    * Get geography columns.
    */
   public List getGeographyColumns() {
      List list = new ArrayList();

      if(cube == null) {
         return list;
      }

      Enumeration dims = ((VSMapCube) cube).getDimensions();
      MapLayerManager manager = MapLayerManager.getManager();

      while(dims.hasMoreElements()) {
         VSDimension dim = (VSDimension) dims.nextElement();
         int i = 0;

         while(i < dim.getLevelCount()) {
            VSDimensionMember mem = (VSDimensionMember) dim.getLevelAt(i++);
            MapLayer layer = manager.getLayer(mem.getMapLayerID());
            list.add(layer);
         }
      }

      return list;
   }

   /**
    * MapLayerHighlight is a highlight node in a map layer.
    */
   public static class MapLayerHighlight implements XMLSerializable, Cloneable {
      /**
       * Constructor.
       */
      public MapLayerHighlight() {
      }

      /**
       * Constructor.
       * @param layerId the layer id.
       */
      public MapLayerHighlight(int layerId) {
         this(layerId, null, null, null);
      }

      /**
       * Constructor.
       * @param layerId the layer id.
       */
      public MapLayerHighlight(int layerId, DynamicValue[] rangeValues,
                               Color[] foreColors, Color[] backColors)
      {
         this();
         this.layerId = layerId;
         this.rangeValues = rangeValues;
         this.foreColors = foreColors;
         this.backColors = backColors;
      }

      /**
       * Get the foreground color given a value. The ranges should be sorted
       * in ascending order.
       */
      public Color getForeground(double val) {
         return findColor(val, foreColors);
      }

      /**
       * Get the background color given a value. The ranges should be sorted
       * in ascending order.
       */
      public Color getBackground(double val) {
         return findColor(val, backColors);
      }

      private Color findColor(double val, Color[] clrs) {
         double[] ranges = getRanges();

         if(ranges == null || clrs == null) {
            return null;
         }

         // Color i+1 belongs to the interval from ranges[i] to ranges[i+1], so clrs[0] is used
         // only as the start colour when interpolating. With ranges {0, 10, 20} and colours {A, B,
         // C}, a value of 15 gives C, or with interpolation the colour halfway from B to C. Values
         // below the first boundary or above the last give null, and on a shared boundary the
         // lower interval wins.
         int len = Math.min(ranges.length - 1, clrs.length - 1);

         for(int i = 0; i < len; i++) {
            if(ranges[i] <= val && val <= ranges[i + 1]) {
               // pcnt runs from 0 at ranges[i] to 1 at ranges[i + 1].
               if(interpolate) {
                  double pcnt = (val - ranges[i]) /
                     (ranges[i + 1] - ranges[i]);

                  return interpolateColor(pcnt, clrs[i], clrs[i + 1]);
               }
               else {
                  return clrs[i + 1];
               }
            }
         }

         return null;
      }

      /**
       * Interpolate for a color in between two colors. This is done in HSB
       * space.
       */
      private Color interpolateColor(double pcnt, Color c1, Color c2) {
         // special case, if any is null, we are interpolating between
         // color and white, or vice versa
         if(c1 == null && c2 == null) {
            return null;
         }
         else if(c1 == null) {
            // A null colour stands for white, so one null end fades to or from white. Two nulls
            // give no colour.
            c1 = new Color(255, 255, 255);
         }
         else if(c2 == null) {
            c2 = new Color(255, 255, 255);
         }
         else if(c1.equals(c2)) {
            return c1;
         }

         float[] hsb1 = Color.RGBtoHSB(c1.getRed(), c1.getGreen(),
                                       c1.getBlue(), null);
         float[] hsb2 = Color.RGBtoHSB(c2.getRed(), c2.getGreen(),
                                       c2.getBlue(), null);

         for(int i = 0; i < hsb1.length; i++) {
            // Each HSB component moves linearly, hue included, so hue takes the direct path. From
            // 0.9 to 0.1 it passes through 0.5 instead of wrapping past 0.
            hsb1[i] = (float) (hsb1[i] + (hsb2[i] - hsb1[i]) * pcnt);
         }

         return new Color(Color.HSBtoRGB(hsb1[0], hsb1[1], hsb1[2]));
      }

      /**
       * Get rangeValues.
       */
      public double[] getRanges() {
         double[] ranges = null;

         if(rangeValues != null) {
            ranges = new double[rangeValues.length];

            for(int i = 0; i < ranges.length; i++) {
               Double dval = (Double) rangeValues[i].getRuntimeValue(true);
               // A boundary without a runtime value falls back to 20 times its one-based position,
               // giving 20, 40, 60 and so on. A runtime value must be a Double, or the cast fails.
               ranges[i] = dval == null ? 20 * (i + 1) : dval;
            }
         }

         return ranges;
      }

      /**
       * Get the foreground colors.
       */
      public Color[] getForegroundColors() {
         return this.foreColors;
      }

      /**
       * Get the background colors.
       */
      public Color[] getBackgroundColors() {
         return this.backColors;
      }

      /**
       * Check if using interpolation.
       */
      public boolean isInterpolate() {
         return interpolate;
      }

      /**
       * Set whether using interpolation.
       */
      public void setInterpolate(boolean interpolate) {
         this.interpolate = interpolate;
      }

      /**
       * Read this object from an XML element.
       * @param tag the XML element.
       */
      public void parseXML(Element tag) throws Exception {
         String val = null;
         NodeList nodes = null;

         val = Tool.getAttribute(tag, "layer");
         // The layer attribute is required, and a missing or non-numeric value throws.
         layerId = Integer.parseInt(val);

         String interp = Tool.getAttribute(tag, "interpolate");
         interpolate = "true".equals(interp);

         Element rNode = Tool.getChildNodeByTagName(tag, "rangeValues");

         if(rNode != null) {
            nodes = Tool.getChildNodesByTagName(rNode, "rangeValue");
            rangeValues = new DynamicValue[nodes.getLength()];

            for(int i = 0; i < nodes.getLength(); i++) {
               Element node = (Element) nodes.item(i);
               rangeValues[i] = new DynamicValue(Tool.getValue(node),
                                                 "double");
            }
         }

         Element fNode = Tool.getChildNodeByTagName(tag, "foreColors");

         if(fNode != null) {
            nodes = Tool.getChildNodesByTagName(fNode, "foreColor");
            foreColors = new Color[nodes.getLength()];

            for(int i = 0; i < nodes.getLength(); i++) {
               Element node = (Element) nodes.item(i);
               val = Tool.getAttribute(node, "color");
               // A colour element without the attribute yields a null entry. writeXML writes it
               // back without the attribute, and interpolation treats it as white.
               foreColors[i] = (val == null) ? null : new Color(Integer.parseInt(val));
            }
         }

         Element bNode = Tool.getChildNodeByTagName(tag, "backColors");

         if(bNode != null) {
            nodes = Tool.getChildNodesByTagName(bNode, "backColor");
            backColors = new Color[nodes.getLength()];

            for(int i = 0; i < nodes.getLength(); i++) {
               Element node = (Element) nodes.item(i);
               val = Tool.getAttribute(node, "color");
               backColors[i] = (val == null) ? null : new Color(Integer.parseInt(val));
            }
         }
      }

      /**
       * Write this object to a stream as XML.
       * @param writer stream to write to.
       */
      public void writeXML(PrintWriter writer) {
         writer.print("<mapLayerHighlight layer=\"" + layerId + "\"" +
                      " interpolate=\"" + interpolate + "\">");

         if(rangeValues != null && rangeValues.length > 0) {
            writer.print("<rangeValues>");

            for(int i = 0; i < rangeValues.length; i++) {
               writer.print("<rangeValue>");
               writer.print("<![CDATA[" + rangeValues[i].getDValue() + "]]>");
               writer.print("</rangeValue>");
            }

            writer.println("</rangeValues>");
         }

         if(foreColors != null && foreColors.length > 0) {
            writer.print("<foreColors>");

            for(int i = 0; i < foreColors.length; i++) {
               Color color = foreColors[i];
               writer.println("<foreColor " +
                  ((color == null) ? "" : "color=\"" + color.getRGB() + "\"") + " />");
            }

            writer.println("</foreColors>");
         }

         if(backColors != null && backColors.length > 0) {
            writer.print("<backColors>");

            for(int i = 0; i < backColors.length; i++) {
               Color color = backColors[i];
               writer.println("<backColor " +
                  ((color == null) ? "" : "color=\"" + color.getRGB() + "\"") + " />");
            }

            writer.println("</backColors>");
         }

         writer.println("</mapLayerHighlight>");
      }

      /**
       * Clone this object.
       */
      protected Object clone() throws CloneNotSupportedException {
         MapLayerHighlight highlight = null;

         try {
            highlight = (MapLayerHighlight) super.clone();

            if(rangeValues != null) {
               // Array clones are shallow: the DynamicValue and Color elements stay shared with
               // the original.
               highlight.rangeValues = rangeValues.clone();
            }

            if(foreColors != null) {
               highlight.foreColors = foreColors.clone();
            }

            if(backColors != null) {
               highlight.backColors = backColors.clone();
            }
         }
         catch(Exception ex) {
            ReportLog.print(ex, ReportLog.ERROR);
         }

         return highlight;
      }

      /**
       * Check equality.
       */
      public boolean equals(Object obj) {
         if(!(obj instanceof MapLayerHighlight)) {
            return false;
         }

         MapLayerHighlight highlight = (MapLayerHighlight) obj;
         return highlight.layerId == layerId && highlight.interpolate == interpolate &&
            Tool.equals(rangeValues, highlight.rangeValues) &&
            Tool.equals(foreColors, highlight.foreColors) &&
            Tool.equals(backColors, highlight.backColors);
      }

      /**
       * Get the hash code.
       */
      public int hashCode() {
         int hc = layerId;

         if(rangeValues != null) {
            hc ^= rangeValues.length;
         }

         if(foreColors != null) {
            hc ^= foreColors.length;
         }

         if(backColors != null) {
            hc ^= backColors.length;
         }

         hc += interpolate ? 1 : 0;

         return hc;
      }

      private int layerId;
      private DynamicValue[] rangeValues;
      private Color[] foreColors;
      private Color[] backColors;
      private boolean interpolate;
   }

   public void setZoomLevelForView(double zoomLevelForView) {
      this.zoomLevelForView = zoomLevelForView;
   }

   public double getZoomLevelForView() {
      return zoomLevelForView;
   }

   private DynamicValue labelOptionValue = null;
   private DynamicValue viewPositionXValue = null;
   private DynamicValue viewPositionYValue = null;
   private DynamicValue zoomLevelValue = null;
   private DynamicValue nonvisibleLayersValue = null;
   private boolean colorFill = false;
   private int tipOption = 0;
   private String tipView = null;
   private Vector ranges;
   private Insets margin = new Insets(0, 0, 0, 0);
   private boolean aspect = false;
   private boolean automaticLabel = true;
   private VSCube cube = null;
   private DynamicValue asSelectionValue;
   private DynamicValue columnValue;
   private DynamicValue secondaryColumnValue;
   private DynamicValue aggregateValue;
   private SelectionValue[] selections;
   /**
    * These caches are transient and filled lazily by init. They are never written to XML.
    */
   private transient TreeSet geographyParameters =
      new TreeSet(new FeatureLayerComparator());
   private transient TreeMap geographyColumns =
      new TreeMap(new LayerComparator());
   private transient FeatureNameResolver resolver =
      new FeatureNameResolver();
   private DataRef column = null;
   private DataRef secondaryColumn = null;
   private float version;
   /**
    * writeAttributes stores currentVersion. version holds what parseAttributes read, and
    * parseContents checks it.
    */
   private float currentVersion = 9.1f;
   private double zoomLevelForView = -1;
   private boolean inited = false;
}
