/*
 * Reads a composite element for a report sheet from its XML node. It reuses the element from
 * createElement or creates a CompositeElementDef over a new EmptyContainer. It copies the optional
 * ID and Visible attributes itself, without calling setElementAttributes, and then reads the
 * shared properties.
 */
package fendato.report.io.helper.element;

import fendato.report.CompositeElement;
import fendato.report.ReportSheet;
import fendato.report.internal.CompositeElementDef;
import fendato.report.internal.EmptyContainer;
import fendato.report.io.helper.ElementHelper;
import fendato.util.Tool;

import org.w3c.dom.Element;

public class CompositeElementHelper extends ElementHelper {
   /**
    * Read the element.
    * @param elem the element's root node.
    *
    * @param obj the report sheet.
    */
   @Override
   public Object read(Element elem, Object obj) throws Exception {
      ReportSheet report = (ReportSheet) obj;
      CompositeElement elem0 = (CompositeElement) createElement(report);

      if(elem0 == null) {
         elem0 = new CompositeElementDef(report, new EmptyContainer());
      }

      String str;

      if((str = Tool.getAttribute(elem, "ID")) != null) {
         elem0.setID(str);
      }

      // Any present Visible value other than "true", ignoring case, hides the element; without the
      // attribute, visibility stays as it was.
      if((str = Tool.getAttribute(elem, "Visible")) != null) {
         elem0.setVisible(str.equalsIgnoreCase("true"));
      }

      readProperties(elem0, elem);

      return elem0;
   }
}
