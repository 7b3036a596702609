/*
 * Stand-in for oracle.olapi.data.cursor.CompoundCursor of the Oracle OLAP API, which no Maven registry serves. Only what
 * fendato.analytic.olap.oracle.OracleOlapConnector calls; plain classes that hold the metadata and
 * cells a caller gives them (ExpressDataProvider.serve) and answer from them.
 */
package oracle.olapi.data.cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A cursor over the rows of a source with outputs: the cursors of the
 * current row's outputs and of its value.
 */
public class CompoundCursor extends Cursor {
   public CompoundCursor(List rows) {
      super(rows);
   }

   public List getOutputs() {
      List list = new ArrayList();

      for(int i = 0; i < current().outputs.size(); i++) {
         list.add(create(Collections.singletonList(current().outputs.get(i))));
      }

      return list;
   }

   public ValueCursor getValueCursor() {
      return new ValueCursor(Collections.singletonList(current()));
   }
}
