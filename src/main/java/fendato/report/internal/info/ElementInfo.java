package fendato.report.internal.info;

import fendato.report.ReportLog;
import fendato.report.StyleFont;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.awt.Color;
import java.awt.Font;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Element;

/**
 * The element info holds the attributes of a report element that are saved
 * with the report: its font, colors, alignment, indent, spacing, visibility,
 * target, CSS class and named properties. Each kind of element adds its own
 * attributes in a subclass; the XML tag is the subclass's getTagName.
 */
public class ElementInfo implements XMLSerializable, Cloneable, Serializable {
   /**
    * Create an element info with the default attributes.
    */
   public ElementInfo() {
   }

   /**
    * Get the XML tag of the info.
    */
   public String getTagName() {
      return "elementInfo";
   }

   /**
    * Get the alignment (StyleConstants H_ and V_ flags).
    */
   public int getAlignment() {
      return alignment;
   }

   /**
    * Set the alignment (StyleConstants H_ and V_ flags).
    */
   public void setAlignment(int alignment) {
      this.alignment = alignment;
   }

   /**
    * Get the indent in inches.
    */
   public double getIndent() {
      return indent;
   }

   /**
    * Set the indent in inches.
    */
   public void setIndent(double indent) {
      this.indent = indent;
   }

   /**
    * Get the spacing between lines in pixels.
    */
   public int getSpacing() {
      return spacing;
   }

   /**
    * Set the spacing between lines in pixels.
    */
   public void setSpacing(int spacing) {
      this.spacing = spacing;
   }

   /**
    * Get the font, null if not set.
    */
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
    * Get the foreground color, null if not set.
    */
   public Color getForeground() {
      return foreground;
   }

   /**
    * Set the foreground color.
    */
   public void setForeground(Color foreground) {
      this.foreground = foreground;
   }

   /**
    * Get the background color, null if not set.
    */
   public Color getBackground() {
      return background;
   }

   /**
    * Set the background color.
    */
   public void setBackground(Color background) {
      this.background = background;
   }

   /**
    * Check if the element is shown.
    */
   public boolean isVisible() {
      return visible;
   }

   /**
    * Set whether the element is shown.
    */
   public void setVisible(boolean visible) {
      this.visible = visible;
   }

   /**
    * Check if the element is kept on the page of the next element.
    */
   public boolean isKeepWithNext() {
      return keepWithNext;
   }

   /**
    * Set whether the element is kept on the page of the next element.
    */
   public void setKeepWithNext(boolean keepWithNext) {
      this.keepWithNext = keepWithNext;
   }

   /**
    * Check if the element is left out when the report is printed.
    */
   public boolean isHideOnPrint() {
      return hideOnPrint;
   }

   /**
    * Set whether the element is left out when the report is printed.
    */
   public void setHideOnPrint(boolean hideOnPrint) {
      this.hideOnPrint = hideOnPrint;
   }

   /**
    * Get the target (anchor name) of the element.
    */
   public String getTarget() {
      return target;
   }

   /**
    * Set the target (anchor name) of the element.
    */
   public void setTarget(String target) {
      this.target = target;
   }

   /**
    * Get the CSS class of the element.
    */
   public String getCSSClass() {
      return cssClass;
   }

   /**
    * Set the CSS class of the element.
    */
   public void setCSSClass(String cssClass) {
      this.cssClass = cssClass;
   }

   /**
    * Get a named property, null if not set.
    */
   public String getProperty(String name) {
      return (String) prop.get(name);
   }

   /**
    * Set a named property; a null value removes it.
    */
   public void setProperty(String name, String value) {
      if(value == null) {
         prop.remove(name);
      }
      else {
         prop.put(name, value);
      }
   }

   /**
    * Get the names of the properties set.
    */
   public Enumeration getPropertyNames() {
      return prop.keys();
   }

   /**
    * Reset the attributes that are not set by default: font, colors,
    * target, CSS class and the properties.
    */
   public void clear() {
      font = null;
      foreground = null;
      background = null;
      target = null;
      cssClass = null;
      prop = new Hashtable();
   }

   /**
    * Check if no attribute is set beyond the defaults.
    */
   public boolean isNull() {
      return font == null && foreground == null && background == null &&
         target == null && cssClass == null && prop.isEmpty();
   }

   /**
    * Write the info as an XML element of the info's tag.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.print("<" + getTagName());
      writeAttributes(writer);
      writer.println(">");
      writeContents(writer);
      writer.println("</" + getTagName() + ">");
   }

   /**
    * Read the info from an XML element.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      parseAttributes(elem);
      parseContents(elem);
   }

   /**
    * Write the attributes of the XML element.
    */
   protected void writeAttributes(PrintWriter writer) {
      writer.print(" alignment=\"" + alignment + "\" indent=\"" + indent +
                   "\" spacing=\"" + spacing + "\" visible=\"" + visible +
                   "\" keepWithNext=\"" + keepWithNext + "\" hideOnPrint=\"" +
                   hideOnPrint + "\"");

      if(!editable) {
         writer.print(" editable=\"false\"");
      }

      if(font != null) {
         writer.print(" font=\"" + Tool.escape(StyleFont.toString(font)) + "\"");
      }

      if(foreground != null) {
         writer.print(" foreground=\"" + foreground.getRGB() + "\"");
      }

      if(background != null) {
         writer.print(" background=\"" + background.getRGB() + "\"");
      }

      if(target != null) {
         writer.print(" target=\"" + Tool.escape(target) + "\"");
      }

      if(cssClass != null) {
         writer.print(" cssClass=\"" + Tool.escape(cssClass) + "\"");
      }
   }

   /**
    * Write the child elements: the properties.
    */
   protected void writeContents(PrintWriter writer) {
      for(Enumeration keys = prop.keys(); keys.hasMoreElements();) {
         String key = (String) keys.nextElement();
         writer.println("<property name=\"" + Tool.escape(key) + "\" value=\"" +
                        Tool.escape((String) prop.get(key)) + "\"/>");
      }
   }

   /**
    * Read the attributes of the XML element; a missing attribute keeps its
    * value.
    */
   protected void parseAttributes(Element elem) throws Exception {
      String val;

      if((val = Tool.getAttribute(elem, "alignment")) != null) {
         alignment = Integer.parseInt(val);
      }

      if((val = Tool.getAttribute(elem, "indent")) != null) {
         indent = Double.parseDouble(val);
      }

      if((val = Tool.getAttribute(elem, "spacing")) != null) {
         spacing = Integer.parseInt(val);
      }

      if((val = Tool.getAttribute(elem, "visible")) != null) {
         visible = val.equalsIgnoreCase("true");
      }

      if((val = Tool.getAttribute(elem, "keepWithNext")) != null) {
         keepWithNext = val.equalsIgnoreCase("true");
      }

      if((val = Tool.getAttribute(elem, "hideOnPrint")) != null) {
         hideOnPrint = val.equalsIgnoreCase("true");
      }

      if((val = Tool.getAttribute(elem, "editable")) != null) {
         editable = val.equalsIgnoreCase("true");
      }

      if((val = Tool.getAttribute(elem, "font")) != null) {
         font = StyleFont.decode(val);
      }

      if((val = Tool.getAttribute(elem, "foreground")) != null) {
         foreground = new Color(Integer.parseInt(val), true);
      }

      if((val = Tool.getAttribute(elem, "background")) != null) {
         background = new Color(Integer.parseInt(val), true);
      }

      if((val = Tool.getAttribute(elem, "target")) != null) {
         target = val;
      }

      if((val = Tool.getAttribute(elem, "cssClass")) != null) {
         cssClass = val;
      }
   }

   /**
    * Read the child elements: the properties.
    */
   protected void parseContents(Element elem) throws Exception {
      org.w3c.dom.NodeList list = Tool.getChildNodesByTagName(elem, "property");

      for(int i = 0; i < list.getLength(); i++) {
         Element node = (Element) list.item(i);
         setProperty(Tool.getAttribute(node, "name"),
                     Tool.getAttribute(node, "value"));
      }
   }

   /**
    * Check if the element may be edited in the ad hoc viewer.
    */
   public boolean isEditable() {
      return editable;
   }

   /**
    * Set whether the element may be edited in the ad hoc viewer.
    */
   public void setEditable(boolean editable) {
      this.editable = editable;
   }

   /**
    * Check if the element is in a subreport.
    */
   public boolean isInSubreport() {
      return inSubreport;
   }

   /**
    * Set whether the element is in a subreport.
    */
   public void setInSubreport(boolean inSubreport) {
      this.inSubreport = inSubreport;
   }

   /**
    * Check if the element is in a section band.
    */
   public boolean isInSection() {
      return inSection;
   }

   /**
    * Set whether the element is in a section band.
    */
   public void setInSection(boolean inSection) {
      this.inSection = inSection;
   }

   /**
    * Check if the element was printed since the report was reset.
    */
   public boolean isPrinted() {
      return printed;
   }

   /**
    * Set whether the element was printed since the report was reset.
    */
   public void setPrinted(boolean printed) {
      this.printed = printed;
   }

   /**
    * Copy the info; the properties are copied, the values are shared.
    */
   @Override
   public Object clone() {
      try {
         ElementInfo info = (ElementInfo) super.clone();
         info.prop = (Hashtable) prop.clone();
         return info;
      }
      catch(CloneNotSupportedException ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   private int alignment;
   private double indent;
   private int spacing;
   private Font font;
   private Color foreground;
   private Color background;
   private boolean visible = true;
   private boolean keepWithNext;
   private boolean hideOnPrint;
   private boolean editable = true;
   private String target;
   private String cssClass;
   private Hashtable prop = new Hashtable();
   private boolean inSubreport;
   private boolean inSection;
   private transient boolean printed;
}
