package fendato.report;

import fendato.util.Tool;

import java.awt.Image;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Utilities the report engine offers to the rest of the product: named locks that keep
 * threads from writing a file at the same time, images, fonts and value classes.
 */
public class Common {
   /**
    * Lock a name (a file path): the calling thread waits while another thread holds it. A
    * thread may lock a name it holds again; it holds it until it unlocks it as often.
    */
   public static void lock(String name) {
      synchronized(locks) {
         Thread me = Thread.currentThread();
         boolean interrupted = false;

         while(true) {
            Object[] lock = (Object[]) locks.get(name);

            if(lock == null) {
               locks.put(name, new Object[] {me, Integer.valueOf(1)});

               if(interrupted) {
                  me.interrupt();
               }

               return;
            }
            else if(lock[0] == me) {
               lock[1] = Integer.valueOf(((Integer) lock[1]).intValue() + 1);

               if(interrupted) {
                  me.interrupt();
               }

               return;
            }

            try {
               locks.wait();
            }
            catch(InterruptedException ex) {
               interrupted = true;
            }
         }
      }
   }

   /**
    * Unlock a name locked by the calling thread.
    */
   public static void unlock(String name) {
      synchronized(locks) {
         Object[] lock = (Object[]) locks.get(name);

         if(lock == null || lock[0] != Thread.currentThread()) {
            return;
         }

         int cnt = ((Integer) lock[1]).intValue() - 1;

         if(cnt > 0) {
            lock[1] = Integer.valueOf(cnt);
         }
         else {
            locks.remove(name);
            locks.notifyAll();
         }
      }
   }

   /**
    * Read an image resource relative to an object's class.
    */
   public static Image getImage(Object obj, String name) {
      return Tool.getImage(obj, name);
   }

   /**
    * Get the names of the fonts of the system.
    */
   public static String[] getAllFonts() {
      return fendato.report.internal.Common.getAllFonts();
   }

   /**
    * Write an image in a format (png, jpg ...).
    */
   public static void writeImage(Image img, OutputStream out, String format)
      throws IOException
   {
      fendato.report.internal.Common.writeImage(img, out, format);
   }

   /**
    * Check if a class holds dates or times.
    */
   public static boolean isDateClass(Class cls) {
      return cls != null && java.util.Date.class.isAssignableFrom(cls);
   }

   private static final Hashtable locks = new Hashtable();
}
