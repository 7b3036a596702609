/*
 * Reads an image element. It takes a prototype or a new ImageElementDef and applies common and
 * painter attributes. It then attaches a new ImageLocation rooted at the report's directory before
 * the path attributes are applied. The Embedded flag is forced to false when absent. For embedded
 * images, the first "Image" child is decoded by a helper looked up for that child and stored as
 * the image. Errors from PathType and from the content path are logged, and reading continues.
 */
package fendato.report.io.helper.element;

import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.internal.ImageElementDef;
import fendato.report.internal.ImageLocation;
import fendato.report.io.helper.ElementHelper;
import fendato.report.io.helper.ImageHelper;
import fendato.util.Tool;

import java.awt.Image;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ImageElementHelper extends ElementHelper {
   public Object read(Element element, Object obj) throws Exception {
      ReportSheet report = (ReportSheet) obj;
      ImageElementDef imageElement = (ImageElementDef) createElement(report);

      if (imageElement == null) {
        imageElement = new ImageElementDef(report);
      }        
      setElementAttributes(imageElement, element, report);
      setPainterAttributes(imageElement, element);

      // A fresh location is set before the Path attribute is read, so that attribute is applied to
      // a location based on report.getDirectory().
      imageElement.setImageLocation(new ImageLocation(report.getDirectory()));
      String attr;
      
      if((attr = Tool.getAttribute(element, "PathType")) != null) {
        try {
          // A non-numeric PathType is logged at ERROR level and setPathType is skipped.
          imageElement.setPathType(Integer.parseInt(attr));
        } 
        catch (Exception ex) {
          ReportLog.print(ex, ReportLog.ERROR);
        }
      }
      
      // The explicit false for an absent attribute means a prototype's embedded setting is not
      // kept.
      if ((attr = Tool.getAttribute(element, "Embedded")) != null) {
        imageElement.setEmbedded(attr.equalsIgnoreCase("true"));
      }
      else {
        imageElement.setEmbedded(false);
      }
      
      if ((attr = Tool.getAttribute(element, "Path")) != null) {
        imageElement.getImageLocation().setPath(attr);
      }

      // The element's own text, when non-empty, is passed to setPath; any exception is logged
      // instead of thrown.
      String imgDir = Tool.getValue(element);

      if (imgDir != null && imgDir.length() > 0) {
        try {
          imageElement.setPath(imgDir);
        }
        catch(Exception ex) {
          ReportLog.print(ex, ReportLog.ERROR);
        }
      }

      readProperties(imageElement, element);

      // Only embedded images read the inline image, and only the first "Image" child is used.
      if (imageElement.isEmbedded()) {
        NodeList children = Tool.getChildNodesByTagName(element, "Image");

        if (children.getLength() > 0) {
          // get image element
          Element el = (Element) children.item(0);
          // The helper is chosen for the child using the reportVersion and reportType fields
          // inherited from ElementHelper; the cast requires an ImageHelper, and it is given no
          // context object.
          ImageHelper helper = (ImageHelper) this.getReportHelper(el, reportVersion, reportType);
          Image img = (Image) helper.read(el, null);
          imageElement.setImage(img);
        }
      }

      return imageElement;
   }
}
