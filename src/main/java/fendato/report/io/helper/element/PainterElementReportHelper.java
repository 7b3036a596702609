/*
 * Builds a painter element from XML. The element starts with an empty painter and takes element,
 * painter and property attributes. It then gets an image painter when an Image tag exists, and a
 * bullet painter when the Painter attribute is "bullet".
 */
package fendato.report.io.helper.element;

import fendato.report.PainterElement;
import fendato.report.ReportSheet;
import fendato.report.internal.EmptyPainter;
import fendato.report.internal.PainterElementDef;
import fendato.report.io.helper.ImageHelper;
import fendato.report.painter.BulletPainter;
import fendato.report.painter.ImagePainter;
import fendato.util.Tool;

import java.awt.Image;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PainterElementReportHelper extends PainterElementHelper {
   public Object read(Element elem, Object target) throws Exception {
      ReportSheet report = (ReportSheet) target;
      PainterElement el = new PainterElementDef(report, new EmptyPainter());
      
      setElementAttributes(el, elem, report);
      setPainterAttributes(el, elem);
      
      String type = Tool.getAttribute(elem, "Painter");

      readProperties(el, elem);

      // Read image uses imagePainter
      NodeList list = elem.getElementsByTagName("Image");

      // getElementsByTagName searches all descendants, not only direct children. Only the first
      // Image found is read, by the helper looked up for its tag.
      if(list.getLength() > 0) {
         Element imgElem = (Element) list.item(0);
         Image img = (Image) ((ImageHelper) getReportHelper(
            imgElem, reportVersion, reportType)).read(imgElem, null);
         el.setPainter(new ImagePainter(img));
      }

      // This is checked after the image, so a bullet painter replaces an image painter.
      if(type != null && type.equals("bullet")) {
         el.setPainter(new BulletPainter());
      }
      
      return el;
   }
}
