package fendato.analytic.alert;

import fendato.sree.SreeLog;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * The implementation of the interface that has some default implementation
 * of the XML methods. The subclass is expected to implemented the abstract
 * methods to deliver a full xml support.
 */
public abstract class AbstractTargetTrigger implements TargetTrigger {
   /**
    * Write meta data to the specified xml writer.
    * @param writer the xml writer.
    */
   public void writeMetaDataXML(PrintWriter writer) {
      // Output shape: <targetTrigger class="..." attrs>content</targetTrigger>. The class
      // attribute records the concrete subclass.
      writer.print("<targetTrigger class=\"");
      writer.print(getClass().getName());
      writer.print("\" ");
      // This runs while the start tag is still open, after a trailing space. The hook must print
      // attributes only and never close the tag.
      writeMetaDataAttributes(writer);
      writer.println(">");
      // Child markup written here sits inside the element, before the closing tag.
      writeMetaDataContent(writer);
      writer.println("</targetTrigger>");
   }

   /**
    * Parse meta data from the xml element.
    * @param element the specified meta data dom node.
    */
   public void parseMetaDataXML(Element element) throws Exception {
      // Attributes first, then content. This matches the write order, so content parsing can use
      // attribute state.
      parseMetaDataAttributes(element);
      parseMetaDataContent(element);
   }

   /**
    * Write reference data to the specified xml writer.
    * @param writer the xml writer.
    */
   public void writeReferenceXML(PrintWriter writer) {
      // The reference form uses the same element name and envelope. Only the hooks differ.
      writer.print("<targetTrigger class=\"");
      writer.print(getClass().getName());
      writer.print("\" ");
      writeReferenceAttributes(writer);
      writer.println(">");
      writeReferenceContent(writer);
      writer.println("</targetTrigger>");
   }

   /**
    * Parse reference data from the xml element.
    * @param element the specified reference data dom node.
    */
   public void parseReferenceXML(Element element) throws Exception {
      parseReferenceAttributes(element);
      parseReferenceContent(element);
   }

   /**
    * Write meta data attributes to the specified xml writer.
    * @param writer the xml writer.
    */
   protected abstract void writeMetaDataAttributes(PrintWriter writer);

   /**
    * Write meta data content to the specified xml writer.
    * @param writer the xml writer.
    */
   protected abstract void writeMetaDataContent(PrintWriter writer);

   /**
    * Parse meta data attributes from the xml element.
    * @param element the specified meta data dom node.
    */
   protected abstract void parseMetaDataAttributes(Element element)
      throws Exception;

   /**
    * Parse meta data content from the xml element.
    * @param element the specified meta data dom node.
    */
   protected abstract void parseMetaDataContent(Element element)
      throws Exception;

   /**
    * Write reference data attributes to the specified xml writer.
    * @param writer the xml writer.
    */
   protected abstract void writeReferenceAttributes(PrintWriter writer);

   /**
    * Write reference data content to the specified xml writer.
    * @param writer the xml writer.
    */
   protected abstract void writeReferenceContent(PrintWriter writer);

   /**
    * Parse reference data attributes from the xml element.
    * @param element the specified reference data dom node.
    */
   protected abstract void parseReferenceAttributes(Element element)
      throws Exception;

   /**
    * Parse reference data content from the xml element.
    * @param element the specified reference data dom node.
    */
   protected abstract void parseReferenceContent(Element element)
      throws Exception;

   /**
    * Get a copy of this trigger.
    * @return a copy of this trigger.
    */
   public Object clone() {
      AbstractTargetTrigger trigger = null;

      try {
         // A failed super.clone is logged and gives null rather than an exception. Callers must
         // check for null.
         trigger = (AbstractTargetTrigger) super.clone();
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
      }

      return trigger;
   }
}
