package fendato.report.internal;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * LicenseException represents a wrong license.
 */
public class LicenseException extends RuntimeException {

   /**
    * Constructor.
    */
   public LicenseException(String msg) {
      super(msg);
   }

   /**
    * Print stack trace of this exception.
    */
   public void printStackTrace() {
      System.err.println(this);
   }

   /**
    * Print stack trace of this exception to a specified stream.
    */
   public void printStackTrace(PrintStream pout) {
      pout.println(this);
   }

   /**
    * Print stack trace of this exception to a specified writer.
    */
   public void printStackTrace(PrintWriter pout) {
      pout.println(this);
   }
}
