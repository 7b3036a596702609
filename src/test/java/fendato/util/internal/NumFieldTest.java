package fendato.util.internal;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class NumFieldTest {
   /**
    * A small fraction is shown in plain digits.
    */
   @Test
   void showsSmallFraction() {
      NumField field = new NumField(10, false);

      field.setValue(0.0001);
      assertEquals("0.0001", field.getText());
   }
}
