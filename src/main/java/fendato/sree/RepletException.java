package fendato.sree;

/**
 * RepletException is thrown by the replet repository and replets when a
 * request fails. It may carry an information object, such as a
 * RepletCommand to run instead of showing an error.
 */
public class RepletException extends Exception {
   /**
    * Create an exception without a message.
    */
   public RepletException() {
      super();
   }

   /**
    * Create an exception with a message.
    * @param msg the message.
    */
   public RepletException(String msg) {
      super(msg);
   }

   /**
    * Create an exception with a message and an information object.
    * @param msg the message.
    * @param info the information object, e.g. a RepletCommand.
    */
   public RepletException(String msg, Object info) {
      super(msg);
      this.info = info;
   }

   /**
    * Create an exception wrapping another exception.
    * @param ex the cause.
    */
   public RepletException(Throwable ex) {
      super(ex == null ? null : ex.getMessage(), ex);
      this.ex = ex;
   }

   /**
    * Get the wrapped exception.
    * @return the cause, or null if none.
    */
   public Throwable getThrowable() {
      return ex;
   }

   /**
    * Get the information object.
    * @return the information object, or null if none.
    */
   public Object getInfo() {
      return info;
   }

   /**
    * Set the information object.
    * @param info the information object.
    */
   public void setInfo(Object info) {
      this.info = info;
   }

   /**
    * Get the log level this exception is logged at.
    * @return the log level.
    */
   public int getLogLevel() {
      return level;
   }

   /**
    * Set the log level this exception is logged at.
    * @param level the log level.
    */
   public void setLogLevel(int level) {
      this.level = level;
   }

   private Throwable ex;
   private Object info;
   private int level = SreeLog.ERROR;
}
