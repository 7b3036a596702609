package fendato.uql.asset;

/**
 * JoinTableAssembly is a table of the rows of its tables joined on the
 * columns its operators name.
 */
public class JoinTableAssembly extends CompositeTableAssembly {
   /**
    * Constructor used when a table is read from XML.
    */
   public JoinTableAssembly() {
      super();
   }

   /**
    * Create a table.
    * @param ws the worksheet of the table.
    * @param name the name of the table.
    * @param tables the tables it is made of.
    * @param ops the operators between each table and the next.
    */
   public JoinTableAssembly(Worksheet ws, String name, TableAssembly[] tables,
                           TableAssemblyOperator[] ops)
   {
      super(ws, name, tables, ops);
   }
}
