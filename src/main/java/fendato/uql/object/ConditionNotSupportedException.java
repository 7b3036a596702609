package fendato.uql.object;

/**
 * Thrown by a data loader that can't apply the conditions of a node path,
 * so that they are applied to its result instead.
 */
public class ConditionNotSupportedException extends Exception {
   /**
    * Create the exception.
    */
   public ConditionNotSupportedException() {
      super();
   }

   /**
    * Create the exception with a message.
    */
   public ConditionNotSupportedException(String msg) {
      super(msg);
   }
}
