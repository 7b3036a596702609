package fendato.analytic.web.flash.generator;

/**
 * FlashTagConstants5 stores constants of Flash Format.
 *
 */
public interface FlashTagConstants5 {
  // control tags
  byte TAG_EXPORT_ASSETS = 56;
  /**
   * Tag codes must stay unique across every interface merged in FlashConstants.
   */
  byte TAG_IMPORT_ASSETS = 57;

}
