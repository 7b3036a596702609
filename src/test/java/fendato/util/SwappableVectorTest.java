/*
 * Exercises SwappableVector writing its contents to "swap" files in Tool's cache directory and
 * reading them back. Each test counts those files before and after swap and dispose, and checks
 * that elements still read back, print, serialize and clear after a swap. The tests set
 * swap.memory.ratio to "0" around their work and clear it in finally, so later tests see no
 * leftover setting.
 */
package fendato.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * A swappable vector is written out when memory runs short and read back
 * when it is used.
 */
class SwappableVectorTest {
   private static int swapFiles() {
      // list returns null when the directory is missing or unreadable; that case counts as zero
      // files.
      String[] names = new File(Tool.getCacheDirectory()).list((dir, name) -> name.startsWith("swap"));
      return names == null ? 0 : names.length;
   }

   @Test
   void swapsOutAndRestores() {
      System.setProperty("swap.memory.ratio", "0");

      try {
         SwappableVector v1 = new SwappableVector();
         v1.addElement("a");
         v1.addElement(Integer.valueOf(2));
         v1.swap();
         // Other swap files may already exist in the directory, so the counts are checked against
         // this baseline rather than as absolute numbers.
         int files = swapFiles();

         SwappableVector v2 = new SwappableVector();
         v2.addElement("b");
         v2.swap();
         assertEquals(files + 1, swapFiles());

         // v1 is read after v2 has swapped, so its two elements must come back in order and with
         // their types.
         assertEquals(2, v1.size());
         assertEquals("a", v1.elementAt(0));
         assertEquals(Integer.valueOf(2), v1.elementAt(1));
         v1.dispose();
         v2.dispose();
         // Disposing both vectors brings the count back to the value taken after v1's swap, and a
         // disposed vector then refuses access with DisposedException.
         assertEquals(files, swapFiles());
         assertThrows(DisposedException.class, () -> v1.elementAt(0));
      }
      finally {
         System.clearProperty("swap.memory.ratio");
      }
   }

   /**
    * A swapped out vector can be iterated and serialized.
    */
   @Test
   void swappedOutIteratesAndSerializes() throws Exception {
      System.setProperty("swap.memory.ratio", "0");

      try {
         SwappableVector v1 = new SwappableVector();
         SwappableVector v2 = new SwappableVector();
         SwappableVector v3 = new SwappableVector();
         v1.addElement("a");
         v1.swap();
         v2.swap();
         // toString works on the swapped-out vector and lists its one element.
         assertEquals("[a]", v1.toString());

         v3.swap();
         // The serialized bytes are discarded; only the lack of an exception is checked, along
         // with v1 still being readable afterwards.
         new java.io.ObjectOutputStream(new java.io.ByteArrayOutputStream()).writeObject(v1);
         assertEquals("a", v1.elementAt(0));
         v1.dispose();
         v2.dispose();
         v3.dispose();
      }
      finally {
         System.clearProperty("swap.memory.ratio");
      }
   }

   /**
    * Clearing the vector as a list removes its elements, registered or not.
    */
   @Test
   void clearRemovesElements() {
      SwappableVector v1 = new SwappableVector();
      v1.addElement("a");
      v1.clear();
      assertEquals(0, v1.size());
      v1.addElement("b");
      v1.swap();
      // This second clear runs on a vector that has been swapped, and it must also leave it empty.
      v1.clear();
      assertEquals(0, v1.size());
      v1.dispose();
   }
}
