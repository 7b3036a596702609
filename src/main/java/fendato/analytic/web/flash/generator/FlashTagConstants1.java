/*
 * Tag codes for the basic records, kept as byte constants merged into FlashConstants.
 */
package fendato.analytic.web.flash.generator;

/**
 * FlashTagConstants1 stores constants of Flash Format.
 *
 */
public interface FlashTagConstants1 {
  // control tags
  byte TAG_END = 0;
  byte TAG_SHOW_FRAME = 1;
  byte TAG_DEFINE_SHAPE = 2;
  byte TAG_PLACE_OBJECT = 4;
  byte TAG_REMOVE_OBJECT = 5;
  byte TAG_DEFINE_BITS = 6;
  byte TAG_DEFINE_BUTTON = 7;
  byte TAG_JPEG_TABLES = 8;
  byte TAG_SET_BACKGROUND_COLOR = 9;
  byte TAG_DEFINE_FONT = 10;
  byte TAG_DEFINE_TEXT = 11;
  /**
   * Code 12 is absent here because TAG_DO_ACTION in FlashTagConstants3 uses it.
   */
  byte TAG_DEFINE_FONT_INFO = 13;
}
