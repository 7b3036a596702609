package fendato.util;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * A decimal format whose rounding is chosen by name (the format.number.round
 * setting): a RoundingMode name such as HALF_UP, with or without a ROUND_
 * prefix.
 */
public class RoundDecimalFormat extends DecimalFormat {
   /**
    * Create a format of a pattern.
    */
   public RoundDecimalFormat(String pattern, DecimalFormatSymbols symbols) {
      super(pattern, symbols);
   }

   /**
    * Set the rounding by its name. An unknown name leaves the rounding as
    * it is.
    */
   public void setRoundingByName(String name) {
      String mode = name.trim().toUpperCase();

      if(mode.startsWith("ROUND_")) {
         mode = mode.substring(6);
      }

      try {
         setRoundingMode(RoundingMode.valueOf(mode));
      }
      catch(IllegalArgumentException ex) {
         // not a rounding name
      }
   }
}
