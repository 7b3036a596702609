package fendato.uql;

import fendato.report.Hyperlink;

/**
 * DrillPath is a named drill-down link of a column: a hyperlink, and the
 * name of a sub query that is run with the value of the cell when the link is
 * followed.
 */
public class DrillPath extends Hyperlink {
   /**
    * Create a drill path.
    * @param name the name of the drill path.
    */
   public DrillPath(String name) {
      super();
      this.name = name;
   }

   /**
    * Get the name of the drill path.
    */
   public String getName() {
      return name;
   }

   /**
    * Get the sub query run with the value of the cell, or null.
    */
   public String getQuery() {
      return query;
   }

   /**
    * Set the sub query run with the value of the cell.
    */
   public void setQuery(String query) {
      this.query = query;
   }

   private String name;
   private String query;
}
