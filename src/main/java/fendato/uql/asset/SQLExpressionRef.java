package fendato.uql.asset;

/**
 * SQLExpressionRef is a column whose SQL expression is made for the
 * database it runs on.
 */
public interface SQLExpressionRef {
   /**
    * Get the type of the database the expression is made for.
    */
   public String getDBType();

   /**
    * Set the type of the database the expression is made for, e.g. mysql.
    */
   public void setDBType(String type);

   /**
    * Check if the expression can run in the database of its type, so the
    * column can be merged into the query sent to it.
    */
   public boolean isMergeable();
}
