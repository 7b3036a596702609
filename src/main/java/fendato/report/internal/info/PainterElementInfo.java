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
