package fendato.report.filter;

import fendato.report.StyleFont;
import fendato.uql.ConditionList;
import fendato.uql.schema.UserVariable;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Font;
import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * A named highlight of a highlight group: the font and colors given to the
 * values that meet its conditions. Saved as a HighlightAttr tag whose type
 * tells the kind of highlight ("text" or "table").
 */
public abstract class Highlight implements HighlightAttr, Serializable {
   /**
    * Get the type written in the type attribute.
    */
   protected abstract String getType();

   /**
    * Get the highlight name.
    */
   @Override
   public String getName() {
      return name;
   }

   /**
    * Set the highlight name.
    */
   public void setName(String name) {
      this.name = name;
   }

   /**
    * Get the font, null to keep the font.
    */
   @Override
   public Font getFont() {
      return font;
   }

   /**
    * Set the font.
    */
   public void setFont(Font font) {
      this.font = font;
   }

   /**
    * Get the foreground, null to keep it.
    */
   @Override
   public Color getForeground() {
      return foreground;
   }

   /**
    * Set the foreground.
    */
   public void setForeground(Color foreground) {
      this.foreground = foreground;
   }

   /**
    * Get the background, null to keep it.
    */
   @Override
   public Color getBackground() {
      return background;
   }

   /**
    * Set the background.
    */
   public void setBackground(Color background) {
      this.background = background;
   }

   /**
    * Get the conditions a value must meet to be highlighted.
    */
   public ConditionList getConditionGroup() {
      return conditions;
   }

   /**
    * Set the conditions.
    */
   public void setConditionGroup(ConditionList conditions) {
      this.conditions = conditions == null ? new ConditionList() : conditions;
   }

   /**
    * Get the variables used in the conditions.
    */
   public UserVariable[] getAllVariables() {
      return conditions.getAllVariables();
   }

   /**
    * Write the highlight as a HighlightAttr tag.
    * @param writer the destination.
    * @param level the level (map layer) of the highlight, null for none.
    */
   public void writeXML(PrintWriter writer, String level) {
      writer.print("<HighlightAttr name=\"" + Tool.escape(name) + "\" type=\"" +
                   getType() + "\"");

      if(level != null) {
         writer.print(" level=\"" + Tool.escape(level) + "\"");
      }

      if(font != null) {
         writer.print(" font=\"" + StyleFont.toString(font) + "\"");
      }

      if(foreground != null) {
         writer.print(" foreground=\"" + foreground.getRGB() + "\"");
      }

      if(background != null) {
         writer.print(" background=\"" + background.getRGB() + "\"");
      }

      writer.println(">");
      conditions.writeXML(writer);
      writer.println("</HighlightAttr>");
   }

   /**
    * Read the highlight from a HighlightAttr tag.
    */
   public void parseXML(Element tag) throws Exception {
      name = Tool.getAttribute(tag, "name");
      String val = Tool.getAttribute(tag, "font");
      font = val == null ? null : StyleFont.decode(val);
      val = Tool.getAttribute(tag, "foreground");
      foreground = val == null ? null : Color.decode(val);
      val = Tool.getAttribute(tag, "background");
      background = val == null ? null : Color.decode(val);
      conditions = new ConditionList();
      Element cnode = Tool.getChildNodeByTagName(tag, "conditions");

      if(cnode != null) {
         conditions.parseXML(cnode);
      }
   }

   /**
    * Make a copy; the conditions are copied too.
    */
   @Override
   public Object clone() {
      try {
         Highlight hl = (Highlight) super.clone();
         hl.conditions = (ConditionList) conditions.clone();
         return hl;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   private String name;
   private Font font;
   private Color foreground;
   private Color background;
   private ConditionList conditions = new ConditionList();
}
