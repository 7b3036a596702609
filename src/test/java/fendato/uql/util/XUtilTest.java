package fendato.uql.util;

import static org.junit.jupiter.api.Assertions.*;

import fendato.uql.XNode;
import org.junit.jupiter.api.Test;

class XUtilTest {
   /**
    * A date parameter given as text becomes a date of the parameter's class.
    */
   @Test
   void createObjectParsesDateText() throws Exception {
      XNode node = new XNode("day");
      node.setValue("2020-01-31");
      assertEquals(java.sql.Date.valueOf("2020-01-31"),
                   XUtil.createObject(node, java.sql.Date.class, null));
   }
}
