/*
 * Reads an edit region and all the elements nested in it. The read method reuses or creates an
 * EditRegionElementDef, copies ID, Visible and cssClass, and reads properties. For each direct
 * child element it gets a helper from getReportHelper and may seed it with the entry for that
 * child's ID from the meta template map. It then adds the element the helper reads to the region.
 * Seeding happens only if setMetaTemplateElementMap was called before read.
 */
package fendato.report.io.helper.element;

import fendato.report.EditRegionElement;
import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.internal.EditRegionElementDef;
import fendato.report.io.helper.ElementHelper;
import fendato.report.io.helper.ReportHelper;
import fendato.util.Tool;

import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EditRegionElementHelper extends ElementHelper {
   /**
    * Read the element.
    * @param elem the element's root node.
    *
    * @param obj the report sheet.
    */
   @Override
   public Object read(Element elem, Object obj) throws Exception {
      ReportSheet report = (ReportSheet) obj;
      EditRegionElement elem0 = (EditRegionElement) createElement(report);

      if(elem0 == null) {
         elem0 = new EditRegionElementDef(report);
      }

      String str;

      if((str = Tool.getAttribute(elem, "ID")) != null) {
         elem0.setID(str);
      }

      if((str = Tool.getAttribute(elem, "Visible")) != null) {
         elem0.setVisible(str.equalsIgnoreCase("true"));
      }

      if((str = Tool.getAttribute(elem, "cssClass")) != null) {
         elem0.setCSSClass(str);
      }

      readProperties(elem0, elem);

      NodeList nodes = elem.getChildNodes();

      for(int i = 0; i < nodes.getLength(); i++) {
         Node node = nodes.item(i);

         if(node instanceof Element) {
            Element elem1 = (Element) node;

            ReportHelper helper =
               getReportHelper(elem1, reportVersion, reportType);

            // When a map is set, the child's ID is looked up and whatever is found is handed to
            // setElement before the helper reads, including null for an ID not in the map.
            if(metaMap != null && helper instanceof ElementHelper) {
               String id = Tool.getAttribute(elem1, "ID");
               ((ElementHelper) helper).setElement((ReportElement)
                  metaMap.get(id));
            }

            // Children are added in document order, and each is read against the same report sheet
            // as the region.
            elem0.addElement((ReportElement) helper.read(elem1, report));
         }
      }

      return elem0;
   }

   /**
    * Stores the map that read consults to match child IDs to template elements; passing null turns
    * the matching off.
    */
   public void setMetaTemplateElementMap(Hashtable map) {
      this.metaMap = map;
   }

   /**
    * Keys are child element IDs, and values are cast to ReportElement when looked up in read.
    */
   private Hashtable metaMap;
}
