package fendato.uql.asset;

/**
 * QueryBoundTableAssembly is a table bound to a query of the query registry.
 */
public class QueryBoundTableAssembly extends BoundTableAssembly {
   /**
    * Constructor used when a table is read from XML.
    */
   public QueryBoundTableAssembly() {
      super();
   }

   /**
    * Create a bound table.
    * @param ws the worksheet of the table.
    * @param name the name of the table.
    */
   public QueryBoundTableAssembly(Worksheet ws, String name) {
      super(ws, name);
   }
}
