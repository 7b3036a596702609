package fendato.report.internal.info;

import fendato.report.ReportLog;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * RadioButtonElementInfo contains the info of a radio button component.
 *
 */
public class RadioButtonElementInfo extends CheckBoxElementInfo {
   /**
    * Get the xml tag name of this element.
    * @return the xml tag name of this element.
    */
   public String getTagName() {
      return "radioButtonElementInfo";
   }

   /**
    * Set the text for a radio button.
    * @param text the text for the radio button.
    */
   public void setText(String text) {
      this.text = text;
   }

   /**
    * Get the text for a radio button.
    * @return the text for the radio button.
    */
   public String getText() {
      return text;
   }

   /**
    * Set the group of the radio button.
    * @param group the group of the radio button.
    */
   public void setGroup(String group) {
      this.group = group;
   }

   /**
    * Get the group of the radio button.
    * @return the group of the radio button.
    */
   public String getGroup() {
      return group;
   }

   /**
    * Set if this radio button is selected.
    * @param selected if this radio button is selected.
    */
   public void setSelected(boolean selected) {
      this.selected = selected;
   }

   /**
    * Check if this radio button is selected.
    * @return if this radio button is selected.
    */
   public boolean isSelected() {
      return selected;
   }

   /**
    * Parse the attributes of this object.
    * @param element org.w3c.dom.Element.
    */
   public void parseAttributes(Element element) throws Exception {
      // The superclass attributes are read first, then the radio-specific ones from the same
      // element.
      super.parseAttributes(element);
      group = Tool.getAttribute(element, "group");
      text = Tool.getAttribute(element, "text");
   }

   /**
    * Write all attributes in this object to a PrintWriter in xml format.
    * @param writer PrintWriter
    */
   public void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);

      // group and text are written only when set.
      if(group != null) {
         writer.print(" group=" + "\"" + Tool.escape(group) + "\"");
      }

      if(text != null) {
         writer.print(" text=\"" + Tool.escape(text) + "\"");
      }
   }

   /**
    * Run-time deep cloning
    */
   public Object clone() {
      try {
         // Adds no copying of its own. group and text are immutable strings, so sharing them with
         // the clone is enough.
         RadioButtonElementInfo obj = (RadioButtonElementInfo)super.clone();

         return obj;
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   /**
    * Clear the variables kept in this object.
    */
   public void clear() {
      super.clear();
      // Only group is reset. text keeps its value across clear.
      group = null;
   }

   private String group;
   private String text;
}
