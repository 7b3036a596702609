package fendato.util;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * A message format that also formats a single value (not wrapped in an
 * array) as its argument {0}.
 */
public class MessageFormat extends Format {
   /**
    * Create a format of a pattern.
    * @throws IllegalArgumentException if the pattern is invalid.
    */
   public MessageFormat(String pattern) {
      fmt = new java.text.MessageFormat(pattern);
   }

   /**
    * Get the pattern.
    */
   public String toPattern() {
      return fmt.toPattern();
   }

   /**
    * Format a value, or an array of values.
    */
   public StringBuffer format(Object obj, StringBuffer buf, FieldPosition pos) {
      Object[] args = obj instanceof Object[] ? (Object[]) obj : new Object[] {obj};
      return fmt.format(args, buf, pos);
   }

   /**
    * Parse the values of a text.
    * @return the array of values.
    */
   public Object parseObject(String text, ParsePosition pos) {
      return fmt.parseObject(text, pos);
   }

   private java.text.MessageFormat fmt;
}
