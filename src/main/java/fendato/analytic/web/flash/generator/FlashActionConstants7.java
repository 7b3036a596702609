/*
 * Action codes for exceptions, casts, inheritance, functions and try blocks; the two at 0x8E and
 * 0x8F need byte casts.
 */
package fendato.analytic.web.flash.generator;

public interface FlashActionConstants7 {
  // misc
  byte ACTION_THROW = 0x2A;
  byte ACTION_CAST_OP = 0x2B;
  byte ACTION_IMPLEMENTS_OP = 0x2C;
  // movie clip actions
  byte ACTION_EXTENDS = 0x69;
  // Functions
  byte ACTION_DEFINE_FUNCTION_2 = (byte) 0x8E;
  // try
  byte ACTION_TRY = (byte) 0x8F;
}
