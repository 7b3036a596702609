package fendato.util;

/**
 * Tells which operating system the program runs on.
 */
public class OperatingSystem {
   /**
    * Check if the operating system is Windows.
    */
   public static boolean isWindows() {
      return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
   }
}
