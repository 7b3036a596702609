package fendato.report;

import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.*;

class CommonLockTest {
   /**
    * A named lock keeps a second thread out until the holder unlocks it as often as it locked
    * it.
    */
   @Test
   void lockIsHeldUntilUnlockedAsOftenAsLocked() throws Exception {
      String name = "/tmp/common-lock-test";
      AtomicBoolean entered = new AtomicBoolean();

      Common.lock(name);
      Common.lock(name);

      Thread other = new Thread(() -> {
         Common.lock(name);
         entered.set(true);
         Common.unlock(name);
      });

      other.start();
      Common.unlock(name);
      other.join(200);
      assertFalse(entered.get(), "entered while the lock was still held once");

      Common.unlock(name);
      other.join(2000);
      assertTrue(entered.get());
   }

   /**
    * A thread interrupted while it waits for a lock still waits until the holder unlocks it.
    */
   @Test
   void interruptedWaiterWaitsForHolder() throws Exception {
      String name = "/tmp/common-lock-interrupt-test";
      AtomicBoolean entered = new AtomicBoolean();

      Common.lock(name);

      Thread other = new Thread(() -> {
         Common.lock(name);
         entered.set(true);
         Common.unlock(name);
      });

      other.start();
      other.interrupt();
      other.join(200);
      assertFalse(entered.get(), "entered while the lock was held");

      Common.unlock(name);
      other.join(2000);
      assertTrue(entered.get());
   }
}
