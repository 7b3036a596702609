package fendato.uql.util;

import fendato.report.map.FeatureNameResolver;
import fendato.report.map.MapLayer;
import fendato.uql.erm.DataRef;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Enumeration;
import java.util.Map;

/**
 * XMapInfo is the definition of a map: its layers, the columns and
 * parameters that give the geography of each layer, the column and formula
 * that are aggregated, and the view (position, zoom, visible layers, tool).
 */
public interface XMapInfo {
   /**
    * Get the layers of the map.
    */
   public Enumeration getLayers();

   /**
    * Check if a layer is shown.
    */
   public boolean isLayerVisible(MapLayer layer);

   /**
    * Show or hide a layer.
    */
   public void setLayerVisible(MapLayer layer, boolean visible);

   /**
    * Check if the features of a layer are given by parameters.
    */
   public boolean isParameterized(MapLayer layer);

   /**
    * Get the column whose values name the features of a layer.
    */
   public DataRef getGeographyColumn(MapLayer layer);

   /**
    * Get the geography parameters.
    */
   public Enumeration getGeographyParameters();

   /**
    * Get the number of geography parameters.
    */
   public int getGeographyParameterCount();

   /**
    * Get the geography parameters by name.
    */
   public Map getGeographyParameterMap();

   /**
    * Get the resolver that matches feature names.
    */
   public FeatureNameResolver getResolver();

   /**
    * Get the aggregated column.
    */
   public DataRef getAggregateColumn();

   /**
    * Get the formula of the aggregated column.
    */
   public String getAggregateFormula();

   /**
    * Get the position of the view.
    */
   public Point2D getViewPosition();

   /**
    * Set the position of the view.
    */
   public void setViewPosition(Point2D viewPosition);

   /**
    * Get the rectangle shown by the view.
    */
   public Rectangle2D getViewRectangle();

   /**
    * Get the zoom level.
    */
   public double getZoomLevel();

   /**
    * Set the zoom level.
    */
   public void setZoomLevel(double zoomLevel);

   /**
    * Get the zoom level relative to the whole map.
    */
   public double getNormalizedZoomLevel();

   /**
    * Set the zoom level relative to the whole map.
    */
   public void setNormalizedZoomLevel(double zoom);

   /**
    * Set the tool used on the view.
    */
   public void setToolType(int toolType);
}
