package fendato.analytic.web.flash.generator;

/**
 * A writable action whose code is a single byte, matching the ACTION_ constants.
 */
public interface ActionRecord extends FlashWritable {
   /**
    * Gets the action code.
    */
   byte getActionCode();
}
