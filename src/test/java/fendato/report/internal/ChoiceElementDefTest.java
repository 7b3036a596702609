package fendato.report.internal;

import fendato.report.StyleSheet;
import fendato.report.internal.info.ChoiceElementInfo;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ChoiceElementDefTest {
   /**
    * New values and a selected label applied together through the element
    * info select the label's new value.
    */
   @Test
   void elementInfoSelectsByRestoredLists() {
      ChoiceElementDef choice = new ChoiceElementDef(new StyleSheet(), "", "f", null,
         new Object[] {"A", "B"});
      choice.setValues(new Object[] {"1", "2"});
      ChoiceElementInfo info = (ChoiceElementInfo) choice.getElementInfo();
      info.setValues(new Object[] {"x", "y"});
      info.setSelectedItem("B");

      choice.setElementInfo(info);

      assertEquals("y", choice.getSelectedItem());
   }
}
