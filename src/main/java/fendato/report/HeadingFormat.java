package fendato.report;

/**
 * Formats the numbers of headings (1, 1.1, A ...).
 */
public interface HeadingFormat {
   /**
    * Format the number of a heading at one level.
    */
   public String format(int n);

   /**
    * Get the separator between the numbers of the levels.
    */
   public String getSeparator();
}
