package fendato.analytic.web.flash.generator;

/**
 * A FlashWritable that also reports the byte code identifying its tag type.
 */
public interface Tag extends FlashWritable {
   /**
    * Get the tag code for this tag.
    */
   public byte getTagCode();
}
