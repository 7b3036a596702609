package fendato.report.internal.info;

import fendato.report.Size;
import fendato.util.Tool;
import java.io.PrintWriter;
import org.w3c.dom.Element;

/**
 * The element info of an element drawn by a painter: its size in inches, null
 * for the painter's preferred size.
 */
public class PainterElementInfo extends ElementInfo {
   /**
    * Get the XML tag of the info.
    */
   @Override
   public String getTagName() {
      return "painterElementInfo";
   }

   /**
    * Get the size in inches, null for the preferred size.
    */
   public Size getSize() {
      return size;
   }

   /**
    * Set the size in inches, null for the preferred size.
    */
   public void setSize(Size size) {
      this.size = size;
   }

   /**
    * Write the child elements: the properties and the size.
    */
   @Override
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      if(size != null) {
         writer.println("<size width=\"" + size.width + "\" height=\"" + size.height + "\"/>");
      }
   }

   @Override
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);
      Element node = Tool.getChildNodeByTagName(elem, "size");

      if(node != null) {
         size = new Size(Float.parseFloat(Tool.getAttribute(node, "width")),
                         Float.parseFloat(Tool.getAttribute(node, "height")));
      }
   }

   @Override
   public Object clone() {
      PainterElementInfo info = (PainterElementInfo) super.clone();

      if(size != null) {
         info.size = new Size(size.width, size.height);
      }

      return info;
   }

   private Size size;
}
