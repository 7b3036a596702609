/*
 * Script-limits tag code and construct event bit for FlashConstants.
 */
package fendato.analytic.web.flash.generator;

public interface FlashTagConstants7 {
  byte TAG_SCRIPT_LIMITS = 65;

  int EVENT_CONSTRUCT = 0x00010000;
}
