package fendato.report.internal;

/**
 * The context of a text element inside the report structure: the heading
 * level it belongs to.
 */
public interface TextContext {
   /**
    * Get the level, 0 for the top level.
    */
   public int getLevel();
}
