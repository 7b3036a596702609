/*
 * Stand-in for oracle.olapi.data.source.CursorManagerSpecification of the Oracle OLAP API, which no Maven registry serves. Only what
 * fendato.analytic.olap.oracle.OracleOlapConnector calls; plain classes that hold the metadata and
 * cells a caller gives them (ExpressDataProvider.serve) and answer from them.
 */
package oracle.olapi.data.source;

/**
 * What a cursor manager makes cursors of: a source.
 */
public class CursorManagerSpecification {
   public CursorManagerSpecification(Source source) {
      this.source = source;
   }

   public Source getSource() {
      return source;
   }

   private Source source;
}
