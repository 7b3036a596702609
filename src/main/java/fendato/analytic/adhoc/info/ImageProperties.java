/*
 * Writes an image element's size and image path as XML attributes and reads them back into the
 * image element info. A null size is written as autosize; on parsing, either autosize or an
 * explicit width and height set both the size and the grow property. A non-empty image path is
 * stored as a resource location.
 */
package fendato.analytic.adhoc.info;

import fendato.report.Size;
import fendato.report.internal.ImageLocation;
import fendato.report.internal.info.ImageElementInfo;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * ImageProperties stores all the properties of an image element.
 *
 */
public class ImageProperties extends BaseElementProperties {
   /**
    * Constructor.
    */
   public ImageProperties(ImageElementInfo info) {
      super(info);
   }

   public String getTagName() {
      return "imageProperties";
   }

   /**
    * Write the attributes of the element.
    */
   protected void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);

      ImageElementInfo ImageInfo = (ImageElementInfo)info;

      if(ImageInfo.getSize()!=null) {
	 writer.print(" width=\"" + ImageInfo.getSize().width + "\"");
	 writer.print(" height=\"" + ImageInfo.getSize().height + "\"");
      }
      else {
	 writer.print(" autosize=\"true\"");
      }

      // Without an image location an empty image attribute is written, which parseAttributes
      // skips.
      if (ImageInfo.getImageLocation() != null)  {
	 writer.print(" image=\"" +
	    Tool.escape(ImageInfo.getImageLocation().getPath()) + "\"");
      }
      else {
	 writer.print(" image=\"\"");
      }
   }

   protected void parseAttributes(Element elem) throws Exception {
      super.parseAttributes(elem);

      ImageElementInfo ImageInfo = (ImageElementInfo)info;
      String attr = "";

      // Any autosize attribute, whatever its value, selects autosize; otherwise width and height
      // must both parse as floats or an exception ends parsing.
      if( (attr=Tool.getAttribute(elem, "autosize")) != null ) {
	 ImageInfo.setSize(null);
	 ImageInfo.setProperty("grow", "true");
      }
      else {
	 float width = Float.parseFloat(
	    Tool.getAttribute(elem, "width"));
	 float height = Float.parseFloat(
	    Tool.getAttribute(elem, "height"));

	 ImageInfo.setSize(new Size(width, height));
	 ImageInfo.setProperty("grow", "false");
      }

      // An empty or missing image attribute keeps the current location; a non-empty one replaces
      // it with a new location whose path type is RESOURCE.
      if ((attr = Tool.getAttribute(elem, "image")) != null && !attr.equals("")) {
	 ImageLocation loc = new ImageLocation("");
	 loc.setPath(attr);
	 loc.setPathType(ImageLocation.RESOURCE);
	 ((ImageElementInfo) info).setImageLocation(loc);
      }
   }
}
