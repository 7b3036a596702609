package fendato.util;

/**
 * An exception that tells the log level it is logged at.
 */
public interface LogException {
   /**
    * Get the log level of the exception.
    */
   public int getLogLevel();
}
