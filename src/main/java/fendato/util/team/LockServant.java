package fendato.util.team;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * LockServant helps to perform lock/unlock operations atomically.
 */
public class LockServant {
   /**
    * Create a lock servant.
    */
   public LockServant() {
      lockqueue = new ArrayList();
      types = new ArrayList();
      lockmap = new HashMap();
   }

   /**
    * Add a lock to the servant.
    */
   public void addLockRequest(LockRequest lock) {
      // Equality is by type and path only, so a second request for the same item throws even when
      // its user or wait differs.
      if(lockqueue.contains(lock)) {
         throw new RuntimeException("Duplicate lock request found: " + lock);
      }

      lockqueue.add(lock);
      String type = lock.getType();

      // Types keep the order in which they were first seen, and doLock and doUnlock process them
      // in that order.
      if(!types.contains(type)) {
         types.add(type);
      }
   }

   /**
    * Get the index of a lock request.
    */
   public int indexOfLockRequest(LockRequest lock) {
      return lockqueue.indexOf(lock);
   }

   /**
    * Get the lock request in the queue at the specified index.
    */
   public LockRequest getLockRequest(int index) {
      return (LockRequest) lockqueue.get(index);
   }

   /**
    * Get the number of lock requests in the queue.
    */
   public int getLockRequestCount() {
      return lockqueue.size();
   }

   /**
    * Get the lock of a particular request.
    */
   public Lock getLock(LockRequest req) {
      return (Lock) lockmap.get(req);
   }

   /**
    * Lock all the items in the queue. For each repository type, call the
    * lock(LockRequest[]) method. If any item in the queue is locked, the
    * process will stop, and the failed lock request will be returned.
    * @return the failed lock request. It will be null if all the lock
    * requests are successful.
    */
   public LockRequest doLock() {
      // for each lock repository, lock all the items of this type in the queue
      for(int i = 0; i < types.size(); i++) {
         // lock all the items of the given type in the queue
         String type = (String) types.get(i);
         // The type must be registered in LockRepository.Center. Otherwise repos is null and the
         // lock call below throws NullPointerException.
         LockRepository repos = getLockRepository(type);
         List q = new ArrayList();

         for(int j = 0; j < lockqueue.size(); j++) {
            LockRequest lock = (LockRequest) lockqueue.get(j);

            // A request with a null type throws NullPointerException here.
            if(lock.getType().equals(type)) {
               q.add(lock);
            }
         }

         LockRequest[] locks =
            (LockRequest[]) q.toArray(new LockRequest[q.size()]);
         // The result is read by index, with one entry per request in the same order as locks.
         Lock[] locked = repos.lock(locks);

         for(int j = 0; j < locks.length; j++) {
            // stop if lock failed
            if(locked[j] == null) {
               // Locks already granted, in this type or in earlier ones, stay in lockmap, so
               // doUnlock can still release them after this failure.
               return locks[j];
            }

            lockmap.put(locks[j], locked[j]);
         }
      }

      return null;
   }

   /**
    * Unlock all the locked items in the queue that were not locked manually.
    * @return true if succeeded, false otherwise.
    */
   public boolean doUnlock() {
      return doUnlock(false);
   }

   /**
    * Unlock all the items in the queue.
    * @param all true to unlock all the items, false to skip manually
    * locked items.
    * @return true if succeeded, false otherwise.
    */
   public boolean doUnlock(boolean all) {
      boolean success = true;

      // for each lock repository, unlock all the items of this type in the queue
      for(int i = 0; i < types.size(); i++) {
         // unlock all the items of the given type in the queue
         String type = (String) types.get(i);
         LockRepository repos = getLockRepository(type);
         List q = new ArrayList();

         for(int j = 0; j < lockqueue.size(); j++) {
            LockRequest lock = (LockRequest) lockqueue.get(j);

            if(lock.getType().equals(type)) {
               Object lkobj = lockmap.get(lock);

               // Only requests that actually got a lock are released. Manual ones are kept unless
               // all is true.
               if(lkobj != null && (all || !lock.isManual())) {
                  q.add(lkobj);
               }
            }
         }

         // A type with nothing to release makes no repository call.
         if(q.size() == 0) {
            continue;
         }

         Lock[] locks = (Lock[]) q.toArray(new Lock[q.size()]);
         success = repos.unlock(locks) && success;
      }

      return success;
   }

   /**
    * Reset the servant to be ready for another lock/unlock operation.
    */
   public void reset() {
      // This drops the record of held locks without releasing them. Call doUnlock first if any
      // locks were taken.
      lockqueue.clear();
      types.clear();
      lockmap.clear();
   }

   /**
    * Get the lock repository by type.
    */
   private LockRepository getLockRepository(String type) {
      return LockRepository.Center.getRepository(type);
   }

   private List lockqueue; // lock request queue
   private List types; // lock types
   private Map lockmap; // map(LockRequest -> Lock)
}
