package fendato.analytic.web.flash.generator;

/**
 * FlashTagConstants4 stores constants of Flash Format.
 *
 */
public interface FlashTagConstants4 {
  // rendering tags
   byte TAG_DEFINE_EDIT_TEXT = 37;

}
