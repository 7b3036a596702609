package fendato.util;

import static org.junit.jupiter.api.Assertions.*;

import java.security.Principal;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class KeyRingTest {
   /**
    * A worker that served one user is set to work for another by a second
    * thread; the threads it then creates work for the second user.
    */
   @Test
   void childThreadsTakeThePrincipalSetByAnotherThread() throws Exception {
      Principal ann = () -> "ann";
      Principal bob = () -> "bob";
      CountDownLatch served = new CountDownLatch(1);
      CountDownLatch set = new CountDownLatch(1);
      Principal[] child = new Principal[1];
      Thread worker = new Thread(() -> {
         KeyRing.setPrincipal(Thread.currentThread(), ann);
         served.countDown();

         try {
            set.await(30, TimeUnit.SECONDS);
            Thread thread = new Thread(() -> child[0] = KeyRing.getContextPrincipal());
            thread.start();
            thread.join();
         }
         catch(InterruptedException ex) {
            // the test fails on the missing principal
         }
      });

      worker.start();
      assertTrue(served.await(30, TimeUnit.SECONDS));
      KeyRing.setPrincipal(worker, bob);
      set.countDown();
      worker.join(30000);
      KeyRing.setPrincipal(worker, null);
      assertSame(bob, child[0]);
   }
}
