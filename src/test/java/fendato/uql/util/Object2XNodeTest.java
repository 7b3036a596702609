package fendato.uql.util;

import static org.junit.jupiter.api.Assertions.*;

import fendato.uql.XNode;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class Object2XNodeTest {
   public static class Item {
      public String getName() {
         return "pen";
      }

      public final String code = "p1";
   }

   /**
    * Without a selection, each object's tree goes into the sequence with
    * its properties.
    */
   @Test
   void parseWithoutSelectionKeepsProperties() throws Exception {
      XNode root = new Object2XNode().parse("out", Arrays.asList(new Item()));
      assertEquals(1, root.getChildCount());
      assertEquals("pen", root.getChild(0).getChild(0).getValue());
   }

   /**
    * Reading public fields skips a final instance field instead of failing.
    */
   @Test
   void fieldModeReadsObjectWithFinalField() throws Exception {
      assertNotNull(new Object2XNode().createTree("item", new Item(), 1));
   }
}
