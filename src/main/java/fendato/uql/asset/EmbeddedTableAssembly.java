package fendato.uql.asset;

/**
 * An embedded table is a table of a worksheet whose columns are defined in
 * the worksheet itself rather than read from a query.
 */
public class EmbeddedTableAssembly extends AbstractTableAssembly {
   /**
    * Constructor used when a worksheet is read from XML.
    */
   public EmbeddedTableAssembly() {
      super();
   }

   /**
    * Create an embedded table.
    * @param ws the worksheet the table belongs to.
    * @param name the name of the table.
    */
   public EmbeddedTableAssembly(Worksheet ws, String name) {
      super(ws, name);
   }
}
