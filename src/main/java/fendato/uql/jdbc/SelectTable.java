package fendato.uql.jdbc;

import java.io.Serializable;

/**
 * A table of the from clause of a statement, with its alias.
 */
public class SelectTable implements Serializable {
   /**
    * Create a table of a from clause.
    * @param name the table name (or sub query).
    * @param alias the alias, or null.
    */
   public SelectTable(String name, String alias) {
      this.name = name;
      this.alias = alias;
   }

   /**
    * Get the table name.
    */
   public String getName() {
      return name;
   }

   /**
    * Get the alias, or null.
    */
   public String getAlias() {
      return alias;
   }

   @Override
   public String toString() {
      return alias == null ? name : name + " " + alias;
   }

   private String name;
   private String alias;
}
