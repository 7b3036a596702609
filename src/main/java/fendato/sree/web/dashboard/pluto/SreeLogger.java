package fendato.sree.web.dashboard.pluto;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;

import org.apache.pluto.services.log.Logger;

public class SreeLogger implements Logger {
   /**
    * Test if this logger service at debug level
    * @return a boolean indicating debug mode.
    */
   public boolean isDebugEnabled() {
      // Levels run from 1 (debug) to 4 (error), and each check tests whether the configured level
      // is at least its own. With the default of 2, debug and info report enabled, while warn and
      // error do not.
      return getLogLevel() >= 1;
   }

   /**
    * Test if this logger service at info level.
    * @return a boolean indicating info mode.
    */
   public boolean isInfoEnabled() {
      return getLogLevel() >= 2;
   }

   /**
    * Test if this logger service at warn level.
    * @return a boolean indicating warn mode.
    */
   public boolean isWarnEnabled() {
      return getLogLevel() >= 3;
   }

   /**
    * Test if this logger service at error level.
    * @return a boolean indicating error mode.
    */
   public boolean isErrorEnabled() {
      return getLogLevel() >= 4;
   }

   /**
    * Debug message.
    * @param msg debug message.
    */
   public void debug(String msg) {
      // These methods do no level check themselves. They pass the level number to SreeLog.
      SreeLog.print(msg, SreeLog.DEBUG);
   }

   /**
    * Debug message and exception.
    * @param msg debug message.
    * @param th exception.
    */
   public void debug(String msg, Throwable th) {
      SreeLog.print(msg, SreeLog.DEBUG);
      SreeLog.print(th, SreeLog.DEBUG);
   }

   /**
    * Info message.
    * @param msg info message.
    */
   public void info(String msg) {
      SreeLog.print(msg, SreeLog.INFO);
   }

   /**
    * Warn message.
    * @param msg warn message.
    */
   public void warn(String msg) {
      SreeLog.print(msg, SreeLog.WARNING);
   }

   /**
    * Error message.
    * @param msg error message.
    */
   public void error(String msg) {
      SreeLog.print(msg, SreeLog.ERROR);
   }

   /**
    * Error message and exception.
    * @param msg error message.
    * @param th exception.
    */
   public void error(String msg, Throwable th) {
      SreeLog.print(msg, SreeLog.ERROR);
      SreeLog.print(th, SreeLog.ERROR);
   }

   /**
    * Log exception.
    * @param th exception.
    */
   public void error(Throwable th) {
      SreeLog.print(th, SreeLog.ERROR);
   }

   /**
    * Get the log level.
    */
   private int getLogLevel() {
      // The property is read on every call, so changes take effect at once. A non-numeric value
      // throws NumberFormatException.
      return Integer.parseInt(SreeEnv.getProperty("log.detail.level", "2"));
   }
}
