/*
 * Reads a space element from XML, using a new element with space 10 when createElement returns
 * none. An integer Space attribute overrides that value, and readProperties runs last.
 */
package fendato.report.io.helper.element;

import fendato.report.ReportSheet;
import fendato.report.internal.SpaceElementDef;
import fendato.report.io.helper.ElementHelper;
import fendato.util.Tool;

import org.w3c.dom.Element;

public class SpaceElementHelper extends ElementHelper{
   public Object read(Element elem, Object target) throws Exception {
      ReportSheet report = (ReportSheet) target;
      SpaceElementDef space = (SpaceElementDef)createElement(report);

      if(space == null) {
         space = new SpaceElementDef(report, 10);
      }

      setElementAttributes(space, elem, report);
      String temp = null;

      // A non-integer Space throws out of read.
      if((temp = Tool.getAttribute(elem, "Space")) != null){
         space.setSpace(Integer.parseInt(temp));
      }

      readProperties(space, elem);

      return space;
   }
}
