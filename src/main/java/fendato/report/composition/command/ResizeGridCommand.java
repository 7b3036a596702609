package fendato.report.composition.command;

import fendato.report.composition.WSContext;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ResizeGridCommand resizes the grid of the worksheet.
 *
 */
public class ResizeGridCommand extends WorksheetCommand {
   /**
    * Create a new instance of <tt>ResizeGridCommand</tt>.
    */
   public ResizeGridCommand() {
      super();
   }

   /**
    * Create a new instance of <tt>ResizeGridCommand</tt>.
    */
   public ResizeGridCommand(String resizeType, List resizeNodes, int newLength) {
      this();
      // resizeNodes lives in a field, not in the property map, so it is serialized separately
      // below.
      this.resizeNodes = resizeNodes;
      put("resizeType", resizeType);
      put("newLength", newLength + "");
   }

   /**
    * Execute the command.
    * @param pool the specified worksheet.
    */
   public void execute(WSContext pool) {
      String resizeType = (String) get("resizeType");
      int newLength = Integer.parseInt((String) get("newLength"));
      pool.resizeGrid(resizeType, resizeNodes, newLength);
   }

   /**
    * Writes the contents of this event to the specified output.
    */
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      // A null list writes no element; an empty list writes an empty wrapper and parses back as an
      // empty Vector.
      if(resizeNodes != null) {
         writer.println("<resizeNodes>");

         for(int i = 0; i < resizeNodes.size(); i++) {
            // Each entry must be an Integer, otherwise the cast throws a ClassCastException.
            writer.println("<resizeNode><![CDATA[" +
               ((Integer) resizeNodes.get(i)).intValue() + "]]></resizeNode>");
         }

         writer.println("</resizeNodes>");
      }
   }

   /**
    * Parse the contents of this event from the specified node.
    */
   protected void parseContents(Element root) throws Exception {
      super.parseContents(root);

      Element resizeNode = Tool.getChildNodeByTagName(root, "resizeNodes");

      if(resizeNode != null) {
         resizeNodes = new Vector<>();
         // Only resizeNode children are read, so other child nodes are skipped.
         NodeList childs = Tool.getChildNodesByTagName(resizeNode, "resizeNode");

         for(int i = 0; i < childs.getLength(); i++) {
            String val = Tool.getValue((Element) childs.item(i));
            // The value must be a valid integer string, otherwise a NumberFormatException is
            // thrown.
            resizeNodes.add(new Integer(val));
         }
      }
   }

   List resizeNodes;
}
