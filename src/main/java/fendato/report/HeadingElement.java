package fendato.report;

/**
 * A heading listed in the table of contents.
 */
public interface HeadingElement extends TextElement {
   /**
    * Check if the table of contents shows the page number of the heading.
    */
   public boolean isShowPageNumber();

   /**
    * Get the heading level.
    */
   public int getLevel();

   /**
    * Set the heading level.
    */
   public void setLevel(int level);

   /**
    * Check if the heading shows its number.
    */
   public boolean isShowNumber();

   /**
    * Set whether the heading shows its number.
    */
   public void setShowNumber(boolean numbering);
}
