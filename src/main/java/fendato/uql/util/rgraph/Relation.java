package fendato.uql.util.rgraph;

/**
 * The column a join goes to, with the join operator, such as "=" or "*=".
 */
public class Relation extends TableColumn {
   /**
    * Create a join to a column by an operator.
    */
   public Relation(TableNode table, String col, String type) {
      super(table, col);
      this.type = type;
   }

   /**
    * Get the join operator.
    */
   public String getType() {
      return type;
   }

   /**
    * Set the join operator.
    */
   public void setType(String type) {
      this.type = type;
   }

   private String type;
}
