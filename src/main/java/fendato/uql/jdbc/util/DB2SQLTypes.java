package fendato.uql.jdbc.util;

import fendato.uql.table.XShortColumn;
import fendato.uql.table.XTableColumnCreator;

import java.sql.Types;

/**
 * DB2 SQL types information.
 */
public final class DB2SQLTypes extends SQLTypes {
   public DB2SQLTypes() {
      super();
   }

   /**
    * Get the xtable column creator.
    * @param type the specified type.
    * @param typeName the specified type name.
    */
   @Override
   public XTableColumnCreator getXTableColumnCreator(int type, String typeName)
   {
      // SMALLINT columns use the short column creator. Every other type falls back to the SQLTypes
      // default.
      switch(type) {
      case Types.SMALLINT:
         return XShortColumn.getCreator();
      default:
         return super.getXTableColumnCreator(type, typeName);
      }
   }
}
