/*
 * Tag codes for action, placement, shape, text, button, bitmap, sprite, label and font records,
 * plus clip event flags, merged into FlashConstants.
 */
package fendato.analytic.web.flash.generator;

/**
 * FlashTagConstants3 stores constants of Flash Format.
 *
 */
@SuppressWarnings({"SameReturnValue", "SameReturnValue", "SameReturnValue"})
public interface FlashTagConstants3 {
   // control tags
  byte TAG_DO_ACTION = 12;

  byte TAG_PLACE_OBJECT_2 = 26;
  byte TAG_REMOVE_OBJECT_2 = 28;

  // rendering tags
  byte TAG_DEFINE_SHAPE_3 = 32;
  byte TAG_DEFINE_TEXT_2 = 33;
  byte TAG_DEFINE_BUTTON_2 = 34;
  byte TAG_DEFINE_BITS_JPEG_3 = 35;
  byte TAG_DEFINE_BITS_LOSSLESS_2 = 36;

  // movie clips
  byte TAG_DEFINE_SPRITE = 39;

  // control
  byte TAG_FRAME_LABEL = 43;

  // rendering tags 2
  byte TAG_DEFINE_FONT_2 = 48;
  // event masks
  int EVENT_KEY_UP = 0x00000001;
  // Each event mask is a single distinct bit, here 0x01 to 0x80, so masks combine with bitwise OR;
  // for example, KEY_UP | MOUSE_DOWN gives 0x09.
  int EVENT_KEY_DOWN = 0x00000002;
  int EVENT_MOUSE_UP = 0x00000004;
  int EVENT_MOUSE_DOWN = 0x00000008;
  int EVENT_MOUSE_MOVE = 0x00000010;
  int EVENT_UNLOAD = 0x00000020;
  int EVENT_ENTER_FRAME = 0x00000040;
  int EVENT_LOAD = 0x00000080;

}
