package fendato.uql.util;

import fendato.report.lens.xnode.XNodeTableLens;
import fendato.uql.XNode;
import fendato.uql.XTable;

/**
 * XNodeTable presents the result node of a query as a table: a table node
 * gives its columns and rows, another node a row for each child (see
 * XNodeTableLens, which reads the node).
 */
public class XNodeTable {
   /**
    * Set the node to present.
    */
   public void setNode(XNode node) {
      this.node = node;
   }

   /**
    * Get the node.
    */
   public XNode getNode() {
      return node;
   }

   /**
    * Get the table of the node, with a header row of the column names.
    */
   public XTable getTable() {
      return new XNodeTableLens(node);
   }

   private XNode node;
}
