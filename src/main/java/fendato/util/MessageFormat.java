package fendato.util;

import java.text.FieldPosition;

/**
 * A message format that also formats a single value (not wrapped in an
 * array) as its argument {0}.
 */
public class MessageFormat extends java.text.MessageFormat {
   /**
    * Create a format of a pattern.
    * @throws IllegalArgumentException if the pattern is invalid.
    */
   public MessageFormat(String pattern) {
      super(pattern);
   }

   /**
    * Format a value, or an array of values.
    */
   public StringBuffer format(Object obj, StringBuffer buf, FieldPosition pos) {
      Object[] args = obj instanceof Object[] ? (Object[]) obj : new Object[] {obj};
      return super.format(args, buf, pos);
   }
}
