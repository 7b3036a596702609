/*
 * Assembles a PageLayout from a DOM element by reading its Shape children, which may sit inside a
 * Shapes wrapper, and its Area children, each through the helper getReportHelper selects. The
 * areas form the layout, the shapes are attached to it, and an optional Orientation attribute is
 * applied last.
 */
package fendato.report.io.helper;

import fendato.report.PageArea;
import fendato.report.PageLayout;
import fendato.report.ReportSheet;
import fendato.util.Tool;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Report page layout reader helper.
 * 
 */
public class PageLayoutHelper extends ReportHelper {
   /**
    * Read page layout from DOM element.
    * @param elem DOM node element.
    * @param obj container object.
    * @return Object.
    */
   @Override
   public Object read(Element elem, Object obj) throws Exception {
      ReportSheet report = (ReportSheet) obj;

      NodeList nl = Tool.getChildNodesByTagName(elem, "Shapes");
      // Shapes are looked up under the first Shapes child when one exists, and directly under the
      // layout element otherwise.
      Element elist = nl.getLength() == 0 ? elem : (Element) nl.item(0);
      nl = Tool.getChildNodesByTagName(elist, "Shape");
      PageLayout.Shape[] shapes = new PageLayout.Shape[nl.getLength()];

      for(int i = 0; i < nl.getLength(); i++) {
         Element belem = (Element) nl.item(i);
         ShapeHelper bhelper = (ShapeHelper)
            getReportHelper(belem, reportVersion, reportType);
         // Shapes are read with a null container, while areas receive the report, which
         // PageAreaHelper casts to ReportSheet.
         shapes[i] = (PageLayout.Shape) bhelper.read(belem, null);
      }

      nl = Tool.getChildNodesByTagName(elem, "Area");
      PageArea[] areas = new PageArea[nl.getLength()];

      for(int i = 0; i < nl.getLength(); i++) {
         Element pelem = (Element) nl.item(i);
         PageAreaHelper phelper = (PageAreaHelper)
            getReportHelper(pelem, reportVersion, reportType);
         areas[i] = (PageArea) phelper.read(pelem, report);
      }

      PageLayout layout = new PageLayout(areas);
      layout.setShapes(shapes);

      String att;

      if((att = Tool.getAttribute(elem, "Orientation")) != null) {
         layout.setOrientation(Integer.valueOf(att).intValue());
      }

      return layout;
   }
}
