package fendato.report.internal;

import fendato.report.BeanSheet;
import fendato.report.LibManager;
import fendato.report.StyleSheet;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class BeanElementDefTest {
   /**
    * A bean element whose bean is not in the library has no elements when a
    * report runs.
    */
   @Test
   void missingBeanHasNoElements() {
      BeanElementDef elem = new BeanElementDef(new StyleSheet(), "no such bean");
      assertEquals(0, elem.getAllElements().length);
      assertNull(elem.getElement("Text1"));
   }

   /**
    * A copy of a bean element drops its bean, as the original does, when
    * the library replaces that bean.
    */
   @Test
   void copyDropsReloadedBean() {
      LibManager.getManager().setBean("bean1", new BeanSheet());

      try {
         BeanElementDef elem = new BeanElementDef(new StyleSheet(), "bean1");
         assertNotNull(elem.getBean());
         BeanElementDef copy = (BeanElementDef) elem.clone();
         assertTrue(copy.isBeanLoaded());

         LibManager.getManager().setBean("bean1", new BeanSheet());
         assertFalse(elem.isBeanLoaded());
         assertFalse(copy.isBeanLoaded());
      }
      finally {
         LibManager.getManager().removeBean("bean1");
      }
   }
}
