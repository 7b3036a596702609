/*
 * Reads a page layout element. The layout comes from a nested "PageLayout" child, through the
 * helper looked up for it. Without that child, a new PageLayoutHelper reads the element itself, so
 * one node supplies both the common attributes and the layout. The resulting PageLayout is stored
 * on the element.
 */
package fendato.report.io.helper.element;

import fendato.report.PageLayout;
import fendato.report.ReportSheet;
import fendato.report.internal.PageLayoutElementDef;
import fendato.report.io.helper.ElementHelper;
import fendato.report.io.helper.PageLayoutHelper;
import fendato.util.Tool;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PageLayoutElementHelper extends ElementHelper {
   public Object read(Element element, Object obj) throws Exception {
      ReportSheet report = (ReportSheet) obj;
      PageLayoutElementDef elem = (PageLayoutElementDef) createElement(report);

      if (elem == null) {
         elem = new PageLayoutElementDef(report, null);
      }

      setElementAttributes(elem, element, report);

      NodeList nodes = Tool.getChildNodesByTagName(element, "PageLayout");

      Element plNode = null;
      PageLayoutHelper layoutHelper = null;

      // Only the first "PageLayout" child is used; the cast requires the looked-up helper to be a
      // PageLayoutHelper.
      if (nodes.getLength() > 0) {
         plNode = (Element) nodes.item(0);

         layoutHelper = (PageLayoutHelper)
            getReportHelper(plNode, reportVersion, reportType);
      }
      else {
         plNode = element;
         layoutHelper = new PageLayoutHelper();
      }

      // The report is the context for the layout read, and the result is cast to PageLayout.
      Object playout = layoutHelper.read(plNode, report);
    
      elem.setPageLayout((PageLayout) playout);

      return elem;
   }
}
