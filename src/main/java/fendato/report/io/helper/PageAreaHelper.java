/*
 * Builds a PageArea from a DOM element for the ReportSheet passed as obj. Geometry and border come
 * from attributes, and child elements become report elements placed in a FixedContainer. Each
 * non-Bounds child is read by the helper getReportHelper picks for it, and a Bounds child that
 * follows gives the rectangle for the element read just before it. Failures while reading children
 * are logged and the area is still returned.
 */
package fendato.report.io.helper;

import fendato.report.FixedContainer;
import fendato.report.PageArea;
import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Rectangle;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Report page area reader helper.
 * 
 */
public class PageAreaHelper extends ReportHelper {
   /**
    * Read page area from DOM element.
    * @param elem DOM node element.
    * @param obj container object.
    * @return Object.
    */
   @Override
   public Object read(Element elem, Object obj) throws Exception {
      ReportSheet report = (ReportSheet) obj;
      PageArea area = new PageArea(0, 0, 0, 0);
      readPageAreaProperties(area, elem);
      String att;
      int cnt = (att = Tool.getAttribute(elem, "Elements")) == null ?
         0 : Integer.parseInt(att);
      NodeList nodes = elem.getChildNodes();

      try {
         FixedContainer container = new FixedContainer(report);
         // prevElem holds the element most recently read, so a Bounds node positions it; a Bounds
         // before any element passes null to addElement.
         ReportElement prevElem = null;

         for(int i = 0; i < nodes.getLength(); i++) {
            if(!(nodes.item(i) instanceof Element)) {
               continue;
            }

            Element telem = (Element) nodes.item(i);

            // a Bounds node positions the element read just before it
            if(telem.getTagName().equals("Bounds")) {
               Rectangle r = new Rectangle();
               r.x = Integer.parseInt(Tool.getAttribute(telem, "X"));
               r.y = Integer.parseInt(Tool.getAttribute(telem, "Y"));
               r.width = Integer.parseInt(Tool.getAttribute(telem, "Width"));
               r.height =
                  Integer.parseInt(Tool.getAttribute(telem, "Height"));
               container.addElement(prevElem, r);
               continue;
            }

            ElementHelper ahelper = (ElementHelper)
               getReportHelper(telem, reportVersion, reportType);
            prevElem = (ReportElement) ahelper.read(telem, report);
         }

         // The container is set on the area only when at least one element was placed.
         if(container.getElementCount() > 0) {
            area.setElements(container);
         }
      }
      catch(Exception ex) {
         // Any failure among the children is logged at ERROR level and swallowed, so the caller
         // gets the area with its properties but perhaps without elements.
         ReportLog.print(ex, ReportLog.ERROR);
      }

      return area;
   }

   /**
    * Read PageArea properties.
    */
   private void readPageAreaProperties(PageArea a, Element elem) {
      // X, Y, Width, Height and Border have no null check and are parsed outside read's try block,
      // so a missing one makes read throw; Flow, Repeat, BorderColor and Insets below are
      // optional.
      a.x = Double.parseDouble(Tool.getAttribute(elem, "X"));
      a.y = Double.parseDouble(Tool.getAttribute(elem, "Y"));
      a.width = Double.parseDouble(Tool.getAttribute(elem, "Width"));
      a.height = Double.parseDouble(Tool.getAttribute(elem, "Height"));
      a.setRelative(Boolean.valueOf(Tool.getAttribute(elem, "Relative"))
         .booleanValue());
      a.setBorder(Integer.parseInt(Tool.getAttribute(elem, "Border")));

      String att;

      if((att = Tool.getAttribute(elem, "Flow")) != null) {
         a.setFlow(Boolean.valueOf(att).booleanValue());
      }

      if((att = Tool.getAttribute(elem, "Repeat")) != null) {
         a.setRepeat(Boolean.valueOf(att).booleanValue());
      }

      if((att = Tool.getAttribute(elem, "BorderColor")) != null) {
         a.setBorderColor(new Color(Integer.parseInt(att)));
      }

      if((att = Tool.getAttribute(elem, "Insets")) != null) {
         // Insets is a comma list in the Insets constructor's top, left, bottom, right order; for
         // example "2,4,2,4" gives top 2, left 4, bottom 2, right 4.
         String[] vals = Tool.split(att, ',');
         Insets insets = new Insets(Integer.parseInt(vals[0]),
            Integer.parseInt(vals[1]), Integer.parseInt(vals[2]),
            Integer.parseInt(vals[3]));
         a.setInsets(insets);
      }
   }
}
