package fendato.report;

/**
 * A painter that has a fixed size of its own: it is placed on the page at
 * that size rather than at its preferred size in pixels.
 */
public interface ScaledPainter extends Painter {
   /**
    * Get the size of the painting in inches.
    */
   public Size getSize();
}
