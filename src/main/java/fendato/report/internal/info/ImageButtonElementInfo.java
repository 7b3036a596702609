package fendato.report.internal.info;

import fendato.util.Tool;
import java.io.PrintWriter;
import org.w3c.dom.Element;

/**
 * The element info of an image button: the image resource.
 */
public class ImageButtonElementInfo extends FieldElementInfo {
   /**
    * Get the XML tag of the info.
    */
   @Override
   public String getTagName() {
      return "imageButtonElementInfo";
   }

   /**
    * Get the image resource path.
    */
   public String getResource() {
      return resource;
   }

   /**
    * Set the image resource path.
    */
   public void setResource(String resource) {
      this.resource = resource;
   }


   @Override
   protected void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);
      if(resource != null) {
         writer.print(" resource=\"" + Tool.escape(resource) + "\"");
      }

   }

   @Override
   protected void parseAttributes(Element elem) throws Exception {
      super.parseAttributes(elem);
      String val;

      if((val = Tool.getAttribute(elem, "resource")) != null) {
         resource = val;
      }
   }

   private String resource;
}
