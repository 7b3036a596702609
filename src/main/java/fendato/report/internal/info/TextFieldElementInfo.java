package fendato.report.internal.info;

import fendato.report.ReportLog;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Info class that contains data to generate a text field form element.
 */
public class TextFieldElementInfo extends FieldElementInfo {
   /**
    * Initializing constructor.
    */
   public TextFieldElementInfo() {
   }

   /**
    * Get the xml tag name.
    * @return the tag name.
    */
   @Override
   public String getTagName() {
      return "textFieldElementInfo";
   }

   /**
    * Set the initial text value.
    * @param text the initial text.
    */
   public void setText(String text) {
      this.text = text;
   }

   /**
    * Get the initial text.
    * @return the initial text value.
    */
   public String getText() {
      return this.text;
   }

   /**
    * Set the number of columns for the field.
    * @param cols the number of columns.
    */
   public void setCols(int cols) {
      this.cols = cols;
   }

   /**
    * Get the number of columns.
    * @return the number of columns.
    */
   public int getCols() {
      return this.cols;
   }

   /**
    * Set the maximum number of characters.
    * @param max the max number of characters.
    */
   public void setMaxLength(int max) {
      this.max = max;
   }

   /**
    * Get the maximum number of characters.
    * @return the maximum number of characters to be entered.
    */
   public int getMaxLength() {
      return this.max;
   }

   /**
    * Parse the attributes of the xml dom element.
    * @param elem the specified xml dom element.
    */
   @Override
   public void parseAttributes(Element elem) throws Exception {
      super.parseAttributes(elem);
      // Integer.parseInt throws if the value is not a valid integer, and the exception propagates
      // to the caller. Cols is assigned before max is parsed, so a bad max value leaves cols
      // already updated.
      cols = Integer.parseInt(Tool.getAttribute(elem, "cols"));
      max = Integer.parseInt(Tool.getAttribute(elem, "max"));
   }

   /**
    * Parse the contents of the xml dom element.
    * @param elem the specified xml dom element.
    */
   @Override
   public void parseContents(Element elem) throws Exception {
      super.parseContents(elem);

      Element text = Tool.getChildNodeByTagName(elem, "text");

      // When there is no text child, the current text is kept rather than cleared.
      if(text != null) {
         this.text = Tool.getValue(text);
      }
   }

   /**
    * Write the attributes in xml format.
    * @param writer the print writer of the output.
    */
   @Override
   public void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);

      // These attribute names must match those read in parseAttributes.
      writer.print(" max=\"" + max + "\"");
      writer.print(" cols=\"" + cols + "\"");
   }

   /**
    * Write the contents in xml format.
    * @param writer the print writer of the output.
    */
   @Override
   public void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      // A null text writes no text element, so a fresh object read back keeps null.
      if(text != null) {
         writer.print("<text>");
         // Text is written without escaping; the CDATA section keeps markup characters literal.
         writer.print("<![CDATA[");
         writer.print(text);
         writer.print("]]>");
         writer.print("</text>");
      }
   }

   /**
    * Clones this object.
    */
   @Override
   public Object clone() {
      try {
         return (TextFieldElementInfo) super.clone();
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.ERROR);
      }

      // Callers get null when cloning fails, so they must check for it.
      return null;
   }

   /**
    * Clear all variables.
    */
   @Override
   public void clear() {
      super.clear();

      // Resets the fields to the same values a newly constructed instance has.
      this.cols = 0;
      this.max = 0;
      this.text = null;
   }

   private String text; // the initial text
   private int cols;    // the number of columns
   private int max;     // the max number of characters
}
