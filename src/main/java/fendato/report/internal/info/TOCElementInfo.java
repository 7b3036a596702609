package fendato.report.internal.info;

import fendato.report.TOC;
import fendato.util.Tool;
import java.io.PrintWriter;
import org.w3c.dom.Element;

/**
 * The element info of a table of contents element: its TOC layout.
 */
public class TOCElementInfo extends ElementInfo {
   /**
    * Get the XML tag of the info.
    */
   @Override
   public String getTagName() {
      return "tocElementInfo";
   }

   /**
    * Get the table of contents layout.
    */
   public TOC getTOC() {
      return toc;
   }

   /**
    * Set the table of contents layout.
    */
   public void setTOC(TOC TOC) {
      this.toc = TOC;
   }


   private TOC toc;
}
