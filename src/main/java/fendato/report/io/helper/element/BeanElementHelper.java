/*
 * Turns a bean element's XML node into a BeanElement for a report sheet. The read method reuses
 * the element from createElement or builds a BeanElementDef named by the node's Name attribute. It
 * copies the optional ID, BeanName, Visible, LineAfter and cssClass attributes and reads the
 * common properties. Finally it applies each BeanProperty child as a name and value pair.
 */
package fendato.report.io.helper.element;

import fendato.report.BeanElement;
import fendato.report.ReportSheet;
import fendato.report.bean.BeanUtil;
import fendato.report.internal.BeanElementDef;
import fendato.report.io.helper.ElementHelper;
import fendato.util.Tool;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BeanElementHelper extends ElementHelper {
   /**
    * Read the element.
    *
    * @param elem the element's root node.
    * @param obj  the report sheet.
    */
   @Override
   public Object read(Element elem, Object obj) throws Exception {
      ReportSheet report = (ReportSheet) obj;
      BeanElement elem0 = (BeanElement) createElement(report);

      if(elem0 == null) {
         // The Name attribute is used only when a fresh element is built here; an element returned
         // by createElement keeps whatever name it already has.
         elem0 = new BeanElementDef(report, Tool.getAttribute(elem, "Name"));
      }

      String str;

      if((str = Tool.getAttribute(elem, "ID")) != null) {
         elem0.setID(str);
      }

      if((str = Tool.getAttribute(elem, "BeanName")) != null) {
         elem0.setBeanName(str);
      }

      if((str = Tool.getAttribute(elem, "Visible")) != null) {
         // Boolean.valueOf yields true only for "true" in any case, so any other present value,
         // such as "yes", clears the flag; an absent attribute leaves it unchanged.
         elem0.setVisible(Boolean.valueOf(str).booleanValue());
      }

      if((str = Tool.getAttribute(elem, "LineAfter")) != null) {
         elem0.setLineAfter(Boolean.valueOf(str).booleanValue());
      }

      if((str = Tool.getAttribute(elem, "cssClass")) != null) {
         elem0.setCSSClass(str);
      }

      readProperties(elem0, elem);

      NodeList nodes = Tool.getChildNodesByTagName(elem, "BeanProperty");

      for(int i = 0; i < nodes.getLength(); i++) {
         Element node = (Element) nodes.item(i);
         // The first array entry is used as the property name and the second as its value, in the
         // order the BeanProperty children appear.
         Object[] results = BeanUtil.readPropertyValue(node);
         elem0.setBeanProperty((String) results[0], results[1]);
      }

      return elem0;
   }
}
