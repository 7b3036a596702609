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


   private ImageLocation imageLocation;
}
