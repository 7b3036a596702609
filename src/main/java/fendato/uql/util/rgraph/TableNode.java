package fendato.uql.util.rgraph;

/**
 * A table of a join graph.
 */
public class TableNode {
   /**
    * Create a table node.
    */
   public TableNode(String name) {
      this.name = name;
   }

   /**
    * Get the table name.
    */
   public String getName() {
      return name;
   }

   /**
    * Tables of the same name are equal.
    */
   @Override
   public boolean equals(Object obj) {
      return obj instanceof TableNode && name.equals(((TableNode) obj).name);
   }

   @Override
   public int hashCode() {
      return name.hashCode();
   }

   /**
    * Get the table name.
    */
   @Override
   public String toString() {
      return name;
   }

   private String name;
}
