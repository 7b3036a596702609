package fendato.report.internal.info;

import fendato.util.Tool;
import java.io.PrintWriter;
import org.w3c.dom.Element;

/**
 * The element info of a text element: the text and how its lines are laid out.
 */
public class TextElementInfo extends ElementInfo {
   /**
    * Get the XML tag of the info.
    */
   @Override
   public String getTagName() {
      return "textElementInfo";
   }

   /**
    * Get the text.
    */
   public String getText() {
      return text;
   }

   /**
    * Set the text.
    */
   public void setText(String text) {
      this.text = text;
   }

   /**
    * Get whether lines are justified.
    */
   public boolean isJustify() {
      return justify;
   }

   /**
    * Set whether lines are justified.
    */
   public void setJustify(boolean justify) {
      this.justify = justify;
   }

   /**
    * Get the space after the text in pixels.
    */
   public int getTextAdvance() {
      return textAdvance;
   }

   /**
    * Set the space after the text in pixels.
    */
   public void setTextAdvance(int textAdvance) {
      this.textAdvance = textAdvance;
   }

   /**
    * Get whether a single line is kept from a page end.
    */
   public boolean isOrphanControl() {
      return orphanControl;
   }

   /**
    * Set whether a single line is kept from a page end.
    */
   public void setOrphanControl(boolean orphanControl) {
      this.orphanControl = orphanControl;
   }


   @Override
   protected void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);
      if(text != null) {
         writer.print(" text=\"" + Tool.escape(text) + "\"");
      }

      writer.print(" justify=\"" + justify + "\"");
      writer.print(" textAdvance=\"" + textAdvance + "\"");
      writer.print(" orphanControl=\"" + orphanControl + "\"");
   }

   @Override
   protected void parseAttributes(Element elem) throws Exception {
      super.parseAttributes(elem);
      String val;

      if((val = Tool.getAttribute(elem, "text")) != null) {
         text = val;
      }

      if((val = Tool.getAttribute(elem, "justify")) != null) {
         justify = "true".equals(val);
      }

      if((val = Tool.getAttribute(elem, "textAdvance")) != null) {
         textAdvance = Integer.parseInt(val);
      }

      if((val = Tool.getAttribute(elem, "orphanControl")) != null) {
         orphanControl = "true".equals(val);
      }
   }

   private String text;
   private boolean justify;
   private int textAdvance;
   private boolean orphanControl;
}
