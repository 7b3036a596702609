package fendato.sree.internal;

import java.rmi.RMISecurityManager;
import java.security.Permission;

/**
 * This is a security manager that permits all operations; every check
 * returns without throwing.
 */

public class RemoteSecurityManager extends RMISecurityManager {
   /**
    * Checks whether the calling thread is allowed to accept a network
    * connection on the specified host and port. Always permitted.
    */
   public void checkAccept(String host, int port) throws SecurityException,
      NullPointerException {
   }

   /**
    * Checks whether the calling thread is allowed to modify the
    * specified thread. Always permitted.
    */
   public void checkAccess(Thread t) throws SecurityException,
      NullPointerException {
   }

   /**
    * Checks whether the calling thread is allowed to modify information
    * about the specified thread group. Always permitted.
    */
   public void checkAccess(ThreadGroup t) throws SecurityException,
      NullPointerException {
   }

   /**
    * Checks whether the calling thread is allowed to create a socket with
    * the specified host and port connection. Always permitted.
    */
   public void checkConnect(String host, int port) throws SecurityException,
      NullPointerException {
   }

   /**
    * Checks whether the calling thread is allowed to create a socket with
    * the specified host and port connection. Always permitted.
    */
   public void checkConnect(String host, int port, Object context) throws
      SecurityException, NullPointerException {
   }

   /**
    * Checks whether the calling thread is allowed to delete the file
    * specified. Always permitted.
    */
   public void checkDelete(String file) throws SecurityException,
      NullPointerException {
   }

   /**
    * Checks whether the calling thread is allowed to execute the specified
    * program. Always permitted.
    */
   public void checkExec(String cmd) throws SecurityException,
      NullPointerException {
   }

   /**
    * Checks whether the calling thread is allowed to cause termination
    * of the Java Virtual Machine. Always permitted.
    */
   public void checkExit(int status) throws SecurityException {
   }

   /**
    * Checks whether the calling thread is allowed to listen to the specified
    * network port. Always permitted.
    */
   public void checkListen(int port) throws SecurityException {
   }

   /**
    * Checks whether the calling thread has a specific permission. Always
    * permitted.
    */
   public void checkPermission(java.security.Permission perm)
      throws SecurityException, NullPointerException {
   }

   /**
    * Checks whether the calling thread has a specific permission. Always
    * permitted.
    */
   public void checkPermission(java.security.Permission perm, Object context)
      throws SecurityException, NullPointerException {
   }

   /**
    * Checks whether the calling thread is allowed to read from the specified
    * file. Always permitted.
    */
   public void checkRead(String file) throws SecurityException,
      NullPointerException {
   }

   /**
    * Checks whether the calling thread is allowed to read from the specified
    * file. Always permitted.
    */
   public void checkRead(String file, Object context) throws
      SecurityException, NullPointerException  {
   }

   /**
    * Checks whether the calling thread is allowed to write to the specified
    * file. Always permitted.
    */
   public void checkWrite(String file) throws SecurityException,
      NullPointerException {
   }
}
