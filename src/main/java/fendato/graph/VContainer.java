package fendato.graph;

/**
 * VContainer is a drawn object holding visual objects.
 */
public interface VContainer {
   /**
    * Get the number of visual objects.
    */
   public int getVisualCount();

   /**
    * Get a visual object.
    */
   public Visualizable getVisual(int idx);
}
