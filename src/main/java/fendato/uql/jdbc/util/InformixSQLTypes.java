package fendato.uql.jdbc.util;

import fendato.uql.table.XShortColumn;
import fendato.uql.table.XTableColumnCreator;

import java.sql.Connection;
import java.sql.Types;

/**
 * Informix SQL types information. 
 */
public final class InformixSQLTypes extends SQLTypes {
   public InformixSQLTypes() {
      super();
   }

   /**
    * Check if a connection is valid.
    * @param conn a database connection.
    * @return <tt>true</tt> if the connection is valid.
    */
   @Override
   public boolean isConnectionValid(Connection conn) {
      // When auto-commit is off, this check commits any open transaction, so pending work on the
      // connection is committed as a side effect. Any exception reports the connection as invalid.
      try {
         if(!conn.getAutoCommit()) {
            conn.commit();
         }

         return true;
      } 
      catch(final Exception e) {
         return false;
      }
   }

   /**
    * Get the xtable column creator.
    * @param type the specified type.
    * @param typeName the specified type name.
    */
   @Override
   public XTableColumnCreator getXTableColumnCreator(int type, String typeName) {
      // SMALLINT columns use the short column creator. Other types use the SQLTypes default.
      switch(type) {
      case Types.SMALLINT:
         return XShortColumn.getCreator();
      default:
         return super.getXTableColumnCreator(type, typeName);
      }
   }
}
