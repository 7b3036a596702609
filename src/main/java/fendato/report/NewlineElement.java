package fendato.report;

/**
 * A line break.
 */
public interface NewlineElement extends ReportElement {
   /**
    * Get the number of line breaks.
    */
   public int getCount();

   /**
    * Set the number of line breaks.
    */
   public void setCount(int count);

   /**
    * Check if this is a line break rather than a paragraph break.
    */
   public boolean isBreak();

   /**
    * Set whether this is a line break rather than a paragraph break.
    */
   public void setBreak(boolean isBreak);
}
