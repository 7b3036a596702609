/*
 * Feeds each column kind, through its creator, a short run of values that includes a null, then
 * reads every value back in order. A column that starts with one slot must therefore keep each
 * value as it fills.
 */
package fendato.uql.table;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Time;
import java.sql.Timestamp;
import org.junit.jupiter.api.Test;

/**
 * A column made with room for a single row grows up to its capacity.
 */
public class XTableColumnTest {
   private static void growsFromOneSlot(XTableColumnCreator creator, Object... values) {
      // The second argument is the number of values, cast to char; for the four float values the
      // column goes from 1 to 4 rows.
      XTableColumn column = creator.createColumn((char) 1, (char) values.length);

      for(Object value : values) {
         // Every addition must return null, the null value as much as the others.
         assertNull(column.addObject(value));
      }

      // available() must equal the values added: four for most runs, three for the time and
      // timestamp runs.
      assertEquals(values.length, column.available());

      for(int i = 0; i < values.length; i++) {
         assertEquals(values[i], column.getObject(i), column.getType() + " row " + i);
      }
   }

   @Test
   void columnsGrowFromOneSlot() {
      growsFromOneSlot(XFloatColumn.getCreator(), 1.5f, 2.5f, null, 4f);
      growsFromOneSlot(XDoubleColumn.getCreator(), 1.5, 2.5, null, 4.0);
      growsFromOneSlot(XLongColumn.getCreator(), 1L, 2L, null, 4L);
      growsFromOneSlot(XBILongColumn.getCreator(), 1L, 2L, null, 4L);
      growsFromOneSlot(XBooleanColumn.getCreator(), true, false, null, true);
      growsFromOneSlot(XStringColumn.getCreator(), "a", "b", null, "d");
      growsFromOneSlot(XTimeColumn.getCreator(), new Time(1000), new Time(2000), null);
      growsFromOneSlot(XTimestampColumn.getCreator(), new Timestamp(1000),
                       new Timestamp(2000), null);
   }
}
