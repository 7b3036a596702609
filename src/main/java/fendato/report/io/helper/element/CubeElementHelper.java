/*
 * Reads a cube element together with its nested table and chart from its XML node. The read method
 * reuses or creates a CubeElementDef and applies the shared attributes, the properties and the
 * DisplayType attribute. It then scans the direct child elements. Each TableElement or
 * ChartElement child goes to the helper from getReportHelper, and the result is stored on the
 * cube.
 */
package fendato.report.io.helper.element;

import fendato.report.ChartElement;
import fendato.report.ReportSheet;
import fendato.report.TableElement;
import fendato.report.internal.CubeElementDef;
import fendato.report.io.helper.ElementHelper;
import fendato.util.Tool;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CubeElementHelper extends ElementHelper {
   /**
    * Read the element.
    * @param elem the element's root node.
    *
    * @param obj the report sheet.
    */
   @Override
   public Object read(Element elem, Object obj) throws Exception {
      ReportSheet report = (ReportSheet) obj;
      Element elem2 = elem;
      CubeElementDef elem0 = (CubeElementDef) createElement(report);

      if(elem0 == null) {
         elem0 = new CubeElementDef(report);
      }

      setElementAttributes(elem0, elem, report);

      readProperties(elem0, elem);
      readCubeProperties(elem0, elem);

      NodeList nodes = elem.getChildNodes();

      // Only direct children are examined; text and other non-element nodes are skipped, and child
      // tags other than the two below are ignored.
      for (int i = 0; i < nodes.getLength(); i++) {
         if (nodes.item(i) instanceof Element) {
            Element node = (Element) nodes.item(i);

            if (node.getTagName().equals("TableElement")) {
               // The nested helper gets this helper's reportVersion and reportType, so it reads
               // the child in the same format, and it receives the same report sheet.
               elem0.setTableElement((TableElement)(getReportHelper(node,
                       reportVersion, reportType).read(node, report)));
            }
            else if (node.getTagName().equals("ChartElement")) {
               elem0.setChartElement((ChartElement)(getReportHelper(node,
                       reportVersion, reportType).read(node, report)));
            }
         }
      }

      return elem0;
   }

   /* read the cube element's attributes
    * @param elem0 the cube element.
    * @param elem the cube element's root node.
    */
   private void readCubeProperties(CubeElementDef elem0, Element elem) {
      String action;

      if((action = Tool.getAttribute(elem, "DisplayType")) != null) {
         // Integer.parseInt throws NumberFormatException for a non-integer DisplayType; the number
         // is passed to setDisplayType unchanged.
         elem0.setDisplayType(Integer.parseInt(action));
      }
   }
}
