package fendato.uql.asset;

/**
 * PhysicalBoundTableAssembly is a table bound to a physical table of a
 * data source.
 */
public class PhysicalBoundTableAssembly extends BoundTableAssembly {
   /**
    * Constructor used when a table is read from XML.
    */
   public PhysicalBoundTableAssembly() {
      super();
   }

   /**
    * Create a bound table.
    * @param ws the worksheet of the table.
    * @param name the name of the table.
    */
   public PhysicalBoundTableAssembly(Worksheet ws, String name) {
      super(ws, name);
   }
}
