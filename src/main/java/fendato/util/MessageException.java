package fendato.util;

/**
 * An exception whose message is shown to the user.
 */
public class MessageException extends RuntimeException
   implements LogException, HelpException
{
   /**
    * Create an exception logged at the error level with its stack.
    */
   public MessageException(String message) {
      this(message, 4, true);
   }

   /**
    * Create an exception.
    * @param logLevel the log level.
    * @param dumpStack true to log the stack trace.
    */
   public MessageException(String message, int logLevel, boolean dumpStack) {
      this(message, logLevel, dumpStack, 4);
   }

   /**
    * Create an exception.
    * @param logLevel the log level.
    * @param dumpStack true to log the stack trace.
    * @param warningLevel the level the message is shown to the user at.
    */
   public MessageException(String message, int logLevel, boolean dumpStack,
                           int warningLevel)
   {
      super(message);
      this.logLevel = logLevel;
      this.dumpStack = dumpStack;
      this.warningLevel = warningLevel;
   }

   /**
    * Get the log level.
    */
   public int getLogLevel() {
      return logLevel;
   }

   /**
    * Check if the stack trace is logged.
    */
   public boolean isDumpStack() {
      return dumpStack;
   }

   /**
    * Get the level the message is shown to the user at.
    */
   public int getWarningLevel() {
      return warningLevel;
   }

   /**
    * Set the keywords that locate the cause of the message.
    */
   public void setKeywords(String keywords) {
      this.keywords = keywords;
   }

   /**
    * Get the keywords that locate the cause of the message.
    */
   public String getKeywords() {
      return keywords;
   }

   private int logLevel;
   private boolean dumpStack;
   private int warningLevel;
   private String keywords;
}
