package fendato.report.internal.binding;

import fendato.report.ReportSheet;
import fendato.report.TableLens;
import fendato.report.map.FeatureNameResolver;
import fendato.report.map.MapFeature;
import fendato.report.map.MapLayer;
import fendato.report.map.MapLayerManager;
import fendato.report.map.MapTableLens;
import fendato.uql.erm.AbstractDataRef;
import fendato.uql.erm.DataRef;
import fendato.uql.util.XMapInfo;
import fendato.util.DPoint;
import fendato.util.Tool;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The map attribute is the summary step of a map element's binding: the
 * layers of the map, each with the column whose values name its features,
 * the features given as parameters, the column and formula aggregated per
 * feature, the feature names the user resolved, and the view (position,
 * zoom, hidden layers, tool). Its filter is the map table of the layers.
 */
public class MapAttr extends DataAttr implements XMapInfo {
   /**
    * Create the filter of the map: the table of each layer in view.
    */
   @Override
   public TableLens createFilter(TableLens table, ReportSheet sheet) {
      return new MapTableLens(this, table);
   }

   /**
    * Get the layers bound to a geography column, in the order they were
    * bound.
    */
   @Override
   public Enumeration getLayers() {
      return new Vector(columns.keySet()).elements();
   }

   /**
    * Get the number of layers bound to a geography column.
    */
   public int getGeographyColumnCount() {
      return columns.size();
   }

   /**
    * Check if a layer is bound to a geography column.
    */
   public boolean isGeographyColumn(MapLayer layer) {
      return columns.containsKey(layer);
   }

   /**
    * Get the column whose values name the features of a layer.
    */
   @Override
   public DataRef getGeographyColumn(MapLayer layer) {
      return (DataRef) columns.get(layer);
   }

   /**
    * Get the features given as parameters.
    */
   @Override
   public Enumeration getGeographyParameters() {
      return params.elements();
   }

   /**
    * Get the number of features given as parameters.
    */
   @Override
   public int getGeographyParameterCount() {
      return params.size();
   }

   /**
    * Get the feature code of each parameter by the code attribute of its
    * layer.
    */
   @Override
   public Map getGeographyParameterMap() {
      Map map = new HashMap();

      for(int i = 0; i < params.size(); i++) {
         MapFeature feature = (MapFeature) params.elementAt(i);
         map.put(feature.getLayer().getCodeAttribute(), feature.getCode());
      }

      return map;
   }

   /**
    * Check if the features of a layer are given by a parameter.
    */
   @Override
   public boolean isParameterized(MapLayer layer) {
      for(int i = 0; i < params.size(); i++) {
         if(((MapFeature) params.elementAt(i)).getLayer().equals(layer)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Check if a layer is shown.
    */
   @Override
   public boolean isLayerVisible(MapLayer layer) {
      return !hidden.contains(Integer.valueOf(layer.getId()));
   }

   /**
    * Show or hide a layer.
    */
   @Override
   public void setLayerVisible(MapLayer layer, boolean visible) {
      if(visible) {
         hidden.remove(Integer.valueOf(layer.getId()));
      }
      else {
         hidden.add(Integer.valueOf(layer.getId()));
      }
   }

   /**
    * Get the shown layers among the bound and the parameter layers.
    */
   public Enumeration getVisibleLayers() {
      Vector layers = new Vector();

      for(Enumeration e = getLayers(); e.hasMoreElements();) {
         MapLayer layer = (MapLayer) e.nextElement();

         if(isLayerVisible(layer)) {
            layers.addElement(layer);
         }
      }

      for(int i = 0; i < params.size(); i++) {
         MapLayer layer = ((MapFeature) params.elementAt(i)).getLayer();

         if(isLayerVisible(layer) && !layers.contains(layer)) {
            layers.addElement(layer);
         }
      }

      return layers.elements();
   }

   /**
    * Get the number of shown layers among the bound and the parameter
    * layers.
    */
   public int getVisibleLayerCount() {
      int count = 0;

      for(Enumeration e = getVisibleLayers(); e.hasMoreElements(); e.nextElement()) {
         count++;
      }

      return count;
   }

   /**
    * Get the resolver of the feature names.
    */
   @Override
   public FeatureNameResolver getResolver() {
      return resolver;
   }

   /**
    * Get the aggregated column.
    */
   @Override
   public DataRef getAggregateColumn() {
      return aggregate;
   }

   /**
    * Get the formula of the aggregated column.
    */
   @Override
   public String getAggregateFormula() {
      return formula;
   }

   /**
    * Get the lower left corner of the view.
    */
   @Override
   public Point2D getViewPosition() {
      return position;
   }

   /**
    * Set the lower left corner of the view.
    */
   @Override
   public void setViewPosition(Point2D position) {
      this.position = position;
   }

   /**
    * Get the area shown: the whole map (360 by 180 degrees) divided by the
    * zoom level, from the view position.
    */
   @Override
   public Rectangle2D getViewRectangle() {
      double zoom = zoomLevel == 0 ? 1 : zoomLevel;

      return new Rectangle2D.Double(position.getX(), position.getY(),
                                    360 / zoom, 180 / zoom);
   }

   /**
    * Get the zoom level.
    */
   @Override
   public double getZoomLevel() {
      return zoomLevel;
   }

   /**
    * Set the zoom level.
    */
   @Override
   public void setZoomLevel(double zoomLevel) {
      this.zoomLevel = zoomLevel;
   }

   /**
    * Get the zoom level relative to the whole map, 0 if not set.
    */
   @Override
   public double getNormalizedZoomLevel() {
      return nzoomLevel;
   }

   /**
    * Set the zoom level relative to the whole map.
    */
   @Override
   public void setNormalizedZoomLevel(double zoom) {
      this.nzoomLevel = zoom;
   }

   /**
    * Get the tool used on the view: 0 pick, 1 pan, 2 zoom.
    */
   public int getToolType() {
      return toolType;
   }

   /**
    * Set the tool used on the view: 0 pick, 1 pan, 2 zoom.
    */
   @Override
   public void setToolType(int toolType) {
      this.toolType = toolType;
   }

   /**
    * Get the geography and aggregated columns.
    */
   @Override
   public Enumeration getFields() {
      Vector fields = new Vector();

      for(Enumeration e = new Vector(columns.values()).elements(); e.hasMoreElements();) {
         Object ref = e.nextElement();

         if(ref instanceof Field) {
            fields.addElement(ref);
         }
      }

      if(aggregate instanceof Field) {
         fields.addElement(aggregate);
      }

      return fields.elements();
   }

   /**
    * Write the view and the aggregate formula.
    */
   @Override
   protected void writeAttributes(PrintWriter writer) {
      writer.print("zoomLevel=\"" + zoomLevel + "\" toolType=\"" + toolType +
                   "\" viewX=\"" + position.getX() + "\" viewY=\"" +
                   position.getY() + "\"");

      if(formula != null) {
         writer.print(" formula=\"" + Tool.escape(formula) + "\"");
      }
   }

   /**
    * Read the view and the aggregate formula.
    */
   @Override
   protected void parseAttributes(Element elem) throws Exception {
      String val;

      if((val = Tool.getAttribute(elem, "zoomLevel")) != null) {
         zoomLevel = Double.parseDouble(val);
      }

      if((val = Tool.getAttribute(elem, "toolType")) != null) {
         toolType = Integer.parseInt(val);
      }

      if(Tool.getAttribute(elem, "viewX") != null) {
         position = new DPoint(Double.parseDouble(Tool.getAttribute(elem, "viewX")),
                               Double.parseDouble(Tool.getAttribute(elem, "viewY")));
      }

      formula = Tool.getAttribute(elem, "formula");
   }

   /**
    * Write the layers with their columns, the parameters, the hidden
    * layers, the aggregated column and the resolved feature names.
    */
   @Override
   protected void writeContents(PrintWriter writer) {
      for(Enumeration e = getLayers(); e.hasMoreElements();) {
         MapLayer layer = (MapLayer) e.nextElement();
         writer.println("<geography layer=\"" + layer.getId() + "\">");
         getGeographyColumn(layer).writeXML(writer);
         writer.println("</geography>");
      }

      for(int i = 0; i < params.size(); i++) {
         MapFeature feature = (MapFeature) params.elementAt(i);
         writer.println("<parameter layer=\"" + feature.getLayer().getId() +
                        "\" code=\"" + Tool.escape(feature.getCode()) + "\"/>");
      }

      for(Enumeration e = new Vector(hidden).elements(); e.hasMoreElements();) {
         writer.println("<hidden layer=\"" + e.nextElement() + "\"/>");
      }

      if(aggregate != null) {
         writer.println("<aggregate>");
         aggregate.writeXML(writer);
         writer.println("</aggregate>");
      }

      resolver.writeXML(writer);
   }

   /**
    * Read the layers with their columns, the parameters, the hidden layers,
    * the aggregated column and the resolved feature names. The layers are
    * those of the map database by id.
    */
   @Override
   protected void parseContents(Element elem) throws Exception {
      MapLayerManager mgr = MapLayerManager.getManager();
      NodeList list = Tool.getChildNodesByTagName(elem, "geography");
      columns.clear();
      params.removeAllElements();
      hidden.clear();

      for(int i = 0; i < list.getLength(); i++) {
         Element node = (Element) list.item(i);
         MapLayer layer = mgr.getLayer(Integer.parseInt(Tool.getAttribute(node, "layer")));
         Element ref = Tool.getFirstChildNode(node);

         if(layer != null && ref != null) {
            columns.put(layer, AbstractDataRef.createDataRef(ref));
         }
      }

      list = Tool.getChildNodesByTagName(elem, "parameter");

      for(int i = 0; i < list.getLength(); i++) {
         Element node = (Element) list.item(i);
         MapLayer layer = mgr.getLayer(Integer.parseInt(Tool.getAttribute(node, "layer")));
         MapFeature feature = layer == null ? null :
            layer.getFeature(Tool.getAttribute(node, "code"));

         if(feature != null) {
            params.addElement(feature);
         }
      }

      list = Tool.getChildNodesByTagName(elem, "hidden");

      for(int i = 0; i < list.getLength(); i++) {
         hidden.add(Integer.valueOf(Tool.getAttribute((Element) list.item(i), "layer")));
      }

      Element node = Tool.getChildNodeByTagName(elem, "aggregate");
      aggregate = node == null || Tool.getFirstChildNode(node) == null ? null :
         AbstractDataRef.createDataRef(Tool.getFirstChildNode(node));

      node = Tool.getChildNodeByTagName(elem, "featureNames");
      resolver = new FeatureNameResolver();

      if(node != null) {
         resolver.parseXML(node);
      }
   }

   /**
    * Copy the attribute; the columns, parameters, hidden layers and the
    * resolver are copied.
    */
   @Override
   public Object clone() {
      MapAttr attr = (MapAttr) super.clone();
      attr.columns = new LinkedHashMap(columns);
      attr.params = (Vector) params.clone();
      attr.hidden = new HashSet(hidden);
      attr.resolver = (FeatureNameResolver) resolver.clone();
      attr.position = new DPoint(position.getX(), position.getY());
      return attr;
   }

   private LinkedHashMap columns = new LinkedHashMap(); // layer -> geography column
   private Vector params = new Vector(); // MapFeature
   private Set hidden = new HashSet(); // ids of the hidden layers
   private DataRef aggregate;
   private String formula;
   private FeatureNameResolver resolver = new FeatureNameResolver();
   private Point2D position = new DPoint(-180, -90);
   private double zoomLevel = 1;
   private double nzoomLevel = 0;
   private int toolType = 0;
}
