package fendato.analytic.composition.command;

import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <tt>ResizeVSGridCommand</tt> is used to notify the client that the
 * the size of a grid in a viewsheet has been increased or decreased.
 *
 */
public class ResizeVSGridCommand extends ViewsheetCommand {
   /**
    * Constructor.
    */
   public ResizeVSGridCommand() {
      super();
   }

   /**
    * Constructor.
    * @param resizeType the resize type.
    * @param resizeNodes list of grid nodes to resize.
    * @param length the new row/column length.
    */
   public ResizeVSGridCommand(String resizeType,
                              List resizeNodes, Integer length) {
      this();
      // The list is held by reference outside the property map, so later changes by the caller
      // show up when it is written. Every element must be an Integer.
      this.resizeNodes = resizeNodes;
      put("resizeType", resizeType);

      // A null length leaves "newLength" unset rather than storing "null".
      if(length != null) {
	 put("newLength", length + "");
      }
   }

   /**
    * Write the current data to a PrintWriter.
    * @param writer the specified PrintWriter.
    */
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      // Written after the base contents as one element, e.g. node 3 becomes
      // <resizeNode><![CDATA[3]]></resizeNode>.
      if(resizeNodes != null) {
	 writer.println("<resizeNodes>");

	 for(int i = 0; i < resizeNodes.size(); i++) {
	    writer.println("<resizeNode><![CDATA[" + ((Integer) resizeNodes.get(i)).intValue() + "]]></resizeNode>");
	 }

	 writer.println("</resizeNodes>");
      }
   }

   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);

      Element node = Tool.getChildNodeByTagName(elem, "resizeNodes");

      // With no resizeNodes element, the field keeps its previous value.
      if(node != null) {
	 resizeNodes = new Vector();
	 NodeList list = Tool.getChildNodesByTagName(node, "resizeNode");

	 for(int i = 0; i < list.getLength(); i++) {
	    node = (Element) list.item(i);
	    String val = Tool.getValue(node);
	    // Text that is not an integer throws NumberFormatException.
	    resizeNodes.add(new Integer(val));
	 }
      }
   }

   private List resizeNodes;
}
