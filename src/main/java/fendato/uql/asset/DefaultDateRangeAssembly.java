package fendato.uql.asset;

/**
 * DefaultDateRangeAssembly is the date range a worksheet defines itself.
 */
public class DefaultDateRangeAssembly extends DateRangeAssembly {
   /**
    * Create a date range assembly, to be read from XML.
    */
   public DefaultDateRangeAssembly() {
      super(null);
   }

   /**
    * Create a date range assembly.
    * @param ws the worksheet the range is added to.
    * @param name the name of the range.
    */
   public DefaultDateRangeAssembly(Worksheet ws, String name) {
      super(name);
   }
}
