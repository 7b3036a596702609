package fendato.util.team;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Local team locks are files in the lock folder: a path locked by one client
 * can't be locked by another until it is unlocked, and the holder gets its
 * own lock back.
 */
class LocalLockRepositoryTest {
   @TempDir
   Path home;

   @Test
   void aLockedPathWaitsForItsHolder() throws Exception {
      LocalLockRepository repo =
         new LocalLockRepository(home.resolve("lock").toFile(), "query", 60000, 10);
      Lock ann = repo.lock("query", "sales/q1", "10.0.0.1", "ann");

      assertNotNull(ann);
      assertEquals("ann", repo.getLock("query", "sales/q1").getUser());
      assertNotNull(repo.lock("query", "sales/q1", "10.0.0.1", "ann"));
      assertNull(repo.lock("query", "sales/q1", "10.0.0.2", "bo"));
      assertNull(repo.lock("folder", "sales/q1", "10.0.0.1", "ann"));
      assertEquals(1, repo.getLocks("query", "10.0.0.1", "ann").length);

      assertFalse(repo.unlock("query", "sales/q1", "10.0.0.2", "bo"));
      assertTrue(repo.unlock(ann));
      assertNull(repo.getLock("query", "sales/q1"));
      assertNotNull(repo.lock("query", "sales/q1", "10.0.0.2", "bo", 100));

      // a lock already gone does not keep the next one held
      Lock q2 = repo.lock("query", "sales/q2", "10.0.0.1", "ann");
      assertFalse(repo.unlock(new Lock[] {ann, q2}));
      assertNull(repo.getLock("query", "sales/q2"));
   }
}
