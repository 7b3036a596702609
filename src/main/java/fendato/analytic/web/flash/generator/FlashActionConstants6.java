/*
 * Comparison and enumeration action codes, all below 0x80, merged into FlashConstants.
 */
package fendato.analytic.web.flash.generator;

public interface FlashActionConstants6 {
  // misc
  byte ACTION_INSTANCE_OF = 0x54;
  byte ACTION_ENUMERATE_2 = 0x55;
  // comparison
  byte ACTION_STRICT_EQUALS = 0x66;
  byte ACTION_GREATER = 0x67;
  byte ACTION_STRING_GREATER = 0x68;
}
