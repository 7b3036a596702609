package fendato.report.internal.info;

import fendato.report.internal.ImageLocation;
import fendato.util.Tool;
import java.io.PrintWriter;
import org.w3c.dom.Element;

/**
 * The element info of an image element: where its image is.
 */
public class ImageElementInfo extends PainterElementInfo {
   /**
    * Get the XML tag of the info.
    */
   @Override
   public String getTagName() {
      return "imageElementInfo";
   }

   /**
    * Get the location of the image.
    */
   public ImageLocation getImageLocation() {
      return imageLocation;
   }

   /**
    * Set the location of the image.
    */
   public void setImageLocation(ImageLocation imageLocation) {
      this.imageLocation = imageLocation;
   }

   @Override
   protected void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);

      if(imageLocation != null && imageLocation.getPath() != null) {
         writer.print(" path=\"" + Tool.escape(imageLocation.getPath()) + "\" pathType=\"" +
                      imageLocation.getPathType() + "\" embedded=\"" +
                      imageLocation.isEmbedded() + "\"");
      }
   }

   @Override
   protected void parseAttributes(Element elem) throws Exception {
      super.parseAttributes(elem);
      String val;

      if((val = Tool.getAttribute(elem, "path")) != null) {
         imageLocation = new ImageLocation("");
         imageLocation.setPath(val);
         imageLocation.setPathType(Integer.parseInt(Tool.getAttribute(elem, "pathType")));
         imageLocation.setEmbedded("true".equals(Tool.getAttribute(elem, "embedded")));
      }
   }

   private ImageLocation imageLocation;
}
