package fendato.report;

/**
 * The content of a heading: its text, level and numbering format.
 */
public interface HeadingLens extends TextLens {
   /**
    * Get the heading level, 1 for the top level.
    */
   public int getLevel();

   /**
    * Get the numbering format, null for no numbers.
    */
   public HeadingFormat getFormat();
}
