/*
 * Stand-in for oracle.express.olapi.transaction.ExpressTransactionProvider of the Oracle OLAP API, which no Maven registry serves. Only what
 * fendato.analytic.olap.oracle.OracleOlapConnector calls; plain classes that hold the metadata and
 * cells a caller gives them (ExpressDataProvider.serve) and answer from them.
 */
package oracle.express.olapi.transaction;

import oracle.olapi.transaction.NotCommittableException;

/**
 * The transactions of a data provider. The stand-in's sources are read only,
 * so every transaction commits.
 */
public class ExpressTransactionProvider {
   public void prepareCurrentTransaction() throws NotCommittableException {
   }

   public void commitCurrentTransaction() {
   }
}
