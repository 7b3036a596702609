/*
 * Exposes a map element to scripts. The constructor adds only query and adhocEnabled. setElement
 * first passes the element to the superclass and validates, then registers the remaining display,
 * legend, binding and view properties. Until an element has been set, scripts therefore see only
 * those two names.
 */
package fendato.report.script;

import fendato.report.MapElement;
import fendato.report.ReportElement;
import fendato.report.TableLens;
import fendato.report.internal.MapElementDef;
import fendato.report.internal.binding.BindingAttr;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.text.Format;

/**
 * Map element scripting wrapper.
 */
public class MapScriptable extends PainterScriptable {
   private static final String CLASS_NAME = "MapElement";

   public MapScriptable() {
      // The query is read and written through the generic getProperty/setProperty pair on
      // ReportElement, with "query" passed as the extra argument.
      addProperty("query", "getProperty", "setProperty", String.class,
                  ReportElement.class, new Object[] {"query"});
      addProperty("adhocEnabled", "isAdhocEnabled",
                  "setAdhocEnabled", boolean.class, MapElement.class);
   }

   @Override
   public String getClassName() {
      return CLASS_NAME;
   }

   @Override
   public void setElement(ReportElement elem) {
      super.setElement(elem);
      this.validate();

      // Unlike the other properties, table is registered with only a setter name plus a TableArray
      // value built over this scriptable.
      addProperty("table", "setTopTable", TableLens.class,
                  MapElementDef.class, new TableArray(this, "Object",
                  Object.class, false));
      addProperty("featureBackground", "getFeatureBackground",
                  "setFeatureBackground", Color.class, MapElement.class);
      addProperty("showLabels", "isShowLabels", "setShowLabels",
                  boolean.class, MapElement.class);
      addProperty("maintainAspectRatio", "isMaintainAspectRatio",
                  "setMaintainAspectRatio", boolean.class, MapElement.class);
      addProperty("showValues", "isShowValues", "setShowValues",
                  boolean.class, MapElement.class);
      addProperty("valueFormat", "getValueFormat", "setValueFormat",
                  Format.class, MapElement.class);
      addProperty("legendPosition", "getLegendPosition", "setLegendPosition",
                  int.class, MapElement.class);
      addProperty("legendBorder", "getLegendBorder", "setLegendBorder",
                  int.class, MapElement.class);
      // These last three properties are resolved on MapElementDef rather than on the MapElement
      // interface.
      addProperty("bindingAttr", "getBindingAttr", "setBindingAttr",
                  BindingAttr.class, MapElementDef.class);
      addProperty("zoomLevel", "getZoomLevel", "setZoomLevel",
                  double.class, MapElementDef.class);
      addProperty("viewPosition", "getViewPosition", "setViewPosition",
                  Point2D.class, MapElementDef.class);
   }
}
