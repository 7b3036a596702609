/*
 * Stand-in for oracle.olapi.data.cursor.Cursor of the Oracle OLAP API, which no Maven registry serves. Only what
 * fendato.analytic.olap.oracle.OracleOlapConnector calls; plain classes that hold the metadata and
 * cells a caller gives them (ExpressDataProvider.serve) and answer from them.
 */
package oracle.olapi.data.cursor;

import oracle.olapi.data.source.Source;
import java.util.List;

/**
 * A cursor over the rows of a source, at the first row when made.
 */
public abstract class Cursor {
   protected Cursor(List rows) {
      this.rows = rows;
   }

   /**
    * Make the cursor of rows: a compound cursor if they have outputs.
    */
   public static Cursor create(List rows) {
      return !rows.isEmpty() && !((Source.Row) rows.get(0)).outputs.isEmpty() ?
         (Cursor) new CompoundCursor(rows) : new ValueCursor(rows);
   }

   public boolean next() {
      if(pos + 1 < rows.size()) {
         pos++;
         return true;
      }

      return false;
   }

   /**
    * Set the position, from 1.
    */
   public void setPosition(long pos) {
      this.pos = (int) pos - 1;
   }

   protected Source.Row current() {
      return (Source.Row) rows.get(pos);
   }

   protected List rows;
   protected int pos = 0;
}
