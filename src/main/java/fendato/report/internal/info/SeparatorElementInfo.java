package fendato.report.internal.info;

import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Contains the elements from separator element that it will generally shares
 * with other elements.
 */
public class SeparatorElementInfo extends ElementInfo {
   /**
    * Get the separator style for the element.
    */
   public int getStyle() {
      return style;
   }

   /**
    * Set the separator style for the element.
    */
   public void setStyle(int style) {
      this.style = style;
   }

   /**
    * Get the separator safe advance for line.
    */
   public int getSeparatorAdvance() {
      return adv;
   }

   /**
    * Set the separator safe advance for line.
    */
   public void setSeparatorAdvance(int v) {
      adv = v;
   }

   /**
    * Get the tag name for xml.
    */
   public String getTagName() {
      return "separatorElementInfo";
   }

   /**
    * Write the xml attributes.
    */
   protected void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);

      // Only the style is written here. It is the one attribute parseAttributes reads back; the
      // separator advance appears in neither method.
      writer.print(" style=\"" + getStyle() + "\"");
   }

   /**
    * Write the xml contents.
    */
   protected void writeContents(PrintWriter writer) {
   }

   /**
    * Parse attributes.
    */
   protected void parseAttributes(Element elem) throws Exception {
      super.parseAttributes(elem);

      String val;

      // A missing style attribute keeps the current style. A non-integer value throws
      // NumberFormatException out of this method.
      if((val = Tool.getAttribute(elem, "style")) != null) {
         setStyle(Integer.parseInt(val));
      }
   }

   /**
    * Parse contents.
    */
   protected void parseContents(Element elem) throws Exception {
   }

   private int style;
   private int adv;
}
