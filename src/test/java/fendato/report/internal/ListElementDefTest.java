package fendato.report.internal;

import fendato.report.StyleSheet;
import fendato.report.internal.info.ListElementInfo;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ListElementDefTest {
   /**
    * New values and a selected label applied together through the element
    * info select the label's new value.
    */
   @Test
   void elementInfoSelectsByRestoredLists() {
      ListElementDef list = new ListElementDef(new StyleSheet(), "", "f", null,
         new Object[] {"A", "B"});
      list.setValues(new Object[] {"1", "2"});
      ListElementInfo info = (ListElementInfo) list.getElementInfo();
      info.setValues(new Object[] {"x", "y"});
      info.setSelectedItems(new Object[] {"B"});

      list.setElementInfo(info);

      assertArrayEquals(new Object[] {"y"}, list.getSelectedItems());
   }
}
