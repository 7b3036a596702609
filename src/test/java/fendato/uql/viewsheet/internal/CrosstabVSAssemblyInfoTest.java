package fendato.uql.viewsheet.internal;

import static org.junit.jupiter.api.Assertions.*;

import fendato.uql.erm.DataRef;
import fendato.uql.viewsheet.VSAggregateRef;
import fendato.uql.viewsheet.VSCrosstabInfo;

import org.junit.jupiter.api.Test;

/**
 * A crosstab's binding counts as changed, so that its data is queried
 * again, only when the new info binds other headers or aggregates.
 */
class CrosstabVSAssemblyInfoTest {
   @Test
   void onlyAnOtherBindingIsAnInputChange() {
      CrosstabVSAssemblyInfo info = new CrosstabVSAssemblyInfo();
      VSCrosstabInfo binding = new VSCrosstabInfo();
      binding.setAggregates(new DataRef[] {aggregate("Sum")});
      info.setVSCrosstabInfo(binding);

      // an edited copy, as the format and property events hand back
      CrosstabVSAssemblyInfo info2 = (CrosstabVSAssemblyInfo) info.clone();
      assertEquals(0, info.copyInfo(info2) & 4);

      info2.getVSCrosstabInfo().setAggregates(new DataRef[] {aggregate("Count")});
      assertEquals(4, info.copyInfo(info2) & 4);
      assertNotSame(info2.getVSCrosstabInfo(), info.getVSCrosstabInfo());
   }

   private static VSAggregateRef aggregate(String formula) {
      VSAggregateRef ref = new VSAggregateRef();
      ref.setColumnValue("AMOUNT");
      ref.setFormulaValue(formula);
      return ref;
   }
}
