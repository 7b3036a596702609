/*
 * Stand-in for oracle.express.mdm.UnsupportedDatabaseException of the Oracle OLAP API, which no Maven registry serves. Only what
 * fendato.analytic.olap.oracle.OracleOlapConnector calls; plain classes that hold the metadata and
 * cells a caller gives them (ExpressDataProvider.serve) and answer from them.
 */
package oracle.express.mdm;

/**
 * A database that has no OLAP metadata the API can read.
 */
public class UnsupportedDatabaseException extends Exception {
   public UnsupportedDatabaseException(String msg) {
      super(msg);
   }
}
