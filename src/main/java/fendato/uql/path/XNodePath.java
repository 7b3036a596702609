package fendato.uql.path;

import fendato.uql.VariableTable;
import fendato.uql.XNode;
import fendato.uql.XSequenceNode;
import fendato.uql.path.expr.Expr;
import fendato.util.Tool;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Vector;
import org.w3c.dom.Element;

/**
 * XNodePath selects nodes of a tree by a path of node names, each with an
 * optional condition, e.g. "employees.employee[salary > $(min)]". Every node
 * that matches a path node is a candidate for the next path node.
 */
public class XNodePath implements Cloneable, Serializable {
   /**
    * Create an empty path.
    */
   public XNodePath() {
      super();
   }

   /**
    * Parse a path from its string form.
    */
   public static XNodePath parse(String str) throws Exception {
      XNodePath path = new XNodePath();
      int start = 0;
      int depth = 0;
      char quote = 0;

      for(int i = 0; i <= str.length(); i++) {
         char c = i < str.length() ? str.charAt(i) : '.';

         if(quote != 0) {
            if(c == quote) {
               quote = 0;
            }
         }
         else if(c == '\'' || c == '"') {
            quote = c;
         }
         else if(c == '[') {
            depth++;
         }
         else if(c == ']') {
            depth--;
         }
         else if(c == '.' && depth == 0) {
            path.add(parseNode(str.substring(start, i).trim()));
            start = i + 1;
         }
      }

      return path;
   }

   private static PathNode parseNode(String str) throws Exception {
      int idx = str.indexOf('[');

      if(idx < 0 || !str.endsWith("]")) {
         return new PathNode(unquote(str));
      }

      String cond = str.substring(idx + 1, str.length() - 1);
      return new PathNode(unquote(str.substring(0, idx).trim()), Expr.parse(cond));
   }

   private static String unquote(String name) {
      if(name.length() >= 2 && name.startsWith("'") && name.endsWith("'")) {
         return name.substring(1, name.length() - 1);
      }

      return name;
   }

   /**
    * Add a path node at the end.
    */
   public void add(PathNode node) {
      nodes.addElement(node);
   }

   /**
    * Get the number of path nodes.
    */
   public int getPathNodeCount() {
      return nodes.size();
   }

   /**
    * Get the path node at the index.
    */
   public PathNode getPathNode(int idx) {
      return (PathNode) nodes.elementAt(idx);
   }

   /**
    * Get the path of node names, without the conditions, joined by dots.
    * @param vars not used by the names, kept for paths that resolve them.
    */
   public String getPath(VariableTable vars) {
      StringBuilder buf = new StringBuilder();

      for(int i = 0; i < nodes.size(); i++) {
         if(i > 0) {
            buf.append('.');
         }

         buf.append(getPathNode(i).getName());
      }

      return buf.toString();
   }

   /**
    * Get the names of the variables the conditions refer to.
    */
   public String[] getVariables() {
      Vector vars = new Vector();

      for(int i = 0; i < nodes.size(); i++) {
         ConditionExpression cond = getPathNode(i).getCondition();

         if(cond instanceof Expr) {
            ((Expr) cond).findVariables(vars);
         }
      }

      String[] arr = new String[vars.size()];
      vars.copyInto(arr);
      return arr;
   }

   /**
    * Select the nodes of a tree on the path. The result is a sequence of the
    * nodes that match the last path node, or null if the root does not
    * match.
    */
   public XNode select(XNode root, VariableTable vars) throws Exception {
      if(root == null || nodes.size() == 0) {
         return root;
      }

      XNode curr = getPathNode(0).select(root, vars);

      if(curr == null) {
         return null;
      }

      for(int i = 1; i < nodes.size(); i++) {
         PathNode pnode = getPathNode(i);
         XSequenceNode seq = new XSequenceNode(pnode.getName());
         collect(curr, pnode.getName(), seq);
         curr = pnode.select(seq, vars);

         if(curr == null) {
            return null;
         }
      }

      if(!(curr instanceof XSequenceNode)) {
         XSequenceNode seq = new XSequenceNode(curr.getName());
         seq.addChild((XNode) curr.clone());
         curr = seq;
      }

      return curr;
   }

   private static void collect(XNode curr, String name, XSequenceNode seq) {
      if(curr instanceof XSequenceNode) {
         for(int i = 0; i < curr.getChildCount(); i++) {
            collect(curr.getChild(i), name, seq);
         }

         return;
      }

      for(int i = 0; i < curr.getChildCount(); i++) {
         XNode child = curr.getChild(i);

         if(child instanceof XSequenceNode && Tool.equals(name, child.getName())) {
            for(int j = 0; j < child.getChildCount(); j++) {
               seq.addChild((XNode) child.getChild(j).clone());
            }
         }
         else if(Tool.equals(name, child.getName())) {
            seq.addChild((XNode) child.clone());
         }
      }
   }

   /**
    * Read the path from XML.
    */
   public void parseXML(Element elem) throws Exception {
      nodes = parse(Tool.getValue(elem).trim()).nodes;
   }

   /**
    * Write the path as XML.
    */
   public void writeXML(PrintWriter writer) {
      writer.println("<path><![CDATA[" + toString() + "]]></path>");
   }

   /**
    * Get the string form of the path.
    */
   @Override
   public String toString() {
      StringBuilder buf = new StringBuilder();

      for(int i = 0; i < nodes.size(); i++) {
         if(i > 0) {
            buf.append('.');
         }

         buf.append(getPathNode(i).toString());
      }

      return buf.toString();
   }

   /**
    * Clone the path.
    */
   @Override
   public Object clone() {
      try {
         XNodePath path = (XNodePath) super.clone();
         path.nodes = new Vector();

         for(int i = 0; i < nodes.size(); i++) {
            path.nodes.addElement(getPathNode(i).clone());
         }

         return path;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   private Vector nodes = new Vector();
}
