package fendato.uql.asset;

/**
 * SQLExpressionRef marks an expression column whose expression may be run
 * by the database as SQL.
 */
public interface SQLExpressionRef {
   /**
    * Check if the expression is SQL.
    */
   public boolean isSQL();
}
