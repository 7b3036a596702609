/*
 * Identifies this helper as "ingres", returns null instead of a row-limited table query, and
 * returns SQL unchanged whatever row limit is given.
 */
package fendato.uql.jdbc;

/**
 * Helper for Ingres database.
 */
public class IngresHelper extends SQLHelper {
   @Override
   public String getSQLHelperType() {
      return "ingres";
   }

   @Override
   protected String getTableWithLimit(String tname, int limit) {
      return null;
   }

   @Override
   protected String generateMaxRowsClause(String sql, int maxrow) {
      return sql;
   }
}
