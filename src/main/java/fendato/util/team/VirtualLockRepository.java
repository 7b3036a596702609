package fendato.util.team;

import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * this is a virtual lock repository
 *
 */
public class VirtualLockRepository implements LockRepository {
   /**
    * Keeps every lock in an in-memory list for the one element type given here. Nothing is
    * persisted, and a new instance starts empty.
    */
   public VirtualLockRepository(String type) {
      this.type = type;
      locks = new ArrayList();
   }

   /**
    * Get the type of element this lock server manages.
    * @return element type.
    */
   public String getType() {
      return type;
   }

   /**
    * Get the expired time of the lock server.
    * @return the expired time of the lock server, in milliseconds.
    */
   public long getExpired() {
      // Fixed value: this repository does no expiry, retry or change tracking, so it reports the
      // largest int, widened to long.
      return Integer.MAX_VALUE;
   }

   /**
    * Get the retry time of the lock server.
    * @return the retry time of the lock server, in milliseconds.
    */
   public long getRetry() {
      return Integer.MAX_VALUE;
   }

   /**
    * Get the last time when this lock server is modified.
    * @return the last time when this lock server is modified, in milliseconds.
    */
   public long lastModified() {
      return Integer.MAX_VALUE;
   }

   /**
    * Get the the lock of a resource specified by path.
    * @param path the specified resource.
    * @return the lock of the enlisted object.
    */
   public Lock getLock(String type, String path) {
      // The probe carries only type and path, with null addr and user. A stored lock matches only
      // when Lock.equals accepts this probe. Unlike getLocks, the repository type is not checked
      // here.
      int idx = locks.indexOf(new Lock(type, path, null, null, 0));
      return idx == -1 ? null : (Lock) locks.get(idx);
   }

   /**
    * Get all locks.
    * @return all locks.
    */
   public Lock[] getLocks(String type) {
      // A null type throws NullPointerException. For the matching type, every stored lock is
      // returned, whatever its own type.
      if(!type.equals(this.type)) {
         return new Lock[0];
      }

      return (Lock[]) locks.toArray(new Lock[locks.size()]);
   }

   /**
    * Get all locks locked by specified user and client address.
    * @param addr the specified client address.
    * @param user the specified user.
    * @return all locks locked by specified user and client address.
    */
   public Lock[] getLocks(String type, String addr, String user) {
      if(!type.equals(this.type)) {
         return new Lock[0];
      }

      ArrayList list = new ArrayList();

      // Only locks whose addr and user both match by Tool.equals are collected, in list order.
      for(int i = 0; i < locks.size(); i++) {
         Lock lock = (Lock) locks.get(i);

         if(Tool.equals(lock.getAddr(), addr) && Tool.equals(lock.getUser(), user)) {
            list.add(lock);
         }
      }

      return (Lock[]) list.toArray(new Lock[list.size()]);
   }

   /**
    * Lock an object.
    * @param path the path of the object to be locked.
    * @param addr the client address of the locker.
    * @param user the user who locks.
    * @return the lock of object.
    */
   public Lock lock(String type, String path, String addr, String user) {
      return lock(type, path, addr, user, 0);
   }

   /**
    * Lock an object.
    * @param path the path of the object to be locked.
    * @param addr the client address of the locker.
    * @param user the user who locks.
    * @return the lock of object.
    */
   public Lock lock(String type, String path, String addr, String user,
      long expired)
   {
      return lock(new LockRequest(type, path, addr, user, expired));
   }

   /**
    * Lock an object.
    * @param req the <tt>LockRequest</tt> used for locking.
    * @return the associated <tt>Lock</tt> object.
    */
   public Lock lock(LockRequest req) {
      // The requested expiry is not used. Every lock is stored with Integer.MAX_VALUE as its
      // expiry.
      Lock lock = new Lock(req.getType(), req.getPath(), req.getAddr(),
         req.getUser(), Integer.MAX_VALUE);
      // On a duplicate, the earlier lock stays in the list. The newly built one is returned
      // without being stored.
      if(!locks.contains(lock)) {
         locks.add(lock);
      }

      return lock;
   }

   /**
    * Lock array of objects.
    * @param reqs the <tt>LockRequest</tt> used for locking.
    * @return the associated <tt>Lock</tt>s of specified objects.
    */
   public Lock[] lock(LockRequest[] reqs) {
      // This local array hides the field. The result has one entry per request, in the same order,
      // and is empty for an empty array.
      Lock[] locks = new Lock[reqs.length];

      for(int i = 0; i < reqs.length; i++) {
         locks[i] = lock(reqs[i]);
      }

      return locks;
   }

   /**
    * Unlock an lock of an object.
    * @param path the path of the object to be unlocked.
    * @param addr the client address of the unlocker.
    * @param user the user who unlocks.
    * @return ture or false.
    */
   public boolean unlock(String type, String path, String addr, String user) {
      // Removal goes through Lock.equals, so the stored lock found is the one equal to this probe.
      return unlock(new Lock(type, path, addr, user, 0));
   }

   /**
    * Unlock an lock.
    * @param lock the specified lock to be unlocked.
    * @return ture or false.
    */
   public boolean unlock(Lock lock) {
      // List.remove drops only the first equal entry. True is returned even when nothing matched.
      locks.remove(lock);
      return true;
   }

   /**
    * Unlock array of locks.
    * @param locks the specified locks to be unlocked.
    * @return ture or false.
    */
   public boolean unlock(Lock[] locks) {
      // The parameter hides the field, and each entry is removed on its own.
      for(int i = 0; i < locks.length; i++) {
         unlock(locks[i]);
      }

      return true;
   }

   /**
    * Heartbeat all the locks of the enlisted elements specified by element type,
    * client address and user.
    * @param addr the specified client address.
    * @param user the specified client user.
    */
   public void heartbeat(String type, String addr, String user) {
   }

   /**
    * Refresh the lock server.
    */
   public void refresh(String type) {
   }

   /**
    * Add a lock change listener.
    * @param listener, the specified lock change listener.
    */
   public void addLockChangeListener(LockChangeListener listener) {
   }

   /**
    * Remove a lock change listener.
    * @param listener, the specified lock change listener.
    */
   public void removeLockChangeListener(LockChangeListener listener) {
   }

   /**
    * Write lock repository to specified print writer as XML.
    * @param writer the specified print writer.
    */
   public void writeXML(PrintWriter writer) {
      throw new RuntimeException("Unsupported operation found!");
   }

   /**
    * Parse specified element to lock repository.
    * @param element the specified XML element.
    */
   public void parseXML(Element element) {
      throw new RuntimeException("Unsupported operation found!");
   }

   private String type;
   private List locks;
}
