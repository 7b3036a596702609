package fendato.uql.viewsheet.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * A selected value is found whatever number type holds it.
 */
class SelectionSetTest {
   @Test
   void oneItemTupleOfADecimalIsFoundByItsValue() {
      SelectionSet set = new SelectionSet();
      set.add(new SelectionSet.Tuple(new Object[] {new BigDecimal("2.5")}, 1));
      assertTrue(set.contains(2.5));
   }
}
