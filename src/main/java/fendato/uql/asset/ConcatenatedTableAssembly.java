package fendato.uql.asset;

/**
 * ConcatenatedTableAssembly is a table of the rows of its tables put one
 * after another (union), or of the rows of the first that the next ones
 * hold (intersection) or lack (difference), as its operators tell.
 */
public class ConcatenatedTableAssembly extends CompositeTableAssembly {
   /**
    * Constructor used when a table is read from XML.
    */
   public ConcatenatedTableAssembly() {
      super();
   }

   /**
    * Create a table.
    * @param ws the worksheet of the table.
    * @param name the name of the table.
    * @param tables the tables it is made of.
    * @param ops the operators between each table and the next.
    */
   public ConcatenatedTableAssembly(Worksheet ws, String name, TableAssembly[] tables,
                           TableAssemblyOperator[] ops)
   {
      super(ws, name, tables, ops);
   }
}
