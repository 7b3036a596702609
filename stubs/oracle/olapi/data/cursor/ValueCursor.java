/*
 * Stand-in for oracle.olapi.data.cursor.ValueCursor of the Oracle OLAP API, which no Maven registry serves. Only what
 * fendato.analytic.olap.oracle.OracleOlapConnector calls; plain classes that hold the metadata and
 * cells a caller gives them (ExpressDataProvider.serve) and answer from them.
 */
package oracle.olapi.data.cursor;

import java.util.List;

/**
 * A cursor over the values of a source.
 */
public class ValueCursor extends Cursor {
   public ValueCursor(List rows) {
      super(rows);
   }

   public Object getCurrentValue() {
      return current().value;
   }

   public String getCurrentString() {
      return current().value == null ? null : current().value.toString();
   }
}
