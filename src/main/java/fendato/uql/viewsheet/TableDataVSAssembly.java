package fendato.uql.viewsheet;

/**
 * TableDataVSAssembly is an assembly that shows the data of a worksheet
 * table as a table (a table, a crosstab).
 */
public abstract class TableDataVSAssembly extends DataVSAssembly {
   /**
    * Create a table, to be read from XML.
    */
   public TableDataVSAssembly() {
      super();
   }

   /**
    * Create a table in a viewsheet.
    */
   public TableDataVSAssembly(Viewsheet vs, String name) {
      super(vs, name);
   }
}
