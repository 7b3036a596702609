package fendato.util.internal;

import java.math.BigDecimal;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text field that takes a number: digits and a leading minus sign, and a
 * decimal point unless it takes integers only. Other typed characters are
 * refused.
 */
public class NumField extends JTextField {
   /**
    * Create a number field.
    * @param columns the width in columns.
    * @param integer true to take integers only.
    */
   public NumField(int columns, boolean integer) {
      this(columns, integer, true);
   }

   /**
    * Create a number field.
    * @param columns the width in columns.
    * @param integer true to take integers only.
    * @param negative false to refuse a minus sign.
    */
   public NumField(int columns, boolean integer, boolean negative) {
      super(columns);
      this.integer = integer;
      this.negative = negative;
      setDocument(new NumDocument());
   }

   /**
    * Get the value as an int, 0 if the field holds no number.
    */
   public int intValue() {
      try {
         return (int) Double.parseDouble(getText().trim());
      }
      catch(NumberFormatException ex) {
         return 0;
      }
   }

   /**
    * Get the value as a long, 0 if the field holds no number.
    */
   public long longValue() {
      try {
         return (long) Double.parseDouble(getText().trim());
      }
      catch(NumberFormatException ex) {
         return 0;
      }
   }

   /**
    * Show a value.
    */
   public void setValue(double value) {
      setText(integer || value == Math.rint(value) ?
              Long.toString((long) value) : Double.isNaN(value) ?
              Double.toString(value) :
              BigDecimal.valueOf(value).stripTrailingZeros().toPlainString());
   }

   /**
    * The document that keeps the text a number.
    */
   private class NumDocument extends PlainDocument {
      @Override
      public void insertString(int offs, String str, AttributeSet a)
         throws BadLocationException
      {
         if(str == null) {
            return;
         }

         String text = getText(0, getLength());
         String result = text.substring(0, offs) + str + text.substring(offs);

         if(isNumber(result)) {
            super.insertString(offs, str, a);
         }
      }

      private boolean isNumber(String text) {
         boolean point = false;

         for(int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);

            if(ch == '-' && i == 0 && negative || Character.isDigit(ch)) {
               continue;
            }

            if(ch == '.' && !integer && !point) {
               point = true;
               continue;
            }

            return false;
         }

         return true;
      }
   }

   private boolean integer;
   private boolean negative;
}
