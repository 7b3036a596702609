/*
 * Reads a map element. It takes a prototype or a new MapElementDef and applies common and painter
 * attributes and properties, then the optional display attributes. Up to three child structures
 * follow. "bindingAttr" is read through a helper looked up for that child, with the map element as
 * context. "dataViewAttr" and "HighlightGroup" are each built new and filled by their own
 * parseXML.
 */
package fendato.report.io.helper.element;

import fendato.report.ReportSheet;
import fendato.report.filter.HighlightGroup;
import fendato.report.internal.MapElementDef;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.dataview.DataViewAttr;
import fendato.report.io.helper.ElementHelper;
import fendato.util.Tool;

import java.awt.Color;
import java.text.DecimalFormat;

import org.w3c.dom.Element;

public class MapElementHelper extends ElementHelper {
   public Object read(Element element, Object obj) throws Exception {
      ReportSheet report = (ReportSheet) obj; 
      MapElementDef mapElement = (MapElementDef) createElement(report);

      if (mapElement == null) {
        mapElement = new MapElementDef(report);
      }
      setElementAttributes(mapElement, element, report);
      setPainterAttributes(mapElement, element);
      readProperties(mapElement, element);

      String attr;

      if ((attr = Tool.getAttribute(element, "AdhocEnabled")) != null) {
        mapElement.setAdhocEnabled(Boolean.valueOf(attr));
      }
      if ((attr = Tool.getAttribute(element, "Embedded")) != null) {
        mapElement.setEmbedded(Boolean.valueOf(attr));
      }
      if ((attr = Tool.getAttribute(element, "FeatureBackground")) != null) {
        // A malformed color is swallowed, leaving color null, and the setter is still called with
        // that null.
        Color color = null;

        try {
          color = new Color(Integer.parseInt(attr));
        }
        catch (Exception ex) {
        }
        mapElement.setFeatureBackground(color);
      }
      if ((attr = Tool.getAttribute(element, "ShowLabels")) != null) {
        mapElement.setShowLabels(Boolean.valueOf(attr));
      }
      if ((attr = Tool.getAttribute(element, "ShowValues")) != null) {
        mapElement.setShowValues(Boolean.valueOf(attr));
      }
      if ((attr = Tool.getAttribute(element, "MaintainAspectRatio")) != null) {
        mapElement.setMaintainAspectRatio(Boolean.valueOf(attr));
      }
      if ((attr = Tool.getAttribute(element, "AutomaticLabel")) != null) {
        mapElement.setAutomaticLabel(Boolean.valueOf(attr));
      }
      if ((attr = Tool.getAttribute(element, "ValueFormat")) != null) {
        // The value is a DecimalFormat pattern: "#,##0.00" formats 1234.5 as "1,234.50". An
        // invalid pattern throws IllegalArgumentException out of read, unlike the legend
        // attributes below.
        mapElement.setValueFormat(new DecimalFormat(attr));
      }
      if ((attr = Tool.getAttribute(element, "LegendPosition")) != null) {
        try {
          // A non-numeric legend position or border is swallowed and the setter is skipped.
          mapElement.setLegendPosition(Integer.parseInt(attr));
        }
        catch (Exception ex) {
        }
      }
      if ((attr = Tool.getAttribute(element, "LegendBorder")) != null) {
        try {
          mapElement.setLegendBorder(Integer.parseInt(attr));
        }
        catch (Exception ex) {
        }
      }

      Element child = Tool.getChildNodeByTagName(element, "bindingAttr");

      if(child != null) {
        // The map element is passed as the context object, and the result is cast to BindingAttr.
        Object obj2 = getReportHelper(child, reportVersion, reportType)
           .read(child, mapElement);
        mapElement.setBindingAttr((BindingAttr) obj2);
      }

      child = Tool.getChildNodeByTagName(element, "dataViewAttr");

      if(child != null) {
        // A new DataViewAttr is built on each read and filled from the child before it is
        // attached.
        DataViewAttr dataViewAttr = new DataViewAttr();
        dataViewAttr.parseXML(child);
        mapElement.setDataViewAttr(dataViewAttr);
      }

      child = Tool.getChildNodeByTagName(element, "HighlightGroup");

      if (child != null) {
        // The highlight group is attached only when the child exists; otherwise setHighlightGroup
        // is not called.
        HighlightGroup hgroup = new HighlightGroup();
        hgroup.parseXML(child);
        mapElement.setHighlightGroup(hgroup);
      }

      return mapElement;
   }
}
