/*
 * Writes a separator element's style as an integer XML attribute and reads it back into the
 * separator info; the element has no nested contents.
 */
package fendato.analytic.adhoc.info;

import fendato.report.internal.info.SeparatorElementInfo;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * SeparatorProperties stores all the properties of a
 * separator element.
 *
 */
public class SeparatorProperties extends BaseElementProperties {
   /**
    * Constructor.
    */
   public SeparatorProperties(SeparatorElementInfo info) {
      super(info);
   }

   public String getTagName() {
      return "separatorProperties";
   }

   /**
    * Write the attributes of the element.
    */
   protected void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);

      SeparatorElementInfo sepInfo = (SeparatorElementInfo)info;
      writer.print(" style=\"" + sepInfo.getStyle() + "\"");
   }

   /**
    * Write the contents.
    */
   protected void writeContents(PrintWriter writer)
   {
      // no contents
   }

   protected void parseAttributes(Element elem) throws Exception {
      super.parseAttributes(elem);

      SeparatorElementInfo sepInfo = (SeparatorElementInfo)info;
      String attr = "";

      // A missing style keeps the current one; a non-numeric value makes Integer.parseInt throw.
      if( (attr=Tool.getAttribute(elem, "style")) != null) {
	 sepInfo.setStyle(Integer.parseInt(attr));
      }
   }

   protected void parseContents(Element elem) throws Exception {
      // no contents
   }
}
