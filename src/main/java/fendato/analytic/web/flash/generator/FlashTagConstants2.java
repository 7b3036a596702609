/*
 * Tag codes for button color transforms, lossless and JPEG bitmaps, a second shape form and
 * protection, merged into FlashConstants.
 */
package fendato.analytic.web.flash.generator;

@SuppressWarnings({"SameReturnValue", "SameReturnValue", "SameReturnValue"})
public interface FlashTagConstants2 {
  // control tags 2
  byte TAG_DEFINE_BUTTON_CXFORM = 23;

  // rendering tags 2
  byte TAG_DEFINE_BITS_LOSSLESS = 20;
  byte TAG_DEFINE_BITS_JPEG_2 = 21;
  byte TAG_DEFINE_SHAPE_2 = 22;

  // miscellaneous tags
  byte TAG_PROTECT = 24;

}
