package fendato.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * Keeps large objects out of memory when memory runs short: when an object
 * is registered while the memory in use passes a limit (the
 * swap.memory.ratio system property, 0.75 of the largest heap by default),
 * the objects registered or used before it are written to cache files and
 * cleared, and read back when their owners restore them.
 */
public class ObjectSwapper {
   /**
    * An object the swapper may write out and clear.
    */
   public static interface ManagedObject {
      /**
       * Write the data of the object.
       */
      public void write(ObjectOutputStream out) throws IOException;

      /**
       * Read back the data written by write.
       */
      public void read(ObjectInputStream in) throws IOException;

      /**
       * Release the data that was written.
       */
      public void clear();
   }

   /**
    * The key of a registered object.
    */
   public static class SwapKey {
      SwapKey(ManagedObject obj) {
         this.obj = obj;
      }

      /**
       * Mark the object as used now, so that it is swapped out after the
       * objects used before it.
       */
      public void touch() {
         getObjectSwapper().touch(this);
      }

      private ManagedObject obj;
      private File file;
      private boolean swapped;
   }

   /**
    * Get the swapper.
    */
   public static synchronized ObjectSwapper getObjectSwapper() {
      if(swapper == null) {
         swapper = new ObjectSwapper();
      }

      return swapper;
   }

   /**
    * Register an object. Objects registered before it are swapped out if
    * the memory in use is over the limit.
    * @return the key to restore or remove the object with.
    */
   public SwapKey add(ManagedObject obj) {
      SwapKey key = new SwapKey(obj);
      Object[] others;

      synchronized(this) {
         others = keys.toArray();
         keys.add(key);
      }

      if(isMemoryShort()) {
         for(int i = 0; i < others.length; i++) {
            swapOut((SwapKey) others[i]);
         }
      }

      return key;
   }

   /**
    * Read back the data of an object if it is swapped out.
    */
   public void restore(SwapKey key) {
      synchronized(key.obj) {
         synchronized(key) {
            if(!key.swapped) {
               return;
            }

            try(ObjectInputStream in = new ObjectInputStream(
               new BufferedInputStream(new FileInputStream(key.file))))
            {
               key.obj.read(in);
            }
            catch(IOException ex) {
               throw new RuntimeException("Swapped data lost: " + ex);
            }

            key.swapped = false;
         }
      }
   }

   /**
    * Unregister an object and delete its swap file. The object should be
    * restored first.
    */
   public void remove(SwapKey key) {
      synchronized(this) {
         keys.remove(key);
      }

      synchronized(key) {
         if(key.file != null) {
            key.file.delete();
            key.file = null;
         }
      }
   }

   private synchronized void touch(SwapKey key) {
      if(keys.remove(key)) {
         keys.add(key);
      }
   }

   private void swapOut(SwapKey key) {
      synchronized(key.obj) {
         synchronized(key) {
            synchronized(this) {
               if(key.swapped || !keys.contains(key)) {
                  return;
               }
            }

            try {
               if(key.file == null) {
                  key.file = Tool.getCacheTempFile("swap", "dat");
               }

               try(ObjectOutputStream out = new ObjectOutputStream(
                  new BufferedOutputStream(new FileOutputStream(key.file))))
               {
                  key.obj.write(out);
               }

               key.swapped = true;
               key.obj.clear();
            }
            catch(IOException ex) {
               // kept in memory
               key.swapped = false;
            }
         }
      }
   }

   private static boolean isMemoryShort() {
      Runtime rt = Runtime.getRuntime();
      double ratio = Double.parseDouble(System.getProperty("swap.memory.ratio", "0.75"));
      return rt.totalMemory() - rt.freeMemory() > rt.maxMemory() * ratio;
   }

   private static ObjectSwapper swapper = null;
   private Vector keys = new Vector();
}
