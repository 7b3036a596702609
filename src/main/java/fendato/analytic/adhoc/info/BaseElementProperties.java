/*
 * Reads and writes an ElementInfo's common layout and style settings as XML, leaving
 * element-specific data to subclasses. writeXML and parseXML are final: writing emits the subclass
 * tag, then writeAttributes, then writeContents, and parsing runs parseAttributes before
 * parseContents. Subclasses therefore override these hooks, not the entry points. Both directions
 * share the info field: writing reads from it and parsing changes it in place.
 */
package fendato.analytic.adhoc.info;

import fendato.analytic.ElementProperties;
import fendato.report.StyleFont;
import fendato.report.internal.info.ElementInfo;
import fendato.util.Tool;

import java.awt.Color;
import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Base class for the element properties tab in ElementDialog.
 *
 */
public abstract class BaseElementProperties extends ElementProperties
{
   /**
    * Create an element properties.
    */
   protected BaseElementProperties(ElementInfo info)
   {
      // Only the reference is stored, so a later parseXML changes the caller's ElementInfo
      // directly.
      this.info = info;
   }

   /**
    * Get the element information.
    * @return ElementInfo
    */
   public ElementInfo getElementInfo()
   {
      return info;
   }

   /**
    * Write the element properties as XML data.
    */
   public final void writeXML(PrintWriter writer)
   {
      String tagname = getTagName();

      writer.print("<" + tagname);
      // Attributes are printed inside the still-open start tag, so overrides of writeAttributes
      // must print only space-prefixed name="value" text.
      writeAttributes(writer);
      writer.println(">");
      writeContents(writer);
      writer.println("</" + tagname + ">");
   }

   /**
    * Write the element properties attributes as XML data.
    */
   protected void writeAttributes(PrintWriter writer)
   {
      // These five settings are always written. The optional ones below are skipped when null, so
      // on reading those settings stay untouched.
      writer.print(" alignment=\"" + info.getAlignment() + "\"");
      writer.print(" indent=\"" + info.getIndent() + "\"");
      writer.print(" spacing=\"" + info.getSpacing() + "\"");
      writer.print(" visible=\"" + info.isVisible() + "\"");
      writer.print(" keepWithNext=\"" + info.isKeepWithNext() + "\"");

      if(info.getFont() != null) {
         writer.print(" font=\"" + StyleFont.toString(info.getFont()) + "\"");
      }

      if(info.getForeground() != null) {
         // getRGB packs alpha into the high byte, so opaque red is written as -65536. Parsing
         // passes that number to new Color(int), which ignores alpha, so every color comes back
         // opaque.
         writer.print(" foreground=\"" + info.getForeground().getRGB() + "\"");
      }

      if(info.getBackground() != null) {
         writer.print(" background=\"" + info.getBackground().getRGB() + "\"");
      }

      if(info.getTarget() != null) {
         writer.print(" target=\"" + Tool.escape(info.getTarget()) + "\"");
      }

      // An empty CSS class is treated like null and is not written.
      if(info.getCSSClass() != null && !info.getCSSClass().equals("")) {
         writer.print(" cssClass=\"" + info.getCSSClass() + "\"");
      }
   }

   /**
    * Write the element properties contents as XML data.
    */
   protected void writeContents(PrintWriter writer)
   {
   }

   /**
    * Parse the XML data of the element properties.
    */
   public final void parseXML(Element elem) throws Exception
   {
      // Attributes go first so that subclass content parsing sees the updated info.
      parseAttributes(elem);
      parseContents(elem);
   }

   /**
    * Parse the XML data of the element properties attributes.
    */
   protected void parseAttributes(Element elem) throws Exception
   {
      String alignStr;

      // Each setting changes only when its attribute is present. A non-numeric alignment, indent
      // or spacing throws NumberFormatException out of parseXML.
      if((alignStr = Tool.getAttribute(elem, "alignment")) != null) {
         info.setAlignment(Integer.parseInt(alignStr));
      }

      String indentStr;

      if((indentStr = Tool.getAttribute(elem, "indent")) != null) {
         info.setIndent(Double.valueOf(indentStr));
      }

      String spacingStr;

      if((spacingStr = Tool.getAttribute(elem, "spacing")) != null) {
         info.setSpacing(Integer.parseInt(spacingStr));
      }

      String visible;

      if((visible = Tool.getAttribute(elem, "visible")) != null) {
         // Any value other than a case-insensitive "true", including an empty one, sets the flag
         // to false.
         info.setVisible(visible.equalsIgnoreCase("true"));
      }

      String keepWithNext;
      
      if((keepWithNext = Tool.getAttribute(elem, "keepWithNext")) != null) {
         info.setKeepWithNext(keepWithNext.equalsIgnoreCase("true"));
      }

      String fontStr;

      if((fontStr = Tool.getAttribute(elem, "font")) != null) {
         info.setFont(StyleFont.decode(fontStr));
      }

      String fgStr;

      if((fgStr = Tool.getAttribute(elem, "foreground")) != null) {
         // An unparseable color does not stop the parse: fg stays null and the foreground is
         // cleared.
         Color fg = null;

         try {
            fg = new Color(Integer.parseInt(fgStr));
         }
         catch(Exception ex) {
         }

         info.setForeground(fg);
      }

      String bgStr;

      if((bgStr = Tool.getAttribute(elem, "background")) != null) {
         Color bg = null;

         try {
            bg = new Color(Integer.parseInt(bgStr));
         }
         catch(Exception ex) {
         }

         info.setBackground(bg);
      }

      String targetStr;

      if((targetStr = Tool.getAttribute(elem, "target")) != null) {
         info.setTarget(targetStr);
      }

      String classStr;

      if((classStr = Tool.getAttribute(elem, "cssClass")) != null) {
         info.setCSSClass(classStr);
      }
   }

   /**
    * Parse the XML data of the element properties contents.
    */
   protected void parseContents(Element elem) throws Exception
   {
   }

   protected ElementInfo info;
}
