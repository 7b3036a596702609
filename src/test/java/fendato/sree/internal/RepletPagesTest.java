package fendato.sree.internal;

import static org.junit.jupiter.api.Assertions.*;

import fendato.sree.RepletRepository;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class RepletPagesTest {
   /**
    * While a report's pages are still made, the repository gives their count
    * as a negative number: the pages count the three made so far.
    */
   @Test
   void pagesInProgressCountThoseMade() throws Exception {
      RepletRepository repository = (RepletRepository) Proxy.newProxyInstance(
         getClass().getClassLoader(), new Class[] {RepletRepository.class},
         (proxy, method, args) -> method.getName().equals("getPageCount") ? -3 : null);

      assertEquals(3, new RepletPages("r1", repository).size());
   }
}
