/*
 * Stand-in for oracle.olapi.data.source.SpecifiedCursorManager of the Oracle OLAP API, which no Maven registry serves. Only what
 * fendato.analytic.olap.oracle.OracleOlapConnector calls; plain classes that hold the metadata and
 * cells a caller gives them (ExpressDataProvider.serve) and answer from them.
 */
package oracle.olapi.data.source;

import oracle.olapi.data.cursor.Cursor;

/**
 * Makes the cursors of a specification's source.
 */
public class SpecifiedCursorManager {
   public SpecifiedCursorManager(CursorManagerSpecification spec) {
      this.spec = spec;
   }

   public Cursor createCursor() {
      return Cursor.create(spec.getSource().getRows());
   }

   private CursorManagerSpecification spec;
}
