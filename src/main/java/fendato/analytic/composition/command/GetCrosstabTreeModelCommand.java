/*
 * Viewsheet command that keeps crosstab dimension and measure references in two fields instead of
 * keyed entries, so it overrides writeContents and parseContents to move them through XML itself.
 * Writing puts each list inside a Dimension or Measures element by calling each DataRef's
 * writeXML; parsing finds those elements, creates each dataRef from its class attribute and
 * appends it. getData returns both lists as a two-element array, dimensions first.
 */
package fendato.analytic.composition.command;

import fendato.report.composition.command.DataCommand;
import fendato.uql.erm.DataRef;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetCrosstabTreeModelCommand extends ViewsheetCommand
   implements DataCommand
{
   /**
    * Constructor.
    */
   public GetCrosstabTreeModelCommand() {
   }
   
   /**
    * Constructor.
    */
   public GetCrosstabTreeModelCommand(List dimension, List measures) {
      this();
      // Both lists are kept by reference, not copied, so later changes made by the caller show up
      // in what is written.
      this.dimensions = dimension;
      this.measures = measures;
   }

   /**
    * Write the data contained in this command to XML.
    */
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);
      
      // A null list writes no element; with the no-argument constructor that reads back as a null
      // field, while an empty list writes an empty element and reads back as an empty list.
      if(dimensions != null) {
         writer.print("<Dimension>");
         
         for(int i = 0; i < dimensions.size(); i++) {
            DataRef ref = (DataRef) dimensions.get(i);
            ref.writeXML(writer);
         }
         
         writer.print("</Dimension>");
      }
      
      if(measures != null) {
         writer.print("<Measures>");
         
         for(int i = 0; i < measures.size(); i++) {
            DataRef ref = (DataRef) measures.get(i);
            ref.writeXML(writer);
         }
         
         writer.print("</Measures>");
      }
   }
   
   /**
    * Parse the data contained in this command from XML.
    */
   protected void parseContents(Element root) throws Exception {
      super.parseContents(root);
      Element dim = Tool.getChildNodeByTagName(root, "Dimension");
      
      if(dim != null) {
         NodeList nodes = Tool.getChildNodesByTagName(dim, "dataRef");

         // Parsed references are appended to any list already present rather than replacing it.
         if(dimensions == null) {
            dimensions = new ArrayList();
         }
   
         for(int i = 0; i < nodes.getLength(); i++) {
            Element node = (Element) nodes.item(i);
            String cls = Tool.getAttribute(node, "class");
   
            // for compatible
            if(cls == null) {
               // A dataRef element without a class attribute is read as an AttributeRef.
               cls = "fendato.uql.erm.AttributeRef";
            }
   
            // The named class needs a public no-argument constructor and must implement DataRef;
            // otherwise reflection or the cast throws, and the exception propagates out of
            // parseContents.
            DataRef dref = (DataRef) Class.forName(cls).newInstance();
            dref.parseXML(node);
            dimensions.add(dref);
         }
      }
      
      Element mea = Tool.getChildNodeByTagName(root, "Measures");
      
      if(mea != null) {
         NodeList nodes = Tool.getChildNodesByTagName(mea, "dataRef");

         if(measures == null) {
            measures = new ArrayList();
         }
   
         for(int i = 0; i < nodes.getLength(); i++) {
            Element node = (Element) nodes.item(i);
            String cls = Tool.getAttribute(node, "class");
   
            // for compatible
            if(cls == null) {
               cls = "fendato.uql.erm.AttributeRef";
            }
   
            DataRef dref = (DataRef) Class.forName(cls).newInstance();
            dref.parseXML(node);
            measures.add(dref);
         }
      }
   }

   /**
    * Gets the data.
    */
   public Object getData() {
      return new Object[] {dimensions, measures};
   }
   
   private List dimensions;
   private List measures;
}
