package fendato.analytic.alert;

import fendato.sree.SreeLog;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * The implementation of the interface that has some default implementation
 * of the XML methods. The subclass is expected to implemented the abstract
 * methods to deliver a full xml support.
 */
public abstract class AbstractTargetAction implements TargetAction {
   /**
    * Write meta data to the specified xml writer.
    * @param writer the xml writer.
    */
   public void writeMetaDataXML(PrintWriter writer) {
      // Output shape: <targetAction class="..." attrs>content</targetAction>. The concrete class
      // name identifies the subclass in the XML.
      writer.print("<targetAction class=\"");
      writer.print(getClass().getName());
      writer.print("\" ");
      // This call runs inside the open start tag, after a trailing space. Subclasses may print
      // only attributes here, and no ">".
      writeMetaDataAttributes(writer);
      writer.println(">");
      // Content goes between the start and end tags, so it must be well-formed child markup.
      writeMetaDataContent(writer);
      writer.println("</targetAction>");
   }

   /**
    * Parse meta data from the xml element.
    * @param element the specified meta data dom node.
    */
   public void parseMetaDataXML(Element element) throws Exception {
      // Attributes are parsed before content, mirroring the write order. Content parsing may rely
      // on them.
      parseMetaDataAttributes(element);
      parseMetaDataContent(element);
   }

   /**
    * Write reference data to the specified xml writer.
    * @param writer the xml writer.
    */
   public void writeReferenceXML(PrintWriter writer) {
      // Same envelope as the meta data form. Only the subclass hooks differ.
      writer.print("<targetAction class=\"");
      writer.print(getClass().getName());
      writer.print("\" ");
      writeReferenceAttributes(writer);
      writer.println(">");
      writeReferenceContent(writer);
      writer.println("</targetAction>");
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
    * Get a copy of this action.
    * @return a copy of this action.
    */
   public Object clone() {
      AbstractTargetAction action = null;

      try {
         // If super.clone throws, the error is only logged and null is returned. Callers must
         // handle a null copy.
         action = (AbstractTargetAction) super.clone();
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
      }

      return action;
   }
}
