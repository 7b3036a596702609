package fendato.widget;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class OptionBoxTest {
   /**
    * A box added before others keeps each box's value with its box.
    */
   @Test
   void insertedBoxKeepsValues() {
      OptionBox box = new OptionBox(0, 1);

      box.add(0, "a", "A");
      box.add(0, "b", "B");
      box.setSelectedItem("A");
      assertArrayEquals(new Object[] {"A"}, box.getSelectedObjects());
   }
}
