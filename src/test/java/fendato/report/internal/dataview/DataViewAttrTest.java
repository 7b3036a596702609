package fendato.report.internal.dataview;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DataViewAttrTest {
   /**
    * A data view attribute is blank until a column view is picked.
    */
   @Test
   void blankUntilColumnViewIsSet() {
      DataViewAttr attr = new DataViewAttr();
      assertTrue(attr.isBlank());
      attr.setColumnViewName("Columns");
      assertFalse(attr.isBlank());
   }
}
