package fendato.util;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A date format that also knows the quarter of the year: a run of 'Q'
 * letters (outside quotes) in the pattern is written as the quarter number
 * (1 to 4), with at least as many digits as letters.
 */
public class ExtendedDateFormat extends SimpleDateFormat {
   /**
    * Create a format of a pattern.
    */
   public ExtendedDateFormat(String pattern) {
      super(toSimplePattern(pattern));
      this.pattern = pattern;
   }

   /**
    * Format a date.
    */
   public StringBuffer format(Date date, StringBuffer buf, FieldPosition pos) {
      StringBuffer text = super.format(date, new StringBuffer(), pos);
      Calendar cal = (Calendar) getCalendar().clone();
      cal.setTime(date);
      int quarter = cal.get(Calendar.MONTH) / 3 + 1;

      for(int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);

         if(c >= MARK && c < MARK + 10) {
            String num = Integer.toString(quarter);

            while(num.length() < c - MARK) {
               num = "0" + num;
            }

            buf.append(num);
         }
         else {
            buf.append(c);
         }
      }

      return buf;
   }

   /**
    * Get the pattern with the quarter letters.
    */
   public String toPattern() {
      return pattern;
   }

   /**
    * Replace each run of Q letters by a quoted mark holding its length.
    */
   private static String toSimplePattern(String pattern) {
      StringBuilder buf = new StringBuilder();
      boolean quoted = false;

      for(int i = 0; i < pattern.length(); i++) {
         char c = pattern.charAt(i);

         if(c == '\'') {
            quoted = !quoted;
            buf.append(c);
         }
         else if(c == 'Q' && !quoted) {
            int n = 1;

            while(i + 1 < pattern.length() && pattern.charAt(i + 1) == 'Q') {
               n++;
               i++;
            }

            buf.append('\'').append((char) (MARK + Math.min(n, 9))).append('\'');
         }
         else {
            buf.append(c);
         }
      }

      return buf.toString();
   }

   private static final char MARK = '\uE000';
   private String pattern;
}
