/*
 * Reads an image button element. It takes a prototype or a new ImageButtonElementDef, then applies
 * common and painter attributes, generic properties and hidden fields. It copies Name, Form and
 * Resource, then reads the two optional flags, applies properties again and reads the submit and
 * mouse-down handlers.
 */
package fendato.report.io.helper.element;

import fendato.report.ReportSheet;
import fendato.report.internal.ImageButtonElementDef;
import fendato.report.io.helper.ElementHelper;
import fendato.util.Tool;

import org.w3c.dom.Element;

public class ImageButtonElementHelper extends ElementHelper {
   public Object read(Element element, Object obj) throws Exception {
      ReportSheet report = (ReportSheet) obj;
      ImageButtonElementDef ibElement =
         (ImageButtonElementDef) createElement(report);

      if (ibElement == null) {
        ibElement = new ImageButtonElementDef(report, null, null);
      }
      setElementAttributes(ibElement, element, report);
      setPainterAttributes(ibElement, element);
      readProperties(ibElement, element);
      readHiddenFields(ibElement, element);
      // Unlike the flags below, these three setters are called whether or not the attribute is
      // present.
      ibElement.setName(Tool.getAttribute(element, "Name"));
      ibElement.setForm(Tool.getAttribute(element, "Form"));
      ibElement.setResource(Tool.getAttribute(element, "Resource"));

      String attr;

      if((attr = Tool.getAttribute(element, "SubmitOnChange")) != null) {
         // "true" in any case gives true and any other value false; an absent attribute skips the
         // setter.
         ibElement.setSubmitOnChange(attr.equalsIgnoreCase("true"));
      }

      if((attr = Tool.getAttribute(element, "Enabled")) != null) {
         ibElement.setEnabled(attr.equalsIgnoreCase("true"));
      }

      readProperties(ibElement, element);
      readOnSubmit(ibElement, element);
      readOnMouseDown(ibElement, element);

      return ibElement;
   }
}
