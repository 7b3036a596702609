package fendato.uql.viewsheet;

import fendato.uql.viewsheet.internal.TableVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;

/**
 * TableVSAssembly is a table of a viewsheet, showing the rows of a worksheet table.
 */
public class TableVSAssembly extends TableDataVSAssembly {
   /**
    * Create the assembly, to be read from XML.
    */
   public TableVSAssembly() {
      super();
   }

   /**
    * Create the assembly in a viewsheet.
    */
   public TableVSAssembly(Viewsheet vs, String name) {
      super(vs, name);
   }

   /**
    * Create the info.
    */
   @Override
   protected VSAssemblyInfo createInfo() {
      return new TableVSAssemblyInfo();
   }

   /**
    * Get the type of the assembly.
    */
   @Override
   public int getAssemblyType() {
      return 101;
   }
}
