package fendato.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;

/**
 * ExtendedDecimalFormat provides additional constant to format big number.
 *
 * To format big number with units like thousand, million and billion, can
 * specify a pattern like \"#,##0.00k\", \"#,##0.00m\", \"#,##0.00b\".
 *
 */
public class ExtendedDecimalFormat extends DecimalFormat {
   /**
    * Constructing DecimalFormat with symbol default and default format.
    */
   public ExtendedDecimalFormat() {
   }

   /**
    * Constructing a DecimalFormat with a specified format.
    */
   public ExtendedDecimalFormat(String format) {
      // The unit letter is stripped here before DecimalFormat sees the pattern.
      applyPattern(format);
   }

   /**
    * Constructing a DecimalFormat with a specified format and symbol.
    */
   public ExtendedDecimalFormat(String format, DecimalFormatSymbols symbol) {
      setDecimalFormatSymbols(symbol);
      applyPattern(format);
   }

   /**
    * Specifies a new pattern for this DecimalFormat.
    */
   public void applyPattern(String pattern) {
      // Only the last character counts as a unit. A null or empty pattern goes straight to
      // DecimalFormat.
      symbol = ' ';

      if(pattern != null && pattern.length() > 0) {
         int len = pattern.length();
         char c = pattern.charAt(len - 1);

         if(c == 'K' || c == 'k' ||
            c == 'M' || c == 'm' ||
            c == 'B' || c == 'b')
         {
            pattern = pattern.substring(0, len - 1);
            symbol = c;
         }
      }

      super.applyPattern(pattern);
   }

   /**
    * Formats a double number.
    */
   public StringBuffer format(double number, StringBuffer result,
                              FieldPosition fieldPosition) {
      // Scale first, then format the reduced value. For example, 1234567 with "#,##0.00m" becomes
      // 1.234567 and prints "1.23m".
      switch(symbol) {
      case 'K':
      case 'k':
         number /= 1000;
         break;
      case 'M':
      case 'm':
         number /= 1000000;
         break;
      case 'B':
      case 'b':
         number /= 1000000000;
         break;
      }

      result = super.format(number, result, fieldPosition);

      // ' ' means no unit. The letter is appended in the case it had in the pattern.
      if(symbol != ' ') {
         result.append(symbol);
      }

      return result;
   }

   /**
    * Formats a long number.
    */
   public StringBuffer format(long number, StringBuffer result,
                              FieldPosition fieldPosition)
   {
      // A unit pattern goes through the double path so the fraction is kept. 1999 with
      // "#,##0.00k" prints "2.00k", as the double path does.
      if(symbol != ' ') {
         return format((double) number, result, fieldPosition);
      }

      return super.format(number, result, fieldPosition);
   }

   /**
    * ' ' means no unit suffix was given.
    */
   private char symbol = ' ';
}
