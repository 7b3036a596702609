package fendato.uql.util;

import fendato.uql.VariableTable;
import fendato.uql.XNode;
import fendato.uql.path.XNodePath;
import fendato.uql.path.XSelection;
import fendato.uql.schema.XTypeNode;
import fendato.uql.schema.XValueNode;
import fendato.util.Tool;
import java.io.InputStream;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers that read XML into node trees.
 */
public class XMLUtil {
   /**
    * Create a node tree from an element. With a type, the nodes of primitive
    * types are value nodes holding typed values, and the attribute variable
    * binds a value to a variable; without, every node holds its text.
    */
   public static XNode createTree(Node elem, XTypeNode type) throws Exception {
      if(elem == null) {
         return null;
      }

      XNode node = type == null ? new XNode() : type.newInstance(false);
      node.setName(elem.getNodeName());

      if(node instanceof XValueNode) {
         XValueNode vnode = (XValueNode) node;
         vnode.setVariable(Tool.getAttribute((Element) elem, "variable"));
         String text = Tool.getValue(elem);

         if(text != null) {
            vnode.parse(text);
         }

         return node;
      }

      NamedNodeMap attrs = elem.getAttributes();

      for(int i = 0; attrs != null && i < attrs.getLength(); i++) {
         node.setAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
      }

      NodeList list = elem.getChildNodes();
      boolean children = false;

      for(int i = 0; i < list.getLength(); i++) {
         Node child = list.item(i);

         if(child instanceof Element) {
            XTypeNode ctype = type == null ? null :
               (XTypeNode) type.getChild(child.getNodeName());
            node.addChild(createTree(child, ctype));
            children = true;
         }
      }

      if(!children) {
         String text = Tool.getValue(elem);

         if(text != null && text.trim().length() > 0) {
            node.setValue(text);
         }
      }

      return node;
   }

   /**
    * Read an XML document into a node tree. With a path and a selection,
    * the selected rows of the nodes on the path are collected while reading,
    * and the result is a table.
    * @param encoding the encoding of the document.
    * @param type the type of the document root, or null.
    * @param maxrows the maximum number of rows selected, 0 for no limit.
    */
   public static XNode parse(InputStream input, String encoding, XTypeNode type,
                             XNodePath path, XSelection select, VariableTable vars,
                             int maxrows) throws Exception
   {
      XML2XNode parser = new XML2XNode();

      if(encoding != null) {
         parser.setEncoding(encoding);
      }

      parser.setTypeNode(type);
      parser.setNodePath(path);
      parser.setSelection(path == null ? null : select);
      parser.setVariableTable(vars);
      parser.setMaxRows(maxrows);
      return parser.parse(input);
   }
}
