/*
 * Treats an Ingres connection as usable when "select 1" runs on it; any exception, including from
 * creating the statement, means invalid.
 */
package fendato.uql.jdbc.util;

import java.sql.Connection;
import java.sql.Statement;

/**
 * Ingres engine SQL types information.
 */
public final class IngresSQLTypes extends SQLTypes {

   @Override
   public boolean isConnectionValid(Connection conn) {
      try(final Statement cmd = conn.createStatement()) {
         cmd.execute("select 1");

         return true;
      } 
      catch(final Exception e) {
         return false;
      }
   }
}
