/*
 * Stand-in for oracle.olapi.data.source.SpecifiedCursorManager of the Oracle OLAP API, which no Maven registry serves. Only what
 * fendato.analytic.olap.oracle.OracleOlapConnector calls; plain classes that hold the metadata and
 * cells a caller gives them (ExpressDataProvider.serve) and answer from them.
 */
package oracle.olapi.data.source;

import oracle.olapi.data.cursor.CompoundCursor;
import oracle.olapi.data.cursor.Cursor;
import oracle.olapi.data.cursor.ValueCursor;

/**
 * Makes the cursors of a specification's source.
 */
public class SpecifiedCursorManager {
   public SpecifiedCursorManager(CursorManagerSpecification spec) {
      this.spec = spec;
   }

   /**
    * Make the cursor of the source: a compound cursor where the source has
    * outputs, though it has no rows.
    */
   public Cursor createCursor() {
      Source source = spec.getSource();
      return source.getOutputs().isEmpty() ? (Cursor) new ValueCursor(source.getRows()) :
         new CompoundCursor(source.getRows());
   }

   private CursorManagerSpecification spec;
}
