package fendato.report.composition.command;

import fendato.report.composition.WSContext;
import fendato.uql.asset.ColumnRef;
import fendato.uql.erm.DataRef;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Refresh attributes command.
 *
 */
public class RefreshAttributesCommand extends WorksheetCommand
   implements DataCommand
{
   /**
    * Create a new instance of RefreshAttributesCommand.
    */
   public RefreshAttributesCommand() {
      super();
   }

   /**
    * Create a new instance of RefreshAttributesCommand.
    */
   public RefreshAttributesCommand(DataRef[] attributes) {
      this();
      // The array is held in a field, not in the property map, so it is serialized by the contents
      // methods below.
      this.attributes = attributes;
   }

   /**
    * Refresh the attributes.
    */
   public void execute(WSContext pool) {
   }

   /**
    * Writes the contents of this object to the specified stream.
    */
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      // A null array writes nothing, so parsing leaves attributes null.
      if(attributes != null) {
         writer.println("<attributes>");

         for(int i = 0; i < attributes.length; i++) {
            attributes[i].writeXML(writer);
         }

         writer.println("</attributes>");
      }
   }

   /**
    * Parse the contents of this object from the specified node.
    */
   protected void parseContents(Element root) throws Exception {
      super.parseContents(root);

      Element cnode = Tool.getChildNodeByTagName(root, "attributes");

      if(cnode != null) {
         NodeList attributeNodes = Tool.getChildNodesByTagName(cnode, "dataRef");
         // One slot per data ref element of the attributes element.
         attributes = new DataRef[attributeNodes.getLength()];

         for(int i = 0; i < attributeNodes.getLength(); i++) {
            Element attE = (Element) attributeNodes.item(i);
            // Every parsed attribute is rebuilt as a ColumnRef, whatever DataRef type was written.
            attributes[i] = new ColumnRef();
            attributes[i].parseXML(attE);
         }
      }
   }

   /**
    * Get the attachment data for the command.
    */
   public Object getData() {
      return attributes;
   }

   private DataRef[] attributes;
}
