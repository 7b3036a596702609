/*
 * Merges every action and tag constant group into one interface, so an implementing class can use
 * any constant unqualified. A name repeated across two groups would make unqualified use
 * ambiguous.
 */
package fendato.analytic.web.flash.generator;

/**
 * FlashConstants stores constants of Flash Format.
 *
 */
public interface FlashConstants extends FlashActionConstants3, FlashActionConstants4,
         FlashActionConstants5, FlashActionConstants6, FlashActionConstants7,
         FlashTagConstants1, FlashTagConstants2, FlashTagConstants3, FlashTagConstants4,
         FlashTagConstants5, FlashTagConstants6, FlashTagConstants7 {

   String ENC_UTF8 = "UTF-8";
   /**
    * UTF-16LE writes no byte-order mark, unlike Java's plain UTF-16 encoder.
    */
   String ENC_UTF16 = "UTF-16LE";

   String SANS_SERIF = "_sans";
   String SERIF = "_serif";
   String MONOSPACE = "_typewriter";

}
