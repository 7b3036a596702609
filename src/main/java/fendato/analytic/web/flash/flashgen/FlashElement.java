package fendato.analytic.web.flash.flashgen;

import java.io.IOException;

/**
 * This is the flash element that may represent various components.
 */
public abstract class FlashElement implements Tag {
   /**
    * Write the tag to a Flash file.
    * @param writer the property that represents the Flash file.
    * @throws IOException if I/O error occurs.
    */
   public abstract void write(FlashWriter writer) throws IOException;
}
