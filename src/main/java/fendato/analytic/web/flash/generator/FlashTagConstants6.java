/*
 * Init-action and font-info tag codes, plus further clip event bits, merged into FlashConstants.
 */
package fendato.analytic.web.flash.generator;

public interface FlashTagConstants6 {
  // control tags
  byte TAG_DO_INIT_ACTION = 59;

  // rendering tags 2
  byte TAG_DEFINE_FONT_INFO_2 = 62;

  // masks
  int EVENT_DRAG_OVER = 0x00000100;
  int EVENT_ROLL_OUT = 0x00000200;
  int EVENT_ROLL_OVER = 0x00000400;
  int EVENT_RELEASE_OUTSIDE = 0x00000800;
  int EVENT_RELEASE = 0x00001000;
  int EVENT_PRESS = 0x00002000;
  int EVENT_INITIALIZE = 0x00004000;
  int EVENT_DATA = 0x00008000;
  /**
   * Bit 0x10000 is skipped here because EVENT_CONSTRUCT in FlashTagConstants7 holds it.
   */
  int EVENT_KEY_PRESS = 0x00020000;
  int EVENT_DRAG_OUT = 0x00040000;
}
