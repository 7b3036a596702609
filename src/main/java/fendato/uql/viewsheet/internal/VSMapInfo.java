/*
 * Adapts a map viewsheet assembly's settings to the XMapInfo interface, so map code reads and
 * writes layers, geography columns, zoom and view position through one MapVSAssemblyInfo. Most
 * methods pass straight through to that info object. The aggregate formula, view rectangle and
 * images are worked out here, and the normalized zoom level is held only in this object.
 */
package fendato.uql.viewsheet.internal;

import fendato.report.map.FeatureNameResolver;
import fendato.report.map.MapLayer;
import fendato.uql.erm.DataRef;
import fendato.uql.util.XMapInfo;
import fendato.uql.viewsheet.VSMapCube;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Tool;

import java.awt.Image;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Enumeration;
import java.util.Map;

public class VSMapInfo implements XMapInfo {
   public VSMapInfo(MapVSAssemblyInfo info, Viewsheet vs) {
      super();
      this.info = info;
      // The assembly's cube is cast to VSMapCube, so any other cube type throws ClassCastException
      // at construction.
      cube = (VSMapCube) info.getXCube();
      this.vs = vs;
   }

   public DataRef getAggregateColumn() {
      return info.getColumn();
   }

   public DataRef getSecondaryColumn() {
      return info.getSecondaryColumn();
   }

   public String getAggregateFormula() {
      String aggregate = info.getAggregate();
      DataRef secondaryColumn = info.getSecondaryColumn();

      // With a secondary column the formula names it in parentheses, e.g. aggregate "Sum" with
      // attribute "Qty" gives "Sum(Qty)".
      if(secondaryColumn != null) {
         aggregate += ("(" + secondaryColumn.getAttribute() + ")");
      }

      return aggregate;
   }

   public Enumeration getLayers() {
      return info.getLayers();
   }

   public DataRef getGeographyColumn(MapLayer layer) {
      return info.getGeographyColumn(layer);
   }

   public int getGeographyParameterCount() {
      return info.getGeographyParameterCount();
   }

   public Enumeration getGeographyParameters() {
      return info.getGeographyParameters();
   }

   public Map getGeographyParameterMap() {
      return info.getGeographyParameterMap();
   }

   public boolean isParameterized(MapLayer layer) {
      return info.isParameterized(layer);
   }

   public FeatureNameResolver getResolver() {
      return info.getResolver();
   }

   public Point2D getViewPosition() {
      return info.getViewPosition();
   }

   public Rectangle2D getViewRectangle() {
      Point2D p =  info.getViewPosition();
      double zoomLevel = info.getZoomLevelForView();

      // A negative view zoom falls back to the assembly's general zoom level.
      if(zoomLevel < 0) {
         zoomLevel = info.getZoomLevel();
      }

      // Width and height are 360 and 180 degrees divided by the zoom, so zoom 2 gives a 180 by 90
      // rectangle anchored at the view position.
      return new Rectangle2D.Double(p.getX(), p.getY(),
                                    360.0 / zoomLevel,
                                    180.0 / zoomLevel);
   }

   public double getZoomLevel() {
      return info.getZoomLevel();
   }

   public void setZoomLevel(double level) {
      info.setZoomLevel(level);
      // The zoom is written both as a number and as its text form, e.g. 2.0 also becomes "2.0".
      info.setZoomLevelValue("" + level);
   }

   public double getNormalizedZoomLevel() {
      return normalizedZoomLevel;
   }

   public void setNormalizedZoomLevel(double normalizedZoomLevel) {
      this.normalizedZoomLevel = normalizedZoomLevel;
   }

   public boolean isLayerVisible(MapLayer layer) {
      return info.isLayerVisible(layer);
   }

   public Image getImage(String path) {
      Image img = VSUtil.getVSImage(path, vs, -1, -1, null);

      if(img == null) {
         // When the viewsheet has no image for the path, the bundled default icon is loaded
         // instead.
         img = Tool.getImage(this, DEFAULT_ICON);
      }

      // Blocks until the image has finished loading before returning it.
      Tool.waitForImage(img);
      return img;
   }

   public void setLayerVisible(MapLayer layer, boolean visible) {
      info.setLayerVisible(layer, visible);
   }

   public void setToolType(int state) {

   }

   public void setViewPosition(Point2D pt) {
      // The position is stored as the text values of x and y.
      info.setViewPositionXValue(pt.getX() + "");
      info.setViewPositionYValue(pt.getY() + "");
   }

   public MapVSAssemblyInfo getInfo() {
      return info;
   }

   private MapVSAssemblyInfo info;
   private VSMapCube cube;
   private Viewsheet vs;
   private double normalizedZoomLevel = 0;
   private final String DEFAULT_ICON = "/fendato/report/design/composition/images/defaultIcon.gif";
}
