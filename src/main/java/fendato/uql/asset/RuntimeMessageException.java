package fendato.uql.asset;

import fendato.util.LogException;

import java.util.HashMap;
import java.util.Map;

public class RuntimeMessageException extends RuntimeException implements LogException {
   public RuntimeMessageException(String message) {
      this(message, 4);
   }

   /**
    * Create a runtime message exception.
    * @param message exception message.
    * @param logLevel the log level of the exception.
    */
   public RuntimeMessageException(String message, int logLevel) {
      super(message);
      this.logLevel = logLevel;
   }

   public int getLogLevel() {
      return logLevel;
   }

   public void setProperty(String key, String val) {
      props.put(key, val);
   }

   public String getProperty(String key) {
      return (String) props.get(key);
   }

   private int logLevel = 4;
   private Map props = new HashMap();
}
