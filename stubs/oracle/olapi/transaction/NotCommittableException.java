/*
 * Stand-in for oracle.olapi.transaction.NotCommittableException of the Oracle OLAP API, which no Maven registry serves. Only what
 * fendato.analytic.olap.oracle.OracleOlapConnector calls; plain classes that hold the metadata and
 * cells a caller gives them (ExpressDataProvider.serve) and answer from them.
 */
package oracle.olapi.transaction;

/**
 * A transaction that can not be committed.
 */
public class NotCommittableException extends Exception {
   public NotCommittableException(String msg) {
      super(msg);
   }
}
